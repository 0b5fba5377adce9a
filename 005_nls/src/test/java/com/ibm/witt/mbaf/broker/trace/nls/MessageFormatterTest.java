/*
 * Checks placeholder substitution: indexes up to {9} take their values, while a placeholder with
 * no value and an unclosed brace are kept as written.
 */
package com.ibm.witt.mbaf.broker.trace.nls;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageFormatterTest {
	@Test
	public void substitutesPlaceholdersAndKeepsTheRest() {
		Object[] values = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"};
		assertEquals("j i a", MessageFormatter.format("{9} {8} {0}", values));
		assertEquals("x {1} {10}", MessageFormatter.format("{0} {1} {10}", "x"));
		assertEquals("no placeholder {", MessageFormatter.format("no placeholder {", values));
	}
}
