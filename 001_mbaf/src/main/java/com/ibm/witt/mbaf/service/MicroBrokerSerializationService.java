package com.ibm.witt.mbaf.service;

import com.ibm.witt.mbaf.internal.transformation.OutboundReferencelTransformation;

import java.io.IOException;
import java.io.StreamCorruptedException;

/**
 * Service interface for marshalling (publishing) and unmarshalling (subscribing/receiving) messages according
 * to the rules of the MicroBroker and its plugins.
 * 
 */
public interface MicroBrokerSerializationService
{

	/**
	 * The fully qualified name of this interface, under which the service is registered.
	 */
	public static final String SERVICE_NAME = MicroBrokerSerializationService.class.getName();

	/**
	 * TRANSFORMATION_NAME comes from a getName() call, so reading it initialises the
	 * transformation class. Its value is that class's fully qualified name, the same name the
	 * factory registers.
	 */
	public static final String OUTBOUND_REFERENCE_TRANSFORMATION_NAME = OutboundReferencelTransformation.TRANSFORMATION_NAME;

	/**
	 * setEncodingVersion takes a short, so these constants pass to it directly. The publish and
	 * encode overloads take an int, and the constants widen to it.
	 */
	public static final short ENCODING_VERSION_130 = 130;
	public static final short ENCODING_VERSION_140 = 140;
	
	/**
	 * Mutator to set the version of the broker for encoding.
	 * 
	 * @param version the encoding version
	 */
	void setEncodingVersion(short version);
	
	/**
	 * @return is remote marshalling by reference allowed ?
	 */
	public boolean isMarshallingByReferenceAllowed();

	/**
	 * Accessor to determine what version of the broker is doing encoding.
	 * 
	 * @return version 
	 */
	short getEncodingVersion();

	/**
	 * Encode booleans with a type tag, following the TLV protocol
	 * which is used by Body/Payload of Mqtt Messages
	 * 
	 * @param b value
	 * @return byte[] type tag + data
	 */
	public byte[] encode(boolean b);

	/**
	 * Encode bytes with a type tag, following the TLV protocol
	 * which is used by Body/Payload of Mqtt Messages
	 * 
	 * @param b value
	 * @return byte[] type tag + data
	 */
	public byte[] encode(byte b);

	/**
	 * Encode chars with a type tag, following the TLV protocol
	 * which is used by Body/Payload of Mqtt Messages
	 * 
	 * @param value
	 * @return byte[] type tag + data
	 */
	public byte[] encode(char value);

	/**
	 * Encode a null value with a type tag, following the TLV protocol
	 * which is used by Body/Payload of Mqtt Messages
	 */
	public byte[] encodeNull();
	
	/**
	 * Encode double floating point with a type tag, following the TLV protocol
	 * which is used by Body/Payload of Mqtt Messages
	 * 
	 * @param value
	 * @return byte[] type tag + data
	 */
	public byte[] encode(double value);

	/**
	 * Encode float floating point with a type tag, following the TLV protocol
	 * which is used by Body/Payload of Mqtt Messages
	 * 
	 * @param value
	 * @return byte[] type tag + data
	 */
	public byte[] encode(float value);
	
	/**
	 * Encode short values with a type tag, following the TLV protocol
	 * which is used by Body/Payload of Mqtt Messages
	 * 
	 * @param value
	 * @return byte[] type tag + data
	 */
	public byte[] encode(short value);
	
	/**
	 * Encode int values with a type tag, following the TLV protocol
	 * which is used by Body/Payload of Mqtt Messages
	 * 
	 * @param value
	 * @return byte[] type tag + data
	 */
	public byte[] encode(int value);
	
	/**
	 * Encode long values with a type tag, following the TLV protocol
	 * which is used by Body/Payload of Mqtt Messages
	 * 
	 * @param value
	 * @return byte[] type tag + data
	 */
	public byte[] encode(long value);
	
	/**
	 * Encode String with a type tag, following the TLV protocol
	 * which is used by Body/Payload of Mqtt Messages
	 * 
	 * @param stringMessage
	 * @return byte[] type tag + data
	 */
	public byte[] encode(String stringMessage);
	
	/**
	 * Encode to TLV-compatible byte arrays so that the converted objects can be parsed
	 * quickly and easily by objects at the receiving end, using prefix information 
	 * about the type of the object.
	 * @param unencodedObject the object being encoded
	 * 
	 * @return byte[] the object, encoded as a type tag followed by the data
	 */
	byte[] encode(Object unencodedObject);
	/**
	 * Encode to TLV-compatible byte arrays so that the converted objects can be parsed
	 * quickly and easily by objects at the receiving end, using prefix information 
	 * about the type of the object.
	 * @param unencodedObject the object being encoded
	 * @param encodingVersion the encoding version to use
	 * 
	 * @return byte[] the object, encoded as a type tag followed by the data
	 */
	byte[] encode(Object unencodedObject, int encodingVersion);

	/** 
	 * @return true if this message is a reference to a remote object
	 */
	boolean isReference(byte[] encodedObjectMessage);
	
	/**
	 * Encode the given object as a reference.
	 * 
	 * @param unencodedObject the object to encode as a reference
	 * @return the encoded reference
	 */
	byte[] encodeReference(Object unencodedObject);
	
	/**
	 * Unmarshall an encoded message to determine the underlying datatype of the
	 * contents represented by an encoded byte representation.
	 * 
	 * @param encodedObjectMessage (the wrapped message)
	 * 
	 * @return Class  instantiated datatype class of the given byte array
	 */
	Class getEncodedDataType(byte[] encodedObjectMessage) throws ClassNotFoundException;


	/** 
	 * @return the datatype of the object
	 */
	Class getDataType(Object unencodedObject);
	
	/**
	 * Decode a type-tagged encoded message.
	 * 
	 * @param t_l_v_prefixedEncodedMessage the encoded message
	 * @return the decoded object
	 */
	Object decode(byte[] t_l_v_prefixedEncodedMessage) throws ClassNotFoundException, StreamCorruptedException, IOException;

	/**
	 * Produce a string representation of an encoded message.
	 * 
	 * @param messagePayloadBytes the encoded message
	 * @return the string representation
	 */
	String toString(byte[] messagePayloadBytes);

	/** 
	 * Generate a hex string representation from byte[] array
	 * 
	 * @param bytes 
	 * @return hex string 
	 */
	String toHexString(byte[] bytes);
	
	/** 
	 * Generate a byte[] representation from a string of numbers in the given radix
	 * 
	 * @param byteArrayStringRadix10 the string to parse
	 * @param radix the radix of the numbers in the string
	 * @return byte[]
	 */
	byte[] parseByteArray(String byteArrayStringRadix10, int radix);

	/**
	 * Register a remote topic.
	 * 
	 * @param remoteTopicId
	 */
	void registerRemoteTopic(String remoteTopicId);

	/**
	 * Unregister a previously registered remote topic.
	 * @param remoteTopicId
	 */
	void unregisterRemoteTopic(String remoteTopicId);
	
}
