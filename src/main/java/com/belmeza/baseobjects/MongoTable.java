/*
 * Wraps one MongoDB collection, fetched by name in the constructor with an index ensured on each
 * given field. Reads return either an open cursor or the first matching document. Writes wrap a
 * field and value in an update operator. The single-document reads close their cursor before
 * returning, while a cursor from queryForCursor is left for the caller to close.
 */
package com.belmeza.baseobjects;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import org.bson.types.ObjectId;

public class MongoTable {
	public MongoTable(DB db,String TableName,String... IndexFields){
		mCollection=db.getCollection(TableName);
		// Each name gets its own single-field ascending index; with no names nothing is indexed.
		for (String FieldName : IndexFields) mCollection.ensureIndex(FieldName);
	}
	
	public DBCursor queryForCursor()
	{
		return mCollection.find();
	}
	
	public DBCursor queryForCursor(DBObject queryObject)
	{
		return mCollection.find(queryObject);
	}

	public final DBObject queryByID(ObjectId recordID)
	{
		return query(new BasicDBObject("_id",recordID));
	}

	/**
	 * 根据条件查询一个记录
	 * 
	 * @param queryObject
	 *            查询条件
	 * @return 得到的记录，没有时为null
	 */
	public final DBObject query(DBObject queryObject)
	{
		// Returns the first document the cursor yields, or null when nothing matches; the finally
		// closes the cursor on both paths and also when hasNext or next throws.
		DBCursor cursor = mCollection.find(queryObject);
		try {
			if (cursor.hasNext())
				return cursor.next();
			return null;
		} finally {
			cursor.close();
		}
	}
	public final DBObject query(DBObject queryObject,String field)
	{
		// Projection of one field, with _id also returned by MongoDB unless excluded. A call with
		// exactly one field name binds to this overload, not the varargs one.
		DBObject fieldObject=new BasicDBObject(field, 1);
		DBCursor cursor = mCollection.find(queryObject,fieldObject);
		try {
			if (cursor.hasNext())
				return cursor.next();
			return null;
		} finally {
			cursor.close();
		}
	}
	public final DBObject query(DBObject queryObject,String... fields)
	{
		DBObject fieldObject=new BasicDBObject();
		// With no field names the projection stays empty, so whole documents come back.
		for(String field:fields)fieldObject.put(field, 1);
		DBCursor cursor = mCollection.find(queryObject,fieldObject);
		try {
			if (cursor.hasNext())
				return cursor.next();
			return null;
		} finally {
			cursor.close();
		}
	}
	public final Object queryForValue(DBObject queryObject,String field)
	{
		DBObject fieldObject=new BasicDBObject(field, 1);
		DBCursor cursor = mCollection.find(queryObject,fieldObject);
		try {
			if (cursor.hasNext())
				return cursor.next().get(field);
			return null;
		} finally {
			cursor.close();
		}
	}
	
	public final void setFieldValue(DBObject queryObject,String field,Object fieldValue){
		// Only the named field changes; the two-argument update touches just the first matching
		// document and inserts nothing when none matches.
		mCollection.update(queryObject, new BasicDBObject("$set", new BasicDBObject(field, fieldValue)));
	}
	public void setObject(DBObject queryObject,DBObject modifyObject){
		mCollection.update(queryObject, new BasicDBObject("$set", modifyObject));
	}

	public final void update(DBObject queryObject, DBObject modifyObject) {
		// A modifyObject with no operator keys replaces the whole matched document except _id.
		mCollection.update(queryObject, modifyObject);
	}

	public final void pushValue(DBObject queryObject, String field, Object fieldValue) {
		mCollection.update(queryObject, new BasicDBObject("$push", new BasicDBObject(field, fieldValue)));
	}

	public final void pushValues(DBObject queryObject, String field, BasicDBList valueList) {
		mCollection.update(queryObject, new BasicDBObject("$pushAll", new BasicDBObject(field, valueList)));
	}

	public final void pullValue(DBObject queryObject, String field, Object fieldValue) {
		mCollection.update(queryObject, new BasicDBObject("$pull", new BasicDBObject(field, fieldValue)));
	}

	public final void pullValues(DBObject queryObject, String field, BasicDBList valueList) {
		mCollection.update(queryObject, new BasicDBObject("$pullAll", new BasicDBObject(field, valueList)));
	}

	public final void save(DBObject record) {
		// Inserts when the record has no _id, otherwise writes it under that _id.
		mCollection.save(record);
	}

	public final void remove(DBObject queryObject) {
		mCollection.remove(queryObject);
	}

	DBCollection mCollection;
}
