package com.ibm.witt.mbaf.internal;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.mqtt.MqttException;
import com.ibm.witt.mbaf.internal.nls.MessageFormatter;
import com.ibm.witt.mbaf.internal.nls.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class implements the manager for starting MBAF agents. It waits for MBAF agents to be added via
 * <code>addAgent</code>. After an agent is added, the <code>StartupManager</code> tries to start the agent. If any
 * agent fails to start, the <code>StartupManager</code> sleeps for a period of time (specified by the
 * <code>com.ibm.witt.mbaf.startupmgr.retry.interval</code> System property -- default is 5 seconds), and retries
 * starting all agents remaining in the list.
 */
public class StartupManager {
	// Constants
	private static final String STARTUP_RETRY_INTERVAL_PROPERTY = "com.ibm.witt.mbaf.startupmgr.retry.interval"; //$NON-NLS-1$
	private static final int DEFAULT_STARTUP_RETRY_INTERVAL = 5000;
	private static final long STARTUP_RETRY_INTERVAL = Integer.getInteger(STARTUP_RETRY_INTERVAL_PROPERTY, DEFAULT_STARTUP_RETRY_INTERVAL).longValue();
	private static final String FAILED_TO_START_AGENT_KEY = "Common.FailedToStartAgent"; //$NON-NLS-1$
	private static final String INTERRUPTED_WHILE_JOINING_WITH_THREAD_KEY = "StartupManager.InterruptedWhileJoiningWithThread"; //$NON-NLS-1$
	private static final String SLEEPING_BEFORE_TRYING_TO_START_AGENTS_KEY = "StartupManager.SleepingBeforeTryingToStartAgents"; //$NON-NLS-1$

	// Class code
	static {
		logProperties();
	}

	/**
	 * Logs the startup properties as a debug message.
	 */
	private static void logProperties() {
		Object producer = "MBAF"; //$NON-NLS-1$
		LogUtility.logDebug(producer, new StringBuffer(STARTUP_RETRY_INTERVAL_PROPERTY).append('=').append(STARTUP_RETRY_INTERVAL).toString());
	}

	// Variables
	private List agents;
	private boolean started;
	private Thread thread;

	// Variables
	private final Object startLock = new Object();

	/**
	 * Initializes a new instance of <code>StartupManager</code>.
	 */
	public StartupManager() {
		super();

		setAgents(new ArrayList(50));
		setStarted(false);
	}

	/**
	 * Adds an agent to this <code>StartupManager</code>.
	 * @param agent A <code>MicroBrokerAgentManager</code>.
	 */
	public void addAgent(MicroBrokerAgentManager agent) {
		List agents = getAgents();

		synchronized (this) {
			agents.add(agent);
			notifyAll();
		}
	}

	/**
	 * Returns a <code>Runnable</code> for processing MBAF agent initialization.
	 * @return A <code>Runnable</code>.
	 */
	private Runnable createRunnable() {
		Runnable runnable = new Runnable() {
			public void run() {
				process();
			}
		};
		return runnable;
	}

	/**
	 * Returns the <code>List</code> of agents.
	 * @return A <code>List</code>.
	 */
	private List getAgents() {
		return agents;
	}

	/**
	 * Returns an <code>Iterator</code> over a copy of the <code>List</code> of agents.
	 * @return An <code>Iterator</code>.
	 */
	private Iterator getAgentsIterator() {
		ArrayList agentsArrayList = (ArrayList) getAgents();
		List agentsList;
		synchronized (this) {
			agentsList = (List) agentsArrayList.clone();
		}
		Iterator i = agentsList.iterator();

		return i;
	}

	/**
	 * Returns the starting lock for this <code>StartupManager</code>.
	 * @return An <code>Object</code>.
	 */
	private Object getStartLock() {
		return startLock;
	}

	/**
	 * Returns the <code>Thread</code> that is used to start agents.
	 * @return The <code>Thread</code> that is used to start agents.
	 */
	private Thread getThread() {
		return thread;
	}

	/**
	 * Returns <code>true</code> if the startup thread is active, and <code>false</code> otherwise.
	 * @return <code>true</code> if the startup thread is active, and <code>false</code> otherwise.
	 */
	private boolean isStarted() {
		synchronized (this) {
			return started;
		}
	}

	/**
	 * Logs a debug message. The debug message is prefixed with this <code>StartupManager</code>.
	 * @param messageText The debug message.
	 */
	private void logDebug(String messageText) {
		Object producer = this;
		LogUtility.logDebug(producer, messageText);
	}

	/**
	 * Logs an error message. The error message is prefixed with this <code>StartupManager</code>, and includes the stack
	 * trace of the specified exception.
	 * @param messageText The error message.
	 * @param exception The exception that caused the error.
	 */
	private void logError(String messageText, Exception exception) {
		Object producer = this;
		LogUtility.logError(producer, messageText, exception);
	}

