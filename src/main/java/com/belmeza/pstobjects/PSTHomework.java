/*
 * Holds a homework assignment: subject, publish and due dates, content, and the verifying parent
 * with the time of verification. It can be built from a notification. Lists of homework can be
 * sorted newest first by publish date.
 */
package com.belmeza.pstobjects;

import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.Transport;

import java.util.Comparator;
import java.util.Date;

import org.bson.types.ObjectId;

public class PSTHomework extends AutomaticObject {
    
	public PSTHomework() { 
    }
    public PSTHomework(ObjectId TheID) {
        super(TheID);
    }
	/**
	 * Copies only the ID, publish date and content from the notification. Subject, due date and
	 * verifier stay unset until their setters are called.
	 */
	public PSTHomework(PSTNotification notification){
		setID(notification.getID());
		setPublishDate(notification.getPublishDate());
		setContent(notification.getContent());
	}

    @Transport
    protected String Subject ;
    public String getSubject() {
		return Subject;
	}
	public void setSubject(String Subject) {
		this.Subject = Subject;
	}       
    
    @Transport
    protected Date PublishDate;
    public Date getPublishDate() {
		return PublishDate;
	}
	public void setPublishDate(Date DatePublished) {
		this.PublishDate = DatePublished;
	}      

    @Transport
    protected Date RequireDate;
    public Date getRequireDate() {
		return RequireDate;
	}
	public void setRequireDate(Date DateRequired) {
		this.RequireDate = DateRequired;
	}  
	
    @Transport
    protected String Content ; 
    public String getContent(){
    	return this.Content;
    }
    public void setContent(String Content){
    	this.Content = Content;
    }
    
    @Transport
    protected PSTParent Verifier;
    public PSTParent getVerifier() {
		return Verifier;
	}
	/**
	 * Setting a verifier also stamps VerifyTime with the current time, so setting it again
	 * overwrites the earlier time. Passing null still records a time.
	 */
	public void setVerifier(PSTParent Verifier) {
		this.Verifier = Verifier;
		this.VerifyTime = new Date();
	}
	
    @Transport
    protected Date VerifyTime;

	/**
	 * Orders by PublishDate, newest first, using explicit long comparisons. Both items must be
	 * PSTHomework with a publish date set.
	 */
	public static final Comparator<AutomaticObject> HomeworkTimeComparator = new Comparator<AutomaticObject>() {
		public int compare(AutomaticObject lhs, AutomaticObject rhs) {
			long lt = ((PSTHomework) lhs).getPublishDate().getTime();
			long rt = ((PSTHomework) rhs).getPublishDate().getTime();
			return lt < rt ? 1 : (lt > rt ? -1 : 0);
		}
	};

}
