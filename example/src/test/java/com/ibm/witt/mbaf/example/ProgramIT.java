/*
 * Boots the program through Launcher, with the bundles it finds, on free broker and HTTP ports and
 * a temporary directory. It checks the program from outside: bundle states, the broker and bridge
 * files, an MQTT connection, the query service, the servlet under /mbdep, and what stopping
 * bundles does to settings. Tests run in name order, so programStartsEveryPart runs before the
 * servlet test clears topics, and both run before the last test stops bundles. The query service's
 * classes are visible only to its bundle, so query reaches it through the bundle context and
 * reflection.
 */
package com.ibm.witt.mbaf.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import launcher.Launcher;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/** Runs the launcher with the built bundles, as the README's start command does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramIT {
	static File directory;

	static int brokerPort;

	static int httpPort;

	/**
	 * These fields are shared with ByReferenceIT, which calls startProgram and stopProgram itself.
	 */
	static Framework framework;

	/**
	 * Binds port 0 to learn a free port, then closes the socket so the program can bind it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void startProgram() throws Exception {
		directory = Files.createTempDirectory("program").toFile();
		brokerPort = freePort();
		httpPort = freePort();
		// Set before the framework starts, since the bundles read their settings at start.
		System.setProperty("com.ibm.witt.mbaf.admin.broker.dir", directory.getPath());
		System.setProperty("com.ibm.witt.mbaf.admin.broker.remotePort", String.valueOf(brokerPort));
		System.setProperty("com.ibm.witt.mbaf.admin.bridge.dir", directory.getPath());
		System.setProperty("com.ibm.witt.mbaf.querymgr.status", "true");
		System.setProperty("org.osgi.service.http.port", String.valueOf(httpPort));
		// Bundle files that name settings already set above; 001 and 002 read them once, at start.
		File[] bundleFiles = {new File("com.ibm.witt.mbaf.properties"), new File("com.ibm.witt.mbaf.admin.properties")};
		// querymgr.status=false conflicts with the true set above, and the directory . with the
		// temporary one; the last test checks that the earlier values remain.
		Files.writeString(bundleFiles[0].toPath(), "com.ibm.witt.mbaf.querymgr.status=false\n");
		Files.writeString(bundleFiles[1].toPath(), "com.ibm.witt.mbaf.admin.broker.dir=.\n");
		// findBundles searches the parent of the working directory.
		framework = Launcher.start(Launcher.findBundles(new File("..")));
		// Deleted right after start, once the bundles have read them.
		for (File file : bundleFiles) {
			file.delete();
		}
		// The example agent publishes four values once the startup manager has connected it.
		long end = System.currentTimeMillis() + 20000;
		// Waits up to 20 seconds for the four received topics; there is no assertion here, so a
		// slow start shows up as failures in the tests.
		while (((List<?>) query("getReceivedTopics", "Example")).size() < 4 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopProgram() throws Exception {
		framework.stop();
		// The wait for the framework to stop is bounded at 10 seconds.
		framework.waitForStop(10000);
	}

	static Properties load(File file) throws Exception {
		Properties properties = new Properties();
		try (InputStream stream = new FileInputStream(file)) {
			properties.load(stream);
		}
		return properties;
	}

	/** Answers the service that a bundle registered, whatever the class path of this test holds. */
	static ServiceReference<?> service(String name) throws Exception {
		ServiceReference<?>[] references = framework.getBundleContext().getAllServiceReferences(name, null);
		// Takes the first reference, or null when no service has that name.
		return references == null ? null : references[0];
	}

	/** Calls a method of the query service, whose classes only its bundle can see. */
	static Object query(String method, Object... arguments) throws Exception {
		BundleContext context = framework.getBundleContext();
		Object service = context.getService(service("com.ibm.witt.mbaf.service.MicroBrokerQueryService"));
		Class<?>[] types = new Class<?>[arguments.length];
		// Every argument is treated as a String when the method is looked up, so only methods
		// whose parameters are all String can be called. An unknown name throws
		// NoSuchMethodException.
		java.util.Arrays.fill(types, String.class);
		// The method is looked up on the implementation's class, which the service's bundle
		// loaded.
		Method found = service.getClass().getMethod(method, types);
		return found.invoke(service, arguments);
	}

	@Test
	public void programStartsEveryPart() throws Exception {
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			assertEquals(bundle.getSymbolicName(), Bundle.ACTIVE, bundle.getState());
		}
		// Nine bundles in all, each checked as ACTIVE above.
		assertEquals(9, framework.getBundleContext().getBundles().length);

		Properties configuration = load(new File(directory, "MicroBroker/micro.cfg"));
		// The broker's socket setting carries the configured port.
		assertEquals("WMQTT:ALL:" + brokerPort + ":MQTT-" + brokerPort, configuration.getProperty("ServerSocket.1"));
		assertEquals("50kb", configuration.getProperty("MaxMsgLength"));
		// A separate MQTT client with in-memory persistence shows that the broker accepts
		// connections on that port.
		MqttClient client = new MqttClient("tcp://127.0.0.1:" + brokerPort, "probe", new MemoryPersistence());
		client.connect();
		assertTrue(client.isConnected());
		client.disconnect();
		client.close();

		Properties bridge = load(new File(directory, "Bridge/bridge.properties"));
		assertEquals("localbroker", bridge.getProperty("admin.connection"));
		// The bridge administers itself over the local broker on this topic.
		assertEquals("$SYS/bridge", bridge.getProperty("admin.topic"));

		assertNotNull(service("com.ibm.witt.mbaf.service.MicroBrokerSerializationService"));
		assertEquals(List.of("example/#"), query("getSubscribedTopics", "Example"));
		assertTrue(((List<?>) query("getPublishedTopics", "Example")).contains("example/text"));
		assertTrue(((List<?>) query("getReceivedTopics", "Example")).containsAll(
			List.of("example/int", "example/double", "example/text", "example/date")));
	}

	/**
	 * Sends a GET to /mbdep with the query string appended, and reads the body as a String.
	 */
	static HttpResponse<String> get(String query) throws Exception {
		URI uri = URI.create("http://127.0.0.1:" + httpPort + "/mbdep" + query);
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Checks the status and that the body contains the text; an empty text passes for any body.
	 */
	static void assertAnswer(int status, String body, String query) throws Exception {
		HttpResponse<String> response = get(query);
		assertEquals(query, status, response.statusCode());
		assertTrue(response.body(), response.body().contains(body));
	}

	@Test
	public void servletShowsTheAgentsAndTheirTopics() throws Exception {
		// An empty query answers with the page, linking the subscription by its anchor.
		assertAnswer(200, "<a href=\"#topic:example/#\">example/#</a>", "");
		assertAnswer(200, "Example", "?action=getAgents");
		assertAnswer(200, "1", "?action=getPublishedTopicCount&topic=example/int");
		assertAnswer(200, "[4, 0, 0, 0, 42]", "?action=getPublishedTopicMessage&topic=example/int&agent=Example");
		assertAnswer(200, "<topic id=\"example/text\"/>", "?action=toXml");
		// An unknown action, a missing parameter and an unknown agent each answer 400 with a
		// message.
		assertAnswer(400, "The action nothing is unknown.", "?action=nothing");
		assertAnswer(400, "The topic parameter is missing.", "?action=getReceivedTopicMessage&agent=Example");
		assertAnswer(400, "The agent Nobody does not exist.", "?action=getReceivedTopicMessage&topic=example/int&agent=Nobody");

		// The saved page stays in the working folder, whatever folder the name asks for.
		assertAnswer(200, "", "?action=save&filename=" + new File(directory, "page").getPath());
		// Nothing is written into the temporary directory that the name points at; exactly one
		// page_*.html appears in the working directory instead, and it is deleted afterwards.
		assertEquals(0, directory.listFiles((folder, name) -> name.startsWith("page")).length);
		File[] saved = new File(".").listFiles((folder, name) -> name.startsWith("page_") && name.endsWith(".html"));
		assertEquals(1, saved.length);
		assertTrue(Files.readString(saved[0].toPath()).contains("agent:Example"));
		saved[0].delete();

		// Clearing with webpage=true answers with the page, and getPublishedTopics then returns an
		// empty body.
		assertAnswer(200, "agent:Example", "?action=removePublishedAndReceivedTopics&webpage=true");
		assertEquals("", get("?action=getPublishedTopics").body().trim());
	}

	@Test
	public void stoppingTheBundlesKeepsTheSettingsThatTheirFilesDidNotSet() throws Exception {
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if (List.of("com.ibm.witt.mbaf", "com.ibm.witt.mbaf.admin").contains(bundle.getSymbolicName())) {
				bundle.stop();
			}
		}
		assertEquals("true", System.getProperty("com.ibm.witt.mbaf.querymgr.status"));
		assertEquals(directory.getPath(), System.getProperty("com.ibm.witt.mbaf.admin.broker.dir"));
	}
}
