package com.ibm.witt.mbaf.bundle;

import com.ibm.esc.oaf.base.framework.BaseBundleActivator;
import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.mqtt.MqttException;
import com.ibm.witt.mbaf.internal.nls.MessageFormatter;
import com.ibm.witt.mbaf.internal.nls.Messages;
import com.ibm.witt.mbaf.service.IBaseMicroBrokerAgent;

/**
 * This class is a base implementation of a bundle activator that uses the <code>IBaseMicroBrokerAgent</code>
 * abstraction.
 * @see IBaseMicroBrokerAgent
 */
public abstract class BaseMicroBrokerAgentActivator extends BaseBundleActivator {
	// Constants
	private static final String FAILED_TO_START_AGENT_KEY = "Common.FailedToStartAgent"; //$NON-NLS-1$
	private static final String FAILED_TO_STOP_AGENT_KEY = "BaseMicroBrokerAgentActivator.FailedToStopAgent"; //$NON-NLS-1$

	// Variables
	private IBaseMicroBrokerAgent agent;

	/**
	 * Initializes a new instance of <code>BaseMicroBrokerAgentActivator</code>.
	 */
	public BaseMicroBrokerAgentActivator() {
		super();
	}

	/**
	 * This method is invoked when this <code>BaseMicroBrokerAgentActivator</code> is activated.
	 * This method creates an agent using <code>createAgent()</code> and starts it.
	 * @see #createAgent()
	 */
	protected void activate() {
		IBaseMicroBrokerAgent agent = createAgent();
		setAgent(agent);

		try {
			agent.start();
		} catch (MqttException exception) {
			String rawMessageText = Messages.getString(FAILED_TO_START_AGENT_KEY);
			String messageText = MessageFormatter.format(rawMessageText, agent);

			logError(messageText, exception);
		}
	}

	/**
	 * Creates a <code>IBaseMicroBrokerAgent</code>.
	 * @return A <code>IBaseMicroBrokerAgent</code>.
	 */
	protected abstract IBaseMicroBrokerAgent createAgent();

	/**
	 * This method is invoked when this <code>BaseMicroBrokerAgentActivator</code> is deactivated.
	 * This method stops the <code>IBaseMicroBrokerAgent</code>.
	 */
	protected void deactivate() {
		IBaseMicroBrokerAgent agent = getAgent();
		setAgent(null);

		try {
			agent.stop();
		} catch (MqttException exception) {
			String rawMessageText = Messages.getString(FAILED_TO_STOP_AGENT_KEY);
			String messageText = MessageFormatter.format(rawMessageText, agent);

			logError(messageText, exception);
		}
	}

	/**
	 * Returns the <code>IBaseMicroBrokerAgent</code> that was created to execute in this bundle.
	 * @return A <code>IBaseMicroBrokerAgent</code>.
	 */
	protected final IBaseMicroBrokerAgent getAgent() {
		return agent;
	}

	/**
	 * Logs an error message. The error message is prefixed with this activator,
	 * and includes the stack trace of the specified exception.
	 * @param message The error message.
	 * @param exception The exception that caused the error.
	 */
	protected final void logError(String message, Exception exception) {
		Object producer = this;
		LogUtility.logError(producer, message, exception);
	}

	/**
	 * Sets the <code>IBaseMicroBrokerAgent</code> that should execute in this bundle.
	 * @param agent A <code>IBaseMicroBrokerAgent</code>.
	 */
	private void setAgent(IBaseMicroBrokerAgent agent) {
		this.agent = agent;
	}

}
