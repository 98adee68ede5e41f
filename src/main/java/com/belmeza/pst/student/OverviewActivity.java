/*
 * Shows a summary of one student inside a StudentActivity: name, classes, phone, certified and
 * uncertified parents, an average rating and, for certified parents only, the online state.
 * resetOverview fills every view and rebuilds CertifiedParents and UncertifiedParents.
 * UncertifiedClicker turns UncertifiedParents into a checklist dialog, sends the checked parents
 * to the server, and on success calls resetOverview again. Online state is polled by a loop.
 * onResume starts a StudentStateUpdater with UpdateUI as its callback, and UpdateUI reschedules
 * itself through GeneralApplication.Handler. The shared mRefreshFreq field, changed by onPause and
 * onDestroy, decides whether the loop continues.
 */
package com.belmeza.pst.student;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseview.DateFunctions;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.PSTService;
import com.belmeza.pst.R;
import com.belmeza.pst.mainframe.MainActivity;
import com.belmeza.pst.options.SMSBindActivity;
import com.belmeza.pst.options.StudentSetupActivity;
import com.belmeza.pstobjects.PSTClass;
import com.belmeza.pstobjects.PSTEncourage;
import com.belmeza.pstobjects.PSTParent;
import com.belmeza.pstobjects.PSTRelationship;
import com.belmeza.pstobjects.PSTStudent;

import java.util.ArrayList;

public class OverviewActivity extends Activity {

	TextView m_TextInfos;
	TextView m_TextClasses;
	TextView m_TextCertified;
	TextView m_TextUncertified;
	Button m_ButtonLocation;
	Button m_ButtonReset;
	ImageView mImagePhoto;
	ImageView mImageOnlineState;
	TextView mTextState;

	RatingBar m_ratingbar;
	/**
	 * True only when the current user is a parent who is in the student's certified set. It gates
	 * the setup buttons, the uncertified-parent dialog and online-state polling.
	 */
	boolean mCertifiedParent;

	/**
	 * Cached by resetOverview. The click handlers and UpdateUI use it, so it must be set before
	 * any of them run.
	 */
	PSTStudent mStudent;
	
	PSTStudent getStudent()
	{
		// Works only when this activity is embedded under a StudentActivity. Any other parent
		// makes the cast throw ClassCastException.
		return ((StudentActivity)getParent()).student;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_overview);

