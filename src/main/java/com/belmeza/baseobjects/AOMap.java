package com.belmeza.baseobjects;

import java.util.HashMap;

public class AOMap extends HashMap<String, AutomaticObject> {
	private static final long serialVersionUID = -3398971969392652708L;

	public void AddObject(AutomaticObject ao) {
		// Keys by the ID's string form, so the ID must be non-null. A second object with the same
		// ID replaces the first.
		put(ao.getID().toString(), ao);
	}
}
