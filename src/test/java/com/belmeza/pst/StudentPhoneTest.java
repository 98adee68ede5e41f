package com.belmeza.pst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.mainframe.MainActivity;
import com.belmeza.pst.options.SMSBindActivity;
import com.belmeza.pst.student.AppManagerActivity;
import com.belmeza.pst.student.OverviewActivity;
import com.belmeza.pst.student.StudentActivity;
import com.belmeza.pstobjects.PSTAppItem;
import com.belmeza.pstobjects.PSTClass;
import com.belmeza.pstobjects.PSTGrade;
import com.belmeza.pstobjects.PSTHomework;
import com.belmeza.pstobjects.PSTPerson;
import com.belmeza.pstobjects.PSTSchool;
import com.belmeza.pstobjects.PSTStudent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;

/** The student's phone, the parent's blacklist screen, SMS sharing, background alarms. */
@RunWith(RobolectricTestRunner.class)
public class StudentPhoneTest {
	String parent, student, studentName;
	ObjectId studentID;

	static final String START = "com.belmeza.pst.StartService", CHECK = "com.belmeza.pst.CheckNotification",
			DISTANCE = "com.belmeza.pst.DistanceWarnning";

	/**
	 * User and Location are static and outlive a test, so each test starts logged out and with no
	 * known place.
	 */
	@Before
	public void setUp() throws Exception {
		AppDriver.startServer();
		PSTApplication.User = null;
		PSTService.Location = null;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Returns the first scheduled alarm whose pending intent carries the action, or null when none
	 * is scheduled. Tests rely on the null to see that an alarm was cancelled.
	 */
	static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		return null;
	}

