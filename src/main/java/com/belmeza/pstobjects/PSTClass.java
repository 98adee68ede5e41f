/*
 * Models a school class linked to its grade, its managing teacher, and lists of students, exams,
 * homework and notifications. Its full name and subject list are derived through the grade. The
 * full name joins the school, grade and class names, and the subject list depends on the grade's
 * educational stage. Grade must be set before getFullName, getEducateStage or getSubjects is
 * called.
 */
package com.belmeza.pstobjects;

import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.Transport;

import java.util.ArrayList;

import org.bson.types.ObjectId;

//班级
public class PSTClass extends AutomaticObject {

    public PSTClass() { 
    }
    public PSTClass(ObjectId TheID) {
        super(TheID);
    }

    @Transport
    private PSTGrade Grade;
	public PSTGrade getGrade() {
		return Grade;
	}
	public void setGrade(PSTGrade grade) {
		Grade = grade;
	}
	
	/**
	 * Concatenates the names with no separator, so school "A", grade "B" and class "C" give "ABC".
	 */
	public String getFullName(){
		return this.Grade.getSchool().getName()+this.Grade.getName()+this.Name;
	}
	
	public String getEducateStage(){
		return this.Grade.getEducateStage();
	}
	
	@Transport
    protected PSTTeacher Manager ; 
    public PSTTeacher getManager() {
		return Manager;
	}
	public void setManager(PSTTeacher manager) {
		Manager = manager;
	}
    
    @Transport
    protected AOList Students = new AOList();
    public AOList getStudents(){
        return this.Students;
    }
    
    @Transport
    protected AOList Exams = new AOList();
    public AOList getExams(){
    	return this.Exams ;
    }
    
    @Transport
    protected AOList Homeworks = new AOList();
    public AOList getHomeworks(){
    	return this.Homeworks;
    }
    
    /**
     * Shared subject tables, filled once by the static block below. getSubjects copies their
     * entries into a new list, so changes to its result never touch these tables.
     */
    static public final ArrayList<String> publicSubjects = new ArrayList();
    static public final ArrayList<String> primarySubjects = new ArrayList();
    static public final ArrayList<String> highSubjects = new ArrayList();
    static {
    	publicSubjects.add("语文");
    	publicSubjects.add("数学");
    	publicSubjects.add("英语");
    	primarySubjects.add("科学");
    	primarySubjects.add("法制");
    	primarySubjects.add("品德");
    	highSubjects.add("政治");
    	highSubjects.add("物理");
    	highSubjects.add("化学");
    	highSubjects.add("生物");
    	highSubjects.add("地理");
    	highSubjects.add("历史");
    }

    
    /**
     * Starts from the three common subjects and adds the stage set for "小学" (6 in total) or "中学"
     * (9 in total). Any other stage gets only the common three. A non-null Suffix is appended to
     * every name, so suffix "X" turns "数学" into "数学X". A null Suffix returns the names unchanged.
     */
    public ArrayList<String> getSubjects(String Suffix){
    	ArrayList<String> subjects = new ArrayList<String>();
    	subjects.addAll(publicSubjects);
       	if(this.Grade.getEducateStage().equals("小学")){
      		subjects.addAll(primarySubjects);		
      	}else if (this.Grade.getEducateStage().equals("中学")){
      		subjects.addAll(highSubjects);
      	}
    	if (Suffix!=null) {
			ArrayList<String> result = new ArrayList();
    		for (String s : subjects) {
    			result.add(s+Suffix);
    		}
    		return result;
    	}
    	return subjects;
    }
	
    @Transport
    protected AOList Notifications = new AOList();
    public AOList getNotifications(){
        return this.Notifications;
    }

}
