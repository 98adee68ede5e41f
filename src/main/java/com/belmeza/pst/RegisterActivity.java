package com.belmeza.pst;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.ViewPassword;
import com.belmeza.baseview.WidgetFunctions;

/**
 * 注册新用户：用户名、两次密码、真实姓名、性别、身份和电话
 */
public class RegisterActivity extends Activity {
	EditText mEditUserName;
	ViewPassword mViewPassword;
	EditText mEditTrueName;
	RadioGroup mGroupSex;
	RadioGroup mGroupRole;
	EditText mEditPhoneNum;
	Button mButtonRegister;

	EditText addEdit(LinearLayout form, String hint, int inputType) {
		EditText et = new EditText(this);
		et.setHint(hint);
		et.setInputType(inputType);
		form.addView(et);
		return et;
	}

	RadioGroup addChoices(LinearLayout form, String... choices) {
		RadioGroup group = new RadioGroup(this);
		group.setOrientation(RadioGroup.HORIZONTAL);
		for (String choice : choices) {
			RadioButton rb = new RadioButton(this);
			rb.setText(choice);
			group.addView(rb);
		}
		form.addView(group);
		return group;
	}

	String getChoice(RadioGroup group) {
		View checked = group.findViewById(group.getCheckedRadioButtonId());
		return checked == null ? null : ((RadioButton) checked).getText().toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("注册");
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		mEditUserName = addEdit(form, "用户名", InputType.TYPE_CLASS_TEXT);
		mViewPassword = new ViewPassword(this);
		form.addView(mViewPassword);
		mEditTrueName = addEdit(form, "真实姓名", InputType.TYPE_CLASS_TEXT);
		mGroupSex = addChoices(form, "男", "女");
		mGroupRole = addChoices(form, "家长", "老师");
		mEditPhoneNum = addEdit(form, "手机号码（可不填）", InputType.TYPE_CLASS_PHONE);
		mButtonRegister = new Button(this);
		mButtonRegister.setText("注册");
		mButtonRegister.setOnClickListener(mRegisterClicker);
		form.addView(mButtonRegister);
		ScrollView sv = new ScrollView(this);
		sv.addView(form);
		setContentView(sv);
	}

	View.OnClickListener mRegisterClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final AODeliver Request = new AODeliver();
			try {
				Request.AddName(WidgetFunctions.CheckEdit(mEditUserName, "用户名", 0));
				if (!mViewPassword.AddDataToAODeliver(Request))
					return;
				Request.AddName(WidgetFunctions.CheckEdit(mEditTrueName, "真实姓名", 0));
			} catch (Exception e) {
				return;
			}
			String sex = getChoice(mGroupSex);
			String role = getChoice(mGroupRole);
			if (sex == null || role == null) {
				WidgetFunctions.ShowToast(sex == null ? "请选择性别！" : "请选择身份！");
				return;
			}
			Request.AddName(sex);
			Request.AddName(role);
			Request.AddString(mEditPhoneNum.getText().toString().trim());
			mButtonRegister.setEnabled(false);
			new Thread() {
				@Override
				public void run() {
					final boolean done = GeneralApplication.Request("Register", Request, new AOList());
					GeneralApplication.Handler.post(new Runnable() {
						@Override
						public void run() {
							mButtonRegister.setEnabled(true);
							if (done) {
								WidgetFunctions.ShowToast("注册成功，请用" + Request.getNames().get(0) + "登录！");
								finish();
							}
						}
					});
				}
			}.start();
		}
	};
}
