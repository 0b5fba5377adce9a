/*
 * Stand-in for the bridge API's message: the body that a transformation reads and replaces.
 */
package com.ibm.micro.bridge;

public class BridgeMessage {
	private byte[] messageBody;

	public BridgeMessage(byte[] messageBody) {
		this.messageBody = messageBody;
	}

	public byte[] getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(byte[] messageBody) {
		this.messageBody = messageBody;
	}
}
