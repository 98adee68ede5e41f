// A stand-in for the maker's request server, which cannot be had: it speaks the app's
// protocol (ServerCommunicate) and keeps its records in an in-memory MongoDB through MongoTable.
package stubserver;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.ClassStreamer;
import com.belmeza.baseobjects.MongoTable;
import com.belmeza.baseobjects.PackedImage;
import com.belmeza.baseobjects.ServerCommunicate;
import com.belmeza.baseview.DateFunctions;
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
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.bson.types.ObjectId;

/**
 * java stubserver.RequestServer [port]: the port from the argument, else -Dpst.server.port, else
 * 29900; "RequestServer" answers each request name with host (-Dpst.server.host, 127.0.0.1) and a
 * port of its own (port + 1 + index in RequestNames). Prints "READY port" once it listens and stops
 * at the end of its standard input.
 */
public class RequestServer {
	static final String[] RequestNames = { "RequestObject", "Login", "Register", "RequestUserName", "RequestAreas",
			"RequestSchools", "RequestClasses", "CreateStudent", "LinkStudent", "DeleteStudent", "CertifyParents",
			"ChangeUserInfo", "CreateExam", "DeleteExam", "RequestExamScores", "UploadExamScores", "UploadEncourage",
			"CreatePlan", "DeletePlan", "UploadPlanCheck", "RequestPosts", "PostNew", "PostFollow", "RequestBlackList",
			"UploadBlackList", "Recommend", "Feedback", "UploadApps", "UploadState", "RequestStates", "UploadMonitor",
			"UploadSMS", "RequestVersion" };
	static final String InitialPassword = "123456";
	static final String LoginExpired = "登录已过期，请重新登录！";
	static final Object Lock = new Object();
	static int MainPort;
	static String Host;
	static DB Database;
	// Accounts: UserName, Password, Person, AOID; Tokens: _id token, Person, AOID; Phones: _id student,
	// Apps (PSTAppItem ids), Black (package names), Latitude, Longitude, Battery, Time, Interval,
	// KillBlackApp, WarnningDistance; Posts: Board, Names, Images, Dates, Strings; Scores: Exam,
	// Student, Score, ExtraScore
	static MongoTable Accounts, Tokens, Phones, Posts, Scores, Recommends, Feedbacks;
	static final LinkedHashMap<Integer, String> Areas = new LinkedHashMap<Integer, String>();
	static final Class<?>[] PersonClasses = { PSTParent.class, PSTStudent.class, PSTTeacher.class };

	public static void main(String[] args) throws Exception {
		MainPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("pst.server.port", 29900);
		Host = System.getProperty("pst.server.host", "127.0.0.1");
		InetSocketAddress mongo = new MongoServer(new MemoryBackend()).bind();
		Database = new MongoClient(new ServerAddress(mongo)).getDB("pst");
		Setup();
		try {
			Listen(MainPort, null);
			for (int i = 0; i < RequestNames.length; i++)
				Listen(MainPort + 1 + i, RequestNames[i]);
		} catch (Exception e) {
			System.out.println("PORT IN USE " + e);
			System.exit(1);
		}
		System.out.println("READY " + MainPort);
		System.out.flush();
		while (System.in.read() >= 0)
			;
		System.exit(0);
	}

