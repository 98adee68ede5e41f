package com.belmeza.pst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.pst.mainframe.MainActivity;
import com.belmeza.pst.options.ManageStudentActivity;
import com.belmeza.pstobjects.PSTClass;
import com.belmeza.pstobjects.PSTTeacher;
import com.tencent.weibo.oauthv2.OAuthV2;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.bson.types.ObjectId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's tabs by role, its back keys, and what the app keeps for its next start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * These are the tabs every role gets, in this order, after any tabs for students or classes.
	 */
	static final String FIXED_TABS = "位置\n通知\n分享\n交流\n设置\n";

	@Before
	public void setUp() throws Exception {
		AppDriver.startServer();
	}

	/** A parent linked (LinkStudent in the parent's session) to a registered student; returns the parent's user name. */
	static String parentWithStudent(String studentName) {
		String parent = AppDriver.unique("parent");
		String student = AppDriver.unique("student");
		AppDriver.register(parent, "王强", "男", "家长", "");
		AppDriver.register(student, studentName, "男", "学生", "");
		AODeliver login = new AODeliver();
		login.AddString(parent);
		login.AddString("123456");
		AOList result = new AOList();
		assertTrue(GeneralApplication.Request("Login", login, result));
		// The login result's token becomes the public token, so LinkStudent runs as the parent.
		AODeliver.setPublicToken(((AODeliver) result.get(0)).getToken());
		AODeliver link = new AODeliver();
		link.AddName(student);
		link.AddName(studentName);
		link.AddName("爸爸");
		assertTrue(GeneralApplication.Request("LinkStudent", link, new AOList()));
		return parent;
	}

	static void pressBack(Activity activity) {
		// Both a down and an up event are sent, as one key press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void parentGetsATabPerStudentOrTheOfferToCreateOne() {
		MainActivity main = AppDriver.login(parentWithStudent("小明"), "123456");
		// The student's tab comes before the fixed tabs.
		assertEquals("小明\n" + FIXED_TABS, AppDriver.text(main.tabHost));

		String lonely = AppDriver.unique("parent");
		AppDriver.register(lonely, "赵敏", "女", "家长", "");
		MainActivity lonelyMain = AppDriver.login(lonely, "123456");
		assertEquals(FIXED_TABS, AppDriver.text(lonelyMain.tabHost));
		AppDriver.waitFor("the offer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& AppDriver.text(ShadowDialog.getLatestDialog()).contains("您还没有关联任何学生，请先创建/关联学生！"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor("the student management screen", () -> shadowOf(lonelyMain).peekNextStartedActivity() != null);
		// The positive button of the offer opens the student management screen.
		assertEquals(ManageStudentActivity.class.getName(), shadowOf(lonelyMain).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void studentGetsItsOwnTabAndBackTwiceExits() {
		String user = AppDriver.unique("student");
		AppDriver.register(user, "小红", "女", "学生", "");
		MainActivity main = AppDriver.login(user, "123456");
		assertEquals("小红\n" + FIXED_TABS, AppDriver.text(main.tabHost));
		pressBack(main);
		// The first back press only shows the toast and leaves the screen open.
		AppDriver.waitForToast("再按一次返回键退出...");
		assertFalse(main.isFinishing());
		pressBack(main);
		// A second press after the toast finishes the screen.
		assertTrue(main.isFinishing());
	}

	/**
	 * No request gives a teacher a class: a new teacher has the fixed tabs only, and a teacher whose
	 * cached object holds classes (offline, so it is not reloaded) gets a tab per class first.
	 */
	@Test
	public void teacherTabsAndBackFromForumAndSettings() throws Exception {
		String user = AppDriver.unique("teacher");
		AppDriver.register(user, "周老师", "男", "老师", "");
		MainActivity main = AppDriver.login(user, "123456");
		assertEquals(FIXED_TABS, AppDriver.text(main.tabHost));
		PSTTeacher teacher = (PSTTeacher) PSTApplication.User;
		for (String name : new String[] { "一班", "二班" }) {
			PSTClass aClass = new PSTClass(new ObjectId());
			aClass.setName(name);
			(name.equals("一班") ? teacher.getManagedClasses() : teacher.getTeachedClasses()).add(aClass);
		}
		// The app is offline, so the cached teacher is not reloaded and keeps the classes added
		// above.
		AppDriver.setOnline(false);
		// Without this, the new main screen would keep its old tabs.
		MainActivity.setStudentChanged();
		MainActivity classes = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
		AppDriver.waitFor("the class tabs", () -> shadowOf(classes.tabHost).getSpecByTag("设置") != null);
		assertEquals("一班\n二班\n" + FIXED_TABS, AppDriver.text(classes.tabHost));
		AppDriver.setOnline(true);
		main.tabHost.setCurrentTabByTag("通知");
		// tab() makes 交流 current, so the assert after the header click shows the app went back to
		// 通知, the tab before it.
		Activity forum = AppDriver.tab(main, main.tabHost, "交流");
		((ViewGroup) forum.findViewById(R.id.LinearListHeadLeft)).getChildAt(0).performClick();
		assertEquals("通知", main.tabHost.getCurrentTabTag());
		// Back from settings also returns to 通知, the tab current before.
		AppDriver.tab(main, main.tabHost, "设置").onBackPressed();
		assertEquals("通知", main.tabHost.getCurrentTabTag());
	}

	/** The next start: a new process, its statics empty, then the application created again. */
	static PSTApplication restart() throws Exception {
		// The cached objects and the statics below are cleared as a new process would start
		// without them. onCreate then reloads them from files.
		Field cache = GeneralApplication.class.getDeclaredField("CachedObjects");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		PSTApplication.User = null;
		PSTApplication.oAuth = null;
		PSTApplication app = (PSTApplication) RuntimeEnvironment.getApplication();
		app.onCreate();
		return app;
	}

	@Test
	public void cacheSurvivesARestart() throws Exception {
		String parent = parentWithStudent("小刚");
		LoginActivity login = AccountTest.loginScreen();
		// Remember is checked, so the offline login below can go on without typing.
		login.mCheckRemember.setChecked(true);
		AccountTest.enter(login, parent, "123456");
		AppDriver.waitFor("logged in", login::isFinishing);
		MainActivity main = AppDriver.next(login, MainActivity.class);
		AppDriver.waitFor("the main tabs", () -> shadowOf(main.tabHost).getSpecByTag("设置") != null);
		File header = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data.cache.header");
		// The header file plus an empty request queue are the sign that the cache was written.
		AppDriver.waitFor("the cache saved", () -> header.exists() && GeneralApplication.AORequestQueue.isEmpty());
		Thread.sleep(1000);

		AppDriver.setOnline(false);
		restart();
		LoginActivity offline = AccountTest.loginScreen();
		// No name or password is typed: the remembered ones are used.
		offline.mButtonLogin.performClick();
		AppDriver.waitFor("logged in offline", offline::isFinishing);
		MainActivity offlineMain = AppDriver.next(offline, MainActivity.class);
		AppDriver.waitFor("the main tabs", () -> shadowOf(offlineMain.tabHost).getSpecByTag("设置") != null);
		assertEquals("小刚\n" + FIXED_TABS, AppDriver.text(offlineMain.tabHost));
	}

	@Test
	public void weiboSignInResultIsKept() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		OAuthV2 oAuth = new OAuthV2();
		// Request and result code are both 2.
		shadowOf(main).callOnActivityResult(2, 2, new Intent().putExtra("oauth", oAuth));
		restart();
		// A result whose status was not set to 0 is not kept.
		assertNull(PSTApplication.oAuth);
		// Status 0 gives the success toast, and that result survives the restart.
		oAuth.setStatus(0);
		shadowOf(main).callOnActivityResult(2, 2, new Intent().putExtra("oauth", oAuth));
		assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
		restart();
		assertEquals(0, PSTApplication.oAuth.getStatus());
	}
}
