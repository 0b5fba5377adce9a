/*
 * Stand-in for the broker management API's exception (the broker is not to be had).
 */
package com.ibm.micro.management;

public class ManagementException extends Exception {
	private static final long serialVersionUID = 1L;

	public ManagementException(String message) {
		super(message);
	}

	public ManagementException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
