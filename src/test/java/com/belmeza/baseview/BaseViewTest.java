package com.belmeza.baseview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmeza.pst.AppDriver;
import com.belmeza.pst.R;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics, so Canvas draws real pixels for the getPixel checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseViewTest {
	/** A three-step wizard; every step has a next-step item, a text, the password and a photo. */
	public static class Wizard extends PrefWizardActivity {
		String got;
		/**
		 * Field initialisers run in order, so the steps are built last first; each next step must
		 * exist when its step is made.
		 */
		final WizardStep third = step("三", null), second = step("二", third), first = step("一", second);

		WizardStep step(final String title, final WizardStep next) {
			return new WizardStep() {
				protected void onInitialize(PreferenceScreen s) {
					addPreference(s, "go", "去" + title, true);
					addEditPreference(s, "text", "文字", "");
					addPasswordPreference(s);
					addImagePreference(s, "photo", "照片", true).setImageDrawable(new ColorDrawable(0xFF123456));
					addImagePreference(s, "plain", "图", false);
				}
				protected String getTitle() { return title; }
				protected WizardStep getNextStep(Preference p, Object v) {
					got = p.getKey() + "=" + v;
					// Only "go" leads on; any other item returns null and the wizard stays on its
					// step.
					return p.getKey().equals("go") ? next : null;
				}
			};
		}

		protected WizardStep getFirstStep() { return first; }

		protected void onCreate(Bundle b) {
			setShowState(true);
			super.onCreate(b);
		}
	}

	static void idle() {
		// Runs the tasks posted to the main looper, so list rebuilds and dialog changes happen
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The adapter can hold items that are not Preferences, so the position is looked up by key
	 * each time.
	 */
	static int position(Wizard w, String key) {
		idle();
		ListView lv = w.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) lv.getAdapter().getItem(i)).getKey()))
				return i;
		throw new AssertionError("no " + key);
	}

	static void click(Wizard w, String key) {
		w.getListView().performItemClick(null, position(w, key), 0);
		idle();
	}

	static String title(Wizard w) {
		return ((TextView) w.findViewById(R.id.textViewPreferenceTitle)).getText().toString();
	}

	static String state(Wizard w) {
		TextView state = (TextView) w.findViewById(R.id.textViewPreferenceState);
		// A hidden state view reads as "", the same as an empty one.
		return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
	}

	static AlertDialog ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return d;
	}

	@Test
	public void wizardStackGoesOnBackAndBackTo() {
		Wizard w = Robolectric.buildActivity(Wizard.class).setup().get();
		assertEquals("一", title(w));
		assertEquals("", state(w));
		click(w, "go");
		assertEquals("二", title(w));
		assertEquals("去一/", state(w)); // a plain item records its title
		click(w, "text");
		((EditTextPreference) w.findPreference("text")).getEditText().setText("甲");
		ok((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("text=甲", w.got);
		assertEquals("二", title(w)); // no next step: it stays
		assertEquals("去一/甲/", state(w)); // a typed item records its value
		PreferenceScreen second = w.getPreferenceScreen();
		click(w, "go");
		assertEquals("三", title(w));
		assertEquals("去一/去二/", state(w));

		w.onBackPressed();
		// Back restores the very same screen object rather than rebuilding it, so its recorded
		// state survives.
		assertSame(second, w.getPreferenceScreen());
		assertEquals("二", title(w));
		assertEquals("去一/去二/", state(w));
		click(w, "go");
		// Going back to a step on the stack pops everything above it and rebuilds that step.
		w.backTo(w.second);
		assertEquals(2, w.mStackItems.size());
		assertEquals("二", title(w));
		assertEquals("去一/", state(w)); // rebuilt: its choice is gone
		w.backTo(w.third); // not on the stack: from the start again
		assertEquals(1, w.mStackItems.size());
		assertEquals("一", title(w));
		assertEquals("", state(w));
		w.onBackPressed();
		assertTrue(w.isFinishing());
	}

	@Test
	public void passwordMismatchKeepsTheDialogAndPhotosShow() {
		Wizard w = Robolectric.buildActivity(Wizard.class).setup().get();
		click(w, "Password");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText pass = (EditText) d.findViewById(R.id.editTextPassword), again = (EditText) d.findViewById(R.id.editTextPasswordAgain);
		// An empty password is refused with an error on the field.
		ok(d);
		assertEquals("密码不能为空！", pass.getError().toString());
		pass.setText("abc");
		again.setText("abd");
		// A mismatch keeps the dialog open and the step is not told.
		assertTrue(ok(d).getWindow().getDecorView().isAttachedToWindow());
		assertNull(w.got);
		again.setText("abc");
		assertFalse(ok(d).getWindow().getDecorView().isAttachedToWindow());
		assertEquals("Password=******", w.got); // the step gets the password, the screen only stars
		assertEquals("abc", ((PasswordPreference) w.findPreference("Password")).getPassword());
		assertEquals("******/", state(w));
		assertEquals("请点击修改密码", w.findPreference("Password").getTitle());

		ListView lv = w.getListView();
		ViewGroup photo = (ViewGroup) lv.getAdapter().getView(position(w, "photo"), null, lv);
		ImageView image = (ImageView) photo.getChildAt(photo.getChildCount() - 1);
		assertEquals(0xFF123456, ((ColorDrawable) image.getDrawable()).getColor()); // set before it was shown
		image.performClick();
		// Clicking the photo shows a popup holding the same drawable.
		ImageView big = (ImageView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertSame(image.getDrawable(), big.getDrawable());
		ViewGroup plain = (ViewGroup) lv.getAdapter().getView(position(w, "plain"), null, lv);
		image = (ImageView) plain.getChildAt(plain.getChildCount() - 1);
		// Without its own image the preference shows the default picture and takes no clicks on
		// the image.
		assertEquals(w.getDrawable(R.drawable.icon_my_defpic).getConstantState(), image.getDrawable().getConstantState());
		assertFalse(image.hasOnClickListeners());
		click(w, "photo");
		assertEquals("photo=photo", w.got);
	}

	@Test
	public void areaSpinnersFollowTheServersAreas() throws Exception {
		AppDriver.startServer();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(a);
		Spinner province = new Spinner(a), city = new Spinner(a), county = new Spinner(a);
		root.addView(province);
		root.addView(city);
		root.addView(county);
		a.setContentView(root);
		// Each adapter is given the spinner it fills. The last one gets null, as nothing follows
		// it.
		AreaAdapter pa = new AreaAdapter(a, city), ca = new AreaAdapter(a, county), da = new AreaAdapter(a, null);
		pa.AddItem(0, "请选择");
		pa.AddItem(320000, "江苏省");
		pa.AddItem(330000, "浙江省");
		province.setAdapter(pa);
		city.setAdapter(ca);
		county.setAdapter(da);
		province.setOnItemSelectedListener(pa);
		city.setOnItemSelectedListener(ca);
		province.setSelection(1);
		// Choosing a province loads its cities, and then the districts of the first city.
		AppDriver.waitFor("南京's districts", () -> da.getCount() > 0);
		assertEquals("[南京市, 无锡市, 苏州市]", ca.m_NameArray.toString());
		assertEquals("[320100, 320200, 320500]", ca.m_IDArray.toString());
		assertEquals("[玄武区, 秦淮区, 建邺区, 鼓楼区]", da.m_NameArray.toString());
		province.setSelection(2); // the first city again: its districts follow
		AppDriver.waitFor("杭州's districts", () -> "上城区".equals(da.GetName(0)));
		assertEquals("杭州市", city.getSelectedItem());
		city.setSelection(1);
		AppDriver.waitFor("宁波's districts", () -> "海曙区".equals(da.GetName(0)));

		// Offline, the refused load shows a toast and empties the city spinner.
		AppDriver.setOnline(false);
		province.setSelection(1);
		AppDriver.waitForToast("网络异常，请连接网络！");
		assertEquals(0, city.getCount()); // emptied, and the spinner knows
	}

	@Test
	public void progressBarFollowsTheProgress() {
		ProgressDrawable pd = new ProgressDrawable();
		pd.setProgress(40);
		Bitmap b = Bitmap.createBitmap(200, 10, Bitmap.Config.ARGB_8888);
		pd.draw(new Canvas(b));
		// At width 200, 40 % reaches column 80, so column 70 is drawn and column 90 stays clear.
		// Red falls as the bar fills: 255 × (1 − 0.4) = 153 = 0x99.
		assertEquals(0xFF99FF00, b.getPixel(70, 5)); // 40 %: from yellow towards green
		assertEquals(0, b.getPixel(90, 5));
		// 50 of 50 is full progress, which is pure green at the last column.
		pd.setMax(50);
		pd.setProgress(50);
		pd.draw(new Canvas(b));
		assertEquals(0xFF00FF00, b.getPixel(199, 5));
	}

	@Test
	public void progressWindowsEachCloseWithTheirBusiness() {
		CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
		Dialog[] dialogs = new Dialog[2];
		// Each window waits on its own latch, so releasing one must close only that window.
		for (CountDownLatch latch : Arrays.asList(first, second)) {
			WidgetFunctions.ShowProgress("请稍候", () -> {
				try {
					latch.await();
				} catch (InterruptedException e) {
				}
			}, null);
			idle();
			dialogs[latch == first ? 0 : 1] = ShadowDialog.getLatestDialog();
		}
		first.countDown();
		AppDriver.waitFor("the first closed", () -> !dialogs[0].isShowing());
		assertTrue(dialogs[1].isShowing());
		second.countDown();
		AppDriver.waitFor("the second closed", () -> !dialogs[1].isShowing());
		assertNull(WidgetFunctions.GetPhoneNum()); // a SIM without a stored number
	}

	@Test
	public void categoryLeftEmptyFallsBackToAll() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout categories = new LinearLayout(a);
		ListView list = new ListView(a);
		a.setContentView(list);
		ObjectListAdapter adapter = new ObjectListAdapter(a, null);
		adapter.setCategoryFilter(new ObjectListAdapter.CategoryFilter() {
			public ViewGroup getCategoryContainer() { return categories; }
			// The category is the first character of the item's text.
			public String getCategory(Object data) { return data.toString().substring(0, 1); }
			public View getCategoryView(String category) { return WidgetFunctions.CreateCategoryView(a, category); }
		});
		list.setAdapter(adapter);
		adapter.setObjects(Arrays.asList("数1", "语1"));
		idle();
		adapter.setCurrentCategory("数");
		idle();
		assertEquals(1, list.getCount());
		// No item is left in "数", so the filter falls back to 全部 and shows every item.
		adapter.setObjects(Arrays.asList("语1", "语2"));
		idle();
		assertEquals("全部", adapter.getCurrentCategory());
		assertEquals(2, list.getCount());
	}
}
