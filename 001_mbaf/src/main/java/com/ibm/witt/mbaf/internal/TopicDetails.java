package com.ibm.witt.mbaf.internal;

import com.ibm.witt.mbaf.service.ITopicDetails;

/** The implementation of ITopicDetails
 */
public class TopicDetails implements ITopicDetails 
{
   
    // ignore values, used with constructor calls without all params
    private static final int IGNORE_COUNT = -1;
    /**
     * Each IGNORE value marks a field as "not supplied". toString leaves out count, qos and retain
     * when they hold -1.
     */
    private static final String IGNORE_DATA_TYPE = null;
    private static final String IGNORE_DATA_DESCRIPTION = null;
    private static final byte[] IGNORE_MESSAGE = null;
    private static final int IGNORE_QUALITY_OF_SERVICE = -1;
    private static final int IGNORE_RETAIN = -1;
    private static final String IGNORE_TOPIC = null;
    
    /**
     * The statistic count-of-seen i.e. how many times a msg with this id has been in/out.
     * 
     */
    private long count;
    
    private String dataDescription;
    
    private String dataType;
    
    private String id;
    
    private byte[] message;

    private int qualityOfService;

    private int retain;
    
    private long timeStamp;

    private String topic;
    
    /**
     * Constructs an instance with an id
     * 
     * @param id a String.
     */
    public TopicDetails(String id) {
        // Only this constructor uses IGNORE_COUNT, so the count starts at -1 and is left out of
        // toString. The other public constructors start the count at 1.
        this(id, IGNORE_TOPIC, IGNORE_MESSAGE, IGNORE_DATA_DESCRIPTION, IGNORE_DATA_TYPE,
            IGNORE_QUALITY_OF_SERVICE, IGNORE_RETAIN, IGNORE_COUNT,
            0);
    }

    /**
     * Constructs an instance with an id and a topic.
     * 
     * @param id a String
     * @param topic a String
     */
    public TopicDetails(String id, String topic )
    {
        this( id, topic, IGNORE_MESSAGE, IGNORE_DATA_DESCRIPTION, IGNORE_DATA_TYPE,
            IGNORE_QUALITY_OF_SERVICE, IGNORE_RETAIN, 1, 0 );
    }

    /**
     * Constructs an instance with a wealth of properties.
     * 
     * @param id a String
     * @param topic a String
     * @param message a byte[]
     * @param dataDescription a String
     * @param qualityOfService an int
     * @param dataType a String
     * @param retain an int
     */
    public TopicDetails( String id, String topic, 
        byte[] message, String dataDescription, String dataType,
        int qualityOfService, int retain ) 
    {
        // The public parameter order (dataDescription, dataType) matches the private constructor.
        // The count starts at 1 and the timeStamp at 0.
        this( id, topic, message, dataDescription, dataType, qualityOfService, retain, 1, 0 );
    }

    /**
     * Constructs an instance with a wealth of properties.
     * 
     * @param id a String
     * @param topic a String
     * @param message a byte[]
     * @param dataDescription a String
     * @param qualityOfService an int
     * @param dataType a String
     * @param retain an int
     * @param count a long 
     * @param timeStamp a long.
     */
    private TopicDetails( String id, String topic, 
        byte[] message, String dataDescription, String dataType,
        int qualityOfService, int retain, int count, long timeStamp )
    {
        // The timeStamp stays 0 until updateTimeStamp or setTimeStamp is called.
        setId(id);    
        setTopic(topic);
        setMessage(message);
        setDataType(dataType);
        setDataDescription( dataDescription );
        setQualityOfService( qualityOfService );
        setRetain( retain );
        setCount( count );
        setTimeStamp( timeStamp );
    }
    
    /**
     * Constructs an instance with an id , topic and qos.
     * 
     * @param id a String
     * @param topic a String
     * @param qualityOfService an int
     */
    public TopicDetails( String id, String topic, int qualityOfService ) 
    {
        this( id, topic, IGNORE_MESSAGE, 
            IGNORE_DATA_DESCRIPTION, IGNORE_DATA_TYPE,
            qualityOfService, IGNORE_RETAIN, 1, 0);
    }

