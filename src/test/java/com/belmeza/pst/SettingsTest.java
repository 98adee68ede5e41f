package com.belmeza.pst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.ServerCommunicate;
import com.belmeza.pst.mainframe.MainActivity;
import com.belmeza.pst.mainframe.MainTabsTest;
import com.belmeza.pst.options.ManageStudentActivity;
import com.belmeza.pst.options.UserInfoActivity;
import com.belmeza.pstobjects.PSTPerson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 设置 tab: personal details, managing students, update check, contact, feedback, list font size. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Before
	public void setUp() throws Exception {
		AppDriver.startServer();
	}

	static void click(PreferenceActivity screen, String key) {
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the field's editor and confirms it, as the user does. */
	static void type(UserInfoActivity info, String key, String text) {
		click(info, key);
		EditTextPreference field = (EditTextPreference) info.findPreference(key);
		field.getEditText().setText(text);
		((AlertDialog) field.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void choose(PreferenceActivity screen, String key, int item) {
		click(screen, key);
		AlertDialog dialog = (AlertDialog) ((ListPreference) screen.findPreference(key)).getDialog();
		dialog.getListView().performItemClick(null, item, item);
		// ListPreference dismisses by posting to the dialog's decor view, which runs its posts only
		// once attached: here it is not, so dismiss as that post would
		dialog.dismiss();
		idle();
	}

	@Test
	public void personalDetailsAndPhotoChangeOnTheServer() throws Exception {
		String userName = AppDriver.unique("me");
		MainActivity main = MainTabsTest.parent(userName);
		Activity options = MainTabsTest.tab(main, "设置");
		click((PreferenceActivity) options, "ViewUserInfo");
		UserInfoActivity info = AppDriver.next(options, UserInfoActivity.class);
		type(info, "Name", "王丽");
		choose(info, "Sex", 1);
		type(info, "PhoneNum", "13912345678");
		type(info, "Email", "wl@example.com");
		assertEquals("姓名：王丽", info.findPreference("Name").getTitle());
		assertEquals("女", info.findPreference("Sex").getSummary());

		click(info, "UserName");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));

		PSTPerson onServer = (PSTPerson) AOFactory.CreateEmptyAO(PSTApplication.User.GetAOID(), PSTApplication.User.getID());
		ServerCommunicate.RequestObject(onServer);
		assertEquals("王丽 女 13912345678 wl@example.com", onServer.getName() + " " + onServer.getSex() + " "
				+ onServer.getPhoneNum() + " " + onServer.getEmail());
		assertEquals(64, ((Bitmap) onServer.getIcon().GetBitmap(0, 0)).getWidth());

		click(info, "Password");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextPassword)).setText("654321");
		((EditText) dialog.findViewById(R.id.editTextPasswordAgain)).setText("654321");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		shadowOf(info).clearNextStartedActivities();
		AppDriver.login(userName, "654321");
	}

	@Test
	public void settingsOfParentsAndStudentsUpdateCheckContactFeedbackAndListFontSize() throws Exception {
		String userName = AppDriver.unique("opt");
		MainTabsTest.parent(userName);
		String kid = AppDriver.unique("kid");
		MainTabsTest.createStudent(kid, "王小明", "一班");
		MainActivity main = AppDriver.login(userName, "123456");
		PreferenceActivity options = (PreferenceActivity) MainTabsTest.tab(main, "设置");
		click(options, "ManageStudent");
		assertEquals(ManageStudentActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());

		click(options, "软件更新");
		MainTabsTest.waitForDialog("发现新版本1.1").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("http://127.0.0.1/pst.apk", shadowOf(options).getNextStartedActivity().getDataString());
		PackageInfo installed = shadowOf(options.getPackageManager()).getInternalMutablePackageInfo(options.getPackageName());
		installed.versionCode = 2;
		installed.setLongVersionCode(2);
		click(options, "软件更新");
		MainTabsTest.waitForDialog("当前已是最新版本！");

		click(options, "联系我们");
		Intent browser = shadowOf(options).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http", browser.getAction() + " " + browser.getData().getScheme());

		// offline, a feedback that is sent says the network is down
		AppDriver.setOnline(false);
		int toasts = ShadowToast.shownToastCount();
		click(options, "用户反馈");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		click(options, "用户反馈");
		AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(feedback).getView()).setText("很好用");
		feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitForToast("网络异常，请连接网络！");
		AppDriver.setOnline(true);

		choose(options, "FontSize", 0);
		ListView list = MainTabsTest.tab(main, "通知").findViewById(android.R.id.list);
		AppDriver.waitFor("the notification", () -> list.getAdapter().getCount() == 1);
		TextView content = list.getAdapter().getView(0, null, list).findViewById(android.R.id.content);
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, options.getResources().getDisplayMetrics()),
				content.getTextSize(), 0.01);
		((PSTApplication) RuntimeEnvironment.getApplication()).loadOptions();
		assertEquals(20, PSTApplication.listTextSize, 0);

		main = AppDriver.login(kid, "123456");
		assertNull(((PreferenceActivity) MainTabsTest.tab(main, "设置")).findPreference("ManageStudent"));
	}
}
