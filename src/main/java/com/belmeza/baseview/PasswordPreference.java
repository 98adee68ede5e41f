/*
 * Password preference whose dialog asks for the password twice and closes on OK only when both
 * entries pass WidgetFunctions.CheckEdit and match. onPrepareDialogBuilder inflates the two-field
 * view each time the dialog is built and attaches the OK and cancel listeners. The OK listener
 * stores the first entry and forwards the click, and onDialogClosed then hands the stored value to
 * the change listener.
 */
package com.belmeza.baseview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.belmeza.pst.R;

public class PasswordPreference extends android.preference.DialogPreference{
	/**
	 * Wraps the text so that a change listener, or anything printing the value, sees the mask
	 * rather than the password; getPassword returns the real text.
	 */
	private static class Password {
		String Text;
		
		@Override
		public String toString(){
			return "******";
		}
		
		void set(String text){
			Text = text;
		}
		String get(){
			return Text;
		}
	}
	private Password mPassword = new Password();
	public String getPassword(){
		return mPassword.get();
	}
	
	private View mViewPassword;
	private DialogInterface.OnClickListener mOKClicker = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try{
				final EditText EditPass = (EditText)mViewPassword.findViewById(R.id.editTextPassword);
				final EditText EditAgain = (EditText)mViewPassword.findViewById(R.id.editTextPasswordAgain);
				mPassword.set(WidgetFunctions.CheckEdit(EditPass, "密码", 0));
				final String pass = WidgetFunctions.CheckEdit(EditAgain, "密码", 0);
				if(!mPassword.get().equals(pass))
					throw new Exception("两次输入的密码必须一致！");
				
				setTitle("请点击修改密码");
				WidgetFunctions.setDialogShowingState(dialog,true);//允许关闭对话框
				// Forwarding to DialogPreference.onClick records the pressed button, which is what
				// makes onDialogClosed report true; the cancel listener does not forward, so
				// cancel yields false.
				PasswordPreference.this.onClick(dialog,which);
			}catch(Exception e){
				WidgetFunctions.setDialogShowingState(dialog,false);//不允许关闭对话框
			}
		}		
	};
	private DialogInterface.OnClickListener mCancelClicker = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			WidgetFunctions.setDialogShowingState(dialog,true);//允许关闭对话框
		}		
	};
	
	public PasswordPreference(Context context) {		
		super(context, null);
		setTitle("请点击输入密码");
		setKey("Password");
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder){
		super.onPrepareDialogBuilder(builder);
		// A fresh view per dialog build means mViewPassword always points at the fields of the
		// dialog currently shown, which the OK listener reads.
		mViewPassword = View.inflate(getContext(), R.layout.view_user_password, null);
		builder.setView(mViewPassword);
		builder.setTitle("请输入密码：");
        
        builder.setPositiveButton("确定", mOKClicker);
        builder.setNegativeButton("取消", mCancelClicker);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult){
		super.onDialogClosed(positiveResult);
		if(positiveResult){
			// Passes the Password wrapper rather than a String, so a listener calling
			// newValue.toString() gets the mask.
			callChangeListener(mPassword);
		}
	}
	
	
}
