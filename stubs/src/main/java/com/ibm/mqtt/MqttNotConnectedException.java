/*
 * Stand-in for the MQTT client library's exception for a client that is not connected.
 */
package com.ibm.mqtt;

public class MqttNotConnectedException extends MqttException {
	private static final long serialVersionUID = 1L;

	public MqttNotConnectedException(String message) {
		super(message);
	}
}
