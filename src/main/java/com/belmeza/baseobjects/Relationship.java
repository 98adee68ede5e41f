/*
 * Models a kinship relation as a path of up to eight one-byte steps, each naming whom the previous
 * person leads to, plus a readable name. Every named constant registers itself in AllRelationships
 * as it is built, and compound constants concatenate the paths of two earlier ones.
 * AddRelationship extends a path, then rebuilds its name by splitting the path into the longest
 * registered pieces and joining their names with "的". Mirror walks a path backward to get the
 * relation seen from the other person and names the result the same way.
 */
package com.belmeza.baseobjects;

import java.util.ArrayList;

/**
 * 节点关系类型
 * 
 */
public class Relationship {
	/**
	 * Step codes stored in m_Relationship and switched on in Mirror and IsMale; codes 11 to 13
	 * carry no gender and add no step when mirrored.
	 */
	static final byte SonByte = 1;
	static final byte DaughterByte = 2;
	static final byte FatherByte = 3;
	static final byte MotherByte = 4;
	static final byte BigBrotherByte = 5;
	static final byte LitBrotherByte = 6;
	static final byte BigSisterByte = 7;
	static final byte LitSisterByte = 8;
	static final byte WifeByte = 9;
	static final byte HusbandByte = 10;
	static final byte FriendByte = 11;
	static final byte ColleagueByte = 12;
	static final byte ClassmateByte = 13;
	// 必须在下面的关系常量之前初始化
	static final ArrayList<Relationship> AllRelationships = new ArrayList<Relationship>();
	// 1.子女
	public static final Relationship Son = new Relationship(SonByte, "儿子");
	public static final Relationship Daughter = new Relationship(DaughterByte, "女儿");
	// 2.父母
	public static final Relationship Father = new Relationship(FatherByte, "父亲");
	public static final Relationship Mother = new Relationship(MotherByte, "母亲");
	// 3.兄弟
	public static final Relationship BigBrother = new Relationship(BigBrotherByte, "哥哥");
	public static final Relationship LitBrother = new Relationship(LitBrotherByte, "弟弟");
	// 4.姐妹
	public static final Relationship BigSister = new Relationship(BigSisterByte, "姐姐");
	public static final Relationship LitSister = new Relationship(LitSisterByte, "妹妹");
	// 5.配偶
	public static final Relationship Wife = new Relationship(WifeByte, "妻子");
	public static final Relationship Husband = new Relationship(HusbandByte, "丈夫");
	// 6.人际
	public static final Relationship Friend = new Relationship(FriendByte, "朋友");
	public static final Relationship Colleague = new Relationship(ColleagueByte, "同事");
	public static final Relationship Classmate = new Relationship(ClassmateByte, "同学");

