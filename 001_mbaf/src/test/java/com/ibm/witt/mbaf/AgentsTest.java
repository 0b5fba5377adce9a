package com.ibm.witt.mbaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.witt.mbaf.internal.MicroBrokerAgentManager;
import com.ibm.witt.mbaf.service.MicroBrokerQueryService;
import com.ibm.witt.mbaf.util.FactoryUtility;

import java.awt.Point;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Two agents exchange values through the broker, and the query service records it. */
public class AgentsTest {
	private static TestBroker broker;

	private static MicroBrokerQueryService query;

	@BeforeClass
	public static void startBroker() throws Exception {
		System.setProperty("com.ibm.witt.mbaf.querymgr.status", "true");
		System.setProperty("com.ibm.witt.mbaf.qos.pub", "1");
		query = FactoryUtility.getInstance().createMicroBrokerQueryManager(101, 31);
		MicroBrokerAgentManager.setMicroBrokerQueryService(query);
		broker = new TestBroker();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	static void waitFor(Map<String, Object> received, int count) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		while (received.size() < count && System.nanoTime() < end) {
			Thread.sleep(50);
		}
	}

	@Test
	public void listenerReceivesDecodedValuesAndQueryServiceRecordsThem() throws Exception {
		ListenerAgent listener = new ListenerAgent();
		TalkerAgent talker = new TalkerAgent();
		listener.start();
		talker.start();
		listener.waitUntilConnected();
		talker.waitUntilConnected();

		Point point = new Point(3, 4);
		talker.publish("demo/int", 42);
		talker.publish("demo/text", "hello");
		talker.publish("demo/object", point);
		waitFor(listener.received, 3);

		assertEquals(Integer.valueOf(42), listener.received.get("demo/int"));
		assertEquals("hello", listener.received.get("demo/text"));
		assertEquals(point, listener.received.get("demo/object"));

		assertEquals(List.of("demo/#"), query.getSubscribedTopics(listener.getId()));
		List published = query.getPublishedTopics(talker.getId());
		assertTrue(published.containsAll(List.of("demo/int", "demo/text", "demo/object")));
		assertTrue(query.getReceivedTopics(listener.getId()).contains("demo/object"));
		assertEquals("int", query.getPublishedTopicDataType(talker.getId(), "demo/int"));
		assertEquals(1, query.getPublishedTopicCount(talker.getId(), "demo/int"));
		assertEquals(1, query.getPublishedTopicQualityOfService(talker.getId(), "demo/int"));
		assertEquals("java.awt.Point", query.getReceivedTopicDataType(listener.getId(), "demo/object"));

		talker.stop();
		listener.stop();
		assertTrue(query.getPublishedTopics(talker.getId()).isEmpty());
	}
}

class ListenerAgent extends BaseMicroBrokerAgent {
	final Map<String, Object> received = new ConcurrentHashMap<>();

	protected String[] getSubscriptions() {
		return new String[] {"demo/#"};
	}

	protected void handlePublishArrived(String topic, Object message) {
		received.put(topic, message);
	}
}

class TalkerAgent extends BaseMicroBrokerAgent {
}
