package com.ibm.witt.mbaf.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Stateless singleton for MQTT-style topics: '/' separates levels, '+' stands for exactly one
 * level, and '#' for one or more levels at either end of a wildcard.
 */
public class TopicUtility {

    private static final TopicUtility INSTANCE = new TopicUtility();

    /**
     * Marks the level before a leading or after a trailing '/'. Tokens are compared with equals,
     * so any empty string matches it.
     */
    private static final String EMPTY_LEVEL = new String();
    private static final char LEVEL_SEPARATOR_CHARACTER = '/';
    private static final char MULTI_LEVEL_WILDCARD_CHARACTER = '#';
    private static final char SINGLE_LEVEL_WILDCARD_CHARACTER = '+';

    private static final String LEVEL_SEPARATOR_STRING = String
            .valueOf(LEVEL_SEPARATOR_CHARACTER);
    private static final String MULTI_LEVEL_WILDCARD_STRING = String
            .valueOf(MULTI_LEVEL_WILDCARD_CHARACTER);
    private static final String SINGLE_LEVEL_WILDCARD_STRING = String
            .valueOf(SINGLE_LEVEL_WILDCARD_CHARACTER);

    /**
     * Returns the singleton instance.
     */
    public static TopicUtility getInstance() {
        return INSTANCE;
    }

    /**
     * Private constructor prevents additional instances to be created.
     */
    private TopicUtility() {

    }

    /**
     * Check if the topic is valid and throw <code>IllegalArgumentException</code>
     * if it isn't.
     * 
     * @param topic
     *            the topic
     * @throws IllegalArgumentException
     *             if the topic is invalid
     */
    private void checkIsValidTopic(String topic) {

        boolean valid = isValidTopic(topic);

        if (valid) {
            return;
        } else {
            throw new IllegalArgumentException(topic);
        }
    }

    /**
     * Split the topic into tokens, one for each level. The first token is
     * EMPTY_LEVEL, if the topic starts with "/", and the last token is
     * EMPTY_LEVEL, if the topic ends with "/".
     * 
     * @param topic
     *            the topic
     * @return the <code>List</code> of tokens.
     */
    private Collection collectTopicTokens(String topic) {

        // StringTokenizer skips empty tokens, so the empty end levels are added back below, while
        // inner ones collapse: 'a//b' yields the same tokens as 'a/b'.
        StringTokenizer st = new StringTokenizer(topic, LEVEL_SEPARATOR_STRING);

        ArrayList tokens = new ArrayList(10);

        // charAt fails on an empty topic; every path here validates first, and isValidTopic
        // rejects length 0.
        boolean leading = topic.charAt(0) == LEVEL_SEPARATOR_CHARACTER;

        if (leading) {
            tokens.add(EMPTY_LEVEL);
        }

        while (st.hasMoreTokens()) {
            Object token = st.nextToken();
            tokens.add(token);
        }

        int length = topic.length();

        // Example: '/home/temp/' gives ['', 'home', 'temp', ''], and '/' alone gives ['', ''].
        boolean trailing = topic.charAt(length - 1) == LEVEL_SEPARATOR_CHARACTER;

        if (trailing) {
            tokens.add(EMPTY_LEVEL);
        }

        tokens.trimToSize();

        return tokens;
    }

    /**
     * Check whether topic contains a multi-level wildcard. By definition a
     * multi-level wildcard is a valid topic that has either '#' as first or as
     * last character. If the topic contains an invalid multi-level wildcard,
     * this method returns <code>true</code>, but still might return
     * incorrect results.
     * 
     * @param topic
     *            a valid topic
     * @return <code>true</code>, if topic contains a multi-level wildcard.
     */
    private boolean containsMultiLevelWildcard(String topic) {

        // Looking only at the ends is enough because validation keeps '#' to the first or last
        // character; '#' alone matches on this first test.
        char first = topic.charAt(0);

        boolean match = first == MULTI_LEVEL_WILDCARD_CHARACTER;

        if (match) {
            return true;
        }

        int length = topic.length();
        char last = topic.charAt(length - 1);

        match = last == MULTI_LEVEL_WILDCARD_CHARACTER;

        return match;
    }

