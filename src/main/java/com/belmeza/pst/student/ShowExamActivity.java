/*
 * Shows one exam's details and one student's score for it. A parent can enter or change that
 * score, and the creator of an exam not aimed at a class can delete it. onCreate reads the IDs and
 * current score from the intent, then resetView writes the text and colours the score by
 * percentage. The score dialog checks the input and sends it with UploadExamScores before changing
 * the shown value. Deleting sends DeleteExam, reloads the current user and drops the exam from the
 * student's list.
 */
package com.belmeza.pst.student;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseview.DateFunctions;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.R;
import com.belmeza.pstobjects.PSTClass;
import com.belmeza.pstobjects.PSTExam;
import com.belmeza.pstobjects.PSTParent;
import com.belmeza.pstobjects.PSTStudent;

import org.bson.types.ObjectId;

public class ShowExamActivity extends Activity {

	PSTExam mExam;
	PSTStudent mStudent;
	/**
	 * Seeded from the intent extras and updated only after the server accepts a new score.
	 */
	ExamActivity.ExamScore mScore = new ExamActivity.ExamScore();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_exam);
		
		String ExamID = getIntent().getStringExtra("ExamID");
		// With no ExamID the activity finishes at once; StudentID has no such check.
		if(ExamID == null) {
			finish();
			return;
		}
		
		// Both extras default to 0, and resetView treats a Score of 0 as no score entered.
		mScore.Score = getIntent().getDoubleExtra("Score",
				0);
		mScore.ExtraScore = getIntent().getDoubleExtra("ExtraScore", 0);
		
		mExam = (PSTExam) AOFactory.Finder.Find(AutomaticObject.GetAOID(PSTExam.class),
				new ObjectId(ExamID));
		String StudentID = getIntent().getStringExtra("StudentID");

		mStudent = (PSTStudent) AOFactory.Finder.Find(AutomaticObject.GetAOID(PSTStudent.class),
				new ObjectId(StudentID));
		
		resetView();
		// Tapping the details offers deletion, but mDeleteClicker returns early unless its
		// conditions hold.
		findViewById(R.id.textViewShowExamContent).setOnClickListener(mDeleteClicker);
	}
	
	
	
	@Override
	protected void onResume() {
		WidgetFunctions.Topshow = true;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		WidgetFunctions.Topshow = false;
		super.onPause();
	}

	void resetView() {
		
		String content = "";
		// Class exams show the class, the subject, and the name only for the two free-form
		// categories, else the category; other exams show target, category and name, and later the
		// creator's name.
		if(mExam.getObjective() instanceof PSTClass){
			content += "考试班级：" + ((PSTClass)mExam.getObjective()).getFullName();
			content += "\n考试科目：" + mExam.getSubject();
			if(mExam.getCategory().equals("测验") || mExam.getCategory().equals("其它"))
				content += "\n考试名称：" + mExam.getName();
			else
				content += "\n考试类型：" + mExam.getCategory();
		}
		else{
			content += "考试对象：" + mExam.getObjective().getName();
			content += "\n考试类型：" + mExam.getCategory();
			content += "\n考试名称：" + mExam.getName();
		}
		
		content += "\n考试日期：" + DateFunctions.CHSDateFormatter.format(mExam.getStartTime());
		content += "\n开考时间：" + DateFunctions.CHSMinuteFormatter.format(mExam.getStartTime());
		content += "\n考试时间：" + mExam.getTimeLength() + "分钟"; 
		if(!(mExam.getObjective() instanceof PSTClass))
			content += "\n监考人：" + mExam.getCreator().getName();
		
		content += "\n满分：" + mExam.getMaxScore() + "分";
		if(mExam.getExtraScore() > 0)
			content += "\n附加分：" + mExam.getExtraScore() + "分";
		
		

		TextView contentView;
		contentView = (TextView) findViewById(R.id.textViewShowExamContent);
		contentView.setText(content);
		
		TextView scoreView = (TextView) findViewById(R.id.textViewShowExamScore);
		// A zero score counts as not entered, and only parents are invited to tap and enter one.
		if(mScore.Score == 0){
			scoreView.setBackgroundResource(android.R.drawable.picture_frame);
			scoreView.setTextColor(Color.BLACK);
			if(PSTApplication.User instanceof PSTParent)
				scoreView.setText("点击录入成绩");
			else
				scoreView.setText("尚未录入成绩");
		}
		else
		{
			String scoreString = "成绩：" + mScore.Score;
			if(mExam.getExtraScore() > 0)
				scoreString += "+" + mScore.ExtraScore;
			scoreView.setText(scoreString);
			
			// Both totals include extra points. Example: a score of 85 plus 5 extra, out of 100
			// plus 10, gives 90/110 ≈ 0.818, which lands in the band from 0.8 to 0.9.
			double percent = (mScore.Score+mScore.ExtraScore)/(mExam.getMaxScore()+mExam.getExtraScore());
			
			if(percent >= 0.6)
			{
				// Exactly 1 is reached only when both the score and the extra are full.
				if(percent == 1)
				{
					scoreView.setBackgroundColor(Color.GREEN);
					scoreView.setTextColor(Color.BLACK);
				}
				else
				{
					scoreView.setBackgroundResource(android.R.drawable.picture_frame);
					if(percent < 0.8)
						scoreView.setTextColor(0xFF008080);
					else if (percent < 0.9)
						scoreView.setTextColor(0xFF00B080);
					else
						scoreView.setTextColor(Color.GREEN);
				}
			}
			else
			{
				scoreView.setBackgroundColor(Color.RED);
				scoreView.setTextColor(Color.BLACK);
			}
		}
		
		// Only parents get the underlined, clickable score; setFlags replaces any paint flags
		// already set.
		if(PSTApplication.User instanceof PSTParent){
			scoreView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			scoreView.setOnClickListener(mScoreClicker);
		}
	}
	
	private View.OnClickListener mScoreClicker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ShowExamActivity.this);
			builder.setTitle("请输入成绩")
					.setPositiveButton("确定", mScoreChanger)
					.setNegativeButton("取消", mScoreCanceler);
			
			RelativeLayout view = (RelativeLayout)View.inflate(ShowExamActivity.this, R.layout.dialog_edit_score, null);
			mEditTextScore = (EditText)view.findViewById(R.id.editTextEditScore);
			mEditTextExtra = (EditText)view.findViewById(R.id.editTextEditExtra);
			
			// The dialog is filled with the current values, and the extra field and its label are
			// hidden when the exam has no extra points.
			mEditTextScore.setText(String.valueOf(mScore.Score));
			
			if(mExam.getExtraScore() == 0){
				View child = view.findViewById(R.id.textViewEditScoreLink);
				child.setVisibility(View.GONE);
				mEditTextExtra.setVisibility(View.GONE);
			}
			else{
				mEditTextExtra.setText(String.valueOf(mScore.ExtraScore));
			}
			builder.setView(view);
			builder.show();
		}

		EditText mEditTextExtra;
		EditText mEditTextScore;
		DialogInterface.OnClickListener mScoreChanger = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				try{
					double score = Double.parseDouble(mEditTextScore.getText().toString());
					// The score must lie in (0, max] because 0 means no score, while extra may be
					// anywhere in [0, extra max]. Both this throw and a parse failure land in the
					// catch block.
					if(score <= 0 || score > mExam.getMaxScore()){
						mEditTextScore.setError("请输入0~" + mExam.getMaxScore() + "之间的分数值！");
						throw new Exception();
					}
					double extra = 0;
					if(mExam.getExtraScore() > 0){
						extra = Double.parseDouble(mEditTextExtra.getText().toString());
						if(extra < 0 || extra > mExam.getExtraScore()){
							mEditTextExtra.setError("请输入0~" + mExam.getExtraScore() + "之间的分数值！");
							throw new Exception();
						}
					}
					
					// The payload holds, in order, the exam ID, the student ID, the score and the
					// extra.
					AODeliver Request = new AODeliver();
					Request.setID(mExam.getID());
					Request.AddID(mStudent.getID());
					Request.AddDouble(score);
					Request.AddDouble(extra);

					AOList Result = new AOList();

					// If the request fails, mScore and the view stay unchanged.
					if (GeneralApplication.Request("UploadExamScores", Request, Result)) {
						mScore.Score = score;
						mScore.ExtraScore = extra;
						WidgetFunctions.setDialogShowingState(dialog,true);
						resetView();
					}
				}catch(Exception e){
					// Keep the dialog open so the input can be corrected
					WidgetFunctions.setDialogShowingState(dialog,false);
				}
			}
		};
		
		DialogInterface.OnClickListener mScoreCanceler = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel always releases the dialog to close, unlike the entry path, which keeps
				// it open on bad input.
				WidgetFunctions.setDialogShowingState(dialog,true);
			}
		};
	};
	

	View.OnClickListener mDeleteClicker = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			// Deletion is offered only for exams not aimed at a class that were created by the
			// current user object, checked by reference.
			if(mExam.getObjective() instanceof PSTClass
				|| mExam.getCreator() != PSTApplication.User)
				return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ShowExamActivity.this);
			builder.setTitle("警告").setMessage("您是否要删除这次考试的信息呢？");
			builder.setPositiveButton("确定", mExamDeleter)
				.setNegativeButton("取消", null);
			builder.show();
		}
		
		DialogInterface.OnClickListener mExamDeleter = new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AODeliver Request = new AODeliver();
				Request.setID(mExam.getID());

				AOList Result = new AOList();

				if (GeneralApplication.Request("DeleteExam", Request, Result)) {
					// After a successful delete the current user is emptied and requested again,
					// and the exam is removed from the student's list before finishing.
					PSTApplication.User.setEmpty();
					AOFactory.Finder.Request(PSTApplication.User, true);
					// the list on screen is the student's: drop it there too
					mStudent.getExams().remove(mExam);
					finish();
				}
			}
		};
	};
}
