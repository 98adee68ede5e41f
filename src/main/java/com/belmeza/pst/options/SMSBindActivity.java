/*
 * Runs a wizard that binds an SMS sender number to one class and subject of a student, storing
 * each binding in the shared PSTApplication.SMSFilter map keyed by phone number. The student comes
 * from the "StudentID" intent extra, and the wizard goes through a class step (skipped when the
 * student has exactly one class), then a subject step, then a phone-number step. A background
 * thread scans the inbox for candidate numbers while the user picks, and the phone step waits for
 * it before listing them. On destroy, options are saved and any inbox messages from bound numbers
 * that are newer than the class's latest records are offered for upload in a confirmation dialog.
 */
package com.belmeza.pst.options;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseview.DateFunctions;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.PrefWizardActivity;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.PSTService;
import com.belmeza.pst.R;
import com.belmeza.pstobjects.PSTClass;
import com.belmeza.pstobjects.PSTStudent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;

public class SMSBindActivity extends PrefWizardActivity {
	PSTStudent mStudent;	
	PSTClass mClass;
	String mSubject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mStudent is resolved before super.onCreate, so it is set before the base wizard setup
		// runs; getFirstStep and every step read it.
		short AOID = AutomaticObject.GetAOID(PSTStudent.class);
		ObjectId ID = new ObjectId(getIntent().getStringExtra("StudentID"));
		mStudent = (PSTStudent) AOFactory.Finder.Find(AOID, ID);
		
