package com.belmeza.baseobjects;

import com.mongodb.BasicDBObject;

import org.bson.types.ObjectId;

@SuppressWarnings("serial")
public class MongoObject extends BasicDBObject {

	public MongoObject(ObjectId id) {
		super("_id", id);
	}

	public MongoObject(String field, Object fieldValue) {
		super(field, fieldValue);
	}

	public final MongoObject ex(String field, Object fieldValue) {
		put(field, fieldValue);
		return this;
	}

}
