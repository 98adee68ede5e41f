/*
 * Models a school grade: its school, its classes, a grade year and an educational-stage string.
 * PSTClass reads the school and the stage from here to build full names and subject lists. The
 * stage text must equal the exact strings PSTClass compares against for stage-specific subjects to
 * be added.
 */
package com.belmeza.pstobjects;

import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.Transport;

import org.bson.types.ObjectId;

//年级
public class PSTGrade extends AutomaticObject {

    public PSTGrade() { 
    }
    public PSTGrade(ObjectId TheID) {
        super(TheID);
    }
    
    @Transport
    protected PSTSchool School; 
	public PSTSchool getSchool() {
		return School;
	}
	public void setSchool(PSTSchool school) {
		School = school;
	}

    @Transport
    protected AOList Classes = new AOList();
    public AOList getClasses(){
        return this.Classes;
    }
    
    @Transport
    protected int GradeYear;
	public int getGradeYear() {
		return GradeYear;
	}
	public void setGradeYear(int gradeYear) {
		GradeYear = gradeYear;
	}
	
	@Transport
	private String EducateStage;
	public String getEducateStage() {
		return EducateStage;
	}
	public void setEducateStage(String educateStage) {
		EducateStage = educateStage;
	}

}
