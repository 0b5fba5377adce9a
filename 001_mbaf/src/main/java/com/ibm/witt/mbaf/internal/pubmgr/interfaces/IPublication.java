package com.ibm.witt.mbaf.internal.pubmgr.interfaces;

import com.ibm.mqtt.MqttException;

/**
 * The interface that defines the behavior of objects that are responsible for publishing MQTT topics
 */
public interface IPublication {
	/**
	 * The interface that must be implemented by classes that need to be notified of the results of a publication
	 * request.
	 */
	public interface IRequestHandler {
		/**
		 * This method is called if the publication request failed for any reason.
		 * 
		 * @param request
		 *            The request that failed
		 */
		public void handlePublicationRequestFailed(IPublication request);

		/**
		 * This method is called after the publication request succeeded.
		 * 
		 * @param request
		 *            The request that succeeded
		 */
		public void handlePublicationRequestSucceeded(IPublication request);
	}

	/**
	 * Returns the exception for the publication, if any
	 * 
	 * @return The exception that was thrown during the execution of the publication, or null, if no exception occurred
	 */
	public MqttException getException();

	/**
	 * Returns the MQTT message to publish
	 * 
	 * @return The contents of the MQTT message to publish
	 */
	public byte[] getMessage();

	/**
	 * Returns the MQTT quality of service for the receiver
	 * 
	 * @return The MQTT quality of service for the receiver
	 */
	public int getQualityOfService();

	/**
	 * Returns a value that indicates whether the published message should be 'retained' by the MQTT message broker
	 * 
	 * @return true if the published message should be retained; false otherwise
	 */
	public boolean getRetain();

	/**
	 * Returns the MQTT topic to publish
	 * 
	 * @return The MQTT topic to publish
	 */
	public String getTopic();

	/**
	 * Publishes the content of the receiver
	 */
	public void publish();
}
