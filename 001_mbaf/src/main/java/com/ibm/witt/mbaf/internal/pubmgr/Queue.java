package com.ibm.witt.mbaf.internal.pubmgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the blocking queue that is used to store pending publications
 */
class Queue {
	/**
	 * The pending publications
	 */
	private List items;

	/**
	 * Constructs an instance of the receiver with the specified number of places
	 * 
	 * @param places
	 *            The initial capacity of the queue
	 */
	Queue(int places) {
		super();
		// places is only the initial capacity, so add never blocks and the list grows as needed.
		setItems(new ArrayList(places));
	}

	/**
	 * Adds the specified object to the queue
	 * 
	 * @param item
	 *            The object to be added to the queue
	 */
	void add(Object item) {
		synchronized (this) {
			items.add(item);
			// Wakes every thread blocked in remove() so it can take the new item.
			notifyAll();
		}
	}

	/**
	 * Returns a value that indicates whether the receiver contains any publications
	 * 
	 * @return true if the receiver is empty; false otherwise
	 */
	boolean isEmpty() {
		boolean empty = items.isEmpty();
		return empty;
	}

	/**
	 * Removes the first element of the queue
	 * 
	 * @return The object at the head of the queue
	 * @exception InterruptedException
	 *                If the queue was empty, and, while waiting for another thread to populate the queue, the thread
	 *                received an <code>InterruptedException</code>
	 */
	Object remove() throws InterruptedException {
		synchronized (this) {
			Object item = null;
			waitUntilNotEmpty();
			// Head at index 0 gives first-in, first-out order. ArrayList shifts the remaining
			// elements down on each removal.
			item = items.get(0);
			items.remove(0);
			return item;
		}
	}

	/**
	 * Sets the contents of the receiver
	 * 
	 * @param list
	 *            The new list of objects
	 */
	private void setItems(List list) {
		this.items = list;
	}

	/**
	 * Returns the number of elements in the receiver
	 * 
	 * @return The number of elements in the receiver
	 */
	int size() {
		int size = items.size();
		return size;
	}

	/**
	 * Waits until the queue is no longer empty
	 * 
	 * @exception InterruptedException
	 *                If the queue was empty, and, while waiting for another thread to populate the queue, the thread
	 *                received an <code>InterruptedException</code>
	 */
	private void waitUntilNotEmpty() throws InterruptedException {
		// A loop rather than an if, because another remover may take the item first. The caller
		// must hold this monitor, since wait() requires it.
		while (isEmpty()) {
			wait();
		}
	}
}
