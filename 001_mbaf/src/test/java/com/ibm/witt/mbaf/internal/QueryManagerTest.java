/*
 * Exercises the query manager directly, feeding it publications and subscriptions without a
 * broker. The manager is an instance field, so JUnit gives each test a fresh one and no records
 * carry over between tests.
 */
package com.ibm.witt.mbaf.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.witt.mbaf.service.MicroBrokerQueryService;
import com.ibm.witt.mbaf.util.FactoryUtility;

import java.util.List;

import org.junit.Test;

public class QueryManagerTest {
	private final MicroBrokerQueryService query = FactoryUtility.getInstance().createMicroBrokerQueryManager(101, 31);

	/**
	 * Records an encoded int publication at QoS 1 with retain set, passing the boxed value and the
	 * type name int alongside the bytes.
	 */
	private void publish(String agent, String topic, int value) {
		byte[] bytes = MicroBrokerSerializationManager.getInstance().encode(value);
		query.addPublishedTopic(agent, topic, bytes, Integer.valueOf(value), "int", 1, true);
	}

	@Test
	public void wildcardSubscriptionsCoverPublishedTopics() {
		publish("Talker", "demo/a", 1);
		publish("Talker", "other/b", 2);
		query.addSubscribedTopic("Listener", "demo/#", 0);
		query.addSubscribedTopic("Listener", "never/+", 0);

		// demo/# covers demo/a, so only other/b is unsubscribed, and nothing that was published
		// matches never/+.
		assertEquals(List.of("other/b"), query.getPublishedTopicsNotSubscribed());
		assertEquals(List.of("never/+"), query.getSubscribedTopicsNotPublished());
		assertEquals(List.of("Listener"), query.getAgentsThatSubscribedToTopic("demo/a"));
		// A wildcard in the query matches the agent's published topic demo/a.
		assertEquals(List.of("Talker"), query.getAgentsThatPublishedTopic("demo/+"));
		assertEquals(List.of("demo/a"), query.getPublishedTopicsMatchingWildcard("demo/#"));
	}

	@Test
	public void repeatedPublicationsCountAndRemovalsForgetAgents() {
		publish("Talker", "demo/a", 1);
		publish("Talker", "demo/a", 2);
		// Two publications on demo/a give a count of 2, and a description of the latest value, 2.
		assertEquals(2, query.getPublishedTopicCount("Talker", "demo/a"));
		assertEquals(1, query.getPublishedTopicQualityOfService("Talker", "demo/a"));
		assertEquals(1, query.getPublishedTopicRetain("Talker", "demo/a"));
		assertEquals("2", query.getPublishedTopicDataDescription("Talker", "demo/a"));
		try {
			publish("Talker", "demo/#", 3);
			throw new AssertionError("a wildcard cannot be published");
		} catch (IllegalArgumentException expected) {
		}
		// The XML carries the count and the flags of the publications.
		assertTrue(query.toXml().contains("<topicDetails agent=\"Talker\" qualityOfService=\"1\" retain=\"true\" count=\"2\""));

		query.addSubscribedTopic("Listener", "demo/a", 0);
		// Removing Talker leaves Listener; removing Listener's only subscription then drops
		// Listener as well, so an agent with no records is no longer listed.
		query.removeAgent("Talker");
		assertEquals(List.of("Listener"), query.getAgents());
		query.removeSubscribedTopic("Listener", "demo/a");
		assertEquals(List.of(), query.getAgents());
	}
}
