/*
 * Holds a school record with an area id and an AOList of grades; the list comes from a field
 * initializer, so both constructors start with an empty one.
 */
package com.belmeza.pstobjects;

import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.Transport;

import org.bson.types.ObjectId;

/**
 * 学校
 */
public class PSTSchool  extends AutomaticObject {

	@Transport
	private int AreaID;
	
	@Transport
	protected AOList Grades = new AOList();
		
	public PSTSchool() {
	}

	public PSTSchool(ObjectId TheID){
		super(TheID);
	}

	public AOList getGrades() {
		return Grades;
	}

	public int getAreaID() {
		return AreaID;
	}

	public void setAreaID(int areaID) {
		AreaID = areaID;
	}
	
}
