package com.ibm.witt.mbaf.internal.pubmgr;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.witt.mbaf.internal.nls.MessageFormatter;
import com.ibm.witt.mbaf.internal.nls.Messages;
import com.ibm.witt.mbaf.internal.pubmgr.interfaces.IPublication;

/**
 * Provides the 'blocking queue' for storing publications that have been
 * accepted by the PublicationManager for later processing.
 */
class PublicationQueue {
	/** Threshold for the publication queue */
	private static final String LONG_QUEUE_SIZE_PROPERTY = "com.ibm.witt.mbaf.pubmgr.longQueueSize";

	/** Threshold for the observation count for long queue */
	private static final String LONG_QUEUE_OBSERVATION_THRESHOLD_PROPERTY = "com.ibm.witt.mbaf.pubmgr.longQueueObservationThreshold";

	/** Default threshold for the queue size */
	private static final int DEFAULT_LONG_QUEUE_SIZE = 50;

	/** Default threshold for the number of long queue observations */
	private static final int DEFAULT_LONG_QUEUE_OBSERVATION_THRESHOLD = 100;

	/** Threshold for the publication queue */
	private static final int LONG_QUEUE_SIZE = Integer.getInteger(LONG_QUEUE_SIZE_PROPERTY, DEFAULT_LONG_QUEUE_SIZE).intValue();

	/** Threshold for the observation count for long queue */
	private static final int LONG_QUEUE_OBSERVATION_THRESHOLD = Integer.getInteger(LONG_QUEUE_OBSERVATION_THRESHOLD_PROPERTY, DEFAULT_LONG_QUEUE_OBSERVATION_THRESHOLD)
			.intValue();

	/** The key for the warning that is displayed for a large publication queue */
	private static final String SIZE_OF_PUBLICATION_QUEUE_KEY = "PublicationQueue.SizeOfPublicationQueue"; //$NON-NLS-1$
	static {
		// The static block must stay below the threshold fields. They are read with
		// Integer.getInteger, so they are not compile-time constants, and moved higher this would
		// log 0 for both.
		logProperties();
	}

	private static void logProperties() {
		String id = "MBAF"; //$NON-NLS-1$
		StringBuffer buffer = null;
		buffer = new StringBuffer(LONG_QUEUE_SIZE_PROPERTY);
		buffer.append("="); //$NON-NLS-1$
		buffer.append(LONG_QUEUE_SIZE);
		LogUtility.logDebug(id, buffer.toString());
		buffer = new StringBuffer(LONG_QUEUE_OBSERVATION_THRESHOLD_PROPERTY);
		buffer.append("="); //$NON-NLS-1$
		buffer.append(LONG_QUEUE_OBSERVATION_THRESHOLD);
		LogUtility.logDebug(id, buffer.toString());
	}

	/**
	 * The identifier of the queue
	 */
	private int id;

	/**
	 * The number of times that the queue size was above the threshold
	 */
	private int longQueueObservationCount;

	/**
	 * The blocking queue that is used to store the pending publications
	 */
	private Queue queue;

	/**
	 * True if the thread associated with the queue has been started; false otherwise
	 */
	private boolean started;

	/**
	 * The thread that services the publications
	 */
	private Thread thread;

	/**
	 * Constructs an instance of the receiver with the specified identifier
	 * 
	 * @param queueId
	 *            The identifier for the receiver
	 */
	PublicationQueue(int queueId) {
		super();
		setId(queueId);
		setStarted(false);
		// LONG_QUEUE_SIZE is only the list's starting capacity, not a bound, so the queue grows
		// past it and publish() never blocks.
		Queue newQueue = new Queue(LONG_QUEUE_SIZE);
		setQueue(newQueue);
	}

	/**
	 * Checks the size of the queue, and, if it exceeds the threshold, logs a warning on every Nth occurrence where
	 * N is the long queue observation threshold.
	 */
	private void checkQueueSize() {
		Queue queue = getQueue();
		int size = queue.size();
		int count = 0;
		// Only sizes strictly above the threshold count. Any check at or below it leaves count at
		// 0, so the warning needs N checks in a row over the threshold.
		if (size > LONG_QUEUE_SIZE) {
			count = getLongQueueObservationCount();
			count++;
			// With the defaults, a warning follows 100 consecutive checks with more than 50
			// pending items. Equality works because the counter restarts at 0 after each warning.
			// A threshold property of 0 or less never matches, so nothing is logged.
			if (count == LONG_QUEUE_OBSERVATION_THRESHOLD) {
				String pattern = Messages.getString(SIZE_OF_PUBLICATION_QUEUE_KEY);
				int id = getId();
				Object[] arguments = { new Integer(id), new Integer(size) };
				String message = MessageFormatter.format(pattern, arguments);
				LogUtility.logWarning(this, message);
				// Restart so the next warning needs another full run of N observations.
				count = 0;
			}
		}
		setLongQueueObservationCount(count);
	}

