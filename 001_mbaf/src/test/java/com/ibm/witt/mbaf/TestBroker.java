package com.ibm.witt.mbaf;

import com.ibm.micro.management.LocalMicrobrokerManager;
import com.ibm.witt.mbaf.internal.MicroBrokerAgentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Starts a stand-in broker, by default called MicroBroker (the agents' default local address), on
 * a free port of 127.0.0.1, as the broker admin bundle would.
 */
final class TestBroker {
	static final String NAME = "MicroBroker";

	private final LocalMicrobrokerManager manager = new LocalMicrobrokerManager();

	final int port;

	TestBroker() throws Exception {
		this(NAME);
	}

	TestBroker(String name) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File directory = Files.createTempDirectory("broker").toFile();
		manager.createBroker(name, "LoggingPersistence", directory.getPath(), false);
		Properties configuration = new Properties();
		configuration.setProperty("ServerSocket.1", "WMQTT:ALL:" + port + ":MQTT-" + port);
		configuration.setProperty("MaxMsgLength", "50kb");
		try (OutputStream stream = new FileOutputStream(new File(directory, name + "/micro.cfg"))) {
			configuration.store(stream, null);
		}
		manager.startBroker(name);
	}

	/** Stops the agents' shared managers, then the broker. */
	void stop() throws Exception {
		MicroBrokerAgentManager.stopPublicationManager();
		MicroBrokerAgentManager.stopStartupManager();
		manager.stopBroker(NAME);
	}
}
