/*
 * Lists the homework of every class of the student held by the hosting StudentActivity, sorted by
 * PSTHomework.HomeworkTimeComparator and grouped by subject through ObjectListAdapter. Each resume
 * runs mCollecter through a DynamicObjectsRefresher, which rebuilds mAllHomeworks and hands it to
 * the adapter. CreateViewOf and UpdateView then build each row from the homework stored in the
 * row's tag.
 */
package com.belmeza.pst.student;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseview.DateFunctions;
import com.belmeza.baseview.DynamicObjectsRefresher;
import com.belmeza.baseview.ObjectListAdapter;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.R;
import com.belmeza.pstobjects.PSTClass;
import com.belmeza.pstobjects.PSTHomework;
import com.belmeza.pstobjects.PSTStudent;

import java.util.Collections;

public class HomeworkActivity extends Activity 
	implements ObjectListAdapter.AdapterViewInflater,
	ObjectListAdapter.CategoryFilter{

	/**
	 * Taken in onCreate by casting getParent, so this activity must run inside a StudentActivity.
	 */
	private PSTStudent mStudent;
	/**
	 * Filled by mCollecter; while empty, onResume loads behind a progress dialog.
	 */
	AOList mAllHomeworks = new AOList();
	boolean mDownloadAgain = true;

	ObjectListAdapter mHomeworkAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_listview);

		mStudent = (((StudentActivity)this.getParent()).student);
		ListView listView = (ListView)findViewById(android.R.id.list);
		// Starts without objects; mCollecter supplies them, and this activity supplies rows and
		// categories.
		mHomeworkAdapter = new ObjectListAdapter(this, null);
		mHomeworkAdapter.setViewInflater(this);
		mHomeworkAdapter.setCategoryFilter(this);
		listView.setAdapter( mHomeworkAdapter );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first resume shows a progress dialog; later ones refresh in the background while the
		// current list stays shown.
		if( mAllHomeworks.isEmpty() )
			WidgetFunctions.ShowProgress("请稍候...", new DynamicObjectsRefresher(mCollecter), null);
		else
			new DynamicObjectsRefresher(mCollecter).startThread();
	}
	
	@Override
	public View CreateViewOf(Object aoo) {
		return View.inflate(this, R.layout.list_item_normal, null);
	}

	@Override
	public void UpdateView(View v) {
		PSTHomework homework = (PSTHomework) v.getTag();
		
		TextView title = (TextView) v.findViewById(android.R.id.title);
		// The title is the subject, the same string getCategory groups by.
		title.setText(homework.getSubject());
		
		Drawable iconDraw = WidgetFunctions.CreateDateIcon(homework.getPublishDate());
		ImageView dateIcon = (ImageView) v.findViewById(android.R.id.icon);
		dateIcon.setImageDrawable(iconDraw);
		
		TextView dateView = (TextView) v.findViewById(android.R.id.extractArea);
		// The publish date appears both as the icon and as minute-precision text.
		dateView.setText(DateFunctions.CHSDateMinuteFormatter.format(homework.getPublishDate()));
		
		TextView content = (TextView) v.findViewById(android.R.id.content);
		content.setTextSize(PSTApplication.listTextSize);
		content.setText(homework.getContent());
	}
	
    Runnable mCollecter = new Runnable() {
    	@Override
    	public void run() {
    		// Cleared first so repeated refreshes replace the list rather than append to it.
    		mAllHomeworks.clear();
    		// Only class homework is gathered; unlike the exam list, the student has no own
    		// entries added here.
    		for(AutomaticObject clazz : mStudent.getClasses()) {
    			PSTClass c = (PSTClass) clazz;
    			mAllHomeworks.addAll(c.getHomeworks());
    		}
    		Collections.sort(mAllHomeworks, PSTHomework.HomeworkTimeComparator);
    		mHomeworkAdapter.setObjects(mAllHomeworks);
    	}
    };

	@Override
	public String getCategory(Object obj) {
		PSTHomework h = (PSTHomework) obj;
		// No fallback label is given here, unlike the exam list's handling of a missing subject.
		return h.getSubject();
	}

	@Override
	public ViewGroup getCategoryContainer() {
		return (ViewGroup)findViewById(R.id.linearLayoutListCategory);
	}

	@Override
	public View getCategoryView(String category) {
		return WidgetFunctions.CreateCategoryView(this, category);
	}
}
