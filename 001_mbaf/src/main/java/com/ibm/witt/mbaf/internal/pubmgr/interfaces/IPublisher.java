package com.ibm.witt.mbaf.internal.pubmgr.interfaces;

import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttException;

/**
 * The interface that defines the behavior of objects that are responsible for publishing MQTT topics
 */
public interface IPublisher {
	/**
	 * The interface that must be implemented by classes that need to be notified of the results of a publication
	 * request.
	 */
	public interface IRequestHandler {
		/**
		 * This method is called if the publication request failed for any reason.
		 * 
		 * @param requestedTopic
		 *            The topic that was requested to be published
		 * @param requestedMessage
		 *            The message that was requested to be published
		 * @param requestedQualityOfService
		 *            The requested quality of service
		 * @param requestedRetain
		 *            The requested value of the 'retain' flag for the topic
		 * @param requestedException
		 *            The exception that was thrown by the request, if any
		 */
		public void handlePublicationRequestFailed(String requestedTopic, byte[] requestedMessage, int requestedQualityOfService, boolean requestedRetain, MqttException requestedException);

		/**
		 * This method is called after the publication request succeeded.
		 * 
		 * @param requestedTopic
		 *            The topic that was requested to be published
		 * @param requestedMessage
		 *            The message that was requested to be published
		 * @param requestedQualityOfService
		 *            The requested quality of service
		 * @param requestedRetain
		 *            The requested value of the 'retain' flag for the topic
		 */
		public void handlePublicationRequestSucceeded(String requestedTopic, byte[] requestedMessage, int requestedQualityOfService, boolean requestedRetain);
	}

	/**
	 * Called when the publisher is notified that a topic publication failed
	 * 
	 * @param request
	 *            The request that failed
	 */
	public void handlePublicationRequestFailed(IPublication request);

	/**
	 * Called when the publisher is notified that a topic publication succeeded
	 * 
	 * @param request
	 *            The request that succeeded
	 */
	public void handlePublicationRequestSucceeded(IPublication request);

	/**
	 * Publishes the specified message to the specified topic with the specified quality of service and retain flag
	 * through the specified MQTT client.
	 * 
	 * @param id
	 *            The identifier of the queue used for the publication
	 * @param client
	 *            The MQTT client used to publish the topic
	 * @param topic
	 *            The topic to publish
	 * @param message
	 *            The message to publish to the specified topic
	 * @param qualityOfService
	 *            The quality of service to request for the publication
	 * @param retain
	 *            The value of the 'retain' flag for the topic
	 */
	public void publish(int id, IMqttClient client, String topic, byte[] message, int qualityOfService, boolean retain);

	/**
	 * Waits until there are no pending publication requests
	 */
	public void waitForPendingPublications();
}