    /*
     * Returns whether the topic matches the matching topic. Both values may
     * contain wildcard characters.
     * 
     * Valid wildcards are for example "/home/#" and "#". An invalid pattern
     * is for example "#Temperature".
     * 
     * A topic and its topic wildcard may be equal, if neither contain a
     * wildcard character. E.g. the following topics and topic wildcards may
     * match: /home, /home ; /home/ , /home/ ; /home/temp , /home/# ;
     * /home/temp, # ; /home/temp, /# ; /home/temp, +/# .
     * 
     * Topics or topic wildcards may not be empty String "". A topic wildcard
     * may be "/".
     * 
     * @param topic
     *            Topic name
     * @param matchTopic
     *            Topic name, may contain wildcard characters
     * @return whether the topic name matches the topic name pattern
     * 
     * @throws IllegalArgumentException
     *             if a topic or topic wildcard is invalid
     */
    public boolean isMatchingTopic(String topic, String matchTopic) {

        checkIsValidTopic(topic);
        checkIsValidTopic(matchTopic);

        boolean match = false;

        // Only matchTopic chooses the algorithm; a '#' or '+' inside topic is compared as a plain
        // level.
        boolean multiLevelWildcard = containsMultiLevelWildcard(matchTopic);

        if (multiLevelWildcard) {
            match = isMatchingTopicWithMultiLevelWildcard(topic, matchTopic);
        } else {
            match = isMatchingTopicWithoutMultiLevelWildcard(topic, matchTopic);
        }

        return match;
    }

    /**
     * Checks whether any topic matches the matching topic. Both values may
     * contain wildcard characters.
     * 
     * @param topics
     *            Collection of topic names, may not contain wildcard
     *            characters
     * @param matchTopic
     *            Topic name, may contain wildcard characters
     * @return whether any topic matches
     * @throws IllegalArgumentException
     *             if a topic or topic wildcard is invalid
     */
    public boolean isMatchingTopics(Collection topics, String matchTopic) {

        // Topics are validated one at a time as they are compared, so an invalid entry after the
        // first match is never checked. An empty collection gives false.
        checkIsValidTopic(matchTopic);

        boolean match = false;

        boolean multiLevelWildcardTopic = containsMultiLevelWildcard(matchTopic);

        if (multiLevelWildcardTopic) {
            match = isMatchingTopicsWithMultiLevelWildcard(topics, matchTopic);
        } else {
            match = isMatchingTopicsWithoutMultiLevelWildcard(topics,
                    matchTopic);
        }

        return match;
    }

    /**
     * Checks whether any topic matches the matching topic. Both values may
     * contain wildcard characters.
     * 
     * @param topics
     *            array of topic names, may not contain wildcard characters
     * @param matchTopic
     *            Topic name, may contain wildcard characters
     * @return whether any topic matches
     * @throws IllegalArgumentException
     *             if a topic or topic wildcard is invalid
     */
    public boolean isMatchingTopics(String[] topics, String matchTopic) {

        // Arrays.asList wraps the array without copying; a null array throws NullPointerException.
        List list = Arrays.asList(topics);

        boolean result = isMatchingTopics(list, matchTopic);

        return result;
    }

    /**
     * Check whether any topic matches a topic wildcard containing a
     * multi-level wildcard. Both values may contain wildcard characters.
     * 
     * @param topics
     *            Collection of topic names, may not contain wildcard
     *            characters
     * @param matchTopic
     *            a valid topic wildcard containing a multi-level wildcard
     * @return <code>true</code>, if any topiic matches.
     * @throws IllegalArgumentException
     *             if a topic is invalid
     */
    private boolean isMatchingTopicsWithMultiLevelWildcard(Collection topics,
            String matchTopic) {

        boolean match = false;
        Iterator i = topics.iterator();

        while (!match && i.hasNext()) {
            String topic = (String) i.next();
            checkIsValidTopic(topic);

            match = isMatchingTopicWithMultiLevelWildcard(topic, matchTopic);
        }

        return match;
    }

    /**
     * Check whether any topic matches a topic wildcard not containing a
     * multi-level wildcard. Both values may contain wildcard characters.
     * 
     * @param topics
     *            Collection of topic names, may not contain wildcard
     *            characters
     * @param matchTopic
     *            a valid topic wildcard not containing a multi-level wildcard
     * @return <code>true</code>, if any topiic matches.
     * @throws IllegalArgumentException
     *             if a topic is invalid
     */
    private boolean isMatchingTopicsWithoutMultiLevelWildcard(
            Collection topics, String matchTopic) {

        boolean match = false;
        Iterator i = topics.iterator();

        while (!match && i.hasNext()) {

            String topic = (String) i.next();
            checkIsValidTopic(topic);

            match = isMatchingTopicWithoutMultiLevelWildcard(topic, matchTopic);
        }

        return match;
    }

