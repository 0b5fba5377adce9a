package com.ibm.witt.mbaf.internal.pubmgr;

import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.witt.mbaf.internal.pubmgr.interfaces.IPublication;
import com.ibm.witt.mbaf.internal.pubmgr.interfaces.IPublicationManager;
import com.ibm.witt.mbaf.internal.pubmgr.interfaces.IPublisher;

/**
 * Provides the interface that is used to publish messages to MQTT topics
 * 
 */
public class Publisher implements IPublisher {
	/**
	 * The amount of time, in seconds, that the Publisher will wait for pending publications to finish before timing
	 * out.
	 */
	private static final long PENDING_PUBLICATION_TIMEOUT = 30;

	/**
	 * The IPublicationManager used to publish message to MQTT topics
	 */
	private IPublicationManager manager;

	/**
	 * The number of requests that haven't yet completed
	 */
	private int pendingPublications;

	/**
	 * The handler in the Publisher for receiving publication responses
	 */
	private IPublication.IRequestHandler publicationRequestHandler;

	/**
	 * The handler that receives publication responses
	 */
	private IRequestHandler publisherRequestHandler;

	/**
	 * Constructs an instance of the receiver for the specified requestor
	 * 
	 * @param requestHandler
	 *            The receiver of the publication status
	 * @param publicationManager
	 *            The IPublicationManager used to publish messages to MQTT topics
	 */
	public Publisher(IPublisher.IRequestHandler requestHandler, IPublicationManager publicationManager) {
		super();
		setPublisherRequestHandler(requestHandler);
		setManager(publicationManager);
		// Starts at zero. Each publish() adds one and each success or failure report takes one
		// away.
		setPendingPublication(0);
	}

	/**
	 * Creates a new handler for publication requests that forwards the request status to the receiver.
	 */
	private IPublication.IRequestHandler createPublicationRequestHandler() {
		// Every Publication reports back through this handler, which updates the count and then
		// forwards to the caller's handler.
		IPublication.IRequestHandler handler = new IPublication.IRequestHandler() {
			/*
			 * @see IRequestHandler#handlePublicationRequestFailed(IPublication)
			 */
			public void handlePublicationRequestFailed(IPublication publication) {
				Publisher.this.handlePublicationRequestFailed(publication);
			}

			/*
			 * @see IRequestHandler#handlePublicationRequestSucceeded(IPublication)
			 */
			public void handlePublicationRequestSucceeded(IPublication publication) {
				Publisher.this.handlePublicationRequestSucceeded(publication);
			}
		};
		return handler;
	}

	/**
	 * Decrements the number of requests that haven't yet been processed
	 */
	private void decrementPendingPublications() {
		synchronized (this) {
			int publications = getPendingPublications();
			setPendingPublication(publications - 1);
			// notifyAll wakes waitForPendingPublications so it can recheck the count.
			notifyAll();
		}
	}

	/**
	 * Returns the IPublicationManager used to publish messages to MQTT topics
	 * 
	 * @return The IPublicationManager used to publish messages to MQTT topics
	 */
	private IPublicationManager getManager() {
		return manager;
	}

	/**
	 * Returns the number of requests that haven't yet completed
	 * 
	 * @return The number of requests that haven't yet completed
	 */
	private int getPendingPublications() {
		return pendingPublications;
	}

	/**
	 * Returns the handler in the Publisher for receiving publication responses
	 * 
	 * @return The handler for receiving publication responses
	 */
	private IPublication.IRequestHandler getPublicationRequestHandler() {
		synchronized (this) {
			// Created on first use and then shared by every publication from this publisher.
			if (publicationRequestHandler == null) {
				IPublication.IRequestHandler handler = createPublicationRequestHandler();
				setPublicationRequestHandler(handler);
			}
		}
		return publicationRequestHandler;
	}

	/**
	 * Returns the handler that receives publication responses
	 * 
	 * @return The handler for receiving publication responses
	 */
	private IRequestHandler getPublisherRequestHandler() {
		return publisherRequestHandler;
	}

