/*
 * Runs a preference-screen wizard that creates an exam for either a student or a class, and sends
 * it to the server. Each step's getNextStep stores the choice in a shared field and returns the
 * next step, so later steps read what earlier ones set. A student goes through class, then
 * subject, category and, for midterm or final exams, semester. A class opens straight on the
 * details step. Finish checks the collected fields, sends a CreateExam request and appends the
 * returned exam to the class's or the student's exam list.
 */
package com.belmeza.pst.student;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseview.DateFunctions;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.PrefWizardActivity;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pstobjects.PSTClass;
import com.belmeza.pstobjects.PSTParent;
import com.belmeza.pstobjects.PSTStudent;

import java.util.ArrayList;
import java.util.Date;

import org.bson.types.ObjectId;

public class CreateExamActivity extends PrefWizardActivity {
	PSTStudent mStudent;
	PSTClass mClass;
	String mExamCategory;
	String mExamSubject;
	String mExamName;
	/**
	 * An epoch-zero date marks "not set yet": the details step tests getTime() == 0 both to seed
	 * the pickers and to reject Finish.
	 */
	Date mStartDate = new Date(0);
	Date mStartTime = new Date(0);
	int mTimeLength;
	int mMaxScore = 100;
	int mExtraScore = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// StudentID takes precedence over ClassID. If neither extra is present, finish() is called
		// and getFirstStep later returns null.
		String aStudentID = getIntent().getStringExtra("StudentID");
		String aClassID = getIntent().getStringExtra("ClassID");
		if (aStudentID != null)
			mStudent = (PSTStudent)(AOFactory.Finder.Find(
						AutomaticObject.GetAOID(PSTStudent.class), new ObjectId(aStudentID)));
		else
			if (aClassID != null)
				mClass = (PSTClass)(AOFactory.Finder.Find(
						AutomaticObject.GetAOID(PSTClass.class), new ObjectId(aClassID)));
			else
				finish();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected WizardStep getFirstStep() {
		// Starting from a class skips the subject and category steps, so mExamSubject and
		// mExamCategory stay null.
		if (mStudent != null)
			return mClassStep;
		else {
			if (mClass != null)
				return mCreateStep;
			else
				return null;
		}
	}
	
	WizardStep mClassStep = new WizardStep() {
		@Override
		protected void onInitialize(PreferenceScreen aRoot) {
			// Parent users get one extra entry, keyed "家庭测验". It creates an exam tied to the
			// student rather than to a class.
			if (PSTApplication.User instanceof PSTParent)
				addPreference(aRoot, "家庭测验", "家庭测验", true);
			for (AutomaticObject Class : mStudent.getClasses()) {
				PSTClass aClass = (PSTClass)Class;
				addPreference(aRoot, aClass.getID().toString(), 
						aClass.getFullName(), true)
					.setSummary(aClass.getEducateStage());
			}
		}

		@Override
		protected String getTitle() {
			return "选择考试班级";
		}

		@Override
		protected WizardStep getNextStep(Preference preference, Object value) {
			// This entry clears mClass and mExamName, so the details step always shows the
			// editable name field. The preference value becomes the category.
			if (preference.getKey().equals("家庭测验")) {
				mClass = null;
				mExamCategory = value.toString();
				mExamName = null;
				return mCreateStep;
			} else {
				// Any other entry's value is parsed as an ObjectId and looked up as a class, so a
				// value that is not a valid ID makes the ObjectId constructor throw.
				mClass = (PSTClass)(AOFactory.Finder.Find(
						AutomaticObject.GetAOID(PSTClass.class), new ObjectId(value.toString())));
				return mSubjectStep;
			}
		}
	};
	
	WizardStep mSubjectStep = new WizardStep() {
		@Override
		protected void onInitialize(PreferenceScreen aRoot) {
			ArrayList<String> Subjects = mClass.getSubjects("");
			for (String Subject : Subjects) {
				addPreference(aRoot, Subject, Subject, true);
			}
		}

		@Override
		protected String getTitle() {
			return "选择考试科目";
		}

		@Override
		protected WizardStep getNextStep(Preference preference, Object value) {
			mExamSubject = value.toString();
			return mCategoryStep;
		}
	};

