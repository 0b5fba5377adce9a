package com.ibm.witt.mbaf.internal.pubmgr;

import com.ibm.esc.oaf.base.framework.interfaces.ITokenizer;
import com.ibm.esc.oaf.base.util.FactoryUtility;
import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.witt.mbaf.internal.nls.MessageFormatter;
import com.ibm.witt.mbaf.internal.nls.Messages;
import com.ibm.witt.mbaf.internal.pubmgr.interfaces.IPublication;
import com.ibm.witt.mbaf.internal.pubmgr.interfaces.IPublicationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The publication manager.
 * 
 */
public class PublicationManager implements IPublicationManager {
	// The property name used to extract the number of queues to use for the publication
	// manager from the system properties.
	private static final String QUEUES_PROPERTY = "com.ibm.witt.mbaf.pubmgr.queues"; //$NON-NLS-1$

	// The property name used to extract the priorities to use for the queues managed by
	// the publication manager.
	private static final String QUEUE_PRIORITIES_PROPERTY = "com.ibm.witt.mbaf.pubmgr.queuePriorities"; //$NON-NLS-1$

	// The default number of queues.
	private static final int DEFAULT_QUEUES = 1;

	// The number of queues to use; a value below one gives the default.
	private static final int QUEUES = Math.max(DEFAULT_QUEUES, Integer.getInteger(QUEUES_PROPERTY,
	        DEFAULT_QUEUES).intValue());

	// The priorities to use for the queues.
	private static final String QUEUE_PRIORITIES = System
	        .getProperty(QUEUE_PRIORITIES_PROPERTY);

	// The key used to log a created publication queue message.
	private static final String CREATED_PUBLICATION_QUEUE_KEY = "PublicationManager.CreatedPublicationQueue"; //$NON-NLS-1$

	// The key used to log a published is not started message.
	private static final String PUBLICATION_MANAGER_IS_NOT_STARTED_KEY = "PublicationManager.PublicationManagerIsNotStarted"; //$NON-NLS-1$

	// The default queue ID. This is used when getPublicationQueue() is called and the
	// queueID is invalid.
	private static final int DEFAULT_QUEUE_ID = 0;

	// The list of publication queues.
	private List publicationQueues;

	// True if started, false otherwise.
	private boolean started;

	// Logs the configured properties once, when the class is loaded.
	static {
		logProperties();
	}

	/**
	 * Logs the properties to the debug log.
	 */
	private static void logProperties() {
	    String sourceStr = "MBAF"; //$NON-NLS-1$
		LogUtility.logDebug(sourceStr, QUEUES_PROPERTY + "=" + QUEUES); //$NON-NLS-1$
	}

	/**
	 * Creates a new PublicationManager.
	 */
	public PublicationManager() {
		super();
		setStarted(false);
	}

	/**
	 * Creates and starts a publication queue with the specified ID and priority.
	 * 
	 * @param id the publication queue ID
	 * @param priority the publication queue priority
	 */
	private void createAndStartPublicationQueue(int id, int priority) {
		PublicationQueue publicationQueue = new PublicationQueue(id);

		List publicationQueues = getPublicationQueues();
		publicationQueues.add(id, publicationQueue);

		publicationQueue.start(priority);

		String format = Messages.getString(CREATED_PUBLICATION_QUEUE_KEY);
		String message = MessageFormatter.format(format, publicationQueue);
		LogUtility.logDebug(this, message);
	}

	/**
	 * Starts all of the publication queues associated with this publication
	 * manager.
	 */
	private void createAndStartPublicationQueues() {
		List publicationQueues = new ArrayList(QUEUES);
		setPublicationQueues(publicationQueues);

		int[] priorities = getQueuePriorities();

		for (int i = 0; i < QUEUES; i++) {
			int priority = priorities[i];
			createAndStartPublicationQueue(i, priority);
		}
	}

	/**
	 * Returns the PublicationQueue with the specified queue ID.
	 * 
	 * @param queueId the ID of the publication queue to return
	 * 
	 * @return the PublicationQueue associated with the specified queue ID, or the
	 *         default queue if no such queue exists
	 */
	private PublicationQueue getPublicationQueue(int queueId) {
		boolean valid = isValidQueueId(queueId);
		int id = (valid ? queueId : DEFAULT_QUEUE_ID);

		List publicationQueues = getPublicationQueues();
		PublicationQueue queue = (PublicationQueue) publicationQueues.get(id);

		return queue;
	}

	/**
	 * Returns the list of publication queues.
	 * 
	 * @return the list of publication queues
	 */
	private List getPublicationQueues() {
		List list = publicationQueues;
		return list;
	}

	/**
	 * Returns the priority for each queue.
	 * 
	 * @return the priority for each queue
	 */
	private int[] getQueuePriorities() {
		int[] priorities = new int[QUEUES];

		int defaultPriority = Thread.NORM_PRIORITY;
		Arrays.fill(priorities, defaultPriority);

		if (QUEUE_PRIORITIES != null) {
			parseQueuePriorities(priorities, QUEUE_PRIORITIES);
		}

		return priorities;
	}

