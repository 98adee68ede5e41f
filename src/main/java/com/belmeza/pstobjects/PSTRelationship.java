/*
 * Links a PSTPerson to a relationship name held in the inherited Name field. A static table maps
 * each family-role name to the pair of counterpart names, male first and female second.
 * getMirrorRelationship splits that pair and picks one by sex, and studentFilter returns the
 * linked person only when it is a PSTStudent.
 */
package com.belmeza.pstobjects;

import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.Transport;

import java.util.HashMap;

import org.bson.types.ObjectId;

/**
 * 学生家庭关系
 */
public class PSTRelationship extends AutomaticObject {

	@Transport
	protected PSTPerson Person;
	
	public static AOList.AOFilter studentFilter = new AOList.AOFilter(){

		@Override
		public AutomaticObject doFilter(AutomaticObject ao) {
			// Casts without a check, so it must be given PSTRelationship objects; a person who is
			// not a student yields null.
			PSTRelationship relationship = (PSTRelationship)ao;
			return (relationship.getPerson() instanceof PSTStudent) ? relationship.getPerson() : null;
		}};	
	
	public PSTRelationship() {
		
	}
	
	public PSTRelationship(ObjectId TheID){
		super(TheID);
	}
	
	// Maps a relationship name to its mirror, as "male_female"
	private static HashMap<String, String> mapRelationshipMirror;
	static{
				// Every name that appears on a value side is also a key, so a mirrored name can
				// itself be mirrored back.
				mapRelationshipMirror = new HashMap<String, String>();
				mapRelationshipMirror.put("父亲","儿子_女儿");
				mapRelationshipMirror.put("母亲","儿子_女儿");
				mapRelationshipMirror.put("爷爷","孙子_孙女");
				mapRelationshipMirror.put("奶奶","孙子_孙女");
				mapRelationshipMirror.put("外公","外孙_外孙女");
				mapRelationshipMirror.put("外婆","外孙_外孙女");
				mapRelationshipMirror.put("舅舅","外甥_外甥女");
				mapRelationshipMirror.put("姨妈","外甥_外甥女");
				mapRelationshipMirror.put("叔伯","侄子_侄女");
				mapRelationshipMirror.put("姑姑","侄子_侄女");
				
				mapRelationshipMirror.put("儿子","父亲_母亲");
				mapRelationshipMirror.put("女儿","父亲_母亲");
				mapRelationshipMirror.put("孙子","爷爷_奶奶");
				mapRelationshipMirror.put("孙女","爷爷_奶奶");
				mapRelationshipMirror.put("外孙","外公_外婆");
				mapRelationshipMirror.put("外孙女","外公_外婆");
				mapRelationshipMirror.put("外甥","舅舅_姨妈");
				mapRelationshipMirror.put("外甥女","舅舅_姨妈");
				mapRelationshipMirror.put("侄子","叔伯_姑姑");
				mapRelationshipMirror.put("侄女","叔伯_姑姑");
				
				mapRelationshipMirror.put("其他","其他_其他");
			}
	
	/**
	 * The relationshipName must be a key of the map; otherwise get returns null and split throws
	 * NullPointerException. For example, 父亲 splits 儿子_女儿, so isMale true returns 儿子 and false
	 * returns 女儿.
	 */
	public static String getMirrorRelationship(boolean isMale, String relationshipName){
		String[] results = mapRelationshipMirror.get(relationshipName).split("_");
		return ((isMale)? results[0]: results[1]);
	}

	public PSTRelationship(PSTPerson person, String relaName){
		// Gives the new link a freshly generated ObjectId instead of taking one from the caller.
		super(new ObjectId());
		Name = relaName;
		Person = person;
	}

	public PSTPerson getPerson() {
		return Person;
	}

	public void setPerson(PSTPerson person) {
		Person = person;
	}


}
