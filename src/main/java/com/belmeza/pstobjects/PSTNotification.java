/*
 * A notification message with content, a publish date and a read flag. A comparator orders
 * notifications newest first by publish date.
 */
package com.belmeza.pstobjects;

import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.Transport;

import java.util.Comparator;
import java.util.Date;

import org.bson.types.ObjectId;

public class PSTNotification extends AutomaticObject {
	
	public PSTNotification() {
	}
	
	/**
	 * Only this constructor stamps the current time as the publish date. The no-argument
	 * constructor leaves it null until setPublishDate is called.
	 */
	public PSTNotification(ObjectId TheID) {
		super(TheID);
		this.PublishDate = new Date();
	}
	
	@Transport
	protected String Content;
	public String getContent() {
		return this.Content;
	}
	public void setContent(String TheContent) {
		this.Content = TheContent;
	}
	
	/**
	 * Boxed and, unlike the other fields, not marked with Transport. isReaded treats null as
	 * unread, and setReaded can only set the flag to true.
	 */
	protected Boolean Readed;	
	public boolean isReaded(){
		return this.Readed != null && this.Readed;
	}
	public void setReaded(){
		this.Readed = true;
	}
	
	@Transport
	private Date PublishDate ; 
	public Date getPublishDate() {
		return PublishDate;
	}
	public void setPublishDate(Date publishedDate) {
		PublishDate = publishedDate;
	}

	public static final Comparator<AutomaticObject> NotificationTimeComparator = new Comparator<AutomaticObject>() {
		public int compare(AutomaticObject lhs, AutomaticObject rhs) {
			long lt = ((PSTNotification) lhs).getPublishDate().getTime();
			long rt = ((PSTNotification) rhs).getPublishDate().getTime();
			return lt < rt ? 1 : (lt > rt ? -1 : 0);
		}
	};
}
