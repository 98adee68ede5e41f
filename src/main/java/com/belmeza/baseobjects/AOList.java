package com.belmeza.baseobjects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.bson.types.ObjectId;

public class AOList extends ArrayList<AutomaticObject> implements Streamable {
	private static final long serialVersionUID = 2821693161592472389L;

	public static interface AOFilter {
		public AutomaticObject doFilter(AutomaticObject ao);
	}
	public AOList(){
		
	}
	public AOList(AOMap map, AutomaticObject.SortType TheSortType) {
		super(map.values());
		Sort(TheSortType);
	}
	
	Date mTimeLast = new Date(0);
	private String mErrorString;
	public Date getTimeLast(){
		return mTimeLast;
	}
	public AOList getFilteredList(AOFilter filter) {
		AOList list = new AOList();
		for(AutomaticObject ao : this) {
			ao = filter.doFilter(ao);
			if(ao != null)
				list.add(ao);
		}
		return list;
	}
	
	/**
	 * Checks the two-byte "AO" marker; a mismatch or a short read throws an Exception with no
	 * message.
	 */
	protected static final void ReadToCheck(DataInputStream dis) throws Exception {
		byte[] Mark = new byte[2];
		dis.readFully(Mark);
		if (Mark[0] != 'A' || Mark[1] != 'O')
			throw new Exception();
	}

	protected static final void WriteCheck(DataOutputStream dos) throws Exception {
		dos.writeByte('A');
		dos.writeByte('O');
	}
	
	public AutomaticObject FindByName(String Name) {
		for (int i = 0; i < size(); i++) {
			if (get(i).Name.equals(Name))
				return get(i);
		}
		return null;
	}

	public final String  getErrorString() {
		return mErrorString;
	}
	public final void setErrorString(String ErrorString) {
		mErrorString = ErrorString;
	}
	public final boolean HasError(){
		return mErrorString != null && mErrorString.length() > 0;
	}
	
	public void Sort(AutomaticObject.SortType TheSortType){
		switch (TheSortType) {
		case Name:
			Collections.sort(this, AutomaticObject.NameComparator);
			break;
		case UpdateTime:
			Collections.sort(this, AutomaticObject.UpdateTimeComparator);
			break;
		default:
			break;
		}
		// After sorting, mTimeLast is the newest element's time, whichever order the sort left (the
		// UpdateTimeComparator puts the newest first). An empty list gets the current time.
		if(size() > 0)
			mTimeLast = Collections.min(this, AutomaticObject.UpdateTimeComparator).getUpdateTime();
		else
			mTimeLast = new Date();
	}
	
	@Override
	public final boolean add(AutomaticObject ao) {
		if(super.add(ao)){
			// Objects without an ID are stored but do not move mTimeLast, because getUpdateTime
			// needs the ID.
			if(ao.getID() != null) {
				Date newTime = ao.getUpdateTime();
				if(mTimeLast.before(newTime))
					mTimeLast = newTime;
			}
			return true;
		}
		return false;
	}
	public final void AddID(ObjectId TheID) {
		add(new AutomaticObject(TheID));
	}

	public final void AddString(String TheString) {
		add(new AutomaticObject(TheString));
	}

	public final void AddIDAndString(ObjectId TheID, String TheString) {
		add(new AutomaticObject(TheID, TheString));
	}

	/**
	 * Header file: "AO", an int count, then AOID and ID for each entry. The objects are added to
	 * the cache empty.
	 */
	protected final void LoadHeaderFile(File headerFile) throws Exception {
		FileInputStream fis = new FileInputStream(headerFile);
		DataInputStream dis = new DataInputStream(fis);
		try {
			ReadToCheck(dis);
			int Count = dis.readInt();
			for (int i = 0; i < Count; i++) {
				AutomaticObject ao = AOFactory.CreateEmptyAO(dis);
				// Each object is joined to the cache before the entity file is read, so ReadEntity
				// finds the same instance.
				AOFactory.Finder.JoinCache(ao);
				add(ao);
			}
		} finally {
			dis.close();
			fis.close();
		}
	}
	protected final void SaveHeaderFile(File headerFile) throws Exception {
		FileOutputStream fos = new FileOutputStream(headerFile);
		DataOutputStream dos = new DataOutputStream(fos);
		try {
			WriteHeader(dos);
		} finally {
			dos.close();
			fos.close();
		}
	}
	
	public final void ReadHeader(DataInputStream dis) throws Exception {
		ReadToCheck(dis);
		int Count = dis.readInt();
		for (int i = 0; i < Count; i++) {
			add(AOFactory.CreateFromStream(dis));
		}
	}

	public final void WriteHeader(DataOutputStream dos) throws Exception {
		WriteCheck(dos);
		dos.writeInt(size());
		for (AutomaticObject ao : this)
			ao.WriteHeader(dos);
		dos.flush();
	}
	
	public final void LoadEntityFile(File entityFile) throws Exception {
		FileInputStream fis = new FileInputStream(entityFile);
		DataInputStream dis = new DataInputStream(fis);
		try {
			ReadEntity(dis);
		} finally {
			dis.close();
			fis.close();
		}
	}
	
	public final void SaveEntityFile(File entityFile) throws Exception {
		FileOutputStream fos = new FileOutputStream(entityFile);
		DataOutputStream dos = new DataOutputStream(fos);
		try {
			WriteEntity(dos);
		} finally {
			dos.close();
			fos.close();
		}
	}

	@Override
	public final void ReadEntity(DataInputStream dis) throws Exception {
		ReadToCheck(dis);
		if (dis.readBoolean())
			mErrorString = dis.readUTF();
		// The entity count is a short, while the header count is an int, so entity files hold at
		// most 32767 items.
		int Count = dis.readShort();
		for (int i = 0; i < Count; i++) {
			short AOID = dis.readShort();
			ObjectId ID = AOFactory.ReadObjectID(dis);
			AutomaticObject ao = AOFactory.Finder.Find(AOID, ID);
			if (ao == null)
				ao = AOFactory.CreateEmptyAO(AOID, ID);
			ao.ReadEntity(dis);
			add(ao);
			AOFactory.Finder.JoinCache(ao);
		}
	}

	@Override
	public final void WriteEntity(DataOutputStream dos) throws Exception {
		WriteCheck(dos);
		// A null error string is written as false with no text; an empty string is written as true
		// with a zero-length text.
		dos.writeBoolean(mErrorString != null);
		if(mErrorString != null)
			dos.writeUTF(mErrorString);
		dos.writeShort(size());
		for (AutomaticObject ao : this) {
			ao.WriteHeader(dos);
			ao.WriteEntity(dos);
		}
		dos.flush();
	}
}
