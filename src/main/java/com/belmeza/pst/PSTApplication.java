package com.belmeza.pst;

import android.preference.PreferenceManager;

import com.baidu.mapapi.BMapManager;
import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.ServerCommunicate;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.pstobjects.PSTAppItem;
import com.belmeza.pstobjects.PSTClass;
import com.belmeza.pstobjects.PSTEncourage;
import com.belmeza.pstobjects.PSTExam;
import com.belmeza.pstobjects.PSTGrade;
import com.belmeza.pstobjects.PSTHomework;
import com.belmeza.pstobjects.PSTNotification;
import com.belmeza.pstobjects.PSTParent;
import com.belmeza.pstobjects.PSTPerson;
import com.belmeza.pstobjects.PSTPlan;
import com.belmeza.pstobjects.PSTRelationship;
import com.belmeza.pstobjects.PSTSchedule;
import com.belmeza.pstobjects.PSTSchool;
import com.belmeza.pstobjects.PSTStudent;
import com.belmeza.pstobjects.PSTTakeLeave;
import com.belmeza.pstobjects.PSTTeacher;
import com.tencent.weibo.oauthv2.OAuthV2;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import org.bson.types.ObjectId;

/**
 * 应用程序：注册对象类型，保存登录用户、学生状态、短信绑定和各项选项
 */
public class PSTApplication extends GeneralApplication {
	public static PSTPerson User;
	public static float listTextSize = 14;
	public static final HashMap<PSTStudent, StudentState> StudentStates = new HashMap<PSTStudent, StudentState>();
	public static HashMap<String, SmsItem> SMSFilter = new HashMap<String, SmsItem>();
	public static OAuthV2 oAuth;
	public static BMapManager BaiduMapManager;
	public static boolean HoldMapManager = false;

	/**
	 * 学生手机最近一次上报的状态和家长设置的监控选项
	 */
	public static class StudentState {
		public double x;
		public double y;
		public int Battery;
		public Date LastOnlineTime;
		public boolean KillBlackApp;
		public int WarnningDistance;

		/**
		 * 手机最多每2分钟上报一次，5分钟内上报过即为在线
		 */
		public boolean getOnline() {
			return LastOnlineTime != null && new Date().getTime() - LastOnlineTime.getTime() < 300000;
		}
	}

	/**
	 * 一个短信号码绑定的班级与科目
	 */
	public static class SmsItem implements Serializable {
		private static final long serialVersionUID = 1L;
		public ObjectId ClassId;
		public String StudentName;
		public String Subject;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AOFactory.RegisterAOConstructor((short) 512, PSTParent.class);
		AOFactory.RegisterAOConstructor((short) 513, PSTStudent.class);
		AOFactory.RegisterAOConstructor((short) 514, PSTTeacher.class);
		AOFactory.RegisterAOConstructor((short) 515, PSTClass.class);
		AOFactory.RegisterAOConstructor((short) 516, PSTPlan.class);
		AOFactory.RegisterAOConstructor((short) 768, PSTSchool.class);
		AOFactory.RegisterAOConstructor((short) 769, PSTGrade.class);
		AOFactory.RegisterAOConstructor((short) 770, PSTRelationship.class);
		AOFactory.RegisterAOConstructor((short) 771, PSTNotification.class);
		AOFactory.RegisterAOConstructor((short) 772, PSTHomework.class);
		AOFactory.RegisterAOConstructor((short) 773, PSTExam.class);
		AOFactory.RegisterAOConstructor((short) 774, PSTEncourage.class);
		AOFactory.RegisterAOConstructor((short) 775, PSTAppItem.class);
		AOFactory.RegisterAOConstructor((short) 776, PSTTakeLeave.class);
		AOFactory.RegisterAOConstructor((short) 777, PSTSchedule.class);
		InitCache();
		loadOptions();
	}

