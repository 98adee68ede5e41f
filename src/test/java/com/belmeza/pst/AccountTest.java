package com.belmeza.pst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.pst.mainframe.MainActivity;
import com.belmeza.pstobjects.PSTTeacher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Register and log in as their users do, with the refusals. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Each test registers under a fresh unique name, so accounts from other tests never collide.
	 */
	@Before
	public void setUp() throws Exception {
		AppDriver.startServer();
	}

	static LoginActivity loginScreen() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	static void enter(LoginActivity login, String userName, String password) {
		login.mEditUserName.setText(userName);
		login.mEditPassword.setText(password);
		login.mButtonLogin.performClick();
	}

	static void waitForForm(LoginActivity login) {
		AppDriver.waitFor("the form enabled again", () -> login.mButtonLogin.isEnabled() && login.mButtonRegister.isEnabled()
				&& login.mCheckRemember.isEnabled() && login.mCheckAutoLogin.isEnabled()
				&& login.mEditUserName.isEnabled() && login.mEditPassword.isEnabled());
	}

	@Test
	public void registerRefusals() {
		// Registered beforehand, so the form's own registration hits a taken name.
		String taken = AppDriver.unique("taken");
		AppDriver.register(taken, "李雷", "男", "学生", "");
		LoginActivity login = loginScreen();
		login.mButtonRegister.performClick();
		RegisterActivity register = AppDriver.next(login, RegisterActivity.class);
		register.mEditTrueName.setText("李雷");
		((RadioButton) register.mGroupSex.getChildAt(0)).setChecked(true);
		((RadioButton) register.mGroupRole.getChildAt(1)).setChecked(true);
		register.mButtonRegister.performClick();
		// Empty fields are refused on the screen before anything is sent.
		assertEquals("用户名不能为空！", register.mEditUserName.getError().toString());

		register.mEditUserName.setText(taken);
		EditText password = register.findViewById(R.id.editTextPassword);
		EditText again = register.findViewById(R.id.editTextPasswordAgain);
		register.mButtonRegister.performClick();
		assertEquals("密码不能为空！", password.getError().toString()); // no password is typed in for the user
		password.setText("123456");
		again.setText("654321");
		register.mButtonRegister.performClick();
		assertEquals("两次输入的密码不同，请重新输入！", password.getError().toString());
		// A mismatch clears both password fields.
		assertEquals("", password.getText().toString() + again.getText());

		password.setText("123456");
		again.setText("123456");
		register.mButtonRegister.performClick();
		// The server's refusal leaves the activity open and re-enables the button for another try.
		AppDriver.waitForToast("用户名" + taken + "已经被注册，请换一个！");
		AppDriver.waitFor("the button enabled again", register.mButtonRegister::isEnabled);
		assertFalse(register.isFinishing());
	}

	@Test
	public void loginRefusalsLeaveTheFormUsable() {
		String user = AppDriver.unique("teacher");
		AppDriver.register(user, "韩梅梅", "女", "老师", "");
		LoginActivity login = loginScreen();
		enter(login, user, "654321");
		AppDriver.waitForToast("用户名或密码错误！");
		// After a refusal all six controls must be usable again, not just the button.
		waitForForm(login);
		// An empty password is refused on the screen, with the form left usable.
		enter(login, user, "");
		waitForForm(login);
		assertEquals("密码不能为空！", login.mEditPassword.getError().toString());
		enter(login, user, "123456");
		AppDriver.waitFor("logged in", login::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/** Remembered login (data.ini) offline, a refusal offline, then the automatic login. */
	@Test
	public void rememberedAutomaticAndOfflineLogin() throws Exception {
		String user = AppDriver.unique("parent");
		AppDriver.register(user, "张伟", "男", "家长", "");
		LoginActivity login = loginScreen();
		// Remember is off until the user ticks it.
		assertFalse(login.mCheckRemember.isChecked());
		login.mCheckRemember.setChecked(true);
		enter(login, user, "123456");
		AppDriver.waitFor("logged in", login::isFinishing);
		MainActivity main = AppDriver.next(login, MainActivity.class);
		AppDriver.waitFor("the main tabs", () -> shadowOf(main.tabHost).getSpecByTag("设置") != null);

		AppDriver.setOnline(false);
		// Offline, the remembered name and password fill the form, and a wrong password is still
		// refused.
		LoginActivity offline = loginScreen();
		assertEquals(user + "/123456", offline.getUserName() + "/" + offline.getPassword());
		assertTrue(offline.isRemember() && !offline.isAutoLogin());
		enter(offline, user, "654321");
		AppDriver.waitForToast("用户名或密码错误！");
		waitForForm(offline);
		offline.mCheckAutoLogin.setChecked(true);
		enter(offline, user, "123456");
		AppDriver.waitFor("logged in offline", offline::isFinishing);
		// Cleared after the login finishes, so the check below passes only if the user is set
		// again while the main screen starts.
		PSTApplication.User = null;
		MainActivity offlineMain = AppDriver.next(offline, MainActivity.class);
		AppDriver.waitFor("the main tabs", () -> shadowOf(offlineMain.tabHost).getSpecByTag("设置") != null);
		assertEquals(user, PSTApplication.User.getUserName());

		AppDriver.setOnline(true);
		// With remember and automatic login saved, the login screen finishes by itself once
		// online.
		LoginActivity automatic = loginScreen();
		AppDriver.waitFor("logged in automatically", automatic::isFinishing);
		AppDriver.next(automatic, MainActivity.class);
	}

	/** The role dialog that DoLogin, run as LoginThread runs it, shows after the dialog 'old'. */
	static AlertDialog chooseRole(LoginActivity login, AODeliver answer, AlertDialog old) {
		// DoLogin runs off the main thread, as LoginThread runs it. The wait skips 'old', so a
		// cancelled dialog is never taken for the new one.
		new Thread(() -> login.DoLogin(answer)).start();
		AppDriver.waitFor("the roles", () -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing() && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The server's answer for an account with two roles: LoginThread asks which one; back leaves the form usable. */
	@Test
	public void severalRolesAreChosenInADialog() throws Exception {
		String user = AppDriver.unique("both");
		AppDriver.register(user, "赵敏", "女", "家长", "");
		AODeliver request = new AODeliver();
		request.AddString(user);
		request.AddString("123456");
		AOList result = new AOList();
		assertTrue(GeneralApplication.Request("Login", request, result));
		AODeliver answer = (AODeliver) result.get(0);
		// Adds a second role to the server's answer, so the dialog has two entries.
		answer.AddName("老师");
		answer.AddInteger(AutomaticObject.GetAOID(PSTTeacher.class));
		LoginActivity login = loginScreen();
		login.mUIEnabled = false; // as the login button leaves it
		// Applies the disabled state, so waitForForm later shows that cancelling the roles
		// re-enables the form.
		login.mUIEnableChanger.run();
		AlertDialog roles = chooseRole(login, answer, null);
		assertEquals(2, roles.getListView().getCount());
		roles.cancel();
		waitForForm(login);
		// Entry 1 is the added teacher role; the started activity must carry its AOID.
		chooseRole(login, answer, roles).getListView().performItemClick(null, 1, 1);
		AppDriver.waitFor("logged in", login::isFinishing);
		assertEquals(AutomaticObject.GetAOID(PSTTeacher.class), shadowOf(login).getNextStartedActivity().getShortExtra("AOID", (short) 0));
	}
}
