package com.tordevex.serverapi.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class UtilityTest {

	/** split keeps empty outer fields, and the outer characters when a space is a delimiter */
	@Test
	public void splitKeepsTheOuterFields() {
		assertArrayEquals(new String[] { "", "a", "" }, Utility.split(",a,", ","));
		// Two spaces give three fields, none empty, with neither end letter dropped.
		assertArrayEquals(new String[] { "a", "b", "c" }, Utility.split("a b c", " "));
	}
}
