package com.ibm.witt.mbaf.internal.marshall;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.witt.mbaf.internal.nls.MessageFormatter;
import com.ibm.witt.mbaf.internal.nls.Messages;

/**
 * Provides for the marshalling and demarshalling of object to short references.
 * The references index a fixed size pool that is reused circularly.
 * 
 */
public class ObjectReferenceMarshal {

    // Key for the pool fill time message.
    private static final String POOL_FILL_TIME_KEY = "ObjectReferenceMarshal.PoolFillTime"; //$NON-NLS-1$

    // The zero reference.
    private static final short ZERO = 0;

    // The null reference.
    private static final short NULL_REFERENCE = -1;

    // The next reference.
    private short nextReference;

    // The pool of objects that have been marshalled using the object to short reference
    // method.
    private Object[] pool;

    // The time at which the pool started to be filled.
    private long startTime;

    /**
     * Creates a new ObjectReferenceMarshal with a pool of the specified size.
     * 
     * @param size the size of the object pool
     */
    public ObjectReferenceMarshal(short size) {
        super();
        Object[] pool = createPool(size);
        setPool(pool);

        short nextReference = ZERO;
        setNextReference(nextReference);
    }

    /**
     * Records the start time when the pool starts to be filled and logs the fill
     * duration once the last slot is reached. Called from within intern() while locked.
     * 
     */
    private void checkTime() {
        short reference = getNextReference();
        if (reference == ZERO) {
            long startTime = now();
            setStartTime(startTime);
        }else {
	        Object[] pool = getPool();
	        int size = pool.length;
	        if (reference < (size - 1)) {
	            return;
	        }
	
	        long startTime = getStartTime();
	        long endTime = now();
	        long duration = (endTime - startTime);

	        String format = Messages.getString(POOL_FILL_TIME_KEY);
	        Object[] args = new Object[] { new Integer(size), new Long(duration) };
	        String message = MessageFormatter.format(format, args);
	        LogUtility.logDebug(this, message);
        }
    }

	/**
	 * Creates a new pool with the specified size.
	 * 
	 * @param size the size of the pool
	 * 
	 * @return a new pool
	 */
    private Object[] createPool(short size) {
        Object[] pool = new Object[size];
        return pool;
    }

    /**
     * Returns the object that was mapped to the specified reference.
     * 
     * @param reference the reference
     * 
     * @return the object mapped to the reference, if <code>reference</code> is
     *         NULL_REFERENCE or not in the pool, <b>null</b> is returned
     */
    public Object dereference(short reference) {
        Object object = get(reference);
        return object;
    }

    /**
     * Returns the object that was mapped to the specified reference.
     * 
     * @param reference the reference
     * 
     * @return the object mapped to the reference, if <code>reference</code> is
     *         NULL_REFERENCE or not in the pool, <b>null</b> is returned
     */
    private Object get(short reference) {
        Object[] pool = getPool();
        int size = pool.length;
        boolean inrange = ((reference >= ZERO) && reference < size);
        Object object = inrange ? pool[reference] : null;
        return object;
    }

    /**
     * Returns the next reference.
     * 
     * @return the next reference number
     */
    private short getNextReference() {
        short nextReference = this.nextReference;
        return nextReference;
    }

    /**
     * Returns the pool.
     * 
     * @return the pool
     */
    private Object[] getPool() {
        Object[] pool = this.pool;
        return pool;
    }

    /**
     * Returns the start time.
     * 
     * @return the start time
     */
    private long getStartTime() {
        long time = this.startTime;
        return time;
    }

    /**
     * Increments the next reference, wrapping around to zero at the end of the pool.
     */
    private void incrementNextReference() {
        short nextReference = getNextReference();
        int next = (nextReference + 1);
        short reference = ((next < pool.length) ? (short) next : ZERO);
        setNextReference(reference);
    }

    /**
     * Marshalls the specified object to a smaller, less expensive, serializable
     * object or reference. This object does so by interning the object into a
     * pool from which it returns an index to the caller for the object in the
     * pool. A consumer of this object to short reference method can use the
     * reference to retrieve the actual object using the dereference() method.
     * 
     * @param object the object to marshal
     * @return the reference
     */
    public short intern(Object object) {
        short reference = NULL_REFERENCE;
        synchronized (this) {
            reference = put(object);
            checkTime();
            incrementNextReference();
        }
        return reference;
    }

    /**
     * Returns the current time.
     * 
     * @return the current time
     */
    private long now() {
        long now = System.currentTimeMillis();
        return now;
    }

    /**
     * Stores the specified object in the pool at the next reference.
     * 
     * @param object the object to store
     * 
     * @return the reference
     */
    private short put(Object object) {
        short nextReference = getNextReference();
        Object[] pool = getPool();
        pool[nextReference] = object;
        return nextReference;
    }

    /**
     * Sets the next reference.
     * 
     * @param nextReference the next reference
     */
    private void setNextReference(short nextReference) {
        this.nextReference = nextReference;
    }

    /**
     * Sets the pool.
     * 
     * @param pool the pool
     */
    private void setPool(Object[] pool) {
        this.pool = pool;
    }

    /**
     * Sets the start time.
     * 
     * @param startTime the start time
     */
    private void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
