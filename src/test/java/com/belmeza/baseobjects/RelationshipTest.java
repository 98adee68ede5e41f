package com.belmeza.baseobjects;

import static org.junit.Assert.*;

import org.junit.Test;

public class RelationshipTest {
	/**
	 * Appends each step in order to an empty Relationship, so the name checked is the name of the
	 * whole chain.
	 */
	static Relationship path(Relationship... steps) throws Exception {
		Relationship r = new Relationship();
		for (Relationship s : steps)
			r.AddRelationship(s);
		return r;
	}

	@Test
	public void namesComeFromTheLongestKnownPieces() throws Exception {
		Relationship S = Relationship.Son;
		// Two sons and a wife have one name, 孙媳, but a wife between two sons does not, so the next
		// path is named in two pieces.
		assertEquals("孙媳", path(S, S, Relationship.Wife).toString());
		assertEquals("儿媳的儿子", path(S, Relationship.Wife, S).toString());
		assertEquals("堂哥/弟的儿子", path(Relationship.Father, Relationship.BigBrother, S, S).toString());
		assertEquals("爷爷的父亲", path(Relationship.FatherFather, Relationship.Father).toString());
		assertEquals("外甥女的朋友", path(Relationship.LitSisterDaughter, Relationship.Friend).toString());

		Relationship odd = new Relationship();
		// The count is raised by hand so the bad code is the last step. The exception is caught
		// around path, which only calls AddRelationship, so the refusal comes from adding, not
		// from toString.
		odd.m_Relationship[odd.m_Count++] = 14; // a code no relationship has
		try {
			path(S, odd);
			fail("unknown path named");
		} catch (Exception e) {
			assertEquals("错误的关系！", e.getMessage());
		}
	}

	@Test
	public void mirrorTurnsThePathAroundForEachSex() {
		assertEquals("父亲", Relationship.Son.Mirror(true).toString());
		assertEquals("母亲", Relationship.Daughter.Mirror(false).toString());
		assertEquals("女儿", Relationship.Father.Mirror(false).toString());
		assertEquals("丈夫", Relationship.Wife.Mirror(true).toString());
		assertEquals("弟弟", Relationship.BigBrother.Mirror(true).toString());
		assertEquals("姐姐", Relationship.LitSister.Mirror(false).toString());
		assertEquals("孙子", Relationship.FatherFather.Mirror(true).toString());
		assertEquals("外孙女", Relationship.MotherMother.Mirror(false).toString());
		assertEquals("丈夫的父亲", Relationship.SonWife.Mirror(true).toString());
	}

	@Test
	public void mirrorTakesEachStepsGenderFromThePersonItStartsFrom() {
		// The flag is the sex of the person the path starts from; inner sexes come from the path
		// itself. DaughterSon passes through a daughter, so the turned path goes through a mother
		// and gives 外公, not 爷爷.
		assertEquals("外公", Relationship.DaughterSon.Mirror(true).toString());
		assertEquals("奶奶", Relationship.SonSon.Mirror(false).toString());
		assertEquals("外甥", Relationship.MotherBigBrother.Mirror(true).toString());
		assertEquals("妹妹", Relationship.BigBrother.Mirror(false).toString());
	}
}
