package com.ibm.witt.mbaf.internal;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttNotConnectedException;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttSimpleCallback;
import com.ibm.witt.mbaf.BaseMicroBrokerAgent;
import com.ibm.witt.mbaf.internal.marshall.DereferenceData;
import com.ibm.witt.mbaf.internal.marshall.SecretMarshalAgent;
import com.ibm.witt.mbaf.internal.nls.MessageFormatter;
import com.ibm.witt.mbaf.internal.nls.Messages;
import com.ibm.witt.mbaf.internal.pubmgr.PublicationManager;
import com.ibm.witt.mbaf.internal.pubmgr.Publisher;
import com.ibm.witt.mbaf.internal.pubmgr.interfaces.IPublicationManager;
import com.ibm.witt.mbaf.internal.pubmgr.interfaces.IPublisher;
import com.ibm.witt.mbaf.service.IMicroBrokerAgentManager;
import com.ibm.witt.mbaf.service.MicroBrokerQueryService;
import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is used to manage the connection, subscriptions and publications of
 * micro broker agents.
 */
public class MicroBrokerAgentManager implements IMicroBrokerAgentManager
{
	/**
	 * The name of the system property to determine whether or not to clear the session when connecting. 
	 * @see MqttClient#connect(String, boolean, short)
	 */
	private static final String CLEAN_SESSION_PROPERTY = "com.ibm.witt.mbaf.broker.cleanSession";
	
    /**
	 * The name of the system property to set the keep alive interval. 
	 * @see MqttClient#connect(String, boolean, short)
	 */
	private static final String KEEP_ALIVE_INTERVAL_PROPERTY = "com.ibm.witt.mbaf.broker.keepAliveInterval";
	
	/**
	 * The name of the system property to determine the address of the local broker to connect to.
	 * @see IMqttClient
	 */
	private static final String LOCAL_BROKER_ADDRESS_PROPERTY = "com.ibm.witt.mbaf.broker.local.address";

	/**
	 * The name of the system property to determine whether or not to connect to a local 
	 * or remote broker.
	 * @see IMqttClient
	 */
	private static final String IS_LOCAL_BROKER_PROPERTY = "com.ibm.witt.mbaf.broker.local";

	/**
	 * The name of the system property to set the quality of service (QOS) for local subscriptions.
	 * @see MqttClient#subscribe(String[], int[])
	 */
	private static final String LOCAL_SUBSCRIPTION_QOS_PROPERTY = "com.ibm.witt.mbaf.qos.sub.local";

	/**
	 * The name of the system property for the quality of service (QOS) for publications. 
	 * @see IMqttClient
	 */
	private static final String PUBLICATION_QOS_PROPERTY = "com.ibm.witt.mbaf.qos.pub";
	
	/**
	 * The name of the system property to determine if the Micro Broker Query Manager is running or not. 
	 * This parameter specifies whether agent subscriptions and publications should be tracked or not.
	 * @see #setMicroBrokerQueryService(MicroBrokerQueryService)
	 */
	private static final String QUERY_MANAGER_STATUS_PROPERTY = "com.ibm.witt.mbaf.querymgr.status";

	/**
	 * The name of the system property to set the reconnection interval in milliseconds. 
	 * The reconnect property specifies how long to wait between attempts to reconnect
	 * when the connection to the broker is lost.
	 */
	private static final String RECONNECT_INTERVAL_PROPERTY = "com.ibm.witt.mbaf.reconnect.interval";

	/**
	 * The name of the system property to determine the address of the remote broker connect to.
	 * @see IMqttClient
	 */
	private static final String REMOTE_BROKER_ADDRESS_PROPERTY = "com.ibm.witt.mbaf.broker.remote.address";
    
    /**
	 * The name of the system property to determine the port of the remote broker. 
	 * @see IMqttClient
     */
	private static final String REMOTE_BROKER_PORT_PROPERTY = "com.ibm.witt.mbaf.broker.remote.port";
    
    /**
	 * The name of the system property to set the quality of service (QOS) for remote subscriptions.
	 * @see MqttClient#subscribe(String[], int[])
     */
	private static final String REMOTE_SUBSCRIPTION_QOS_PROPERTY = "com.ibm.witt.mbaf.qos.sub.remote";
    
    /**
	 * The name of the system property to set the retry interval.
	 * The periodicity with which retries will be attempted (in seconds).
     * If the value is less than {@link #DEFAULT_RETRY_INTERVAL} a warning message will be logged.
	 * @see IMqttClient
     */
	private static final String RETRY_INTERVAL_PROPERTY= "com.ibm.witt.mbaf.broker.retryInterval";

    /**
     * The default for the clean session property. 
     */		
	private static final String DEFAULT_CLEAN_SESSION= "false";

    /**
     * The default for the local broker flag. 
     */	
	private static final String DEFAULT_IS_LOCAL_BROKER= "true";
    
    /**
     * The default for the keep alive interval property (in seconds). 
     */
    private static final short DEFAULT_KEEP_ALIVE_INTERVAL= 30;
	
	/**
	 * The default address of the local broker to connect to.
	 */
	private static final String DEFAULT_LOCAL_BROKER_ADDRESS= "MicroBroker";
	
	/**
	 * The default quality of service (QOS) for local subscriptions. 
	 * It can be overridden using the {@link #LOCAL_SUBSCRIPTION_QOS_PROPERTY} system property.
	 * @see MqttClient#subscribe(String[], int[])
	 */
	private static final int DEFAULT_LOCAL_SUBSCRIPTION_QOS= 0;

    /**
     * The default quality of service (QOS) for publications. 
     */
    private static final int DEFAULT_PUBLICATION_QOS= 0;
	
    /**
     * The default for the queryManagerStatus property.
     */
    private static final String DEFAULT_QUERY_MANAGER_STATUS = "false";
	
	/**
	 * The default reconnection interval in milliseconds.
	 * It can be overridden using the {@link #RECONNECT_INTERVAL_PROPERTY} system property.
	 */
	private static final int DEFAULT_RECONNECT_INTERVAL= 2 * 1000;

    /**
     * The default address of the remote broker to connect to.
     * It can be overridden using the {@value #REMOTE_BROKER_ADDRESS_PROPERTY} system property.
     */
    private static final String DEFAULT_REMOTE_BROKER_ADDRESS= "127.0.0.1";

    /**
     * The default port of the remote broker to connect to.
     * It can be overridden using the {@value #REMOTE_BROKER_PORT_PROPERTY} system property.
     */
    private static final String DEFAULT_REMOTE_BROKER_PORT = "1883";

    /**
     * The default quality of service (QOS) for remote subscriptions.
     * It can be overridden using the {@link #REMOTE_SUBSCRIPTION_QOS_PROPERTY} system property.
     * @see MqttClient#subscribe(String[], int[])
     */
    private static final int DEFAULT_REMOTE_SUBSCRIPTION_QOS= 1;
    
    /**
     * The default for the retry interval in seconds.
     * It can be overridden using the {@link #RETRY_INTERVAL_PROPERTY} system property.
     */
    private static final int DEFAULT_RETRY_INTERVAL= 10;
    
	/**
	 * The key used to lookup the failed to decode message string resource.
	 */ 
	private static final String FAILED_TO_DECODE_MESSAGE_KEY= "MicroBrokerAgentManager.FailedToDecodeMessage";

    /**
     * The key used to lookup the failed to publish topic message string resource.
     */ 
    private static final String FAILED_TO_PUBLISH_TOPIC_KEY= "MicroBrokerAgentManager.FailedToPublishTopic";

	/**
	 * The key used to lookup the failed to reconnect to the 
	 * micro broker string resource.
	 */ 
	private static final String FAILED_TO_RECONNECT_TO_THE_MICROBROKER_KEY= "MicroBrokerAgentManager.FailedToReconnectToTheMicroBroker";

	/**
	 * The key used to lookup the failed to subscribe to topics message string resource.
	 */
	private static final String FAILED_TO_SUBSCRIBE_TO_TOPICS_KEY= "MicroBrokerAgentManager.FailedToSubscribeToTopics";

    /**
     * The key used to lookup the failed to unsubscribe to topics message string resource.
     */
    private static final String FAILED_TO_UNSUBSCRIBE_TO_TOPICS_KEY= "MicroBrokerAgentManager.FailedToUnsubscribeToTopics";
    
    /**
     * The key used to lookup the warning message string resource if the retry
     * interval configured is less than the minimum.
     */
    private static final String MINIMUM_RETRY_INTERVAL_WARNING_KEY= "MicroBrokerAgentManager.MinimumRetryIntervalWarning";

    /**
	 * The key used to lookup the exception while starting message string resource.
	 */ 
	private static final String MQTT_EXCEPTION_WHILE_STARTING_KEY= "MicroBrokerAgentManager.MqttExceptionWhileStarting";

	/**
	 * The key used to lookup the raw bytes message string resource.
	 */ 
	private static final String RAW_BYTES_KEY= "MicroBrokerAgentManager.RawBytes";

	/**
	 * The key used to lookup the sleeping thread was interrupted message string resource.
	 */ 
	private static final String SLEEPING_THREAD_WAS_INTERRUPTED_KEY= "MicroBrokerAgentManager.SleepingThreadWasInterrupted";

	/**
	 * The key used to lookup the thread join interrupted message string resource.
	 */ 
	private static final String THREAD_JOIN_INTERRUPTED_KEY= "MicroBrokerAgentManager.ThreadJoinInterrupted";

    /**
     * The key used to lookup the no handler set exception string resource.
     */ 
    private static final String UNHANDLED_TOPIC_KEY= "MicroBrokerAgentManager.UnhandledTopicKey";
	
