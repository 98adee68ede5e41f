package com.belmeza.baseobjects;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Comparator;
import java.util.Date;

import org.bson.types.ObjectId;

public class AutomaticObject implements Streamable {
	public static final Comparator<AutomaticObject> NameComparator = new Comparator<AutomaticObject>() {
		@Override
		public int compare(AutomaticObject lhs, AutomaticObject rhs) {
			return lhs.Name.compareTo(rhs.Name);
		}
	};
	// Newest first: ordered by descending ObjectId time, then increment
	public static final Comparator<AutomaticObject> UpdateTimeComparator = new Comparator<AutomaticObject>() {
		@Override
		public int compare(AutomaticObject lhs, AutomaticObject rhs) {
			int i = -1;
			long lt = lhs._id.getTime();
			long rt = rhs._id.getTime();
			if (lt < rt)
				i = 1;
			else if (lt == rt) {
				int li = lhs._id.getInc();
				int ri = rhs._id.getInc();
				i = li <= ri ? (li == ri ? 0 : 1) : -1;
			}
			return i;
		}
	};

	public static final short GetAOID(Class<? extends AutomaticObject> TheClass) {
		// Unboxing throws NullPointerException if the class was never registered.
		return AOFactory.MapClassAOID.get(TheClass);
	}

	public static final ClassStreamer GetClassStreamer(Class<?> TheClass) {
		return ClassStreamer.MapClassStreamer.get(TheClass);
	}

	public final ClassStreamer GetClassStreamer() {
		return ClassStreamer.MapClassStreamer.get(getClass());
	}

	public static enum SortType {
		None, Name, UpdateTime,
	}

	public AutomaticObject() {
	}

	public AutomaticObject(String TheString) {
		Name = TheString;
	}

	public AutomaticObject(ObjectId TheID) {
		_id = TheID;
	}

	public AutomaticObject(ObjectId TheID, String TheString) {
		_id = TheID;
		Name = TheString;
	}

	private ObjectId _id;

	@Transport
	protected String Name;
	
	/**
	 * Starts true, and only ReadEntity clears it; setEmpty marks the object as needing a reload.
	 */
	private boolean			m_Empty = true;
	public boolean	isEmpty() {
		return m_Empty;
	}
	public void		setEmpty() {
		m_Empty = true;
	}
	
	@Transport(MustVerify = true)
	private PackedImage Icon;

	public final short GetAOID() {
		return AOFactory.MapClassAOID.get(getClass());
	}

	public final ObjectId getID() {
		return _id;
	}

	public final void setID(ObjectId ID) {
		_id = ID;
	}

	public final String getName() {
		return Name;
	}

	public final void setName(String NewName) {
		Name = NewName;
	}

	public final PackedImage getIcon() {
		return Icon;
	}

	public final Object getResizedDrawable(int w, int h) {
		return Icon == null ? null : Icon.GetDrawable(w, h);
	}

	public final void setIcon(PackedImage NewIcon) {
		Icon = NewIcon;
	}

	public final Date getUpdateTime() {
		// The time comes from the ObjectId timestamp, which has only second precision, and _id
		// must not be null.
		return new Date(_id.getTime());
	}
	
	@Override
	public void ReadEntity(DataInputStream dis) throws Exception {
		Class<?> theClass = this.getClass();
		ClassStreamer cs = ClassStreamer.MapClassStreamer.get(theClass);
		cs.Read(dis, this);
		// The object is marked full only after the streamer's Read has returned without throwing.
		m_Empty = false;
	}

	@Override
	public void WriteEntity(DataOutputStream dos) throws Exception {
		Class<?> theClass = this.getClass();
		ClassStreamer streamer = ClassStreamer.MapClassStreamer.get(theClass);
		streamer.Write(dos, this);
	}

	public final void WriteHeader(DataOutputStream dos) throws Exception {
		dos.writeShort(GetAOID());
		AOFactory.WriteObjectID(dos, _id);
	}

	public final DBObject MakeMongoHeader() {
		DBObject MongoObject = new BasicDBObject("ID", _id);
		MongoObject.put("AOID", GetAOID());
		return MongoObject;
	}
	
	public void ReadFromMongoRecord(DBObject Record, boolean Verified)
			throws Exception {
		Class<?> theClass = this.getClass();
		ClassStreamer streamer = ClassStreamer.MapClassStreamer.get(theClass);
		// An ID that is already set wins over the record's _id.
		if (_id == null)
			_id = (ObjectId) Record.get("_id");
		streamer.ReadFromMongoRecord(Record, this, Verified);
	}

	public void ReadFromMongoRecord(boolean Verified) throws Exception {
		Class<?> theClass = this.getClass();
		ClassStreamer streamer = ClassStreamer.MapClassStreamer.get(theClass);
		streamer.ReadFromMongoRecord(this, Verified);
	}
	
	public final DBObject WriteToMongoRecord() throws Exception {
		Class<?> theClass = this.getClass();
		ClassStreamer streamer = ClassStreamer.MapClassStreamer.get(theClass);
		return streamer.WriteToMongoRecord(this);
	}
	
	public final void WriteToMongoTable() throws Exception {
		Class<?> theClass = this.getClass();
		ClassStreamer streamer = ClassStreamer.MapClassStreamer.get(theClass);
		streamer.WriteToMongoTable(this);
	}

}