	WizardStep mCategoryStep = new WizardStep() {
		@Override
		protected void onInitialize(PreferenceScreen aRoot) {
			addPreference(aRoot, "期中考试", "期中考试", true);
			addPreference(aRoot, "期末考试", "期末考试", true);
			addPreference(aRoot, "测验", "测验", true);
			addPreference(aRoot, "其它", "其它", true);
		}

		@Override
		protected String getTitle() {
			return "选择考试类型";
		}

		@Override
		protected WizardStep getNextStep(Preference preference, Object value) {
			mExamCategory = value.toString();
			// Midterm and final exams take their name from the semester step. Quizzes and "other"
			// go straight to details, where the name is typed in.
			if (preference.getKey().equals("期中考试") ||
				preference.getKey().equals("期末考试"))
				return mStageStep;
			else
				return mCreateStep;
		}
	};

	WizardStep mStageStep = new WizardStep() {
		@Override
		protected void onInitialize(PreferenceScreen aRoot) {
			// Date.getYear() counts from 1900, so subtracting 100 gives a two-digit year after
			// 2000. getMonth() is zero-based.
			int Year = new Date().getYear() - 100;
			int Month = new Date().getMonth();
			boolean First = true;
			// Nov–Dec starts the first half of the next academic year and Jan–Mar still counts as
			// first half; Apr–Oct gives second half. Example: Nov 2024 makes Year 25, so the first
			// entry is "24至25学年上半学期".
			if (Month > 9) {
				Year++;
				First = true;
			} else
				if (Month < 3)
					First = true;
				else
					First = false;
			// Lists 12 semesters, newest first, alternating halves. Year drops by one only after a
			// first-half entry. Example from May 2024: 23至24下, 23至24上, 22至23下, and so on.
			for (int i = 0; i < 12; i++) {
				String aTitle = "";
				if (First)
					aTitle = String.format("%1$02d至%2$02d学年上半学期", Year - 1, Year);
				else
					aTitle = String.format("%1$02d至%2$02d学年下半学期", Year - 1, Year);
				if (First) {
					First = false;
					Year--;
				} else
					First = true;
				addPreference(aRoot, aTitle, aTitle, true);
			}
		}

		@Override
		protected String getTitle() {
			return "选择学期";
		}

		@Override
		protected WizardStep getNextStep(Preference preference, Object value) {
			mExamName = value.toString();
			return mCreateStep;
		}
	};

