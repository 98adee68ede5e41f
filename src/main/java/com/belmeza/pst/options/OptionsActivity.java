/*
 * Shows the settings screen: loads entries from an XML resource, adds a font-size list whose
 * choice sets the shared list text size, and sends clicks on the user info, student management,
 * update, contact and feedback entries through the one onPreferenceClick handler by preference
 * key. The student management entry gets a click handler only for parent users and is removed from
 * the group for anyone else. Back navigation switches the hosting MainActivity's tab host to the
 * last recorded tab. getStudents fills mapStudentSelect and a name array, and makeMonitorDeliver
 * turns that map into parallel ID and state lists.
 */
package com.belmeza.pst.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.widget.EditText;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.PrefWizardActivity;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.R;
import com.belmeza.pst.UpdateManager;
import com.belmeza.pst.mainframe.MainActivity;
import com.belmeza.pstobjects.PSTParent;
import com.belmeza.pstobjects.PSTRelationship;
import com.belmeza.pstobjects.PSTStudent;

import java.util.HashMap;
import java.util.Map;

public class OptionsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	Preference ComuserinfoPreference;
	Preference StudentManger;
	Preference updatePreference;
	Preference contactPreference;
	Preference feedBackPreference;
	
	/**
	 * Maps each student related to the current user to a selected flag; getStudents fills it with
	 * every flag set to false.
	 */
	HashMap<PSTStudent,Boolean> mapStudentSelect = new HashMap<PSTStudent,Boolean>();
	/**
	 * Student names in the map's key iteration order at the time getStudents ran.
	 */
	String[] mStudentNames;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preference);
		addPreferencesFromResource(R.xml.setting);
		WidgetFunctions.initPreferenceActivity(this, "设置", false, "");
		ComuserinfoPreference = findPreference("ViewUserInfo");
		StudentManger=findPreference("ManageStudent");
		updatePreference=findPreference("软件更新");
		contactPreference=findPreference("联系我们");
		feedBackPreference=findPreference("用户反馈");
		PreferenceGroup preCategory=(PreferenceGroup)findPreference("设置");
		
		Preference prefListSize = PrefWizardActivity.WizardStep.addListPreference(preCategory, "FontSize", "列表字体大小", "非常大","大","中","小");
		prefListSize.setLayoutResource(R.layout.pref_list_item_bot);
		prefListSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Labels map to 20, 16, 14 and 12 from largest to smallest; any other value leaves
				// listTextSize unchanged, and returning true still accepts the new value.
				if(newValue.equals("非常大"))
					PSTApplication.listTextSize = 20;
				else if(newValue.equals("大"))
					PSTApplication.listTextSize = 16;
				else if(newValue.equals("中"))
					PSTApplication.listTextSize = 14;
				else if(newValue.equals("小"))
					PSTApplication.listTextSize = 12;
					
				return true;
			}
		}); 
		
		ComuserinfoPreference.setOnPreferenceClickListener(this);
		updatePreference.setOnPreferenceClickListener(this);
		contactPreference.setOnPreferenceClickListener(this);
		feedBackPreference.setOnPreferenceClickListener(this);
		// Only parents get the click handler; for anyone else the entry is removed from the "设置"
		// group, so it never shows.
		if(PSTApplication.User instanceof PSTParent)
			StudentManger.setOnPreferenceClickListener(this);
		else{
			Preference prf=findPreference("设置");
			((PreferenceGroup) prf).removePreference(StudentManger);
		}
	}	
	
	@Override
	public void onBackPressed(){
		// getParent is cast to MainActivity, so this activity must be hosted inside it; when no
		// last tab was recorded, the first tab (index 0) is shown.
		MainActivity mainActivity = (MainActivity)getParent();
		if(MainActivity.lastTabName!=null)
			mainActivity.tabHost.setCurrentTabByTag(MainActivity.lastTabName);
		else
			mainActivity.tabHost.setCurrentTab(0);
	}	
	
	void getStudents(){
		// Each relationship is cast to PSTRelationship, and only those whose person is a
		// PSTStudent are kept; a student already in the map is just reset to false.
		for(AutomaticObject ao: PSTApplication.User.getRelationships()){
			PSTRelationship relationship = (PSTRelationship)ao;
			if(relationship.getPerson() instanceof PSTStudent)
				mapStudentSelect.put((PSTStudent)relationship.getPerson(), false);			
		}
		// Sized after the map is filled, so there is one name slot per key.
		mStudentNames = new String[mapStudentSelect.size()];
		int i = 0;
		for(PSTStudent student: mapStudentSelect.keySet())
			mStudentNames[i++] = student.getName();
	}
	
	AODeliver makeMonitorDeliver(){
		AODeliver  retDeliver = new AODeliver () ;			
		// IDs and states are added in the same loop, so position n in each list belongs to the
		// same student.
		for(Map.Entry<PSTStudent, Boolean> entry : mapStudentSelect.entrySet()){
			retDeliver.AddID(entry.getKey().getID());
			retDeliver.AddState(entry.getValue());
		}
		return retDeliver;
	}


	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Dispatch is by key string, so these keys must match the ones used with findPreference in
		// onCreate.
		if (preference.getKey().equals("ViewUserInfo")) {
			Intent intent = new Intent(OptionsActivity.this, UserInfoActivity.class);
			this.startActivity(intent);
		}else if(preference.getKey().equals("ManageStudent")){
			if( PSTApplication.User instanceof PSTParent){
				Intent intent = new Intent(this, ManageStudentActivity.class);
				startActivity(intent);
			}
		}else if(preference.getKey().equals("软件更新")){			
			UpdateManager manager = new UpdateManager(this);		
			manager.checkUpdateInfo(true);
		}else if(preference.getKey().equals("联系我们")){
			Uri uri = Uri.parse("http://www.vendor.example");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}else if(preference.getKey().equals("用户反馈")){
			final EditText feedback=new EditText(this);
			feedback.setMinLines(3);
			new AlertDialog.Builder(this).setTitle("用户意见反馈")
				    .setIcon(getResources().getDrawable(R.drawable.ic_launcher)).setView(feedback)
				    .setPositiveButton("确定",new DialogInterface.OnClickListener(){
				    	@Override    
					    public void onClick(DialogInterface dialog, int which) {// 确定按钮的响应事件    	   
				    		String feedbackText=feedback.getText().toString();
				    		// Empty text sends nothing; otherwise the text is carried as the
				    		// deliver object's name and sent as a "Feedback" request with an empty
				    		// AOList.
				    		if(!feedbackText.equals("")){
				    			AODeliver aoDeliver=new AODeliver();
				    			aoDeliver.setName(feedbackText);
				    			GeneralApplication.Request("Feedback", aoDeliver, new AOList());
				    		}
					    }
				    }).setNegativeButton("取消", null).show();			
		}			
		// Returning true marks every click as handled, including keys not matched above.
		return true;
	}		

}
