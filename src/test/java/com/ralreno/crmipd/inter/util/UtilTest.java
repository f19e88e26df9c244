/*
 * Checks that Util.ignoreCase lowercases names but keeps values, and that empty or comma-only
 * input gives "".
 */
package com.ralreno.crmipd.inter.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilTest {

	@Test
	public void ignoreCaseChangesNamesOnly() {
		assertEquals("a=x,b=Y", Util.ignoreCase("A=x,B=Y", true));
		assertEquals("", Util.ignoreCase("", true));
		assertEquals("", Util.ignoreCase(",,", false));
	}
}
