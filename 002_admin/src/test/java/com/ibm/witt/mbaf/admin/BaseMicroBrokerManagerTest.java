/*
 * Starts the broker through the admin manager, in a temporary directory on a chosen free port, and
 * checks that the port accepts connections only while the broker runs.
 */
package com.ibm.witt.mbaf.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.micro.management.LocalMicrobrokerManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class BaseMicroBrokerManagerTest {
	/**
	 * True when a TCP connection to the loopback port opens; the socket is closed at once.
	 */
	static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException exception) {
			return false;
		}
	}

	@Test
	public void startsTheBrokerOnTheConfiguredPortAndStopsIt() throws Exception {
		int port;
		// Port 0 gives a free port, which is released before the broker binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("com.ibm.witt.mbaf.admin.broker.dir", Files.createTempDirectory("admin").toString());
		System.setProperty("com.ibm.witt.mbaf.admin.broker.remotePort", String.valueOf(port));
		BaseMicroBrokerManager manager = new BaseMicroBrokerManager();
		manager.bind(new LocalMicrobrokerManager());
		manager.startBroker();
		assertTrue(listening(port));
		manager.stopBroker();
		assertFalse(listening(port));
	}
}
