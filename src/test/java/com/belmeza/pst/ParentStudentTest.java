package com.belmeza.pst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.ServerCommunicate;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.pst.mainframe.MainActivity;
import com.belmeza.pst.options.ManageStudentActivity;
import com.belmeza.pst.options.OptionsActivity;
import com.belmeza.pst.options.SMSBindActivity;
import com.belmeza.pst.options.StudentSetupActivity;
import com.belmeza.pst.student.OverviewActivity;
import com.belmeza.pst.student.StudentActivity;
import com.belmeza.pstobjects.PSTClass;
import com.belmeza.pstobjects.PSTNotification;
import com.belmeza.pstobjects.PSTRelationship;
import com.belmeza.pstobjects.PSTStudent;

import java.time.Duration;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A parent creates, links and unlinks students, the overview, student setup. */
@RunWith(RobolectricTestRunner.class)
public class ParentStudentTest {
	@Before
	public void setUp() throws Exception {
		AppDriver.startServer();
	}

	/** Clicks the wizard item as the user taps its row, once the screen shows it enabled. */
	static void click(PreferenceActivity a, String key) {
		// The wait is for the row to exist, to be enabled and for the list to have its adapter, as
		// items appear after background loads.
		AppDriver.waitFor(key, () -> a.findPreference(key) != null && a.findPreference(key).isEnabled() && a.getListView().getAdapter() != null);
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == a.findPreference(key)) {
				// No view is passed: the position and id i are enough for a preference list.
				list.performItemClick(null, i, i);
				// Runs what the click posted before the caller goes on.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no row " + key);
	}

	static void type(PreferenceActivity a, String key, String text) {
		click(a, key);
		EditTextPreference p = (EditTextPreference) a.findPreference(key);
		p.getEditText().setText(text);
		// The positive button is what commits the typed text to the preference.
		press((AlertDialog) p.getDialog(), AlertDialog.BUTTON_POSITIVE);
	}