	/**
	 * Returns true if this publication manager is started, false otherwise.
	 * 
	 * @return true if this publication manager is started, false otherwise
	 */
	public boolean isStarted() {
		synchronized (this) {
			boolean started = this.started;
			return started;
		}
	}

	/**
	 * Returns true if the specified priority value is valid.
	 * 
	 * @param priority the priority
	 * 
	 * @return <b>true</b> if the specified priority value is valid, <b>false</b>
	 *         otherwise
	 */
	private boolean isValidPriority(int priority) {
		boolean valid = ((priority >= Thread.MIN_PRIORITY) && (priority <= Thread.MAX_PRIORITY));
		return valid;
	}

	/**
	 * Returns true if there is a publication queue associated with the specified
	 * queue ID.
	 * 
	 * @param queueId the ID of the publication queue to return
	 * 
	 * @return true if there is a publication queue associated with the specified
	 *         queue ID, false otherwise
	 */
	private boolean isValidQueueId(int queueId) {
		boolean valid = queueId >= 0;
		if (!valid) {
			return false;
		}

		List publicationQueues = getPublicationQueues();
		int size = publicationQueues.size();

		valid = queueId < size;

		return valid;
	}

	/**
	 * Parses the queue priorities from the specified string of queue priorities.
	 * 
	 * @param priorities the queue priorities
	 * @param string the string
	 */
	private void parseQueuePriorities(int[] priorities, String string) {
        FactoryUtility utility = FactoryUtility.getInstance();
        ITokenizer tokenizer = utility.createTokenizer(string, ',');
		int i = 0;
		while (i < QUEUES && tokenizer.hasMoreTokens()) {
			String queuePriorityString = tokenizer.nextToken();
			int priority = parseQueuePriority(queuePriorityString);
			priorities[i] = priority;
			i++;
		}
	}

	/**
	 * Parses a queue priority from the specified string.
	 * 
	 * @param str the string
	 * 
	 * @return the queue priority, or the default priority if it is out of range or not a number
	 */
	private int parseQueuePriority(String str) {
		int priority;
		try {
			priority = Integer.parseInt(str.trim());
		} catch (NumberFormatException exception) {
			priority = Thread.NORM_PRIORITY;
		}

		boolean validPriority = isValidPriority(priority);
		int value = (validPriority ? priority
				: Thread.NORM_PRIORITY);

		return value;
	}

	/**
	 * Adds the specified publication to be published where there is a specific
	 * queue the publication should appear on
	 * 
	 * @param queueId the ID of the queue to use
	 * @param publication the publication to be done
	 */
	public void publish(int queueId, IPublication publication) {
		// Under the lock, so that stop cannot release the queues between the check and their use.
		synchronized (this) {
			boolean started = isStarted();
			if (started) {
				PublicationQueue publicationQueue = getPublicationQueue(queueId);
				publicationQueue.publish(publication);
			}else {
				String format = Messages.getString(PUBLICATION_MANAGER_IS_NOT_STARTED_KEY);
				String message = MessageFormatter.format(format, publication);
				LogUtility.logError(this, message);
			}
		}
	}

	/**
	 * Adds the specified publication to be published.
	 * 
	 * @param publication the publication to be done
	 */
	public void publish(IPublication publication) {
		publish(DEFAULT_QUEUE_ID, publication);
	}

	/**
	 * Sets the list of publication queues.
	 * 
	 * @param publicationQueues the list of publication queues
	 */
	private void setPublicationQueues(List publicationQueues) {
		this.publicationQueues = publicationQueues;
	}

	/**
	 * Sets started.
	 * 
	 * @param started true if started, false otherwise
	 */
	private void setStarted(boolean started) {
		this.started = started;
	}

	/**
	 * Start this publication manager. Once it has been started, publications
	 * can be added to the queues.
	 */
	public void start() {
		synchronized (this) {
			boolean started = isStarted();
			if (started) {
				return;
			}
			setStarted(true);

			createAndStartPublicationQueues();
		}
	}

	/**
	 * Stop this publication manager, stopping and releasing its publication queues.
	 */
	public void stop() {
		synchronized (this) {
			boolean started = isStarted();
			if (!started) {
				return;
			}
			setStarted(false);

			stopAndDestroyPublicationQueues();
		}
	}

	/**
	 * Stops and destroys the publication queues associated with this
	 * publication manager.
	 */
	private void stopAndDestroyPublicationQueues() {
		List publicationQueues = getPublicationQueues();
		Iterator iterator = publicationQueues.iterator();
		while (iterator.hasNext()) {
			PublicationQueue publicationQueue = (PublicationQueue) iterator.next();
			publicationQueue.stop();
		}
		setPublicationQueues(null);
	}
}
