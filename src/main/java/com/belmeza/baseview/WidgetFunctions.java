/*
 * Static helpers for the screens, centered on a progress pipeline: ShowProgress stores the message
 * in shared static fields and posts a shower to GeneralApplication.Handler, which opens a
 * ProgressDialog, starts a worker thread for the business and schedules a title updater; the
 * worker then posts the follow-up and a dismisser back to the handler. The shared progressDialog
 * field ties these Runnables together: the updater polls while it is non-null and the dismisser
 * clears it. The remaining helpers build dialogs, toasts, tabs, text views and icons, parse and
 * check input, and cache the connectivity manager, phone number and date icons in static fields
 * for the process lifetime.
 */
package com.belmeza.baseview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.belmeza.pst.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * 
 * 一些界面操作的函数～
 *
 */
public class WidgetFunctions
{

	/**
	 * Holds the dialog most recently opened by ProgressDialogShower, or null when none is open.
	 * ProgressDialogChanger keeps rescheduling itself only while this is non-null.
	 */
	private static ProgressDialog progressDialog=null;
	/**
	 * Appended in parentheses to the progress title while it is non-empty. ShowProgress resets it
	 * to empty each time.
	 */
	private static String progressDialogTitleExtra="";
	private static String progressDialogMessage="";

	/**
	 * 是否以Toast方式显示一些常规提示信息
	 */
	public static boolean Topshow = false;
	/**
	 * 是否显示家长端功能提示
	 */
	public static boolean  ShowParentTips =false;
	/**
	 * 常规功能提示
	 */
	static String[] Tips = {
			"在学生概况界面点击[通知设置]按钮，设置好接收学校通知的短信号码，就能及时收录学校的通知和作业信息了！",
			"创建一个学习计划吧，看看能不能按时完成",
			"设定好学习计划的内容和时间，系统能自动帮你规划哦~",
			"学习计划详情界面中红色字体标示的条目就是今天应当完成的内容",
			"长按学习计划就可以删除它，但是只有家长才能删除哦~",
			"让你的家人都来使用校讯Q吧，这样大家就能随时了解孩子的学习状况了",
			"不管是校讯通还是家校通，我都能接收它们的信息~",
			"录入考试成绩，留个档案吧~",
			"在家里做的自我测验也能记录哦~",
			"分享学校通知和作业信息能得到积分哦~",
			"检查好要分享的学校通知和作业信息，可别误传了您的私人短信哦~",
			"故意上传不正确的学校通知和作业信息可是会被删号的哦~",
			"留着您的积分，将来可以兑换礼品或者书籍呢~",
			"在设置界面查看个人信息时可以给自己换张照片",
			"如果有好的意见和建议，别忘了给我们反馈哦~",
	};

	/**
	 * 家长功能的提示
	 */
	static String[] ParentTips = {
			"想要禁止孩子用手机打游戏，就在概况界面点击[应用监控]进行设置",
			"在应用设置界面设置好孩子手机的应用黑名单后，需要大约2分钟才能生效",
			"您知道吗，在校讯Q里可以随时查看学生的位置",
			"设置好报警距离就可以在孩子与您的距离超限时自动提示您",
			"受限于手机定位精度，有时候我也可能会误报，请谅解~",
			"在室外时，定位精度会大大提高，误报也会减少",
			"在鼓励界面多给孩子说些鼓励的话吧~",
			"您鼓励孩子的话对于您的其他家人也是可见的",
			"鼓励孩子时别忘了给他评个星级",
			"如果孩子卸载了校讯Q软件，您这里就会显示他/她的状态是[离线]",
			"如果显示孩子离线，看看他/她的剩余电量，也可能是手机没电了",
			"在设置界面点击管理学生，可以关联或者创建学生账号",
			"关联学生后，需要已经得到授权的家长给您授权才能查看学生信息",
	};

	/**
	 * Role tips shown when ShowParentTips is false.
	 */
	static String[] StudentTips = {
			"在鼓励界面能看到爸爸妈妈爷爷奶奶还有其他亲人对你说的话",
			"看看亲人们鼓励你的话，好好努力学习吧~"};
	
