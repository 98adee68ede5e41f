package com.belmeza.pst;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseview.AndroidImage;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pstobjects.PSTClass;
import com.belmeza.pstobjects.PSTPerson;
import com.belmeza.pstobjects.PSTStudent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;

/**
 * 后台服务：记录本机位置；学生手机上报状态并按家长的设置关闭黑名单中的应用
 */
public class PSTService extends Service {
	public static Location Location;

	LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Location = location;
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }
		@Override
		public void onProviderEnabled(String provider) { }
		@Override
		public void onProviderDisabled(String provider) { }
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : lm.getProviders(true)) {
				Location last = lm.getLastKnownLocation(provider);
				if (last != null && (Location == null || last.getTime() > Location.getTime()))
					Location = last;
				lm.requestLocationUpdates(provider, 60000, 10, mLocationListener);
			}
		} catch (SecurityException e) { }
	}

	@Override
	public void onDestroy() {
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new StudentStatesUploader().start();
		return START_STICKY;
	}

	static void runAfter(Runnable after) {
		if (after != null)
			GeneralApplication.Handler.post(after);
	}

	/**
	 * 学生手机上安装的应用（名称、包名、图标）上传到服务器
	 */
	public static class StudentAppUploader extends Thread {
		Context mContext;
		Runnable mAfter;
		boolean mWithSystemApps;

		public StudentAppUploader(Context context, Runnable after, boolean withSystemApps) {
			mContext = context;
			mAfter = after;
			mWithSystemApps = withSystemApps;
		}

		@Override
		public void run() {
			PackageManager pm = mContext.getPackageManager();
			AODeliver Request = new AODeliver();
			Request.setID(PSTApplication.User.getID());
			for (ApplicationInfo info : pm.getInstalledApplications(0)) {
				boolean system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
				if ((system && !mWithSystemApps) || info.packageName.equals(mContext.getPackageName()))
					continue;
				Request.AddNameAndString(info.loadLabel(pm).toString(), info.packageName);
				Request.AddImage(new AndroidImage((Bitmap) new AndroidImage(info.loadIcon(pm)).GetBitmap(48, 48)));
				Request.AddState(system);
			}
			if (Request.getNames() != null && GeneralApplication.Request("UploadApps", Request, new AOList()))
				runAfter(mAfter);
		}
	}

	/**
	 * 学生手机上报电量、位置；服务器回复上报间隔、监控设置和应用黑名单
	 */
	public static class StudentStatesUploader extends Thread {
		@Override
		public void run() {
			Context context = GeneralApplication.getContextInstance();
			PSTPerson person = PSTApplication.getLoginPerson();
			if (!(person instanceof PSTStudent) || !WidgetFunctions.isConnectingToInternet())
				return;
			Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			AODeliver Request = new AODeliver();
			Request.setID(person.getID());
			Request.AddDouble(Location == null ? 0 : Location.getLatitude());
			Request.AddDouble(Location == null ? 0 : Location.getLongitude());
			Request.AddDouble(battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100.0
					/ battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
			AOList Result = new AOList();
			if (!GeneralApplication.Request("UploadState", Request, Result))
				return;
			AODeliver reply = (AODeliver) Result.get(0);
			PSTReceiver.setActionRepeating(context, "com.belmeza.pst.StartService", reply.getIntegers().get(0));
			if (reply.getStates().get(0) && reply.getStrings() != null) {
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses())
					for (String packageName : process.pkgList)
						if (reply.getStrings().contains(packageName))
							am.killBackgroundProcesses(packageName);
			}
		}
	}

	/**
	 * 向服务器取得学生们的状态，seconds为要求学生手机使用的上报间隔
	 */
	public static class StudentStateUpdater extends Thread {
		AOList mStudents;
		int mSeconds;
		Runnable mAfter;

		public StudentStateUpdater(AOList students, int seconds, Runnable after) {
			mStudents = students;
			mSeconds = seconds;
			mAfter = after;
		}

		public StudentStateUpdater(PSTStudent student, int seconds, Runnable after) {
			this(new AOList(), seconds, after);
			mStudents.add(student);
		}

		@Override
		public void run() {
			if (mStudents.isEmpty())
				return;
			AODeliver Request = new AODeliver();
			for (AutomaticObject ao : mStudents)
				Request.AddID(ao.getID());
			Request.AddInteger(mSeconds);
			AOList Result = new AOList();
			if (!GeneralApplication.Request("RequestStates", Request, Result))
				return;
			for (AutomaticObject ao : Result) {
				AODeliver reply = (AODeliver) ao;
				for (AutomaticObject student : mStudents)
					if (student.getID().equals(reply.getID())) {
						PSTApplication.StudentState state = PSTApplication.StudentStates.get(student);
						if (state == null)
							state = new PSTApplication.StudentState();
						if (reply.getDoubles() != null) {
							state.x = reply.getDoubles().get(0);
							state.y = reply.getDoubles().get(1);
							state.Battery = reply.getDoubles().get(2).intValue();
							state.LastOnlineTime = reply.getDates().get(0);
						}
						state.KillBlackApp = reply.getStates().get(0);
						state.WarnningDistance = reply.getIntegers().get(0);
						PSTApplication.StudentStates.put((PSTStudent) student, state);
					}
			}
			runAfter(mAfter);
		}
	}

	/**
	 * 把家长的监控设置（应用监控、报警距离）上传到服务器
	 */
	public static class StudentMonitorUploader extends Thread {
		Context mContext;
		PSTStudent mStudent;
		Runnable mAfter;
		String mWhat;

		public StudentMonitorUploader(Context context, PSTStudent student, Runnable after, String what) {
			mContext = context;
			mStudent = student;
			mAfter = after;
			mWhat = what;
		}

		@Override
		public void run() {
			PSTApplication.StudentState state = PSTApplication.StudentStates.get(mStudent);
			AODeliver Request = new AODeliver();
			Request.setID(mStudent.getID());
			Request.AddState(state.KillBlackApp);
			Request.AddInteger(state.WarnningDistance);
			if (GeneralApplication.Request("UploadMonitor", Request, new AOList()))
				WidgetFunctions.ShowToast("已经设置好对" + mStudent.getName() + mWhat + "的监控！");
			runAfter(mAfter);
		}
	}

	/**
	 * 上传（分享）绑定号码发来的短信
	 */
	public static class SMSUploader extends Thread {
		public final List<String> mPhoneNums = new ArrayList<String>();
		public final List<String> mSMSContents = new ArrayList<String>();
		public final List<Date> mSMSDates = new ArrayList<Date>();
		Runnable mAfter;

		public SMSUploader(Runnable after) {
			mAfter = after;
		}

		public void addSMS(String phone, String body, Date date) {
			mPhoneNums.add(phone);
			mSMSContents.add(body);
			mSMSDates.add(date);
		}

		public boolean isEmpty() {
			return mPhoneNums.isEmpty();
		}

		@Override
		public void run() {
			AODeliver Request = new AODeliver();
			for (int i = 0; i < mPhoneNums.size(); i++) {
				PSTApplication.SmsItem item = PSTApplication.SMSFilter.get(mPhoneNums.get(i));
				Request.AddID(item.ClassId);
				Request.AddNameAndString(item.Subject, mSMSContents.get(i));
				Request.AddDate(mSMSDates.get(i));
			}
			if (GeneralApplication.Request("UploadSMS", Request, new AOList())) {
				// 班级重新取回，分享的通知、作业随即出现在列表中
				for (ObjectId id : Request.getIDs())
					AOFactory.Finder.Request(AOFactory.Finder.Find(AutomaticObject.GetAOID(PSTClass.class), id), true);
				WidgetFunctions.ShowToast("已经分享" + mPhoneNums.size() + "条信息！");
			}
			runAfter(mAfter);
		}
	}
}