		super.onCreate(savedInstanceState);
		// The scan thread is started here, after construction, so mapSMS (declared below it) is
		// already initialized when run executes.
		mFindPossibleSMS.start();
	}

	@Override
	protected void onDestroy() {		
		PSTApplication app = (PSTApplication) getApplication();
		app.saveOptions();//确保绑定状态被保存
		
		// checkUpload returns null when there are no new messages from bound numbers, and then no
		// dialog is shown.
		final PSTService.SMSUploader uploader = checkUpload();
		if (uploader != null) {			
			LinearLayout smsList = new LinearLayout(GeneralApplication.getContextInstance());
			smsList.setOrientation(LinearLayout.VERTICAL);
			// At most five messages are previewed; the uploader still holds all of them and sends
			// all of them when started.
			for (int i = 0; i < 5 && i < uploader.mPhoneNums.size(); i++) {
				View smsItem = View.inflate(GeneralApplication.getContextInstance(), R.layout.list_item_normal, null);
				smsItem.setBackgroundColor(Color.WHITE);
				// Every number in the uploader was taken from SMSFilter in checkUpload, so this
				// lookup finds its bound subject while that binding still exists.
				String subject = PSTApplication.SMSFilter.get(uploader.mPhoneNums.get(i)).Subject;
				smsItem.findViewById(android.R.id.icon).setVisibility(View.GONE);
				TextView title = (TextView) smsItem.findViewById(android.R.id.title);
				title.setText(subject);
				((TextView) smsItem.findViewById(android.R.id.content)).setText(uploader.mSMSContents.get(i));
				((TextView)smsItem.findViewById(android.R.id.extractArea)).setText(DateFunctions.CHSDateMinuteFormatter.format(uploader.mSMSDates.get(i)));
				smsList.addView(smsItem);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(GeneralApplication.getContextInstance());
			builder.setTitle("提示").setMessage("检测到您有可分享的新信息，请仔细检查以确认是否这些信息是您希望上传分享的！").setView(smsList);
			builder.setPositiveButton("立刻分享", new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {
					// The upload starts only if the user confirms; the negative button just
					// dismisses the dialog.
					uploader.start();
				}
			});
			builder.setNegativeButton("不，以后再说", null);
			builder.show();
		}
		super.onDestroy();
	}

	PSTService.SMSUploader checkUpload() {
		ContentResolver cr = GeneralApplication.getContextInstance().getContentResolver();
		String[] projection = new String[] { "address", "body", "date" };
		Uri uri = Uri.parse("content://sms/inbox");
		// Rows come newest first, and each message from a bound number is checked on its own, so
		// several messages from one sender can all be collected.
		Cursor cur = cr.query(uri, projection, null, null, "date desc");
		int phoneNumberColumn = cur.getColumnIndex("address");
		int bodyColumn = cur.getColumnIndex("body");
		int dateColumn = cur.getColumnIndex("date");
		PSTService.SMSUploader retUploader = null;
		if (cur.moveToFirst()){
			retUploader = new PSTService.SMSUploader(null);
			do {
				String phoneNumber = cur.getString(phoneNumberColumn);
				PSTApplication.SmsItem item = PSTApplication.SMSFilter.get(phoneNumber);
				if (item != null) {
					long SMSTime = cur.getLong(dateColumn);
					PSTClass aClass = (PSTClass) AOFactory.Finder.Find(AutomaticObject.GetAOID(PSTClass.class), item.ClassId);
					long lastTime = 0;
					// "学校通知" messages are compared against the class's latest notification time
					// and every other subject against its latest homework time; e.g. with a last
					// time of 1000 ms, a message dated 1500 is added and one dated 900 is skipped.
					if (item.Subject.equals("学校通知"))
						lastTime = aClass.getNotifications().getTimeLast().getTime();
					else
						lastTime = aClass.getHomeworks().getTimeLast().getTime();
					if (SMSTime > lastTime)
						retUploader.addSMS(phoneNumber,cur.getString(bodyColumn), new Date(SMSTime));
				}
			} while (cur.moveToNext());
			
			// An uploader with nothing added becomes null, the same result as an empty inbox.
			if (retUploader.isEmpty())
				retUploader = null;
		}
		cur.close();
		return retUploader;
	}

	Thread mFindPossibleSMS = new Thread() {
		public void run() {
			mapSMS.clear();
			ContentResolver cr = GeneralApplication.getContextInstance().getContentResolver();
			String[] projection = new String[] { "address", "body" };
			Uri uri = Uri.parse("content://sms/inbox");
			Cursor cur = cr.query(uri, projection, null, null, "date desc");
			int phoneNumberColumn = cur.getColumnIndex("address");
			int bodyColumn = cur.getColumnIndex("body");
			if (cur.moveToFirst()){
				do {
					String phoneNumber = cur.getString(phoneNumberColumn);
					// Rows arrive newest first, so for each sender only the newest message whose
					// body contains the student's name is kept.
					if (!mapSMS.containsKey(phoneNumber)) {
						String bodyContent = cur.getString(bodyColumn);
						if (bodyContent.contains(mStudent.getName()))
							mapSMS.put(phoneNumber, bodyContent);
					}
				} while (cur.moveToNext());	
				// The fallback pass keeps the newest message from every sender, whatever its
				// content.
				if (mapSMS.size() < 1){//若没有任何可匹配的短信,我们搜索全部短信，由用户自选				
					if (cur.moveToFirst()){
						do {
							String phoneNumber = cur.getString(phoneNumberColumn);
							if (!mapSMS.containsKey(phoneNumber)) {
								String bodyContent = cur.getString(bodyColumn);
								mapSMS.put(phoneNumber, bodyContent);
							}
						} while (cur.moveToNext());
					}
				}
			}
			cur.close();
		}
	};
	/**
	 * Written by the scan thread and read by the phone step only after that thread has finished.
	 */
	HashMap<String, String> mapSMS = new HashMap<String, String>();

	/**
	 * Linear search over SMSFilter that returns the first number, in the map's iteration order,
	 * bound to this class and subject, or null when there is none.
	 */
	String findSMSPhoneNum(ObjectId classID, String subject) {
		String phoneNum = null;
		for (Map.Entry<String, PSTApplication.SmsItem> entry : PSTApplication.SMSFilter.entrySet()) {
			PSTApplication.SmsItem v = entry.getValue();
			if (v.ClassId.equals(classID) && v.Subject.equals(subject)) {
				phoneNum = entry.getKey();
				break;
			}
		}
		return phoneNum;
	}
	@Override
	protected WizardStep getFirstStep() {
		WizardStep retStep;
		// With exactly one class, that class is chosen here and the class step is skipped; zero or
		// several classes go to the class step.
		if (mStudent.getClasses().size() == 1) {
			mClass = (PSTClass) mStudent.getClasses().get(0);
			retStep = mSubjectStep;
		} else
			retStep = mClassStep;
		return retStep;
	}

	WizardStep mSubjectStep = new WizardStep() {
		@Override
		public void onInitialize(PreferenceScreen prefScreen) {
			// "学校通知" is inserted at index 0 so it is listed ahead of the class's subjects; each
			// entry's summary shows the number currently bound to it, if any.
			ArrayList<String> Subjects = mClass.getSubjects("");
			Subjects.add(0,"学校通知"); 
			for (String subject : Subjects) {
				Preference entry = addPreference(prefScreen, subject, subject, true);
				String phoneNum = findSMSPhoneNum(mClass.getID(), subject);
				if (phoneNum != null)
					entry.setSummary(phoneNum);
			}
		}

		@Override
		public String getTitle() {
			return "选择科目";
		}

		@Override
		public WizardStep getNextStep(Preference preference, Object newValue) {
			// The chosen subject is kept for the phone step, which uses it for lookups and for the
			// new binding.
			mSubject = newValue.toString();
			return mPhoneNumStep;
		}
	};

	WizardStep mPhoneNumStep = new WizardStep() {
		@Override
		public void onInitialize(PreferenceScreen prefScreen) {
			// While the scan thread runs, a progress dialog polls it through mWaitForFinding
			// instead of building the list here.
			if (mFindPossibleSMS.isAlive())
				WidgetFunctions.ShowProgress("请稍候", mWaitForFinding, mResetScreen);
			else {
				String phoneNum = findSMSPhoneNum(mClass.getID(), mSubject);
				if (phoneNum != null) {
					// "Cancel" appears only when this class and subject already have a number; its
					// summary holds that number, which getNextStep uses as the key to remove.
					Preference entry = addPreference(prefScreen, "Cancel", "取消绑定", true);
					entry.setSummary(phoneNum);
				}
				addEditPreference(prefScreen, "Input", "输入要绑定" + mSubject + "的号码", "");
				if (mapSMS.isEmpty())
					addPreference(prefScreen, "Back", "返回", true).setSummary("没有找到任何可以绑定的短信号码！");
				else {
					// Each candidate uses the phone number as both key and title, with the matched
					// message body as its summary.
					for (Map.Entry<String, String> entry : mapSMS.entrySet()) {
						Preference pref = addPreference(prefScreen, entry.getKey(), entry.getKey(), true);
						pref.setSummary(entry.getValue());
					}
				}
			}
		}

		public String getTitle() {
			return "选择要绑定的号码";
		}

		@Override
		public WizardStep getNextStep(Preference preference, Object newValue) {
			// Cancel removes the binding and stays on this step, Back does nothing, and any other
			// choice creates a binding and returns to the subject step.
			if (preference.getKey().equals("Cancel"))
				PSTApplication.SMSFilter.remove(preference.getSummary());
			else if (!preference.getKey().equals("Back")) {
				String phoneNum = null;
				// The edit entry yields the typed text, while a candidate entry's key is the
				// number itself; e.g. picking key 12345 binds 12345.
				if (preference.getKey().contains("Input"))
					phoneNum = newValue.toString();
				else
					phoneNum = preference.getKey();
				PSTApplication.SmsItem item = new PSTApplication.SmsItem();
				item.ClassId = mClass.getID();
				item.StudentName = mStudent.getName();
				item.Subject = mSubject;
				// put replaces any binding this number already had, so one number maps to one
				// class and subject; an older number bound to the same class and subject is not
				// removed.
				PSTApplication.SMSFilter.put(phoneNum, item);
				backTo(mSubjectStep);
			}
			return null;
		}

		Runnable mWaitForFinding = new Runnable() {
			public void run() {
				// Polls every 200 ms until the scan finishes; an interrupt is printed and polling
				// continues.
				while (mFindPossibleSMS.isAlive()) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
	};

	WizardStep mClassStep = new WizardStep() {
		@Override
		public void onInitialize(PreferenceScreen prefScreen) {
			for (AutomaticObject ao : mStudent.getClasses()) {
				PSTClass aClass = (PSTClass) ao;
				String cname = aClass.getFullName();
				// The class ID string is used as the key so getNextStep can rebuild the ObjectId
				// and look up the class.
				String key = aClass.getID().toString();
				addPreference(prefScreen, key, cname, true);
			}
		}

		@Override
		public String getTitle() {
			return "选择班级";
		}

		@Override
		public WizardStep getNextStep(Preference preference, Object newValue) {
			mClass = (PSTClass) AOFactory.Finder.Find(AutomaticObject.GetAOID(PSTClass.class), new ObjectId(preference.getKey()));
			return mSubjectStep;
		}
	};
}