	/**
	 * Runs on the handler thread after the business thread finishes. It dismisses that business's
	 * own dialog, and clears the shared field when no later dialog has replaced it, so
	 * ProgressDialogChanger stops rescheduling and the next ShowProgress starts from null.
	 */
	private static class ProgressDialogDismisser implements Runnable
	{
		public ProgressDialogDismisser(ProgressDialog dialog)
		{
			mDialog = dialog;
		}

		ProgressDialog mDialog;

		@Override
		public void run()
		{
			mDialog.dismiss();
			if (progressDialog == mDialog)
				progressDialog = null;
		}
	}

	/**
	 * 循环等待直到{@link GeneralApplication#AORequestQueue}队列为空
	 */
	public static Runnable WaitForRequestQueue = new Runnable()
	{
		@Override
		public void run()
		{
			// Blocks whatever thread runs it, polling every 100 ms. The loop also ends as soon as
			// the network check reports no connection, so on an offline device it returns with
			// items still queued.
			while (WidgetFunctions.isConnectingToInternet() && !GeneralApplication.AORequestQueue.isEmpty())
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					// An interrupt is only printed, and polling continues.
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 显示进度窗口，并在后台线程中执行业务
	 * @param message 进度窗口中显示的信息
	 * @param business 在后台线程中执行
	 * @param afterBusiness 业务完成后在主线程中执行，可为null
	 */
	public static final void ShowProgress(String message, final Runnable business, final Runnable afterBusiness)
	{
		// Only stores the shared fields and posts. The dialog and the business start later on the
		// handler thread, so a second call made before the first shower runs overwrites the
		// message, and both dialogs then show the later text.
		progressDialogTitleExtra="";
		progressDialogMessage=message;
		GeneralApplication.Handler.post(new ProgressDialogShower(business, afterBusiness));
	}

	/**
	 * The business thread can call this; the next ProgressDialogChanger tick, at most 500 ms
	 * later, puts it in the title. Setting it back to empty stops the updates but leaves the last
	 * title on screen.
	 */
	public static final void setProgressTitleExtra(String progressString)
	{
		progressDialogTitleExtra = progressString;
	}

	public static final SpannableString makeColorString(String title,int color)
	{
		SpannableString ss = new SpannableString(title);
		// The span covers the whole string and is exclusive at both ends, so text appended next to
		// it later keeps its own color.
		ss.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	public static final void ShowEditor(Context context, String title, String description, String text,
			DialogInterface.OnClickListener afterEdit)
	{
		if (context == null)
			context = GeneralApplication.getContextInstance();
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if ((title != null) && (title.length() > 0))
			builder.setTitle(title);
		if ((description != null) && (description.length() > 0))
			builder.setMessage(description);
		// Id 1 lets the afterEdit listener look the field up inside the dialog. Select-all on
		// focus means typing replaces the preset text.
		EditText et = new EditText(context);
		et.setId(1);
		et.setText(text);
		et.setSelectAllOnFocus(true);
		builder.setView(et);
		builder.setPositiveButton("确定", afterEdit).setNegativeButton("取消", null);
		// Going through ShowHandlerAlert means the editor appears about one second later on the
		// handler thread, not at once.
		ShowHandlerAlert(builder);
	}

	public static final void ShowHandlerAlert(final AlertDialog.Builder builder)
	{
		// The fixed delay is 1000 ms; the builder is held until then, and show() runs on the
		// handler thread.
		GeneralApplication.Handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				builder.show();
			}
		}, 1000);
	}

	public static void ShowToast(String message)
	{
		// While Topshow is false, which is its initial value, messages are dropped without any
		// output. That includes the error messages from ParseInteger.
		if (Topshow)
		{
			GeneralApplication.Handler.post(new ToastShower(message));
		}
	}

	/**
	 * 显示一个简单的对话框
	 * @param context 会先通过{@link #findFixedContext(Context)}函数修正
	 * @param onClick 点确定后会执行
	 */
	public static void ShowMessage(Context context, String title, String message,
			DialogInterface.OnClickListener onClick)
	{
		// The context is resolved on the calling thread and the dialog is built later on the
		// handler. An activity nested in TabActivity parents is replaced by the outermost of them.
		final Context fixedContext = findFixedContext(context);
		GeneralApplication.Handler.post(new MessageShower(fixedContext, title, message, onClick));
	}

