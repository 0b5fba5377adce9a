package com.ibm.witt.mbaf.internal.pubmgr;

import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.witt.mbaf.internal.ErrorLogUtility;
import com.ibm.witt.mbaf.internal.nls.MessageFormatter;
import com.ibm.witt.mbaf.internal.nls.Messages;
import com.ibm.witt.mbaf.internal.pubmgr.interfaces.IPublication;

/**
 * A publication request.
 * 
 */
class Publication implements IPublication {

    // The key used to retrieve the failed to publish topic message.
    private static final String FAILED_TO_PUBLISH_TOPIC_KEY = "Publication.FailedToPublishTopic"; //$NON-NLS-1$

    // The MQTT client interface to use when publishing this message.
    private IMqttClient client;

    // The publish exception, if an error occurs during the processing of this publish
    // request.
    private MqttException exception;

    // The message to publish.
    private byte[] message;

    // Request handler for publication requests.
    private IRequestHandler publicationRequestHandler;

    // The quality of service.
    private int qualityOfService;

    // True to set the retain flag, false to not set it.
    private boolean retain;

    // The topic to publish the message on.
    private String topic;

    /**
     * Creates a new Publication with the specified publication request handler,
     * MQTT client instance, topic, message, quality of service and retain flag.
     * 
     * @param publicationRequestHandler the publication request handler
     * @param client the MQTT client instance
     * @param topic the topic name
     * @param message the message content
     * @param qualityOfService the quality of service
     * @param retain true to set the retain flag
     */
    Publication(IRequestHandler publicationRequestHandler, IMqttClient client,
            String topic, byte[] message, int qualityOfService, boolean retain) {
        super();
        setClient(client);
        setPublicationRequestHandler(publicationRequestHandler);
        setTopic(topic);
        setMessage(message);
        setQualityOfService(qualityOfService);
        setRetain(retain);
    }

    /**
     * Returns the MQTT client interface to use when publishing this message.
     * 
     * @return the MQTT client interface
     */
    private IMqttClient getClient() {
        IMqttClient client = this.client;
        return client;
    }

    /**
     * Returns the publish exception, if an error occurs during the processing of
     * this publish request.
     * 
     * @return the publish exception
     */
    public MqttException getException() {
        MqttException exception = this.exception;
        return exception;
    }

    /**
     * Returns the message to publish.
     * 
     * @return the message to publish
     */
    public byte[] getMessage() {
        byte[] message = this.message;
        return message;
    }

    /**
     * Returns the message as a string.
     * 
     * @return the message to publish as a string
     */
    private String getMessageAsString() {
        byte[] message = getMessage();
        int size = message.length;
        int length = ((size * 6) + 2);
        StringBuffer string = new StringBuffer(length);
        for (int i = 0; i < size; i++) {
            byte b = message[i];
            string.append(b);
            if (i < (size - 1)) {
                string.append(", "); //$NON-NLS-1$
            }
        }
        String s = string.toString();
        return s;
    }

    /**
     * Returns the handler notified when the publish request has succeeded or failed.
     * 
     * @return request handler for publication requests
     */
    private IRequestHandler getPublicationRequestHandler() {
        IRequestHandler handler = this.publicationRequestHandler;
        return handler;
    }

    /**
     * Returns the quality of service to use when publishing the message.
     * 
     * @return the quality of service to use when publishing the message
     */
    public int getQualityOfService() {
        int qualityOfService = this.qualityOfService;
        return qualityOfService;
    }

    /**
     * Returns true to set the retain flag, false to not set it.
     * 
     * @return true to set the retain flag, false to not set it
     */
    public boolean getRetain() {
        boolean retain = this.retain;
        return retain;
    }

    /**
     * Returns the topic to publish the message on.
     *
     * @return the topic to publish the message on
     */
    public String getTopic() {
        String topic = this.topic;
        return topic;
    }

    /**
     * Invokes the request handler to signal that the publication request has failed.
     */
    private void handlePublicationRequestFailed() {
        IRequestHandler handler = getPublicationRequestHandler();
        handler.handlePublicationRequestFailed(this);
    }

    /**
     * Invokes the request handler to signal that the publication request has
     * succeeded.
     */
    private void handlePublicationRequestSucceeded() {
        IRequestHandler handler = getPublicationRequestHandler();
        handler.handlePublicationRequestSucceeded(this);
    }

    /**
     * Logs the specified error message.
     *
     * @param errorMessage the error message
     */
    private void logError(String errorMessage) {
        Throwable error = null;
        logError(errorMessage, error);
    }

    /**
     * Logs the specified error message and exception.
     *
     * @param errorMessage the error message
     * @param error the error
     */
    private void logError(String errorMessage, Throwable error) {
        IMqttClient client = getClient();
        ErrorLogUtility.logError(client, errorMessage, error);
    }

    /**
     * Publish the message on the topic, using the quality of service and the
     * retain flag of this publication.
     */
    public void publish() {
        IMqttClient client = getClient();
        String topic = getTopic();

        if (client == null) {
            String format = Messages.getString(FAILED_TO_PUBLISH_TOPIC_KEY);
            String message = MessageFormatter.format(format, topic);
            logError(message);

            handlePublicationRequestFailed();
        }else {
	        byte[] message = getMessage();
	        int qualityOfService = getQualityOfService();
	        boolean retain = getRetain();

	        try {
	            client.publish(topic, message, qualityOfService, retain);

	            handlePublicationRequestSucceeded();
	        } catch (MqttException exception) {
	            setException(exception);
	            handlePublicationRequestFailed();
	        }
        }
    }

    /**
     * Sets the MQTT client.
     * 
     * @param client the MQTT client
     */
    private void setClient(IMqttClient client) {
        this.client = client;
    }

    /**
     * Sets the exception resulting from a failure in publishing the message.
     * 
     * @param exception the exception
     */
    private void setException(MqttException exception) {
        this.exception = exception;
    }

    /**
     * Sets the message to publish.
     * 
     * @param message the message to publish
     */
    private void setMessage(byte[] message) {
        this.message = message;
    }

    /**
     * Sets the retain flag.
     * 
     * @param retain true to set the retain flag, false to not set it
     */
    private void setRetain(boolean retain) {
        this.retain = retain;
    }

    /**
     * Sets the request handler for publication requests.
     * 
     * @param publicationRequestHandler request handler for publication requests
     */
    private void setPublicationRequestHandler(
            IRequestHandler publicationRequestHandler) {
        this.publicationRequestHandler = publicationRequestHandler;
    }

    /**
     * Sets the quality of service.
     * 
     * @param qualityOfService the quality of service
     */
    private void setQualityOfService(int qualityOfService) {
        this.qualityOfService = qualityOfService;
    }

    /**
     * Sets the topic.
     * 
     * @param topic the topic
     */
    private void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * Returns a description of this Publication.
     * 
     * @return the description
     */
    public String toString() {
        StringBuffer string = new StringBuffer(50);

        String format = super.toString();
        string.append(format);

        String topic = getTopic();
        string.append(", topic="); //$NON-NLS-1$
        string.append(topic);

        string.append(", message="); //$NON-NLS-1$
        String messageStr = getMessageAsString();
        string.append(messageStr);

        format = string.toString();
        return format;
    }

}
