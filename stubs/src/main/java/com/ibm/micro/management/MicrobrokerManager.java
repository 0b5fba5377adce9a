/*
 * Stand-in for the broker management service interface (called members only).
 */
package com.ibm.micro.management;

public interface MicrobrokerManager {
	void createBroker(String name, String persistence, String directory, boolean autoStart) throws ManagementException;

	boolean isBrokerCreated();

	void setAutomaticStart(boolean autoStart) throws ManagementException;

	void startBroker(String name) throws ManagementException;

	void stopBroker(String name) throws ManagementException;
}