    /**
     * Check whether topic matches a topic wildcard containing a multi-level
     * wildcard. A leading multi-level wildcard is handled by comparing the
     * levels in reverse order.
     * 
     * @param topic
     *            a valid topic, may not contain a wildcard
     * @param matchTopic
     *            a valid topic wildcard containing a multi-level wildcard
     * @return <code>true</code>, if topic matches the topic wildcard.
     */
    private boolean isMatchingTopicWithMultiLevelWildcard(String topic,
            String matchTopic) {

        List topicTokens = (List) collectTopicTokens(topic);
        List wildcardTokens = (List) collectTopicTokens(matchTopic);

        boolean match = false;

        int topicSize = topicTokens.size();
        int wildcardSize = wildcardTokens.size();

        // The '#' token takes a level of its own, so it must cover at least one topic level.
        // '/home/temp' matches '/home/#' with 3 tokens each, but '/home' with 2 tokens does not.
        match = topicSize >= wildcardSize;

        if (!match) {
            return false;
        }

        String first = (String) wildcardTokens.get(0);
        boolean backwards = first.equals(MULTI_LEVEL_WILDCARD_STRING);

        // For a leading '#', reversing both lists lets the same loop compare from the end:
        // '#/temp' becomes ['temp', '#']. Both lists are fresh from collectTopicTokens, so this
        // touches no caller's data.
        if (backwards) {
            Collections.reverse(topicTokens);
            Collections.reverse(wildcardTokens);
        }

        Iterator wildcardTokensIterator = wildcardTokens.iterator();
        Iterator topicTokensIterator = topicTokens.iterator();

        // Iterating the topic side is enough. Validation leaves one '#', the last wildcard token
        // after any reversal, and topicSize >= wildcardSize guarantees it is reached before the
        // wildcard iterator runs out.
        while (match && topicTokensIterator.hasNext()) {

            String wildcardToken = (String) wildcardTokensIterator.next();
            String topicToken = (String) topicTokensIterator.next();

            boolean quit = wildcardToken.equals(MULTI_LEVEL_WILDCARD_STRING);

            if (quit) {
                break;
            }

            // '+' accepts any single level, including an empty one from a leading or trailing '/'.
            boolean skip = wildcardToken.equals(SINGLE_LEVEL_WILDCARD_STRING);

            if (skip) {
                continue;
            }

            match = wildcardToken.equals(topicToken);
        }

        return match;
    }

    /**
     * Check whether topic matches a topic wildcard not containing a
     * multi-level wildcard.
     * 
     * @param topic
     *            a valid topic, may not contain a wildcard
     * @param matchTopic
     *            a valid topic wildcard not containing a multi-level wildcard
     * @return <code>true</code>, if topic matches the topic wildcard.
     */
    private boolean isMatchingTopicWithoutMultiLevelWildcard(String topic,
            String matchTopic) {

        boolean match = false;

        // identical topics match without comparing the levels
        if (topic.equals(matchTopic)) {
            return true;
        }

        Collection topicTokens = collectTopicTokens(topic);
        Collection wildcardTokens = collectTopicTokens(matchTopic);

        int topicSize = topicTokens.size();
        int wildcardSize = wildcardTokens.size();

        // topic size must be equal to the wildcard size; each topic level has
        // one wildcard level
        match = wildcardSize == topicSize;

        if (!match) {
            return false;
        }

        Iterator wildcardTokensIterator = wildcardTokens.iterator();
        Iterator topicTokensIterator = topicTokens.iterator();

        while (match && wildcardTokensIterator.hasNext()) {

            Object wildcardToken = wildcardTokensIterator.next();
            Object topicToken = topicTokensIterator.next();

            // '+' accepts any level, and other levels must be equal: '/home/+' matches
            // '/home/temp' but not '/home/temp/x'.
            boolean skip = wildcardToken.equals(SINGLE_LEVEL_WILDCARD_STRING);

            if (skip) {
                continue;
            }

            match = wildcardToken.equals(topicToken);
        }

        return match;
    }

