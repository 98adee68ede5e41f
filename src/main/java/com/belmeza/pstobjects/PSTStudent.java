/*
 * Represents a PSTPerson in the student role that carries five AOList links: its classes, plus its
 * leave requests, encouragements, exams and plans. Each list is created empty by a field
 * initializer and returned directly by its getter, so callers change the links by editing the
 * returned list.
 */
package com.belmeza.pstobjects;

import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.Transport;

import org.bson.types.ObjectId;

/**
 * 学生
 *
 */
public class PSTStudent extends PSTPerson {

	// Association link
	@Transport(MustVerify=true)
	protected AOList Classes = new AOList(); // Students, Classes link
	
	// Composition link
	@Transport(MustVerify=true)
	protected AOList TakeLeaves = new AOList(); 
	@Transport(MustVerify=true)
	protected AOList EncouragesIn = new AOList(); 
	@Transport(MustVerify=true)
	protected AOList Exams = new AOList(); 
	@Transport(MustVerify=true)
	protected  AOList Plans = new AOList();
	
	public PSTStudent() {
		
	}

	public PSTStudent(ObjectId TheID){
		super(TheID); 
	}

	public AOList getClasses() {
		return Classes;
	}
	
	public AOList getTakeLeaves(){
		return TakeLeaves;
	}
	
	public AOList getEncouragesIn(){
		return EncouragesIn;
	}
	
	public AOList getExams(){
		return Exams;
	}
	
	public AOList getPlans(){
		return Plans;
	}

	/**
	 * Supplies the fixed role label for students.
	 */
	@Override
	public String getRoleName(){
		return "学生";
	}


	
}
