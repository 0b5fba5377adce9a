/*
 * Runs agents against one broker that is started for the whole class. It checks that values arrive
 * decoded and that the query service records them, that a failing publication handler does not
 * stop later publications, that adding an agent does not wait on another agent's slow connect, and
 * that stop returns while another thread is blocked in waitUntilConnected. The class setup sets
 * its system properties before it creates the query manager and the broker. Tests poll with
 * waitFor instead of blocking, so a missing message fails an assertion rather than hanging the
 * run.
 */
package com.ibm.witt.mbaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.micro.management.LocalMicrobrokerManager;
import com.ibm.mqtt.MqttException;
import com.ibm.witt.mbaf.internal.MicroBrokerAgentManager;
import com.ibm.witt.mbaf.service.MicroBrokerQueryService;
import com.ibm.witt.mbaf.util.FactoryUtility;

import java.awt.Point;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Two agents exchange values through the broker, and the query service records it. */
public class AgentsTest {
	/**
	 * Shared by every test and stopped once in stopBroker, which first stops the agents' shared
	 * publication and startup managers.
	 */
	private static TestBroker broker;

	/**
	 * Installed as the agent manager's query service; the tests read its records through each
	 * agent's id.
	 */
	private static MicroBrokerQueryService query;

	@BeforeClass
	public static void startBroker() throws Exception {
		System.setProperty("com.ibm.witt.mbaf.querymgr.status", "true");
		// Publications use QoS 1, which the first test reads back from the query service for
		// demo/int.
		System.setProperty("com.ibm.witt.mbaf.qos.pub", "1");
		System.setProperty("com.ibm.witt.mbaf.startupmgr.retry.interval", "500");
		query = FactoryUtility.getInstance().createMicroBrokerQueryManager(101, 31);
		// Installed before any agent is created by the tests.
		MicroBrokerAgentManager.setMicroBrokerQueryService(query);
		broker = new TestBroker();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	/**
	 * Polls every 50 ms until the map holds at least count entries or 20 seconds pass, and returns
	 * silently on timeout so the caller's assertions report what is missing. The maps are keyed by
	 * topic, so two publications on one topic count as one entry.
	 */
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

		// The single wildcard subscription is recorded as it was given, not expanded into the
		// topics it matched.
		assertEquals(List.of("demo/#"), query.getSubscribedTopics(listener.getId()));
		List published = query.getPublishedTopics(talker.getId());
		assertTrue(published.containsAll(List.of("demo/int", "demo/text", "demo/object")));
		assertTrue(query.getReceivedTopics(listener.getId()).contains("demo/object"));
		// A published int is typed by the primitive name int, while a received object is typed by
		// its class name. Count 1 and QoS 1 follow from one publication under the qos.pub setting
		// of 1.
		assertEquals("int", query.getPublishedTopicDataType(talker.getId(), "demo/int"));
		assertEquals(1, query.getPublishedTopicCount(talker.getId(), "demo/int"));
		assertEquals(1, query.getPublishedTopicQualityOfService(talker.getId(), "demo/int"));
		assertEquals("java.awt.Point", query.getReceivedTopicDataType(listener.getId(), "demo/object"));

		talker.stop();
		listener.stop();
		// Stopping the talker removes its published topics from the query service.
		assertTrue(query.getPublishedTopics(talker.getId()).isEmpty());
	}

	@Test
	public void aPublicationHandlerThatThrowsLeavesLaterPublicationsFlowing() throws Exception {
		ListenerAgent listener = new ListenerAgent();
		FailingTalkerAgent talker = new FailingTalkerAgent();
		listener.start();
		talker.start();
		listener.waitUntilConnected();
		talker.waitUntilConnected();

		talker.publish("demo/first", 1);
		talker.publish("demo/second", 2);
		waitFor(listener.received, 2);

		// Only demo/second is asserted, so the test holds whether or not demo/first was delivered.
		assertEquals(Integer.valueOf(2), listener.received.get("demo/second"));
		talker.stop();
		listener.stop();
	}

