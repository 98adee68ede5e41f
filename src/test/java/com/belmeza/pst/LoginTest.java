package com.belmeza.pst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.belmeza.pst.mainframe.MainActivity;
import com.belmeza.pstobjects.PSTParent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Before
	public void setUp() throws Exception {
		AppDriver.startServer();
	}

	@Test
	public void registeredPersonLogsIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.mButtonRegister.performClick();
		// The register button starts RegisterActivity from the login screen.
		RegisterActivity register = AppDriver.next(login, RegisterActivity.class);
		// students get their accounts from a parent, with their class
		assertEquals("家长\n老师\n", AppDriver.text(register.mGroupRole));
		String userName = AppDriver.unique("parent");
		register.mEditUserName.setText(userName);
		((EditText) register.findViewById(R.id.editTextPassword)).setText("123456");
		((EditText) register.findViewById(R.id.editTextPasswordAgain)).setText("123456");
		register.mEditTrueName.setText("王芳");
		((RadioButton) register.mGroupSex.getChildAt(1)).setChecked(true);
		((RadioButton) register.mGroupRole.getChildAt(0)).setChecked(true);
		// Sex child 1 and role child 0 are checked above. The asserts below read them back as 女
		// and a PSTParent, 家长 being the first role shown.
		register.mButtonRegister.performClick();
		// The register screen finishing is the sign that the request succeeded.
		AppDriver.waitFor("registered", register::isFinishing);

		MainActivity main = AppDriver.login(userName, "123456");
		assertTrue(PSTApplication.User instanceof PSTParent);
		assertEquals("王芳", PSTApplication.User.getName());
		assertEquals("女", PSTApplication.User.getSex());
		assertEquals(userName, PSTApplication.User.getUserName());
	}
}
