package com.belmeza.baseobjects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.belmeza.pstobjects.PSTExam;
import com.belmeza.pstobjects.PSTPlan;
import com.belmeza.pstobjects.PSTStudent;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import stubserver.ServerImage;

/** The Mongo mapping the request server keeps its records with. */
public class MongoMappingTest {
	static MongoTable Students, Plans, Exams;

	public static class Held extends AutomaticObject {
		@Transport short s; @Transport byte b; @Transport float f; @Transport char c;
		@Transport InsideMapObject map; @Transport ArrayList<Object> items;
	}

	@BeforeClass
	public static void setUpDatabase() {
		DB db = new MongoClient(new ServerAddress(new MongoServer(new MemoryBackend()).bind())).getDB("test");
		Students = new MongoTable(db, "Students", "UserName");
		Plans = new MongoTable(db, "Plans");
		Exams = new MongoTable(db, "Exams");
		AOFactory.RegisterAOConstructor((short) 513, PSTStudent.class, Students);
		AOFactory.RegisterAOConstructor((short) 516, PSTPlan.class, Plans);
		AOFactory.RegisterAOConstructor((short) 773, PSTExam.class, Exams);
		AOFactory.RegisterAOConstructor((short) 0x3FA, Held.class, new MongoTable(db, "Held"));
		PackedImage.Creator = new PackedImage.ImageCreator() {
			public PackedImage Create() {
				return new ServerImage();
			}

			public PackedImage Create(byte[] bytes) {
				return new ServerImage(bytes);
			}
		};
	}

	@Test
	public void writtenObjectReadsBackWithFieldsListsDatesImagesAndReferences() throws Exception {
		PSTStudent student = new PSTStudent(new ObjectId());
		PSTPlan plan = new PSTPlan(new ObjectId());
		plan.setName("背单词");
		plan.setSubject("英语");
		Date start = new Date(1700000000000L);
		plan.getPlanDates().addAll(Arrays.asList(start, new Date(start.getTime() + 86400000)));
		plan.getContentNumbers().addAll(Arrays.asList(1, 2, 5));
		plan.getChecker().add(student);
		plan.setIcon(new ServerImage(new byte[] { 1, 2, 3 }));
		plan.WriteToMongoTable();

		PSTPlan read = new PSTPlan(plan.getID());
		read.ReadFromMongoRecord(true);
		assertEquals("背单词", read.getName());
		assertEquals("英语", read.getSubject());
		assertEquals(plan.getPlanDates(), read.getPlanDates());
		assertEquals(Arrays.asList(1, 2, 5), read.getContentNumbers());
		assertEquals(student.getID(), read.getChecker().get(0).getID());
		assertSame(PSTStudent.class, read.getChecker().get(0).getClass());
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.getIcon().toByteArray());

		PSTExam exam = new PSTExam(new ObjectId());
		exam.setObjective(student);
		exam.setStartTime(start);
		exam.setMaxScore(100);
		exam.WriteToMongoTable();
		PSTExam readExam = new PSTExam(exam.getID());
		readExam.ReadFromMongoRecord(false);
		assertEquals(student.getID(), readExam.getObjective().getID());
		assertEquals(start, readExam.getStartTime());
		assertEquals(100, readExam.getMaxScore());
	}

	@Test
	public void mustVerifyFieldsAreReadOnlyWhenVerified() throws Exception {
		PSTStudent student = new PSTStudent(new ObjectId());
		student.setName("李雷");
		student.setPhoneNum("13800000000");
		student.WriteToMongoTable();

		PSTStudent unverified = new PSTStudent(student.getID());
		unverified.ReadFromMongoRecord(false);
		assertEquals("李雷", unverified.getName());
		assertNull(unverified.getPhoneNum());
		PSTStudent verified = new PSTStudent(student.getID());
		verified.ReadFromMongoRecord(true);
		assertEquals("13800000000", verified.getPhoneNum());
	}

	@Test
	public void setPushAndPullChangeOnlyTheMatchedRecord() throws Exception {
		PSTStudent first = new PSTStudent(new ObjectId());
		PSTStudent second = new PSTStudent(new ObjectId());
		first.setUserName("first");
		second.setUserName("second");
		first.WriteToMongoTable();
		second.WriteToMongoTable();
		PSTExam exam = new PSTExam(new ObjectId());

		Students.setFieldValue(new MongoObject(first.getID()), "Name", "韩梅梅");
		Students.pushValue(new MongoObject(first.getID()), "Exams", exam.MakeMongoHeader());
		PSTStudent read = new PSTStudent(first.getID());
		read.ReadFromMongoRecord(true);
		assertEquals("韩梅梅", read.getName());
		assertEquals("first", read.getUserName());
		assertEquals(exam.getID(), read.getExams().get(0).getID());

		Students.pullValue(new MongoObject(first.getID()), "Exams", exam.MakeMongoHeader());
		read = new PSTStudent(first.getID());
		read.ReadFromMongoRecord(true);
		assertEquals(0, read.getExams().size());
		DBObject other = Students.queryByID(second.getID());
		assertNull(other.get("Name"));
		assertEquals(0, ((java.util.List<?>) other.get("Exams")).size());
		assertEquals(second.getID(), Students.query(new MongoObject("UserName", "second"), "UserName").get("_id"));
	}

	@Test
	public void smallNumbersMapsAndListsOfObjectsReadBack() throws Exception {
		PSTStudent student = new PSTStudent(new ObjectId());
		InsideMapObject inner = new InsideMapObject();
		inner.put("n", (short) 5);
		Held held = new Held();
		held.setID(new ObjectId());
		held.s = 3; held.b = 4; held.f = 1.5f; held.c = '字';
		held.map = new InsideMapObject();
		held.map.put("who", student);
		held.map.put("inner", inner);
		held.items = new ArrayList<Object>(Arrays.asList(student, new ServerImage(new byte[] { 1 }), inner, "x"));
		held.WriteToMongoTable();

		Held read = new Held();
		read.setID(held.getID());
		read.ReadFromMongoRecord(true);
		assertEquals(3, read.s);
		assertEquals(4, read.b);
		assertEquals(1.5f, read.f, 0);
		assertEquals('字', read.c);
		assertSame(PSTStudent.class, read.map.get("who").getClass());
		assertEquals(student.getID(), ((AutomaticObject) read.map.get("who")).getID());
		assertEquals(inner, read.map.get("inner"));
		assertEquals(student.getID(), ((PSTStudent) read.items.get(0)).getID());
		assertArrayEquals(new byte[] { 1 }, ((PackedImage) read.items.get(1)).toByteArray());
		assertEquals(Arrays.asList(inner, "x"), read.items.subList(2, 4));
	}
}