	private static final boolean CLEAN_SESSION;
	
	private static final boolean IS_LOCAL_BROKER;
	
	private static final short KEEP_ALIVE_INTERVAL;
	
	private static final String LOCAL_BROKER_ADDRESS;
	
	private static final int LOCAL_SUBSCRIPTION_QOS;
	
    private static final int PUBLICATION_QOS;
    
	private static final long RECONNECT_INTERVAL;
	
	private static final String REMOTE_BROKER_ADDRESS;
    
    private static final String REMOTE_BROKER_PORT;
    
	private static final int REMOTE_SUBSCRIPTION_QOS;
    
    private static final int RETRY_INTERVAL;
    
    /**
	 * The integer wrapper used for QOS at least once subscriptions.
	 */
    private static final Integer QOS_AT_LEAST_ONCE_WRAPPER;
    
    /**
	 * The integer wrapper used for QOS at most once subscriptions.
	 */
    private static final Integer QOS_AT_MOST_ONCE_WRAPPER;
    
    /**
	 * The integer wrapper used for QOS only once subscriptions.
	 */
    private static final Integer QOS_ONLY_ONCE_WRAPPER;
    
    /**
     * The maximum client ID length.
     */
    private static final int MAX_ID_LENGTH = 11;
	
    private static final int NO_QOS_VALUE= -1;

    private static IPublicationManager PUBLICATION_MANAGER;
    	
    /**
     * The size of the output stream used to hold the publication byte array
     * for the int primitive type.
     */
    public static final int PUBLISH_INT_OUTPUT_STREAM_SIZE = 14;

    /**
     * The size of the output stream used to hold the publication byte array
     * for the long primitive type.
     */
    public static final int PUBLISH_LONG_OUTPUT_STREAM_SIZE = 22;
    
	private static MicroBrokerQueryService QUERY_MANAGER;

    private static StartupManager STARTUP_MANAGER;
    
    /**
     * The topic prefix for internal system topics.
     */
    private static final String SYSTEM_TOPIC= "$SYS";
    
    public static String createAgentId(Object object) {
    	Class type = object.getClass();
		String id = type.getName();

		int index = id.lastIndexOf('.');
		if (index != -1) {
			id = id.substring(index+1);
		}
		
		index = id.lastIndexOf("Agent");
		if (index > 0) {
			id = id.substring(0, index);
		}

		int length = id.length();
		if (id.charAt(length-1) == '_') {
			id = id.substring(0, length-1);
		}
		
		if (length > MAX_ID_LENGTH) {
			id = id.substring(0, MAX_ID_LENGTH);
		}
    	
    	return id;
    }
    
	/**
	 * Return the micro broker query service or null if it does not exist.
	 * @return the query service or null.
	 */
    public static MicroBrokerQueryService getMicroBrokerQueryService() {
    	return QUERY_MANAGER;
    }

	private static IPublicationManager getPublicationManager() {
		synchronized (BaseMicroBrokerAgent.class) {
			if (PUBLICATION_MANAGER == null) {
				PUBLICATION_MANAGER = new PublicationManager();
				PUBLICATION_MANAGER.start();
			}
		}		
		return PUBLICATION_MANAGER;
	}
    
    private static StartupManager getStartupManager() {
    	synchronized (BaseMicroBrokerAgent.class) {
    		if (STARTUP_MANAGER == null) {
    			STARTUP_MANAGER = new StartupManager();
    			STARTUP_MANAGER.start();
    		}
    	}		
    	return STARTUP_MANAGER;
    }
    
    /**
     * Determine if we're currently using the query manager or not.
     * @return true if a query service is set and the query manager status property is enabled.
     */
    public static boolean isUsingQueryManager() {
    	MicroBrokerQueryService queryManager = getMicroBrokerQueryService();
    	boolean queryManagerStatus = queryManager != null;
    	if (queryManagerStatus) {
			Boolean status = Boolean.valueOf(System.getProperty(QUERY_MANAGER_STATUS_PROPERTY, DEFAULT_QUERY_MANAGER_STATUS));
			queryManagerStatus = status.booleanValue();
    	}
    	return queryManagerStatus;
    }
    
    private static void logProperties() {
        final String id= "MBAF";
        boolean queryManagerStatus = isUsingQueryManager();

        LogUtility.logDebug(id, new StringBuffer(CLEAN_SESSION_PROPERTY).append('=').append(CLEAN_SESSION).toString());
        LogUtility.logDebug(id, new StringBuffer(KEEP_ALIVE_INTERVAL_PROPERTY).append('=').append(KEEP_ALIVE_INTERVAL).toString());
        LogUtility.logDebug(id, new StringBuffer(LOCAL_BROKER_ADDRESS_PROPERTY).append('=').append(LOCAL_BROKER_ADDRESS).toString());
        LogUtility.logDebug(id, new StringBuffer(IS_LOCAL_BROKER_PROPERTY).append('=').append(IS_LOCAL_BROKER).toString());
        LogUtility.logDebug(id, new StringBuffer(LOCAL_SUBSCRIPTION_QOS_PROPERTY).append('=').append(LOCAL_SUBSCRIPTION_QOS).toString());
        LogUtility.logDebug(id, new StringBuffer(PUBLICATION_QOS_PROPERTY).append('=').append(PUBLICATION_QOS).toString());
        LogUtility.logDebug(id, new StringBuffer(QUERY_MANAGER_STATUS_PROPERTY).append('=').append(queryManagerStatus).toString());
        LogUtility.logDebug(id, new StringBuffer(RECONNECT_INTERVAL_PROPERTY).append('=').append(RECONNECT_INTERVAL).toString());
        LogUtility.logDebug(id, new StringBuffer(REMOTE_BROKER_ADDRESS_PROPERTY).append('=').append(REMOTE_BROKER_ADDRESS).toString());
        LogUtility.logDebug(id, new StringBuffer(REMOTE_BROKER_PORT_PROPERTY).append('=').append(REMOTE_BROKER_PORT).toString());
        LogUtility.logDebug(id, new StringBuffer(REMOTE_SUBSCRIPTION_QOS_PROPERTY).append('=').append(REMOTE_SUBSCRIPTION_QOS).toString());
        LogUtility.logDebug(id, new StringBuffer(RETRY_INTERVAL_PROPERTY).append('=').append(RETRY_INTERVAL).toString());
    }
    
    /**
	 * Set or clear the micro broker query service.
	 * @param queryManager
	 */
    public static void setMicroBrokerQueryService(MicroBrokerQueryService queryManager) {
    	QUERY_MANAGER = queryManager;
    }
    
	public static void stopPublicationManager() {
		synchronized (BaseMicroBrokerAgent.class) {
			if (PUBLICATION_MANAGER == null) {
				return;
			}
			PUBLICATION_MANAGER.stop();
			PUBLICATION_MANAGER = null;
		}
	}
	
	public static void stopStartupManager() {
		synchronized (BaseMicroBrokerAgent.class) {
			if (STARTUP_MANAGER == null) {
				return;
			}
			STARTUP_MANAGER.stop();
			STARTUP_MANAGER = null;
		}
	}

	static {     
        CLEAN_SESSION= 
                Boolean.valueOf(System.getProperty(CLEAN_SESSION_PROPERTY, DEFAULT_CLEAN_SESSION)).booleanValue();

        IS_LOCAL_BROKER= 
        	Boolean.valueOf(System.getProperty(IS_LOCAL_BROKER_PROPERTY, DEFAULT_IS_LOCAL_BROKER)).booleanValue();

        KEEP_ALIVE_INTERVAL= Integer.getInteger(KEEP_ALIVE_INTERVAL_PROPERTY, DEFAULT_KEEP_ALIVE_INTERVAL).shortValue();
        
		LOCAL_BROKER_ADDRESS= System.getProperty(LOCAL_BROKER_ADDRESS_PROPERTY, DEFAULT_LOCAL_BROKER_ADDRESS);
		
		LOCAL_SUBSCRIPTION_QOS = Integer.getInteger(LOCAL_SUBSCRIPTION_QOS_PROPERTY,DEFAULT_LOCAL_SUBSCRIPTION_QOS);

        PUBLICATION_QOS = Integer.getInteger(PUBLICATION_QOS_PROPERTY,DEFAULT_PUBLICATION_QOS);
        
		RECONNECT_INTERVAL= Integer.getInteger(RECONNECT_INTERVAL_PROPERTY, DEFAULT_RECONNECT_INTERVAL).longValue();
		
		REMOTE_BROKER_ADDRESS = System.getProperty(REMOTE_BROKER_ADDRESS_PROPERTY, DEFAULT_REMOTE_BROKER_ADDRESS);
        
        REMOTE_BROKER_PORT = System.getProperty(REMOTE_BROKER_PORT_PROPERTY, DEFAULT_REMOTE_BROKER_PORT);
                
        REMOTE_SUBSCRIPTION_QOS = Integer.getInteger(REMOTE_SUBSCRIPTION_QOS_PROPERTY,DEFAULT_REMOTE_SUBSCRIPTION_QOS);
        
        RETRY_INTERVAL= Integer.getInteger(RETRY_INTERVAL_PROPERTY, DEFAULT_RETRY_INTERVAL).intValue();

        //These are those configurable options that are global to the MBA Framework, i.e. shared by all
        //agents. They are logged once, when the class is initialized.
        logProperties();

        QOS_AT_LEAST_ONCE_WRAPPER= new Integer(QOS_AT_LEAST_ONCE);
        QOS_AT_MOST_ONCE_WRAPPER= new Integer(QOS_AT_MOST_ONCE);
        QOS_ONLY_ONCE_WRAPPER= new Integer(QOS_ONLY_ONCE);
	}
    
