/*
 * Stand-in for the MQTT client library's client interface (called members only).
 */
package com.ibm.mqtt;

public interface IMqttClient {
	void connect(String clientId, boolean cleanSession, short keepAlive) throws MqttException;

	void disconnect() throws MqttPersistenceException;

	int publish(String topic, byte[] message, int qos, boolean retained) throws MqttException;

	void registerSimpleHandler(MqttSimpleCallback callback);

	void setRetry(int seconds);

	int subscribe(String[] topics, int[] qos) throws MqttException;

	void terminate();

	int unsubscribe(String[] topics) throws MqttException;
}
