/*
 * Stand-in for the MQTT client library's client: hands on to the Eclipse Paho client.
 * "local://NAME" connects to the running stand-in broker NAME on 127.0.0.1 at its port, and
 * "tcp://HOST@PORT" to HOST:PORT.
 */
package com.ibm.mqtt;

import com.ibm.micro.management.LocalMicrobrokerManager;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClient implements IMqttClient {
	private static final String LOCAL_PREFIX = "local://";

	private static final String TCP_PREFIX = "tcp://";

	private final String serverUri;

	private org.eclipse.paho.client.mqttv3.MqttClient client;

	private MqttSimpleCallback callback;

	public MqttClient(String connection) throws MqttException {
		if (connection.startsWith(LOCAL_PREFIX)) {
			String name = connection.substring(LOCAL_PREFIX.length());
			int port = LocalMicrobrokerManager.getRunningBrokerPort(name);
			if (port < 0) {
				throw new MqttException("No broker " + name + " is running");
			}
			serverUri = "tcp://127.0.0.1:" + port;
		} else if (connection.startsWith(TCP_PREFIX)) {
			serverUri = connection.replace('@', ':');
		} else {
			throw new MqttException("Unsupported connection " + connection);
		}
	}

	public void connect(String clientId, boolean cleanSession, short keepAlive) throws MqttException {
		MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(cleanSession);
		options.setKeepAliveInterval(keepAlive);
		try {
			client = new org.eclipse.paho.client.mqttv3.MqttClient(serverUri, clientId, new MemoryPersistence());
			client.setCallback(new MqttCallback() {
				public void connectionLost(Throwable cause) {
					try {
						callback.connectionLost();
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}

				public void messageArrived(String topic, MqttMessage message) throws Exception {
					callback.publishArrived(topic, message.getPayload(), message.getQos(), message.isRetained());
				}

				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			client.connect(options);
		} catch (org.eclipse.paho.client.mqttv3.MqttException exception) {
			throw new MqttException(exception);
		}
	}

	public void disconnect() throws MqttPersistenceException {
		try {
			client.disconnect();
		} catch (org.eclipse.paho.client.mqttv3.MqttException exception) {
			throw new MqttPersistenceException(exception);
		}
	}

	private org.eclipse.paho.client.mqttv3.MqttClient connectedClient() throws MqttNotConnectedException {
		if (client == null || !client.isConnected()) {
			throw new MqttNotConnectedException("Not connected to " + serverUri);
		}
		return client;
	}

	public int publish(String topic, byte[] message, int qos, boolean retained) throws MqttException {
		try {
			connectedClient().publish(topic, message, qos, retained);
		} catch (org.eclipse.paho.client.mqttv3.MqttException exception) {
			throw new MqttException(exception);
		}
		// This stub always answers 0, unlike the real client, which answers the message id it gave
		// the publication.
		return 0;
	}

	public void registerSimpleHandler(MqttSimpleCallback callback) {
		this.callback = callback;
	}

	/**
	 * This stub ignores the retry interval, unlike the real client, which resends unacknowledged
	 * messages after that many seconds.
	 */
	public void setRetry(int seconds) {
	}

	public int subscribe(String[] topics, int[] qos) throws MqttException {
		try {
			connectedClient().subscribe(topics, qos);
		} catch (org.eclipse.paho.client.mqttv3.MqttException exception) {
			throw new MqttException(exception);
		}
		// This stub answers 0 here and in unsubscribe below, where the real client answers the id
		// of the message it sent.
		return 0;
	}

	public void terminate() {
		if (client == null) {
			return;
		}
		try {
			if (client.isConnected()) {
				client.disconnectForcibly(0, 1000);
			}
			client.close();
		} catch (org.eclipse.paho.client.mqttv3.MqttException exception) {
			exception.printStackTrace();
		}
		client = null;
	}

	public int unsubscribe(String[] topics) throws MqttException {
		try {
			connectedClient().unsubscribe(topics);
		} catch (org.eclipse.paho.client.mqttv3.MqttException exception) {
			throw new MqttException(exception);
		}
		return 0;
	}
}