	private String brokerAddress;
    
    private boolean cleanSession;

	private IMqttClient client;

	private boolean connected;

	private String id;

    private short keepAliveInterval;

    private boolean localConnection;
    
    private int localSubscriptionQualityOfService;
    
    private volatile Thread mqttConnectionLostThread;
    
    private IMicroBrokerAgentManager.IPublicationArrivedHandler publicationArrivedHandler;

    private IMicroBrokerAgentManager.IPublicationRequestHandler publicationRequestHandler;

	private byte[] publishArrivedMessage;
	
	private int publishArrivedQualityOfService;
    
    private IPublisher publisher;
    
    private int publishOutputStreamSize;
    
    private int publishQualityOfService;
	
    private long reconnectInterval;
    
    private String remoteBrokerPort;

    private int remoteSubscriptionQualityOfService;
	
    private int retryInterval;
    
	private volatile boolean started;

    private IMicroBrokerAgentManager.IStateHandler stateHandler;
	
	private List subscriptionQualitiesOfService;

	private List subscriptionTopics;

	private volatile Thread waitingUntilConnectedThread;
	
	private final Object connectLock= new Object();
	
	private final Object publishArrivedLock= new Object();
	
	private final Object publisherLock= new Object();
    
    private final Object startLock= new Object();

	/**
	 * Create an agent manager using the specified client ID.
	 * @param id A client id for this agent.
	 */
	public MicroBrokerAgentManager(String id) {
		super();
		setId(id);
		setSubscriptionTopics(new ArrayList(25));
		setSubscriptionQualitiesOfService(new ArrayList(25));
        setPublishArrivedQualityOfService(NO_QOS_VALUE); //NO_QOS_VALUE invalidates the qos value
        initialize();
	}
	
	private void addPublishedTopicToMicroBrokerQueryService(String topic, byte[] bytes, int qualityOfService, boolean isRetained) {
		if (!isUsingQueryManager()) {
			return;
		}
		MicroBrokerQueryService manager = getMicroBrokerQueryService();
		String agentId = getId();
		Object data = decodeMessage(bytes);
		String type = getDataTypeName(bytes);
		manager.addPublishedTopic(agentId, topic, bytes, data, type, qualityOfService, isRetained);
	}
	
	private void addReceivedTopicToMicroBrokerQueryService(String topic, byte[] bytes, Object data, int qualityOfService, boolean isRetained) {
		if (!isUsingQueryManager()) {
			return;
		}
        String type = getDataTypeName(bytes);
		MicroBrokerQueryService manager = getMicroBrokerQueryService();
		String agentId = getId();
		manager.addReceivedTopic(agentId, topic, bytes, data, type, qualityOfService, isRetained);
	}
    
    private void addSubscribedTopicsToMicroBrokerQueryService(String[] topics, int[] qualitiesOfService) {
		if (!isUsingQueryManager()) {
			return;
		}
		MicroBrokerQueryService manager = getMicroBrokerQueryService();
		String agentId = getId();
		manager.addSubscribedTopics(agentId, topics, qualitiesOfService);
    }
	
	private void addSubscriptionTopics(String[] topics, int[] qualitiesOfService) {

		List topicList = getSubscriptionTopics();
		
		synchronized (topicList) {
			List qosList = getSubscriptionQualitiesOfService();

			int length = topics.length;
			for (int i = 0; i < length; i++) {
				String topic = topics[i];

				boolean contains = topicList.contains(topic);
				if (contains) {
					continue;
				}

				topicList.add(topic);

				int qos = qualitiesOfService[i];
				Integer qosV = getQualityOfServiceWrapper(qos);
				qosList.add(qosV);
			}
				
		}
	}

	private IPublisher basicGetPublisher() {
		return publisher;
	}
	
    private void checkRetryInterval(int retryInterval) {
    	if (retryInterval >= DEFAULT_RETRY_INTERVAL) {
    		return;
    	}

    	String pattern= Messages.getString(MINIMUM_RETRY_INTERVAL_WARNING_KEY);
    	Object[] values= new Object[] {new Integer(retryInterval), new Integer(DEFAULT_RETRY_INTERVAL)};
        String message= MessageFormatter.format(pattern, values);
        logWarning(message);
    }

	private void connect()
		throws MqttException {

		IMqttClient client= getClient();
		if (client == null) {
			return;
		}
		
		String clientId= getId();
		boolean cleanSession= isCleanSession();
        short keepAliveInterval= getKeepAliveInterval();
		client.connect(clientId, cleanSession, keepAliveInterval);
		
		setConnected(true);
		
		IMicroBrokerAgentManager.IStateHandler stateHandler= getStateHandler();
		if (stateHandler == null) {
			return;
		}
		
		stateHandler.connected();
	}
	
	private IMqttClient createClient()
		throws MqttException {
		
		String serverSpec= createClientSpec();

		IMqttClient client= new MqttClient(serverSpec);

		MqttSimpleCallback handler= createClientHandler();
		client.registerSimpleHandler(handler);
		
		int retryInterval= getRetryInterval();
		checkRetryInterval(retryInterval);
		client.setRetry(retryInterval);
	
		return client;
	}
	
	private MqttSimpleCallback createClientHandler() {
		
		return new MqttSimpleCallback() {

			public void connectionLost()
				throws Exception {
				
				MicroBrokerAgentManager.this.connectionLost();
			}
			
			public void publishArrived(String topic, byte[] bytes, int qualityOfService, boolean isRetained)
				throws Exception {
				
				MicroBrokerAgentManager.this.publishArrived(topic, bytes, qualityOfService, isRetained);
			}		
		};
	}
	
	private void connectionLost()
		throws Exception {

		Thread currentThread= Thread.currentThread();
		setMqttConnectionLostThread(currentThread);

		setConnected(false);
		
		try {
			IMicroBrokerAgentManager.IStateHandler stateHandler= getStateHandler();
			if (stateHandler != null) {
				stateHandler.disconnected();
			}			
			
			boolean reconnected= handleConnectionLost();
			if (reconnected) {
				return;
			}
			
		} catch (Throwable exception) {
			String message= exception.getMessage();
			logError(message, exception);
		} finally {
			setMqttConnectionLostThread(null);
		}

		String key= FAILED_TO_RECONNECT_TO_THE_MICROBROKER_KEY;
		String errorMessage= Messages.getString(key);
		String fullMessage= MessageFormatter.format(errorMessage, this);
		throw new Exception(fullMessage);
	}
	
	private void publishArrived(String topic, byte[] bytes, int qualityOfService, boolean isRetained)
		throws Exception {
        
    	boolean externalConnection= !isLocalConnection();
    	if (externalConnection) {

    		boolean isDereferenceRequest= topic.equals(SecretMarshalAgent.DEREFERENCE_REQUEST_TOPIC);
    		if (isDereferenceRequest) {
        		return;
    		}
    		
    		boolean isDereferenceResponse= topic.startsWith(SecretMarshalAgent.DEREFERENCE_RESPONSE_TOPIC_PREFIX);
    		if (isDereferenceResponse) {
    	        Object object= decodeMessage(bytes);
    	        DereferenceData response= (DereferenceData)object;
    			topic= response.getTopic();
    			bytes= response.getMessage();
    		} else {
    			MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
    			boolean isReference= manager.isReference(bytes);
    			if (isReference) {
    				String agentId= getId();
    				DereferenceData data= new DereferenceData(agentId, topic, bytes);
    				publishDereferenceRequest(data);
    				return;
    			}
    		}
    	}
    	
		try {
			IMicroBrokerAgentManager.IPublicationArrivedHandler handler= getPublicationArrivedHandler();
			if (handler == null) {
				return;
			}
	        
			handler.handlePrimitivePublishArrived(topic, bytes, qualityOfService, isRetained);
		} catch (Throwable exception) {
			String message= exception.getMessage();
			logError(message, exception);
		}
	}
	
	private void publishDereferenceRequest(DereferenceData data) {
		byte[] dereferenceBytes= null;
		MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
		dereferenceBytes= manager.encode(data);
		primitivePublish(0, SecretMarshalAgent.DEREFERENCE_REQUEST_TOPIC, dereferenceBytes, QOS_AT_MOST_ONCE, false);
	}

	private String createClientSpec() {

		boolean isLocalConnection= isLocalConnection();
		String clientSpec= isLocalConnection ?
			createLocalClientSpec() :
			createRemoteClientSpec();
		
		return clientSpec;
	}
    
    private String createDereferenceResponseTopic() {
    	String agentId= getId();
    	StringBuffer buffer= new StringBuffer(SecretMarshalAgent.DEREFERENCE_RESPONSE_TOPIC_PREFIX);
    	buffer.append('/');
    	buffer.append(agentId);
    	String responseTopic= buffer.toString();
    	return responseTopic;
    }
	
	private String createLocalClientSpec() {

		StringBuffer buffer= new StringBuffer(75);

    	String url= "local://";
		buffer.append(url);
		
		String brokerAddress= getBrokerAddress();
		buffer.append(brokerAddress);

		String specification= buffer.toString();
		return specification;
	}
	
	private IPublisher createPublisher() {
        IPublicationManager service= getPublicationManager();
        IPublisher.IRequestHandler requestHandler= createPublisherRequestHandler();
        IPublisher publisher= new Publisher(requestHandler, service);
        return publisher;
	}
	
