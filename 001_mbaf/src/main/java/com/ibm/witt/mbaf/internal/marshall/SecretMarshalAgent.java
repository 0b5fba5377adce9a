package com.ibm.witt.mbaf.internal.marshall;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.witt.mbaf.BaseMicroBrokerAgent;
import com.ibm.witt.mbaf.internal.MicroBrokerSerializationManager;
import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;

import java.io.IOException;

/**
 * The secret marshal agent receives and handles de-reference requests by decoding the
 * object contained in the request and publishing it on a response topic derived from
 * the request ID.
 * 
 */
public class SecretMarshalAgent extends BaseMicroBrokerAgent {
	public static final String DEREFERENCE_REQUEST_TOPIC = "mbaf/dereference/request";
	public static final String DEREFERENCE_RESPONSE_TOPIC_PREFIX = "mbaf/dereference/response";
	public static final String ID = "MbafSecretMarshalAgent";

	/**
	 * Returns the string name of the response topic, given the request id.
	 * 
	 * @param requestId the request ID
	 */
	private String createResponseTopic(String requestId) {
		int prefixSize = DEREFERENCE_RESPONSE_TOPIC_PREFIX.length();
		int length = prefixSize + 24;
		StringBuffer buffer = new StringBuffer(length);
		buffer.append(DEREFERENCE_RESPONSE_TOPIC_PREFIX);
		buffer.append('/');
		buffer.append(requestId);
		String topic = buffer.toString();
		return topic;
	}

	/**
	 * Returns the object referenced by the encoded secret marshal reference contained in
	 * <code>encoded</code>.
	 * 
	 * @param encoded the encoded reference
	 * 
	 * @return the referenced object, which may be <b>null</b>
	 */
	private Object decodeReference(byte[] encoded) {
		Object reference = null;

        MicroBrokerSerializationService manager = getMicroBrokerSerializationManager();
		try {
			reference = manager.decode(encoded);
		} catch (ClassNotFoundException cnf) {
			String message = cnf.getMessage();
			LogUtility.logError(this, message, cnf);
		} catch (IOException ioe) {
			String message = ioe.getMessage();
			LogUtility.logError(this, message, ioe);
		}

		return reference;
	}

	/**
	 * Returns the ID of this agent.
	 * 
	 * @return the ID
	 */
	public String getId() {
		return ID;
	}

	/**
	 * Returns the micro broker serialization manager to use with this agent.
	 * 
	 * @return the manager
	 */
	private MicroBrokerSerializationService getMicroBrokerSerializationManager() {
        MicroBrokerSerializationService manager = MicroBrokerSerializationManager.getInstance();
		return manager;
	}

	/**
	 * Returns the initial subscriptions for this agent.
	 * 
	 * @return the initial subscriptions
	 */
	protected String[] getSubscriptions() {
		String[] topicNames = new String[] { DEREFERENCE_REQUEST_TOPIC };
		return topicNames;
	}

	/**
	 * Handles a request to de-reference the specified reference on the specified topic.
	 * 
	 * @param topicName the topic name
	 * @param dereferenceData the de-reference data
	 */
	private void handleDereferenceRequest(String topicName, Object dereferenceData) {
		if (!(dereferenceData instanceof DereferenceData)) {
			return;
		}
		DereferenceData dereferenceDataObject = (DereferenceData) dereferenceData;

		String requestId = dereferenceDataObject.getId();
		String dereferenceTopicName = dereferenceDataObject.getTopic();
		byte[] encoded = dereferenceDataObject.getMessage();

		String responseTopicName = createResponseTopic(requestId);

		Object reference = decodeReference(encoded);

		DereferenceData responseData = null;
		MicroBrokerSerializationService manager = getMicroBrokerSerializationManager();
		byte[] response = manager.encode(reference);
		responseData = new DereferenceData(requestId, dereferenceTopicName, response);

		byte[] bytes = manager.encode(responseData);
		int qos = 0;
		boolean retain = false;
		primitivePublish(responseTopicName, bytes, qos, retain);
	}

	/**
	 * Handles a publish notification.
	 * 
	 * @param topicName the topic name
	 * @param message the message
	 */
	protected void handlePublishArrived(String topicName, Object message) {
		if (topicName.equals(DEREFERENCE_REQUEST_TOPIC)) {
			handleDereferenceRequest(topicName, message);
		} else {
			super.handlePublishArrived(topicName, message);
		}
	}
}
