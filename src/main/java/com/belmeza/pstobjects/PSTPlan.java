/*
 * Holds a study plan made of numbered content items, the days the plan runs on, and per-item check
 * dates kept index-aligned with the content numbers, where an epoch-zero date marks an item not
 * yet checked. getPercent turns the self-check dates into a completion percentage, and the static
 * comparator uses it to order plans highest first. Static helpers collapse runs of consecutive
 * numbers or consecutive days into range text for getDescription. calcuPlan spreads items evenly
 * over days, and calcuRemain feeds it the items still open and the plan days from today on.
 * ContentNumbers must be filled before the lazy check-date getters first run, because they size
 * their lists from it.
 */
package com.belmeza.pstobjects;

import android.annotation.SuppressLint;

import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.Transport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.bson.types.ObjectId;

public  class  PSTPlan  extends AutomaticObject  {

	@Transport
	String Subject;
	@Transport
	String Content;
	@Transport
	String ContentType;
	/**
	 * Days the plan runs on, expected ascending and at one time of day: getStartDate and
	 * getEndDate take the first and last entries, and the range text treats entries exactly 24
	 * hours apart as consecutive.
	 */
	@Transport
	ArrayList<Date> PlanDates;
	@Transport
	Date AlarmTime;
	@Transport
	String Status;
	/**
	 * Index-aligned with ContentNumbers; getCheckDates fills it with epoch-zero dates, which mark
	 * items with no check yet.
	 */
	@Transport
	ArrayList<Date> CheckDates;
	/**
	 * Index-aligned with ContentNumbers; getPercent counts a positive time as done, and
	 * calcuRemain keeps items whose time is zero or equals today.
	 */
	@Transport
	ArrayList<Date> SelfCheckDates;
	@Transport
	ArrayList<Integer> ContentNumbers;
	@Transport
	AOList Checker = new AOList();
	
	// Sorts plans by completion percentage, highest first
	public static final Comparator<AutomaticObject> PlanPercentComparator = new Comparator<AutomaticObject>(){

		@Override
		public int compare(AutomaticObject lhs, AutomaticObject rhs) {
			// Both arguments must be PSTPlan instances whose percent can be computed; plans at 80
			// and 50 compare as -1, so the 80% plan sorts ahead.
			int lt = ((PSTPlan)lhs).getPercent();
			int rt = ((PSTPlan)rhs).getPercent();
			if(lt<rt)
				return 1;
			else if(lt>rt)
				return -1;
			else
				return 0;
		}};

	ArrayList<Integer> calcuPages(Date theDate){
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		
		
		return result;
	}

	public PSTPlan(){
		
	}

	public PSTPlan(ObjectId TheID){
		super(TheID);
	}

	public String getSubject() {
		return Subject;
	}

