/*
 * Plain stand-in for the bridge management service: a bridge connects to other machines, so this
 * one only keeps each bridge's folder and its bridge.properties file. It forwards nothing.
 */
package com.ibm.micro.bridge.management;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class LocalBridgeManager implements BridgeManager {
	private final Map<String, File> bridges = new ConcurrentHashMap<>();

	public void createBridge(String name, String directory, boolean autoStart) throws BridgeManagementException {
		File bridgeDirectory = new File(directory, name);
		bridgeDirectory.mkdirs();
		Properties properties = new Properties();
		properties.setProperty("name", name);
		try (OutputStream stream = new FileOutputStream(new File(bridgeDirectory, "bridge.properties"))) {
			properties.store(stream, name);
		} catch (IOException exception) {
			throw new BridgeManagementException(exception);
		}
		bridges.put(name, bridgeDirectory);
	}

	public void deleteBridge(String name) throws BridgeManagementException {
		if (bridges.remove(name) == null) {
			throw new BridgeManagementException("No bridge " + name);
		}
	}

	public boolean isBridgeCreated(String name) {
		return bridges.containsKey(name);
	}

	/** Nothing restarts with the machine here, so the flag is not kept. */
	public void setAutomaticStart(boolean autoStart) {
	}

	public void stopBridge(String name) throws BridgeManagementException {
		if (!bridges.containsKey(name)) {
			throw new BridgeManagementException("No bridge " + name);
		}
	}
}
