/*
 * Rewrites outbound bridge messages whose body is an encoded reference: the body is decoded
 * through the shared serialization service and encoded again with its plain object encoding. Any
 * other body passes through untouched, and the same message object is always returned.
 */
package com.ibm.witt.mbaf.internal.transformation;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.transformation.Transformation;
import com.ibm.witt.mbaf.internal.MicroBrokerSerializationManager;
import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;

import java.io.IOException;
import java.util.Properties;

public class OutboundReferencelTransformation implements Transformation
{

	/** The name of this transformation. */
	public static final String TRANSFORMATION_NAME = OutboundReferencelTransformation.class.getName();

	/* (non-Javadoc)
	 * @see com.ibm.micro.bridge.transformation.Transformation#initialise(java.util.Properties)
	 */
	public void initialise(Properties properties) throws BridgeException
	{
	}

	/* (non-Javadoc)
	 * @see com.ibm.micro.bridge.transformation.Transformation#doTransformation(com.ibm.micro.bridge.BridgeMessage)
	 */
	public BridgeMessage doTransformation(BridgeMessage bridgeMessage) throws BridgeException
	{
		// Looked up from the manager on every call rather than held in a field, since initialise
		// keeps nothing.
		MicroBrokerSerializationService serializationService = MicroBrokerSerializationManager.getInstance();
		byte[] messageBody = bridgeMessage.getMessageBody();

		// Only reference-encoded bodies are rewritten; any other body is left exactly as it came.
		if (serializationService.isReference(messageBody))
		{
			try
			{
				Object publicationArrivedObject = serializationService.decode(messageBody);
				byte[] remoteEncodedPublicationArrived = serializationService.encode(publicationArrivedObject);
				// The body is replaced only after both decode and encode succeed, so a failure
				// leaves the original bytes in place.
				bridgeMessage.setMessageBody(remoteEncodedPublicationArrived);
			}
			catch (ClassNotFoundException e)
			{
				String message = e.getMessage();
				// Errors are logged, not rethrown, so the message still travels on with its
				// unchanged reference body.
				LogUtility.logError(this, message, e);
			}
			catch (IOException e)
			{
				String message = e.getMessage();
				LogUtility.logError(this, message, e);
			}
		}

		// always return the message
		return bridgeMessage;
	}

}