	private IPublisher.IRequestHandler createPublisherRequestHandler() {
		
		return new IPublisher.IRequestHandler() {

			public void handlePublicationRequestFailed(String topic, byte[] bytes, int qualityOfService, boolean isRetained, MqttException exception) {
				
				MicroBrokerAgentManager.this.handlePublicationRequestFailed(topic, bytes, qualityOfService, isRetained, exception);
			}

			public void handlePublicationRequestSucceeded(String topic, byte[] bytes, int qualityOfService, boolean isRetained) {
				
				MicroBrokerAgentManager.this.handlePublicationRequestSucceeded(topic, bytes, qualityOfService, isRetained);
			}
		};
	}
	
	private String createRemoteClientSpec() {

		StringBuffer buffer= new StringBuffer(75);

        String url= "tcp://";
		buffer.append(url);
		
		String brokerAddress= getBrokerAddress();
		buffer.append(brokerAddress);

        String brokerPort = getRemoteBrokerPort();
        buffer.append('@');
		buffer.append(brokerPort);
        
		String specification= buffer.toString();
		return specification;
	}
	
    /**
     * Convert the specified bytes into an object. 
     * @param bytes
     * @return the decoded object.
     * @throws ClassNotFoundException
     * @throws StreamCorruptedException
     * @throws IOException
     * @see MicroBrokerSerializationManager#decode(byte[])
     */
	public Object decode(byte[] bytes)
	throws ClassNotFoundException, StreamCorruptedException, IOException {
		MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
		Object object= manager.decode(bytes);	
		return object;
	}

	private Object decodeMessage(byte[] message) {
		Object object = message;
		try {
			object= decode(message);
		} catch (ClassNotFoundException exception) {
			handleFailedToDecodeMessage(message, exception);
		} catch (StreamCorruptedException exception) {
			//do nothing if the object was not encoded. we'll just return the plain bytes
		} catch (IOException exception) {
			handleFailedToDecodeMessage(message, exception);
		}
		return object;
	}
	
	private boolean delay(long waitInterval, long waitInterruptInterval) {

        boolean started= isStarted();
        if (!started) {
            return false;
        }

        long currentTime = System.currentTimeMillis();

        long delay= waitInterruptInterval - currentTime;
        if (delay <= 0) {
        	return false;
        }

        delay= delay < waitInterval ? delay : waitInterval;

        try {
        	Thread.sleep(delay);
        } catch (InterruptedException exception) {
            Thread thread= Thread.currentThread();
            String name= thread.getName();
        	String pattern= Messages.getString(SLEEPING_THREAD_WAS_INTERRUPTED_KEY);
            String message= MessageFormatter.format(pattern, name);
            logDebug(message);
        }
        
		return true;
	}
	
	private void disconnect()
		throws MqttPersistenceException {

		boolean connected= isConnected();
		if (!connected) {
			return;
		}
		
		IMqttClient client= getClient();
		client.disconnect();
		
		setConnected(false);
		
		IMicroBrokerAgentManager.IStateHandler stateHandler= getStateHandler();
		if (stateHandler == null) {
			return;
		}
		
		stateHandler.disconnected();
	}
	
	private String getBrokerAddress() {
		return brokerAddress;
	}

	private IMqttClient getClient() {
		return client;
	}

	private Object getConnectLock() {
		return connectLock;
	}

	private Class getDataType(byte[] bytes) {
        MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();

        Class type;
        try {
            type= manager.getEncodedDataType(bytes);
        } catch (ClassNotFoundException exception) {
            type= byte[].class;
        }

        return type;
    }

	private String getDataTypeName(byte[] bytes) {

    	Class type = getDataType(bytes);
    	
    	String name;
    	if (type == null) {
    		name = null;
    	} else if (type == byte[].class) {
            name= Messages.getString(RAW_BYTES_KEY);
        } else {
            name= type.getName();
        }

        return name;
    }
	
	/**
	 * Return The clean session property to use if one is not specified. 
	 * @return
	 * @see {@link #CLEAN_SESSION_PROPERTY}
	 */
    public final boolean getDefaultIsCleanSession() {
        return CLEAN_SESSION;
    }

	/**
	 * Return The local flag to use if one is not specified.
	 * @return
	 * @see {@link #IS_LOCAL_BROKER_PROPERTY}
	 */
	public final boolean getDefaultIsLocalConnection() {
		return IS_LOCAL_BROKER;
	}
	
    /**
	 * Return the default keep alive interval property in seconds before a ping is sent if one is not
	 * specified. 
	 * @return
	 * @see {@link #KEEP_ALIVE_INTERVAL_PROPERTY}
	 */
	public final short getDefaultKeepAliveInterval() {
    	return KEEP_ALIVE_INTERVAL;
    }
	
	/**
	 * Return the default local broker to use if one is not specified.
	 * @return
	 * @see {@link #LOCAL_BROKER_ADDRESS_PROPERTY}
	 */
	public final String getDefaultLocalBrokerAddress() {
		return LOCAL_BROKER_ADDRESS;
	}

	/**
	 * Return The local subscription QOS to use if one is not specified.
	 * @return
	 */
	public final int getDefaultLocalSubscriptionQualityOfService(){
		return LOCAL_SUBSCRIPTION_QOS;
	}
	
    /**
     * Return the default size (in bytes) to use for the output stream
     * that holds the publication byte array.
     * @return The size (in bytes).
     */
    public final int getDefaultPublishOutputStreamSize() {
        return 1024;
    }
    
	/**
	 * Return The publication QOS to use if one is not specified.
	 * @return
	 */
	public final int getDefaultPublishQualityOfService(){
		return PUBLICATION_QOS;
	}
	
    /**
	 * Return the micro broker reconnect interval to use if one is not specified.
	 * @return The interval in milliseconds.
	 * @see {@link #RECONNECT_INTERVAL_PROPERTY}
	 */
	public final long getDefaultReconnectInterval() {
    	return RECONNECT_INTERVAL;
    }
    
    /**
	 * Return the default remote broker to use if one is not specified.
	 * @return
	 * @see {@link #REMOTE_BROKER_ADDRESS_PROPERTY}
	 */
	public final String getDefaultRemoteBrokerAddress() {
		return REMOTE_BROKER_ADDRESS;
	}
    
    /**
	 * Return the default remote broker port to use if one is not specified.
	 * @return
	 * @see {@link #REMOTE_BROKER_PORT_PROPERTY}
	 */
	public final String getDefaultRemoteBrokerPort() {
        return REMOTE_BROKER_PORT;
	}

    /**
	 * Return The remote subscription QOS to use if one is not specified.
	 * @return
	 */
	public final int getDefaultRemoteSubscriptionQualityOfService(){
		return REMOTE_SUBSCRIPTION_QOS;
	}
    
    /**
	 * Return the micro broker retry interval to use if one is not specified.
	 * @return The interval in seconds.
	 * @see {@link #RETRY_INTERVAL_PROPERTY}
	 */
    public final int getDefaultRetryInterval(){
    	return RETRY_INTERVAL;
    }
	
	/**
	 * Return the default subscription qualities of service for the specified topics,
	 * depending on whether the connection is local or remote.
	 * @see {@value #LOCAL_SUBSCRIPTION_QOS_PROPERTY}
	 * and {@value #REMOTE_SUBSCRIPTION_QOS_PROPERTY}
	 * for this property's default value.
	 * @see #isLocalConnection()
	 * @param topics
	 * @return one quality of service per topic.
	 */
	public final int[] getDefaultSubscriptionQualitiesOfService(String[] topics) {

		int length = topics.length;
		int[] qualities = new int[length];
		
		boolean isLocalConnection= isLocalConnection();
		int quality = isLocalConnection ?
				getLocalSubscriptionQualityOfService() :
				getRemoteSubscriptionQualityOfService();
				
		Arrays.fill(qualities, quality);
	
		return qualities;
	}

	/**
	 * Return the agent's id.
	 * @return
	 * @see #MicroBrokerAgentManager(String)
	 */
	public String getId() {
		return id;
	}

    private short getKeepAliveInterval() {
        return keepAliveInterval;
    }

	/**
	 * Return the local subscription quality of service (QOS).
	 * @return
	 */
	private int getLocalSubscriptionQualityOfService(){
		return localSubscriptionQualityOfService;
	}

    private Thread getMqttConnectionLostThread() {
        return mqttConnectionLostThread;
    }

    private IMicroBrokerAgentManager.IPublicationArrivedHandler getPublicationArrivedHandler() {
		return publicationArrivedHandler;
	}

    private IMicroBrokerAgentManager.IPublicationRequestHandler getPublicationRequestHandler() {
		return publicationRequestHandler;
	}
	
	private Object getPublishArrivedLock() {
		return publishArrivedLock;
	}

	/**
	 * Return the message of the publication currently being handled.
	 * It has a value only while the publication arrived handler is being executed.
	 * @return the message of the publication being handled, or null.
	 */
	public byte[] getPublishArrivedMessage() {
		return publishArrivedMessage;
}

    /**
	 * Return the quality of service (QOS) of the publication currently being handled.
	 * It has a value only while the publication arrived handler is being executed.
	 * @return the quality of service, or -1.
     */
	public int getPublishArrivedQualityOfService(){
		return publishArrivedQualityOfService;
	}
	
	/**
	 * Return the publisher used for all subsequent publications.
	 * @return
	 */
	private IPublisher getPublisher() {

		IPublisher publisher;
		synchronized (getPublisherLock()) {

			publisher= basicGetPublisher();
			if (publisher == null) {
				publisher= createPublisher();

				setPublisher(publisher);
			}
		}
		
		return publisher;
	}
		