	// 7.子孙
	public static final Relationship SonSon = new Relationship(Son, Son, "孙子");
	/**
	 * A compound constant must be declared after both of its parts, or a part is still null during
	 * class initialization; here SonSon {1,1} followed by Wife {9} gives {1,1,9}.
	 */
	public static final Relationship SonSonWife = new Relationship(SonSon, Wife, "孙媳");
	public static final Relationship SonDaughter = new Relationship(Son, Daughter, "孙女");
	public static final Relationship SonDaughterHusband = new Relationship(SonDaughter, Husband, "孙女婿");
	public static final Relationship SonWife = new Relationship(Son, Wife, "儿媳");
	// 8.女孙
	public static final Relationship DaughterSon = new Relationship(Daughter, Son, "外孙");
	public static final Relationship DaughterSonWife = new Relationship(DaughterSon, Wife, "外孙媳");
	public static final Relationship DaughterDaughter = new Relationship(Daughter, Daughter, "外孙女");
	public static final Relationship DaughterDaughterHusband = new Relationship(DaughterDaughter, Husband, "外孙女婿");
	// 8.女婿
	public static final Relationship DaughterHusband = new Relationship(Daughter, Husband, "女婿");
	// 9.父系
	public static final Relationship FatherFather = new Relationship(Father, Father, "爷爷");
	public static final Relationship FatherMother = new Relationship(Father, Mother, "奶奶");
	// 10.父系
	public static final Relationship FatherBigBrother = new Relationship(Father, BigBrother, "伯父");
	public static final Relationship FatherBigBrotherWife = new Relationship(FatherBigBrother, Wife, "伯母");
	public static final Relationship FatherLitBrother = new Relationship(Father, LitBrother, "叔父");
	public static final Relationship FatherLitBrotherWife = new Relationship(FatherLitBrother, Wife, "叔母");
	public static final Relationship FatherBigSister = new Relationship(Father, BigSister, "姑姑(长)");
	public static final Relationship FatherLitSister = new Relationship(Father, LitSister, "姑姑(幼)");
	public static final Relationship FatherBigSisterHusband = new Relationship(FatherBigSister, Husband, "姑父");
	/**
	 * These two share one name but keep distinct paths {3,7,10} and {3,8,10}; names are not
	 * unique, and lookups go by path only.
	 */
	public static final Relationship FatherLitSisterHusband = new Relationship(FatherLitSister, Husband, "姑父");
	// 11.父系旁支
	public static final Relationship FatherBigBrotherSon = new Relationship(FatherBigBrother, Son, "堂哥/弟");
	/**
	 * No constant is longer than three steps, so a built name splits a path into pieces of at most
	 * three steps.
	 */
	public static final Relationship FatherLitBrotherSon = new Relationship(FatherLitBrother, Son, "堂哥/弟");
	public static final Relationship FatherBigBrotherDaughter = new Relationship(FatherBigBrother, Daughter, "堂姐/妹");
	public static final Relationship FatherLitBrotherDaughter = new Relationship(FatherLitBrother, Daughter, "堂姐/妹");
	public static final Relationship FatherBigSisterSon = new Relationship(FatherBigSister, Son, "表哥/弟");
	public static final Relationship FatherLitSisterSon = new Relationship(FatherLitSister, Son, "表哥/弟");
	public static final Relationship FatherBigSisterDaughter = new Relationship(FatherBigSister, Daughter, "表姐/妹");
	public static final Relationship FatherLitSisterDaughter = new Relationship(FatherLitSister, Daughter, "表姐/妹");
	// 12.母系
	public static final Relationship MotherFather = new Relationship(Mother, Father, "外公");
	public static final Relationship MotherMother = new Relationship(Mother, Mother, "外婆");
	// 13.母系
	public static final Relationship MotherBigBrother = new Relationship(Mother, BigBrother, "舅舅(长)");
	public static final Relationship MotherLitBrother = new Relationship(Mother, LitBrother, "舅舅(幼)");
	public static final Relationship MotherBigBrotherWife = new Relationship(MotherBigBrother, Wife, "舅母(长)");
	public static final Relationship MotherLitBrotherWife = new Relationship(MotherLitBrother, Wife, "舅母(幼)");
	public static final Relationship MotherBigSister = new Relationship(Mother, BigSister, "姨(长)");
	public static final Relationship MotherLitSister = new Relationship(Mother, LitSister, "姨(幼)");
	public static final Relationship MotherBigSisterHusband = new Relationship(MotherBigSister, Husband, "姨夫(长)");
	public static final Relationship MotherLitSisterHusband = new Relationship(MotherLitSister, Husband, "姨夫(幼)");
	// 14.母系旁支
	public static final Relationship MotherBigBrotherSon = new Relationship(MotherBigBrother, Son, "表哥/弟");
	public static final Relationship MotherLitBrotherSon = new Relationship(MotherLitBrother, Son, "表哥/弟");
	public static final Relationship MotherBigBrotherDaughter = new Relationship(MotherBigBrother, Daughter, "表姐/妹");
	public static final Relationship MotherLitBrotherDaughter = new Relationship(MotherLitBrother, Daughter, "表姐/妹");
	public static final Relationship MotherBigSisterSon = new Relationship(MotherBigSister, Son, "表哥/弟");
	public static final Relationship MotherLitSisterSon = new Relationship(MotherLitSister, Son, "表哥/弟");
	public static final Relationship MotherBigSisterDaughter = new Relationship(MotherBigSister, Daughter, "表姐/妹");
	public static final Relationship MotherLitSisterDaughter = new Relationship(MotherLitSister, Daughter, "表姐/妹");
	// 15.兄弟姻亲
	public static final Relationship BigBrotherWife = new Relationship(BigBrother, Wife, "嫂子");
	public static final Relationship LitBrotherWife = new Relationship(LitBrother, Wife, "弟妹");
	// 16.兄弟的子女
	public static final Relationship BigBrotherSon = new Relationship(BigBrother, Son, "侄子");
	/**
	 * Mirroring FatherBigBrother {3,5} for a male caller gives {6,1}, which FindInList resolves to
	 * this constant and names it accordingly.
	 */
	public static final Relationship LitBrotherSon = new Relationship(LitBrother, Son, "侄子");
	public static final Relationship BigBrotherDaughter = new Relationship(BigBrother, Daughter, "侄女");
	public static final Relationship LitBrotherDaughter = new Relationship(LitBrother, Daughter, "侄女");
	// 17.姐妹姻亲
	public static final Relationship BigSisterHusband = new Relationship(BigSister, Husband, "姐夫");
	public static final Relationship LitSisterHusband = new Relationship(LitSister, Husband, "妹夫");
	// 18.姐妹的子女
	public static final Relationship BigSisterSon = new Relationship(BigSister, Son, "外甥");
	public static final Relationship LitSisterSon = new Relationship(LitSister, Son, "外甥");
	public static final Relationship BigSisterDaughter = new Relationship(BigSister, Daughter, "外甥女");
	public static final Relationship LitSisterDaughter = new Relationship(LitSister, Daughter, "外甥女");

