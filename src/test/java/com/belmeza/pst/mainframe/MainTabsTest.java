package com.belmeza.pst.mainframe;

import static android.content.Context.LOCATION_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.OverlayItem;
import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.ServerCommunicate;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.pst.AppDriver;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.PSTService;
import com.belmeza.pst.R;
import com.belmeza.pst.options.ManageStudentActivity;
import com.belmeza.pst.options.UserInfoActivity;
import com.belmeza.pstobjects.PSTNotification;
import com.belmeza.pstobjects.PSTPerson;
import com.belmeza.pstobjects.PSTRelationship;
import com.belmeza.pstobjects.PSTStudent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's 位置, 通知, 分享, 交流 and 设置 tabs, from login against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTabsTest.Sms.class)
public class MainTabsTest {
	/** Keeps every text message sent ("number:text"), where ShadowSmsManager keeps the last. */
	@Implements(SmsManager.class)
	public static class Sms extends ShadowSmsManager {
		static final List<String> Sent = new ArrayList<String>();

		@Implementation
		protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts, ArrayList<PendingIntent> sent,
				ArrayList<PendingIntent> delivered) {
			// Parts are joined with no separator, so a message reads back whole.
			Sent.add(to + ":" + String.join("", parts));
			super.sendMultipartTextMessage(to, sc, parts, sent, delivered);
		}

