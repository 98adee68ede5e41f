/*
 * Hosts the student screen as a set of tabs. It resolves the student to show from the launching
 * intent and the logged-in user in PSTApplication.User. It always adds an overview tab and adds
 * four more tabs only when the viewer may see them. findStudentFromIntent must run before the tab
 * check, because that check reads the resolved student's certified-person list.
 */
package com.belmeza.pst.student;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.R;
import com.belmeza.pstobjects.PSTParent;
import com.belmeza.pstobjects.PSTRelationship;
import com.belmeza.pstobjects.PSTStudent;

public class StudentActivity  extends TabActivity {
	public PSTStudent student; 
	public TabHost tabHost;

	/**
	 * A parent looks the student up among its relationships by the name in the "ObjectMark" extra.
	 * A student user gets itself, and the extra is ignored. Any other user type yields null.
	 */
	public static PSTStudent findStudentFromIntent(Intent intent){
		String studentName = intent.getStringExtra("ObjectMark");
		PSTStudent student = null;
		if (PSTApplication.User instanceof PSTParent){
			PSTParent parent  =(PSTParent)PSTApplication.User;
			PSTRelationship relationship = parent.findRelationship(studentName);
			student = (PSTStudent)relationship.getPerson();
		}else if (PSTApplication.User instanceof PSTStudent){
			student  = (PSTStudent)PSTApplication.User;
		}
		return student;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.activity_student); 
        student  = findStudentFromIntent(getIntent());

		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		WidgetFunctions.addTopTextTab(tabHost, "概况", R.drawable.student_tab_selector, OverviewActivity.class,null);
		// The four extra tabs appear for any user who is not a parent. A parent sees them only
		// when it is in the student's CertifiedPerson list.
		if ((!( PSTApplication.User instanceof PSTParent))||( student.getCertifiedPerson().contains(PSTApplication.User))){
			WidgetFunctions.addTopTextTab(tabHost, "作业", R.drawable.student_tab_selector, HomeworkActivity.class,null);
			WidgetFunctions.addTopTextTab(tabHost, "考试", R.drawable.student_tab_selector, ExamActivity.class,null);
			WidgetFunctions.addTopTextTab(tabHost, "计划", R.drawable.student_tab_selector, PlanActivity.class,null);	
			WidgetFunctions.addTopTextTab(tabHost, "鼓励", R.drawable.student_tab_selector, EncourageActivity.class,null);
		}
	}

}
