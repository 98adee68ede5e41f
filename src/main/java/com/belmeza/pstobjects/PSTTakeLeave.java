/*
 * Holds a leave request with a start and end time, a reason, an optional termination time and the
 * classes it applies to, plus a local read flag. toString builds multi-line text from the two
 * times and each linked class's full name.
 */
package com.belmeza.pstobjects;

import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.Transport;
import com.belmeza.baseview.DateFunctions;

import java.util.Date;

import org.bson.types.ObjectId;

/**
 * 请假
 */
public class PSTTakeLeave extends AutomaticObject {

	@Transport
	protected Date StartTime;

	@Transport
	protected Date EndTime;
	
	@Transport
	protected String Reason;

	@Transport
	protected Date TerminateTime;
	
	@Transport
	protected AOList Classes = new AOList(); // TakeLeaves_Classes link
	
	protected boolean m_Readed;
	
	public PSTTakeLeave() {
		
	}

	public PSTTakeLeave(ObjectId TheID){
		super(TheID);
	}

	public AOList getClasses() {
		return Classes;
	}

	public void AddClass(PSTClass Class) {
		Classes.add(Class);
	}
	
	@Override
	public String toString(){
		// Classes must hold only PSTClass objects, because each entry is cast; each class's full
		// name goes on its own tab-indented line after the times.
		String Result =  "请假时间：\n"
				+ "从" + DateFunctions.ToWholePointString(StartTime, 10)
				+"\n至"	+ DateFunctions.ToWholePointString(EndTime, 10)
				+ "\n在班级\n";
		for (AutomaticObject ao : Classes) {
			PSTClass pstClass = (PSTClass) ao;
			Result = Result + "\t" + pstClass.getFullName() +"\n";
		}
		return Result;
	}

	public Date getStartTime() {
		return StartTime;
	}

	public void setStartTime(Date TimeStart) {
		this.StartTime = TimeStart;
	}

	public Date getEndTime() {
		return EndTime;
	}

	public void setEndTime(Date TimeEnd) {
		this.EndTime = TimeEnd;
	}

	public String getReason() {
		return Reason;
	}

	public void setReason(String Reason) {
		this.Reason = Reason;
	}
	
	public boolean isReaded() {
		return m_Readed;
	}

	public void setReaded() {
		m_Readed = true;
	}

	public Date getTerminateTime() {
		return TerminateTime;
	}

	public void setTerminateTime(Date TimeTermination) {
		this.TerminateTime = TimeTermination;
	}

	/**
	 * Stamps the current time as TerminateTime, replacing any earlier value.
	 */
	public void Terminate(){
		this.TerminateTime = new Date();
	}

}