	private Object getPublisherLock() {
		return publisherLock;
	}

    /**
     * Return the currently configured size of the output stream used to hold the publication byte array.
     * @return The size of the output stream.
     */
    private int getPublishOutputStreamSize() {
        return publishOutputStreamSize;
    }

	private int getPublishQualityOfService() {
		return publishQualityOfService;
	}
	
	private Integer getQualityOfServiceWrapper(int quality) {
		Integer qualityWrapper= null;
		
		switch (quality) {
		case QOS_AT_MOST_ONCE:
			qualityWrapper= QOS_AT_MOST_ONCE_WRAPPER;
			break;
		case QOS_AT_LEAST_ONCE:
			qualityWrapper= QOS_AT_LEAST_ONCE_WRAPPER;
			break;
		case QOS_ONLY_ONCE:
			qualityWrapper= QOS_ONLY_ONCE_WRAPPER;
			break;
		default:
			String pattern= String.valueOf(quality);
			throw new IllegalArgumentException(pattern);
		}
		
		return qualityWrapper;
	}
    
    private long getReconnectInterval() {
		return reconnectInterval;
	}

    private String getRemoteBrokerPort() {
        return remoteBrokerPort;
    }

	/**
	 * Return the remote subscription quality of service (QOS).
	 * @return
	 */
	private int getRemoteSubscriptionQualityOfService(){
		return remoteSubscriptionQualityOfService;
	}
    
    private int getRetryInterval() {
        return retryInterval;
    }

	private Object getStartLock() {
        return startLock;
    }

    private IMicroBrokerAgentManager.IStateHandler getStateHandler() {
        return stateHandler;
    }

	private List getSubscriptionQualitiesOfService() {
		return subscriptionQualitiesOfService;
	}

    private int[] getSubscriptionQualitiesOfServiceAsArray() {
        List list= getSubscriptionQualitiesOfService();
        int length= list.size();
        int[] quals= new int[length];
        for(int i = 0; i < length; i++) {
        	Integer qual = (Integer)list.get(i);
        	quals[i] = qual.intValue();
        }
        return quals;
    }

	private List getSubscriptionTopics() {
		return subscriptionTopics;
	}

	private String[] getSubscriptionTopicsAsArray() {
		List topics = getSubscriptionTopics();
		int length= topics.size();
		String[] topicArray= new String[length];
		topics.toArray(topicArray);
		return topicArray;
	}
	
	private Thread getWaitingUntilConnectedThread() {
		return waitingUntilConnectedThread;
	}

    /**
     * The client has lost the connection to the broker.
     * Try to reconnect to the broker. 
     * @return true if the client reconnected. false otherwise.
     * @see {@link #RECONNECT_INTERVAL_PROPERTY}
     */
    public boolean handleConnectionLost() {
    	
    	long reconnectInterval= getReconnectInterval();
    	tryToReconnect(reconnectInterval);

    	boolean reconnected= isConnected();
    	if (!reconnected) {
    		return reconnected;
    	}

    	boolean cleanSession= isCleanSession();
    	if(!cleanSession) {
    		return reconnected;
    	}
    	
    	try {
			subscribe();
		} catch (MqttException exception) {
			String message= exception.getMessage();
			logError(message, exception);
		}

		return reconnected;
    }
    
	private void handleFailedToDecodeMessage(byte[] message, Throwable exception) {
		String pattern= Messages.getString(FAILED_TO_DECODE_MESSAGE_KEY);
		String text= toString(message);
		String errorMessage= MessageFormatter.format(pattern, text);
		logError(errorMessage, exception);
	}
   
    public void handlePrimitivePublishArrived(String topic, byte[] bytes, int qualityOfService,
            boolean isRetained) {

        Object object= null;
        try {

            boolean isSystemTopic= isSystemTopic(topic);
            if (isSystemTopic) {
                object= new String(bytes);
            } else {
                object= decode(bytes);
            }
            
            addReceivedTopicToMicroBrokerQueryService(topic, bytes, object, qualityOfService, isRetained);
            
            Object lock= getPublishArrivedLock();
            IMicroBrokerAgentManager.IPublicationArrivedHandler handler= getPublicationArrivedHandler();
            
			synchronized (lock) {
				try {
					setPublishArrivedMessage(bytes);
					setPublishArrivedQualityOfService(qualityOfService);

					if (handler == null) {
						return;
					}

					topic= topic.intern();

					handler.handlePublishArrived(topic, object);
					
				} catch (Throwable throwable) {
					handler.handlePublishArrivedException(topic, object, throwable);

				} finally {
					setPublishArrivedMessage(null);
					setPublishArrivedQualityOfService(NO_QOS_VALUE); //NO_QOS_VALUE invalidates the qos value
				}
			}
        } catch (ClassNotFoundException exception) {

        	addReceivedTopicToMicroBrokerQueryService(topic, bytes, bytes, qualityOfService, isRetained);

        	handleFailedToDecodeMessage(bytes, exception);
        } catch (IOException exception) {

        	addReceivedTopicToMicroBrokerQueryService(topic, bytes, bytes, qualityOfService, isRetained);

        	handleFailedToDecodeMessage(bytes, exception);
        }
    }

	private void handlePublicationRequestFailed(String topic, byte[] bytes, int qualityOfService, boolean isRetained, MqttException exception) {
		
		boolean isDereferenceRequest= topic.equals(SecretMarshalAgent.DEREFERENCE_REQUEST_TOPIC);
		if (isDereferenceRequest) {
			return;
		}

		IMicroBrokerAgentManager.IPublicationRequestHandler handler= getPublicationRequestHandler();
		if (handler == null) {
			return;
		}
		
		handler.handlePublicationRequestFailed(topic, bytes, qualityOfService, isRetained, exception);
	}
	
	private void handlePublicationRequestSucceeded(String topic, byte[] bytes, int qualityOfService, boolean isRetained) {
		
		boolean isDereferenceRequest= topic.equals(SecretMarshalAgent.DEREFERENCE_REQUEST_TOPIC);
		if (isDereferenceRequest) {
			return;
		}

		addPublishedTopicToMicroBrokerQueryService(topic, bytes, qualityOfService, isRetained);

        IMicroBrokerAgentManager.IPublicationRequestHandler handler= getPublicationRequestHandler();
		if (handler == null) {
			return;
		}
		
		handler.handlePublicationRequestSucceeded(topic, bytes, qualityOfService, isRetained);
	}

    /**
     * Handle an incoming publish operation for a topic. Default behavior
     * is to ignore system topics and to throw an exception for any other topic.
     * @param topic The mqtt topic used for the publish.
     * @param object The object that was published to an mqtt broker.
     */
    public void handlePublishArrived(String topic, Object object) {
    	boolean isSystemTopic= isSystemTopic(topic);
    	if (isSystemTopic) {
    		return;
    	}
    	
    	String key= UNHANDLED_TOPIC_KEY;
		String pattern= Messages.getString(key);
		String message= MessageFormatter.format(pattern, topic);
		throw new RuntimeException(message);
    }
    
    /**
     * An exception was thrown when handling an incoming publish operation for a topic.  
     * @param topic The mqtt topic used for the publish.
     * @param object The object that was published to an mqtt broker.
     * @param throwable
     */
    public void handlePublishArrivedException(String topic, Object object, Throwable throwable) {
    	String key= FAILED_TO_PUBLISH_TOPIC_KEY;
        String pattern= Messages.getString(key);
        Object[] values= new Object[] {topic, object};
        String message= MessageFormatter.format(pattern, values);
        logError(message, throwable);
    }
	
	private void initialize() {
        setKeepAliveInterval(getDefaultKeepAliveInterval());
        setLocalSubscriptionQualityOfService(getDefaultLocalSubscriptionQualityOfService());
        setPublishQualityOfService(getDefaultPublishQualityOfService());
        setReconnectInterval(getDefaultReconnectInterval());
        setRemoteBrokerPort(getDefaultRemoteBrokerPort());
        setRemoteSubscriptionQualityOfService(getDefaultRemoteSubscriptionQualityOfService());
        setRetryInterval(getDefaultRetryInterval());
        setCleanSession(getDefaultIsCleanSession());

        boolean localConnection = getDefaultIsLocalConnection();
        setLocalConnection(localConnection);

        String brokerAddress = localConnection ? 
        		getDefaultLocalBrokerAddress() :
        		getDefaultRemoteBrokerAddress();
        setBrokerAddress(brokerAddress);
        
        setPublishOutputStreamSize(getDefaultPublishOutputStreamSize());
	}

	private boolean isCleanSession() {
		return cleanSession;
	}

	/**
	 * Return whether or not we're currently connected to the broker. 
	 * @return
	 */
	public boolean isConnected() {
		synchronized (getConnectLock()) {
			return connected;
		}
	}

	private boolean isLocalConnection() {
		return localConnection;
	}

    private boolean isMarshallingByReference(String topic, boolean isRetained) {
    	if (isRetained) {
    		return false;
    	}
    	
    	boolean isLocalConnection= isLocalConnection();
    	if (!isLocalConnection) {
    		return false;
    	}
    	
        MicroBrokerSerializationManager manager= (MicroBrokerSerializationManager)MicroBrokerSerializationManager.getInstance();
		boolean isByReference= manager.isMarshallingByReference(topic);
		return isByReference;
    }


	/**
	 * Return whether or not the agent is started. 
	 * @return
	 */
	public boolean isStarted() {
		synchronized (this) {
			return started;
		}
	}
	
