/*
 * Holds a schedule: a date range, a separate time-of-day range, and a repeat rule stored as an int
 * code plus an int parameter. The PeriodicityType enum converts between the stored int and a named
 * repeat kind: setPeriodicity writes the constant's id, and getPeriodicity reads it back by
 * position.
 */
package com.belmeza.pstobjects;

import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.Transport;

import java.util.Date;

import org.bson.types.ObjectId;

public class PSTSchedule extends AutomaticObject {

	@Transport
	protected Date DateStart;
	@Transport
	protected Date DateEnd;
	@Transport
	protected Date TimeStart;
	@Transport
	protected Date TimeEnd;
	@Transport
	protected int Periodicity;
	@Transport
	protected int PeriodParam;
	
	
	public PSTSchedule() {
		
	}

	public PSTSchedule(ObjectId TheID){
		super(TheID);
	}

	public Date getDateStart() {
		return DateStart;
	}

	public void setDateStart(Date TheDateStart) {
		DateStart = TheDateStart;
	}

	public Date getDateEnd() {
		return DateEnd;
	}

	public void setDateEnd(Date TheDateEnd) {
		DateEnd = TheDateEnd;
	}

	public Date getTimeStart() {
		return TimeStart;
	}

	public void setTimeStart(Date TheTimeStart) {
		TimeStart = TheTimeStart;
	}

	public Date getTimeEnd() {
		return TimeEnd;
	}

	public void setTimeEnd(Date TheTimeEnd) {
		TimeEnd = TheTimeEnd;
	}

	public PeriodicityType getPeriodicity() {
		// Uses the stored int as an index into values(), which works because each id equals its
		// constant's position. An unset field (0) reads as Once, and a value outside 0–5 throws
		// ArrayIndexOutOfBoundsException.
		return PeriodicityType.values()[Periodicity];
	}
	
	/**
	 * Any new constant must keep its id equal to its declaration position, or getPeriodicity
	 * returns the wrong kind.
	 */
	enum PeriodicityType {
		Once(0),
		EveryDay(1),
		EveryWeek(2),
		EveryMonth(3),
		EveryQuarter(4),
		EveryYear(5);
		public int id;
		 PeriodicityType(int _id) {
			id = _id;
		}
	}
		

	public void setPeriodicity(PeriodicityType ThePeriodicity) {
		Periodicity = ThePeriodicity.id;
	}

	public int getPeriodParam() {
		return PeriodParam;
	}

	public void setPeriodParam(int ThePeriodParam) {
		PeriodParam = ThePeriodParam;
	}
	
}
