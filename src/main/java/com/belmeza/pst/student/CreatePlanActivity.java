/*
 * Drives a two-step preference wizard that builds a study plan for one student and submits it to
 * the server. The main step collects subject, content, numbering type and dates, then validates
 * them on Finish. Picking a numbering type other than "无" switches to the number step, where the
 * user sets a start–end range and ticks individual numbers. Both steps write into the shared
 * mPlan, and the number step's onBack copies the ticked numbers into it. On confirmation the plan
 * is sent as a "CreatePlan" request, the returned object is added to the student's plans and the
 * activity closes.
 */
package com.belmeza.pst.student;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.SparseArray;
import android.widget.TimePicker;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseview.CalendarView;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.PrefWizardActivity;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pstobjects.PSTClass;
import com.belmeza.pstobjects.PSTPlan;
import com.belmeza.pstobjects.PSTStudent;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;

public class CreatePlanActivity extends PrefWizardActivity {

	PSTStudent mStudent;
	
	PSTPlan mPlan;

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	// The "StudentID" extra must be a valid ObjectId string, or the ObjectId constructor
    	// throws; the student found here supplies the classes, ID and plan list used later.
    	String StudentID = getIntent().getStringExtra("StudentID");
    	mStudent = (PSTStudent)AOFactory.Finder.Find(AutomaticObject.GetAOID(PSTStudent.class), new ObjectId(StudentID));
		// A fresh, empty plan; every step reads and fills this one instance.
		mPlan = new PSTPlan();
		
		setShowState(true);
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected WizardStep getFirstStep()
	{
		return mShowPlanStep;
	}
	
