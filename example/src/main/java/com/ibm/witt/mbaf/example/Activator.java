package com.ibm.witt.mbaf.example;

import com.ibm.witt.mbaf.bundle.BaseMicroBrokerAgentActivator;
import com.ibm.witt.mbaf.service.IBaseMicroBrokerAgent;

/** Starts the example agent when the bundle is activated and stops it when deactivated. */
public class Activator extends BaseMicroBrokerAgentActivator {
	protected IBaseMicroBrokerAgent createAgent() {
		return new ExampleAgent();
	}
}
