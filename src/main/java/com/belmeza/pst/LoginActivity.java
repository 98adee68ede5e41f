/*
 * Runs the login screen: onCreate binds the widgets and calls ReadLoginFile, which restores
 * remembered credentials into the fields and can trigger login automatically. A login click
 * disables the widgets and starts LoginThread, which either sends the user name and password to
 * the server ("Login") and passes the reply to DoLogin, or, when offline, compares the fields
 * against the remembered values. DoLogin resolves a role (asking with a dialog unless exactly one
 * is returned) and calls StartMain, which opens MainActivity, writes data.ini and dataserver.ini,
 * and finishes this activity. The shared mUIEnabled flag and mUIEnableChanger toggle the widgets
 * from both the UI thread and LoginThread.
 */
package com.belmeza.pst;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.ServerCommunicate;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.mainframe.MainActivity;
import com.belmeza.pstobjects.PSTParent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.bson.types.ObjectId;

public class LoginActivity extends Activity {
	EditText mEditUserName;
	EditText mEditPassword;
	Button mButtonLogin;
	Button mButtonRegister;
	CheckBox mCheckRemember;
	CheckBox mCheckAutoLogin;
	String mLastLoginUserName;
	String mLastLoginPassword;
	/**
	 * Kept as a short because it is written as a short to both files and to the "AOID" extra.
	 */
	short mLastLoginAOID;
	ObjectId mLastLoginID;
	boolean mUIEnabled = true;
	/**
	 * Applies mUIEnabled to every input widget, so it must run on the UI thread: background code
	 * posts it to GeneralApplication.Handler, while UI-thread code calls run() directly.
	 */
	Runnable mUIEnableChanger = new Runnable()
	{
		@Override
		public void run() {
			mButtonLogin.setEnabled(mUIEnabled);
			mButtonRegister.setEnabled(mUIEnabled);
			mCheckRemember.setEnabled(mUIEnabled);
			mCheckAutoLogin.setEnabled(mUIEnabled);
			mEditPassword.setEnabled(mUIEnabled);
			mEditUserName.setEnabled(mUIEnabled);
		}
	};
	final String getUserName()	{return mEditUserName.getText().toString();}
	final String getPassword()	{return mEditPassword.getText().toString();}
	final boolean isRemember()	{return mCheckRemember.isChecked();}
	final boolean isAutoLogin()	{return mCheckAutoLogin.isChecked();}
	String getMD5(String src)
	{
		try {
	        MessageDigest MD5 = MessageDigest.getInstance("MD5");
	        return MD5.digest(src.getBytes()).toString();
		} catch (NoSuchAlgorithmException e) {
			return src;
		}
	}
	View.OnClickListener mLoginClicker = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Disabling before the thread starts keeps a second click from launching another
			// LoginThread while one is running.
			mUIEnabled = false;
			mUIEnableChanger.run();
			new LoginThread().start();
		}
	};
	/**
	 * Runs on LoginThread when there is no connection; succeeds only if "remember" is checked and
	 * both fields equal the values loaded from data.ini, then reuses the stored AOID and ID.
	 */
	void LoginWithoutNetwork()
	{
		if (!isRemember()) WidgetFunctions.ShowToast("无法登录，请连接网络！");
		else if (getUserName().equals(mLastLoginUserName) &&
				getPassword().equals(mLastLoginPassword))
			StartMain(mLastLoginAOID, mLastLoginID);
		else
			WidgetFunctions.ShowToast("用户名或密码错误！");
	}
	class LoginThread extends Thread {
		@Override
		public void run()
		{
	    	if (WidgetFunctions.isConnectingToInternet())
	    	{
				AODeliver Request = new AODeliver();
				AOList Result = new AOList();
				// Any exception from either field check aborts the login and re-enables the
				// widgets.
				try {
					WidgetFunctions.CheckEdit(mEditUserName, "用户名", 0);
					WidgetFunctions.CheckEdit(mEditPassword, "密码", 0);
				} catch (Exception e) {
					mUIEnabled = true;
					GeneralApplication.Handler.post(mUIEnableChanger);
					return;
				}
				Request.AddString(getUserName());
				Request.AddString(getPassword());
				// On success the first element of Result is treated as the login reply; on failure
				// only the widgets are re-enabled here.
				if (GeneralApplication.Request("Login", Request, Result))
					DoLogin((AODeliver) Result.get(0));
				else
				{
					mUIEnabled = true;
					GeneralApplication.Handler.post(mUIEnableChanger);
				}
			}
			else
			{
				LoginWithoutNetwork();
				// Re-enabled whatever LoginWithoutNetwork decided; on success StartMain has
				// already finished the activity.
				mUIEnabled = true;
				GeneralApplication.Handler.post(mUIEnableChanger);
			}
		}
	};
	View.OnClickListener mRegisterClicker = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			Intent Register = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivity(Register);
		}
	};
	/**
	 * Stores the reply's token, then treats names and integers as parallel lists: role i is shown
	 * as RoleNames[i] and opens with RoleAOIDs[i].
	 */
	void DoLogin(AODeliver LoginResult)
	{
		AODeliver.setPublicToken(LoginResult.getToken());
		final ObjectId AccountID = LoginResult.getID();
		final ArrayList<String> RoleNames = LoginResult.getNames();
		final ArrayList<Integer> RoleAOIDs = LoginResult.getIntegers();
		// Any count other than one, including zero, takes the dialog branch; with zero roles the
		// dialog has no items and only cancel is possible.
		if (RoleNames.size() != 1)
		{
			final String[] Roles = new String[RoleNames.size()];
			for (int i = 0; i < RoleNames.size(); i++)
				Roles[i] = RoleNames.get(i);
			// DoLogin runs on LoginThread: the dialog is built and shown on the UI thread
			GeneralApplication.Handler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder ad = new AlertDialog.Builder(LoginActivity.this);
				    ad.setTitle("您在系统中拥有多个身份，请选择您的身份：");
				    ad.setItems(Roles, new DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog, int which) {
				      	  StartMain(RoleAOIDs.get(which).intValue(), AccountID);
				        }
				    });
				    // Cancelling the role choice runs on the UI thread, so the changer is called
				    // directly to unlock the form.
				    ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    	@Override
				    	public void onCancel(DialogInterface dialog) {
				    		mUIEnabled = true;
				    		mUIEnableChanger.run();
				    	}
				    });
				    ad.show();
				}
			});
		}
		else
			StartMain(RoleAOIDs.get(0).intValue(), AccountID);
	}
	protected void StartMain(int PersonAOID, ObjectId PersonID)
	{
		// The last AOID and ID are recorded first because WriteLoginFile and WriteDataFile read
		// them afterwards.
		mLastLoginAOID = (short)PersonAOID;
		mLastLoginID = PersonID;
		final Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
		mainIntent.putExtra("AOID", mLastLoginAOID);
		mainIntent.putExtra("ID", mLastLoginID.toString());
		WidgetFunctions.ShowParentTips = (PersonAOID == AutomaticObject.GetAOID(PSTParent.class));
		MainActivity.setStudentChanged();
		startActivity(mainIntent);
        WriteLoginFile();
		WriteDataFile(mLastLoginAOID, mLastLoginID);
		((PSTApplication)getApplication()).LastLoginChange(mLastLoginID);
	    // Finishing removes the login screen, so pressing back in MainActivity does not return
	    // here.
	    finish();
	}
    /**
     * Writes object ID, token, then AOID, regardless of the "remember" box; I/O errors are ignored
     * and may leave a partial file.
     */
    private void WriteDataFile(Short PersonAOID, ObjectId PersonID) {
		final String FileName = getFilesDir() + "/dataserver.ini";
        File DataFile = new File(FileName);
        try {
	        DataOutputStream dos = new DataOutputStream(new FileOutputStream(DataFile));
	        AOFactory.WriteObjectID(dos, PersonID);
	        dos.writeUTF(AODeliver.PublicToken);
	        dos.writeShort(PersonAOID);
	        dos.close();
        } catch (IOException e) { }
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
        setTitle(R.string.title_activity_login);
        ServerCommunicate.resetServerMap();
        WidgetFunctions.Topshow = true;
		mEditUserName = (EditText)findViewById(R.id.editTextLoginUserName);
		mEditPassword = (EditText)findViewById(R.id.editTextLoginPassword);
		
		mButtonLogin = (Button)findViewById(R.id.buttonLoginLogin);
		mButtonLogin.setOnClickListener(mLoginClicker);
		
		mButtonRegister = (Button)findViewById(R.id.buttonLoginRegister);
		mButtonRegister.setOnClickListener(mRegisterClicker);
		
		mCheckRemember = (CheckBox)findViewById(R.id.checkBoxLoginRemember);
		mCheckAutoLogin = (CheckBox)findViewById(R.id.checkBoxLoginAutoLogin);
		// Must come after all widgets are bound, since it sets both checkboxes and may call the
		// login listener.
		ReadLoginFile();
	}
	/**
	 * The "remember" box is checked exactly when data.ini exists; fields are read in the order
	 * WriteLoginFile writes them: user name, auto-login flag, password, AOID, object ID, token. A
	 * read error shows a toast and deletes the file, so the next start shows unchecked boxes.
	 */
	void ReadLoginFile()
	{
		final String FileName = getFilesDir() + "/data.ini";
        File DataFile = new File(FileName);
        mCheckRemember.setChecked(DataFile.exists());
        if (isRemember())
        	if (DataFile.exists())
	            try (DataInputStream dis = new DataInputStream(new FileInputStream(DataFile))) {
		            mLastLoginUserName = dis.readUTF();
		            mCheckAutoLogin.setChecked(dis.readBoolean());
		            mLastLoginPassword = ReadPassword(dis);
		            mLastLoginAOID = dis.readShort();
		            mLastLoginID = AOFactory.ReadObjectID(dis);
		            AODeliver.setPublicToken(dis.readUTF());
		    		dis.close();
	        		mEditUserName.setText(mLastLoginUserName);
	        		mEditPassword.setText(mLastLoginPassword);
	            	// The listener ignores its View argument, so passing null is enough to start
	            	// the same login path as a click.
	            	if (isAutoLogin()) mLoginClicker.onClick(null);
				} catch (IOException e) { 
					WidgetFunctions.ShowToast("本地文件异常！");
					DataFile.delete();
				}
	}
	void WriteLoginFile()
	{
		final String FileName = getFilesDir() + "/data.ini";
        File DataFile = new File(FileName);
        // With "remember" unchecked the file is deleted, so the next ReadLoginFile starts with
        // empty fields and "remember" unchecked.
        if (isRemember())
        	try {
		        DataOutputStream dos = new DataOutputStream(new FileOutputStream(DataFile));
		        dos.writeUTF(getUserName());
		        dos.writeBoolean(isAutoLogin());
		        WritePassword(dos, getPassword());
		        dos.writeShort(mLastLoginAOID);
		        AOFactory.WriteObjectID(dos, mLastLoginID);
		        dos.writeUTF(AODeliver.PublicToken);
		        dos.close();
            } catch (IOException e) {
				WidgetFunctions.ShowToast("本地文件异常！");
				DataFile.delete();
            }
        else if (DataFile.exists()) DataFile.delete();
	}
    /**
     * Writes the character count, then each character minus its index as an int: "abc" (97, 98,
     * 99) is stored as 3, 97, 97, 97.
     */
    private void WritePassword(DataOutputStream dos, String s) throws IOException {
        char[] sc = s.toCharArray();
        dos.writeInt(sc.length);
        for (int i = 0; i < sc.length; i++)
        {
        	int Temp = sc[i];
        	Temp -= i;
        	dos.writeInt(Temp);
        }
	}
	/**
	 * Reverses WritePassword by adding each index back: 97, 97, 97 at indexes 0, 1, 2 become 97,
	 * 98, 99, i.e. "abc".
	 */
	private String ReadPassword(DataInputStream dis) throws IOException {
        char[] sc = new char[dis.readInt()];
        for (int i = 0; i < sc.length; i++)
        {
        	int Temp = dis.readInt();
        	Temp += i;
        	sc[i] = (char)Temp;
        }
		return new String(sc);
	}
	
}