	WizardStep mShowPlanStep = 
		new WizardStep() {
						
		@Override
		protected void onInitialize(PreferenceScreen Screen)
		{
			setShowState(false);
			
			// Subjects are offered from the student's first class only.
			addListPreference(Screen,"Subject","选择科目",((PSTClass)mStudent.getClasses().get(0)).getSubjects(""));
			
			Preference contentPref = addEditPreference(Screen,"Content","学习内容","");
			// Each summary falls back to a hint until the plan holds a value, so a rebuilt screen
			// shows what was already entered.
			if (mPlan.getContent() == null)
				contentPref.setSummary("简述学习内容，可以是书名或者习题册的名称");
			else
				contentPref.setSummary(mPlan.getContent());
			
			Preference typePref = addListPreference(Screen,"Type","内容序号编排",
            		"无","按页编排","按课编排","按单元编排","按题编排");
			if (mPlan.getContentNumbers().isEmpty())
				typePref.setSummary("设置细节内容序号的编排方式");
			else
				typePref.setSummary(mPlan.getNumberString(","));
			
			// Shows the chosen dates; the calendar dialog for them is opened from getNextStep when
			// this preference is clicked.
			addPreference(Screen, "SelectDate", "日期选择", true)
				.setSummary(mPlan.getDateString(","));
			
			addPreference(Screen, "Finish", "完成", true);
		}
		
		@Override
		protected String getTitle()
		{
			return "制定学习计划";
		}
		
		@Override
		protected String getStateText()
		{
			return mPlan.getDescription();
		}
		
		// Created anew on each click of the date preference and read back by mDateSelecter when
		// the dialog's OK is pressed.
		CalendarView mDateView = null;
		
		private DialogInterface.OnClickListener mDateSelecter 
			= new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Replaces the plan's dates with the calendar selection rather than merging,
					// sorts them ascending, then rebuilds the screen so the date summary updates.
					List<Calendar> Dates = mDateView.GetChooseDays();						
					mPlan.getPlanDates().clear();
					for(Calendar c : Dates)
					{
						mPlan.getPlanDates().add(c.getTime());
					}	
					Collections.sort(mPlan.getPlanDates());
					mResetScreen.run();
				}	
			};
			
        
		private TimePickerDialog.OnTimeSetListener mTimePicker = 
    		new TimePickerDialog.OnTimeSetListener() {									
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Only hour and minute come from the picker; the date part stays the current
					// day taken from new Date().
					Date AlarmTime = new Date();
					AlarmTime.setHours(hourOfDay);
					AlarmTime.setMinutes(minute);
					mPlan.setAlarmTime(AlarmTime);
				}
			};
			
			
		Runnable mPlanCreator = new Runnable() {

			@Override
			public void run() {
				// Fields are added in a fixed order: the student's ID as request ID, three names
				// (subject, content, content type), then every plan date, then every ticked
				// content number.
				AODeliver Request = new AODeliver();
				Request.setID(mStudent.getID());
				
				Request.AddName(mPlan.getSubject());
				Request.AddName(mPlan.getContent());
				Request.AddName(mPlan.getContentType());
				for(java.util.Date Date :mPlan.getPlanDates())
				{
					Request.AddDate(Date);
				}
				for(Integer number :mPlan.getContentNumbers())
				{
					Request.AddInteger(number);
				}
				
				AOList Result = new AOList();
				// The first returned object is appended to the student's plans and the activity
				// closes only when the request succeeds; on failure nothing is shown here and the
				// wizard stays open.
				if (GeneralApplication.Request("CreatePlan", Request, Result))
				{
					mStudent.getPlans().add(Result.get(0));
					WidgetFunctions.ShowToast("创建学习计划成功！");
					finish();
				}

			}};
			
		private DialogInterface.OnClickListener mCreatePlanClicker 
			= new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					
					// Hands mPlanCreator to ShowProgress with a waiting message, so the request
					// runs behind a progress indicator.
					WidgetFunctions.ShowProgress("正在创建学习计划，请稍候...", 
			        		mPlanCreator,null);
				}	
			};

		@Override
		protected WizardStep getNextStep(Preference preference, Object value) 
		{
			if (preference.getKey().equals("Subject"))
			{
				mPlan.setSubject(value.toString());
				preference.setSummary(value.toString());
			}
			else if (preference.getKey().equals("Content"))
			{
				mPlan.setContent(value.toString());
				preference.setSummary(value.toString());
			}
			else if (preference.getKey().equals("Type"))
			{
				// Choosing "无" leaves the content type as it was and stays on this step; any other
				// choice moves on to the number step.
				if (!value.equals("无"))
				{
					String Type = value.toString();
					// Strip "按" and "编排"
					Type = Type.substring(1, Type.length() - 2);
					// For example "按课编排" becomes "课", which then labels each numbered item, such
					// as "第 3 课", in mNumberStep.
					mPlan.setContentType(Type);
					preference.setSummary(value.toString());
					return mNumberStep;
				}
			}
			else if (preference.getKey().equals("SelectDate"))
			{
				// The calendar starts with the plan's current dates selected, so reopening the
				// dialog edits the earlier choice.
				mDateView = new CalendarView(CreatePlanActivity.this);		
				mDateView.SetChooseDays(mPlan.getPlanDates());									
				
				AlertDialog.Builder b = new AlertDialog.Builder(CreatePlanActivity.this);	
				b.setTitle("请选择执行学习计划的日期（可多选）")
					.setView(mDateView);
				b.setPositiveButton("确定", mDateSelecter);
				b.show();
			}
			else if (preference.getKey().equals("AlarmTime"))
			{
				TimePickerDialog d = new TimePickerDialog(CreatePlanActivity.this, 
						mTimePicker, 20,0, true);
				d.show();
			}
			else if (preference.getKey().equals("Finish"))
			{
				// Checks run in this order and only the first missing item is reported; the
				// confirmation dialog appears only when subject, non-empty content, content type,
				// at least one number and at least one date are all set.
				if (mPlan.getSubject() == null)
				{				
					WidgetFunctions.ShowToast("请选择科目！");
				}
				else if (mPlan.getContent() == null || mPlan.getContent().length() < 1)
				{
					WidgetFunctions.ShowToast("请输入计划内容！");
				}
				else if (mPlan.getContentType() == null)
				{
					WidgetFunctions.ShowToast("请选择计划内容的编排方式！");
				}
				else if (mPlan.getContentNumbers().isEmpty())
				{
					WidgetFunctions.ShowToast("请设置计划内容！");
				}
				else if (mPlan.getPlanDates().isEmpty())
				{
					WidgetFunctions.ShowToast("请设置执行计划的日期！");
				}
				else
				{
					AlertDialog.Builder b = new AlertDialog.Builder(CreatePlanActivity.this);
					b.setTitle("提示").setMessage("学习计划制定好之后，不能变更，确认创建该计划吗？");
					b.setPositiveButton("确认无误", mCreatePlanClicker);
					b.setNegativeButton("再检查一下", null);
					b.show();
				}
			}
			
			// Every branch except a non-"无" type returns null.
			return null;
		}
		
	};
	
	/**
	 * Its three fields persist while the activity lives, so coming back to this step shows the
	 * earlier range and ticks.
	 */
	WizardStep mNumberStep = new WizardStep(){

		@Override
		protected void onInitialize(PreferenceScreen Screen) 
		{
			// When numbers were already chosen but no range is set, the range starts again from
			// their first and last entries; a range the user set is kept across rebuilds.
			if (mStartCount == 0 && mPlan.getContentNumbers() != null 
					&& !mPlan.getContentNumbers().isEmpty())
			{
				mStartCount = mPlan.getContentNumbers().get(0);
				mEndCount = mPlan.getContentNumbers().get(mPlan.getContentNumbers().size() - 1);
			}
			Preference StartCountPref = addEditPreference(Screen, "StartCount", "起始值",
					mStartCount > 0 ? String.valueOf(mStartCount) : "1");
			Preference EndCountPref = addEditPreference(Screen, "EndCount", "结束值",
					String.valueOf(mEndCount));
			
			
			if (mStartCount > 0)
			{
				StartCountPref.setSummary("第 " + String.valueOf(mStartCount) 
					+ " " + mPlan.getContentType());
			}
			else
			{
				StartCountPref.setSummary("设置起始"+ mPlan.getContentType());
			}
			if (mEndCount > 0)
			{
				EndCountPref.setSummary("第 " + String.valueOf(mEndCount) 
					+ " " + mPlan.getContentType());
			}
			else
			{
				EndCountPref.setSummary("设置结束"+ mPlan.getContentType());
			}
			
			// Checkboxes are built only when start is at least 1 and end is not below it; for
			// example start 3, end 5 gives three boxes labelled 第 3, 第 4 and 第 5 with the type.
			if (mStartCount > 0 && mEndCount >= mStartCount)
			{
				for(int index = mStartCount; index <= mEndCount; index++)
				{
					String Title = "第 " + index + " " + mPlan.getContentType();	
					boolean checked = true;
					// A number seen for the first time defaults to ticked and is recorded that
					// way, so widening the range adds ticked boxes while numbers the user unticked
					// stay unticked.
					if (mNumbers.get(index) == null)
					{
						mNumbers.put(index, true);
					}
					else
					{
						checked = mNumbers.get(index);
					}

					CheckBoxPreference numberPref 
						= addCheckPreference(Screen, String.valueOf(index), Title, checked);
					numberPref.setChecked(checked);
				}
			}
		}
		
		@Override
		protected String getTitle()
		{
			return "设置" + mPlan.getContentType() + "内容";
		}
		
		@Override
		protected String getStateText()
		{
			// Empty until numbers are ticked; otherwise the number string followed by the count
			// and type, so three ticked pages end in ",共3页".
			return mPlan.getContentNumbers().isEmpty() ? "" :
				mPlan.getNumberString(",") + ",共" + mPlan.getContentNumbers().size() 
					+ mPlan.getContentType();
		}
		
		int mStartCount = 0;
		int mEndCount = 0;
		// Ticked state per number, keyed by the number itself; entries outside the current range
		// stay stored but onBack ignores them.
		SparseArray<Boolean> mNumbers = new SparseArray<Boolean>();

		@Override
		protected WizardStep getNextStep(Preference preference, Object value) 
		{
			if (preference.getKey().equals("StartCount"))
			{
				mStartCount = WidgetFunctions.ParseInteger(value.toString(), mStartCount, 0, "起始值最小为1，请正确输入！");
				// A range whose end is at or above the start rebuilds the screen so the checkboxes
				// follow it; otherwise only this field's summary changes.
				if (mEndCount >= mStartCount)
					mResetScreen.run();
				else if (mStartCount > 0)
				{
					preference.setSummary(String.valueOf(mStartCount));
				}
			}
			else if (preference.getKey().equals("EndCount"))
			{
				mEndCount = WidgetFunctions.ParseInteger(value.toString(), mEndCount, mStartCount - 1, "结束值必须大于等于起始值，请正确输入！");
				if (mEndCount >= mStartCount)
					mResetScreen.run();
				else if (mEndCount > 0)
				{
					preference.setSummary(String.valueOf(mEndCount));
				}
				
			}
			else
			{
				// Any other key belongs to a checkbox, whose key is its number as a string and
				// whose value is a Boolean; onBack runs at once so mPlan's numbers follow each
				// tick.
				int index = Integer.parseInt(preference.getKey());
				mNumbers.put(index, (Boolean)value);
				onBack();
			}

			return null;
		}
		
		@Override
		protected boolean onBack()
		{			
			// Rebuilds the plan's numbers from scratch in ascending order, keeping only ticked
			// numbers inside the range; with start and end both 0 the loop checks only 0, which is
			// never stored, so the list stays empty.
			mPlan.getContentNumbers().clear();
			for(int index = mStartCount; index <= mEndCount; index++)
			{
				if (Boolean.TRUE.equals(mNumbers.get(index)))
					mPlan.getContentNumbers().add(index);
			}
			return true;
		}
	};
}
