/*
 * Represents a PSTPerson in the teacher role with two class lists, one for managed classes and one
 * for taught classes. Each list is created empty by a field initializer and returned directly by
 * its getter, and getRoleName supplies the fixed teacher label.
 */
package com.belmeza.pstobjects;

import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.Transport;

import org.bson.types.ObjectId;

/**
 * 老师
 *
 */
public class PSTTeacher extends PSTPerson {
	
	// Association links
	@Transport
	protected AOList ManagedClasses = new AOList(); // Teachers_ManagedClass
	@Transport
	protected AOList TeachedClasses = new AOList();
	
	public PSTTeacher() {
		
		
	}

	public PSTTeacher(ObjectId TheID){
		super(TheID);
	}
	
	public AOList getManagedClasses() {
		return ManagedClasses;
	}
	
	public AOList getTeachedClasses() {
		return TeachedClasses;
	}
	
	@Override
	public String getRoleName(){
		return "老师";
	}
	
}
