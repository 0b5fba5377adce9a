package com.ibm.witt.mbaf.internal.marshall;

import com.ibm.witt.mbaf.internal.MicroBrokerSerializationManager;
import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;

import java.io.Serializable;

/**
 * The dereference data to send across the MBAF in the form of a serialized DereferenceData
 * object.
 * 
 * @see com.ibm.witt.mbaf.internal.marshall.SecretMarshalAgent
 * 
 */
public class DereferenceData implements Serializable {
    private String id;
    private byte[] message;
    private String topic;

	/**
	 * Creates a new DereferenceData with the specified request ID, topic name, and
	 * message.
	 * 
	 * @param id the request ID
	 * @param topic the topic name
	 * @param message the message
	 */
    public DereferenceData(String id, String topic, byte[] message) {
	    super();
	    setId(id);
	    setTopic(topic);
	    setMessage(message);
    }

	/**
	 * Returns the request ID.
	 * 
	 * @return the request ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the message.
	 * 
	 * @return the message
	 */
	public byte[] getMessage() {
		return message;
	}

	/**
	 * Returns the topic name.
	 * 
	 * @return the topic name
	 */
	public String getTopic() {
		return topic;
	}

	/**
	 * Sets the request ID.
	 * 
	 * @param id the request ID
	 */
	private void setId(String id) {
		this.id = id;
	}

	/**
	 * Sets the message.
	 * 
	 * @param message the message
	 */
	private void setMessage(byte[] message) {
		this.message = message;
	}

	/**
	 * Sets the topic name.
	 * 
	 * @param topic the topic name
	 */
	private void setTopic(String topic) {
		this.topic = topic;
	}

	/**
	 * Returns a description of this DereferenceData.
	 * 
	 * @return the description
	 */
	public final String toString() {
		StringBuffer string = new StringBuffer(150);

		string.append("DereferenceData");

		String id = getId();
		string.append(" id=");
		string.append(id);

		String topic = getTopic();
		string.append(", topic=");
		string.append(topic);

		byte[] message = getMessage();
        MicroBrokerSerializationService manager = MicroBrokerSerializationManager.getInstance();
		String messageStr = manager.toString(message);
		string.append(", message=");
		string.append(messageStr);

		String s = string.toString();
		return s;
	}
}