	@SuppressWarnings("unchecked")
	void loadOptions() {
		String fontSize = PreferenceManager.getDefaultSharedPreferences(this).getString("FontSize", "中");
		listTextSize = fontSize.equals("非常大") ? 20 : fontSize.equals("大") ? 16 : fontSize.equals("小") ? 12 : 14;
		SMSFilter = new HashMap<String, SmsItem>();
		oAuth = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(new File(getFilesDir(), "options.dat")));
			SMSFilter = (HashMap<String, SmsItem>) ois.readObject();
			ois.close();
		} catch (Exception e) { }
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(new File(getFilesDir(), "oauth.dat")));
			oAuth = (OAuthV2) ois.readObject();
			ois.close();
		} catch (Exception e) { }
	}

	public void saveOptions() {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), "options.dat")));
			oos.writeObject(SMSFilter);
			oos.close();
		} catch (Exception e) { }
	}

	public static void SaveoAuth() {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(getContextInstance().getFilesDir(), "oauth.dat")));
			oos.writeObject(oAuth);
			oos.close();
		} catch (Exception e) { }
	}

	/**
	 * 需要刷新的动态对象：用户本人、与其关联的学生以及这些学生的班级
	 */
	public static AOList fillRefreshList(AOList list, PSTPerson person) {
		if (list == null)
			list = new AOList();
		list.add(person);
		if (person instanceof PSTStudent)
			list.addAll(((PSTStudent) person).getClasses());
		for (AutomaticObject ao : person.getRelationships()) {
			PSTPerson related = ((PSTRelationship) ao).getPerson();
			if (related instanceof PSTStudent) {
				list.add(related);
				list.addAll(((PSTStudent) related).getClasses());
			}
		}
		return list;
	}

	public static void initBaiduMapManager() {
		if (BaiduMapManager == null)
			BaiduMapManager = new BMapManager(getContextInstance());
	}

	public void setupLoginAlarm(short AOID) {
		PSTReceiver.setActionRepeating(this, "com.belmeza.pst.StartService", 60);
		PSTReceiver.setActionRepeating(this, "com.belmeza.pst.CheckNotification", 300);
		if (AOID == AutomaticObject.GetAOID(PSTParent.class))
			PSTReceiver.setActionRepeating(this, "com.belmeza.pst.DistanceWarnning", 60);
	}

	/**
	 * 换了一个用户登录时，丢弃上一个用户的缓存对象和短信绑定
	 */
	public void LastLoginChange(ObjectId id) {
		File lastLogin = new File(getFilesDir(), "lastlogin.ini");
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(lastLogin));
			ObjectId lastID = AOFactory.ReadObjectID(dis);
			dis.close();
			if (!id.equals(lastID)) {
				synchronized (AORequestQueue) {
					CachedObjects.clear();
				}
				SMSFilter.clear();
				saveOptions();
				if (User != null && User.getID().equals(id))
					CachedObjects.AddAO(User);
			}
		} catch (Exception e) { }
		try {
			java.io.DataOutputStream dos = new java.io.DataOutputStream(new FileOutputStream(lastLogin));
			AOFactory.WriteObjectID(dos, id);
			dos.close();
		} catch (Exception e) { }
	}

	/**
	 * 后台（没有界面时）按登录时写下的dataserver.ini取得登录用户
	 */
	public static PSTPerson getLoginPerson() {
		if (User != null)
			return User;
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(new File(getContextInstance().getFilesDir(), "dataserver.ini")));
			ObjectId id = AOFactory.ReadObjectID(dis);
			String token = dis.readUTF();
			short AOID = dis.readShort();
			dis.close();
			if (AODeliver.PublicToken == null)
				AODeliver.setPublicToken(token);
			PSTPerson person = (PSTPerson) AOFactory.Finder.Find(AOID, id);
			if (person == null)
				person = (PSTPerson) AOFactory.CreateEmptyAO(AOID, id);
			if (person.isEmpty())
				ServerCommunicate.RequestObject(person);
			return person.isEmpty() ? null : person;
		} catch (Exception e) {
			return null;
		}
	}
}