	/**
	 * Builds an empty, unregistered path whose m_Description stays null until ResetDescription
	 * runs; Mirror starts from this.
	 */
	public Relationship() {
	}

	/**
	 * Single-step constructor for the base constants; registering the object lets FindInList match
	 * it.
	 */
	Relationship(byte r, String Description) {
		m_Relationship[m_Count++] = r;
		m_Description = Description;
		AllRelationships.add(this);
	}

	/**
	 * Copies r1's steps, then r2's; their counts together must fit the eight slots, or the copy
	 * throws ArrayIndexOutOfBoundsException.
	 */
	Relationship(Relationship r1, Relationship r2, String Description) {
		for (int i = 0; i < r1.m_Count; i++)
			m_Relationship[m_Count++] = r1.m_Relationship[i];
		for (int i = 0; i < r2.m_Count; i++)
			m_Relationship[m_Count++] = r2.m_Relationship[i];
		m_Description = Description;
		AllRelationships.add(this);
	}

	/**
	 * Appends one step without renaming; Mirror renames once after all steps are in.
	 */
	private void AddRelationship(byte r) {
		m_Relationship[m_Count++] = r;
	}

	/**
	 * The steps are copied before the name is checked, so if ResetDescription throws, the path
	 * already holds them. Going past eight steps throws ArrayIndexOutOfBoundsException partway
	 * through the copy.
	 */
	public void AddRelationship(Relationship r) throws Exception {
		for (int i = 0; i < r.m_Count; i++)
			m_Relationship[m_Count++] = r.m_Relationship[i];
		ResetDescription();
	}

	/**
	 * Splits the path from the left, taking the longest registered match at each position.
	 * Example: {1,1,1} matches SonSon {1,1} at 0 and Son {1} at 2, giving "孙子的儿子".
	 */
	private void ResetDescription() throws Exception {
		m_Description = "";
		int Position = 0;
		while (Position < m_Count) {
			Relationship r = FindInList(Position);
			// No registered path begins at this position; m_Description keeps the pieces joined so
			// far.
			if (r == null)
				throw new Exception("错误的关系！");
			// Every registered path has at least one step, so Position always advances and the
			// loop ends.
			Position += r.m_Count;
			// The separator goes only between pieces, never before the first.
			if (m_Description.length() > 0)
				m_Description += "的";
			m_Description += r.m_Description;
		}
	}

	/**
	 * True when r's whole path appears in this path from ThisPosition on; the bound on j makes a
	 * longer r fail instead of reading past m_Count.
	 */
	final boolean CompareWith(Relationship r, int ThisPosition) {
		for (int i = 0; i < r.m_Count; i++) {
			int j = i + ThisPosition;
			if (j >= m_Count || m_Relationship[j] != r.m_Relationship[i])
				return false;
		}

		return true;
	}

