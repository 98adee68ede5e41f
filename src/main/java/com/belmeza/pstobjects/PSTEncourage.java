/*
 * Records an encouragement: the person it concerns, when it was given, a star rating and a text. A
 * comparator orders lists of these newest first.
 */
package com.belmeza.pstobjects;

import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.Transport;

import java.util.Comparator;
import java.util.Date;

import org.bson.types.ObjectId;

public class PSTEncourage extends AutomaticObject {
	
	public PSTEncourage() {
	}
	
	public PSTEncourage(ObjectId TheID) {
		super(TheID);
	}
	
	@Transport 
	protected PSTPerson   Person;
	public PSTPerson getPerson() {
		return Person;
	}

	public void setPerson(PSTPerson person) {
		Person = person;
	}
	
	@Transport 
	protected Date When ; 
	public Date getWhen() {
		return When;
	}

	public void setWhen(Date when) {
		When = when;
	}

	@Transport 
	protected double Star; 
	public double getStar() {
		return Star;
	}

	public void setStar(double star) {
		Star = star;
	}

	@Transport 
	protected String Content ; 
	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	/**
	 * Orders newest first, because a later When compares as smaller. For times 200 and 100,
	 * compare(200, 100) returns -1, so 200 sorts ahead. The explicit comparisons avoid narrowing a
	 * long difference to int. Both items must be PSTEncourage with When set.
	 */
	public static final Comparator<AutomaticObject> EncourageTimeComparator = new Comparator<AutomaticObject>() {
		public int compare(AutomaticObject lhs, AutomaticObject rhs) {
			long lt = ((PSTEncourage) lhs).getWhen().getTime();
			long rt = ((PSTEncourage) rhs).getWhen().getTime();
			return lt < rt ? 1 : (lt > rt ? -1 : 0);
		}
	};
}
