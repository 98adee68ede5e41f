/*
 * Shows a one-step preference wizard of settings for one linked student, found by the "StudentID"
 * string extra. mFunctionStep builds the screen. Any user can remove the link; users whose name
 * appears among the student's certified persons also get app monitoring, an app blacklist, a
 * distance alarm, a password reset and SMS setup. getNextStep routes each clicked or changed
 * preference by its key. Monitoring keys edit the shared PSTApplication.StudentStates entry and
 * start a StudentMonitorUploader with mResetScreen. Delete and password open confirmation dialogs
 * whose listeners send "DeleteStudent" or "ChangeUserInfo". ManageApp and SmsSetup start
 * activities that carry the student ID.
 */
package com.belmeza.pst.options;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.PasswordPreference;
import com.belmeza.baseview.PrefWizardActivity;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.PSTService;
import com.belmeza.pst.mainframe.MainActivity;
import com.belmeza.pst.student.AppManagerActivity;
import com.belmeza.pstobjects.PSTStudent;

import org.bson.types.ObjectId;

public class StudentSetupActivity extends PrefWizardActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The student is looked up before super.onCreate so mStudent is already set for the step's
		// methods, since every one of them reads it.
		short AOID = AutomaticObject.GetAOID(PSTStudent.class);
		ObjectId ID = new ObjectId(this.getIntent().getStringExtra("StudentID"));
		mStudent = (PSTStudent) AOFactory.Finder.Find(AOID, ID);
		super.onCreate(savedInstanceState);
		setShowState(false);
	}

	PSTStudent mStudent;

	/**
	 * Runs from the delete confirmation's positive button. After a successful server delete it
	 * drops the local relationship, tells MainActivity the student list changed and closes the
	 * activity. A failed request changes nothing and only shows a failure toast.
	 */
	DialogInterface.OnClickListener doDeleteClicker = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			AODeliver Request = new AODeliver();
			AOList Result = new AOList();
			Request.setID(mStudent.getID());
			if (GeneralApplication.Request("DeleteStudent", Request, Result))
			{
				WidgetFunctions.ShowToast("删除学生成功!");
				try
				{
					PSTApplication.User.deleteRelationship(mStudent);
					MainActivity.setStudentChanged();
					finish();
				}
				catch (Exception e)
				{

				}
			}
			else
				WidgetFunctions.ShowToast("删除学生失败!");
		}
	};

	WizardStep mFunctionStep = new WizardStep()
	{

		@Override
		public void onInitialize(PreferenceScreen screen)
		{
			// Clearing first makes a repeat call rebuild the screen instead of appending a second
			// copy of every entry.
			screen.removeAll();
			PreferenceCategory category = addCategory(screen, "");
			Preference p = addPreference(category, "Delete", "取消与" + mStudent .getName() + "的关联", true);
			// The monitoring, blacklist, password and SMS entries appear only when the current
			// user's name is found among the student's certified persons; otherwise the screen
			// holds just the delete entry.
			if (mStudent.getCertifiedPerson().FindByName(PSTApplication.User.getName()) != null)
			{
				category = addCategory(screen, "");
				PSTApplication.StudentState state = PSTApplication.StudentStates.get(mStudent);
				CheckBoxPreference box = addCheckPreference(category, "MonitorApp", "监控" + mStudent.getName() + "的手机应用",
						false);
				// With no state entry for the student, no phone status has been received, so the
				// box is shown unchecked and disabled.
				if (state == null)
				{
					box.setSummary("检测不到" + mStudent.getName() + "手机的状态");
					box.setChecked(false);
					box.setEnabled(false);
				}
				else
				{
					box.setChecked(state.KillBlackApp);
					if (state.getOnline())
						box.setSummary("勾选此项可关闭" + mStudent.getName() + "手机上您设置为不允许运行的应用");
					else
					{
						box.setSummary(mStudent.getName() + "的手机处于离线状态，监控设置后不能立即生效");
					}
				}
				p = addPreference(category, "ManageApp", "设置应用黑名单", true);
				p.setSummary("设置不允许" + mStudent .getName() + "在手机上运行的应用");
				box = addCheckPreference(category, "MonitorLocation", "距离监测", false);
				// Location monitoring needs a state entry with a nonzero x; x == 0 is treated as
				// no known position, and then no distance entry is added.
				if (state == null || state.x == 0)
				{
					box.setSummary("检测不到" + mStudent.getName() + "的位置状态");
					box.setEnabled(false);
				}
				else
				{
					// The sign of WarnningDistance stores the on/off switch and its magnitude
					// stores the distance. For example, -500 shows the box unchecked and the
					// distance field as 500.
					box.setChecked(state.WarnningDistance > 0 ? true : false);
					if (state.getOnline())
						box.setSummary("勾选此项可在" + mStudent.getName() + "与您的距离超过指定值时向您提示，注意：报告的准确度取决于手机定位的精度，如有误报，敬请谅解");
					else
					{
						box.setSummary(mStudent.getName() + "的手机处于离线状态，无法监控其位置");
						box.setEnabled(false);
					}
					String distance = String.valueOf((state.WarnningDistance > 0 ? state.WarnningDistance
							: -state.WarnningDistance));
					p = addEditPreference(category, "SetDistance", "设置" + mStudent.getName() + "与您的报警距离", distance);
				}
				category = addCategory(screen, "");
				PasswordPreference password = addPasswordPreference(screen);
				password.setSummary("重置" + mStudent.getName() + "的密码");
				p = addPreference(screen, "SmsSetup", "设置并分享学校的通知短信", true);
				p.setSummary("设置后，该班级其他学生和家长也能看到您分享的信息，分享信息可获赠积分。");
			}

		}

		@Override
		public String getTitle()
		{
			return "对" + mStudent.getName() + "的设置";
		}

		@Override
		public WizardStep getNextStep(Preference preference, Object result)
		{
			// state can be null here. The MonitorApp branch checks for it; the distance branches
			// are only reachable from entries added when state was non-null.
			PSTApplication.StudentState state = PSTApplication.StudentStates.get(mStudent);
			if (preference.getKey().equals("Delete"))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(StudentSetupActivity.this);
				builder.setTitle("取消学生关联");
				builder.setMessage("取消与" + preference.getTitle() + "的关联之后，您将无法查看和接收其学习信息。\n确认要取消关联吗？");
				builder.setPositiveButton("确定取消关联", doDeleteClicker);
				builder.setNegativeButton("继续保留关联", null);
				builder.show();
			}
			else if (preference.getKey().equals("MonitorApp"))
			{
				if (state != null)
				{
					state.KillBlackApp = ((Boolean) result).booleanValue();
					// The box is disabled before the upload starts, and mResetScreen is handed to
					// the uploader along with the student.
					preference.setEnabled(false);
					PSTService.StudentMonitorUploader uploader = new PSTService.StudentMonitorUploader(StudentSetupActivity.this,
							mStudent, mResetScreen, "手机上的应用");
					uploader.start();
				}
			}
			else if (preference.getKey().equals("NotifyIllegalApp")
					|| preference.getKey().equals("KillIllegalApp"))
			{
				// nothing to do for these keys
			}
			else if (preference.getKey().equals("ManageApp"))
			{
				Intent intent = new Intent(StudentSetupActivity.this, AppManagerActivity.class);
				intent.putExtra("StudentID", mStudent.getID().toString());
				StudentSetupActivity.this.startActivity(intent);
			}
			else if(preference.getKey().equals("MonitorLocation"))
			{
				// Toggling flips only the sign and keeps the distance. For example, 300 stays 300
				// when checked and becomes -300 when unchecked.
				state.WarnningDistance = ((Boolean) result).booleanValue()?
						Math.abs(state.WarnningDistance) : -Math.abs(state.WarnningDistance);
				PSTService.StudentMonitorUploader uploader = new PSTService.StudentMonitorUploader(StudentSetupActivity.this,
						mStudent, mResetScreen, "与您的距离");
				uploader.start();
			}
			else if(preference.getKey().equals("SetDistance"))
			{
				// A typed value replaces the whole field, so entering a distance also switches
				// monitoring on when positive; non-numeric text is refused with a message.
				try
				{
					state.WarnningDistance = Integer.parseInt(result.toString());
				}
				catch (NumberFormatException e)
				{
					WidgetFunctions.ShowToast("请输入正确的报警距离！");
					return null;
				}
				PSTService.StudentMonitorUploader uploader = new PSTService.StudentMonitorUploader(StudentSetupActivity.this,
						mStudent, mResetScreen, "与您的距离");
				uploader.start();
			}
			else if(preference.getKey().equals("Password"))
			{
				// The password is read now and kept in mPassword because mPasswordWarner sends it
				// later, only if the user confirms the warning.
				mPassword = ((PasswordPreference)preference).getPassword();
				Context context = StudentSetupActivity.this;
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				ad.setTitle("警告");
				ad.setMessage("重置密码可能会导致"+StudentSetupActivity.this.mStudent.getName()+"无法登陆，请慎重！\n重置后请及时通知"+StudentSetupActivity.this.mStudent.getName()+"新的密码！\n确认要设置新的密码吗？");
				ad.setPositiveButton("确定", this.mPasswordWarner);
				ad.setNegativeButton("取消",null);
				ad.show();
			}
			else if(preference.getKey().equals("SmsSetup"))
			{
				Intent intent = new Intent(StudentSetupActivity.this, SMSBindActivity.class);
				intent.putExtra("StudentID", mStudent.getID().toString());
				StudentSetupActivity.this.startActivity(intent);
			}
			// Every branch returns null, including the rejected distance input.
			return null;
		}
		
		
		String mPassword;
		// Sends the saved mPassword as the "Password" field of the student's record, not the
		// current user's. Success or failure is reported only by a toast.
		DialogInterface.OnClickListener mPasswordWarner = new DialogInterface.OnClickListener() 
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				AODeliver deliver = new AODeliver();
				deliver.setID(mStudent.getID());
				deliver.AddName("Password");
				deliver.AddString(mPassword);
				AOList Result = new AOList();
				if(GeneralApplication.Request("ChangeUserInfo", deliver, Result))
					WidgetFunctions.ShowToast("密码重置成功！");
				else
					WidgetFunctions.ShowToast("密码重置失败！请重试！");
					
			}
		};

	};


	@Override
	protected WizardStep getFirstStep()
	{
		return mFunctionStep;
	}

}
