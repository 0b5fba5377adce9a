/*
 * Stand-in for the bridge management service interface (called members only).
 */
package com.ibm.micro.bridge.management;

public interface BridgeManager {
	void createBridge(String name, String directory, boolean autoStart) throws BridgeManagementException;

	void deleteBridge(String name) throws BridgeManagementException;

	boolean isBridgeCreated(String name);

	void setAutomaticStart(boolean autoStart) throws BridgeManagementException;

	void stopBridge(String name) throws BridgeManagementException;
}