	/**
	 * Creates a new <code>Runnable</code> that both receives and processes publications.
	 * 
	 * @return A new instance of a <code>Runnable</code> that represents the receiver
	 */
	private Runnable createRunnable() {
		Runnable runnable = new Runnable() {
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				Queue queue = getQueue();
				try {
					while (keepRunning()) {
						// Blocks while the queue is empty. The interrupt sent by stop() ends that
						// wait and the thread exits through the catch below.
						IPublication publication = (IPublication) queue.remove();
						// Runs on this queue's single service thread, so its publications are
						// handled one at a time in the order they were added. A publication that
						// throws is logged, and the thread goes on with the next one.
						try {
							publication.publish();
						} catch (RuntimeException exception) {
							LogUtility.logError(PublicationQueue.this, exception.getMessage(), exception);
						}
						// Checked once per processed publication, not per add. Only the service
						// thread calls this, so the counter is not locked.
						checkQueueSize();
					}
				} catch (InterruptedException exception) {
					// the thread was interrupted while waiting, so it terminates
				}
			}
		};
		return runnable;
	}

	/**
	 * Creates the thread name for the receiver
	 * 
	 * @return A valid thread name for the receiver
	 */
	private String createThreadName() {
		int id = getId();
		StringBuffer buffer = new StringBuffer(25);
		buffer.append("MBAF-"); //$NON-NLS-1$
		buffer.append("PublicationQueue-"); //$NON-NLS-1$
		buffer.append(id);
		String threadName = buffer.toString();
		return threadName;
	}

	/**
	 * Returns the identifier of the receiver
	 * 
	 * @return The receiver's identifier
	 */
	private int getId() {
		return id;
	}

	/**
	 * Returns the number of times that the queue has been added to while the queue was above the threshold
	 * 
	 * @return The long queue observation count for the receiver
	 */
	private int getLongQueueObservationCount() {
		return longQueueObservationCount;
	}

	/**
	 * Returns the blocking queue that is used to hold the pending publications
	 * 
	 * @return The receiver's blocking queue
	 */
	private Queue getQueue() {
		return queue;
	}

	/**
	 * Returns the thread that services the receiver
	 * 
	 * @return The receiver's thread
	 */
	private Thread getThread() {
		return thread;
	}

	/**
	 * Returns a value that indicates whether the queue is empty
	 * 
	 * @return true if the queue is empty; false otherwise
	 */
	private boolean isEmpty() {
		Queue queue = getQueue();
		boolean empty = queue.isEmpty();
		return empty;
	}

	/**
	 * Returns a value that indicates whether the thread that processes the publications is started
	 * 
	 * @return true if the receiver is started; false otherwise
	 */
	boolean isStarted() {
		// Read under the lock so the service thread sees the false that stop() writes from another
		// thread.
		synchronized (this) {
			return started;
		}
	}

	/**
	 * Determines whether the 'processing' thread should continue to run
	 * 
	 * @return true if the thread should continue to run; false otherwise
	 */
	private boolean keepRunning() {
		boolean keepRunning = isStarted();
		// After stop() the loop keeps draining until the queue is empty. remove() does not wait
		// while items remain, so the pending interrupt does not end the drain early.
		if (keepRunning == false) {
			// if started is false, we continue to run if there are pending publications
			boolean isEmpty = isEmpty();
			keepRunning = !isEmpty;
		}
		return keepRunning;
	}

	/**
	 * Prints the contents of the receiver on the 'toString' buffer
	 * 
	 * @param buffer
	 *            The buffer for the receiver's 'toString'
	 */
	private void printOn(StringBuffer buffer) {
		int id = getId();
		boolean started = isStarted();
		Thread thread = getThread();
		buffer.append(", id="); //$NON-NLS-1$
		buffer.append(id);
		buffer.append(", started="); //$NON-NLS-1$
		buffer.append(started);
		buffer.append(", thread="); //$NON-NLS-1$
		buffer.append(thread);
	}

	/**
	 * Publishes the specified publication to the queue, and, then, notifies any threads that are waiting for queue
	 * elements
	 * 
	 * @param publication
	 *            The publication to be added to the queue
	 */
	void publish(IPublication publication) {
		Queue queue = getQueue();
		// Accepted whether or not the queue is started. Items added before start() or after stop()
		// wait until the next start().
		queue.add(publication);
	}

	/**
	 * Sets the receiver's identifier
	 * 
	 * @param queueId
	 *            The identifier for the queue
	 */
	private void setId(int queueId) {
		this.id = queueId;
	}

	/**
	 * Sets the number of times that the queue has been added to while the queue was above the threshold
	 * 
	 * @param longQueueCount
	 *            The long queue observation count for the receiver
	 */
	private void setLongQueueObservationCount(int longQueueCount) {
		this.longQueueObservationCount = longQueueCount;
	}

	/**
	 * Sets the blocking queue that is used to store pending publications
	 * 
	 * @param newQueue
	 *            The queue for the receiver
	 */
	private void setQueue(Queue newQueue) {
		this.queue = newQueue;
	}

	/**
	 * Sets a value that indicates whether the thread that processes pending publications has been started
	 * 
	 * @param state
	 *            A value that indicates whether the receiver has been started
	 */
	private void setStarted(boolean state) {
		this.started = state;
	}

	/**
	 * Sets the thread that processes the publications
	 * 
	 * @param threadToUse
	 *            The receiver's thread
	 */
	private void setThread(Thread threadToUse) {
		this.thread = threadToUse;
	}

	/**
	 * Starts the receiver using the specified thread priority
	 * 
	 * @param threadPriority
	 *            The priority to use for the thread that processes the pending publications
	 */
	void start(int threadPriority) {
		boolean started = false;
		synchronized (this) {
			started = isStarted();
			if (started) {
				// if we're already started, there's nothing more to do
				return;
			}
			// Set before the thread exists and inside the same lock, so two concurrent start()
			// calls create only one thread.
			setStarted(true);
			// The new thread's first isStarted() waits for this lock and then sees true.
			startThread(threadPriority);
		}
	}

	/**
	 * Starts the thread associated with the receiver using the specified thread priority
	 * 
	 * @param threadPriority
	 *            The priority to use for the receiver's thread
	 */
	private void startThread(int threadPriority) {
		Runnable runnable = createRunnable();
		String threadName = createThreadName();
		Thread threadToUse = new Thread(runnable, threadName);
		setThread(threadToUse);
		threadToUse.setPriority(threadPriority);
		threadToUse.start();
	}

	/**
	 * Stops the receiver's thread; this method does not return until the receiver's thread has terminated, or, until
	 * the thread receives an <code>InterruptedException</code>.
	 */
	void stop() {
		boolean started = false;
		synchronized (this) {
			started = isStarted();
			if (!started) {
				// if we're already stopped, there's nothing more to do
				return;
			}
			// Cleared under the lock. The service thread then drains what is left and exits.
			setStarted(false);
		}
		// wait outside the lock, since the service thread needs it to check isStarted()
		waitForThreadTermination();
	}

	/**
	 * Returns a 'printable' string for the receiver
	 * 
	 * @return The receiver, as a string
	 */
	public String toString() {
		// let Object compute its own stuff
		String objectString = super.toString();
		StringBuffer buffer = new StringBuffer(75);
		buffer.append(objectString);
		// then we can set up how we want to be printed
		printOn(buffer);
		String toStringValue = buffer.toString();
		return toStringValue;
	}

	/**
	 * Waits for the thread associated with the receiver to terminate
	 */
	private void waitForThreadTermination() {
		Thread threadToUse = getThread();
		// Wakes the thread if it is blocked in remove() on an empty queue. If it is busy, it
		// finishes the drain first.
		threadToUse.interrupt();
		try {
			// Waits for the drain to finish. An interrupt of the caller ends the wait early, and
			// stop() then returns while the service thread may still be running.
			threadToUse.join();
		} catch (InterruptedException exception) {
			// stop waiting if the calling thread is interrupted, and keep the interrupt for it
			Thread.currentThread().interrupt();
		}
	}
}