	static void Setup() throws Exception {
		PackedImage.Creator = new PackedImage.ImageCreator() {
			@Override
			public PackedImage Create() {
				return new ServerImage();
			}

			@Override
			public PackedImage Create(byte[] ByteArray) {
				return new ServerImage(ByteArray);
			}
		};
		// Only reading a stream with object references calls the finder; the server has no cache.
		AOFactory.Finder = new AOFactory.AOFinder() {
			@Override
			public AutomaticObject Find(short AOID, ObjectId ID) {
				try {
					return Load(AOID, ID, true);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			public AutomaticObject Request(AutomaticObject TheAO, boolean InCacheOnly) {
				return TheAO;
			}

			@Override
			public void JoinCache(AutomaticObject TheAO) {
			}
		};
		AOFactory.RegisterAOConstructor((short) 256, AutomaticObject.class);
		AOFactory.RegisterAOConstructor((short) 257, AODeliver.class);
		Register(512, PSTParent.class);
		Register(513, PSTStudent.class);
		Register(514, PSTTeacher.class);
		Register(515, PSTClass.class);
		Register(516, PSTPlan.class);
		Register(768, PSTSchool.class);
		Register(769, PSTGrade.class);
		Register(770, PSTRelationship.class);
		Register(771, PSTNotification.class);
		Register(772, PSTHomework.class);
		Register(773, PSTExam.class);
		Register(774, PSTEncourage.class);
		Register(775, PSTAppItem.class);
		Register(776, PSTTakeLeave.class);
		Register(777, PSTSchedule.class);
		Accounts = new MongoTable(Database, "Accounts", "UserName");
		Tokens = new MongoTable(Database, "Tokens");
		Phones = new MongoTable(Database, "Phones");
		Posts = new MongoTable(Database, "Posts", "Board");
		Scores = new MongoTable(Database, "Scores", "Student");
		Recommends = new MongoTable(Database, "Recommends", "Person");
		Feedbacks = new MongoTable(Database, "Feedbacks");
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				RequestServer.class.getResourceAsStream("areas.txt"), StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null;)
			if (!line.startsWith("#") && line.trim().length() > 0)
				Areas.put(Integer.valueOf(line.trim().split(" +")[0]), line.trim().split(" +")[1]);
		reader.close();
	}

	static void Register(int AOID, Class<? extends AutomaticObject> TheClass) {
		AOFactory.RegisterAOConstructor((short) AOID, TheClass, new MongoTable(Database, TheClass.getSimpleName()));
	}

	static void Listen(int Port, final String RequestName) throws Exception {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(Host, Port));
		Thread acceptor = new Thread() {
			@Override
			public void run() {
				while (true)
					try {
						final Socket socket = server.accept();
						new Thread() {
							@Override
							public void run() {
								try {
									ServerCommunicate.RecieveAndSend(socket, new ServerCommunicate.SocketProcess() {
										@Override
										public void Process(DataInputStream dis, DataOutputStream dos) throws Exception {
											synchronized (Lock) {
												Serve(RequestName, dis, dos);
											}
										}
									});
								} catch (Exception e) {
								}
								try {
									socket.close();
								} catch (Exception e) {
								}
							}
						}.start();
					} catch (Exception e) {
					}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	static void Serve(String RequestName, DataInputStream dis, DataOutputStream dos) throws Exception {
		if (RequestName == null) {
			int index = Arrays.asList(RequestNames).indexOf(dis.readUTF());
			dos.writeUTF(Host);
			dos.writeInt(index < 0 ? MainPort : MainPort + 1 + index);
		} else if (RequestName.equals("RequestObject"))
			RequestObject(dis, dos);
		else {
			AOList Result;
			try {
				AODeliver Request = (AODeliver) AOFactory.CreateEmptyAO(dis);
				Request.ReadEntity(dis);
				Result = (AOList) RequestServer.class.getDeclaredMethod(RequestName, AODeliver.class).invoke(null, Request);
			} catch (Exception e) {
				(e instanceof InvocationTargetException ? e.getCause() : e).printStackTrace();
				Result = Refuse("服务器处理请求失败！");
			}
			Result.WriteEntity(dos);
		}
	}

	// ---------- storage helpers ----------

	static MongoTable TableOf(Class<?> TheClass) {
		ClassStreamer cs = AutomaticObject.GetClassStreamer(TheClass);
		return cs == null ? null : cs.getTable();
	}

	static AutomaticObject Load(short AOID, ObjectId ID, boolean Verified) throws Exception {
		Class<? extends AutomaticObject> TheClass = AOFactory.MapAOIDClass.get(AOID);
		MongoTable table = TheClass == null || ID == null ? null : TableOf(TheClass);
		DBObject record = table == null ? null : table.queryByID(ID);
		if (record == null)
			return null;
		AutomaticObject ao = AOFactory.CreateEmptyAO(AOID, ID);
		ao.ReadFromMongoRecord(record, Verified);
		return ao;
	}

	@SuppressWarnings("unchecked")
	static <T extends AutomaticObject> T Load(Class<T> TheClass, ObjectId ID) throws Exception {
		return (T) Load(AutomaticObject.GetAOID(TheClass), ID, true);
	}

	/** The whole object behind a header read from a list. */
	static AutomaticObject Fill(AutomaticObject Shell) throws Exception {
		return Load(Shell.GetAOID(), Shell.getID(), true);
	}

	@SuppressWarnings("unchecked")
	static PSTPerson LoadPerson(ObjectId ID) throws Exception {
		for (Class<?> c : PersonClasses) {
			PSTPerson person = (PSTPerson) Load((Class<? extends AutomaticObject>) c, ID);
			if (person != null)
				return person;
		}
		return null;
	}

	static AOList FindAll(Class<? extends AutomaticObject> TheClass, DBObject Query) throws Exception {
		AOList list = new AOList();
		for (DBObject record : TableOf(TheClass).queryForCursor(Query)) {
			AutomaticObject ao = AOFactory.CreateEmptyAO(AutomaticObject.GetAOID(TheClass), null);
			ao.ReadFromMongoRecord(record, true);
			list.add(ao);
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	static <T extends AutomaticObject> T FindOne(Class<T> TheClass, DBObject Query) throws Exception {
		AOList list = FindAll(TheClass, Query);
		return list.isEmpty() ? null : (T) list.get(0);
	}

	static void Push(AutomaticObject Owner, String Field, AutomaticObject Item) {
		TableOf(Owner.getClass()).pushValue(new BasicDBObject("_id", Owner.getID()), Field, Item.MakeMongoHeader());
	}

	static void Pull(AutomaticObject Owner, String Field, ObjectId ItemID) {
		TableOf(Owner.getClass()).pullValue(new BasicDBObject("_id", Owner.getID()), Field, new BasicDBObject("ID", ItemID));
	}

	static void Remove(Class<?> TheClass, ObjectId ID) {
		TableOf(TheClass).remove(new BasicDBObject("_id", ID));
	}

	static boolean ContainsID(AOList List, ObjectId ID) {
		for (AutomaticObject ao : List)
			if (ID.equals(ao.getID()))
				return true;
		return false;
	}

	static AOList Answer(AutomaticObject... Items) {
		AOList list = new AOList();
		for (AutomaticObject ao : Items)
			list.add(ao);
		return list;
	}

	static AOList Refuse(String ErrorString) {
		AOList list = new AOList();
		list.setErrorString(ErrorString);
		return list;
	}

	static PSTPerson LoginPerson(AODeliver Request) throws Exception {
		DBObject session = Request.getToken() == null ? null : Tokens.query(new BasicDBObject("_id", Request.getToken()));
		return session == null ? null : LoadPerson((ObjectId) session.get("Person"));
	}

	static void NewAccount(String UserName, String Password, PSTPerson Person) {
		Accounts.save(new BasicDBObject("UserName", UserName).append("Password", Password)
				.append("Person", Person.getID()).append("AOID", (int) Person.GetAOID()));
	}

	static PSTNotification Notify(PSTPerson Person, String Content) throws Exception {
		PSTNotification notification = new PSTNotification(new ObjectId());
		notification.setContent(Content);
		notification.WriteToMongoTable();
		Push(Person, "Notifications", notification);
		return notification;
	}

	/** Both sides of a parent-student link; returns the parent's side (its Person is the student). */
	static PSTRelationship Link(PSTPerson Parent, PSTStudent Student, String RelationshipName) throws Exception {
		String mirror;
		try {
			mirror = PSTRelationship.getMirrorRelationship("男".equals(Student.getSex()), RelationshipName);
		} catch (Exception e) {
			// 兄弟, 姐妹 and other names the mirror table lacks
			mirror = "男".equals(Student.getSex()) ? "兄弟" : "姐妹";
		}
		PSTRelationship studentSide = new PSTRelationship(Parent, RelationshipName);
		PSTRelationship parentSide = new PSTRelationship(Student, mirror);
		studentSide.WriteToMongoTable();
		parentSide.WriteToMongoTable();
		Push(Student, "Relationships", studentSide);
		Push(Parent, "Relationships", parentSide);
		return parentSide;
	}

	static boolean Unlink(PSTPerson Owner, PSTPerson Other) throws Exception {
		for (AutomaticObject ao : Owner.getRelationships()) {
			PSTRelationship relationship = (PSTRelationship) Fill(ao);
			if (relationship != null && relationship.getPerson().getID().equals(Other.getID())) {
				Pull(Owner, "Relationships", relationship.getID());
				Remove(PSTRelationship.class, relationship.getID());
				return true;
			}
		}
		return false;
	}

	static PSTClass FindOrCreateClass(int AreaID, int GradeYear, String SchoolName, String EducateStage,
			String ClassName) throws Exception {
		PSTSchool school = FindOne(PSTSchool.class, new BasicDBObject("AreaID", AreaID).append("Name", SchoolName));
		if (school == null) {
			school = new PSTSchool(new ObjectId());
			school.setName(SchoolName);
			school.setAreaID(AreaID);
			school.WriteToMongoTable();
		}
		PSTGrade grade = FindOne(PSTGrade.class, new BasicDBObject("School.ID", school.getID())
				.append("GradeYear", GradeYear).append("EducateStage", EducateStage));
		if (grade == null) {
			grade = new PSTGrade(new ObjectId());
			grade.setName(GradeYear + "级");
			grade.setGradeYear(GradeYear);
			grade.setEducateStage(EducateStage);
			grade.setSchool(school);
			grade.WriteToMongoTable();
			Push(school, "Grades", grade);
		}
		PSTClass pstClass = FindOne(PSTClass.class, new BasicDBObject("Grade.ID", grade.getID()).append("Name", ClassName));
		if (pstClass == null) {
			pstClass = new PSTClass(new ObjectId());
			pstClass.setName(ClassName);
			pstClass.setGrade(grade);
			pstClass.WriteToMongoTable();
			Push(grade, "Classes", pstClass);
		}
		return pstClass;
	}

	/** The student's phone record, made when missing. */
	static DBObject Phone(ObjectId StudentID) {
		DBObject record = Phones.query(new BasicDBObject("_id", StudentID));
		if (record == null) {
			record = new BasicDBObject("_id", StudentID);
			Phones.save(record);
		}
		return record;
	}

	static Object Value(DBObject Record, String Field, Object Default) {
		return Record.get(Field) == null ? Default : Record.get(Field);
	}

	static AODeliver Post(DBObject Record) {
		AODeliver post = new AODeliver((ObjectId) Record.get("_id"));
		for (Object o : (List<?>) Record.get("Names"))
			post.AddName((String) o);
		for (Object o : (List<?>) Record.get("Images"))
			post.AddImage(new ServerImage((byte[]) o));
		for (Object o : (List<?>) Record.get("Dates"))
			post.AddDate((Date) o);
		for (Object o : (List<?>) Record.get("Strings"))
			post.AddString((String) o);
		return post;
	}

	static byte[] FirstImage(AODeliver Request) {
		byte[] bytes = Request.getImages() == null ? null : Request.getImages().get(0).toByteArray();
		return bytes == null ? new byte[0] : bytes;
	}

	// ---------- RequestObject ----------

	/** token, int count, then each: short AOID, id, boolean hasIcon (+ long PackedTime). */
	static void RequestObject(DataInputStream dis, DataOutputStream dos) throws Exception {
		boolean verified = Tokens.query(new BasicDBObject("_id", dis.readUTF())) != null;
		int count = dis.readInt();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		for (int i = 0; i < count; i++) {
			short AOID = dis.readShort();
			ObjectId ID = AOFactory.ReadObjectID(dis);
			Long held = dis.readBoolean() ? dis.readLong() : null;
			AutomaticObject ao = Load(AOID, ID, verified);
			if (ao == null)
				out.writeShort(0);
			else {
				if (held != null && ao.getIcon() != null && ao.getIcon().PackedTime.getTime() == held)
					ao.setIcon(null);
				ao.WriteEntity(out);
			}
		}
		dos.write(baos.toByteArray());
	}

	// ---------- requests (one method per request name) ----------

	static AOList Login(AODeliver Request) throws Exception {
		ArrayList<String> strings = Request.getStrings();
		DBObject account = strings == null || strings.size() < 2 ? null
				: Accounts.query(new BasicDBObject("UserName", strings.get(0)).append("Password", strings.get(1)));
		PSTPerson person = account == null ? null : LoadPerson((ObjectId) account.get("Person"));
		if (person == null)
			return Refuse("用户名或密码错误！");
		String token = UUID.randomUUID().toString();
		Tokens.save(new BasicDBObject("_id", token).append("Person", person.getID()).append("AOID", (int) person.GetAOID()));
		AODeliver answer = new AODeliver(person.getID());
		answer.setToken(token);
		answer.AddName(person.getRoleName());
		answer.AddInteger(person.GetAOID());
		return Answer(answer);
	}

	static AOList Register(AODeliver Request) throws Exception {
		ArrayList<String> names = Request.getNames();
		ArrayList<String> strings = Request.getStrings();
		if (names == null || names.size() < 4 || names.contains("") || strings == null || strings.get(0).length() < 1)
			return Refuse("请填写完整的注册信息！");
		if (Accounts.query(new BasicDBObject("UserName", names.get(0))) != null)
			return Refuse("用户名" + names.get(0) + "已经被注册，请换一个！");
		PSTPerson person;
		if (names.get(3).equals("家长"))
			person = new PSTParent(new ObjectId());
		else if (names.get(3).equals("学生"))
			person = new PSTStudent(new ObjectId());
		else if (names.get(3).equals("老师"))
			person = new PSTTeacher(new ObjectId());
		else
			return Refuse("请选择身份！");
		person.setUserName(names.get(0));
		person.setName(names.get(1));
		person.setSex(names.get(2));
		person.setPhoneNum(strings.size() > 1 ? strings.get(1) : "");
		person.WriteToMongoTable();
		NewAccount(names.get(0), strings.get(0), person);
		return new AOList();
	}

	static AOList RequestUserName(AODeliver Request) throws Exception {
		String name = Request.getName();
		if (name == null || name.length() < 1)
			return Refuse("请输入用户名！");
		if (Accounts.query(new BasicDBObject("UserName", name)) != null)
			return Refuse("用户名" + name + "已经被使用，请换一个！");
		return new AOList();
	}

	/** 0 gives the provinces, a province its cities, a city its counties. */
	static AOList RequestAreas(AODeliver Request) throws Exception {
		int id = Request.getIntegers().get(0);
		AODeliver answer = new AODeliver();
		for (Map.Entry<Integer, String> area : Areas.entrySet()) {
			int code = area.getKey();
			int parent = code % 10000 == 0 ? 0 : (code % 100 == 0 ? code / 10000 * 10000 : code / 100 * 100);
			if (parent == id) {
				answer.AddInteger(code);
				answer.AddName(area.getValue());
			}
		}
		if (answer.getIntegers() == null)
			return Refuse("暂无该地区的下级区域数据！");
		return Answer(answer);
	}

	static AOList RequestSchools(AODeliver Request) throws Exception {
		String filter = Request.getName() == null ? "" : Request.getName();
		AOList result = new AOList();
		for (AutomaticObject school : FindAll(PSTSchool.class, new BasicDBObject("AreaID", Request.getIntegers().get(0))))
			if (school.getName().contains(filter))
				result.add(school);
		return result;
	}

	static AOList RequestClasses(AODeliver Request) throws Exception {
		ArrayList<Integer> integers = Request.getIntegers();
		ArrayList<String> names = Request.getNames();
		PSTSchool school = FindOne(PSTSchool.class, new BasicDBObject("AreaID", integers.get(0)).append("Name", names.get(0)));
		PSTGrade grade = school == null ? null : FindOne(PSTGrade.class, new BasicDBObject("School.ID", school.getID())
				.append("GradeYear", integers.get(1)).append("EducateStage", names.get(1)));
		return grade == null ? new AOList() : FindAll(PSTClass.class, new BasicDBObject("Grade.ID", grade.getID()));
	}

	/**
	 * ID parent; Integers [area, intake year]; Names [school, class, user name, true name, sex];
	 * Strings [stage, phone, relationship]. Answer [PSTNotification, PSTRelationship].
	 */
	static AOList CreateStudent(AODeliver Request) throws Exception {
		PSTParent parent = Load(PSTParent.class, Request.getID());
		if (parent == null)
			return Refuse("只有家长才能创建学生账号！");
		ArrayList<Integer> integers = Request.getIntegers();
		ArrayList<String> names = Request.getNames();
		ArrayList<String> strings = Request.getStrings();
		if (Accounts.query(new BasicDBObject("UserName", names.get(2))) != null)
			return Refuse("用户名" + names.get(2) + "已经被使用，请换一个！");
		PSTClass pstClass = FindOrCreateClass(integers.get(0), integers.get(1), names.get(0), strings.get(0), names.get(1));
		PSTStudent student = new PSTStudent(new ObjectId());
		student.setUserName(names.get(2));
		student.setName(names.get(3));
		student.setSex(names.get(4));
		student.setPhoneNum(strings.get(1));
		student.getClasses().add(pstClass);
		student.getCertifiedPerson().add(parent);
		student.WriteToMongoTable();
		NewAccount(names.get(2), InitialPassword, student);
		Push(pstClass, "Students", student);
		PSTRelationship relationship = Link(parent, student, strings.get(2));
		PSTNotification notification = Notify(parent, "已经为" + student.getName() + "创建了学生账号，用户名：" + names.get(2)
				+ "，初始密码：" + InitialPassword + "。请在" + student.getName() + "的手机上用这个账号登录。");
		return Answer(notification, relationship);
	}

	/** Names [user name or phone, true name, relationship]. Answer [PSTRelationship, PSTNotification]. */
	static AOList LinkStudent(AODeliver Request) throws Exception {
		PSTPerson me = LoginPerson(Request);
		if (me == null)
			return Refuse(LoginExpired);
		ArrayList<String> names = Request.getNames();
		BasicDBList either = new BasicDBList();
		either.add(new BasicDBObject("UserName", names.get(0)));
		either.add(new BasicDBObject("PhoneNum", names.get(0)));
		PSTStudent student = FindOne(PSTStudent.class, new BasicDBObject("$or", either).append("Name", names.get(1)));
		if (student == null)
			return Refuse("没有找到用户名或手机号为" + names.get(0) + "、姓名为" + names.get(1) + "的学生！");
		for (AutomaticObject ao : student.getRelationships()) {
			PSTRelationship relationship = (PSTRelationship) Fill(ao);
			if (relationship != null && relationship.getPerson().getID().equals(me.getID()))
				return Refuse("您已经与" + student.getName() + "建立关联关系，无需再次关联！");
		}
		PSTRelationship relationship = Link(me, student, names.get(2));
		PSTNotification notification = Notify(me, "您已经与" + student.getName() + "建立了关联，" + student.getName()
				+ "或已通过验证的家长验证您的身份后，您就可以查看" + student.getName() + "的相关信息了。");
		Notify(student, me.getName() + "（" + names.get(2) + "）与你建立了关联，请在学生概况中验证其身份。");
		return Answer(relationship, notification);
	}

	/** ID student; the link of the logged-in person with the student is removed on both sides. */
	static AOList DeleteStudent(AODeliver Request) throws Exception {
		PSTPerson me = LoginPerson(Request);
		if (me == null)
			return Refuse(LoginExpired);
		PSTStudent student = Load(PSTStudent.class, Request.getID());
		if (student == null || !Unlink(me, student))
			return Refuse("您与该学生没有关联！");
		Unlink(student, me);
		Pull(student, "CertifiedPerson", me.getID());
		return new AOList();
	}

	/** ID student, IDs parents. Answer the notifications sent to the parents. */
	static AOList CertifyParents(AODeliver Request) throws Exception {
		PSTPerson me = LoginPerson(Request);
		if (me == null)
			return Refuse(LoginExpired);
		PSTStudent student = Load(PSTStudent.class, Request.getID());
		if (student == null || Request.getIDs() == null)
			return Refuse("请至少选择一个要进行授权的家长！");
		if (!me.getID().equals(student.getID()) && !ContainsID(student.getCertifiedPerson(), me.getID()))
			return Refuse("您还没有通过验证，不能为其他家长授权！");
		AOList result = new AOList();
		for (ObjectId id : Request.getIDs()) {
			PSTPerson parent = LoadPerson(id);
			if (parent == null || ContainsID(student.getCertifiedPerson(), id))
				continue;
			Push(student, "CertifiedPerson", parent);
			result.add(Notify(parent, me.getName() + "已经验证了您的身份，现在您可以查看" + student.getName() + "的相关信息了。"));
		}
		return result;
	}

	/** ID person, Names [field], Strings [value] or Images [icon]; by the person or a certified parent. */
	static AOList ChangeUserInfo(AODeliver Request) throws Exception {
		PSTPerson me = LoginPerson(Request);
		if (me == null)
			return Refuse(LoginExpired);
		PSTPerson person = LoadPerson(Request.getID());
		if (person == null || !me.getID().equals(person.getID()) && !ContainsID(person.getCertifiedPerson(), me.getID()))
			return Refuse("您没有修改该用户信息的权限！");
		String field = Request.getNames().get(0);
		BasicDBObject query = new BasicDBObject("_id", person.getID());
		if (field.equals("Icon"))
			TableOf(person.getClass()).setFieldValue(query, "Icon", Request.getImages().get(0).toMongObject());
		else if (field.equals("Password")) {
			if (Request.getStrings().get(0).length() < 1)
				return Refuse("密码不能为空！");
			Accounts.setFieldValue(new BasicDBObject("Person", person.getID()), "Password", Request.getStrings().get(0));
		} else if (Arrays.asList("Name", "Sex", "PhoneNum", "Email").contains(field))
			TableOf(person.getClass()).setFieldValue(query, field, Request.getStrings().get(0));
		else
			return Refuse("不能修改" + field + "！");
		return new AOList();
	}

	/**
	 * ID creator; Integers [creator AOID, time length, max score, extra score]; Strings [category,
	 * subject (class exams only)]; IDs [class, or student for a home quiz]; Name; Dates [start].
	 */
	static AOList CreateExam(AODeliver Request) throws Exception {
		PSTPerson creator = LoadPerson(Request.getID());
		ArrayList<Integer> integers = Request.getIntegers();
		ArrayList<String> strings = Request.getStrings();
		if (creator == null || Request.getIDs() == null)
			return Refuse("考试信息不完整！");
		boolean classExam = strings.size() > 1;
		AutomaticObject objective = classExam ? Load(PSTClass.class, Request.getIDs().get(0))
				: Load(PSTStudent.class, Request.getIDs().get(0));
		if (objective == null)
			return Refuse("没有找到考试的班级或学生！");
		PSTExam exam = new PSTExam(new ObjectId());
		exam.setName(Request.getName());
		exam.setCategory(strings.get(0));
		if (classExam)
			exam.setSubject(strings.get(1));
		exam.setObjective(objective);
		exam.setCreator(creator);
		exam.setStartTime(Request.getDates().get(0));
		exam.setTimeLength(integers.get(1));
		exam.setMaxScore(integers.get(2));
		exam.setExtraScore(integers.get(3));
		exam.WriteToMongoTable();
		Push(objective, "Exams", exam);
		Push(creator, "CreatedExams", exam);
		return Answer(exam);
	}

	/** ID exam; only its creator may delete it. */
	static AOList DeleteExam(AODeliver Request) throws Exception {
		PSTPerson me = LoginPerson(Request);
		if (me == null)
			return Refuse(LoginExpired);
		PSTExam exam = Load(PSTExam.class, Request.getID());
		if (exam == null)
			return Refuse("没有找到这次考试！");
		if (!exam.getCreator().getID().equals(me.getID()))
			return Refuse("只能删除您自己创建的考试！");
		Pull(exam.getObjective(), "Exams", exam.getID());
		Pull(exam.getCreator(), "CreatedExams", exam.getID());
		Remove(PSTExam.class, exam.getID());
		Scores.remove(new BasicDBObject("Exam", exam.getID()));
		return new AOList();
	}

	/** ID student. Answer one AODeliver: IDs exams, Doubles [score, extra score] per exam; none without scores. */
	static AOList RequestExamScores(AODeliver Request) throws Exception {
		AODeliver answer = new AODeliver(Request.getID());
		for (DBObject record : Scores.queryForCursor(new BasicDBObject("Student", Request.getID()))) {
			answer.AddID((ObjectId) record.get("Exam"));
			answer.AddDouble((Double) record.get("Score"));
			answer.AddDouble((Double) record.get("ExtraScore"));
		}
		return answer.getIDs() == null ? new AOList() : Answer(answer);
	}

	/** ID exam, IDs students, Doubles [score, extra score] per student. */
	static AOList UploadExamScores(AODeliver Request) throws Exception {
		PSTExam exam = Load(PSTExam.class, Request.getID());
		if (exam == null)
			return Refuse("没有找到这次考试！");
		for (int i = 0; i < Request.getIDs().size(); i++) {
			double score = Request.getDoubles().get(i * 2);
			double extra = Request.getDoubles().get(i * 2 + 1);
			if (score < 0 || score > exam.getMaxScore() || extra < 0 || extra > exam.getExtraScore())
				return Refuse("请输入0~" + exam.getMaxScore() + "之间的分数值！");
			BasicDBObject key = new BasicDBObject("Exam", exam.getID()).append("Student", Request.getIDs().get(i));
			Scores.remove(key);
			Scores.save(new BasicDBObject(key).append("Score", score).append("ExtraScore", extra));
		}
		return new AOList();
	}

	/** ID student, Integers [sender AOID], Doubles [stars], Strings [text]. Answer [PSTEncourage]. */
	static AOList UploadEncourage(AODeliver Request) throws Exception {
		PSTPerson me = LoginPerson(Request);
		if (me == null)
			return Refuse(LoginExpired);
		PSTStudent student = Load(PSTStudent.class, Request.getID());
		if (student == null)
			return Refuse("没有找到该学生！");
		PSTEncourage encourage = new PSTEncourage(new ObjectId());
		encourage.setPerson(me);
		encourage.setWhen(new Date());
		encourage.setStar(Request.getDoubles().get(0));
		encourage.setContent(Request.getStrings().get(0));
		encourage.WriteToMongoTable();
		Push(student, "EncouragesIn", encourage);
		Push(me, "EncouragesOut", encourage);
		return Answer(encourage);
	}

	/** ID student; Names [subject, content, content type]; Dates plan days; Integers content numbers. */
	static AOList CreatePlan(AODeliver Request) throws Exception {
		PSTStudent student = Load(PSTStudent.class, Request.getID());
		if (student == null)
			return Refuse("没有找到该学生！");
		if (Request.getDates() == null || Request.getIntegers() == null)
			return Refuse("请选择学习内容和执行计划的日期！");
		PSTPlan plan = new PSTPlan(new ObjectId());
		plan.setSubject(Request.getNames().get(0));
		plan.setContent(Request.getNames().get(1));
		plan.setContentType(Request.getNames().get(2));
		plan.getPlanDates().addAll(Request.getDates());
		plan.getContentNumbers().addAll(Request.getIntegers());
		plan.getSelfCheckDates();
		plan.getCheckDates();
		// Checker stays index-aligned with ContentNumbers; the student stands where nobody checked yet
		for (int i = 0; i < Request.getIntegers().size(); i++)
			plan.getChecker().add(student);
		plan.WriteToMongoTable();
		Push(student, "Plans", plan);
		return Answer(plan);
	}

	/** ID student, IDs [plan]. */
	static AOList DeletePlan(AODeliver Request) throws Exception {
		PSTStudent student = Load(PSTStudent.class, Request.getID());
		if (student == null || Request.getIDs() == null)
			return Refuse("没有找到该学习计划！");
		for (ObjectId id : Request.getIDs()) {
			Pull(student, "Plans", id);
			Remove(PSTPlan.class, id);
		}
		return new AOList();
	}

	/**
	 * ID plan, IDs [student], Dates [check time], Integers content numbers. A student's check sets
	 * SelfCheckDates to the day, a parent's sets CheckDates to the time and Checker to the parent.
	 */
	static AOList UploadPlanCheck(AODeliver Request) throws Exception {
		PSTPerson me = LoginPerson(Request);
		if (me == null)
			return Refuse(LoginExpired);
		PSTPlan plan = Load(PSTPlan.class, Request.getID());
		if (plan == null)
			return Refuse("没有找到该学习计划！");
		Date when = Request.getDates().get(0);
		for (Integer number : Request.getIntegers()) {
			int i = plan.getContentNumbers().indexOf(number);
			if (i < 0)
				continue;
			if (me instanceof PSTStudent) {
				if (plan.getSelfCheckDates().get(i).getTime() == 0)
					plan.getSelfCheckDates().set(i, DateFunctions.GetPureDate(when));
			} else if (plan.getSelfCheckDates().get(i).getTime() != 0 && plan.getCheckDates().get(i).getTime() == 0) {
				plan.getCheckDates().set(i, when);
				plan.getChecker().set(i, me);
			}
		}
		plan.WriteToMongoTable();
		return new AOList();
	}

	/** Name board, Integers [first, count]. Answer the posts, newest first. */
	static AOList RequestPosts(AODeliver Request) throws Exception {
		AOList result = new AOList();
		for (DBObject record : Posts.queryForCursor(new BasicDBObject("Board", Request.getName()))
				.sort(new BasicDBObject("_id", -1)).skip(Request.getIntegers().get(0)).limit(Request.getIntegers().get(1)))
			result.add(Post(record));
		return result;
	}

	/** Name board, Names [writer], Images [icon] (may lack), Strings [text]. Answer [post]. */
	static AOList PostNew(AODeliver Request) throws Exception {
		if (Request.getStrings() == null || Request.getStrings().get(0).trim().length() < 1)
			return Refuse("帖子内容不能为空！");
		DBObject record = new BasicDBObject("_id", new ObjectId()).append("Board", Request.getName())
				.append("Names", Arrays.asList(Request.getNames().get(0)))
				.append("Images", Arrays.asList(FirstImage(Request)))
				.append("Dates", Arrays.asList(new Date()))
				.append("Strings", Arrays.asList(Request.getStrings().get(0)));
		Posts.save(record);
		return Answer(Post(Posts.query(new BasicDBObject("_id", record.get("_id")))));
	}

	/** ID post, Name board, Names [writer], Images [icon] (may lack), Strings [text]. Answer [the whole post]. */
	static AOList PostFollow(AODeliver Request) throws Exception {
		BasicDBObject query = new BasicDBObject("_id", Request.getID());
		if (Posts.query(query) == null)
			return Refuse("该帖子已经不存在！");
		if (Request.getStrings() == null || Request.getStrings().get(0).trim().length() < 1)
			return Refuse("帖子内容不能为空！");
		Posts.pushValue(query, "Names", Request.getNames().get(0));
		Posts.pushValue(query, "Images", FirstImage(Request));
		Posts.pushValue(query, "Dates", new Date());
		Posts.pushValue(query, "Strings", Request.getStrings().get(0));
		return Answer(Post(Posts.query(query)));
	}

	/** ID student. Answer one AODeliver: IDs the student's PSTAppItems, States blacklisted. */
	static AOList RequestBlackList(AODeliver Request) throws Exception {
		DBObject phone = Phone(Request.getID());
		List<?> black = (List<?>) Value(phone, "Black", new BasicDBList());
		AODeliver answer = new AODeliver(Request.getID());
		for (Object id : (List<?>) Value(phone, "Apps", new BasicDBList())) {
			PSTAppItem item = Load(PSTAppItem.class, (ObjectId) id);
			answer.AddID(item.getID());
			answer.AddState(black.contains(item.getAppPackageName()));
		}
		if (answer.getIDs() == null)
			return Refuse("学生的手机还没有上传应用列表，请在学生手机上登录后再试！");
		return Answer(answer);
	}

	/** ID student; IDs apps, Strings their packages, States blacklisted. */
	static AOList UploadBlackList(AODeliver Request) throws Exception {
		Phone(Request.getID());
		BasicDBList black = new BasicDBList();
		for (int i = 0; Request.getStates() != null && i < Request.getStates().size(); i++)
			if (Request.getStates().get(i))
				black.add(Request.getStrings().get(i));
		Phones.setFieldValue(new BasicDBObject("_id", Request.getID()), "Black", black);
		return new AOList();
	}

	/** Name message, Names contacts, Strings mobiles. Credits for each mobile not recommended before. Answer [PSTNotification]. */
	static AOList Recommend(AODeliver Request) throws Exception {
		PSTPerson me = LoginPerson(Request);
		if (me == null)
			return Refuse(LoginExpired);
		if (Request.getStrings() == null)
			return Refuse("请选择要推荐的亲友！");
		int count = 0;
		for (int i = 0; i < Request.getStrings().size(); i++) {
			BasicDBObject key = new BasicDBObject("Person", me.getID()).append("Mobile", Request.getStrings().get(i));
			if (Recommends.query(key) == null)
				count++;
			Recommends.remove(key);
			Recommends.save(key.append("Name", Request.getNames().get(i)).append("Message", Request.getName())
					.append("Date", new Date()));
		}
		int credits = me.getCredits() + count * 10;
		TableOf(me.getClass()).setFieldValue(new BasicDBObject("_id", me.getID()), "Credits", credits);
		return Answer(Notify(me, "感谢您向" + Request.getStrings().size() + "位亲友推荐了我们！您获得了" + count * 10
				+ "积分，当前积分为" + credits + "。"));
	}

	/** Name text. */
	static AOList Feedback(AODeliver Request) throws Exception {
		if (Request.getName() == null)
			return Refuse("请输入反馈内容！");
		PSTPerson me = LoginPerson(Request);
		Feedbacks.save(new BasicDBObject("Person", me == null ? null : me.getID()).append("Text", Request.getName())
				.append("Date", new Date()));
		return new AOList();
	}

	/** ID student; per app Names [name], Strings [package], Images [icon], States [system app]. */
	static AOList UploadApps(AODeliver Request) throws Exception {
		DBObject phone = Phone(Request.getID());
		// an app keeps its id while its package stays on the phone
		Map<String, ObjectId> old = new LinkedHashMap<String, ObjectId>();
		for (Object id : (List<?>) Value(phone, "Apps", new BasicDBList())) {
			PSTAppItem item = Load(PSTAppItem.class, (ObjectId) id);
			if (item != null)
				old.put(item.getAppPackageName(), item.getID());
		}
		BasicDBList apps = new BasicDBList();
		for (int i = 0; Request.getNames() != null && i < Request.getNames().size(); i++) {
			String packageName = Request.getStrings().get(i);
			PSTAppItem item = new PSTAppItem(old.containsKey(packageName) ? old.remove(packageName) : new ObjectId());
			item.setAppName(Request.getNames().get(i));
			item.setAppPackageName(packageName);
			if (Request.getImages() != null && i < Request.getImages().size())
				item.setIcon(Request.getImages().get(i));
			item.setCategory(Request.getStates() != null && Request.getStates().get(i) ? "系统应用" : "用户应用");
			item.WriteToMongoTable();
			apps.add(item.getID());
		}
		for (ObjectId id : old.values())
			Remove(PSTAppItem.class, id);
		Phones.setFieldValue(new BasicDBObject("_id", Request.getID()), "Apps", apps);
		return new AOList();
	}

	/**
	 * ID student, Doubles [latitude, longitude, battery]. Answer one AODeliver: Integers [report
	 * interval s, WarnningDistance], States [KillBlackApp], Strings blacklisted packages.
	 */
	static AOList UploadState(AODeliver Request) throws Exception {
		DBObject phone = Phone(Request.getID());
		ArrayList<Double> doubles = Request.getDoubles();
		Phones.setObject(new BasicDBObject("_id", Request.getID()), new BasicDBObject("Latitude", doubles.get(0))
				.append("Longitude", doubles.get(1)).append("Battery", doubles.get(2)).append("Time", new Date()));
		AODeliver answer = new AODeliver(Request.getID());
		answer.AddInteger((Integer) Value(phone, "Interval", 120));
		answer.AddInteger((Integer) Value(phone, "WarnningDistance", -500));
		answer.AddState((Boolean) Value(phone, "KillBlackApp", false));
		for (Object packageName : (List<?>) Value(phone, "Black", new BasicDBList()))
			answer.AddString((String) packageName);
		return Answer(answer);
	}

	/**
	 * IDs students, Integers [report interval s] (kept for each student). Answer per student with a
	 * report or monitoring settings: AODeliver ID student, Doubles [latitude, longitude, battery] and
	 * Dates [report time] (only once reported), States [KillBlackApp], Integers [WarnningDistance].
	 */
	static AOList RequestStates(AODeliver Request) throws Exception {
		AOList result = new AOList();
		for (ObjectId id : Request.getIDs()) {
			DBObject phone = Phone(id);
			if (Request.getIntegers() != null)
				Phones.setFieldValue(new BasicDBObject("_id", id), "Interval", Request.getIntegers().get(0));
			if (phone.get("Time") == null && phone.get("KillBlackApp") == null && phone.get("WarnningDistance") == null)
				continue;
			AODeliver state = new AODeliver(id);
			if (phone.get("Time") != null) {
				state.AddDouble((Double) phone.get("Latitude"));
				state.AddDouble((Double) phone.get("Longitude"));
				state.AddDouble((Double) phone.get("Battery"));
				state.AddDate((Date) phone.get("Time"));
			}
			state.AddState((Boolean) Value(phone, "KillBlackApp", false));
			state.AddInteger((Integer) Value(phone, "WarnningDistance", -500));
			result.add(state);
		}
		return result;
	}

	/** ID student, States [KillBlackApp], Integers [WarnningDistance]. */
	static AOList UploadMonitor(AODeliver Request) throws Exception {
		Phone(Request.getID());
		Phones.setObject(new BasicDBObject("_id", Request.getID()), new BasicDBObject("KillBlackApp",
				Request.getStates().get(0)).append("WarnningDistance", Request.getIntegers().get(0)));
		return new AOList();
	}

	/**
	 * Per message: IDs [class], Names [subject], Strings [text], Dates [received]. 学校通知 makes a
	 * PSTNotification on the class, another subject a PSTHomework. Answer the objects made.
	 */
	static AOList UploadSMS(AODeliver Request) throws Exception {
		AOList result = new AOList();
		for (int i = 0; Request.getIDs() != null && i < Request.getIDs().size(); i++) {
			PSTClass pstClass = Load(PSTClass.class, Request.getIDs().get(i));
			if (pstClass == null)
				continue;
			if (Request.getNames().get(i).equals("学校通知")) {
				PSTNotification notification = new PSTNotification(new ObjectId());
				notification.setContent(Request.getStrings().get(i));
				notification.setPublishDate(Request.getDates().get(i));
				notification.WriteToMongoTable();
				Push(pstClass, "Notifications", notification);
				result.add(notification);
			} else {
				PSTHomework homework = new PSTHomework(new ObjectId());
				homework.setSubject(Request.getNames().get(i));
				homework.setContent(Request.getStrings().get(i));
				homework.setPublishDate(Request.getDates().get(i));
				homework.WriteToMongoTable();
				Push(pstClass, "Homeworks", homework);
				result.add(homework);
			}
		}
		return result;
	}

	/** Answer one AODeliver: Integers [versionCode], Names [versionName], Strings [address] from version.txt. */
	static AOList RequestVersion(AODeliver Request) throws Exception {
		Properties version = new Properties();
		InputStreamReader reader = new InputStreamReader(RequestServer.class.getResourceAsStream("version.txt"),
				StandardCharsets.UTF_8);
		version.load(reader);
		reader.close();
		AODeliver answer = new AODeliver();
		answer.AddInteger(Integer.parseInt(version.getProperty("versionCode")));
		answer.AddName(version.getProperty("versionName"));
		answer.AddString(version.getProperty("address"));
		return Answer(answer);
	}
}
