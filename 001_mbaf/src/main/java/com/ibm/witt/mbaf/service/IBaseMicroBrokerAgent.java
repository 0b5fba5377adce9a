package com.ibm.witt.mbaf.service;

/**
 * Base service interface for an agent that runs in an OSGi Environment
 * and is OSGi enabled.  It abstracts a subscriber that can run
 * against an MQTT-style broker.
 * 
 */
public interface IBaseMicroBrokerAgent {
	String 	getId();
	boolean isStarted();
	/**
	 * start and stop report MQTT client failures as MqttException.
	 */
	void 	start() throws com.ibm.mqtt.MqttException;
	void 	stop() throws com.ibm.mqtt.MqttException;
}
