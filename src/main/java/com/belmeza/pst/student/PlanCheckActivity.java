/*
 * Shows a study plan's content items as a one-step wizard list. A student ticks items as
 * self-checked, and a parent ticks items the student has self-checked but nobody has confirmed
 * yet. onCreate loads the student and plan from intent IDs and builds per-number date maps.
 * mCheckStep draws the rows from those maps and keeps the ticked numbers in mCheckList. Pressing
 * back with items ticked asks for confirmation, then mPlanCheckUploader sends them, reloads the
 * plan and finishes.
 */
package com.belmeza.pst.student;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseview.DateFunctions;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.PrefWizardActivity;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pstobjects.PSTParent;
import com.belmeza.pstobjects.PSTPlan;
import com.belmeza.pstobjects.PSTStudent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;

public class PlanCheckActivity extends PrefWizardActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Both extras must be valid ObjectId hex strings, otherwise the ObjectId constructor
		// throws before anything is shown.
		String StudentID = getIntent().getStringExtra("StudentID");
		mStudent = (PSTStudent) AOFactory.Finder.Find(
				AutomaticObject.GetAOID(PSTStudent.class), new ObjectId(StudentID));

		String PlanID = getIntent().getStringExtra("PlanID");
		mPlan = (PSTPlan) AOFactory.Finder.Find(AutomaticObject.GetAOID(PSTPlan.class),
				new ObjectId(PlanID));

		mParentCheck =  PSTApplication.User instanceof PSTParent;
		
		// mToday is compared with equals against plan dates below, so matches only happen when
		// both sides carry the same normalised time.
		mToday = DateFunctions.GetPureDate(new Date());
		// mOriginal maps each content number to its first planned date and mRemain to its adjusted
		// date as of today; onInitialize allows a missing mRemain entry.
		mOriginal = PSTPlan.calcuPlan(mPlan.getContentNumbers(), mPlan.getPlanDates());
		
		mRemain = mPlan.calcuRemain(mToday);
		

        // Scroll to the first item whose check date is today
        int scrollItem = -1;
        ArrayList<Date> checkDates;
		// Parents scroll by confirmation dates and everyone else by self-check dates; these lists
		// run parallel to the content numbers, so index i is row i.
		if(PSTApplication.User instanceof PSTParent)
			checkDates = mPlan.getCheckDates();
        else
        	checkDates = mPlan.getSelfCheckDates();
        for(int i = 0; i < checkDates.size(); i++){
        	if(checkDates.get(i).equals(mToday)){
        		scrollItem = i;
        		break;
        	}
        }
        
		setShowState(true);
		super.onCreate(savedInstanceState);
        
        // scrollItem stays -1 when no date equals today, and the list then keeps its default
        // position.
        if(scrollItem >=0){
        	ListView listView = (ListView)findViewById(android.R.id.list); 
            listView.setSelection(scrollItem);
        }
        
	}

	Date mToday;
	PSTStudent mStudent;
	PSTPlan mPlan;
	HashMap<Integer, Date> mOriginal;
	HashMap<Integer, Date> mRemain;
	boolean mParentCheck;

	/**
	 * Holds the ticked content numbers in ascending order without duplicates, because getNextStep
	 * removes a number before it re-adds it.
	 */
	ArrayList<Integer> mCheckList = new ArrayList<Integer>();

	private WizardStep mCheckStep = new WizardStep() {

		@Override
		protected void onInitialize(PreferenceScreen screen) {
			// Content numbers, check dates, self-check dates and checkers are parallel lists
			// indexed by i; a date whose getTime() is 0 marks a step not yet done.
			for (int i = 0; i < mPlan.getContentNumbers().size(); i++) {
				Integer number = mPlan.getContentNumbers().get(i);
				String numberString = String.valueOf(number);
				
				String title = "第 " + numberString + " " + mPlan.getContentType();
				final Date checkDate = mPlan.getCheckDates().get(i);
				final Date selfCheckDate = mPlan.getSelfCheckDates().get(i);
				
				final Date originDate = mOriginal.get(number);
				final Date remainDate = mRemain.get(number);
				
				String summary;
				Preference preference;
				
				// A self-checked item shows its self-check date, plus the checker's confirmation
				// line once confirmed; otherwise it shows the planned date, or the original and
				// adjusted dates when they differ.
				if(selfCheckDate.getTime() != 0){
					summary = "已经于" + DateFunctions.CHSDateFormatter.format(selfCheckDate) + "自查完成";
					if(checkDate.getTime() != 0){
						summary += "\n" +mPlan.getChecker().get(i).getName() + 
								"已于" + DateFunctions.CHSDateMinuteFormatter.format(checkDate) + "检查确认";
					}
				}
				else if (remainDate == null || originDate.equals(remainDate)) {
						summary = "计划于" + DateFunctions.CHSDateFormatter.format(originDate)
								+ "完成";
				} else {
					summary = "原计划于" + DateFunctions.CHSDateFormatter.format(originDate)
										+ "完成";
					summary += "\n" + "现调整为"
								+ DateFunctions.CHSDateFormatter.format(remainDate)
								+ "完成";
				}

				// Only rows the user can still act on get a checkbox: for a parent, self-checked
				// but unconfirmed, and for anyone else, not yet self-checked; in both branches the
				// box therefore starts unchecked.
				if(mParentCheck){
					if(selfCheckDate.getTime() != 0 && checkDate.getTime() == 0){
						preference = addCheckPreference(screen, numberString, title, false);
						((CheckBoxPreference)preference).setChecked(checkDate.getTime() != 0);
					}
					else
						preference = addPreference(screen, numberString, title,
								false);
				}
				else{
					if(selfCheckDate.getTime() == 0){
						preference = addCheckPreference(screen, numberString, title, false);
						((CheckBoxPreference)preference).setChecked(selfCheckDate.getTime() != 0);
					}
					else
						preference = addPreference(screen, numberString, title,
								false);
				}


				// The summary turns red when the item's adjusted date is today.
				if (remainDate != null && remainDate.equals(mToday))
					preference.setSummary(WidgetFunctions.makeColorString(summary, Color.RED));
				else
					preference.setSummary(summary);
			}
		}

		@Override
		protected String getTitle() {
			// This is a reference comparison, so only the loaded student object itself gets the
			// self-check title.
			return PSTApplication.User == mStudent ? "自查学习计划"
					: "核查学习计划";
		}

		@Override
		protected String getStateText() {

			String stateText = mPlan.getDescription();

			ArrayList<Integer> todayNumbers = new ArrayList<Integer>();
			// Collects the numbers due today and sorts them, so the text reads in ascending order.
			for (Map.Entry<Integer, Date> entry : mRemain.entrySet()) {
				if (entry.getValue().equals(mToday))
					todayNumbers.add(entry.getKey());
			}

			Collections.sort(todayNumbers);
			String todayContent = PSTPlan.getNumberString(todayNumbers, ", ");
			if (todayContent.length() > 0)
				stateText += "\n    今天应完成内容包括：第" + todayContent
						+ mPlan.getContentType();
			else
				stateText += "\n    没有今天计划必须完成的内容";

			if (!mCheckList.isEmpty()) {
				stateText += "\n    已选择的核查内容：第"
						+ PSTPlan.getNumberString(mCheckList, ", ")
						+ mPlan.getContentType();
			}
			return stateText;
		}

		@Override
		protected WizardStep getNextStep(Preference preference, Object newValue) {

			// The preference key is the content number as text; remove(Integer) removes by value,
			// not by index.
			Integer number = Integer.parseInt(preference.getKey());

			mCheckList.remove(number);
			if ((Boolean) newValue)
				mCheckList.add(number);
			Collections.sort(mCheckList);

			return null;
		}

		@Override
		protected boolean onBack() {
			// With items ticked, back opens the confirmation and returns false; with none, it
			// returns true and offers no upload.
			if (!mCheckList.isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						PlanCheckActivity.this);
				builder.setTitle("提示")
						.setMessage(
								"本次核查内容为：第"
										+ PSTPlan.getNumberString(mCheckList,
												", ")
										+ mPlan.getContentType() + "。\n确认"
										+ mStudent.getName() + "已经完成了这些内容吗？");
				builder.setPositiveButton("提交", mSubmitCheck);
				builder.setNegativeButton("取消", null);
				builder.show();
				return false;
			}

			return true;
		}

		Runnable mPlanCheckUploader = new Runnable() {

			@Override
			public void run() {
				// The payload holds, in order, the plan ID, the student ID, the current time, then
				// each ticked number in ascending order.
				AODeliver Request = new AODeliver();
				Request.setID(mPlan.getID());
				Request.AddID(mStudent.getID());
				Request.AddDate(new Date());

				for (Integer number : mCheckList)
					Request.AddInteger(number);

				AOList Result = new AOList();

				if (GeneralApplication.Request("UploadPlanCheck", Request,
						Result)) {
					// On success the plan is emptied and requested again, so it reloads before the
					// activity closes; on failure the selection stays as it was.
					mPlan.setEmpty();
					AOFactory.Finder.Request(mPlan, false);
					WidgetFunctions.WaitForRequestQueue.run();
					finish();
				}
			}
		};

		private DialogInterface.OnClickListener mSubmitCheck = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				WidgetFunctions.ShowProgress("正在上传核查数据...", mPlanCheckUploader, null);
			}
		};
	};

	@Override
	protected WizardStep getFirstStep() {
		
		return mCheckStep;
	}
}
