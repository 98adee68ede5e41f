package com.belmeza.pst;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.ServerCommunicate;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.pstobjects.PSTNotification;
import com.belmeza.pstobjects.PSTParent;
import com.belmeza.pstobjects.PSTPerson;
import com.belmeza.pstobjects.PSTRelationship;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;

/**
 * 定时任务：启动后台服务、检查新通知、检查学生与家长的距离
 */
public class PSTReceiver extends BroadcastReceiver {

	/**
	 * 每隔seconds秒向本接收器广播一次action，seconds为0时取消
	 */
	public static void setActionRepeating(Context context, String action, int seconds) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PSTReceiver.class).setAction(action);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		am.cancel(pi);
		if (seconds > 0)
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, seconds * 1000L, pi);
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.belmeza.pst.StartService".equals(action))
			context.startService(new Intent(context, PSTService.class));
		else if ("com.belmeza.pst.CheckNotification".equals(action) || "com.belmeza.pst.DistanceWarnning".equals(action)) {
			final PendingResult result = goAsync();
			new Thread() {
				@Override
				public void run() {
					PSTPerson person = PSTApplication.getLoginPerson();
					if (person != null) {
						if ("com.belmeza.pst.CheckNotification".equals(action))
							checkNotification(context, person);
						else if (person instanceof PSTParent)
							checkDistance(person);
					}
					result.finish();
				}
			}.start();
		}
	}

	/**
	 * 取回用户的通知，还没有提示过的新通知显示在系统通知栏
	 */
	@SuppressWarnings("unchecked")
	static void checkNotification(Context context, PSTPerson person) {
		File shownFile = new File(context.getFilesDir(), "notified.dat");
		HashSet<String> shown = new HashSet<String>();
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(shownFile));
			shown = (HashSet<String>) ois.readObject();
			ois.close();
		} catch (Exception e) { }
		try {
			person.setEmpty();
			ServerCommunicate.RequestObject(person);
			AOList notifications = new AOList();
			for (AutomaticObject ao : person.getNotifications())
				if (!shown.contains(ao.getID().toString()))
					notifications.add(ao);
			ServerCommunicate.RequestObjects(notifications);
			for (AutomaticObject ao : notifications) {
				GeneralApplication.showSystemNotification("新通知", "校讯通知", ((PSTNotification) ao).getContent());
				shown.add(ao.getID().toString());
			}
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(shownFile));
			oos.writeObject(shown);
			oos.close();
		} catch (Exception e) { }
	}

	/**
	 * 开启了距离监控（WarnningDistance大于0）的学生离本机超过设定距离时提示家长
	 */
	static void checkDistance(PSTPerson parent) {
		Location here = PSTService.Location;
		if (here == null)
			return;
		try {
			ServerCommunicate.RequestObjects(parent.getRelationships());
		} catch (Exception e) {
			return;
		}
		AOList students = parent.getRelationships().getFilteredList(PSTRelationship.studentFilter);
		new PSTService.StudentStateUpdater(students, 120, null).run();
		for (AutomaticObject ao : students) {
			PSTApplication.StudentState state = PSTApplication.StudentStates.get(ao);
			if (state == null || state.WarnningDistance <= 0 || state.x == 0)
				continue;
			float[] distance = new float[1];
			Location.distanceBetween(here.getLatitude(), here.getLongitude(), state.x, state.y, distance);
			if (distance[0] > state.WarnningDistance)
				GeneralApplication.showSystemNotification("距离提醒", "距离提醒",
						ao.getName() + "离您" + (int) distance[0] + "米，超过了设定的" + state.WarnningDistance + "米");
		}
	}
}
