package com.ibm.witt.mbaf.example;

import com.ibm.witt.mbaf.BaseMicroBrokerAgent;

/**
 * The library's example: an agent that subscribes to example/#, publishes a few values of
 * different types on those topics once it is started, and logs what it receives.
 */
public class ExampleAgent extends BaseMicroBrokerAgent {
	protected String[] getSubscriptions() {
		return new String[] {"example/#"};
	}

	protected void started() {
		publish("example/int", 42);
		publish("example/double", 3.5);
		publish("example/text", "Hello from the example agent");
		publish("example/date", (Object) new java.util.Date());
	}

	protected void handlePublishArrived(String topic, Object message) {
		logInfo("Received " + message + " on " + topic);
	}
}
