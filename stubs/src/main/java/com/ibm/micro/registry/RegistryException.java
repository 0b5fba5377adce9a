/*
 * Stand-in for the broker registry's exception.
 */
package com.ibm.micro.registry;

public class RegistryException extends Exception {
	private static final long serialVersionUID = 1L;

	public RegistryException(String message) {
		super(message);
	}
}