	/** The alarm goes off; the system creates the service the receiver starts. */
	static void fire(String action) {
		// Firing only sends the alarm's pending intent, and idling the main looper runs the
		// receiver. Robolectric records a started service but never creates it, so the test builds
		// PSTService from that intent. If the receiver started no service, nothing more runs.
		alarms().fireAlarm(alarm(action));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app()).getNextStartedService();
		if (service != null)
			Robolectric.buildService(PSTService.class, service).create().startCommand(0, 1);
	}

	static ShadowActivityManager activityManager() {
		return shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE));
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static String notified() {
		List<Notification> all = shadowOf(notifications()).getAllNotifications();
		// Reads only the first notification, so tests cancel the shown ones before waiting for the
		// next. Returns null when none is shown.
		return all.isEmpty() ? null : shadowOf(all.get(0)).getContentText().toString();
	}

	static void place(double latitude, double longitude) {
		Location here = new Location("gps");
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", here);
	}

	static AODeliver request(String name, AODeliver request) {
		AOList result = new AOList();
		assertTrue(name + ": " + result.getErrorString(), GeneralApplication.Request(name, request, result));
		return result.isEmpty() ? null : (AODeliver) result.get(0);
	}

	/** A parent who made a student through "CreateStudent" as ManageStudentActivity sends it. */
	void family() {
		parent = AppDriver.unique("p");
		student = AppDriver.unique("s");
		studentName = AppDriver.unique("李");
		AppDriver.register(parent, "李强", "男", "家长", "");
		AODeliver login = new AODeliver();
		login.AddString(parent);
		login.AddString("123456");
		AODeliver create = new AODeliver();
		// The login reply's ID becomes the ID of the creating request.
		create.setID(request("Login", login).getID());
		create.AddInteger(110100);
		create.AddInteger(2020);
		create.AddName(AppDriver.unique("学校"));
		create.AddName("一班");
		create.AddName(student);
		create.AddName(studentName);
		create.AddName("男");
		create.AddString("小学");
		create.AddString("");
		create.AddString("父亲");
		assertTrue(GeneralApplication.Request("CreateStudent", create, new AOList()));
	}

	static void install(String pkg, String label, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/** The student's phone: its apps, battery and place, then its login. */
	void studentPhone() {
		install("com.game.tetris", "俄罗斯方块", false);
		install("com.study.dict", "词典", false);
		install("com.android.settings", "设置", true);
		// Level 40 on a scale of 50 is 40 / 50 = 80 percent, the third double asserted after the
		// upload.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
		// Set directly so the login's state upload has a place without asking the location
		// service.
		PSTService.Location = new Location("gps"); // as the service found it
		PSTService.Location.setLatitude(39.9);
		PSTService.Location.setLongitude(116.4);
		AppDriver.login(student, "123456");
		studentID = PSTApplication.User.getID();
	}

	/**
	 * Returns null instead of asserting, so waitFor can poll it before the upload lands.
	 */
	static AODeliver states(ObjectId id) {
		AODeliver ask = new AODeliver();
		ask.AddID(id);
		AOList result = new AOList();
		GeneralApplication.Request("RequestStates", ask, result);
		return result.isEmpty() ? null : (AODeliver) result.get(0);
	}

	@Test
	public void studentLoginUploadsAppsAndStateForTheParentsBlacklist() throws Exception {
		family();
		studentPhone();
		// The doubles are latitude, longitude and battery percent, in that order.
		AppDriver.waitFor("the state upload", () -> states(studentID) != null && states(studentID).getDoubles() != null);
		AODeliver state = states(studentID);
		assertEquals(39.9, state.getDoubles().get(0), 1e-9);
		assertEquals(116.4, state.getDoubles().get(1), 1e-9);
		assertEquals(80, state.getDoubles().get(2), 1e-9);

		MainActivity main = AppDriver.login(parent, "123456");
		Activity studentTab = AppDriver.tab(main, main.tabHost, studentName);
		OverviewActivity overview = (OverviewActivity) AppDriver.tab(studentTab, ((StudentActivity) studentTab).tabHost, "概况");
		overview.findViewById(R.id.buttonOverviewAppSetup).performClick();
		AppManagerActivity apps = AppDriver.next(overview, AppManagerActivity.class);
		ListView list = (ListView) apps.findViewById(android.R.id.list);
		// Three packages are installed, the system one included.
		AppDriver.waitFor("the apps", () -> list.getAdapter().getCount() == 3);
		assertEquals("全部\n用户应用\n", AppDriver.text(apps.findViewById(R.id.linearLayoutListCategory)));
		View row = list.getAdapter().getView(1, null, list);
		assertTrue(AppDriver.text(row).contains("com."));
		ObjectId ticked = ((PSTAppItem) row.getTag()).getID();
		list.performItemClick(row, 1, 1);
		View apply = ((ViewGroup) apps.findViewById(R.id.LinearListHeadLeft)).getChildAt(0);
		apply.performClick();
		AppDriver.waitForToast("修改学生手机应用运行策略成功~");
		AODeliver black = blackList();
		assertTrue(black.getStates().get(black.getIDs().indexOf(ticked)));
		assertEquals(1, Collections.frequency(black.getStates(), true));
		// the box in the head ticks them all
		((ViewGroup) apps.findViewById(R.id.LinearListHeadRight)).getChildAt(0).performClick();
		// Clears the first toast, so the wait below can only pass on the second apply.
		org.robolectric.shadows.ShadowToast.reset();
		apply.performClick();
		AppDriver.waitForToast("修改学生手机应用运行策略成功~");
		assertEquals(Arrays.asList(true, true), blackList().getStates());
	}

	AODeliver blackList() {
		AODeliver ask = new AODeliver();
		ask.setID(studentID);
		return request("RequestBlackList", ask);
	}

	@Test
	public void bootAlarmsStartTheServiceThatStopsBlacklistedApps() throws Exception {
		family();
		studentPhone();
		// the login's upload is done when its reply sets the report interval (120 s)
		AppDriver.waitFor("the state upload", () -> alarm(START) != null && alarm(START).interval == 120000);
		AODeliver black = new AODeliver();
		black.setID(studentID);
		black.AddString("com.game.tetris");
		black.AddState(true);
		request("UploadBlackList", black);
		// no screen runs: the service acts for the person of dataserver.ini
		PSTApplication.User = null;
		PSTService.Location = null;
		// Location is null again, so the service must take this place from the location manager.
		place(30.5, 114.3);
		RunningAppProcessInfo game = new RunningAppProcessInfo("com.game.tetris", 1, new String[] { "com.game.tetris" });
		RunningAppProcessInfo dict = new RunningAppProcessInfo("com.study.dict", 2, new String[] { "com.study.dict" });
		activityManager().setProcesses(Arrays.asList(dict, game));
		// An interval of 0 cancels the alarm, as the assertNull below shows, so only the boot
		// broadcast can bring START and CHECK back.
		PSTReceiver.setActionRepeating(app(), START, 0);
		PSTReceiver.setActionRepeating(app(), CHECK, 0);
		assertNull(alarm(START));
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppDriver.waitFor("the boot alarms", () -> alarm(START) != null && alarm(CHECK) != null);
		// Boot schedules START every 60 s and CHECK every 300 s. The server's reply later moves
		// START to 120 s.
		assertEquals(60000, alarm(START).interval);
		assertEquals(300000, alarm(CHECK).interval);

		fire(START);
		AppDriver.waitFor("the reply", () -> alarm(START).interval == 120000);
		// The blacklist alone stops nothing: no process has been sent to the background yet.
		assertNull(activityManager().getBackgroundPackage());
		AODeliver state = states(studentID);
		assertEquals(30.5, state.getDoubles().get(0), 1e-9);
		assertEquals(114.3, state.getDoubles().get(1), 1e-9);

		AODeliver monitor = new AODeliver();
		monitor.setID(studentID);
		monitor.AddState(true);
		monitor.AddInteger(-500);
		request("UploadMonitor", monitor);
		fire(START);
		AppDriver.waitFor("the game stopped", () -> "com.game.tetris".equals(activityManager().getBackgroundPackage()));
	}

	@Test
	public void parentAlarmsNotifyNewNotificationsAndFarStudents() throws Exception {
		family();
		studentPhone();
		AppDriver.waitFor("the state upload", () -> states(studentID) != null);
		AODeliver monitor = new AODeliver();
		monitor.setID(studentID);
		monitor.AddState(false);
		// Monitoring is off and the distance limit is 1000 m.
		monitor.AddInteger(1000);
		request("UploadMonitor", monitor);
		AppDriver.login(parent, "123456");
		// A parent's login schedules the distance check every 60 s.
		assertEquals(60000, alarm(DISTANCE).interval);
		PSTApplication.User = null;
		PSTService.Location = null;
		// The student reported 39.9, 116.4. A 0.02 degree step in latitude is about 0.02 × 111 km
		// ≈ 2220 m, over the 1000 m limit, which gives the warning text asserted below.
		place(39.92, 116.4);
		// Running the service copies the place into PSTService.Location, which the distance check
		// reads.
		fire(START);
		assertEquals(39.92, PSTService.Location.getLatitude(), 1e-9);

		fire(CHECK);
		AppDriver.waitFor("the notification", () -> notified() != null);
		assertTrue(notified(), notified().contains("已经为" + studentName + "创建了学生账号"));
		Intent open = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName()); // a tap opens the app
		// Without this, notified() would keep returning the first notification instead of the
		// warning.
		notifications().cancelAll();
		fire(DISTANCE);
		AppDriver.waitFor("the distance warning", () -> notified() != null);
		assertEquals(studentName + "离您2220米，超过了设定的1000米", notified());

		// shown notifications are not shown again; a nearer student, or a far one with the
		// distance switched off (negative), is no warning
		notifications().cancelAll();
		PSTPerson me = PSTApplication.getLoginPerson();
		PSTReceiver.checkNotification(app(), me);
		// 0.005 degrees is about 555 m, under the limit.
		PSTService.Location.setLatitude(39.905);
		PSTReceiver.checkDistance(me);
		PSTService.Location.setLatitude(39.92);
		// A negative limit switches the warning off even at 2220 m.
		monitor.getIntegers().set(0, -1000);
		request("UploadMonitor", monitor);
		PSTReceiver.checkDistance(me);
		assertNull(notified());
	}

	/** The phone's SMS inbox (content://sms/inbox), newest first. */
	public static class Inbox extends ContentProvider {
		static final List<Object[]> rows = new ArrayList<Object[]>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "address", "body", "date" });
			for (Object[] row : rows)
				cursor.addRow(row);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Rows come as address, body, date triples. A count not divisible by 3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static void inbox(Object... rows) {
		Robolectric.setupContentProvider(Inbox.class, "sms");
		Inbox.rows.clear();
		for (int i = 0; i < rows.length; i += 3)
			Inbox.rows.add(new Object[] { rows[i], rows[i + 1], rows[i + 2] });
	}

	/**
	 * Calls the listener directly instead of performClick. This throws NullPointerException if the
	 * preference has none.
	 */
	static void click(PreferenceActivity screen, String key) {
		Preference preference = screen.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/**
	 * The listener's return value is ignored, so the preference does not store the value itself.
	 */
	static void enter(PreferenceActivity screen, String key, String value) {
		Preference preference = screen.findPreference(key);
		preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void smsFromBoundNumbersIsSharedAsClassNoticesAndHomework() throws Exception {
		PSTApplication.SMSFilter.clear();
		family();
		long now = new Date().getTime();
		// One message comes from the later-bound number, one names the student, and one does
		// neither.
		inbox("13800000001", "数学作业：练习册第5页", now, "95555", studentName + "家长：明天春游，请带水。", now - 60000,
				"10086", "话费余额不足", now - 120000);
		MainActivity main = AppDriver.login(parent, "123456");
		Activity studentTab = AppDriver.tab(main, main.tabHost, studentName);
		OverviewActivity overview = (OverviewActivity) AppDriver.tab(studentTab, ((StudentActivity) studentTab).tabHost, "概况");
		overview.findViewById(R.id.buttonOverviewSMSSetup).performClick();
		// Robolectric only records the started intent, so the screen is built from it.
		ActivityController<SMSBindActivity> controller = Robolectric.buildActivity(SMSBindActivity.class,
				shadowOf(overview).getNextStartedActivity()).setup();
		SMSBindActivity bind = controller.get();
		// one class: the wizard starts at the subject
		assertEquals("选择科目", AppDriver.text(bind.findViewById(R.id.textViewPreferenceTitle)).trim());
		click(bind, "学校通知");
		AppDriver.waitFor("the inbox numbers", () -> bind.findPreference("95555") != null);
		// only senders whose messages name the student are offered
		assertNull(bind.findPreference("10086"));
		click(bind, "95555");
		assertEquals("95555", bind.findPreference("学校通知").getSummary());
		click(bind, "数学");
		enter(bind, "Input", "13800000001");
		assertEquals("13800000001", bind.findPreference("数学").getSummary());

		// Leaving the screen raises the offer to share.
		controller.pause().stop().destroy();
		AlertDialog offer = AppDriver.waitForDialog("the offer to share");
		String shown = AppDriver.text(offer);
		assertTrue(shown, shown.contains("练习册第5页") && shown.contains("明天春游") && !shown.contains("话费"));
		WidgetFunctions.Topshow = true; // the main screen's onResume, back under the dialog
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Two shared, the 10086 message left out.
		AppDriver.waitForToast("已经分享2条信息！");

		Activity notices = AppDriver.tab(main, main.tabHost, "通知");
		ListView list = (ListView) notices.findViewById(android.R.id.list);
		AppDriver.waitFor("the class notice", () -> rows(list).contains("明天春游"));
		ListView homework = (ListView) AppDriver.tab(studentTab, ((StudentActivity) studentTab).tabHost, "作业").findViewById(android.R.id.list);
		AppDriver.waitFor("the homework", () -> rows(homework).contains("数学\n"));
		assertTrue(rows(homework).contains("练习册第5页"));
	}

	@Test
	public void smsBindingClassNumberUnbindAndOnlyNewerMessages() throws Exception {
		PSTApplication.SMSFilter.clear();
		// Offline, the student and classes are built here and joined to the cache instead of
		// loaded.
		AppDriver.setOnline(false);
		PSTStudent student = new PSTStudent(new ObjectId());
		student.setName("王小明");
		PSTClass[] classes = new PSTClass[2];
		for (int i = 0; i < 2; i++) {
			PSTGrade grade = new PSTGrade(new ObjectId());
			grade.setSchool(new PSTSchool(new ObjectId()));
			grade.getSchool().setName(i == 0 ? "实验小学" : "第一中学");
			grade.setName("2020级");
			grade.setEducateStage(i == 0 ? "小学" : "中学");
			classes[i] = new PSTClass(new ObjectId());
			classes[i].setName("一班");
			classes[i].setGrade(grade);
			grade.getClasses().add(classes[i]);
			grade.getSchool().getGrades().add(grade);
			student.getClasses().add(classes[i]);
			AOFactory.Finder.JoinCache(classes[i]);
		}
		AOFactory.Finder.JoinCache(student);
		// The homework marks the cutoff for this class. Of the 10086 messages, only the one dated
		// a minute ahead is newer. The one a day old is older, and 10010's message comes from an
		// unbound number.
		classes[1].getHomeworks().add(new PSTHomework(new ObjectId())); // shared just now
		long now = new Date().getTime();
		inbox("10086", "流量提醒", now + 60000, "10086", "话费余额不足", now - 86400000L, "10010", "积分兑换", now);
		ActivityController<SMSBindActivity> controller = Robolectric.buildActivity(SMSBindActivity.class,
				new Intent().putExtra("StudentID", student.getID().toString())).setup();
		SMSBindActivity bind = controller.get();
		// two classes: the class comes first, then the subjects of its stage
		assertEquals("第一中学2020级一班", bind.findPreference(classes[1].getID().toString()).getTitle());
		click(bind, classes[1].getID().toString());
		click(bind, "物理");
		// no message names the student: every sender is offered
		AppDriver.waitFor("the inbox numbers", () -> bind.findPreference("10010") != null);
		// A sender's summary is its first message in inbox order.
		assertEquals("流量提醒", bind.findPreference("10086").getSummary());
		enter(bind, "Input", "13800001111");
		assertEquals("13800001111", bind.findPreference("物理").getSummary());
		// Opening 物理 again and cancelling drops the typed number.
		click(bind, "物理");
		click(bind, "Cancel");
		assertFalse(PSTApplication.SMSFilter.containsKey("13800001111"));
		click(bind, "10086");
		assertEquals(classes[1].getID(), PSTApplication.SMSFilter.get("10086").ClassId);

		// leaving: only the bound number's messages newer than the class's last homework
		controller.pause().stop().destroy();
		String offer = AppDriver.text(AppDriver.waitForDialog("the offer to share"));
		assertTrue(offer, offer.contains("流量提醒") && !offer.contains("话费") && !offer.contains("积分"));
	}

	static String rows(ListView list) {
		String text = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			text += AppDriver.text(list.getAdapter().getView(i, null, list));
		return text;
	}
}
