package com.ibm.witt.mbaf.internal.pubmgr.interfaces;

/**
 * The interface that defines the behavior of objects that are responsible for publishing MQTT topics
 */
public interface IPublicationManager {
	/**
	 * Returns true if the receiver is started
	 * 
	 * @return true if the receiver is started; false otherwise
	 */
	public boolean isStarted();

	/**
	 * Publishes the receiver's topic using the values in the specified publication
	 * 
	 * @param request
	 *            The publication that contains the information to publish
	 */
	public void publish(IPublication request);

	/**
	 * Publishes the receiver's topic using the values in the specified publication
	 * 
	 * @param id
	 *            The identifier that can be used to order publications
	 * @param request
	 *            The publication that contains the information to publish
	 */
	public void publish(int id, IPublication request);

	/**
	 * Starts the receiver and its service thread
	 */
	public void start();

	/**
	 * Stops the receiver and its service thread
	 */
	public void stop();
}