		/** No SMS service under Robolectric: one part per message. */
		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			return new ArrayList<String>(Arrays.asList(text));
		}
	}

	/** The phone's contacts provider: people (contacts) and their numbers (data/phones). */
	public static class PhoneBook extends ContentProvider {
		final HashMap<String, List<ContentValues>> mRows = new HashMap<String, List<ContentValues>>();
		/**
		 * This list is thread-safe so the test can poll it while the screen's queries add to it.
		 * It is static because Robolectric makes the provider instance.
		 */
		static final List<Cursor> Cursors = new java.util.concurrent.CopyOnWriteArrayList<Cursor>();

		public Uri insert(Uri uri, ContentValues values) {
			mRows.computeIfAbsent(uri.getPath(), k -> new ArrayList<ContentValues>()).add(values);
			return uri;
		}

		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			// A path never inserted gives null here and throws NullPointerException. A null
			// selection matches every row. Any other selection matches only the exact form
			// "contact_id = <id>".
			for (ContentValues row : mRows.get(uri.getPath()))
				if (selection == null || selection.equals("contact_id = " + row.get(Phone.CONTACT_ID)))
					cursor.addRow(Arrays.stream(columns).map(row::get).toArray());
			Cursors.add(cursor);
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		AppDriver.startServer();
	}

	static MainActivity parent(String userName) {
		AppDriver.register(userName, "王芳", "女", "家长", "13800000000");
		return AppDriver.login(userName, "123456");
	}

	/** A student in a new class, made as ManageStudentActivity sends it for the logged-in parent. */
	static PSTStudent createStudent(String userName, String trueName, String className) {
		AODeliver request = new AODeliver();
		request.setID(PSTApplication.User.getID());
		request.AddInteger(110108);
		request.AddInteger(2012);
		for (String name : new String[] { "海淀实验小学", className, userName, trueName, "男" })
			request.AddName(name);
		for (String string : new String[] { "小学", "", "妈妈" })
			request.AddString(string);
		AOList result = new AOList();
		assertTrue(GeneralApplication.Request("CreateStudent", request, result));
		// The second result is the relationship, whose person is the new student. It fills in
		// later, hence the wait.
		PSTStudent student = (PSTStudent) ((PSTRelationship) result.get(1)).getPerson();
		AppDriver.waitFor("the student", () -> !student.isEmpty());
		return student;
	}

	static Activity tab(MainActivity main, String tag) throws Exception {
		return AppDriver.tab(main, main.tabHost, tag);
	}

	static String row(ListView list, int i) {
		return AppDriver.text(list.getAdapter().getView(i, null, list));
	}

	static void clickRow(ListView list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	static AlertDialog waitForDialog(String text) {
		AppDriver.waitFor("a dialog with " + text, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing() && AppDriver.text(ShadowDialog.getLatestDialog()).contains(text));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void notificationsOfUserAndStudentsClassesBySourceNewestFirst() throws Exception {
		String userName = AppDriver.unique("notice");
		parent(userName);
		String className = AppDriver.unique("班");
		PSTStudent student = createStudent(AppDriver.unique("kid"), "王小明", className);
		AODeliver sms = new AODeliver();
		for (String text : new String[] { "明天春游", "周五家长会" }) {
			sms.AddID(student.getClasses().get(0).getID());
			sms.AddNameAndString("学校通知", text);
		}
		// Dates follow the messages in order: 明天春游 is one hour ahead and 周五家长会 a day back. Newest
		// first, this puts the account notice, made now, between them.
		sms.AddDate(new Date(System.currentTimeMillis() + 3600000));
		sms.AddDate(new Date(System.currentTimeMillis() - 86400000));
		assertTrue(GeneralApplication.Request("UploadSMS", sms, new AOList()));

		MainActivity main = AppDriver.login(userName, "123456");
		Activity tab = tab(main, "通知");
		ListView list = tab.findViewById(android.R.id.list);
		AppDriver.waitFor("three notifications", () -> list.getAdapter().getCount() == 3);
		assertTrue(row(list, 0).startsWith(className) && row(list, 0).endsWith("\n明天春游\n"));
		assertTrue(row(list, 1).startsWith("王芳\n") && row(list, 1).contains("已经为王小明创建了学生账号"));
		assertTrue(row(list, 2).startsWith(className) && row(list, 2).endsWith("\n周五家长会\n"));
		ViewGroup sources = tab.findViewById(R.id.linearLayoutListCategory);
		assertEquals("全部\n" + className + "\n王芳\n", AppDriver.text(sources));
		// Child 2 is the source 王芳, which leaves only the account notice.
		sources.getChildAt(2).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(((PSTNotification) list.getAdapter().getItem(0)).getContent().startsWith("已经为王小明"));
	}

	@Test
	public void recommendTabTextsTickedContactsAndReportsWithTheTag() throws Exception {
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		// Contact 1 has a second number with no person row, and contact 4 has only 10086. Only 张三,
		// 李四 and 王五 get rows, with the +86, 0086 and 86 prefixes removed.
		String[][] book = { { "1", "张三", "+8613800000001" }, { "1", "", "01062345678" },
				{ "2", "李四", "008613900000002" }, { "3", "王五", "8615000000003" }, { "4", "赵六", "10086" } };
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		for (String[] entry : book) {
			ContentValues person = new ContentValues(), phone = new ContentValues();
			person.put(Contacts._ID, entry[0]);
			person.put(Contacts.DISPLAY_NAME, entry[1]);
			if (entry[1].length() > 0)
				resolver.insert(Contacts.CONTENT_URI, person);
			phone.put(Phone.CONTACT_ID, entry[0]);
			phone.put(Phone.NUMBER, entry[2]);
			resolver.insert(Phone.CONTENT_URI, phone);
		}
		MainActivity main = parent(AppDriver.unique("share"));
		Activity tab = tab(main, "分享");
		ListView list = tab.findViewById(R.id.listViewRecommend);
		AppDriver.waitFor("the contacts", () -> list.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("张三\n13800000001\n", "李四\n13900000002\n", "王五\n15000000003\n"),
				Arrays.asList(row(list, 0), row(list, 1), row(list, 2)));

		tab.findViewById(R.id.imageButtonRecommendCheckAll).performClick();
		// Ticking all, then clicking 李四, leaves 张三 and 王五, the two numbers texted below.
		clickRow(list, 1);
		// SmsManager keeps the instance made at its first use, maybe under another test class's shadows
		ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE",
				SmsManager.getSmsManagerForSubscriptionId(Integer.MAX_VALUE));
		Sms.Sent.clear();
		int notifications = PSTApplication.User.getNotifications().size();
		tab.findViewById(R.id.buttonRecommendDo).performClick();
		AlertDialog dialog = waitForDialog("您选择向2位亲友发送推荐短信");
		((EditText) dialog.findViewById(1)).setText("好软件[校讯Q]");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog("您向您的2位亲友推荐了我！");
		// Each text is the typed message followed by this suffix.
		String text = "好软件[校讯Q](校讯Q,与孩子轻松沟通)";
		assertEquals(Arrays.asList("13800000001:" + text, "15000000003:" + text), Sms.Sent);
		// The tagged message adds one notice, the one for the 20 credits.
		assertEquals(notifications + 1, PSTApplication.User.getNotifications().size());
		PSTNotification credits = (PSTNotification) PSTApplication.User.getNotifications().get(notifications);
		assertTrue(credits.getContent().contains("获得了20积分"));

		// a message without the app's tag is texted but not reported
		tab.findViewById(R.id.buttonRecommendDo).performClick();
		dialog = waitForDialog("您选择向2位亲友发送推荐短信");
		((EditText) dialog.findViewById(1)).setText("好软件");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Two more texts make 4, and the notification count stays the same.
		AppDriver.waitFor("the texts", () -> Sms.Sent.size() == 4 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(notifications + 1, PSTApplication.User.getNotifications().size());
	}

	/** Saves the screen and checks that the word at the head of its list shows whole. */
	static void headWordWhole(Activity activity, String name) throws Exception {
		AppDriver.screenshot(activity, name);
		TextView word = (TextView) ((ViewGroup) activity.findViewById(R.id.linearLayoutListCategory)).getChildAt(0);
		// The head word shows whole only if its height covers one line plus its top and bottom
		// padding.
		assertTrue(word.getText() + " cut off", word.getHeight() >= word.getLineHeight() + word.getPaddingTop() + word.getPaddingBottom());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void forumTabPostsOpensAPostAndReplies() throws Exception {
		MainActivity main = parent(AppDriver.unique("forum"));
		Activity forum = tab(main, "交流");
		ListView list = forum.findViewById(android.R.id.list);
		headWordWhole(forum, "forum");
		((ViewGroup) forum.findViewById(R.id.linearLayoutListCategory)).getChildAt(0).performClick();
		AlertDialog dialog = waitForDialog("写新帖");
		((EditText) shadowOf(dialog).getView()).setText("周末一起去图书馆吗？");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor("the new post", () -> list.getAdapter().getCount() > 0 && row(list, 0).contains("周末一起去图书馆吗？"));
		assertEquals("王芳\n回帖：0\n周末一起去图书馆吗？\n", row(list, 0));

		clickRow(list, 0);
		ShowPostActivity post = AppDriver.next(forum, ShowPostActivity.class);
		ListView posts = post.findViewById(android.R.id.list);
		assertEquals(1, posts.getAdapter().getCount());
		headWordWhole(post, "post");
		((ViewGroup) post.findViewById(R.id.linearLayoutListCategory)).getChildAt(0).performClick();
		dialog = waitForDialog("写跟帖");
		((EditText) shadowOf(dialog).getView()).setText("好啊，十点见");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor("the reply", () -> posts.getAdapter().getCount() == 2);
		assertTrue(row(posts, 0).startsWith("王芳\n") && row(posts, 0).endsWith("周末一起去图书馆吗？\n"));
		assertTrue(row(posts, 1).startsWith("王芳\n") && row(posts, 1).endsWith("好啊，十点见\n"));

		((ViewGroup) forum.findViewById(R.id.LinearListHeadRight)).getChildAt(0).performClick();
		// After the head's right-hand button, the forum list shows the reply counted.
		AppDriver.waitFor("the reply counted", () -> row(list, 0).contains("回帖：1"));
	}

	static Location place(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void locationTabShowsOwnPlaceAndStudentsMarkersWithTheirCards() throws Exception {
		String userName = AppDriver.unique("map");
		parent(userName);
		String kid = AppDriver.unique("kid");
		createStudent(kid, "王小明", "一班");
		createStudent(AppDriver.unique("kid"), "王小红", "二班");
		// the first student's phone logs in and reports its state
		PSTService.Location = place(39.9, 116.3);
		AppDriver.login(kid, "123456");
		// Only the first student reports a place, so the map shows one marker.
		new PSTService.StudentStatesUploader().run();

		PSTService.Location = null;
		MainActivity main = AppDriver.login(userName, "123456");
		LocationActivity map = (LocationActivity) tab(main, "位置");
		AppDriver.waitForToast("请稍后，正在为您定位中...");
		AppDriver.waitFor("the markers", () -> map.overItem.size() == 1);
		OverlayItem marker = map.overItem.createItem(0);
		assertEquals("王小明", marker.getTitle());
		// E6 coordinates are degrees × 1,000,000: 39.9 gives 39900000.
		assertEquals("39900000 116300000", marker.getPoint().getLatitudeE6() + " " + marker.getPoint().getLongitudeE6());

		// this phone's place, from the location service
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) map.getSystemService(LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
				place(39.95, 116.35));
		Robolectric.buildService(PSTService.class).create();
		map.findViewById(R.id.imageButtonMyLoc).performClick();
		AppDriver.waitForToast("现在位置：纬度 39.950000, 经度 116.350000");
		assertEquals(39950000, map.mapView.getMapCenter().getLatitudeE6());

		Point at = map.mapView.getProjection().toPixels(marker.getPoint(), null);
		long now = SystemClock.uptimeMillis();
		// A 50 ms tap just above the marker's point opens its card and hides the marker while the
		// card shows.
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 5, 0));
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
		assertFalse(map.stuinfoOverlay.IsEmpty());
		assertEquals("王小明", map.stuinfoOverlay.Name);
		assertEquals(0, map.overItem.size());
		// a long press (a drag) keeps the card; only a short tap or back clears it
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(now + 1000, now + 1000, MotionEvent.ACTION_DOWN, 10, 10, 0));
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(now + 1000, now + 1800, MotionEvent.ACTION_UP, 10, 10, 0));
		assertFalse(map.stuinfoOverlay.IsEmpty());
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(map.stuinfoOverlay.IsEmpty());
		// Back clears the card and brings the marker back.
		assertEquals(1, map.overItem.size());
	}

	static void click(PreferenceActivity screen, String key) {
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(UserInfoActivity info, String key, String text) {
		click(info, key);
		EditTextPreference field = (EditTextPreference) info.findPreference(key);
		field.getEditText().setText(text);
		((AlertDialog) field.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * The item index follows the list's entries: Sex item 1 shows 女, and FontSize item 0 gives 20
	 * sp.
	 */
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
		MainActivity main = parent(userName);
		PreferenceActivity options = (PreferenceActivity) tab(main, "设置");
		click(options, "ViewUserInfo");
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
		// Confirming the user-name dialog asks for a camera picture. The 64 × 48 bitmap returned
		// becomes the icon.
		ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));

		// Fetched again from the server, so the asserts check what was stored, not the local copy.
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
		// Clears the screens the password change started before the new password is used to log
		// in.
		shadowOf(info).clearNextStartedActivities();
		AppDriver.login(userName, "654321");
	}

	@Test
	public void settingsOfParentsAndStudentsUpdateCheckContactFeedbackAndListFontSize() throws Exception {
		String userName = AppDriver.unique("opt");
		parent(userName);
		String kid = AppDriver.unique("kid");
		createStudent(kid, "王小明", "一班");
		MainActivity main = AppDriver.login(userName, "123456");
		PreferenceActivity options = (PreferenceActivity) tab(main, "设置");
		click(options, "ManageStudent");
		assertEquals(ManageStudentActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());

		click(options, "软件更新");
		waitForDialog("发现新版本1.1").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("http://127.0.0.1/pst.apk", shadowOf(options).getNextStartedActivity().getDataString());
		PackageInfo installed = shadowOf(options.getPackageManager()).getInternalMutablePackageInfo(options.getPackageName());
		// Both version codes are set to 2, so whichever the app reads sees an installed version no
		// older than the offered one.
		installed.versionCode = 2;
		installed.setLongVersionCode(2);
		click(options, "软件更新");
		waitForDialog("当前已是最新版本！");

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
		ListView list = tab(main, "通知").findViewById(android.R.id.list);
		AppDriver.waitFor("the notification", () -> list.getAdapter().getCount() == 1);
		TextView content = list.getAdapter().getView(0, null, list).findViewById(android.R.id.content);
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, options.getResources().getDisplayMetrics()),
				content.getTextSize(), 0.01);

		main = AppDriver.login(kid, "123456");
		// A student's settings have no ManageStudent entry.
		assertNull(((PreferenceActivity) tab(main, "设置")).findPreference("ManageStudent"));
	}

	@Test
	public void recommendTabClosesTheContactsCursors() throws Exception {
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		for (String id : new String[] { "1", "2" }) {
			ContentValues person = new ContentValues(), phone = new ContentValues();
			person.put(Contacts._ID, id);
			person.put(Contacts.DISPLAY_NAME, "张" + id);
			resolver.insert(Contacts.CONTENT_URI, person);
			phone.put(Phone.CONTACT_ID, id);
			phone.put(Phone.NUMBER, "1380000000" + id);
			resolver.insert(Phone.CONTENT_URI, phone);
		}
		PhoneBook.Cursors.clear();
		tab(parent(AppDriver.unique("share")), "分享");
		// one cursor of people and one of numbers per person, each closed after use
		AppDriver.waitFor("the cursors closed", () -> PhoneBook.Cursors.size() == 3 && PhoneBook.Cursors.stream().allMatch(Cursor::isClosed));
	}

	@Test
	public void locationTabStopsRefreshingWhenPaused() throws Exception {
		String userName = AppDriver.unique("map");
		parent(userName);
		createStudent(AppDriver.unique("kid"), "王小明", "一班");
		LocationActivity map = (LocationActivity) tab(AppDriver.login(userName, "123456"), "位置");
		AppDriver.waitFor("the next round", () -> GeneralApplication.Handler.hasCallbacks(map.RefreshState));
		// a round is on its way when the tab is left
		map.RefreshState.run();
		map.onPause();
		// Waits up to 20 s for each updater thread, so any late repost has happened before the
		// check.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof PSTService.StudentStateUpdater)
				thread.join(20000);
		idle();
		assertFalse(GeneralApplication.Handler.hasCallbacks(map.RefreshState));
	}

	@Test
	public void forumSendsANewPostBehindTheProgressWindow() throws Exception {
		Activity forum = tab(parent(AppDriver.unique("forum")), "交流");
		((ViewGroup) forum.findViewById(R.id.linearLayoutListCategory)).getChildAt(0).performClick();
		AlertDialog dialog = waitForDialog("写新帖");
		((EditText) shadowOf(dialog).getView()).setText("谁有二年级的练习册？");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// the request goes out on the progress window's thread, not on the UI thread
		assertTrue(AppDriver.text(ShadowDialog.getLatestDialog()).contains("正在发送新帖..."));
		ListView list = forum.findViewById(android.R.id.list);
		AppDriver.waitFor("the new post", () -> list.getAdapter().getCount() > 0 && row(list, 0).contains("谁有二年级的练习册？"));
	}
}
