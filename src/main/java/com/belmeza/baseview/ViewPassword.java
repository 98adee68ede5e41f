/*
 * Compound view that inflates the two-field password layout into itself, exposes both entries and,
 * on request, checks them and appends the password to an AODeliver.
 */
package com.belmeza.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.pst.R;

/**
 * View holding a password field and its repeat; the user types both.
 */
public class ViewPassword  extends FrameLayout{
	EditText m_EditPassword;
	EditText m_EditPasswordAgain;
	/**
	 * Both constructors inflate the same layout and look up the same two fields, so the getters
	 * behave alike whichever constructor built the view.
	 */
	public ViewPassword(Context context) {
		super(context);
		
		final RelativeLayout rl = (RelativeLayout)inflate(context, R.layout.view_user_password, null);
		addView(rl);
		
		m_EditPassword = (EditText)findViewById(R.id.editTextPassword);
		m_EditPasswordAgain = (EditText)findViewById(R.id.editTextPasswordAgain);
	}
    
	public ViewPassword(Context context, AttributeSet attrs)  {	    
		super(context, attrs);
		
		final RelativeLayout rl = (RelativeLayout)inflate(context, R.layout.view_user_password, null);
		addView(rl);
		
		m_EditPassword = (EditText)findViewById(R.id.editTextPassword);
		m_EditPasswordAgain = (EditText)findViewById(R.id.editTextPasswordAgain);
	}
	
	public String getPassword(){
		return m_EditPassword.getText().toString();
	}
	public String getPasswordAgain(){
		return m_EditPasswordAgain.getText().toString();
	}
	
	/**
	 * Returns false without touching Deliver when either CheckEdit call throws or the entries
	 * differ. A mismatch also clears both fields, focuses the first and shows an error on it. Only
	 * on a match is the first field's text added to Deliver.
	 */
	public boolean AddDataToAODeliver(AODeliver Deliver) throws Exception{
		try{
			WidgetFunctions.CheckEdit(m_EditPassword, "密码", 0);
			WidgetFunctions.CheckEdit(m_EditPasswordAgain, "重复密码", 0);
			
			if(!m_EditPassword.getText().toString().equals(m_EditPasswordAgain.getText().toString())){
				m_EditPassword.setText("");
				m_EditPasswordAgain.setText("");
				
				m_EditPassword.requestFocus();
				m_EditPassword.setError("两次输入的密码不同，请重新输入！");
				
				return false;
			}
		}
		catch(Exception e){
			return false;
		}
		
		Deliver.AddString(getPassword());
		return true;
	}
	
}
