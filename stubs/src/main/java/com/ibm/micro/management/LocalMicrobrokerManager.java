/*
 * Stand-in for the broker's management service: hands on to a Moquette broker started in this
 * process and bound to 127.0.0.1. createBroker writes <dir>/<name>/micro.cfg; startBroker reads
 * the port from its ServerSocket.1 entry (WMQTT:ALL:<port>:MQTT-<port>) and the message limit
 * from MaxMsgLength (for example 50kb).
 */
package com.ibm.micro.management;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMicrobrokerManager implements MicrobrokerManager {
	private static final String CONFIGURATION_FILENAME = "micro.cfg";

	private static final String SERVER_SOCKET_KEY = "ServerSocket.1";

	private static final String MAX_MESSAGE_LENGTH_KEY = "MaxMsgLength";

	/** The running brokers of this process, by name, so that local://NAME can find their port. */
	private static final Map<String, Server> RUNNING = new ConcurrentHashMap<>();

	private final Map<String, File> directories = new ConcurrentHashMap<>();

	/** Answers the port of the running broker called name, or -1 when none runs. */
	public static int getRunningBrokerPort(String name) {
		Server server = RUNNING.get(name);
		return server == null ? -1 : server.getPort();
	}

	public void createBroker(String name, String persistence, String directory, boolean autoStart) throws ManagementException {
		File brokerDirectory = new File(directory, name);
		brokerDirectory.mkdirs();
		Properties configuration = new Properties();
		configuration.setProperty(SERVER_SOCKET_KEY, "WMQTT:ALL:1883:MQTT-1883");
		configuration.setProperty(MAX_MESSAGE_LENGTH_KEY, "50kb");
		configuration.setProperty("Persistence", persistence);
		try (OutputStream stream = new FileOutputStream(new File(brokerDirectory, CONFIGURATION_FILENAME))) {
			configuration.store(stream, name);
		} catch (IOException exception) {
			throw new ManagementException(exception);
		}
		directories.put(name, brokerDirectory);
	}

	public boolean isBrokerCreated() {
		return !directories.isEmpty();
	}

	/** Nothing restarts with the machine here, so the flag is not kept. */
	public void setAutomaticStart(boolean autoStart) {
	}

	public void startBroker(String name) throws ManagementException {
		File directory = directories.get(name);
		if (directory == null) {
			throw new ManagementException("No broker " + name + " is created");
		}
		if (RUNNING.containsKey(name)) {
			throw new ManagementException("Broker " + name + " is already started");
		}
		Properties configuration = new Properties();
		try (InputStream stream = new FileInputStream(new File(directory, CONFIGURATION_FILENAME))) {
			configuration.load(stream);
		} catch (IOException exception) {
			throw new ManagementException(exception);
		}
		String[] socket = configuration.getProperty(SERVER_SOCKET_KEY, "WMQTT:ALL:1883:MQTT-1883").split(":");
		Properties settings = new Properties();
		settings.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
		settings.setProperty(BrokerConstants.PORT_PROPERTY_NAME, socket[2]);
		settings.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
		settings.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
		settings.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
		settings.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
		settings.setProperty(BrokerConstants.DATA_PATH_PROPERTY_NAME, directory.getPath());
		settings.setProperty(BrokerConstants.NETTY_MAX_BYTES_PROPERTY_NAME,
			String.valueOf(parseSize(configuration.getProperty(MAX_MESSAGE_LENGTH_KEY, "50kb"))));
		Server server = new Server();
		try {
			server.startServer(new MemoryConfig(settings));
		} catch (IOException | RuntimeException exception) {
			throw new ManagementException(exception);
		}
		RUNNING.put(name, server);
	}

	/** Parses a size such as 50kb, 2mb or 4096 into bytes. */
	private static int parseSize(String size) {
		String value = size.trim().toLowerCase(Locale.ROOT);
		int factor = 1;
		if (value.endsWith("kb")) {
			factor = 1024;
		} else if (value.endsWith("mb")) {
			factor = 1024 * 1024;
		}
		return Integer.parseInt(value.replaceAll("[^0-9]", "")) * factor;
	}

	public void stopBroker(String name) throws ManagementException {
		Server server = RUNNING.remove(name);
		if (server == null) {
			throw new ManagementException("Broker " + name + " is not started");
		}
		server.stopServer();
	}
}