	/**
	 * Processes all agents that have been added.
	 */
	private void process() {
		try {
			while (isStarted()) {
				boolean allAgentsStarted = processAgents();

				if (!allAgentsStarted) {
					sleep();
				}
			}
		} catch (InterruptedException exception) {
			return;
		}
	}

	/**
	 * Processes all agents that have been added.
	 * @throws InterruptedException If this thread is interrupted.
	 * @return <code>true</code> if all agents were able to be started; <code>false</code> if one or more were not.
	 */
	private boolean processAgents() throws InterruptedException {
		synchronized (this) {
			waitForAgents();
		}
		// The agents are started outside the monitor, so that a slow start does not hold up
		// addAgent, removeAgent or stop.
		boolean allAgentsStarted = tryToStartAgents();

		return allAgentsStarted;
	}

	/**
	 * Removes an agent from this <code>StartupManager</code>
	 * @param agent The agent to remove.
	 */
	public void removeAgent(MicroBrokerAgentManager agent) {
		List agents = getAgents();

		synchronized (this) {
			agents.remove(agent);
		}
	}

	/**
	 * Sets the <code>List</code> of agents that need to be started.
	 * @param agents The <code>List</code> of agents that need to be started.
	 */
	private void setAgents(List agents) {
		this.agents = agents;
	}

	/**
	 * Sets whether the startup thread is active or not.
	 * @param started <code>true</code> if the startup thread is active, and <code>false</code> otherwise.
	 */
	private void setStarted(boolean started) {
		this.started = started;
	}

	/**
	 * Sets the <code>Thread</code> that is used to start agents.
	 * @param thread The <code>Thread</code> that is used to start agents.
	 */
	private void setThread(Thread thread) {
		this.thread = thread;
	}

	/**
	 * Sleeps for the <code>STARTUP_RETRY_INTERVAL</code> time period.
	 * @throws InterruptedException If this thread is interrupted.
	 * @see #STARTUP_RETRY_INTERVAL
	 */
	private void sleep() throws InterruptedException {
		boolean active = isStarted();

		if (!active) {
			return;
		}
		String rawMessageText = Messages.getString(SLEEPING_BEFORE_TRYING_TO_START_AGENTS_KEY);
		Object argument = new Long(STARTUP_RETRY_INTERVAL);
		String messageText = MessageFormatter.format(rawMessageText, argument);

		logDebug(messageText);
		Thread.sleep(STARTUP_RETRY_INTERVAL);
	}

	/**
	 * Starts MBAF agent initialization.
	 */
	public void start() {
		Object startLock = getStartLock();

		synchronized (startLock) {
			boolean active = isStarted();
			if (active) {
				return;
			} else {
				setStarted(true);
				startThread();
			}
		}
	}

	/**
	 * Starts the <code>Thread</code> that is used to start agents.
	 */
	private void startThread() {
		Runnable runnable = createRunnable();
		Thread thread = new Thread(runnable, "MBAF-StartupManager"); //$NON-NLS-1$
		setThread(thread);

		thread.start();
	}

	/**
	 * Stops MBAF agent initialization.
	 */
	public void stop() {
		Object startLock = getStartLock();

		synchronized (startLock) {
			boolean active = isStarted();
			if (active == false) {
				return;
			} else {
				setStarted(false);
				stopThread();
			}
		}
	}

	/**
	 * Stops the <code>Thread</code> that is used to start agents.
	 */
	private void stopThread() {
		Thread thread = getThread();
		thread.interrupt();
		try {
			thread.join();
			setThread(null);
		} catch (InterruptedException exception) {
			String threadName = thread.getName();
			String rawMessageText = Messages.getString(INTERRUPTED_WHILE_JOINING_WITH_THREAD_KEY);
			String messageText = MessageFormatter.format(rawMessageText, threadName);
			logDebug(messageText);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Attempts to start the specified agent. On success the agent is removed from the waiting list.
	 * @param agent The agent to try to start.
	 */
	private void tryToStartAgent(MicroBrokerAgentManager agent) {
		try {
			agent.startSynchronously();
			removeAgent(agent);
		} catch (MqttException exception) {
			String messageText = Messages.getString(FAILED_TO_START_AGENT_KEY);
			messageText = MessageFormatter.format(messageText, agent);
			logError(messageText, exception);
		}
	}

	/**
	 * Tries to start all agents waiting in this <code>StartupManager</code>.
	 * @return A <code>boolean</code> indicating whether all agents were able to be started.
	 */
	private boolean tryToStartAgents() {
		Iterator i = getAgentsIterator();
		while (i.hasNext()) {
			MicroBrokerAgentManager agent = (MicroBrokerAgentManager) i.next();
			tryToStartAgent(agent);
		}
		synchronized (this) {
			boolean allAgentsStarted = agents.isEmpty();
			return allAgentsStarted;
		}
	}

	/**
	 * Wait for at least one agent to be added.
	 * @throws InterruptedException If this thread is interrupted.
	 */
	private void waitForAgents() throws InterruptedException {
		List agents = getAgents();
		while (agents.isEmpty()) {
			wait();
		}
	}
}
