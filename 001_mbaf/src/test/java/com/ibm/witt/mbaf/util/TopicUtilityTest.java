/*
 * Checks topic matching: # spans any number of levels, can stand first, and here does not match
 * the parent level alone; + matches exactly one level; and a wildcard must fill a whole level.
 */
package com.ibm.witt.mbaf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class TopicUtilityTest {
	private final TopicUtility utility = TopicUtility.getInstance();

	@Test
	public void wildcardsMatchLevels() {
		assertTrue(utility.isMatchingTopic("demo/a/b", "demo/#"));
		// demo/# does not match demo itself.
		assertFalse(utility.isMatchingTopic("demo", "demo/#"));
		// A leading # matches any levels before b.
		assertTrue(utility.isMatchingTopic("demo/a/b", "#/b"));
		assertTrue(utility.isMatchingTopic("demo/a", "demo/+"));
		assertFalse(utility.isMatchingTopic("demo/a/b", "demo/+"));
		assertTrue(utility.isMatchingTopic("x/demo/y", "+/demo/+"));
		assertFalse(utility.isMatchingTopic("demo/a", "demo/b"));
		// selectMatchingTopics keeps the order of its input.
		assertEquals(List.of("demo/a", "demo/b"), utility.selectMatchingTopics(List.of("demo/a", "other/a", "demo/b"), "demo/+"));
	}

	@Test
	public void wildcardTopicsAndInvalidTopics() {
		assertTrue(utility.isWildcardTopic("demo/#"));
		assertTrue(utility.isWildcardTopic("+/a"));
		assertFalse(utility.isWildcardTopic("demo/a"));
		assertFalse(utility.isValidTopic("demo#"));
		assertFalse(utility.isValidTopic("a/+b"));
		// An empty topic is invalid.
		assertFalse(utility.isValidTopic(""));
		try {
			// Matching against an invalid filter throws rather than returning false.
			utility.isMatchingTopic("demo/a", "#demo");
			throw new AssertionError("an invalid wildcard must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}
}
