/*
 * Stand-in for the MQTT client library's persistence exception.
 */
package com.ibm.mqtt;

public class MqttPersistenceException extends MqttException {
	private static final long serialVersionUID = 1L;

	public MqttPersistenceException(Throwable cause) {
		super(cause);
	}
}
