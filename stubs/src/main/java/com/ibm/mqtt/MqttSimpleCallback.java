/*
 * Stand-in for the MQTT client library's callback interface.
 */
package com.ibm.mqtt;

public interface MqttSimpleCallback {
	void connectionLost() throws Exception;

	void publishArrived(String topic, byte[] message, int qos, boolean retained) throws Exception;
}
