package com.belmeza.pst;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.mainframe.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app the way its host would: the stub server in its own JVM, the main looper,
 * the activities a screen starts and the tab activities Robolectric's TabHost does not start.
 */
public final class AppDriver {
	private AppDriver() {
	}

	/**
	 * Puts this test's application online and starts the stub request server once per JVM,
	 * pointing the app at it.
	 */
	public static synchronized void startServer() throws Exception {
		// a progress thread of the previous test posts its dismiss to this test's handler: let it end and run
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().endsWith("$ProgressBusinessThread"))
				thread.join(20000);
		// Runs the dismisses the joined progress threads posted, so no earlier dialog is still
		// open when this test begins.
		shadowOf(Looper.getMainLooper()).idle();
		// This comes before the early return, so every test starts online, including those after a
		// test that went offline.
		setOnline(true);
		// The port property is set only once a server has printed READY, so later tests in this
		// JVM reuse that server.
		if (System.getProperty("pst.server.port") != null)
			return;
		// The file's contents are trimmed because a trailing newline would become part of the last
		// classpath entry.
		String classpath = System.getProperty("pst.server.classpath") + File.pathSeparator
				+ new String(Files.readAllBytes(Paths.get(System.getProperty("pst.server.classpathfile")))).trim();
		String line = null;
		BufferedReader reader = null;
		// the server needs a run of free ports: try other runs while one is taken
		for (int attempt = 0; line == null && attempt < 10; attempt++) {
			// Ports fall in 20000..39999. For example, pid 1234 gives 20000 + 8638 = 28638 on
			// attempt 0 and 29615 on attempt 1, so JVMs with different pids try different runs of
			// ports.
			int port = 20000 + (int) ((ProcessHandle.current().pid() * 7 + attempt * 977) % 20000);
			final Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", classpath, "stubserver.RequestServer", String.valueOf(port)).redirectErrorStream(true).start();
			// Every started server is destroyed when the JVM exits, including one that exited or
			// failed before READY.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			reader = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// If the stream ends before READY, the server has exited: line stays null and the loop
			// tries the next port.
			while ((line = reader.readLine()) != null && !line.startsWith("READY"))
				System.out.println("[server] " + line);
		}
		if (line == null)
			throw new IllegalStateException("stub server did not start");
		// The lambda needs a final copy because reader is reassigned on every attempt.
		final BufferedReader output = reader;
		// Output after READY is still drained, so the server never blocks on a full pipe.
		new Thread(() -> output.lines().forEach(l -> System.out.println("[server] " + l))).start();
		System.setProperty("pst.server.host", "127.0.0.1");
		// "READY " is six characters, and the rest of the line is the port: "READY 28638" gives
		// "28638".
		System.setProperty("pst.server.port", line.substring(6).trim());
	}

	/** The network state WidgetFunctions sees (it keeps the first ConnectivityManager it gets). */
	public static void setOnline(boolean online) throws Exception {
		// A cached manager from an earlier test's application would not see the shadow state set
		// below, so the cache is cleared to make WidgetFunctions fetch it again.
		Field cached = WidgetFunctions.class.getDeclaredField("mConnectivity");
		cached.setAccessible(true);
		cached.set(null, null);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setBackgroundDataSetting(true);
		// A null active network is what makes the app see itself as offline.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** A user name no earlier test has taken on this JVM's stub server. */
	public static String unique(String prefix) {
		// The server keeps every account for the JVM's life, so names must not repeat. For
		// example, a nanoTime of 1000 is "rs" in base 36, giving "parentrs".
		return prefix + Long.toString(System.nanoTime(), 36);
	}

	/**
	 * Registers an account on the stub server in RegisterActivity's request form; a 学生 account so made
	 * stands for one that a parent created (the register screen offers 家长 and 老师 only).
	 */
	public static void register(String userName, String trueName, String sex, String role, String phone) {
		// The field order is the form's: user name, true name, sex and role as names, then the
		// password and phone as strings.
		AODeliver request = new AODeliver();
		request.AddName(userName);
		request.AddName(trueName);
		request.AddName(sex);
		request.AddName(role);
		// Every account gets password 123456, and login(...) calls in the tests rely on that.
		request.AddString("123456");
		request.AddString(phone);
		if (!GeneralApplication.Request("Register", request, new AOList()))
			throw new AssertionError("register " + userName);
	}

	/** Logs in through the login screen and returns the main screen once its tabs are built. */
	public static MainActivity login(String userName, String password) {
		// setup() creates, starts and resumes the activity, as the launcher would.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.mEditUserName.setText(userName);
		login.mEditPassword.setText(password);
		login.mButtonLogin.performClick();
		// The login request runs on a background thread, so the main screen starts only after a
		// later looper pass.
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		MainActivity main = next(login, MainActivity.class);
		// 设置 is the last of the fixed tabs, so once it exists the tab list is complete.
		waitFor("the main tabs", () -> shadowOf(main.tabHost).getSpecByTag("设置") != null);
		return main;
	}

	/** Runs the main looper until the condition holds (background threads are real). */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is 20 s of real time, not looper time.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
			try {
				// The sleep gives the real background threads time to post their results.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Each round moves the looper clock on by 100 ms, so delayed posts come due without
			// waiting in real time.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
	}

	public static AlertDialog waitForDialog(String what) {
		// The dialog is checked for type and for being shown, so the cast below cannot fail.
		waitFor(what, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The activity that 'from' started, created and resumed as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// This call takes the intent off the queue, so a second call returns the activity started
		// after it.
		android.content.Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("expected " + type.getSimpleName() + " started, got " + intent);
		// The activity is built from the started intent so its extras reach it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The activity of the tab with this tag, created with the TabActivity as its parent. */
	public static Activity tab(Activity host, TabHost tabHost, String tag) throws Exception {
		TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tag);
		if (spec == null)
			throw new AssertionError("no tab " + tag);
		android.content.Intent intent = shadowOf(spec).getContentAsIntent();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		// The parent is set on both the Activity field and the shadow before setup(), so the tab
		// activity sees its host as its parent from onCreate on.
		Field parent = Activity.class.getDeclaredField("mParent");
		parent.setAccessible(true);
		parent.set(controller.get(), host);
		shadowOf(controller.get()).setParent(host);
		// The tab is made current before the tab activity is created, as the TabHost would do.
		tabHost.setCurrentTabByTag(tag);
		return controller.setup().get();
	}

	/** Every text the view shows, one per line. */
	public static String text(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// Invisible and gone views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts add no line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}

	public static String text(Dialog dialog) {
		return text(dialog.getWindow().getDecorView());
	}

	/** Saves what the activity shows as target/screens/NAME.png. */
	public static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The screen is always laid out at 480x800, so every picture has that size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// Pictures go under pst.target, or under target when that property is unset.
		File dir = new File(System.getProperty("pst.target", "target"), "screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