	public void setSubject(String subject) {
		Subject = subject;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	/**
	 * Reads the sizes of ContentNumbers and PlanDates directly rather than through the lazy
	 * getters, so both lists must be set. The text is Content, then a line of item ranges with the
	 * item count and ContentType, then a line of date ranges with the day count.
	 */
	public String getDescription() {
		String content = Content;
		content += "\n    内容包括：" + getNumberString(", ") +"，共计"+ ContentNumbers.size() + ContentType ;
		return content + "\n    计划于"+ getDateString(", ") + "，共计"+ PlanDates.size() + "天内完成。";
	}
	
	/**
	 * Creates the list on first use, so callers can add dates to a new plan.
	 */
	public ArrayList<Date> getPlanDates() {
		if(PlanDates==null)
			PlanDates = new ArrayList<Date>();
		return PlanDates;
	}
	
	/**
	 * Assumes PlanDates is non-empty and ascending; on an empty list, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public Date getStartDate(){
		return PlanDates.get(0);
	}

	public Date getEndDate(){
		return PlanDates.get(PlanDates.size()-1);
	}

	public String getContentType() {
		return ContentType;
	}

	public void setContentType(String contentType) {
		ContentType = contentType;
	}

	public Date getAlarmTime() {
		return AlarmTime;
	}
	public void setAlarmTime(Date alarmTime) {
		AlarmTime = alarmTime;
	}
	public String getStatus() {
		return Status;
	}
	public void setStatus(String status) {
		Status = status;
	}

	public ArrayList<Integer> getContentNumbers() {
		if(ContentNumbers==null)
			ContentNumbers = new ArrayList<Integer>();
		return ContentNumbers;
	}
	
	/**
	 * The first call adds one epoch-zero slot per current content number, so the list length is
	 * fixed by ContentNumbers at that moment.
	 */
	public ArrayList<Date> getSelfCheckDates() {
		if(SelfCheckDates==null){
				SelfCheckDates = new ArrayList<Date>();
			for(int i=0;i<ContentNumbers.size();i++)
				SelfCheckDates.add(new Date(0));
		}
		return SelfCheckDates;
	}	

	/**
	 * Uses the same lazy fill as getSelfCheckDates, but for the separate CheckDates list.
	 */
	public ArrayList<Date> getCheckDates() {
		if(CheckDates==null){
			CheckDates = new ArrayList<Date>();
			for(int i=0;i<ContentNumbers.size();i++)
				CheckDates.add(new Date(0));
		}
		return CheckDates;
	}
	
	public AOList getChecker() {
		return Checker;
	}
	
	/**
	 * Counts items whose self-check time is after the epoch and scales with integer division, so 2
	 * of 3 checked gives 200/3 = 66. SelfCheckDates is read directly, so it must already be set,
	 * and ContentNumbers must be non-empty.
	 */
	public int getPercent(){
		int count = 0;
		for(int i=0;i<ContentNumbers.size();i++)
			if(SelfCheckDates.get(i).getTime()>0)
				count ++;
		return count *100/ ContentNumbers.size();
	}

	public static final SimpleDateFormat CHSMonthDateFormatter = new SimpleDateFormat("MM月dd日");
	public static final SimpleDateFormat CHSDateFormatter = new SimpleDateFormat("dd日");
	/**
	 * Picks one of three shapes: a single full date when start equals end, a full start with a
	 * day-only end when the months match, and otherwise both dates in full.
	 */
	static final String getDateRangeString(Date start, Date end){
		return ((start.equals(end))?
				CHSMonthDateFormatter.format(start):
					(start.getMonth() == end.getMonth())?
							CHSMonthDateFormatter.format(start) + " ~ " + CHSDateFormatter.format(end)
							: CHSMonthDateFormatter.format(start) + " ~ " + CHSMonthDateFormatter.format(end));
	}
	
	// Joins runs of consecutive days into ranges separated by suffix
	public final static String getDateString(ArrayList<Date> Dates, String suffix){
		String dateString = "";

		if(Dates == null || Dates.isEmpty())
			return dateString;

		Date lastDate = Dates.get(0);
		if(Dates.size() == 1)
			return dateString + getDateRangeString(lastDate, lastDate);
		Date runStart = lastDate;
		for(int i=1; i<Dates.size(); i++){
			Date date = Dates.get(i);
			// A run continues only when this date is exactly one day of milliseconds after the
			// previous one. For the 1st, 2nd, 3rd and 5th of a month, the break at the 5th emits
			// the range 1st–3rd, and the last pass emits the 5th alone.
			if(lastDate.getTime() != (date.getTime() - 24*60*60*1000)){
				if(dateString.length()>0) dateString += suffix;
				dateString += getDateRangeString(runStart,lastDate);
				runStart = date;
			}
			// The last element closes the open run in either case: when it extended that run, and
			// when it just started a new one.
			if(i == Dates.size()-1){
				if(dateString.length()>0) dateString += suffix;
				dateString += getDateRangeString(runStart,date);
			}
			lastDate = date;
		}
		return dateString;
	}
	
	public String getDateString(String suffix){
		return getDateString(PlanDates, suffix);
	}
	
	private static String getNumberRangeString(int start, int end){
		return ((start==end)? String.valueOf(start)
				: String.valueOf(start) + " ~ " + String.valueOf(end));
	}
	// Joins runs of consecutive numbers into ranges separated by suffix
	public static String getNumberString(ArrayList<Integer> Numbers, String suffix){
		String numberString = "";

		if(Numbers == null || Numbers.isEmpty())
			return numberString;

		int lastIndex = Numbers.get(0);
		// A single number comes back as plain text, without entering the loop.
		if(Numbers.size() == 1)
			return numberString + lastIndex;
		int runStart = lastIndex;
		// With [1,2,3,7,9] and ", ", the break at 7 emits "1 ~ 3", the break at 9 emits "7", and
		// the last pass emits "9", giving "1 ~ 3, 7, 9". Unsorted input just yields more, shorter
		// runs.
		for(int i=1,index; i<Numbers.size(); i++){
			index = Numbers.get(i);
			if(lastIndex != index -1){
				if(numberString.length()>0) numberString += suffix;
				numberString += getNumberRangeString(runStart,lastIndex);
				runStart = index;
			}
			if(i == Numbers.size()-1){
				if(numberString.length()>0) numberString += suffix;
				numberString += getNumberRangeString(runStart,index);
			}
			lastIndex = index;
		}
		return numberString;
	}
	/**
	 * Wraps the range text in the fixed prefix and the ContentType unit that getDescription shows.
	 */
	public String getNumberString(String suffix){
		return "第" + getNumberString(ContentNumbers, suffix) + ContentType;
	}
	
	// Spreads the numbers evenly over the given dates
    @SuppressLint("UseSparseArrays")
	public static HashMap<Integer, Date> calcuPlan(ArrayList<Integer> numbers, ArrayList<Date> dates){
    	HashMap<Integer, Date> result = new HashMap<Integer, Date>();
    	// With more numbers than dates, several numbers share a date: 5 numbers over 2 dates gives
    	// ratio 0.4, so indexes 0,0,0,1,1. Otherwise some numbers repeat across dates and, as map
    	// keys, only the last date kept for each survives. No dates at all give an empty map.
    	if(numbers.size()>=dates.size() && dates.size()>0){
			// Scaling i by dates/numbers keeps (int)count below dates.size(), because i stops at
			// numbers.size()-1.
			float dayCount = (float)dates.size()/numbers.size();
	    	for(int i=0; i<numbers.size(); i++){
	    		float count = i*dayCount;
	    		result.put(numbers.get(i), dates.get((int)count));
	    	}
    	}
    	else{
			// Here numbers repeat. For 2 numbers over 5 dates, the indexes are 0,0,0,1,1, so the
			// first number ends keyed to the third date and the second number to the fifth.
			float numCount = (float)numbers.size()/dates.size();
	    	for(int i=0; i<dates.size(); i++){
	    		float count = i*numCount;
	    		result.put(numbers.get((int)count), dates.get(i));
	    	}
    	}
    	return result;
    }
	
	/**
	 * Re-plans what is left as of today. It keeps items never self-checked or self-checked at
	 * exactly today's time, and only plan dates at or after today. The today argument must be
	 * normalized the same way as the stored dates, since both tests compare exact millisecond
	 * values.
	 */
	public HashMap<Integer, Date> calcuRemain(Date today){
		if(SelfCheckDates == null)
			SelfCheckDates = getSelfCheckDates();
		ArrayList<Integer>  uncheckNumber = new ArrayList<Integer>();
		for(int i=0; i<ContentNumbers.size();i++){
			Date selfCheckDate = SelfCheckDates.get(i);
			if(selfCheckDate.getTime() == 0
					|| selfCheckDate.getTime() == today.getTime())
				uncheckNumber.add(ContentNumbers.get(i));
		}
		ArrayList<Date> remainDates = new ArrayList<Date>();
		for(int i=0; i<PlanDates.size();i++){
			Date date = PlanDates.get(i);
			if(date.getTime()>= today.getTime())
				remainDates.add(date);
		}
		
		return calcuPlan(uncheckNumber, remainDates);
	}
	
	
	
	
}
