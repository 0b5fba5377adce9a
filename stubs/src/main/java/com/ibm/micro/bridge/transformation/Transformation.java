/*
 * Stand-in for the bridge API's transformation interface.
 */
package com.ibm.micro.bridge.transformation;

import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;

import java.util.Properties;

public interface Transformation {
	void initialise(Properties properties) throws BridgeException;

	BridgeMessage doTransformation(BridgeMessage message) throws BridgeException;
}