	private boolean isSystemTopic(String topic) {
		boolean isSystemTopic= topic.startsWith(SYSTEM_TOPIC);
		return isSystemTopic;
	}
	
	private void joinWithMqttConnectionLostThread() {
        Thread thread= getMqttConnectionLostThread();
		joinWithThread(thread);
	}
	
	private void joinWithThread(Thread thread) {
        if (thread == null) {
            return;
        }

        thread.interrupt();

        try {
            // The thread may live on after it leaves the wait or the connection-lost callback, so
            // this waits until it has left them rather than until it terminates.
            while (thread == getWaitingUntilConnectedThread() || thread == getMqttConnectionLostThread()) {
                thread.join(10);
            }
        } catch (InterruptedException exception) {
        	Thread currentThread= Thread.currentThread();
            String name= currentThread.getName();
            String pattern= Messages.getString(THREAD_JOIN_INTERRUPTED_KEY);
            String message= MessageFormatter.format(pattern, name);
            logDebug(message);
            currentThread.interrupt();
        }		
	}

	private void joinWithWaitingUntilConnectedThread() {
        Thread thread= getWaitingUntilConnectedThread();
		joinWithThread(thread);
	}
	
    /**
     * Log an informational message.
     * @param message The message to log. 
     */
    private void logDebug(String message) {
        String id= getId();
        LogUtility.logDebug(id, message);
    }
	
	/**
     * Log an error message.
     * @param message The message to log. 
     */
    private void logError(String message) {
        String id= getId();
        ErrorLogUtility.logError(id, message);
    }

    /**
     * Log an error message.
     * @param message The message to log.
	 * @param throwable The error exception.
     */
    private void logError(String message, Throwable throwable) {
        String id= getId();
        ErrorLogUtility.logError(id, message, throwable);
    }

    /**
     * Log a warning message.
     * @param message The message to log. 
     */
    private void logWarning(String message) {
        String id= getId();
        LogUtility.logWarning(id, message);
    }

    /**
	 * Publish the specified byte array to the specified topic
     * using the specified quality of service and retained state.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param bytes The byte array to publish.
     * @param qualityOfService The publication quality of service (QOS).
     * @param isRetained The flag indicating whether or not the publication is retained or not.
	 */
    public void primitivePublish(int queueId, String topic, byte[] bytes, int qualityOfService, boolean isRetained) {
    	publishBytes(queueId, topic, bytes, qualityOfService, isRetained);
    }
	
	/**
     * Publish NULL to the specified topic
     * using the publication quality of service of this agent, not retained.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
	 * @see #publish(int, String, int, boolean)
	 */
	public void publish(int queueId, String topic) {
		int qualityOfService= getPublishQualityOfService();
		publish(queueId, topic, qualityOfService, false);
	}
	
	/**
     * Publish the specified boolean to the specified topic
     * using the publication quality of service of this agent, not retained.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param value  The boolean to publish.
	 * @see #publish(int, String, boolean, int, boolean)
	 */
	public void publish(int queueId, String topic, boolean value) {
		int qualityOfService= getPublishQualityOfService();
		publish(queueId, topic, value, qualityOfService, false);
	}

	/**
     * Publish the specified boolean to the specified topic
     * using the specified quality of service (QOS) and
     * retained state for the publication.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param value  The boolean to publish.
     * @param qualityOfService The publication quality of service (QOS).
     * @param isRetained The flag indicating whether or not the publication is retained or not.
	 */
	public void publish(int queueId, String topic, boolean value, int qualityOfService, boolean isRetained) {
		MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
		byte[] bytes= manager.encode(value);
		publishBytes(queueId, topic, bytes, qualityOfService, isRetained);
	}
	
	/**
     * Publish the specified byte to the specified topic
     * using the publication quality of service of this agent, not retained.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param value  The byte to publish.
	 * @see #publish(int, String, byte, int, boolean)
	 */
	public void publish(int queueId, String topic, byte value) {
		int qualityOfService= getPublishQualityOfService();
		publish(queueId, topic, value, qualityOfService, false);
	}
	
	/**
     * Publish the specified byte to the specified topic
     * using the specified quality of service (QOS) and
     * retained state for the publication.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param value  The byte to publish.
     * @param qualityOfService The publication quality of service (QOS).
     * @param isRetained The flag indicating whether or not the publication is retained or not.
	 */
	public void publish(int queueId, String topic, byte value, int qualityOfService, boolean isRetained) {
		MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
		byte[] bytes= manager.encode(value);
		publishBytes(queueId, topic, bytes, qualityOfService, isRetained);
	}
	
	/**
     * Publish the specified char to the specified topic
     * using the publication quality of service of this agent, not retained.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param value  The char to publish.
	 * @see #publish(int, String, char, int, boolean)
	 */
	public void publish(int queueId, String topic, char value) {
		int qualityOfService= getPublishQualityOfService();
		publish(queueId, topic, value, qualityOfService, false);
	}
	
	/**
     * Publish the specified char to the specified topic
     * using the specified quality of service (QOS) and
     * retained state for the publication.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param value  The char to publish.
     * @param qualityOfService The publication quality of service (QOS).
     * @param isRetained The flag indicating whether or not the publication is retained or not.
	 */
	public void publish(int queueId, String topic, char value, int qualityOfService, boolean isRetained) {
		MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
		byte[] bytes= manager.encode(value);
		publishBytes(queueId, topic, bytes, qualityOfService, isRetained);
	}
	
	/**
     * Publish the specified double to the specified topic
     * using the publication quality of service of this agent, not retained.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param value  The double to publish.
	 * @see #publish(int, String, double, int, boolean)
	 */
	public void publish(int queueId, String topic, double value) {
		int qualityOfService= getPublishQualityOfService();
		publish(queueId, topic, value, qualityOfService, false);
	}
	
	/**
     * Publish the specified double to the specified topic
     * using the specified quality of service (QOS) and
     * retained state for the publication.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param value  The double to publish.
     * @param qualityOfService The publication quality of service (QOS).
     * @param isRetained The flag indicating whether or not the publication is retained or not.
	 */
	public void publish(int queueId, String topic, double value, int qualityOfService, boolean isRetained) {
		MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
		byte[] bytes= manager.encode(value);
		publishBytes(queueId, topic, bytes, qualityOfService, isRetained);
	}
	
	/**
     * Publish the specified float to the specified topic
     * using the publication quality of service of this agent, not retained.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param value  The float to publish.
	 * @see #publish(int, String, float, int, boolean)
	 */
	public void publish(int queueId, String topic, float value) {
		int qualityOfService= getPublishQualityOfService();
		publish(queueId, topic, value, qualityOfService, false);
	}
	
	/**
     * Publish the specified float to the specified topic
     * using the specified quality of service (QOS) and
     * retained state for the publication.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param value  The float to publish.
     * @param qualityOfService The publication quality of service (QOS).
     * @param isRetained The flag indicating whether or not the publication is retained or not.
	 */
	public void publish(int queueId, String topic, float value, int qualityOfService, boolean isRetained) {
		MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
		byte[] bytes= manager.encode(value);
		publishBytes(queueId, topic, bytes, qualityOfService, isRetained);
	}
	
	/**
     * Publish the specified int to the specified topic
     * using the publication quality of service of this agent, not retained.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param value  The int to publish.
	 * @see #publish(int, String, int, int, boolean)
	 */
	public void publish(int queueId, String topic, int value) {
		int qualityOfService= getPublishQualityOfService();
		publish(queueId, topic, value, qualityOfService, false);
	}
	
	/**
     * Publish null the specified topic
     * using the specified quality of service (QOS) and
     * retained state for the publication.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param qualityOfService The publication quality of service (QOS).
     * @param isRetained The flag indicating whether or not the publication is retained or not.
	 */
	public void publish(int queueId, String topic, int qualityOfService, boolean isRetained) {
		MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
		byte[] bytes= manager.encodeNull();
		publishBytes(queueId, topic, bytes, qualityOfService, isRetained);
	}
	
	/**
     * Publish the specified int to the specified topic
     * using the specified quality of service (QOS) and
     * retained state for the publication.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param value  The int to publish.
     * @param qualityOfService The publication quality of service (QOS).
     * @param isRetained The flag indicating whether or not the publication is retained or not.
	 */
	public void publish(int queueId, String topic, int value, int qualityOfService, boolean isRetained) {
		MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
		byte[] bytes= manager.encode(value);
		publishBytes(queueId, topic, bytes, qualityOfService, isRetained);
	}
	
	/**
     * Publish the specified long to the specified topic
     * using the publication quality of service of this agent, not retained.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param value  The long to publish.
	 * @see #publish(int, String, long, int, boolean)
	 */
	public void publish(int queueId, String topic, long value) {
		int qualityOfService= getPublishQualityOfService();
		publish(queueId, topic, value, qualityOfService, false);
	}
	
	/**
     * Publish the specified long to the specified topic
     * using the specified quality of service (QOS) and
     * retained state for the publication.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param value  The long to publish.
     * @param qualityOfService The publication quality of service (QOS).
     * @param isRetained The flag indicating whether or not the publication is retained or not.
	 */
	public void publish(int queueId, String topic, long value, int qualityOfService, boolean isRetained) {
		MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
		byte[] bytes= manager.encode(value);
		publishBytes(queueId, topic, bytes, qualityOfService, isRetained);
	}
	
	/**
     * Publish the specified object to the specified topic
     * using the publication quality of service of this agent, not retained.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param object  The object to publish.
	 * @see #publish(int, String, Object, int, boolean)
	 */
	public void publish(int queueId, String topic, Object object) {
		int qualityOfService= getPublishQualityOfService();
		publish(queueId, topic, object, qualityOfService, false);
	}

