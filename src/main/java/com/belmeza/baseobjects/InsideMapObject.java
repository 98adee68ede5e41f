package com.belmeza.baseobjects;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InsideMapObject extends HashMap<String, Object>{	
	/**
	 * Builds the DBObject locally and neither returns nor keeps it.
	 */
	void	ToMongo() {
		DBObject obj = new BasicDBObject();
		Set<Entry<String, Object>> set = this.entrySet();
		Iterator<Entry<String, Object>> i = set.iterator();

		while (i.hasNext()) {
			Map.Entry<String, Object> me = i.next();
			obj.put(me.getKey(), me.getValue());
		}
	}
}