	/**
	 * 用于强行改变对话框的mShowing标志
	 */
	public static void setDialogShowingState(DialogInterface dialog,boolean state)
	{
		try
		{
			// Writes Dialog's private mShowing field by reflection. If the field is missing or
			// cannot be set, the exception is swallowed and the state stays as it was.
			Field field = Dialog.class.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, state);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the parsed number only when it is strictly greater than minValue; otherwise it keeps
	 * value and shows the message. Example: ("5", 10, 5, m) returns 10, because 5 is not above 5.
	 * Unparsable text such as "abc" also returns value.
	 */
	public static int ParseInteger(String valueString, int value, int minValue, String message)
	{
		try
		{
			int newValue = Integer.parseInt(valueString);
			if (newValue > minValue)
				value = newValue;
			else
				WidgetFunctions.ShowToast(message);
		}
		catch (Exception e)
		{
			WidgetFunctions.ShowToast(message);
		}
		return value;
	}

	public static final boolean CheckString(String s)
	{
		return (s != null) && (s.length() > 0);
	}

	/**
	 * Builds TheClass through its public single-Context constructor, so the class must be a
	 * FrameLayout subclass with one. A failed lookup or construction reaches the caller as a
	 * NullPointerException.
	 */
	public static FrameLayout CreateFrameWith(Context context, Class<?> TheClass, int LayoutID)
	{
		Class[] argClass = new Class[1];
		argClass[0] = Context.class;
		Constructor constructor;
		try
		{
			constructor = TheClass.getConstructor(argClass);
		}
		catch (Exception e)
		{
			throw null;
		}
		Object[] args = new Object[1];
		args[0] = context;
		FrameLayout fl;
		try
		{
			fl = (FrameLayout) constructor.newInstance(args);
		}
		catch (Exception e)
		{
			throw null;
		}
		// A layout ID of 0 leaves the frame empty. Any other ID is inflated and added with
		// GeneralApplication.FillLayout.
		if (LayoutID != 0)
			fl.addView(View.inflate(context, LayoutID, null), GeneralApplication.FillLayout);
		return fl;
	}

	/**
	 * Works on the trimmed text. If it is empty, an error is set on the field and an exception is
	 * thrown. A StrLen of 0 skips the length check; otherwise the length must match exactly, so
	 * StrLen 11 rejects a 10-character entry. On success the trimmed text is returned.
	 */
	public static final String CheckEdit(EditText et, String Title, int StrLen) throws Exception
	{
		String Result = et.getText().toString().trim();
		if (Result.equals(""))
		{
			et.setError(Title + "不能为空！");
			throw new Exception();
		}
		if (StrLen != 0)
			if (StrLen != Result.length())
			{
				et.setError(Title + "输入错误！");
				throw new Exception();
			}
		return Result;
	}

	/**
	 * 从身份证号码转换性别
	 * @param IDNumber 身份证号码
	 * @return true：男
	 * @throws Exception 如果身份证长度不是15或者18
	 */
	public static final boolean GetMaleSexFromIDNumber(String IDNumber) throws Exception
	{
		// A 15-character number is judged by its last digit and an 18-character one by its 17th
		// character (index 16); an odd digit means male. For example, an 18-character number whose
		// 17th digit is 3 gives true. A non-digit in that position throws NumberFormatException.
		boolean IsMale = true;
		if (IDNumber.length() == 15)
			IsMale = (Integer.parseInt(IDNumber.substring(14)) % 2) == 1;
		else if (IDNumber.length() == 18)
			IsMale = (Integer.parseInt(IDNumber.substring(16, 17)) % 2) == 1;
		else
			throw new Exception();
		return IsMale;
	}

	/**
	 * 创建一个TextView
	 */
	public static TextView createTextView(Context context, String text, float textSize, int padding, 
			int gravity)
	{
		TextView textView=new TextView(context);
		textView.setText(text);
		textView.setTextSize(textSize);
		textView.setPadding(padding, padding, padding, padding);
		textView.setGravity(gravity);
		return textView;
	}
	
	/**
	 * 设置一个TextView的文字、字号、边距和对齐方式
	 */
	public static void setTextView(TextView textView,String text, float textSize, int padding,
			int gravity)
	{
		textView.setText(text);
		textView.setTextSize(textSize);
		textView.setPadding(padding, padding, padding, padding);
		textView.setGravity(gravity);
	}

	/**
	 * 创建一个TabWidget目录样式的TextView
	 */
	public static View CreateCategoryView(Context context, String category)
	{
		TextView tv = new TextView(context);
		tv.setText(category);
		tv.setBackgroundResource(R.drawable.category_selector);
		tv.setGravity(Gravity.CENTER);
		Paint p = new Paint();
		p.setTextSize(tv.getTextSize());
		// The width is the text measured at the view's own text size plus 48 px (3 × 16) of room;
		// the height fills the parent.
		int W = (int) p.measureText(category) + 3 * 16;
		tv.setLayoutParams(new LayoutParams(W, LayoutParams.FILL_PARENT));
		return tv;
	}

	public static void ShowImage(Context context, Drawable image)
	{
		ImageView iv = new ImageView(context);
		iv.setImageDrawable(image);
		iv.setScaleType(ScaleType.FIT_CENTER);
		iv.setBackgroundDrawable(context.getResources().getDrawable(android.R.drawable.picture_frame));
		// The popup fills its parent. Being focusable and outside-touchable with a non-null
		// transparent background lets a tap outside it or the back key dismiss it.
		PopupWindow pw = new PopupWindow(iv, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		pw.setFocusable(true);
		pw.setTouchable(true);
		pw.setOutsideTouchable(true);
		pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		// The popup is anchored to its own ImageView and centered on the screen; as a sub-window of
		// the activity's window manager it takes the activity window's token.
		pw.showAtLocation(iv, Gravity.CENTER, 0, 0);
	}

	public static final void addTopTextTab(TabHost tabHost, String tabTitle, int tabDrawable,
			Class<? extends Activity> targetActivity, String ObjectMark)
	{
		// The title also serves as the tab's tag. A non-null ObjectMark reaches the tab activity
		// as the "ObjectMark" extra.
		Intent intent = new Intent(tabHost.getContext(), targetActivity);
		if (ObjectMark != null)
			intent.putExtra("ObjectMark", ObjectMark);
		TextView tv = createTextView(tabHost.getContext(), tabTitle, 14, 16, Gravity.CENTER);
		tv.setBackgroundResource(tabDrawable);
		tv.setTextColor(Color.BLACK);
		TabSpec tabSpec = tabHost.newTabSpec(tabTitle).setIndicator(tv).setContent(intent);
		tabHost.addTab(tabSpec);
	}

	public static final void addBotTextTab(TabHost tabHost, String tabTitle, int tabDrawable,
			Class<? extends Activity> targetActivity, String ObjectMark)
	{
		// Same as addTopTextTab except for the 8 px padding around the label.
		Intent intent = new Intent(tabHost.getContext(), targetActivity);
		if (ObjectMark != null)
			intent.putExtra("ObjectMark", ObjectMark);
		TextView tv = createTextView(tabHost.getContext(), tabTitle, 14, 8, Gravity.CENTER);
		tv.setBackgroundResource(tabDrawable);
		tv.setTextColor(Color.BLACK);
		TabSpec tabSpec = tabHost.newTabSpec(tabTitle).setIndicator(tv).setContent(intent);
		tabHost.addTab(tabSpec);
	}

	public static final void addImageTab(TabHost tabHost, String tabTitle, int tabDrawable,
			Class<? extends Activity> targetActivity, String ObjectMark)
	{
		// The indicator shows only the image, so tabTitle serves solely as the tab tag.
		Intent intent = new Intent(tabHost.getContext(), targetActivity);
		if (ObjectMark != null)
			intent.putExtra("ObjectMark", ObjectMark);
		ImageView iv = new ImageView(tabHost.getContext());
		iv.setImageResource(tabDrawable);
		TabSpec tabSpec = tabHost.newTabSpec(tabTitle).setIndicator(iv).setContent(intent);

		tabHost.addTab(tabSpec);
	}

	public static final void initPreferenceActivity(Activity activity, String title, boolean showBack, 
			String summuryString)
	{
		((TextView) activity.findViewById(R.id.textViewPreferenceTitle)).setText(title);
		// The activity's layout must contain the title, back and state views with these IDs. The
		// back image is hidden (GONE) unless showBack is set, and the state line is hidden when
		// the summary is null or empty.
		if (showBack)
			((ImageView) activity.findViewById(R.id.imageViewPreferenceBack))
				.setOnClickListener(new BackButtonClicker(activity));
		else 
			((ImageView) activity.findViewById(R.id.imageViewPreferenceBack))
				.setVisibility(View.GONE);

		if (summuryString != null && summuryString.length() > 0)
			((TextView) activity.findViewById(R.id.textViewPreferenceState)).setText(summuryString);
		else
			((TextView) activity.findViewById(R.id.textViewPreferenceState)).setVisibility(
					View.GONE);
	}

	public static void SetTextSideIcon(TextView tv, Drawable LeftIcon, Drawable RightIcon)
	{
		// Leaves 16 px between each icon and the text. Either drawable may be null to leave that
		// side empty.
		tv.setCompoundDrawablePadding(16);
		tv.setCompoundDrawablesWithIntrinsicBounds(LeftIcon, null, RightIcon, null);
		tv.setGravity(Gravity.CENTER_VERTICAL);
	}

	public static void SetTextSideIcon(TextView tv, Drawable LeftIcon, boolean RightChecked)
	{
		// The right icon is the platform's checked or unchecked checkbox drawable.
		Drawable RightIcon = tv.getContext().getResources().getDrawable(
				RightChecked ? android.R.drawable.checkbox_on_background
						: android.R.drawable.checkbox_off_background);
		SetTextSideIcon(tv, LeftIcon, RightIcon);
	}

	/**
	 * 创建日历
	 */
	static HashMap<String, Drawable> mDateIcons = new HashMap<String, Drawable>();

	/**
	 * Icons are cached under the formatted date string, so there is one bitmap per distinct
	 * formatted day, and entries are never evicted. A null date means now.
	 */
	public static Drawable CreateDateIcon(Date TheDate)
	{
		Drawable Result;
		if (TheDate == null)
			TheDate = new Date();
		String dateString = DateFunctions.CHSDateFormatter.format(TheDate);
		Result = mDateIcons.get(dateString);
		if (Result == null)
		{
			Drawable drawable = GeneralApplication.getContextInstance().getResources()
					.getDrawable(R.drawable.ic_calendar);
			// The calendar drawable is stretched over a 112×128 ARGB_4444 bitmap. The "yyyy.MM"
			// line goes at the top in white 28 px text, and the day goes below it in black 70 px
			// text.
			Bitmap ResultImage = Bitmap.createBitmap(112, 128, Config.ARGB_4444);
			Canvas cv = new Canvas(ResultImage);
			cv.drawColor(Color.TRANSPARENT);
			drawable.setBounds(0, 0, 112, 128);
			drawable.draw(cv);
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setFakeBoldText(true);
			p.setColor(Color.WHITE);
			p.setTextSize(28);
			// Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1. The day
			// is zero-padded, so the 5th draws as "05".
			String DateString = String.valueOf(TheDate.getYear() + 1900) + "."
					+ String.format("%1$02d", TheDate.getMonth() + 1);
			cv.drawText(DateString, 6, 29, p);
			DateString = String.format("%1$02d", TheDate.getDate());
			p.setColor(Color.BLACK);
			p.setTextSize(70);
			cv.drawText(DateString, 16, 97, p);
			Result = new BitmapDrawable(ResultImage);
			mDateIcons.put(dateString, Result);
		}
		return Result;
	}
	
	/**
	 * Shrinks the size in proportion so the text fits MaxWidth. Example: size 20 and width 200
	 * against a max of 150 gives 20×150/200 = 15. It returns the resulting width, not the size;
	 * the new size is left set on p.
	 */
	public static float FitTextSize(Paint p,String text,float DefaultSize,float MaxWidth)
	{
		float TextSize =DefaultSize;
		p.setTextSize(DefaultSize);
		float w= p.measureText(text);
		if(w>MaxWidth)
		{
			TextSize=TextSize*MaxWidth/w;
			p.setTextSize(TextSize);
			w= p.measureText(text);
		}
		return w;
	}

	/**
	 * 网络连接管理器，首次检查网络状态时获取
	 */
	static ConnectivityManager mConnectivity = null;

	/**
	 * 获取网络状态
	 * @return 当前网络已连接且允许后台数据时为true
	 */
	public static boolean isConnectingToInternet()
	{
		boolean validNet = false;
		// The manager is looked up once and reused. The result is false when there is no active
		// network or background data is disabled; otherwise it is whether the active network is
		// connected.
		if (mConnectivity == null)
		{
			mConnectivity = (ConnectivityManager) GeneralApplication.getContextInstance().getSystemService(
					Context.CONNECTIVITY_SERVICE);
		}

		if (mConnectivity == null)
			validNet = false;
		else
		{
			NetworkInfo net_info = mConnectivity.getActiveNetworkInfo();
			if (net_info == null || !mConnectivity.getBackgroundDataSetting())
				validNet = false;
			else
			{
				int netType = net_info.getType();
				int netSubtype = net_info.getSubtype();
				if (netType == ConnectivityManager.TYPE_WIFI)
				{
					validNet = net_info.isConnected();
				}
				else if (netType == ConnectivityManager.TYPE_MOBILE && netSubtype == TelephonyManager.NETWORK_TYPE_UMTS)
				{
					// 如果网络不行的话这个方法是false
					validNet = net_info.isConnected();
				}
				else
					validNet = net_info.isConnected();
			}
		}
		return validNet;
	}

	private static String mPhoneNum = null;

	/**
	 * A non-null number is cached for later calls.
	 */
	public static String GetPhoneNum()
	{
		if (mPhoneNum == null)
		{
			TelephonyManager phoneMgr = (TelephonyManager)
					GeneralApplication.getContextInstance().getSystemService(
							Context.TELEPHONY_SERVICE);
			mPhoneNum = phoneMgr.getLine1Number();
			// A SIM without a stored line number gives null, which is not cached.
			if (mPhoneNum == null)
				return null;
			// The prefix checks run in sequence on the already stripped string, so "+8612345"
			// becomes "12345" at the "+86" check.
			if (mPhoneNum.startsWith("86"))
				mPhoneNum = mPhoneNum.substring(2);
			if (mPhoneNum.startsWith("+86"))
				mPhoneNum = mPhoneNum.substring(3);
			if (mPhoneNum.startsWith("0086"))
				mPhoneNum = mPhoneNum.substring(4);
		}
		return mPhoneNum;
	}

	/**
	 * 获取正确的Activity，比如父Activity是TabActivity就返回上上级
	 */
	public static Context findFixedContext(Context context)
	{
		// A non-Activity context is returned unchanged. Otherwise the loop climbs while the parent
		// is a TabActivity and returns the topmost TabActivity in that chain; an activity without
		// such a parent is returned as is.
		if (context instanceof Activity)
		{
			Activity activity = (Activity) context;
			if (activity.getParent() instanceof TabActivity)
			{
				while (activity.getParent() != null && activity.getParent() instanceof TabActivity)
				{
					activity = activity.getParent();
				}
			}
			return activity;
		}
		return context;
	}

	private static class ProgressDialogShower implements Runnable
	{
		public ProgressDialogShower(Runnable business, Runnable afterBusiness)
		{
			mBusiness = business;
			mAfterBusiness = afterBusiness;
		}

		Runnable mBusiness;
		Runnable mAfterBusiness;

		@Override
		public void run()
		{
			// A non-null field means an earlier dialog is still open. The case is only logged: the
			// field is overwritten, and the older dialog is still dismissed through its own
			// business thread.
			if (progressDialog != null)
			{
				Log.d("123", "进度窗口异常！");
			}

			final String[] RoleTips;
			if (ShowParentTips)
				RoleTips = ParentTips;
			else
				RoleTips = StudentTips;
			Random rand = new Random();
			// Picks uniformly over the general and role tips together. With 15 general and 13
			// parent tips there are 28 choices, and index 20 selects ParentTips[5].
			int tipIndex = rand.nextInt(Tips.length + RoleTips.length);
			SpannableStringBuilder message = new SpannableStringBuilder();
			// The gray message line comes first, followed by the white tip on the next line.
			message.append(makeColorString(progressDialogMessage+"\n",Color.LTGRAY));
			message.append(makeColorString(tipIndex < Tips.length ? Tips[tipIndex] : RoleTips[tipIndex - Tips.length],Color.WHITE));
			// The context instance is MainActivity while it lives (it sets itself in onCreate), so
			// the dialog has a window to show in.
			progressDialog = ProgressDialog.show(GeneralApplication.getContextInstance(), 
					"请稍候...", message, true, false);
			// The dialog must be assigned before this constructor runs, because
			// ProgressBusinessThread captures progressDialog at construction to know which dialog
			// to dismiss.
			ProgressBusinessThread thread = new ProgressBusinessThread(mBusiness, mAfterBusiness);
			thread.start();
			// Title updates begin one second after the dialog appears and then repeat every 500
			// ms.
			GeneralApplication.Handler.postDelayed(new ProgressDialogChanger(), 1000);
		}
	}

	private static class ProgressDialogChanger implements Runnable
	{
		@Override
		public void run()
		{
			// Once the dismisser has cleared the field, the chain stops rescheduling itself.
			if (progressDialog != null)
			{
				if (progressDialogTitleExtra.length() > 0)
					progressDialog.setTitle("请稍候..." + "(" + progressDialogTitleExtra + ")");
				GeneralApplication.Handler.postDelayed(this, 500);
			}
		}
	}

	private static class ProgressBusinessThread extends Thread
	{
		public ProgressBusinessThread(Runnable business, Runnable afterBusiness)
		{
			mBusiness = business;
			mAfterBusiness = afterBusiness;
			mDialog = progressDialog;
		}

		Runnable mBusiness;
		Runnable mAfterBusiness;
		// The dialog shown for this business; a later ShowProgress replaces the shared field.
		ProgressDialog mDialog;

		@Override
		public void run()
		{
			// The business runs off the main thread. afterBusiness is posted before the dismisser,
			// so the handler runs it while the dialog is still showing.
			mBusiness.run();
			if (mAfterBusiness != null)
				GeneralApplication.Handler.post(mAfterBusiness);
			GeneralApplication.Handler.post(new ProgressDialogDismisser(mDialog));
		}
	}

	private static class ToastShower implements Runnable
	{
		public ToastShower(String message)
		{
			mMessage = message;
		}

		String mMessage;

		@Override
		public void run()
		{
			// Shown through the application's context instance for the long duration.
			Toast.makeText(GeneralApplication.getContextInstance(), mMessage, Toast.LENGTH_LONG).show();
		}
	}

	private static class MessageShower implements Runnable
	{
		public MessageShower(Context context, String title, String message,
				DialogInterface.OnClickListener onClick)
		{
			mContext = context;
			mTitle = title;
			mMessage = message;
			mOnClick = onClick;
		}

		Context mContext;
		String mTitle;
		String mMessage;
		DialogInterface.OnClickListener mOnClick;

		@Override
		public void run()
		{
			// The dialog has a single positive button. A null onClick just lets the button close
			// the dialog.
			new AlertDialog.Builder(mContext).setTitle(mTitle).setMessage(mMessage)
					.setPositiveButton("确定", mOnClick).show();
		}
	}

	static class BackButtonClicker implements View.OnClickListener
	{
		Activity mActivity;
		public BackButtonClicker(Activity activity)
		{
			mActivity = activity;
		}
		@Override
		public void onClick(View v)
		{
			// Hands the click to the activity's own back handling.
			mActivity.onBackPressed();
		}
	}

}