	/**
     * Publish the specified object to the specified topic
     * using the specified quality of service (QOS) and
     * retained state for the publication.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param object  The object to publish.
     * @param qualityOfService The publication quality of service (QOS).
     * @param isRetained The flag indicating whether or not the publication is retained or not.
	 */
	public void publish(int queueId, String topic, Object object, int qualityOfService, boolean isRetained) {
    	byte[] bytes = null;
    	if (object instanceof String) {
    		String string= (String)object;
    		publish(queueId, topic, string, qualityOfService, isRetained);
    	} else {
    		boolean isSystemTopic= isSystemTopic(topic);
    		if (isSystemTopic) {
    			String body= object.toString();
    			bytes = body.getBytes();
    		} else {
    			boolean isByReference= isMarshallingByReference(topic, isRetained);
    			if (isByReference) {
    				MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
    				bytes = manager.encodeReference(object);
    			} else {
    				MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
    	    		int size = getPublishOutputStreamSize();
    	    		bytes= manager.encode(object, size);
    			}
    		}

            publishBytes(queueId, topic, bytes, qualityOfService, isRetained);
    	}
	}
	
	/**
     * Publish the specified short to the specified topic
     * using the publication quality of service of this agent, not retained.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param value  The short to publish.
	 * @see #publish(int, String, short, int, boolean)
	 */
	public void publish(int queueId, String topic, short value) {
		int qualityOfService= getPublishQualityOfService();
		publish(queueId, topic, value, qualityOfService, false);
	}
	
	/**
     * Publish the specified short to the specified topic
     * using the specified quality of service (QOS) and
     * retained state for the publication.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param value  The short to publish.
     * @param qualityOfService The publication quality of service (QOS).
     * @param isRetained The flag indicating whether or not the publication is retained or not.
	 */
	public void publish(int queueId, String topic, short value, int qualityOfService, boolean isRetained) {
		MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
		byte[] bytes= manager.encode(value);
		publishBytes(queueId, topic, bytes, qualityOfService, isRetained);
	}
	
	/**
     * Publish the specified string to the specified topic
     * using the publication quality of service of this agent, not retained.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param object  The string to publish.
	 * @see #publish(int, String, String, int, boolean)
	 */
	public void publish(int queueId, String topic, String object) {
		int qualityOfService= getPublishQualityOfService();
		publish(queueId, topic, object, qualityOfService, false);
	}
	
	/**
     * Publish the specified string to the specified topic
     * using the specified quality of service (QOS) and
     * retained state for the publication.
     * @param queueId The queue id used for publishing.
     * @param topic The publication topic.
     * @param object  The string to publish.
     * @param qualityOfService The publication quality of service (QOS).
     * @param isRetained The flag indicating whether or not the publication is retained or not.
	 */
	public void publish(int queueId, String topic, String object, int qualityOfService, boolean isRetained) {
    	byte[] bytes = null;

		boolean isSystemTopic= isSystemTopic(topic);
		if (isSystemTopic) {
			bytes = object.getBytes();
		} else {
			boolean isByReference= isMarshallingByReference(topic, isRetained);
			if (isByReference) {
				MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
				bytes = manager.encodeReference(object);
			} else {
				MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
	    		bytes= manager.encode(object);
			}
		}
		
		publishBytes(queueId, topic, bytes, qualityOfService, isRetained);
	}
	
	private void publishBytes(int queueId, String topic, byte[] bytes, int qualityOfService, boolean isRetained) {
		IPublisher publisher= getPublisher();
		IMqttClient client= getClient();
		publisher.publish(queueId, client, topic, bytes, qualityOfService, isRetained);
	}

	private void removeAgent() {
		if (!isUsingQueryManager()) {
			return;
		}
		MicroBrokerQueryService manager = getMicroBrokerQueryService();
		String id= getId();
		manager.removeAgent(id);
	}
    
    private void removeSubscribedTopicsFromMicroBrokerQueryService(String[] topics) {
		if (!isUsingQueryManager()) {
			return;
		}
		MicroBrokerQueryService manager = getMicroBrokerQueryService();
		String agentId = getId();
		manager.removeSubscribedTopics(agentId, topics);
    }
	
	private void removeSubscriptionTopics(String[] topics) {

		List topicList = getSubscriptionTopics();
		List qosList = getSubscriptionQualitiesOfService();
		
		int length = topics.length;
		synchronized(topicList) {

			for (int i= 0; i < length; i++) {
				String topic = topics[i];
	
				int index = topicList.indexOf(topic);
				if (index == -1) {
					continue;
				}
	
				topicList.remove(index);
				qosList.remove(index);
			}
		}
	}
	
	/**
	 * Set the broker address for this agent. The default address can be overridden using
	 * the local or remote broker address system property.
	 * @param brokerAddress
	 * @see {@link #LOCAL_BROKER_ADDRESS_PROPERTY}
	 * @see {@link #REMOTE_BROKER_ADDRESS_PROPERTY}
	 */
	public void setBrokerAddress(String brokerAddress) {
    	this.brokerAddress= brokerAddress;
    }
    
	/**
	 * Enable clean session for this agent. If clean session is enabled and the connection to the 
	 * broker is lost, then this agent will resubscribe after reconnecting.
	 * The default can be overridden using the system property 
	 * {@link #CLEAN_SESSION_PROPERTY}.  
	 * @see {@link MqttClient#connect(String, boolean, short)} 
	 * @param cleanSession
	 */
	public void setCleanSession(boolean cleanSession) {
    	this.cleanSession= cleanSession;
    }

	private void setClient(IMqttClient client) {
    	this.client= client;
    }

	private void setConnected(boolean connected) {
    	synchronized (getConnectLock()) {
    		if (this.connected == connected) {
    			return;
    		}
    		this.connected= connected;
    		getConnectLock().notifyAll();
    	}
    }
    
    private void setId(String id) {
		this.id= id;
	}

    /**
     * Set the keep alive interval for this agent, used when connecting.
     * @param keepAliveInterval
     * @see {@link #KEEP_ALIVE_INTERVAL_PROPERTY}
     */
    public void setKeepAliveInterval(short keepAliveInterval) {
        this.keepAliveInterval= keepAliveInterval;
    }

	/**
	 * Set the flag to determine if the broker is local or remote. 
	 * @param selection When true, connect to a local in-VM broker.
	 * When fales, connect to a remote broker (over TCP).
	 */
    public void setLocalConnection (boolean selection) {
    	localConnection = selection;
    }
    
	/**
	 * Set the local subscription quality off service (QOS) for this agent. 
	 * @param qualityOfService
	 * @see {@link #LOCAL_SUBSCRIPTION_QOS_PROPERTY}
	 * @see MqttClient#subscribe(String[], int[])
	 */
	public void setLocalSubscriptionQualityOfService(int qualityOfService) {
		localSubscriptionQualityOfService= qualityOfService;
	}

    private void setMqttConnectionLostThread(Thread thread) {
        mqttConnectionLostThread= thread;
    }
    
	/**
	 * Register the publication arrived handler with this agent. 
	 * Arriving publications are passed to this handler.
	 * @param handler
	 */
	public void setPublicationArrivedHandler(IMicroBrokerAgentManager.IPublicationArrivedHandler handler) {
		publicationArrivedHandler= handler;
	}

	/**
	 * Register the publication request handler with this agent. 
	 * It is notified when a publication request succeeds or fails.
	 * @param handler
	 */
	public void setPublicationRequestHandler(IMicroBrokerAgentManager.IPublicationRequestHandler handler) {
		this.publicationRequestHandler= handler;
	}

	private void setPublishArrivedMessage(byte[] message) {
		publishArrivedMessage= message;
	}

    /**
     * Set the last arrived publish quality of service (QOS).
     * @param qualityOfService
     */
    private void setPublishArrivedQualityOfService(int qualityOfService) {
        publishArrivedQualityOfService= qualityOfService;
    }
    
	private void setPublisher(IPublisher publisher) {
		this.publisher= publisher;
	}
    
    /**
     * Sets the size (in bytes) to use for the output stream that holds the publication byte array.
     */
    public void setPublishOutputStreamSize(int size) {
        publishOutputStreamSize= size;
    }

	/**
	 * Set the publication quality of service (QOS) for this agent. 
	 * @param qualityOfService
	 */
	public void setPublishQualityOfService(int qualityOfService) {
		publishQualityOfService= qualityOfService;
	}
	
    /**
	 * Set the reconnection interval in milliseconds for MQTT. 
	 * @param interval in milliseconds.
	 * @see {@value #RECONNECT_INTERVAL_PROPERTY}
	 */
	public void setReconnectInterval(long interval) {
		reconnectInterval= interval;
	}

    /**
     * Set the port of the remote broker for this agent. The default port can be overridden using
     * the system property {@value #REMOTE_BROKER_PORT_PROPERTY}.
     * @param brokerPort
     * @see {@value #REMOTE_BROKER_PORT_PROPERTY}
     * @see IMqttClient
     */
    public void setRemoteBrokerPort(String brokerPort) {
        remoteBrokerPort = brokerPort;
    }

	/**
	 * Set the remote subscription quality of service (QOS) for this agent. 
	 * @param qualityOfService
	 * @see {@link #REMOTE_SUBSCRIPTION_QOS_PROPERTY}
	 * @see MqttClient#subscribe(String[], int[])
	 */
	public void setRemoteSubscriptionQualityOfService(int qualityOfService) {
		remoteSubscriptionQualityOfService= qualityOfService;
	}

