/*
 * Shows and edits the logged-in user's profile on a plain preference screen that resetScreen
 * builds from PSTApplication.User using PrefWizardActivity.WizardStep's static helpers. Each
 * editable entry uses mUserInfoChanger, which sends the change as a "ChangeUserInfo" request named
 * by the preference key, then reloads the user from the server and rebuilds the screen. Confirming
 * a click on the photo entry launches the camera with request code 10. onActivityResult uploads
 * the returned bitmap as the "Icon" field and updates both the shown image and the user object.
 */
package com.belmeza.pst.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.PackedImage;
import com.belmeza.baseobjects.ServerCommunicate;
import com.belmeza.baseview.AndroidImage;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.ImagePreference;
import com.belmeza.baseview.PasswordPreference;
import com.belmeza.baseview.PrefWizardActivity;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.R;
import com.belmeza.pstobjects.PSTParent;
import com.belmeza.pstobjects.PSTStudent;

public class UserInfoActivity extends PreferenceActivity
{

	PreferenceScreen mScreen;
	ImagePreference mPhotoPreference;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View prefView = View.inflate(this, R.layout.activity_preference, null);
		this.setContentView(prefView);
		WidgetFunctions.initPreferenceActivity(this, "个人信息", false, "");
		// The screen is created in code rather than from XML, and resetScreen then fills it.
		mScreen = this.getPreferenceManager().createPreferenceScreen(this);
		this.setPreferenceScreen(mScreen);
		resetScreen();
	}

	void resetScreen()
	{
		// The screen is rebuilt from scratch after every successful change. mPhotoPreference is
		// reassigned each time, so onActivityResult always updates the entry that is currently
		// shown.
		mScreen.removeAll();
		PreferenceCategory Base = PrefWizardActivity.WizardStep.addCategory(mScreen, "");
		mPhotoPreference = PrefWizardActivity.WizardStep.addImagePreference(Base, "UserName", "用户名：", true);
		mPhotoPreference.setSummary(PSTApplication.User.getUserName());
		PackedImage icon = PSTApplication.User.getIcon();
		// Without an icon, the photo entry keeps its default image.
		if (icon != null)
			mPhotoPreference.setImageDrawable((Drawable) icon.GetDrawable(0, 0));
		mPhotoPreference.setOnPreferenceClickListener(mChangePhotoClicker);
		Preference p = PrefWizardActivity.WizardStep.addEditPreference(Base, "Name", "姓名：" + PSTApplication.User.getName(), PSTApplication.User.getName());
		p.setSummary("正确填写以便您的家人识别");
		p.setOnPreferenceChangeListener(mUserInfoChanger);
		p = PrefWizardActivity.WizardStep.addListPreference(Base, "Sex", "性别", "男", "女");
		p.setSummary(PSTApplication.User.getSex());
		p.setOnPreferenceChangeListener(mUserInfoChanger);
		p = PrefWizardActivity.WizardStep.addPreference(Base, "Credits", "当前积分：" + PSTApplication.User.getCredits(), false);
		p.setSummary("积分可用来兑换学习用品或书籍");
		p = PrefWizardActivity.WizardStep.addEditPreference(Base, "PhoneNum", "电话号码", PSTApplication.User.getPhoneNum());
		p.setSummary(PSTApplication.User.getPhoneNum());
		p.setOnPreferenceChangeListener(mUserInfoChanger);
		p = PrefWizardActivity.WizardStep.addPasswordPreference(Base);
		p.setSummary("******");
		p.setOnPreferenceChangeListener(mUserInfoChanger);
		// The role comes only from the user's runtime type: parent, else student, otherwise
		// teacher.
		p = PrefWizardActivity.WizardStep.addPreference(Base, "Role", "注册身份：" + (PSTApplication.User instanceof PSTParent ? "家长" : (PSTApplication.User instanceof PSTStudent ? "学生"
				: "老师")), false);
		p = PrefWizardActivity.WizardStep.addEditPreference(Base, "Email", "邮箱", PSTApplication.User.getEmail());
		p.setSummary(PSTApplication.User.getEmail());
		p.setOnPreferenceChangeListener(mUserInfoChanger);
		// Runs after every entry has been added, so the top, middle, bottom and single item
		// layouts are applied to the finished list.
		PrefWizardActivity.WizardStep.setupLayout(mScreen, R.layout.pref_null_category, R.layout.pref_list_item_top,
				R.layout.pref_list_item_mid, R.layout.pref_list_item_bot, R.layout.pref_list_item_single);

	}

	Preference.OnPreferenceChangeListener mUserInfoChanger = new Preference.OnPreferenceChangeListener()
	{

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			AODeliver Request = new AODeliver();
			Request.setID(PSTApplication.User.getID());
			Request.AddName(preference.getKey());
			// For the password entry, the value sent is the one read from the preference itself
			// rather than newValue.
			if (preference instanceof PasswordPreference)
				Request.AddString(((PasswordPreference) preference).getPassword());
			else
				Request.AddString(newValue.toString());
			AOList Result = new AOList();
			if (GeneralApplication.Request("ChangeUserInfo", Request, Result))
			{
				try
				{

					// The user is refreshed from the server before the rebuild, so the titles and
					// summaries show the server's values. If the refresh throws, a re-login toast
					// is shown, yet the change is still accepted.
					ServerCommunicate.RequestObject(PSTApplication.User);
					resetScreen();
				}
				catch (Exception e)
				{
					WidgetFunctions.ShowToast("网络通信异常，请重新登录！");
				}
			}
			else
				return false;
			// A refused or failed request (its message shown by the request) keeps the old value;
			// on success the screen is rebuilt from the server's copy.
			return true;
		}
	};


	private Preference.OnPreferenceClickListener mChangePhotoClicker = new Preference.OnPreferenceClickListener()
	{

		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(UserInfoActivity.this);
			builder.setTitle("重新拍摄照片？").setIcon(android.R.drawable.ic_dialog_info)
					.setNegativeButton("取消", null);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					// Request code 10 must match the check in onActivityResult.
					UserInfoActivity.this.startActivityForResult(intent, 10);
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
			return true;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Any other request code, or a cancelled capture, is passed to the superclass.
		if (requestCode == 10 && resultCode == RESULT_OK)
		{
			Bundle bundle = data.getExtras();
			// Without an output URI, the camera returns its picture as a small bitmap in the
			// "data" extra.
			Bitmap bm = (Bitmap) bundle.get("data");
			AndroidImage ai = new AndroidImage(bm);
			ai.setFormat(Bitmap.CompressFormat.JPEG);
			AODeliver Request = new AODeliver();
			Request.setID(PSTApplication.User.getID());
			Request.AddName("Icon");
			Request.AddImage(ai);
			AOList Result = new AOList();
			// If the upload fails, neither the shown photo nor the user's icon changes.
			if (GeneralApplication.Request("ChangeUserInfo", Request, Result))
			{
				mPhotoPreference.setImageDrawable((Drawable) ai.GetDrawable(0, 0));
				PSTApplication.User.setIcon(ai);
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

}