	WizardStep mCreateStep = new WizardStep() {
		@Override
		protected void onInitialize(PreferenceScreen aRoot) {
			// The name field appears only when there is no class, or the category is quiz or
			// other. Otherwise mExamName comes from the semester step.
			if (mClass == null ||
				"测验".equals(mExamCategory) ||
				"其它".equals(mExamCategory))
				addEditPreference(aRoot, "ExamName", "考试名称", mExamName).setSummary(mExamName);
			addPreference(aRoot, "StartDate", "考试日期", true).setSummary("设置考试日期");
			addPreference(aRoot, "StartTime", "开考时间", true).setSummary("设置考试开始的时间");
			addEditPreference(aRoot, "TimeLength", "考试时间", "45").setSummary("设置考试规定的时间长度，单位：分钟");
			addEditPreference(aRoot, "MaxScore", "满分", "100").setSummary(String.valueOf(mMaxScore));
			addEditPreference(aRoot, "ExtraScore", "附加分", "0").setSummary(String.valueOf(mExtraScore));
			addPreference(aRoot, "Finish", "完成", true);
		}

		@Override
		protected String getTitle() {
			return "设置考试信息";
		}

		@Override
		protected WizardStep getNextStep(Preference preference, Object value) {
			// Every branch ends at the shared null return, so editing a field or pressing Finish
			// never advances to another step.
			if (preference.getKey().equals("ExamName")) {
				mExamName = value.toString();
				preference.setSummary(mExamName);
			} else
			if (preference.getKey().equals("StartDate")) {
				// The first opening seeds the picker with the current date. getYear() + 1900
				// converts back to the calendar year the dialog expects.
				if (mStartDate.getTime() == 0)
					mStartDate = new Date();
				DatePickerDialog aDialog = new DatePickerDialog(
						WidgetFunctions.findFixedContext(CreateExamActivity.this), 
						DateSetter, mStartDate.getYear() + 1900, mStartDate.getMonth(), mStartDate.getDate());
				aDialog.show();
			} else
				if (preference.getKey().equals("StartTime")) {
					if (mStartTime.getTime() == 0)
						mStartTime = new Date();
					TimePickerDialog aDialog = new TimePickerDialog(
							WidgetFunctions.findFixedContext(CreateExamActivity.this), 
							TimeSetter, mStartTime.getHours(), mStartTime.getMinutes(), true);
					aDialog.show();
				} else
					if (preference.getKey().equals("TimeLength")) {
						mTimeLength = WidgetFunctions.ParseInteger(
								value.toString(), mTimeLength, 0, "请输入正确的考试时间！");
						preference.setSummary("考试时间：" + mTimeLength + "分钟");
					} else
						if (preference.getKey().equals("MaxScore")) {
							mMaxScore = WidgetFunctions.ParseInteger(
									value.toString(), mMaxScore, 0, "请输入正确的满分值！");
							// A summary in points is shown only for a positive value. Otherwise
							// the prompt text is restored.
							if (mMaxScore > 0)
								preference.setSummary(mMaxScore + "分");
							else
								preference.setSummary("设置满分值");
						} else
							if (preference.getKey().equals("ExtraScore")) {
								mExtraScore = WidgetFunctions.ParseInteger(
										value.toString(), mExtraScore, -1, "请输入正确的附加分值！");
								if (mExtraScore > 0)
									preference.setSummary(mExtraScore + "分");
								else
									preference.setSummary("设置附加分值");
							} else
								if (preference.getKey().equals("Finish")) {
									// Checks run in this order: name (only without a class), date,
									// time, length, maximum score. The first one that fails shows
									// its toast and nothing is sent.
									if (mClass != null || WidgetFunctions.CheckString(mExamName))
										if (mStartDate.getTime() != 0)
											if (mStartTime.getTime() != 0)
												if (mTimeLength != 0)
													if (mMaxScore != 0) {
														// The payload is built by successive Add calls, so
														// reordering them changes the request layout. The
														// class branch carries the class ID plus subject,
														// the student branch only the student ID.
														AODeliver Request = new AODeliver();
														Request.AddInteger(PSTApplication.User.GetAOID());
														Request.setID(PSTApplication.User.getID());
														Request.AddString(mExamCategory);
														if (mClass != null) {
															Request.AddID(mClass.getID());
															Request.AddString(mExamSubject);
														} else
															if (mStudent != null)
																Request.AddID(mStudent.getID());
														Request.setName(mExamName);
														// Merges the day from mStartDate with the clock from
														// mStartTime through the deprecated constructor,
														// which also takes years since 1900. Example: May 10
														// 2024 and 09:30 give May 10 2024 09:30, seconds
														// zero.
														Request.AddDate(new Date(mStartDate.getYear(),
																				 mStartDate.getMonth(),
																				 mStartDate.getDate(),
																				 mStartTime.getHours(),
																				 mStartTime.getMinutes()));
														Request.AddInteger(mTimeLength);
														Request.AddInteger(mMaxScore);
														Request.AddInteger(mExtraScore);
														AOList Result = new AOList();
														if (GeneralApplication.Request("CreateExam", Request, Result)) {
															// The created exam is appended to the locally held
															// list, then the message is shown and reset() is
															// called.
															if (mClass != null)
																mClass.getExams().add(Result.get(0));
															else
																if (mStudent != null)
																	mStudent.getExams().add(Result.get(0));
															WidgetFunctions.ShowMessage(CreateExamActivity.this, "提示", "您已经成功创建了一项考试！", null);
															reset();
														}
													} else
														WidgetFunctions.ShowToast("请设置满分值！");
												else
													WidgetFunctions.ShowToast("请设置考试时间！");
											else
												WidgetFunctions.ShowToast("请设置开考时间！");
										else
											WidgetFunctions.ShowToast("请设置考试日期！");
									else
										WidgetFunctions.ShowToast("请输入考试名称！");
								}
			return null;
		}
		
		private DatePickerDialog.OnDateSetListener DateSetter = 
				new DatePickerDialog.OnDateSetListener() {		
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						// Day 1 first, so a day past the end of the picked month cannot roll it over.
						mStartDate.setDate(1);
						// Date stores years counted from 1900, and the picker's month is already
						// zero-based, matching setMonth.
						mStartDate.setYear(year - 1900);
						mStartDate.setMonth(monthOfYear);
						mStartDate.setDate(dayOfMonth);
						findPreference("StartDate").setSummary(DateFunctions.CHSDateFormatter.format(mStartDate));
					}
		};
		
		private TimePickerDialog.OnTimeSetListener TimeSetter = 
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// Only the hour and minute of mStartTime are used. Its date part is
						// ignored when the start is combined at Finish.
						mStartTime.setHours(hourOfDay);
						mStartTime.setMinutes(minute);
						findPreference("StartTime").setSummary(DateFunctions.CHSMinuteFormatter.format(mStartTime));
					}
		};
	};
}