    /**
     * Set the interval in seconds between retries of the MQTT client.
     * The default can be set using the system
     * property {@value #RETRY_INTERVAL_PROPERTY}.
     * @param retryInterval
     * @see IMqttClient
     */
    public void setRetryInterval(int retryInterval) {
		this.retryInterval= retryInterval;
	}

	private void setStarted(boolean started) {
		synchronized (getStartLock()) {
			if (this.started == started) {
				return;
			}
	        this.started= started;
			getStartLock().notifyAll();
		}		
	}

	/**
	 * Set the state handler for this agent. The state handler is <b>not</b> required.
	 * If it is not specified, no events will be raised.
	 * @param handler
	 */
	public void setStateHandler(IMicroBrokerAgentManager.IStateHandler handler) {
		this.stateHandler= handler;
	}

	private void setSubscriptionQualitiesOfService(List qualitiesOfService) {
		this.subscriptionQualitiesOfService= qualitiesOfService;
	}

	private void setSubscriptionTopics(List topics) {
		this.subscriptionTopics= topics;
	}

	private void setWaitingUntilConnectedThread(Thread thread) {
		waitingUntilConnectedThread= thread;
	}

	/**
	 * Start the agent asynchronously by adding it to the startup manager.
	 */
	public void start() {
		StartupManager manager = getStartupManager();
		manager.addAgent(this);
	}

	/**
	 * Start the agent synchronously: create the client, connect and subscribe.
	 * If the agent is already started, this operation returns immediately.
	 * @throws MqttException 
	 */
    public void startSynchronously() throws MqttException {
        final Object lock= getStartLock();

        try
        {
            synchronized (lock) {
                boolean started= isStarted();
                if (started) {
                    return;
                }

                IMicroBrokerAgentManager.IStateHandler stateHandler= getStateHandler();
                if (stateHandler != null) {
                    stateHandler.starting();
                }

                {
                    IMqttClient client= createClient();
                    setClient(client);

                    connect();
                }

                subscribe();

                setStarted(true);

                if (stateHandler != null) {
                    stateHandler.started();
                }
            }
        } catch (MqttException exception)
        {
            String message= Messages.getString(MQTT_EXCEPTION_WHILE_STARTING_KEY);
            logError(message);
            terminate();
            throw exception;
        }
    }
	
	/**
	 * Stop the agent. 
	 * @throws MqttException
	 */
    public void stop()
        throws MqttException {

        final Object lock= getStartLock();
        IMicroBrokerAgentManager.IStateHandler stateHandler= getStateHandler();
        
        synchronized (lock) {

            boolean started= isStarted();
            if (!started) {
            	//
            	//If we're not started, we might still be in the startup queue
            	//If so, just leave quietly
                //
				StartupManager manager = getStartupManager();
				manager.removeAgent(this);
                return;
            }

            if (stateHandler != null) {
                stateHandler.stopping();
            }

            setStarted(false);

            joinWithWaitingUntilConnectedThread();

            joinWithMqttConnectionLostThread();

            unsubscribe();

            waitForPendingPublications();

            setPublisher(null);

            disconnect();

            terminate();

            setClient(null);

            if (stateHandler != null) {
                stateHandler.stopped();
            }

			removeAgent();
        }
	}

	private void subscribe()
		throws MqttException, MqttNotConnectedException {
		
		boolean connected= isConnected();
		if (!connected) {
			return;
		}
		
        List topicList= getSubscriptionTopics();
        synchronized (topicList) {
        	boolean isSubscribed= !topicList.isEmpty();
            if (isSubscribed) {

    			String[] topics = getSubscriptionTopicsAsArray();
    			int[] qualitiesOfService = getSubscriptionQualitiesOfServiceAsArray();
    			
        		subscribeClient(topics, qualitiesOfService);
        		addSubscribedTopicsToMicroBrokerQueryService(topics, qualitiesOfService);        		
    		}
        }

        boolean isLocalConnection= isLocalConnection();
        if (isLocalConnection) {
        	return;
        }

        String topic= createDereferenceResponseTopic();
        int qos= getPublishQualityOfService();
		subscribeClient(topic, qos);
	}

    /**
     * Subscribe to the specified topics using the specified quality of service (QOS).
     * @param topics
     * @param qualitiesOfService
     * @throws MqttException
     * @throws MqttNotConnectedException
     */
	public void subscribe(String[] topics, int[] qualitiesOfService)
		throws MqttException, MqttNotConnectedException {

		addSubscriptionTopics(topics, qualitiesOfService);

		boolean connected= isConnected();
		if (!connected) {
			return;
		}
		
		subscribeClient(topics, qualitiesOfService);
		addSubscribedTopicsToMicroBrokerQueryService(topics, qualitiesOfService);
	}
	
	private void subscribeClient(String topic, int qualityOfService)
		throws MqttException, MqttNotConnectedException {

		String[] topics= new String[] {topic};
		int[] qualitiesOfService= new int[] {qualityOfService};
		subscribeClient(topics, qualitiesOfService);
	}
	
	private void subscribeClient(String[] topics, int[] qualitiesOfService)
		throws MqttException, MqttNotConnectedException {

		IMqttClient client= getClient();
		try {
			client.subscribe(topics, qualitiesOfService);
		} catch (MqttNotConnectedException exception) {
            String key= FAILED_TO_SUBSCRIBE_TO_TOPICS_KEY;
            String message= Messages.getString(key);
			logError(message, exception);
			setConnected(false);
			throw exception;
		}
	}
	
	private void terminate() {
		IMqttClient client= getClient();
		if (client == null){
			return;
		}
		
		client.terminate();
	}

	/**
     * Convert the specified bytes into a string. 
     * @param bytes
     * @return the string representation of the bytes.
     * @see MicroBrokerSerializationManager#toString(byte[])
     */
	public String toString(byte[] bytes) {
		MicroBrokerSerializationService manager= MicroBrokerSerializationManager.getInstance();
		String result = manager.toString(bytes);
		return result;
	}

	/**
	 * This method can be used to force a reconnect to the broker.
	 * @param reconnectInterval
	 */
    public void tryToReconnect(long reconnectInterval) {
		tryToReconnect(reconnectInterval, Long.MAX_VALUE);
	}

    /**
     * This method can be used to force a reconnect to the broker.
     * @param waitInterval
     * @param waitInterruptInterval This the delta in terms of milliseconds
     * from the current time in which the reconnect (the wait) will be interrupted.
     */
    public void tryToReconnect(long waitInterval, long waitInterruptInterval) {

    	boolean isConnected= isConnected();
        if (isConnected) {
            return;
        }

        boolean isStarted= isStarted();
        if (!isStarted) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        long waitInterruptTime = waitInterruptInterval > (Long.MAX_VALUE - currentTime) ?
        		Long.MAX_VALUE : currentTime + waitInterruptInterval;

    	do {
        	try {
				connect();
			} catch (MqttException exception) {
				String key= FAILED_TO_RECONNECT_TO_THE_MICROBROKER_KEY;
	            String pattern= Messages.getString(key);
	            String message= MessageFormatter.format(pattern, this);
	            logError(message);
			}
        } while (!isConnected() && isStarted() && delay(waitInterval, waitInterruptTime));
	}
	
	private void unsubscribe()
		throws MqttException {
		
		boolean connected= isConnected();
		if (!connected) {
			return;
		}
		
        List topicList= getSubscriptionTopics();
		synchronized (topicList) {
        	boolean isSubscribed= !topicList.isEmpty();
			if (isSubscribed) {
    			String[] topics = getSubscriptionTopicsAsArray();

				unsubscribeClient(topics);
				removeSubscribedTopicsFromMicroBrokerQueryService(topics);
    		}
		}
		
        boolean isLocalConnection= isLocalConnection();
        if (isLocalConnection) {
        	return;
        }
		
        String topic= createDereferenceResponseTopic();
	    unsubscribeClient(topic);
	}

    /**
     * Unsubscribe to the specified topics.
     * @param topics
     * @throws MqttException
     * @throws MqttNotConnectedException
     */
	public void unsubscribe(String[] topics)
		throws MqttException, MqttNotConnectedException {

        boolean connected= isConnected();

        if (connected) {
            unsubscribeClient(topics);
            removeSubscribedTopicsFromMicroBrokerQueryService(topics);
        }

        removeSubscriptionTopics(topics);
	}

	private void unsubscribeClient(String topic)
		throws MqttException, MqttNotConnectedException {

		String[] topics= new String[] {topic};
		unsubscribeClient(topics);
	}
	
	private void unsubscribeClient(String[] topics)
		throws MqttException {

		IMqttClient client= getClient();
		try {
			client.unsubscribe(topics);
		} catch (MqttNotConnectedException exception) {
            String key= FAILED_TO_UNSUBSCRIBE_TO_TOPICS_KEY;
            String message= Messages.getString(key);
			logError(message, exception);
			setConnected(false);
			throw exception;
		}
	}
	
	private void waitForPendingPublications() {
		boolean connected= isConnected();
		if (!connected) {
			return;
		}
		
		IPublisher publisher= getPublisher();
		publisher.waitForPendingPublications();
	}
	
	/**
	 * Wait until connected to broker.
     * @throws InterruptedException
	 */
	public void waitUntilConnected()
        throws InterruptedException {

        Thread thread= Thread.currentThread();
        setWaitingUntilConnectedThread(thread);

		Object lock= getConnectLock();
		try {
			synchronized (lock) {
                while (!isConnected()) {
                    lock.wait();
                }
			}
		} finally {
			setWaitingUntilConnectedThread(null);
		}
	}
}
