/*
 * Stand-in for the MQTT client library's exception (the client library is not to be had).
 */
package com.ibm.mqtt;

public class MqttException extends Exception {
	private static final long serialVersionUID = 1L;

	public MqttException(String message) {
		super(message);
	}

	public MqttException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
