package com.belmeza.pst;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: the launcher intent opens WelcomeActivity, which opens the login screen after
 * about four seconds. Each screen's text is printed and its picture saved under target/screens.
 * README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	static void show(Activity activity, String name) throws Exception {
		AppDriver.screenshot(activity, name);
		System.out.println("== " + name + " (target/screens/" + name + ".png)\n" + AppDriver.text(activity.getWindow().getDecorView()));
	}

	@Test
	public void welcomeThenLogin() throws Exception {
		// The server is started here too, so this test, like the others, starts online.
		AppDriver.startServer();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		long start = System.currentTimeMillis();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		show(welcome, "welcome");
		AppDriver.waitFor("the login screen", () -> shadowOf(welcome).peekNextStartedActivity() != null);
		// Measured in real time: the login screen must not come sooner than 2.5 s after launch.
		assertTrue(System.currentTimeMillis() - start > 2500);
		LoginActivity login = AppDriver.next(welcome, LoginActivity.class);
		// The welcome screen finishes when it opens the login screen.
		assertTrue(welcome.isFinishing());
		show(login, "login");
		assertTrue(login.mButtonLogin.isEnabled() && login.mButtonRegister.isEnabled());
	}
}