	static void pick(PreferenceActivity a, String key, int index) {
		click(a, key);
		((AlertDialog) ((ListPreference) a.findPreference(key)).getDialog()).getListView().performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void finishWith(PreferenceActivity a, String toast) {
		click(a, "Finish");
		AppDriver.waitForToast(toast);
	}

	static AlertDialog newDialog(AlertDialog old) {
		// The comparison is by reference, so a dialog with the same text as old still counts as
		// new.
		AppDriver.waitFor("a new dialog", () -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static AOList request(String name, AODeliver request) {
		AOList result = new AOList();
		// The request name becomes the assertion message.
		assertTrue(name, GeneralApplication.Request(name, request, result));
		return result;
	}

	/** The student's phone state as the server hands it to the parents. */
	static AODeliver serverState(ObjectId student) {
		AODeliver request = new AODeliver();
		request.AddID(student);
		AOList result = request("RequestStates", request);
		// An empty result means the server holds no state for this student yet.
		return result.isEmpty() ? null : (AODeliver) result.get(0);
	}

	/**
	 * A mother creates 王小明 and sends him two encouragements (4 and 5 stars), a father (when named)
	 * links him, his phone reports (80 % battery, a place); the mother, logged in again, opens his
	 * overview.
	 */
	static OverviewActivity family(String mum, String dad, String stu) throws Exception {
		AppDriver.register(mum, "李丽", "女", "家长", "");
		AppDriver.login(mum, "123456");
		AODeliver create = new AODeliver();
		// The student is created in the mother's name.
		create.setID(PSTApplication.User.getID());
		// These are the area key the wizard shows as 320100 and the class year, which the overview
		// later shows as 2020级.
		create.AddInteger(320100);
		create.AddInteger(2020);
		// The names go in order: school, class, student user name, true name, sex.
		for (String name : new String[] { "南京市琅琊路小学", "实验班", stu, "王小明", "男" })
			create.AddName(name);
		// The strings go in order: school level, phone, relationship.
		for (String string : new String[] { "小学", "13800138000", "母亲" })
			create.AddString(string);
		// Item 1 of the result is the relationship, and its person is the new student.
		ObjectId student = ((PSTRelationship) request("CreateStudent", create).get(1)).getPerson().getID();
		// Stars 4 and 5 average 4.5, the rating the overview test checks.
		for (double star : new double[] { 4, 5 }) {
			AODeliver encourage = new AODeliver(student);
			encourage.AddInteger(512);
			encourage.AddDouble(star);
			encourage.AddString("加油");
			request("UploadEncourage", encourage);
		}
		if (dad != null) {
			AppDriver.register(dad, "张伟", "男", "家长", "");
			AppDriver.login(dad, "123456");
			AODeliver link = new AODeliver();
			for (String name : new String[] { stu, "王小明", "父亲" })
				link.AddName(name);
			request("LinkStudent", link);
		}
		// Level 80 of scale 100 is what the overview shows as 剩余电量：80%.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// The student's login below reports this location with the battery state.
		PSTService.Location = new Location("gps");
		PSTService.Location.setLatitude(32.05);
		PSTService.Location.setLongitude(118.78);
		AppDriver.login(stu, "123456");
		// A state with doubles set is the sign that the phone's report has arrived.
		AppDriver.waitFor("the phone's report", () -> serverState(student) != null && serverState(student).getDoubles() != null);
		// The mother logs in last, so PSTApplication.User is hers when the overview opens.
		MainActivity main = AppDriver.login(mum, "123456");
		StudentActivity tabs = (StudentActivity) AppDriver.tab(main, main.tabHost, "王小明");
		OverviewActivity overview = (OverviewActivity) AppDriver.tab(tabs, tabs.tabHost, "概况");
		AppDriver.waitFor("the phone state", () -> shown(overview).contains("在线\n剩余电量：80%"));
		return overview;
	}

	static String shown(Activity a) {
		return AppDriver.text(a.getWindow().getDecorView());
	}

	@Test
	public void parentCreatesStudentsThroughTheWizard() throws Exception {
		String mum = AppDriver.unique("mum"), stu = AppDriver.unique("stu");
		AppDriver.register(mum, "李丽", "女", "家长", "");
		MainActivity main = AppDriver.login(mum, "123456");
		AlertDialog offer = AppDriver.waitForDialog("the offer to create a student");
		press(offer, AlertDialog.BUTTON_POSITIVE);
		ManageStudentActivity wizard = AppDriver.next(main, ManageStudentActivity.class);
		click(wizard, "Create");
		click(wizard, "320000");
		// Clicking 320000 opens its areas; 320500 is one of them, titled 苏州市.
		assertEquals("苏州市", wizard.findPreference("320500").getTitle());
		click(wizard, "320100");
		click(wizard, "小学");
		type(wizard, "输入学校名称", "南京市琅琊路小学");
		click(wizard, "南京市琅琊路小学");
		// The year row is read from position 1 and reused for the second student.
		String year = wizard.getPreferenceScreen().getPreference(1).getKey();
		click(wizard, year);
		type(wizard, "新的班级名称", "实验班");
		type(wizard, "UserName", stu);
		type(wizard, "TrueName", "王小明");
		pick(wizard, "Sex", 0);
		type(wizard, "PhoneNum", "13800138000");
		pick(wizard, "Relationship", 0);
		click(wizard, "Finish");
		AlertDialog done = AppDriver.waitForDialog("the notification");
		assertTrue(AppDriver.text(done).contains("已经为王小明创建了学生账号，用户名：" + stu + "，初始密码：123456"));
		// Creating a student leaves exactly one notification for the mother.
		assertEquals(1, PSTApplication.User.getNotifications().size());
		press(done, AlertDialog.BUTTON_POSITIVE);
		AlertDialog sms = newDialog(done);
		assertTrue(AppDriver.text(sms).contains("是否现在就进行设置"));
		press(sms, AlertDialog.BUTTON_POSITIVE);
		assertEquals(SMSBindActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
		String classText = "南京市琅琊路小学" + year + "级实验班";
		// The summary is the class text, school plus year plus 级 plus class name.
		assertEquals(classText + "\n点击进行设置", wizard.findPreference("王小明").getSummary());
		PSTRelationship mine = PSTApplication.User.findRelationship("王小明");
		// Sex choice 0 with relationship 0 makes the student the mother's 儿子, and the student's
		// side names her 母亲.
		assertEquals("儿子", mine.getName());
		AOList back = mine.getPerson().getRelationships();
		// The student's relationships load in the background, so the test waits for the entry to
		// be filled.
		AppDriver.waitFor("the student's side", () -> back.size() == 1 && !back.get(0).isEmpty());
		assertEquals("母亲", back.get(0).getName());
		assertEquals(PSTApplication.User.getID(), ((PSTRelationship) back.get(0)).getPerson().getID());

		// a second one in the school found by a part of its name and the class the server lists
		click(wizard, "Create");
		click(wizard, "320000");
		click(wizard, "320100");
		click(wizard, "小学");
		type(wizard, "输入学校名称", "琅琊");
		// The part name 琅琊 leaves two rows, one of them the school created above.
		assertEquals(2, wizard.getPreferenceScreen().getPreferenceCount());
		click(wizard, "南京市琅琊路小学");
		click(wizard, year);
		// The class made for the first student is now offered as a row.
		click(wizard, "实验班");
		type(wizard, "UserName", stu + "b");
		type(wizard, "TrueName", "王小红");
		pick(wizard, "Sex", 1);
		click(wizard, "Finish");
		AppDriver.waitFor("the second student", () -> wizard.findPreference("王小红") != null);
		// Sex choice 1 gives 女儿.
		assertEquals("女儿", PSTApplication.User.findRelationship("王小红").getName());
		PSTClass first = (PSTClass) ((PSTStudent) mine.getPerson()).getClasses().get(0);
		// Both students share the one class, as the same ID shows.
		assertEquals(first.getID(), ((PSTStudent) PSTApplication.User.findRelationship("王小红").getPerson()).getClasses().get(0).getID());
	}

	@Test
	public void wizardRefusesIncompleteStudentAndKeepsMunicipalityArea() throws Exception {
		String dad = AppDriver.unique("dad"), stu = AppDriver.unique("stu");
		AppDriver.register(dad, "张伟", "男", "家长", "");
		MainActivity main = AppDriver.login(dad, "123456");
		OptionsActivity options = (OptionsActivity) AppDriver.tab(main, main.tabHost, "设置");
		click(options, "ManageStudent");
		ManageStudentActivity wizard = AppDriver.next(options, ManageStudentActivity.class);
		click(wizard, "Create");
		click(wizard, "110000");
		click(wizard, "高中");
		type(wizard, "输入学校名称", "北京市第四中学");
		click(wizard, "北京市第四中学");
		// A new school's year row is at position 0.
		click(wizard, wizard.getPreferenceScreen().getPreference(0).getKey());
		click(wizard, "一班");
		// Each Finish shows the toast for the first field still wrong, in this order.
		finishWith(wizard, "请输入用户名！");
		type(wizard, "UserName", dad);
		// The parent's own user name counts as taken.
		finishWith(wizard, "用户名" + dad + "已经被使用，请换一个！");
		type(wizard, "UserName", stu);
		finishWith(wizard, "请输入真实姓名！");
		type(wizard, "TrueName", "张小军");
		finishWith(wizard, "请选择性别！");
		pick(wizard, "Sex", 0);
		// A 10-digit number is refused, and the 11-digit one below is accepted.
		type(wizard, "PhoneNum", "1380013800");
		finishWith(wizard, "请输入正确的电话号码！");
		type(wizard, "PhoneNum", "13800138000");
		finishWith(wizard, "请选择张小军与您的关系！");
		pick(wizard, "Relationship", 0);
		click(wizard, "Finish");
		AppDriver.waitForDialog("the notification");
		// a municipality's school lies in its city-level area (110100), not in the next province (120000)
		AODeliver search = new AODeliver();
		search.AddInteger(110100);
		search.setName("北京市第四中学");
		assertEquals(1, request("RequestSchools", search).size());
	}

	@Test
	public void parentLinksExistingStudentOnce() throws Exception {
		String stu = AppDriver.unique("stu"), dad = AppDriver.unique("dad");
		AppDriver.register(stu, "刘洋", "男", "学生", "13700137000");
		AppDriver.register(dad, "刘强", "男", "家长", "");
		MainActivity main = AppDriver.login(dad, "123456");
		OptionsActivity options = (OptionsActivity) AppDriver.tab(main, main.tabHost, "设置");
		click(options, "ManageStudent");
		ManageStudentActivity wizard = AppDriver.next(options, ManageStudentActivity.class);
		click(wizard, "Link");
		type(wizard, "UserName", stu);
		type(wizard, "TrueName", "刘洋");
		pick(wizard, "Relationship", 0);
		click(wizard, "Finish");
		AppDriver.waitFor("the linked student", () -> wizard.findPreference("刘洋") != null);
		assertEquals("儿子", PSTApplication.User.findRelationship("刘洋").getName());
		assertTrue(((PSTNotification) PSTApplication.User.getNotifications().get(0)).getContent().startsWith("您已经与刘洋建立了关联"));
		click(wizard, "Link");
		click(wizard, "Finish");
		AlertDialog refused = AppDriver.waitForDialog("the refusal");
		assertTrue(AppDriver.text(refused).contains("您已经与刘洋(用户名：" + stu + ")建立关联关系，无需再次关联！"));
		// The refused second link adds no relationship.
		assertEquals(1, PSTApplication.User.getRelationships().size());
	}

	@Test
	public void overviewShowsStudentAndCertifiesParent() throws Exception {
		String stu = AppDriver.unique("stu");
		OverviewActivity overview = family(AppDriver.unique("mum"), AppDriver.unique("dad"), stu);
		String shown = shown(overview);
		assertTrue(shown, shown.contains("儿子：王小明\n用户名：" + stu + "\n"));
		assertTrue(shown, shown.contains("所在班级：\n    南京市琅琊路小学2020级实验班\n电话号码：13800138000（点击拨打）\n"));
		assertTrue(shown, shown.contains("已通过验证的家长：\n   李丽（母亲）\n未通过验证的家长：（点击可进行授权）\n   张伟（父亲）\n"));
		// This is the average of the 4 and 5 stars sent in family().
		assertEquals(4.5f, ((RatingBar) overview.findViewById(R.id.ratingBarOverview)).getRating(), 0.01f);
		overview.findViewById(R.id.TextViewOverviewUncertified).performClick();
		AlertDialog choose = AppDriver.waitForDialog("the parents to certify");
		press(choose, AlertDialog.BUTTON_POSITIVE);
		// Confirming with no parent selected only warns.
		AppDriver.waitForToast("请至少选择一个要进行授权的家长！");
		overview.findViewById(R.id.TextViewOverviewUncertified).performClick();
		AlertDialog again = newDialog(choose);
		// Row 0 is the one uncertified parent, 张伟.
		again.getListView().performItemClick(null, 0, 0);
		press(again, AlertDialog.BUTTON_POSITIVE);
		AppDriver.waitForToast("验证完成，现在 张伟已经可以查看 王小明 的相关信息了！");
		shown = shown(overview);
		assertTrue(shown, shown.contains("已通过验证的家长：\n   李丽（母亲）   张伟（父亲）\n"));
		assertFalse(shown, shown.contains("未通过验证"));
	}

	@Test
	public void studentSetupMonitorsResetsPasswordAndUnlinks() throws Exception {
		String stu = AppDriver.unique("stu");
		OverviewActivity overview = family(AppDriver.unique("mum"), null, stu);
		overview.findViewById(R.id.buttonOverviewStudentSetup).performClick();
		StudentSetupActivity setup = AppDriver.next(overview, StudentSetupActivity.class);
		ObjectId id = PSTApplication.User.findRelationship("王小明").getPerson().getID();
		click(setup, "MonitorApp");
		// State 0 is app monitoring.
		AppDriver.waitFor("app monitoring on", () -> serverState(id).getStates().get(0));
		click(setup, "MonitorApp");
		AppDriver.waitFor("app monitoring off", () -> !serverState(id).getStates().get(0));
		click(setup, "MonitorLocation");
		// Distance monitoring starts at 500.
		AppDriver.waitFor("distance monitoring on", () -> serverState(id).getIntegers().get(0) == 500);
		type(setup, "SetDistance", "800");
		AppDriver.waitFor("a new distance", () -> serverState(id).getIntegers().get(0) == 800);
		click(setup, "MonitorLocation");
		// Turning it off keeps the distance as a negative number, 800 becoming -800.
		AppDriver.waitFor("distance monitoring off", () -> serverState(id).getIntegers().get(0) == -800);

		click(setup, "Password");
		AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.editTextPassword)).setText("654321");
		((EditText) password.findViewById(R.id.editTextPasswordAgain)).setText("654321");
		press(password, AlertDialog.BUTTON_POSITIVE);
		AlertDialog warning = newDialog(password);
		assertTrue(AppDriver.text(warning).contains("重置密码可能会导致王小明无法登陆"));
		press(warning, AlertDialog.BUTTON_POSITIVE);
		AppDriver.waitForToast("密码重置成功！");
		AODeliver login = new AODeliver();
		login.AddString(stu);
		login.AddString("654321");
		// request() asserts the login, so it proves the new password works.
		request("Login", login);

		click(setup, "Delete");
		// The warning is the latest dialog before the confirm.
		AlertDialog confirm = newDialog(warning);
		assertTrue(AppDriver.text(confirm).contains("确认要取消关联吗？"));
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		AppDriver.waitFor("unlinked", setup::isFinishing);
		assertNull(PSTApplication.User.findRelationship("王小明"));
		PSTStudent fresh = new PSTStudent(id);
		// The student is read back from the server, so the check is not on the app's cached copy.
		ServerCommunicate.RequestObject(fresh);
		assertTrue(fresh.getRelationships().isEmpty());
	}

	/** Back on the overview after leaving it, the phone state is polled again (every 120 s). */
	@Test
	public void overviewPollsAgainAfterResume() throws Exception {
		OverviewActivity overview = family(AppDriver.unique("mum"), null, AppDriver.unique("stu"));
		// The pause and resume must restart the polling.
		new Instrumentation().callActivityOnPause(overview);
		new Instrumentation().callActivityOnResume(overview);
		// the first 120 s may end a wait begun before the pause: the second shows the polling goes on
		for (int round = 0; round < 2; round++) {
			// Updater threads still running would fill the state text after it is cleared below.
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread instanceof PSTService.StudentStateUpdater)
					thread.join(20000);
			shadowOf(Looper.getMainLooper()).idle();
			((TextView) overview.findViewById(R.id.textViewOverviewState)).setText("");
			// 121 s is just past the 120 s polling interval.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
			AppDriver.waitFor("the state polled again", () -> shown(overview).contains("剩余电量：80%"));
		}
	}

	@Test
	public void studentSetupRefusesADistanceThatIsNoNumber() throws Exception {
		OverviewActivity overview = family(AppDriver.unique("mum"), null, AppDriver.unique("stu"));
		overview.findViewById(R.id.buttonOverviewStudentSetup).performClick();
		StudentSetupActivity setup = AppDriver.next(overview, StudentSetupActivity.class);
		ObjectId id = PSTApplication.User.findRelationship("王小明").getPerson().getID();
		// A distance that is no number is refused with a toast, and the 800 below is still
		// accepted.
		type(setup, "SetDistance", "五百米");
		AppDriver.waitForToast("请输入正确的报警距离！");
		type(setup, "SetDistance", "800");
		AppDriver.waitFor("a new distance", () -> serverState(id).getIntegers().get(0) == 800);
	}
}
