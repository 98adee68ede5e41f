package com.belmeza.baseobjects;

import com.mongodb.DBObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.bson.types.ObjectId;

/**
 * Maps the short class IDs used in streams and Mongo headers to AutomaticObject classes. The three
 * ranges are each 256 IDs wide, for example 0x200 to 0x2FF.
 */
public final class AOFactory {
	public static final short BasicAOID = 0x100;
	public static final short BasicAOIDMax = 0x1FF;
	public static final short DynamicAOID = 0x200;
	public static final short DynamicAOIDMax = 0x2FF;
	public static final short StaticAOID = 0x300;
	public static final short StaticAOIDMax = 0x3FF;

	public static interface AOFinder {
		public AutomaticObject Find(short AOID, ObjectId ID);

		public AutomaticObject Request(AutomaticObject TheAO, boolean RequestNow);
		
		public void JoinCache(AutomaticObject TheAO);
	}
	public static AOFinder Finder;
	public static final HashMap<Short, Class<? extends AutomaticObject>> MapAOIDClass;
	
	public static final HashMap<Class<? extends AutomaticObject>, Short> MapClassAOID; 

	static {
		MapAOIDClass = new HashMap<Short, Class<? extends AutomaticObject>>();
		MapClassAOID = new HashMap<Class<? extends AutomaticObject>, Short>();
	}

	public static final void RegisterAOConstructor(short AOID,
			Class<? extends AutomaticObject> TheClass) {
		// A duplicate ID only prints a message; the put below still replaces the earlier class.
		if (MapAOIDClass.containsKey(AOID))
			System.out.println("错误：类识别码" + String.valueOf(AOID) + "已经被"
					+ MapAOIDClass.get(AOID).getName() + "注册，" + TheClass.getName()
					+ "无法重复注册");
		MapAOIDClass.put(AOID, TheClass);
		MapClassAOID.put(TheClass, AOID);
		
		ClassStreamer.RegisterClassStreamer(TheClass);
	}
	public static final void RegisterAOConstructor(short AOID, Class<? extends AutomaticObject> TheClass, MongoTable Table) {
		if (MapAOIDClass.containsKey(AOID))
			System.out.println("错误：类识别码" + String.valueOf(AOID) + "已经被"
					+ MapAOIDClass.get(AOID).getName() + "注册，" + TheClass.getName()
					+ "无法重复注册");
		MapAOIDClass.put(AOID, TheClass);
		MapClassAOID.put(TheClass, AOID);
		
		ClassStreamer.RegisterClassStreamer(TheClass, Table);
	}
	

	/**
	 * Stream layout: a short AOID, then a flag boolean, then 12 ID bytes only when the flag is
	 * true.
	 */
	public static final AutomaticObject CreateEmptyAO(DataInputStream dis) throws Exception {
		short AOID = dis.readShort();
		ObjectId ID = ReadObjectID(dis);
		return CreateEmptyAO(AOID, ID);
	}
	public static final AutomaticObject CreateEmptyAO(short AOID, ObjectId ID) throws Exception {
		Class<? extends AutomaticObject> TheClass = MapAOIDClass.get(AOID);
		if (TheClass == null)
			throw new Exception("Unknown AOID: " + String.valueOf(AOID));
		// The class needs an accessible no-argument constructor, or newInstance throws.
		AutomaticObject ao = TheClass.newInstance();
		ao.setID(ID);
		return ao;
	}
	public static final AutomaticObject CreateFromStream(DataInputStream dis) throws Exception {
		short AOID = dis.readShort();
		ObjectId ID = ReadObjectID(dis);
		// Reuses a cached object if Finder has one; otherwise it builds an empty one and asks
		// Finder to fill it. Finder must be set before this runs.
		AutomaticObject ao = Finder.Find(AOID, ID);
		if (ao == null) {
			ao = CreateEmptyAO(AOID, ID);
			Finder.Request(ao, false);
		}
		return ao;
	}
	public static final AutomaticObject CreateFromMongoHeader(DBObject MongoObject) throws Exception {
		// Mongo stores AOID as an Integer, so it is cast down to short here.
		Short	AOID = (short)((int)(Integer)MongoObject.get("AOID"));
		ObjectId ID = (ObjectId) MongoObject.get("ID");
		return CreateEmptyAO(AOID, ID);
	}
	

	public static final ObjectId ReadObjectID(DataInputStream dis)
			throws IOException {
		ObjectId id = null;
		// A false flag means a null ID with no bytes following, matching WriteObjectID.
		boolean isEmpty = !dis.readBoolean();
		if (!isEmpty) {
			byte[] Buffer = new byte[12];
			dis.readFully(Buffer);
			id = new ObjectId(Buffer);
		}
		return id;
	}
	public static final void WriteObjectID(DataOutputStream dos, ObjectId ID)
			throws IOException {
		dos.writeBoolean(ID != null);
		if (ID != null)
			dos.write(ID.toByteArray());
	}
}