	/*
	 * @see IPublisher#handlePublicationRequestFailed(IPublication)
	 */
	public void handlePublicationRequestFailed(IPublication publication) {
		// Each publication must report exactly one of failed or succeeded, or the count never
		// returns to zero. The count drops before the caller's handler runs.
		decrementPendingPublications();
		// pass the request to the original caller
		String topic = publication.getTopic();
		byte[] message = publication.getMessage();
		int qos = publication.getQualityOfService();
		boolean retain = publication.getRetain();
		// Null if no exception was recorded for the publication.
		MqttException exception = publication.getException();
		IRequestHandler requestHandler = getPublisherRequestHandler();
		requestHandler.handlePublicationRequestFailed(topic, message, qos, retain, exception);
	}

	/*
	 * @see IPublisher#handlePublicationRequestSucceeded(IPublication)
	 */
	public void handlePublicationRequestSucceeded(IPublication publication) {
		decrementPendingPublications();
		// pass the request to the original caller
		String topic = publication.getTopic();
		byte[] message = publication.getMessage();
		int qos = publication.getQualityOfService();
		boolean retain = publication.getRetain();
		IRequestHandler requestHandler = getPublisherRequestHandler();
		requestHandler.handlePublicationRequestSucceeded(topic, message, qos, retain);
	}

	/**
	 * Returns true if there are pending publications
	 * 
	 * @return true if there are pending publications; false otherwise
	 */
	private boolean hasPendingPublications() {
		int count = getPendingPublications();
		boolean rc = count != 0;
		return rc;
	}

	/**
	 * Increments the number of pending publications
	 */
	private void incrementPendingPublications() {
		synchronized (this) {
			int publications = getPendingPublications();
			setPendingPublication(publications + 1);
		}
	}

	/*
	 * @see IPublisher#publish(int, IMqttClient, String, byte[], int, boolean)
	 */
	public void publish(int id, IMqttClient client, String topic, byte[] message, int requestedQualityOfService, boolean retain) {
		IPublication.IRequestHandler requestHandler = getPublicationRequestHandler();
		IPublication publication = new Publication(requestHandler, client, topic, message, requestedQualityOfService, retain);
		// Counted before hand-off, so a completion on the service thread can never decrement
		// before this increment.
		incrementPendingPublications();
		IPublicationManager manager = getManager();
		// The id picks the queue, and with it the service thread and ordering.
		manager.publish(id, publication);
	}

	/**
	 * Sets the IPublicationManager used to publish messages to MQTT topics
	 * 
	 * @param newManager
	 *            The IPublicationManager used to publish messages to MQTT topics
	 */
	private void setManager(IPublicationManager newManager) {
		this.manager = newManager;
	}

	/**
	 * Sets the number of requests that haven't yet completed
	 * 
	 * @param publications
	 *            The number of pending publications
	 */
	private void setPendingPublication(int publications) {
		this.pendingPublications = publications;
	}

	/**
	 * Sets the handler in the Publisher for receiving publication responses
	 * 
	 * @param newHandler
	 *            The new response handler
	 */
	private void setPublicationRequestHandler(IPublication.IRequestHandler newHandler) {
		this.publicationRequestHandler = newHandler;
	}

	/**
	 * Sets the handler that receives publication responses
	 * 
	 * @param newHandler
	 *            The new response handler
	 */
	private void setPublisherRequestHandler(IPublisher.IRequestHandler newHandler) {
		this.publisherRequestHandler = newHandler;
	}

	/**
	 * Waits for the receiver to complete any pending publications, giving up after the timeout has elapsed
	 */
	public void waitForPendingPublications() {
		// Taken once, so the 30 second limit covers all wake-ups together rather than each one.
		long startTime = System.currentTimeMillis();
		try {
			synchronized (this) {
				while (hasPendingPublications()) {
					// 30 seconds is 30 000 ms.
					long timeout = PENDING_PUBLICATION_TIMEOUT * 1000;
					long currentTime = System.currentTimeMillis();
					long delta = currentTime - startTime;
					if (delta >= timeout) {
						break;
					}
					// wait releases the lock so completions can decrement. Each completion's
					// notifyAll returns here early, and the next wait lasts only what is left.
					wait(timeout - delta);
				}
			}
		} catch (InterruptedException exception) {
			// keep the interrupt for the caller, which stops waiting now
			Thread.currentThread().interrupt();
		}
	}
}
