/*
 * Shows the exams of the student held by the hosting StudentActivity, with that student's scores,
 * grouped by category through ObjectListAdapter. Each resume builds a DynamicObjectsRefresher from
 * mRequestScores and mCollecter: the first fetches scores into a new map that then replaces
 * mScoreMap, and the second gathers the student's own and class exams, sorts them and gives them
 * to the adapter. UpdateView reads mScoreMap for each row, so a row reads as having no score until
 * that exam's score has arrived. Tapping a row opens ShowExamActivity with the IDs and any known
 * score, and a parent user also gets a header that opens CreateExamActivity.
 */
package com.belmeza.pst.student;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseview.DateFunctions;
import com.belmeza.baseview.DynamicObjectsRefresher;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.ObjectListAdapter;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.R;
import com.belmeza.pstobjects.PSTClass;
import com.belmeza.pstobjects.PSTExam;
import com.belmeza.pstobjects.PSTParent;
import com.belmeza.pstobjects.PSTStudent;

import java.util.Collections;
import java.util.HashMap;

import org.bson.types.ObjectId;

public class ExamActivity extends Activity 
	implements ObjectListAdapter.AdapterViewInflater,
	ObjectListAdapter.CategoryFilter {

	/**
	 * Taken in onCreate by casting getParent, so this activity must run inside a StudentActivity.
	 */
	PSTStudent mStudent;
	/**
	 * Filled by mCollecter; onResume shows a progress dialog only while it is still empty.
	 */
	AOList mExams = new AOList();
	/**
	 * Read by UpdateView and the row click listener and swapped whole by mRequestScores; volatile
	 * makes the new reference visible to those readers. Lookups match an exam only as PSTExam's
	 * equals and hashCode allow.
	 */
	volatile HashMap<PSTExam, ExamScore> mScoreMap = new HashMap<PSTExam, ExamActivity.ExamScore>();
	
	/**
	 * Score and bonus score of one exam, taken from two neighbouring doubles of the server reply.
	 */
	public static class ExamScore {
		double Score;
		double ExtraScore;
	}
	
	private ObjectListAdapter mExamAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		
		mStudent = (((StudentActivity)this.getParent()).student);
		
		ListView listView = (ListView)findViewById(android.R.id.list);
		// 如果是父亲或母亲，则添加快捷方式
		if( PSTApplication.User instanceof PSTParent ) {
			TextView headView = WidgetFunctions.createTextView(this, 
					"点击这里添加" + mStudent.getName() + "的考试记录。", 
					16, 16, Gravity.CENTER);
			headView.setTextColor(Color.WHITE);
			headView.setBackgroundColor(Color.DKGRAY);
			headView.setOnClickListener(headClicker);
			listView.addHeaderView(headView);
		}
		// The adapter starts without objects until mCollecter fills it; rows come from
		// CreateViewOf and UpdateView, and groups from getCategory.
		mExamAdapter = new ObjectListAdapter(this, null);
		mExamAdapter.setViewInflater(this);
        mExamAdapter.setCategoryFilter(this);
		listView.setAdapter( mExamAdapter );
        listView.setOnItemClickListener(mExamClicker);

	}
	
    private View.OnClickListener headClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Intent intent = new Intent(ExamActivity.this, CreateExamActivity.class);
        	intent.putExtra("StudentID", ExamActivity.this.mStudent.getID().toString());
			ExamActivity.this.startActivity(intent);
        }
    };

    private AdapterView.OnItemClickListener mExamClicker = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
        	// Each row keeps its exam as the view's tag, which UpdateView also reads, so the exam
        	// comes from the view and not from the position that the parent header shifts.
        	PSTExam e = (PSTExam) view.getTag();
			Intent intent = new Intent(ExamActivity.this, ShowExamActivity.class);
			intent.putExtra("ExamID", e.getID().toString());
			intent.putExtra("StudentID", ExamActivity.this.mStudent.getID().toString());
			// Score extras are added only once mScoreMap holds this exam; otherwise
			// ShowExamActivity gets just the two IDs.
			ExamScore s = mScoreMap.get(e);
			if( s != null ) {
				intent.putExtra("Score", s.Score);
				intent.putExtra("ExtraScore", s.ExtraScore);
			}
			ExamActivity.this.startActivity(intent);
        }
    };
    
    Runnable mRequestScores = new Runnable() {
		
		@Override
		public void run() {
			AODeliver Request = new AODeliver();
			Request.setID(mStudent.getID());
			AOList Result = new AOList();
			if( GeneralApplication.Request("RequestExamScores", Request, Result) ) {
				// The map is replaced only after a successful request; a failed request keeps the
				// previous scores on screen. The new one is filled aside, so rows drawn meanwhile
				// read the old one whole.
				HashMap<PSTExam, ExamScore> scores = new HashMap<PSTExam, ExamActivity.ExamScore>();
				if( !Result.isEmpty() ) {
					// For student, there must be just one return result.
					AODeliver deliver = (AODeliver) Result.get(0);
					// IDs and doubles are paired by position: exam i has its score at doubles
					// index 2i and its bonus at 2i+1, so the third ID (i = 2) reads doubles 4 and
					// 5.
					for(int i=0; i<deliver.getIDs().size(); ++i) {
						ObjectId oid = deliver.getIDs().get(i);
						PSTExam e = (PSTExam) AOFactory.Finder.Find(AutomaticObject.GetAOID(PSTExam.class), oid);
						// An exam not yet known locally is keyed by a new object holding only its
						// ID, and AOFactory.Finder.Request is asked to load it.
						if( e == null ) {
							e = new PSTExam(oid);
							AOFactory.Finder.Request(e, false);
						}
						ExamScore es = new ExamScore();
						es.Score = deliver.getDoubles().get(i*2);
						es.ExtraScore = deliver.getDoubles().get(i*2+1);
						scores.put(e, es);
					}
				}
				mScoreMap = scores;
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first resume refreshes behind a progress dialog; later resumes start the refresh
		// thread and keep the current list on screen.
		if( mExams.isEmpty() )
			WidgetFunctions.ShowProgress("请稍候...", new DynamicObjectsRefresher(mRequestScores, mCollecter), null);
		else
			new DynamicObjectsRefresher(mRequestScores, mCollecter).startThread();
	}

	@Override
	public View CreateViewOf(Object aoo) {
		// Every row uses the same layout whatever its object; UpdateView fills it in.
		return View.inflate(this, R.layout.list_item_normal, null);
	}

	@Override
	public void UpdateView(View v) {
		PSTExam exam = (PSTExam) v.getTag();
		TextView title = (TextView) v.findViewById(android.R.id.title);
		String titStr = exam.getTitle();
		title.setText(titStr);
		
		Drawable iconDraw = WidgetFunctions.CreateDateIcon(exam.getStartTime());
		ImageView dateIcon = (ImageView) v.findViewById(android.R.id.icon);
		dateIcon.setImageDrawable(iconDraw);
		
		TextView dateView = (TextView) v.findViewById(android.R.id.extractArea);
		
		TextView content = (TextView) v.findViewById(android.R.id.content);
		content.setTextSize(PSTApplication.listTextSize);
		// With no entry in mScoreMap the row says no score yet.
		ExamScore es = mScoreMap.get(exam);
		String cntStr = "在" + DateFunctions.CHSDateMinuteFormatter.format(exam.getStartTime())
				+ "进行的" + titStr + "中，" + mStudent.getName();
		// Whether the bonus is shown depends on the exam's own extra maximum, not the student's
		// bonus: with score 85, bonus 5, extra maximum 10, the text shows 85.0+5.0 followed by the
		// maximum plus 10.
		if( es == null )
			cntStr += "暂无成绩";
		else if( exam.getExtraScore() == 0 )
			cntStr += "最终成绩为" + es.Score + "（满分" + exam.getMaxScore() + "分）";
		else
			cntStr += "最终成绩为" + es.Score + "+" + es.ExtraScore + "（满分" + exam.getMaxScore() + "+" + exam.getExtraScore() + "分）";

		content.setText(cntStr);
	}
	
    Runnable mCollecter = new Runnable() {
    	@Override
    	public void run() {
    		// Cleared first so each refresh rebuilds the list instead of adding to it.
    		mExams.clear();
    		mExams.addAll(mStudent.getExams());
    		for(AutomaticObject clazz : mStudent.getClasses()) {
    			PSTClass c = (PSTClass) clazz;
    			mExams.addAll(c.getExams());
    		}
    		// Sorted with PSTExam.ExamTimeComparator before the adapter receives the list.
    		Collections.sort(mExams, PSTExam.ExamTimeComparator);
    		mExamAdapter.setObjects(mExams);
    	}
    };

	@Override
	public String getCategory(Object obj) {
		PSTExam e = (PSTExam) obj;
		// Exams with no subject are grouped under one fixed label.
		return e.getSubject() != null ? e.getSubject()
                : "家庭测验";
	}

	@Override
	public ViewGroup getCategoryContainer() {
		// Category views go into this container of the activity_listview layout.
		return (ViewGroup)findViewById(R.id.linearLayoutListCategory);
	}

	@Override
	public View getCategoryView(String category) {
		return WidgetFunctions.CreateCategoryView(this, category);
	}
}
