package com.belmeza.baseobjects;

import java.util.ArrayList;
import java.util.Date;

import org.bson.types.ObjectId;

public class AODeliver extends AutomaticObject {
	public static String PublicToken;
	@Transport(InMongo = false)
	private ArrayList<ObjectId> m_IDs;
	@Transport(InMongo = false)
	private ArrayList<Integer> m_Integers;
	@Transport(InMongo = false)
	private ArrayList<String> m_Names;
	@Transport(InMongo = false)
	private ArrayList<String> m_Strings;
	@Transport(InMongo = false)
	private ArrayList<PackedImage> m_Images;
	@Transport(InMongo = false)
	private ArrayList<Boolean> m_States;
	@Transport(InMongo = false)
	private ArrayList<Double> m_Doubles;
	@Transport(InMongo = false)
	private ArrayList<Date> m_Dates;
	
	@Transport(InMongo = false)
	public String Token = PublicToken;
	
	public AODeliver(){		
	}
	
	public AODeliver(ObjectId ID){
		super(ID);
	}
	/**
	 * The update time is ignored and no ID is set.
	 */
	public AODeliver(Date TheUpdateTime){
	}

	/**
	 * Returns null if AddID has never been called; the same holds for every other list getter
	 * here.
	 */
	public ArrayList<ObjectId> getIDs(){
		return m_IDs;
	}
	public void AddID(ObjectId ID){
		if (m_IDs == null)
			m_IDs = new ArrayList<ObjectId>();
		m_IDs.add(ID);
	}
	
	public ArrayList<Integer> getIntegers(){
		return m_Integers;
	}
	public ArrayList<Double> getDoubles(){
		return m_Doubles;
	}
	public void AddDouble(Double value){
		if (m_Doubles == null)
			m_Doubles = new ArrayList<Double>();
		m_Doubles.add(value);
	}
	public void AddInteger(int value){
		if (m_Integers == null)
			m_Integers = new ArrayList<Integer>();
		m_Integers.add(value);
	}
	
	public ArrayList<String> getNames(){
		return m_Names;
	}
	public void AddName(String NewName){
		if (m_Names == null)
			m_Names = new ArrayList<String>();
		m_Names.add(NewName);
	}
	public ArrayList<String> getStrings(){
		return m_Strings;
	}
	public void AddString(String NewString){
		if (m_Strings == null)
			m_Strings = new ArrayList<String>();
		m_Strings.add(NewString);
	}
	/**
	 * Adds one entry to each list, so matching indexes stay paired only if AddName and AddString
	 * are not also called on their own.
	 */
	public void AddNameAndString(String NewName, String NewString){
		if (m_Names == null)
			m_Names = new ArrayList<String>();
		m_Names.add(NewName);
		if (m_Strings == null)
			m_Strings = new ArrayList<String>();
		m_Strings.add(NewString);
	}
	public ArrayList<PackedImage> getImages(){
		return m_Images;
	}
	public void AddImage(PackedImage NewImage){
		if (m_Images == null)
			m_Images = new ArrayList<PackedImage>();
		m_Images.add(NewImage);
	}
	public ArrayList<Boolean> getStates(){
		return m_States;
	}
	public void AddState(boolean State){
		if (m_States == null)
			m_States = new ArrayList<Boolean>();
		m_States.add(State);
	}

	/**
	 * Changes only the default for AODeliver objects built after this call.
	 */
	public static void setPublicToken(String token) {
		PublicToken = token;
	}
	public String getToken() {
		return Token;
	}
	public void setToken(String token) {
		Token = token;
	}
	public ArrayList<Date> getDates() {
		return m_Dates;
	}
	public void  AddDate(Date NewDate) {
		if (m_Dates == null)
			m_Dates = new ArrayList<Date>();
		m_Dates.add(NewDate);
	}
}
