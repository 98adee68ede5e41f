package com.belmeza.baseobjects;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.bson.types.ObjectId;

public class MapOfAOMaps extends HashMap<Short, AOMap> {
	private static final long serialVersionUID = 6892141457529411740L;

	/**
	 * Loading fills a local list, then adds its objects to this map.
	 */
	public void LoadFile(File headerFile, File entityFile) throws Exception {
		AOList AllObjects = new AOList();
		AllObjects.LoadHeaderFile(headerFile);
		AllObjects.LoadEntityFile(entityFile);
		for (AutomaticObject ao : AllObjects)
			AddAO(ao);
	}

	public void SaveFile(File headerFile, File entityFile) throws Exception {
		AOList AllObjects = new AOList();
		for (AOMap aoMap : values())
			AllObjects.addAll(aoMap.values());
		AllObjects.SaveHeaderFile(headerFile);
		AllObjects.SaveEntityFile(entityFile);
	}

	public void AddAO(AutomaticObject TheObject) {
		short AOID = TheObject.GetAOID();
		AOMap aoMap = get(AOID);
		if (aoMap == null) {
			aoMap = new AOMap();
			put(AOID, aoMap);
		}
		aoMap.AddObject(TheObject);
	}

	public AutomaticObject FindObject(short AOID, ObjectId ID) {
		AOMap TheMap = get(AOID);
		// ID must be non-null, since the lookup uses its string form as the key.
		return TheMap == null ? null : TheMap.get(ID.toString());
	}

	public AOList GetList(short AOID) {
		AOMap TheMap = get(AOID);
		return TheMap != null ? new AOList(TheMap, AutomaticObject.SortType.None)
				: null;
	}

	public List<AutomaticObject> GetSortedList(short AOID, AutomaticObject.SortType sortType) {
		AOMap TheMap = get(AOID);
		return TheMap != null ? new AOList(TheMap, sortType) : null;
	}

}