	@Test
	public void agentsAreAddedWhileAnotherAgentIsSlowToConnect() throws Exception {
		RemoteListenerAgent slow = new RemoteListenerAgent();
		TalkerAgent talker = new TalkerAgent();
		boolean waited;
		// Port 0 gives a free loopback port, which the slow agent uses as its remote broker port;
		// the backlog is 1.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			slow.port = silent.getLocalPort();
			slow.start();
			try (Socket unanswered = silent.accept()) {
				// The slow agent's connect has been sent and is not answered yet.
				unanswered.getInputStream().read();
				// talker.start runs on its own thread, so a hang shows up as a thread still alive
				// after the 5 second join instead of blocking the test.
				Thread adder = new Thread(() -> {
					try {
						talker.start();
					} catch (MqttException exception) {
						throw new IllegalStateException(exception);
					}
				});
				adder.start();
				adder.join(5000);
				// Taken before the connect is answered, so it measures start while the slow
				// connect is still outstanding.
				waited = adder.isAlive();
				// The answer, at last: the connection is refused (CONNACK, return code 5).
				unanswered.getOutputStream().write(new byte[] {0x20, 2, 0, 5});
			}
		}
		assertFalse("adding an agent waits for another's connect", waited);
		talker.waitUntilConnected();
		talker.stop();
		slow.stop();
	}

	@Test
	public void stopReturnsWhileAnotherThreadWaitsUntilConnected() throws Exception {
		// A broker of its own, so stopping it leaves the shared MicroBroker running for the other
		// tests.
		new TestBroker("Other");
		OtherBrokerAgent agent = new OtherBrokerAgent();
		agent.start();
		agent.waitUntilConnected();
		new LocalMicrobrokerManager().stopBroker("Other");
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		// Polls until the agent reports the loss, bounded by the same 20 second deadline used
		// below.
		while (agent.isConnected() && System.nanoTime() < end) {
			Thread.sleep(50);
		}

		// Keeps the waiter thread alive after waitUntilConnected returns, so stop cannot pass
		// merely because the waiter ended.
		CountDownLatch released = new CountDownLatch(1);
		Thread waiter = new Thread(() -> {
			try {
				// An InterruptedException is swallowed, so the thread goes on to the latch either
				// way.
				agent.waitUntilConnected();
			} catch (InterruptedException stopped) {
			}
			try {
				released.await();
			} catch (InterruptedException ignored) {
			}
		});
		waiter.start();
		// Waits until the waiter is parked, so that stop runs while it is really blocked; the
		// deadline also ends this loop.
		while (waiter.getState() != Thread.State.WAITING && System.nanoTime() < end) {
			Thread.sleep(10);
		}
		Thread stopper = new Thread(() -> {
			try {
				agent.stop();
			} catch (MqttException exception) {
				throw new IllegalStateException(exception);
			}
		});
		stopper.start();
		stopper.join(10000);
		boolean hung = stopper.isAlive();
		// The latch is released before the assert, so the waiter is not left blocked if the assert
		// fails.
		released.countDown();
		assertFalse("stop waits for the waiting thread to end", hung);
	}
}

/**
 * Subscribes to demo/# and keeps the last decoded message per topic; the concurrent map lets the
 * test thread poll it while the agent fills it.
 */
class ListenerAgent extends BaseMicroBrokerAgent {
	final Map<String, Object> received = new ConcurrentHashMap<>();

	protected String[] getSubscriptions() {
		return new String[] {"demo/#"};
	}

	protected void handlePublishArrived(String topic, Object message) {
		received.put(topic, message);
	}
}

/**
 * Adds nothing; the tests use it only to publish.
 */
class TalkerAgent extends BaseMicroBrokerAgent {
}

class FailingTalkerAgent extends BaseMicroBrokerAgent {
	/**
	 * Throws only for demo/first, from the handler that follows a successful publication request.
	 */
	protected void handlePublicationRequestSucceeded(String topic, byte[] message, int qos) {
		if (topic.equals("demo/first")) {
			throw new IllegalStateException("the handler of " + topic + " fails");
		}
	}
}

class OtherBrokerAgent extends BaseMicroBrokerAgent {
	/**
	 * Connects to the local broker named Other instead of the default one.
	 */
	protected String getLocalBrokerAddress() {
		return "Other";
	}
}
