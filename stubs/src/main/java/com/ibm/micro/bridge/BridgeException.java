/*
 * Stand-in for the bridge API's exception.
 */
package com.ibm.micro.bridge;

public class BridgeException extends Exception {
	private static final long serialVersionUID = 1L;

	public BridgeException(String message) {
		super(message);
	}
}