    /**
     * A single character always passes. Otherwise '#' must be last right after '/' or first right
     * before '/', and appear once. '/home/#' and '#/home' pass; 'home#', '#Temperature' and
     * '#/a/#' fail.
     */
    private boolean isValidMultiLevelWildcard(String topic) {

        boolean valid = true;

        int length = topic.length();

        if (length > 1) {

            int index = topic.indexOf(MULTI_LEVEL_WILDCARD_CHARACTER);

            if (index == -1) {
                return true;
            }

            // indexOf returned the first '#', so a hit on the last position means it is the only
            // one.
            if (index == length - 1) { // trailing
                valid =
                        topic.charAt(index - 1) == LEVEL_SEPARATOR_CHARACTER;
            } else if (index == 0) { // leading
                valid =
                        topic.charAt(index + 1) == LEVEL_SEPARATOR_CHARACTER;
                // A leading '#' does not rule out a later one, so search for a second.
                valid =
                        valid
                                && topic.indexOf(MULTI_LEVEL_WILDCARD_CHARACTER,
                                        index + 1) == -1;
            } else { // neither leading nor trailing
                valid = false;
            }
        }

        return valid;
    }

    /**
     * A single character always passes. Otherwise every '+' must fill a whole level: '+/a', 'a/+'
     * and 'a/+/b' pass, while 'a+' and 'a/+b' fail.
     */
    private boolean isValidSingleLevelWildcard(String topic) {

        boolean valid = true;

        int length = topic.length();

        if (length > 1) {

            if (topic.charAt(0) == SINGLE_LEVEL_WILDCARD_CHARACTER) {
                valid =
                        topic.charAt(1) == LEVEL_SEPARATOR_CHARACTER;
            }

            if (valid && topic.charAt(length - 1) == SINGLE_LEVEL_WILDCARD_CHARACTER) {
                valid =
                        topic.charAt(length - 2) == LEVEL_SEPARATOR_CHARACTER;
            }

            // The search starts at 1, skipping position 0, which is checked above. A hit on the
            // last position, also checked above, ends the loop, so interior hits always have both
            // neighbours in range.
            int index = 0;

            while (valid) {

                index = topic.indexOf(SINGLE_LEVEL_WILDCARD_CHARACTER, index + 1);
                if (index == -1 || index == length - 1) {
                    return valid;
                }

                valid =
                        valid
                                && topic.charAt(index - 1) == LEVEL_SEPARATOR_CHARACTER;
                valid =
                        valid
                                && topic.charAt(index + 1) == LEVEL_SEPARATOR_CHARACTER;
            }
        }

        return valid;
    }

    /**
     * Tests whether a topic is valid.
     * 
     * @param topic
     *            the topic
     * @return whether the topic is valid
     */
    public boolean isValidTopic(String topic) {

        // A null topic throws NullPointerException here. Wildcard characters pass, so this does
        // not enforce that topic arguments are free of wildcards.
        int length = topic.length();

        boolean valid = length != 0; // must be filled

        valid = valid && isValidMultiLevelWildcard(topic);
        valid = valid && isValidSingleLevelWildcard(topic);

        return valid;
    }

    /**
     * Tests whether a topic contains a '+' or '#' wildcard character.
     */
    public boolean isWildcardTopic(String topic) {
        return topic.indexOf(SINGLE_LEVEL_WILDCARD_CHARACTER) != -1
                || topic.indexOf(MULTI_LEVEL_WILDCARD_CHARACTER) != -1;
    }

    public Collection selectMatchingTopics(Collection topics, String matchTopic) {

        // Unlike isMatchingTopics, every topic is validated, so any invalid entry throws even
        // after matches are found. Input order and duplicates are kept, and empty input gives an
        // empty list.
        checkIsValidTopic(matchTopic);

        int size = topics.size();
        ArrayList list = new ArrayList(size);

        boolean multiLevelWildcardTopic = containsMultiLevelWildcard(matchTopic);

        Iterator iterator = topics.iterator();

        while (iterator.hasNext()) {

            String topic = (String) iterator.next();
            checkIsValidTopic(topic);

            boolean match;

            if (multiLevelWildcardTopic) {
                match = isMatchingTopicWithMultiLevelWildcard(topic, matchTopic);
            }
            else {
                match = isMatchingTopicWithoutMultiLevelWildcard(topic, matchTopic);
            }
            if (!match) {
                continue;
            }

            list.add(topic);
        }

        list.trimToSize();

        return list;
    }

    public String[] selectMatchingTopics(String[] topics, String matchTopic) {

        List list = Arrays.asList(topics);

        Collection matches = selectMatchingTopics(list, matchTopic);

        String[] results = toStringArray(matches);

        return results;
    }

    private String[] toStringArray(Collection collection) {

        int size = collection.size();

        String[] results = new String[size];

        // The array has exactly size slots, so toArray fills it in place and its return value can
        // be ignored.
        collection.toArray(results);

        return results;
    }
}