   /*
    * (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
    public boolean equals(Object object)
    {
        boolean result;
        // go with the super first
        result = super.equals(object);
        
        // Identity is checked first. Otherwise any ITopicDetails implementation can be equal, not
        // only TopicDetails. A null argument gives false.
        if (result == false)
        {
            if (object instanceof ITopicDetails)
            {
                result = equalsTopicDetails( (ITopicDetails)object );
            }
        }
        
        return result;
    }

    /**
     * Compares the id (and topic if set) for equality.
     * 
     * @param topicDetails a ITopicDetails.
     * @return  boolean.
     */
    private boolean equalsTopicDetails(ITopicDetails topicDetails) 
    {
        boolean result;
        String otherId = topicDetails.getId();        
        String thisId = this.getId();

        // This throws NullPointerException if this instance's id is null.
        result = thisId.equals( otherId );
        if ( result == true )
        {
            String otherTopic = topicDetails.getTopic();
            String thisTopic = this.getTopic();

            // Topics are compared only when both are set. An instance with a null topic equals
            // every instance with the same id, whatever its topic.
            if ( ( otherTopic != null ) && ( thisTopic != null ) )
            {
                result = thisTopic.equals( otherTopic );
            }
        }
        return result;
    }

    public long getCount() 
    {
        return count;
    }

    public String getDataDescription() 
    {
        return dataDescription;
    }

    public String getDataType() 
    {
        return dataType;
    }

    public String getId() 
    {
        return id;
    }

    public byte[] getMessage() 
    {
        // This returns the stored array itself, so changes made by the caller are visible here.
        return message;
    }

    public int getQualityOfService() 
    {
        return qualityOfService;
    }

    public int getRetain() 
    {
        return retain;
    }

    /**
     * @return long.
     */
    public long getTimeStamp() 
    {
        return this.timeStamp;
    }

    public String getTopic() 
    {
        return topic;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        String id = getId();
        // Only the id is hashed, which stays consistent with equals because topics never affect
        // the hash. A null id throws NullPointerException.
        int hashCode = id.hashCode();
        return hashCode;
    }

    /**
     * Increments the count.
     */
    protected void incrementCount() 
    {
        // For an id-only instance the count goes from -1 to 0, and 0 is then shown by toString.
        // Other instances go from 1 to 2.
        long count = getCount();
        count++;
        setCount( count );
    }

    /**
     * @param count
     */
    public void setCount(long count) {
        this.count = count;
    }

    /**
     * @param dataDescription
     */
    protected void setDataDescription(String dataDescription) {
        this.dataDescription = dataDescription;
    }

    /**
     * @param dataType
     */
    protected void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * @param id
     */
    private void setId(String id) 
    {
        this.id = id;
    }

    /**
     * @param message
     */
    protected void setMessage(byte[] message) 
    {
        // The array reference is kept as given, not copied.
        this.message = message;
    }

    /**
     * @param qualityOfService
     */
    protected void setQualityOfService(int qualityOfService) 
    {
        this.qualityOfService = qualityOfService;
    }

    /**
     * @param retain
     */
    private void setRetain(int retain) 
    {
        this.retain = retain;
    }

    /**
     * @param timeStamp
     */
    public void setTimeStamp(long timeStamp) 
    {
        this.timeStamp = timeStamp;
    }

    /**
     * @param topic
     */
    private void setTopic(String topic) 
    {
        this.topic = topic;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        String result;
        String superString = super.toString();
        String id = getId();
        String topic = getTopic();
        long count = getCount();
        int qualityOfService = getQualityOfService();
        int retain = getRetain();
        int capacity;
        StringBuffer buffer;

        // calculate size
        capacity = superString.length() + 75;
        buffer = new StringBuffer( capacity );

        buffer.append( superString );
        // add the id
        buffer.append( ", id=" );
        buffer.append( id );
        // add the topic
        if ( topic != null )
        {
            buffer.append( ", topic=" );
            buffer.append( topic );
        }

        // The long count is compared with the int -1 widened to -1L.
        if ( count != IGNORE_COUNT )
        {
            buffer.append( ", count=" );
            buffer.append( count );
        }
        if ( qualityOfService != IGNORE_QUALITY_OF_SERVICE )
        {
            buffer.append( ", qos=" );
            buffer.append( qualityOfService );
        }
        if ( retain != IGNORE_RETAIN )
        {
            buffer.append( ", retain=" );
            buffer.append( retain );
        }
        
        result = buffer.toString();
        
        return result;
    }

    /**
     * Updates the timeStamp to the current system time.
     */
    protected void updateTimeStamp() 
    {
        // The value is milliseconds since the epoch.
        long now = System.currentTimeMillis();
        setTimeStamp( now );
    }

}