	/**
	 * Gives the registered relation with the longest path matching at ThisPosition, or null.
	 * Example: at 0 of {3,5,1}, Father, FatherBigBrother and FatherBigBrotherSon all match, and
	 * FatherBigBrotherSon wins.
	 */
	final Relationship FindInList(int ThisPosition) {
		Relationship Result = null;
		for (Relationship r : AllRelationships) {
			if (CompareWith(r, ThisPosition)) {
				if (Result == null || r.m_Count > Result.m_Count)
					Result = r;
			}
		}
		return Result;
	}

	/**
	 * Builds the relationship seen from the other end. The path is walked backward and each step
	 * inverted; a parent, child or sibling step takes the gender of the person it starts from: the
	 * caller (MaleSex) for the first step, else the person the step before reached. Example: Son
	 * {1} with MaleSex true gives Father {3}; DaughterSon {2,1} gives MotherFather {4,3}.
	 */
	public Relationship Mirror(boolean MaleSex) {
		Relationship NewRelationship = new Relationship();
		try {
			// Goes from the last step to the first, since the reversed path starts from the other
			// person.
			for (int i = m_Count - 1; i >= 0; i--) {
				// Example: BigSister {7} with MaleSex false has i equal to 0, so Male is false and
				// the inverse is LitSister {8}.
				boolean Male = i > 0 ? IsMale(m_Relationship[i - 1], MaleSex) : MaleSex;
				// Each kin step inverts to exactly one step, so the mirrored path is as long as
				// this one, minus any friend, colleague or classmate steps.
				switch (m_Relationship[i]) {
				case SonByte:
				case DaughterByte:
					if (Male)
						NewRelationship.AddRelationship(FatherByte);
					else
						NewRelationship.AddRelationship(MotherByte);
					break;
				case FatherByte:
				case MotherByte:
					if (Male)
						NewRelationship.AddRelationship(SonByte);
					else
						NewRelationship.AddRelationship(DaughterByte);
					break;
				case BigBrotherByte:
					// An elder sibling sees the start person as a younger sibling; Male picks
					// brother or sister.
					NewRelationship.AddRelationship(Male ? LitBrotherByte : LitSisterByte);
					break;
				case LitBrotherByte:
					NewRelationship.AddRelationship(Male ? BigBrotherByte : BigSisterByte);
					break;
				case BigSisterByte:
					NewRelationship.AddRelationship(Male ? LitBrotherByte : LitSisterByte);
					break;
				case LitSisterByte:
					NewRelationship.AddRelationship(Male ? BigBrotherByte : BigSisterByte);
					break;
				// Spouse steps invert to the other spouse code whatever Male says.
				case WifeByte:
					NewRelationship.AddRelationship(HusbandByte);
					break;
				case HusbandByte:
					NewRelationship.AddRelationship(WifeByte);
					break;
				// These add nothing, so mirroring Friend gives an empty path whose name is the
				// empty string.
				case FriendByte:
					break;
				case ColleagueByte:
					break;
				case ClassmateByte:
					break;
				}
			}
			// Names the finished path; if no registered piece starts at some position this throws,
			// and the catch returns the object with the name built up to that point.
			NewRelationship.ResetDescription();
		} catch (Exception e) {
		}
		return NewRelationship;
	}

	/**
	 * Whether the person a step reaches is male; a friend, colleague or classmate step does not say,
	 * and Default is kept.
	 */
	private static boolean IsMale(byte r, boolean Default) {
		switch (r) {
		case SonByte: case FatherByte: case BigBrotherByte: case LitBrotherByte: case HusbandByte:
			return true;
		case DaughterByte: case MotherByte: case BigSisterByte: case LitSisterByte: case WifeByte:
			return false;
		}
		return Default;
	}

	/**
	 * Null for an object from the public constructor until a name has been built.
	 */
	public String toString() {
		return m_Description;
	}

	/**
	 * Fixed room for eight steps; only the first m_Count entries count.
	 */
	byte[] m_Relationship = new byte[8];
	int m_Count = 0;
	String m_Description;
}
