/*
 * Abstract base for every user role. It holds identity and contact data, credits, and lists of
 * relationships, certified persons, notifications, friends, sent encouragements and created exams.
 * Relationships point to other PSTPerson objects through PSTRelationship entries. addRelationship
 * skips duplicates by identity or ID, findRelationship matches by the related person's name, and
 * deleteRelationship removes the link from both sides. Subclasses supply only the role name, and
 * the birthday is derived from the ID number rather than stored.
 */
package com.belmeza.pstobjects;

import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.Transport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bson.types.ObjectId;

/***************************************************************************
 *              User class
 *
 *              Basic information of users
 ***************************************************************************/

    //用户基类，存放用户的基本信息，包括姓名、身份证号、电话等，在派生类中当指定角色后，
    //每个角色会有各自的用户信息类进行补充

public abstract class PSTPerson extends AutomaticObject
{
	public PSTPerson() {  
    }
	
    public PSTPerson(ObjectId TheID) {
        super(TheID);
    }
    
    @Transport
    protected String UserName ;
    public String getUserName() {
        return UserName;
    }
    public void setUserName(String userName) {
        UserName = userName;
    }
    
    @Transport(MustVerify = true)
    protected AOList Relationships = new AOList();
    public AOList getRelationships(){
        return this.Relationships;
    }
    
    /**
     * Returns the existing entry if the person is already related, matched by object identity or
     * equal ID, so releName is ignored for duplicates. Otherwise it creates, stores and returns a
     * new relationship. Only this person's list changes, not the other person's.
     */
    public PSTRelationship addRelationship(PSTPerson person, String releName){
    	PSTRelationship relationship;
		for (AutomaticObject ao : this.Relationships) {
			relationship = (PSTRelationship) ao;
			PSTPerson anotherPerson =  relationship.getPerson();
			if ((anotherPerson==person)||(anotherPerson.getID().equals(person.getID()))){
				return relationship;
			} 
		}
		relationship = new PSTRelationship(person,releName);
		this.Relationships.add(relationship);
		return relationship;
    }

	/**
	 * Returns the first entry in list order whose person's Name equals name exactly, or null when
	 * none matches. Two related persons with the same name resolve to whichever comes first.
	 */
	public PSTRelationship findRelationship(String name) {
		PSTRelationship relationship;
		for (AutomaticObject ao : this.Relationships) {
			relationship = (PSTRelationship) ao;
			PSTPerson anotherPerson =  relationship.getPerson();
			if ( anotherPerson.getName().equals(name)){
				return relationship;
			} 
		}
		return null;
	}
		
    /**
     * Removes the match from this list, then asks the other person to drop its link back. When A
     * deletes B: A removes B and calls B.deleteRelationship(A). B removes A and calls
     * A.deleteRelationship(B), which finds nothing, so the calls stop after three.
     */
    public void deleteRelationship(PSTPerson person){
		for (AutomaticObject ao : this.Relationships) {
			PSTRelationship relationship = (PSTRelationship) ao;
			PSTPerson anotherPerson =  relationship.getPerson();
			if ((anotherPerson==person)||(anotherPerson.getID().equals(person.getID()))){
				// The break right after removal stops the loop from continuing over the list it
				// has just changed.
				this.Relationships.remove(relationship);
				person.deleteRelationship(this);
				break;
			} 
		}
    }
    
    /**
     * StudentActivity checks this list to decide whether a parent viewer sees a student's detail
     * tabs.
     */
    @Transport(MustVerify = true)
    protected AOList CertifiedPerson = new AOList();
    public AOList getCertifiedPerson(){
        return this.CertifiedPerson;
    }   

    @Transport(MustVerify = true)
    protected AOList Notifications = new AOList();
    public AOList getNotifications(){
        return this.Notifications;
    }
    
    @Transport
    protected String Sex ; 
    public String getSex() {
		return Sex;
	}
	public void setSex(String sex) {
		Sex = sex;
	}

	/**
	 * Parses characters 6 to 13 of IDNumber as yyyyMMdd, so digits 20080315 at those positions
	 * give 15 March 2008. Unparsable text returns null, and IDNumber must be at least 14
	 * characters long. A new formatter is created on each call, which keeps it unshared, since
	 * SimpleDateFormat is not thread-safe.
	 */
	public Date getBirthday() {
    	  SimpleDateFormat MiniDateFormatter = new SimpleDateFormat("yyyyMMdd");;
    	  Date date = null;
		try {
			date = MiniDateFormatter.parse(this.IDNumber.substring(6, 14));
		} catch (ParseException e) {
		}
    	  return date;
    }
    
    @Transport(MustVerify = true)
    protected String IDNumber;
    public String getIDNumber() { 
        return IDNumber;
    }
    public void setIDNumber(String NewIDNumber) {
        IDNumber = NewIDNumber;
    }

    @Transport(MustVerify = true)
    protected String PhoneNum ; 
    public String getPhoneNum() { 
        return PhoneNum;
    }    
    public void setPhoneNum(String NewPhoneNum) { 
        PhoneNum = NewPhoneNum;
    }
    
    @Transport(MustVerify = true)
    protected int Credits ; 
    public int getCredits() {
		return Credits;
	}
	public void setCredits(int credits) {
		Credits = credits;
	}

    @Transport(MustVerify = true)
    protected String Address ; 
    public String getAddress() { 
        return Address;
    } 
    public void setAddress(String NewAddress) { 
        Address = NewAddress;
    }
    
    @Transport(MustVerify = true)
    protected String PostCode ; 
	public String getPostCode() {
		return PostCode;
	}
	public void setPostCode(String postCode) {
		PostCode = postCode;
	}


    @Transport(MustVerify = true)
    protected String Email ; 
    public String getEmail() { 
        return Email;
    } 
    public void setEmail(String NewEmail) { 
        Email = NewEmail;
    }
    
	@Transport(MustVerify = true)
    protected AOList EncouragesOut = new AOList();
    public AOList getEncouragesOut(){
        return this.EncouragesOut;
    } 
    
    @Transport(MustVerify = true)
    protected AOList Friends = new AOList();
    public AOList getFriends(){
        return this.Friends;
    }   
    
    @Transport(MustVerify = true)
    protected AOList CreatedExams = new AOList();
    public AOList getCreatedExams(){
    	return this.CreatedExams;
    }
    
    /**
     * Each concrete role returns its display label here. PSTParent, for example, returns "家长".
     */
    abstract public String getRoleName();



}
