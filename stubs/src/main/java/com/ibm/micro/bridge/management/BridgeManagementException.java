/*
 * Stand-in for the bridge management API's exception (the bridge is not to be had).
 */
package com.ibm.micro.bridge.management;

public class BridgeManagementException extends Exception {
	private static final long serialVersionUID = 1L;

	public BridgeManagementException(String message) {
		super(message);
	}

	public BridgeManagementException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