		resetOverview();
	}

	/**
	 * Rebuilt on each resetOverview. The dialog maps its item index i to
	 * UncertifiedParents.get(i), so this list must not change between showing the dialog and
	 * confirming it.
	 */
	ArrayList<PSTParent> CertifiedParents = new ArrayList<PSTParent>();
	ArrayList<PSTParent> UncertifiedParents = new ArrayList<PSTParent>();
	
	void resetOverview()
	{
		mImagePhoto = (ImageView) findViewById(R.id.imageViewOverviewPhoto);
		
		mStudent = getStudent();
		
		// Membership in the certified set is checked with contains, so it depends on how the user
		// object compares to the stored persons.
		mCertifiedParent = PSTApplication.User instanceof PSTParent && mStudent.getCertifiedPerson().contains(PSTApplication.User);
		
		m_TextInfos = (TextView) findViewById(R.id.textViewOverviewInfos);

		String stuInfo;
		// A parent sees the label of their own relationship to the student before the name. Any
		// other user sees a generic name label.
		if (PSTApplication.User instanceof PSTParent)
			stuInfo = PSTApplication.User.findRelationship(mStudent.getName()).getName() + "：" + mStudent.getName() + "\n用户名：" + mStudent.getUserName();
		else
			stuInfo = "姓名：" + mStudent.getName() + "\n用户名：" + mStudent.getUserName();

		m_TextInfos.setText(stuInfo);

		TextView TextViewClasses = ((TextView) findViewById(R.id.textViewOverviewClasses));
		String classes = "所在班级：";
		// Each class goes on its own indented line under the heading.
		for (AutomaticObject ao : mStudent.getClasses())
		{
			PSTClass c = (PSTClass) ao;
			classes += "\n    " + c.getFullName();
		}
		TextViewClasses.setText(classes);
		
		TextView textViewPhoneNum = ((TextView) findViewById(R.id.textViewOverviewPhoneNum));
		String PhoneNum = mStudent.getPhoneNum();

		// Only a number of exactly 11 characters is treated as usable. Null or any other length,
		// such as 8 characters, shows the unknown text and gets no call link.
		if (PhoneNum == null || PhoneNum.length() != 11)
		{
			PhoneNum = "未知！";
		}
		else
		{
			// This is a reference comparison, so a student viewing their own profile gets plain
			// text with no call link.
			if (PSTApplication.User != mStudent)
			{
				PhoneNum += "（点击拨打）";
				textViewPhoneNum.setText("电话号码：" + PhoneNum);

				textViewPhoneNum.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				textViewPhoneNum.setTextColor(Color.BLUE);
				textViewPhoneNum.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v)
					{
						// Reads the number again at click time rather than using PhoneNum, which
						// by now carries the click-hint suffix. ACTION_CALL dials straight away
						// instead of opening the dialer.
						Intent i2 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getStudent().getPhoneNum()));
						startActivity(i2);
					}
				});

			}
		}

		// Sets the label for all three cases: unknown, the student's own number, or the number
		// with the click hint.
		textViewPhoneNum.setText("电话号码：" + PhoneNum);

		String Certified = "";
		String UnCertified = "";
		m_TextCertified = (TextView) findViewById(R.id.TextViewOverviewCertified);
		m_TextUncertified = (TextView) findViewById(R.id.TextViewOverviewUncertified);

		CertifiedParents.clear();
		UncertifiedParents.clear();
				
		// Only relationships whose person is a PSTParent are listed. Each one lands in exactly one
		// of the two lists, depending on membership in the certified set.
		for (AutomaticObject ao : mStudent.getRelationships())
		{
			PSTRelationship relationship = (PSTRelationship) ao;
			if (!(relationship.getPerson() instanceof PSTParent))
				continue;

			if (mStudent.getCertifiedPerson().contains(relationship.getPerson()))
			{
				Certified += "   " + relationship.getPerson().getName() + "（" + relationship.getName() + "）";
				if (relationship.getPerson() instanceof PSTParent)
					CertifiedParents.add((PSTParent) relationship.getPerson());
			}
			else
			{
				UnCertified += "   " + relationship.getPerson().getName() + "（" + relationship.getName() + "）";
				UncertifiedParents.add((PSTParent) relationship.getPerson());
			}
		}

		// With no certified parent, the fallback text shows instead of an empty list.
		m_TextCertified.setText("已通过验证的家长：\n" + (Certified.length() > 0 ? Certified : "未通过验证，不可获取！"));
		if (UnCertified.length() > 0)
		{
			m_TextUncertified.setVisibility(View.VISIBLE);
			m_TextUncertified.setText("未通过验证的家长：（点击可进行授权）\n" + UnCertified);
		}
		else
			m_TextUncertified.setVisibility(View.GONE);
		
		// The dialog listener is attached only for a certified parent or the student themself.
		// Other viewers see the list without a click action.
		if (mCertifiedParent || PSTApplication.User == mStudent)
		{
			m_TextUncertified.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			m_TextUncertified.setOnClickListener(UncertifiedClicker);
		}
		
		mImageOnlineState = ((ImageView) findViewById(R.id.imageViewOverviewState));
		mTextState = ((TextView) findViewById(R.id.textViewOverviewState));
		m_ButtonLocation = (Button) findViewById(R.id.buttonOverviewLocation);
		
		findViewById(R.id.buttonOverviewLocation).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				((MainActivity) getParent().getParent()).tabHost.setCurrentTabByTag("位置");
			}
		});

		findViewById(R.id.buttonOverviewSMSSetup).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(OverviewActivity.this, SMSBindActivity.class);
				intent.putExtra("StudentID", mStudent.getID().toString());
				startActivity(intent);
			}
		});

		// The SMS, student and app setup entries, each a button with its label, are shown only to
		// a certified parent.
		findViewById(R.id.buttonOverviewSMSSetup).setVisibility(mCertifiedParent ? View.VISIBLE : View.GONE);
		findViewById(R.id.textViewOverviewSMSSetup).setVisibility(mCertifiedParent ? View.VISIBLE : View.GONE);
		
		
		findViewById(R.id.buttonOverviewStudentSetup).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(OverviewActivity.this, StudentSetupActivity.class);
				intent.putExtra("StudentID", mStudent.getID().toString());
				startActivity(intent);
			}
		});

		findViewById(R.id.buttonOverviewStudentSetup).setVisibility(mCertifiedParent ? View.VISIBLE : View.GONE);
		findViewById(R.id.textViewOverviewStudentSetup).setVisibility(mCertifiedParent ? View.VISIBLE : View.GONE);

		findViewById(R.id.buttonOverviewAppSetup).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(OverviewActivity.this, AppManagerActivity.class);
				intent.putExtra("StudentID", mStudent.getID().toString());
				startActivity(intent);
			}
		});

		findViewById(R.id.buttonOverviewAppSetup).setVisibility(mCertifiedParent ? View.VISIBLE : View.GONE);
		findViewById(R.id.textViewOverviewAppSetup).setVisibility(mCertifiedParent ? View.VISIBLE : View.GONE);
		
	}
	
	/**
	 * Averages the stars of all encouragements received. For example, stars 4, 5 and 3 give 12 / 3
	 * = 4.0. With no encouragements the bar shows 5.
	 */
	private void computeRating()
	{
		m_ratingbar = (RatingBar) findViewById(R.id.ratingBarOverview);
		
		if (!mStudent.getEncouragesIn().isEmpty())
		{
			float star = 0;
			for (AutomaticObject ao : mStudent.getEncouragesIn())
			{
				star +=((PSTEncourage)ao).getStar();
			}
			star /= mStudent.getEncouragesIn().size();
			m_ratingbar.setRating(star);
		}
		else
		{
			m_ratingbar.setRating(5);
		}
	}

	View.OnClickListener UncertifiedClicker = new OnClickListener() {
		// Rebuilt on each click and shared with the two dialog listeners below. Index i refers to
		// the same parent in both arrays and in UncertifiedParents.
		String[] items;
		boolean[] itemChecks;
		
		DialogInterface.OnMultiChoiceClickListener SelectParentsClicker = new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked)
			{
				itemChecks[which] = isChecked;
			}
		};
		
		DialogInterface.OnClickListener CertifyParentsClicker = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The request carries the student's ID plus the ID of each checked parent.
				AODeliver Request = new AODeliver();
				Request.setID(getStudent().getID());
				String msg = "";
				for(int i = 0;i < items.length;i ++)
				{
					if (itemChecks[i])
					{
						Request.AddID(UncertifiedParents.get(i).getID());
						// The separator goes before every name but the first. An empty msg
						// therefore means nothing was checked.
						if (msg.length() > 0)
							msg += "、";
						msg += UncertifiedParents.get(i).getName();
					}
				}
				
				if (msg.length() < 1)
				{
					WidgetFunctions.ShowToast("请至少选择一个要进行授权的家长！");
					return;
				}
				
				// For example, with two parents checked, msg is their names joined by the
				// separator, with the completion prefix in front.
				msg = "验证完成，现在 " + msg;

				AOList Result = new AOList();
				// The local state changes only when the request reports success. On failure this
				// handler shows nothing and the overview stays as it was.
				if (GeneralApplication.Request("CertifyParents", Request, Result))
				{
					WidgetFunctions.ShowToast(msg + "已经可以查看 " + getStudent().getName() + " 的相关信息了！");
					// Objects returned by the server are appended to the current user's
					// notifications.
					PSTApplication.User.getNotifications().addAll(Result);
					for(int i = 0;i < items.length;i ++)
						if (itemChecks[i])
							mStudent.getCertifiedPerson().add(UncertifiedParents.get(i));
					// Rebuilding moves the newly certified parents out of the uncertified list and
					// refreshes every view.
					resetOverview();
				}
				
			}
		};

		@Override
		public void onClick(View v)
		{
			// A student may only authorize parents while no parent is certified yet
			if (PSTApplication.User instanceof PSTStudent && !CertifiedParents.isEmpty())
			{
				Toast.makeText(OverviewActivity.this,  "请联系已验证的家长进行授权！", Toast.LENGTH_SHORT).show();
				return;
			}
			// Both arrays are sized to the current uncertified list, with every entry starting
			// unchecked.
			items = new String[UncertifiedParents.size()];
			itemChecks = new boolean[UncertifiedParents.size()];
			for(int i = 0;i < UncertifiedParents.size();i ++)
			{
				items[i] = UncertifiedParents.get(i).getName() + "（" + UncertifiedParents.get(i).getUserName() + "）";
				itemChecks[i] = false;
			}

			// The dialog is built on the context instance that GeneralApplication provides, not on
			// this activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(GeneralApplication.getContextInstance());
			builder.setTitle("请选择要授权的家长：");
			builder.setMultiChoiceItems(items, itemChecks, SelectParentsClicker);
		    builder.setPositiveButton("进行授权", CertifyParentsClicker);
		    builder.setNegativeButton("取消", null);
		    builder.show();
		}
	};

	// Refresh interval in seconds; 0 stops rescheduling, negative stops UI updates
	int mRefreshFreq = 120;
	Runnable UpdateUI = new Runnable()
	{
		@Override
		public void run()
		{
			if (mRefreshFreq < 0)
				return;

			// Reads the last known state for this student from the application-wide map.
			PSTApplication.StudentState state = PSTApplication.StudentStates.get(mStudent);
			if (state == null)
			{
				// With no cached state nothing is rescheduled, so polling stops here until
				// onResume starts it again.
				mTextState.setText("状态未知");
			}
			else
			{
				boolean online = state.getOnline();
				
				mImageOnlineState.setImageResource(online ? android.R.drawable.presence_online : android.R.drawable.presence_offline);
				if (online)
				{
					((TextView) findViewById(R.id.textViewOverviewOnline)).setText("在线");
					((TextView) findViewById(R.id.textViewOverviewState)).setText("剩余电量：" + state.Battery + "%");
				}
				else
				{
					((TextView) findViewById(R.id.textViewOverviewOnline)).setText("离线");
					
					// Offline with a known time: the time elapsed, then the formatted time, then
					// the battery level at disconnect.
					if (state.LastOnlineTime != null)
						((TextView) findViewById(R.id.textViewOverviewState)).setText("最后在线时间：" + DateFunctions.getTimeDiffString(state.LastOnlineTime) + "前\n" + DateFunctions.CHSDateMinuteFormatter.format(state.LastOnlineTime) + "\n离线时剩余电量：" + state.Battery + "%");
					else
						((TextView) findViewById(R.id.textViewOverviewState)).setText("最后在线时间：未知");
				}

				// This closes the polling loop: after mRefreshFreq seconds (120 gives 120000 ms),
				// an updater starts that calls UpdateUI again. A zero value ends the loop. A wait
				// still pending (from before a pause) is dropped first, so one loop runs at a time.
				if (mRefreshFreq > 0)
				{
					GeneralApplication.Handler.removeCallbacksAndMessages(OverviewActivity.this);
					GeneralApplication.Handler.postAtTime(new Runnable() {
						@Override
						public void run()
						{
							// The handler posts this starter rather than UpdateUI itself. The
							// fresh updater is given UpdateUI again as its callback.
							new PSTService.StudentStateUpdater(mStudent, 10, UpdateUI).start();
						};
					}, OverviewActivity.this, SystemClock.uptimeMillis() + mRefreshFreq * 1000);
				}
			}
		}
	};

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A negative value makes any late UpdateUI return before it touches the views.
		if (mCertifiedParent)
			mRefreshFreq = -1;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (mCertifiedParent)
		{
			// Zero lets the next UpdateUI still draw but stops it from rescheduling. A single
			// updater is started with 120 instead of 10.
			mRefreshFreq = 0;
			new PSTService.StudentStateUpdater(mStudent, 120, UpdateUI).start();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Non-certified viewers get no online state at all. Its widgets are hidden instead. Polling
		// stopped by onPause starts again here.
		if (mCertifiedParent)
		{
			// Restores the interval that onPause set to 0, so UpdateUI reschedules again.
			mRefreshFreq = 120;
			new PSTService.StudentStateUpdater(mStudent, 10, UpdateUI).start();
		}
		else
		{
			// INVISIBLE rather than GONE keeps the space of these widgets in the layout.
			mImageOnlineState.setVisibility(View.INVISIBLE);
			mTextState.setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.textViewOverviewOnline)).setVisibility(View.INVISIBLE);
		}

		if (mStudent.getIcon() != null)
			mImagePhoto.setImageDrawable((Drawable) mStudent.getIcon().GetDrawable(0, 0));

		// Recomputed on every resume, so the rating reflects encouragements added while the screen
		// was hidden.
		computeRating();
	}
}
