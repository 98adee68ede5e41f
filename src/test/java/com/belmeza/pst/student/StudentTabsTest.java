package com.belmeza.pst.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseview.DateFunctions;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.AppDriver;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.PSTService;
import com.belmeza.pst.R;
import com.belmeza.pst.mainframe.MainActivity;
import com.belmeza.pstobjects.PSTClass;
import com.belmeza.pstobjects.PSTPlan;
import com.belmeza.pstobjects.PSTRelationship;
import com.belmeza.pstobjects.PSTStudent;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The student's 作业, 考试, 计划 and 鼓励 tabs, from login against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class StudentTabsTest {
	/**
	 * Both are set by createStudent and are used to log in again later.
	 */
	String mParent, mStudent;

	@Before
	public void setUp() throws Exception {
		AppDriver.startServer();
	}

	/** A parent (王芳, 妈妈) creates a primary pupil 李明 and logs in again: the student's tab. */
	StudentActivity openStudent() throws Exception {
		createStudent();
		return studentTab(AppDriver.login(mParent, "123456"), "李明");
	}

	/** A parent (王芳) logs in and creates her son 李明 (小学) as the server allows; the student, loaded. */
	PSTStudent createStudent() throws Exception {
		mParent = AppDriver.unique("mum");
		AppDriver.register(mParent, "王芳", "女", "家长", "13800000000");
		AppDriver.login(mParent, "123456");
		mStudent = AppDriver.unique("kid");
		AODeliver request = new AODeliver();
		request.setID(PSTApplication.User.getID());
		request.AddInteger(110101);
		request.AddInteger(2020);
		request.AddName(AppDriver.unique("实验小学"));
		request.AddName("1班");
		request.AddName(mStudent);
		request.AddName("李明");
		request.AddName("男");
		request.AddString("小学");
		request.AddString("");
		request.AddString("妈妈");
		AOList result = new AOList();
		assertTrue(GeneralApplication.Request("CreateStudent", request, result));
		// Draining the request queue makes the new student visible to later requests and logins.
		WidgetFunctions.WaitForRequestQueue.run();
		// The second result is the parent's relationship, which carries the new student.
		return (PSTStudent) ((PSTRelationship) result.get(1)).getPerson();
	}

	static StudentActivity studentTab(MainActivity main, String name) throws Exception {
		return (StudentActivity) AppDriver.tab(main, main.tabHost, name);
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(StudentActivity host, String tag) throws Exception {
		return (T) AppDriver.tab(host, host.tabHost, tag);
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** Every row the list shows, one string per row. */
	static String rows(ListView list) {
		ListAdapter a = list.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++)
			sb.append(AppDriver.text(a.getView(i, null, list)).replace('\n', ' ')).append('\n');
		return sb.toString();
	}

	/** The position of the row showing this text. */
	static int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (AppDriver.text(list.getAdapter().getView(i, null, list)).contains(text))
				return i;
		throw new AssertionError("no row " + text + " in\n" + rows(list));
	}

	static void clickRow(ListView list, String text) {
		int i = row(list, text);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	static String categories(Activity a) {
		return AppDriver.text(a.findViewById(R.id.linearLayoutListCategory)).replace('\n', ' ').trim();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A wizard item used as the user does: clicked, then its dialog answered with the value. */
	static void choose(PreferenceActivity wizard, String key, String value) {
		Preference p = wizard.findPreference(key);
		if (p == null)
			throw new AssertionError("no item " + key);
		p.performClick(wizard.getPreferenceScreen());
		idle();
		// Other items, such as check boxes, need only the click.
		if (p instanceof EditTextPreference) {
			((EditTextPreference) p).getEditText().setText(value);
			((AlertDialog) ((DialogPreference) p).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else if (p instanceof ListPreference) {
			ListView items = ((AlertDialog) ((ListPreference) p).getDialog()).getListView();
			int i = ((ListPreference) p).findIndexOfValue(value);
			// The list dialog takes the answer as a click at the value's position, with no view
			// needed.
			items.performItemClick(null, i, i);
		}
		idle();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void homeworkFromSharedMessagesBySubject() throws Exception {
		PSTClass pstClass = (PSTClass) createStudent().getClasses().get(0);
		String[][] bindings = { { "10651", "数学" }, { "10652", "语文" }, { "10653", "学校通知" } };
		PSTService.SMSUploader uploader = new PSTService.SMSUploader(null);
		for (String[] binding : bindings) {
			PSTApplication.SmsItem item = new PSTApplication.SmsItem();
			item.ClassId = pstClass.getID();
			item.StudentName = "李明";
			item.Subject = binding[1];
			PSTApplication.SMSFilter.put(binding[0], item);
			uploader.addSMS(binding[0], binding[1] + "：完成练习" + binding[0], new Date());
		}
		uploader.start();
		// Joining the upload thread before logging in makes sure the server has the messages the
		// homework tab loads.
		uploader.join();

		StudentActivity student = studentTab(AppDriver.login(mParent, "123456"), "李明");
		HomeworkActivity homework = tab(student, "作业");
		// Three messages were sent, but only the two subject ones count as homework, and the
		// school notice is kept out of the list and its categories.
		AppDriver.waitFor("the homework", () -> list(homework).getAdapter().getCount() == 2);
		assertEquals("全部 数学 语文", categories(homework));
		assertTrue(rows(list(homework)), rows(list(homework)).contains("数学：完成练习10651"));
		assertFalse(rows(list(homework)).contains("学校通知"));
	}

	@Test
	public void examsCreateShowScoreDelete() throws Exception {
		StudentActivity student = openStudent();
		ExamActivity exams = tab(student, "考试");
		// Row 0 is the entry that opens the creating wizard, as at 301, 381 and 454.
		list(exams).getAdapter().getView(0, null, list(exams)).performClick();
		CreateExamActivity create = AppDriver.next(exams, CreateExamActivity.class);
		PSTClass pstClass = (PSTClass) student.student.getClasses().get(0);
		// A class item's key is its class ID as a string.
		choose(create, pstClass.getID().toString(), null);
		choose(create, "数学", null);
		choose(create, "期中考试", null);
		// The term item has no fixed key, so its key is read from the first item and reused in the
		// expected row text.
		String term = create.getPreferenceScreen().getPreference(0).getKey();
		choose(create, term, null);
		// Each Finish before a field is set is refused with that field's toast, in this order.
		choose(create, "Finish", null);
		AppDriver.waitForToast("请设置考试日期！");
		choose(create, "StartDate", null);
		press(AppDriver.waitForDialog("date picker"), DialogInterface.BUTTON_POSITIVE);
		choose(create, "Finish", null);
		AppDriver.waitForToast("请设置开考时间！");
		choose(create, "StartTime", null);
		press(AppDriver.waitForDialog("time picker"), DialogInterface.BUTTON_POSITIVE);
		choose(create, "Finish", null);
		AppDriver.waitForToast("请设置考试时间！");
		// A length of 0 is refused, so a real length follows.
		choose(create, "TimeLength", "0");
		AppDriver.waitForToast("请输入正确的考试时间！");
		choose(create, "TimeLength", "90");
		choose(create, "Finish", null);
		// After the class exam, the same wizard goes on to make a home quiz, which also needs a
		// name.
		assertTrue(AppDriver.text(AppDriver.waitForDialog("created")).contains("您已经成功创建了一项考试！"));
		choose(create, "家庭测验", null);
		choose(create, "Finish", null);
		AppDriver.waitForToast("请输入考试名称！");
		choose(create, "ExamName", "口算");
		choose(create, "Finish", null);
		// Only the home quiz is counted among the student's own exams.
		AppDriver.waitFor("the home quiz", () -> student.student.getExams().size() == 1);

		exams = tab(student, "考试");
		ExamActivity list = exams;
		AppDriver.waitFor("the exams", () -> list(list).getAdapter().getCount() == 3);
		assertEquals("全部 家庭测验 数学", categories(exams));
		assertTrue(rows(list(exams)), rows(list(exams)).contains(term + "数学期中考试"));
		clickRow(list(exams), "家庭测验口算");
		ShowExamActivity show = AppDriver.next(exams, ShowExamActivity.class);
		String content = AppDriver.text(show.findViewById(R.id.textViewShowExamContent));
		assertTrue(content, content.contains("考试对象：李明") && content.contains("监考人：王芳") && content.contains("考试时间：90分钟"));
		show.findViewById(R.id.textViewShowExamScore).performClick();
		AlertDialog dialog = AppDriver.waitForDialog("score");
		EditText score = (EditText) dialog.findViewById(R.id.editTextEditScore);
		score.setText("101");
		// A score of 101 is refused on the field, and the dialog stays open.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("请输入0~100之间的分数值！", String.valueOf(score.getError()));
		assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
		score.setText("95");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());
		// The accepted score is shown as a decimal.
		assertEquals("成绩：95.0", AppDriver.text(show.findViewById(R.id.textViewShowExamScore)).trim());

		exams = tab(student, "考试");
		ExamActivity again = exams;
		AppDriver.waitFor("the scores", () -> rows(list(again)).contains("最终成绩为95.0（满分100分）"));
		clickRow(list(exams), "数学期中考试");
		show = AppDriver.next(exams, ShowExamActivity.class);
		show.findViewById(R.id.textViewShowExamContent).performClick();
		idle();
		// The class exam's screen opens no dialog, unlike the home quiz at 258, which offers
		// deletion.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		clickRow(list(exams), "家庭测验口算");
		show = AppDriver.next(exams, ShowExamActivity.class);
		show.findViewById(R.id.textViewShowExamContent).performClick();
		press(AppDriver.waitForDialog("delete"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(show.isFinishing());
		exams = tab(student, "考试");
		ExamActivity after = exams;
		AppDriver.waitFor("the exams", () -> list(after).getAdapter().getCount() == 2);
		assertFalse(rows(list(after)).contains("口算"));
		// Emptying the student and loading it again from the server shows that the deletion was
		// stored there, not just in the list.
		student.student.setEmpty();
		AOFactory.Finder.Request(student.student, true);
		assertEquals(0, student.student.getExams().size());
	}

	/** The first text view under root showing this text (a day of the month: one with its date as tag). */
	static View find(View root, String text, boolean day) {
		// With day set, a match also needs a tag, so a number elsewhere in the calendar is not
		// taken for a day of the month.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && (!day || root.getTag() != null))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text, day);
			if (found != null)
				return found;
		}
		return null;
	}

	PlanCheckActivity openCheck(StudentActivity student) throws Exception {
		PlanActivity plans = tab(student, "计划");
		AppDriver.waitFor("the plan", () -> list(plans).getAdapter().getCount() == 1);
		clickRow(list(plans), "数学");
		return AppDriver.next(plans, PlanCheckActivity.class);
	}

	void check(PlanCheckActivity check, String... numbers) {
		for (String number : numbers)
			choose(check, number, null);
		// Leaving the check screen asks for confirmation before the check is sent.
		check.onBackPressed();
		press(AppDriver.waitForDialog("confirm the check"), DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitFor("the check sent", check::isFinishing);
	}

	@Test
	public void plansCreateCheckDelete() throws Exception {
		StudentActivity student = openStudent();
		PlanActivity plans = tab(student, "计划");
		list(plans).getAdapter().getView(0, null, list(plans)).performClick();
		CreatePlanActivity create = AppDriver.next(plans, CreatePlanActivity.class);
		String[][] refusals = { { "Subject", "数学", "请选择科目！" }, { "Content", "口算练习册", "请输入计划内容！" },
				{ "Type", "按页编排", "请选择计划内容的编排方式！" } };
		for (String[] refusal : refusals) {
			choose(create, "Finish", null);
			AppDriver.waitForToast(refusal[2]);
			choose(create, refusal[0], refusal[1]);
		}
		choose(create, "StartCount", "1");
		choose(create, "EndCount", "5");
		// Clicking the ticked box for page 3 drops it, which is why the plan later reads pages 1 ~
		// 2 and 4 ~ 5, four pages in all.
		choose(create, "3", null);
		// An end below the start is refused, and the summary at 316 shows that the earlier end of
		// 5 is kept.
		choose(create, "StartCount", "7");
		choose(create, "EndCount", "6");
		AppDriver.waitForToast("结束值必须大于等于起始值，请正确输入！");
		assertEquals("5", create.findPreference("EndCount").getSummary());
		create.onBackPressed();
		// The refused range leaves the plan content unset, so Finish asks for it again before any
		// date is checked.
		choose(create, "Finish", null);
		AppDriver.waitForToast("请设置计划内容！");
		choose(create, "Type", "按页编排");
		choose(create, "StartCount", "1");
		// Choosing the type and start again must not bring back the page 3 box cleared before.
		assertFalse(((CheckBoxPreference) create.findPreference("3")).isChecked());
		create.onBackPressed();
		choose(create, "Finish", null);
		AppDriver.waitForToast("请设置执行计划的日期！");
		choose(create, "SelectDate", null);
		AlertDialog dialog = AppDriver.waitForDialog("the calendar");
		View calendar = dialog.getWindow().getDecorView();
		find(calendar, String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), true).performClick();
		// The ">" button moves to the next month, so days 2 and 3 below belong to that month,
		// giving three days with today.
		find(calendar, ">", false).performClick();
		find(calendar, "2", true).performClick();
		find(calendar, "3", true).performClick();
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		choose(create, "Finish", null);
		press(AppDriver.waitForDialog("confirm the plan"), DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitFor("the plan made", create::isFinishing);

		plans = tab(student, "计划");
		PlanActivity list = plans;
		AppDriver.waitFor("the plan", () -> rows(list(list)).contains("数学(已完成0%)"));
		assertTrue(rows(list(plans)), rows(list(plans)).contains("内容包括：第1 ~ 2, 4 ~ 5页，共计4页"));
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MONTH, 1);
		String days = new SimpleDateFormat("MM月dd日").format(new Date()) + ", " + new SimpleDateFormat("MM月").format(next.getTime())
				+ "02日 ~ 03日，共计3天内完成。";
		assertTrue(rows(list(plans)), rows(list(plans)).contains(days));

		MainActivity main = AppDriver.login(mStudent, "123456");
		PlanCheckActivity check = openCheck(studentTab(main, "李明"));
		assertEquals("自查学习计划", AppDriver.text(check.findViewById(R.id.textViewPreferenceTitle)).trim());
		assertTrue(AppDriver.text(check.findViewById(R.id.textViewPreferenceState)).contains("今天应完成内容包括：第1 ~ 2页"));
		check(check, "1", "2");
		StudentActivity self = studentTab(main, "李明");
		PlanActivity progress = tab(self, "计划");
		// Two of the plan's four pages are ticked, so the progress reads 50%.
		AppDriver.waitFor("the progress", () -> rows(list(progress)).contains("数学(已完成50%)"));

		student = studentTab(AppDriver.login(mParent, "123456"), "李明");
		check = openCheck(student);
		// Page 2, ticked by the student, still has a box for the parent, but page 4 shows none.
		assertTrue(check.findPreference("2") instanceof CheckBoxPreference);
		assertFalse(check.findPreference("4") instanceof CheckBoxPreference);
		check(check, "1");
		check = openCheck(student);
		// Page 1 now names the parent who checked it, while page 2, which the parent left, keeps
		// its box.
		assertTrue(String.valueOf(check.findPreference("1").getSummary()).contains("王芳已于"));
		assertTrue(check.findPreference("2") instanceof CheckBoxPreference);
		check.onBackPressed();
		assertTrue(check.isFinishing());

		plans = tab(student, "计划");
		PlanActivity last = plans;
		AppDriver.waitFor("the plan", () -> list(last).getAdapter().getCount() == 1);
		int i = row(list(plans), "数学");
		// The long-click listener is called directly, with the row view and its position.
		list(plans).getOnItemLongClickListener().onItemLongClick(list(plans), list(plans).getAdapter().getView(i, null, list(plans)), i, i);
		press(AppDriver.waitForDialog("delete"), DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitFor("the plan deleted", () -> list(last).getAdapter().getCount() == 0);
		assertEquals("删除学习计划成功！", ShadowToast.getTextOfLatestToast());
	}

	void encourage(StudentActivity student, float stars, String text) throws Exception {
		EncourageActivity encourages = tab(student, "鼓励");
		AppDriver.waitFor("the list", () -> categories(encourages).startsWith("全部"));
		list(encourages).getAdapter().getView(0, null, list(encourages)).performClick();
		AlertDialog dialog = AppDriver.waitForDialog("encourage");
		((RatingBar) dialog.findViewById(R.id.ratingBarDialogEncourage)).setRating(stars);
		((EditText) dialog.findViewById(R.id.editTextDialogEncourage)).setText(text);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitFor("the encouragement", () -> rows(list(encourages)).contains(text));
	}

	@Test
	public void encouragementsByRelationshipAndAverage() throws Exception {
		PSTStudent kid = createStudent();
		String dad = AppDriver.unique("dad");
		AppDriver.register(dad, "李强", "男", "家长", "13900000000");
		AppDriver.login(dad, "123456");
		ObjectId dadID = PSTApplication.User.getID();
		AODeliver link = new AODeliver();
		link.AddName(mStudent);
		link.AddName("李明");
		link.AddName("爸爸");
		assertTrue(GeneralApplication.Request("LinkStudent", link, new AOList()));
		MainActivity main = AppDriver.login(mParent, "123456");
		AODeliver certify = new AODeliver(kid.getID());
		certify.AddID(dadID);
		// The father links himself first, and only then does the mother certify him as the
		// student's parent.
		assertTrue(GeneralApplication.Request("CertifyParents", certify, new AOList()));
		encourage(studentTab(main, "李明"), 4, "这次考得真棒");

		StudentActivity student = studentTab(AppDriver.login(dad, "123456"), "李明");
		encourage(student, 2, "字要写工整");
		EncourageActivity encourages = tab(student, "鼓励");
		// Three categories are all the groups plus one for each relationship.
		AppDriver.waitFor("the groups", () -> categories(encourages).split(" ").length == 3);
		// The two relationship groups can come in either order.
		assertTrue(categories(encourages), categories(encourages).matches("全部 (妈妈 爸爸|爸爸 妈妈)"));
		assertTrue(rows(list(encourages)), rows(list(encourages)).contains("妈妈王芳说： 这次考得真棒"));
		assertTrue(rows(list(encourages)), rows(list(encourages)).contains("爸爸李强说： 字要写工整"));
		OverviewActivity overview = tab(student, "概况");
		// The ratings of 4 and 2 average to 3.
		assertEquals(3f, ((RatingBar) overview.findViewById(R.id.ratingBarOverview)).getRating(), 0.01f);
	}

	@Test
	public void planPastItsDaysStillOpensForChecking() throws Exception {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		// Yesterday plus 172,800,000 ms (two days of 86,400,000 ms) lands on the day after today,
		// so the plan spans today from both sides.
		Date yesterday = DateFunctions.GetPureDate(day.getTime()), tomorrow = new Date(yesterday.getTime() + 2 * 86400000L);
		PSTPlan fresh = new PSTPlan(new ObjectId()); // its self-check dates never stored
		fresh.getContentNumbers().add(1);
		fresh.getPlanDates().add(yesterday);
		fresh.getPlanDates().add(tomorrow);
		// The self-check dates are never stored, so the remaining days are worked out from the
		// plan dates alone, and the second of them must be tomorrow.
		assertEquals(tomorrow, fresh.calcuRemain(new Date()).get(1));

		AODeliver plan = new AODeliver();
		plan.setID(createStudent().getID());
		plan.AddName("数学");
		plan.AddName("口算");
		plan.AddName("页");
		plan.AddDate(yesterday);
		plan.AddInteger(1);
		assertTrue(GeneralApplication.Request("CreatePlan", plan, new AOList()));
		PlanCheckActivity check = openCheck(studentTab(AppDriver.login(mStudent, "123456"), "李明"));
		// A plan whose only date has passed still opens for checking, and its item names that past
		// day.
		assertEquals("计划于" + DateFunctions.CHSDateFormatter.format(yesterday) + "完成", check.findPreference("1").getSummary().toString());
	}

	/** Started with a class alone, the exam wizard opens on its form. */
	@Test
	public void examFormFromClassAlone() throws Exception {
		PSTClass pstClass = (PSTClass) createStudent().getClasses().get(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateExamActivity.class).putExtra("ClassID", pstClass.getID().toString());
		CreateExamActivity create = Robolectric.buildActivity(CreateExamActivity.class, intent).setup().get();
		assertEquals("设置考试日期", create.findPreference("StartDate").getSummary());
	}

	/** A range of one number, and a new end after a box was ticked, both give their boxes. */
	@Test
	public void planRangeOfOneAndNewEndAfterTick() throws Exception {
		PlanActivity plans = tab(openStudent(), "计划");
		list(plans).getAdapter().getView(0, null, list(plans)).performClick();
		CreatePlanActivity create = AppDriver.next(plans, CreatePlanActivity.class);
		choose(create, "Type", "按页编排");
		choose(create, "StartCount", "2");
		choose(create, "EndCount", "2");
		assertTrue(create.findPreference("2") instanceof CheckBoxPreference);
		choose(create, "EndCount", "5");
		choose(create, "3", null);
		choose(create, "EndCount", "7");
		assertTrue(create.findPreference("7") instanceof CheckBoxPreference);
	}

	/** A long press on a plan asks to delete it and opens no check screen. */
	@Test
	public void planLongPressOnlyAsksToDelete() throws Exception {
		PSTStudent kid = createStudent();
		AODeliver request = new AODeliver();
		request.setID(kid.getID());
		for (String name : new String[] { "数学", "口算", "页" })
			request.AddName(name);
		request.AddDate(new Date());
		request.AddInteger(1);
		assertTrue(GeneralApplication.Request("CreatePlan", request, new AOList()));
		PlanActivity plans = tab(studentTab(AppDriver.login(mParent, "123456"), "李明"), "计划");
		ListView list = list(plans);
		// The plan row must be laid out before a touch can aim at its position.
		AppDriver.waitFor("the plan row", () -> list.getChildCount() > 0 && AppDriver.text(list.getChildAt(list.getChildCount() - 1)).contains("数学"));
		View row = list.getChildAt(list.getChildCount() - 1);
		long now = SystemClock.uptimeMillis();
		// The finger is held for a second before it lifts at the same point, long enough to count
		// as a long press rather than a tap.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, row.getTop() + 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, row.getTop() + 10, 0));
		idle();
		assertTrue(AppDriver.text(AppDriver.waitForDialog("delete")).contains("确认删除该条学习计划吗？"));
		// A long press must start no check screen, only the delete dialog.
		assertNull(shadowOf(plans).peekNextStartedActivity());
	}
}
