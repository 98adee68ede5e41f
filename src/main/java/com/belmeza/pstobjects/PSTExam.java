/*
 * Describes an exam: its target object, subject, category, creator, start time, duration, maximum
 * score and extra score. A display title is built from the name, subject and category. A
 * comparator orders exams newest first by start time.
 */
package com.belmeza.pstobjects;

import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.Transport;

import java.util.Comparator;
import java.util.Date;

import org.bson.types.ObjectId;

public class PSTExam extends AutomaticObject {

	public PSTExam() {
	}

	public PSTExam(ObjectId TheID) {
		super(TheID);
	}

	/**
	 * Typed as a plain AutomaticObject, so an instance of any AutomaticObject subclass can be
	 * assigned as the exam's target.
	 */
	@Transport
	protected AutomaticObject Objective	;
	public AutomaticObject getObjective() {
		return Objective;
	}
	public void setObjective(AutomaticObject objective) {
		Objective = objective;
	}
	
	@Transport
	protected String Subject ;
	public String getSubject() {
		return Subject;
	}
	public void setSubject(String subject) {
		Subject = subject;
	}

	@Transport
	private String Category ;
	public String getCategory() {
		return Category;
	}
	public void setCategory(String category) {
		Category = category;
	}
	
	@Transport
	protected PSTPerson Creator;
	public PSTPerson getCreator() {
		return Creator;
	}
	public void setCreator(PSTPerson creator) {
		Creator = creator;
	}

	@Transport
	protected Date StartTime	;
	public Date getStartTime() {
		return StartTime;
	}
	public void setStartTime(Date startTime) {
		StartTime = startTime;
	}

	@Transport
	protected int TimeLength;
	public int getTimeLength() {
		return TimeLength;
	}
	public void setTimeLength(int timeLength) {
		TimeLength = timeLength;
	}
	
	@Transport
	protected int MaxScore;
	public int getMaxScore() {
		return MaxScore;
	}
	public void setMaxScore(int maxScore) {
		MaxScore = maxScore;
	}
	
	@Transport
	protected int ExtraScore;
	public int getExtraScore() {
		return ExtraScore;
	}
	public void setExtraScore(int extraScore) {
		ExtraScore = extraScore;
	}
	
	/**
	 * Picks the word order from Category. "测验" or "其它" give Subject+Name, and "家庭测验" gives
	 * Category+Name. Any other category gives Name+Subject+Category, so Name "N", Subject "S" and
	 * Category "C" yield "NSC". Category must be set, since equals is called on it directly.
	 */
	public String getTitle(){
		String title =  "";
		if(!this.Category.equals("测验")&&!this.Category.equals("其它")){
			if(this.Category.equals("家庭测验")){
				title =this.Category +this.Name;
			}else{
				title = this.Name+this.Subject+this.Category;
			}
		}else{
		title = this.Subject+this.Name;
		}
		return title;
	}

	/**
	 * Uses the same descending order as the other comparators, keyed on StartTime. Both items must
	 * be PSTExam with a start time set.
	 */
	public static final Comparator<AutomaticObject> ExamTimeComparator = new Comparator<AutomaticObject>() {
		public int compare(AutomaticObject lhs, AutomaticObject rhs) {
			long lt = ((PSTExam) lhs).getStartTime().getTime();
			long rt = ((PSTExam) rhs).getStartTime().getTime();
			return lt < rt ? 1 : (lt > rt ? -1 : 0);
		}
	};

}
