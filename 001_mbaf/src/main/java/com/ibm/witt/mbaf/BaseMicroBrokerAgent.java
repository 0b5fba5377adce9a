package com.ibm.witt.mbaf;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttNotConnectedException;
import com.ibm.witt.mbaf.internal.MicroBrokerAgentManager;
import com.ibm.witt.mbaf.internal.nls.MessageFormatter;
import com.ibm.witt.mbaf.internal.nls.Messages;
import com.ibm.witt.mbaf.service.IBaseMicroBrokerAgent;
import com.ibm.witt.mbaf.service.IMicroBrokerAgentManager;
import com.ibm.witt.mbaf.service.MicroBrokerQueryService;
import com.ibm.witt.mbaf.util.FactoryUtility;

import java.io.IOException;
import java.io.StreamCorruptedException;

/**
 * This base class can be subclassed to create a micro broker agent.
 * A micro broker agent is defined as an object that publishes and subscribes via an MQTT broker.
 *  It can send and received byte array, or it can serialize/unserialize Java objects. 
 *  It can send and receive either locally or remotely.
 * @see com.ibm.witt.mbaf.service.IBaseMicroBrokerAgent#isStarted
 */
public abstract class BaseMicroBrokerAgent implements
		IBaseMicroBrokerAgent {

	/**
	 * Default topic value indicating that all topics should be subscribed.
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#ALL_TOPICS
	 */
	protected final static String [ ] ALL_TOPICS = IMicroBrokerAgentManager.ALL_TOPICS;

	/**
	 * Default topic value indicating that no topics should be subscribed.
	 */
	protected final static String[] NO_SUBSCRIPTIONS = {};

	/**
	 * Quality of service value indicating that the MQTT subscription should be at least once.
	 * @see #getLocalSubscriptionQualityOfService
	 * @see #getPublishQualityOfService
	 * @see #getRemoteSubscriptionQualityOfService
	 */
	protected final static int QOS_AT_LEAST_ONCE = 1;

	/**
	 * Quality of service value indicating that the MQTT subscription should be at most once.
	 * @see #getLocalSubscriptionQualityOfService
	 * @see #getPublishQualityOfService
	 * @see #getRemoteSubscriptionQualityOfService
	 */
	protected final static int QOS_AT_MOST_ONCE = 0;
	
	/**
	 * Quality of service value indicating that the MQTT subscription should be only once.
	 * @see #getLocalSubscriptionQualityOfService
	 * @see #getPublishQualityOfService
	 * @see #getRemoteSubscriptionQualityOfService
	 */
	protected final static int QOS_ONLY_ONCE = 2;

	/**
	 * NLS key for a publication request failure exception.
	 * Argument {0} is the topic.
	 * Argument {1} is the message.
	 * Argument {2} is the quality of service.
	 */
	private final static String PUBLICATION_REQUEST_FAILED_KEY = "BaseMicroBrokerAgent.PublicationRequestFailed"; // 0=topic, 1=message, 2=qosAsString

	/**
	 * Answers the micro broker query service.
	 * @return the micro broker query service.
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService
	 */
	public static MicroBrokerQueryService getMicroBrokerQueryService ( )
	{
		// Static and independent of any agent instance, so calling it never creates or configures
		// a manager.
		return MicroBrokerAgentManager.getMicroBrokerQueryService ( );
	}

	/**
	 * Answers whether we're using a query manager for remote connections.
	 * @return true if and only if we're using a query manager for remote connections.
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService
	 */
	public static boolean isUsingQueryManager ( )
	{
		// Static like getMicroBrokerQueryService, so it does not create this agent's manager.
		return MicroBrokerAgentManager.isUsingQueryManager ( );
	}

	/**
	 * Keeps track of this object's adapter to the MicroBoker Agent Framework.
	 * @see #getManager
	 * @see #setManager
	 */
	private IMicroBrokerAgentManager manager;

	/**
	 * Constructs a proxy for the MicroBroker Agent Framework.
	 */
	protected BaseMicroBrokerAgent ( )
	{
		super ( );
	}

	/**
	 * Configures the manager after it is created and before it is used.
	 * @see #configureManagerProperties
	 * @see #configureManagerHandlers
	 * @see #configureManagerSubscriptions
	 */
	private void configureManager ( )
	{
		// Properties are applied first, then the handlers, then the subscriptions. This way the
		// connection settings and all three handlers are already installed on the manager when the
		// initial subscribe request is made.
		configureManagerProperties ( );
		configureManagerHandlers ( );
		configureManagerSubscriptions ( );
	}

	/**
	 * Configures the manager's handlers after it is created and before it is used.
	 * @see #configureManager
	 */
	private void configureManagerHandlers ( )
	{
		IMicroBrokerAgentManager manager = getManager ( );
		IMicroBrokerAgentManager.IPublicationArrivedHandler handler = createPublicationArrivedHandler ( );
		// Each handler only forwards to overridable methods of this agent, so subclasses customise
		// arrivals, publication results and state changes by overriding those methods rather than
		// replacing the handlers.
		manager.setPublicationArrivedHandler ( handler );
		IMicroBrokerAgentManager.IPublicationRequestHandler requestHandler = createPublicationRequestHandler ( );
		manager.setPublicationRequestHandler ( requestHandler );
		IMicroBrokerAgentManager.IStateHandler stateHandler = createStateHandler ( );
		manager.setStateHandler ( stateHandler );
	}
	
	/**
	 * Configures the manager's properties after it is created and before it is used.
	 * @see #configureManager
	 */
	private void configureManagerProperties ( )
	{
		IMicroBrokerAgentManager manager = getManager ( );
		// Each value comes from an overridable getter whose default asks the manager for its own
		// default. A subclass changes a setting by overriding the getter, not by calling the
		// manager. These getters run on the thread that first reaches getManager, while the object
		// lock is held, and they are read here only while the manager is being created.
		short keepAliveInterval = getKeepAliveInterval ( );
		manager.setKeepAliveInterval ( keepAliveInterval );
		int qos = getLocalSubscriptionQualityOfService ( );
		manager.setLocalSubscriptionQualityOfService ( qos );
		qos = getPublishQualityOfService ( );
		manager.setPublishQualityOfService ( qos );
		long reconnectInterval = getReconnectInterval ( );
		manager.setReconnectInterval ( reconnectInterval );
		int retryInterval = getRetryInterval ( );
		manager.setRetryInterval ( retryInterval );
		boolean isCleanSession = isCleanSession ( );
		manager.setCleanSession ( isCleanSession );
		boolean isLocalConnection = isLocalConnection ( );
		manager.setLocalConnection ( isLocalConnection );
		// Only one address is passed on: the local address when isLocalConnection answers true,
		// otherwise the remote one. An override of getLocalBrokerAddress therefore has no effect
		// on a remote connection, and the reverse also holds. The remote port and the remote
		// subscription quality of service below are set in either case.
		String brokerAddress = isLocalConnection ? getLocalBrokerAddress ( ) : getRemoteBrokerAddress ( );
		manager.setBrokerAddress ( brokerAddress );
		String brokerPort = getRemoteBrokerPort ( );
		manager.setRemoteBrokerPort ( brokerPort );
		qos = getRemoteSubscriptionQualityOfService ( );
		manager.setRemoteSubscriptionQualityOfService ( qos );
		int publishOutputStreamSize = getPublishOutputStreamSize ( );
		manager.setPublishOutputStreamSize ( publishOutputStreamSize );
	}

	/**
	 * Configures the manager's subscriptions after it is created and before it is used.
	 * Nothing is subscribed when there are no subscriptions; failures are logged.
	 * @see #configureManager
	 */
	private void configureManagerSubscriptions ( )
	{
		IMicroBrokerAgentManager manager = getManager ( );
		try
		{
			// getSubscriptions is called here and again inside getSubscriptionQualitiesOfService.
			// An override should answer the same topics both times, or the quality array may not
			// line up with this topic array. A null answer throws a NullPointerException at
			// topics.length, and that exception is not caught here.
			String[] topics = getSubscriptions ( );
			int size = topics.length;
			// With an empty topic array, no quality levels are computed and no subscribe request
			// is sent.
			if ( size == 0 ) return;
			int[] qualities = getSubscriptionQualitiesOfService ( );
			manager.subscribe ( topics, qualities );
		}
		catch ( MqttException exception )
		{
			// An MqttException from subscribing is only logged here and does not propagate.
			// Manager creation still succeeds, and the agent is left without its initial
			// subscriptions.
			String message = exception.getMessage ( );
			logError ( message, exception );
		}
	}

	/**
	 * Called when the receiver is now in the connected state.
	 * The default behavior is to do nothing.
	 * @see #getManager
	 */
	protected void connected ( )
	{
		//	Do nothing.
	}

	/**
	 * Creates the manager for this object.
	 * @return the manager for this object.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.util.FactoryUtility#createMicroBrokerAgentManager
	 */
	private IMicroBrokerAgentManager createManager ( )
	{
		// getId is called here, before any manager exists. An override of getId must therefore not
		// use the manager, either directly or through a getter such as getLocalBrokerAddress.
		// Doing so would enter getManager while the field is still null and recurse through
		// createManager until the stack overflows.
		String id = getId ( );
		FactoryUtility utility = FactoryUtility.getInstance ( );
		IMicroBrokerAgentManager manager = utility.createMicroBrokerAgentManager ( id );
		// The manager must be stored before configureManager runs, because every configure step
		// reaches the manager through getManager. If the field were still null at that point,
		// getManager would call createManager again and recurse until the stack overflows. The
		// lock taken in getManager is reentrant, so the nested calls on the same thread get
		// through and simply answer the stored manager.
		setManager ( manager );
		configureManager ( );
		return manager;
	}

	/**
	 * Creates the publish arrived handler for this object.
	 * @return the publish arrived handler for this object.
	 * @see #getManager
	 */
	private IMicroBrokerAgentManager.IPublicationArrivedHandler createPublicationArrivedHandler ( )
	{
		IMicroBrokerAgentManager.IPublicationArrivedHandler answer = new IMicroBrokerAgentManager.IPublicationArrivedHandler ( ) {
			public void handlePrimitivePublishArrived ( String topic, byte[] message, int qos, boolean retained )
			{
				// The qualifier BaseMicroBrokerAgent.this is required because this anonymous class
				// declares a method with the same name and parameters. An unqualified call would
				// invoke the handler's own method and recurse until the stack overflows. The same
				// holds for every forwarding call in the three handler classes below.
				BaseMicroBrokerAgent.this.handlePrimitivePublishArrived(topic, message, qos, retained);
			}

			public void handlePublishArrived ( String topic, Object message )
			{
				BaseMicroBrokerAgent.this.handlePublishArrived(topic, message);
			}

			public void handlePublishArrivedException(String topic, Object message, Throwable throwable)
			{
				BaseMicroBrokerAgent.this.handlePublishArrivedException(topic, message, throwable);
			}
		};
		return answer;
	}

	/**
	 * Creates the publish request handler for this object.
	 * @return the publish request handler for this object.
	 * @see #getManager
	 */
	private IMicroBrokerAgentManager.IPublicationRequestHandler createPublicationRequestHandler ( )
	{
		IMicroBrokerAgentManager.IPublicationRequestHandler answer = new IMicroBrokerAgentManager.IPublicationRequestHandler ( ) {
			public void handlePublicationRequestFailed ( String topic, byte[] message, int qos, boolean retained, MqttException exception )
			{
				BaseMicroBrokerAgent.this.handlePublicationRequestFailed(topic, message, qos, retained, exception);
			}

			public void handlePublicationRequestSucceeded ( String topic, byte[] message, int qos, boolean retained )
			{
				BaseMicroBrokerAgent.this.handlePublicationRequestSucceeded(topic, message, qos, retained);
			}
		};
		return answer;
	}

	/**
	 * Creates the state handler for this object.
	 * @return the state handler for this object.
	 * @see #getManager
	 */
	private IMicroBrokerAgentManager.IStateHandler createStateHandler ( )
	{
		IMicroBrokerAgentManager.IStateHandler answer = new IMicroBrokerAgentManager.IStateHandler ( ) {
			public void connected ( )
			{
				// Qualified for the same reason as the publication handlers. An unqualified
				// connected ( ) here would call this handler method itself and recurse without
				// end, and the same is true of the other five state callbacks.
				BaseMicroBrokerAgent.this.connected ( );
			}

			public void disconnected ( )
			{
				BaseMicroBrokerAgent.this.disconnected ( );
			}

			public void started ( )
			{
				BaseMicroBrokerAgent.this.started ( );
			}
			
			public void starting ( )
			{
				BaseMicroBrokerAgent.this.starting ( );
			}
			
			public void stopped ( )
			{
				BaseMicroBrokerAgent.this.stopped ( );
			}
			
			public void stopping ( )
			{
				BaseMicroBrokerAgent.this.stopping ( );
			}
		};
		return answer;
	}
	
	/**
	 * Decodes the message into an object via the manager.
	 * @param message the message to decode.
	 * @return the decoded object.
	 */
	protected final Object decode ( byte[] message ) throws ClassNotFoundException, StreamCorruptedException, IOException
	{
		IMicroBrokerAgentManager manager = getManager ( );
		Object answer = manager.decode ( message );
		return answer;
	}

	/**
	 * Called when the receiver is now in the disconnected state.
	 * The default behavior is to do nothing.
	 * Note that disconnection can be caused by something out of
	 * the receiver's control that can be temporary, such as a 
	 * network connection problem.  Therefore it is advisable
	 * to, at some point, try to reconnect, for example by using
	 * tryToReconnect.
	 * @see #connected
	 * @see #tryToReconnect
	 */
	protected void disconnected ( )
	{
		//	Do nothing.
	}

	/**
	 * Answers the default agent id for this object.
	 * @return the default agent id.
	 */
	protected final String getDefaultId ( )
	{
		String answer = MicroBrokerAgentManager.createAgentId ( this );
		return answer;
	}

	/** 
	 * Answers this object's agent id.  The id identifies this
	 * proxy for the purpose of sending and receiving messages via
	 * the MQTT broker.  
	 * To create a new id either return a String object provided
	 * that it is not an empty string or substitute 
	 * <p><pre>getDefaultId ( )</pre></p>
	 * @return String
	 * @see #getDefaultId()
	 */
	public String getId() {
		// The default computes a new id on every call, and getId is called by every log method, by
		// printOn and by createManager. An override must answer a non-empty string. It should also
		// answer the same value each time, since the manager is created with the id answered at
		// creation while later log lines use the current answer.
		String answer = getDefaultId ( );
		return answer;
	}

	/**
	 * Answers the default local broker address, for example: "localhost". 
	 * <p>HTTP examples:</p> 
	 * <ul> 
	 * <li>http://broker.example:8080/myMQTTbroker</li> 
	 * <li>http://203.0.113.10:8080</li> 
	 * <li>https://999.999.999.999:8080/JKL</li> 
	 * </ul> 
	 * <p>TCP/IP examples:</p> 
	 * <ul> 
	 * <li>mqtt.example</li> 
	 * <li>203.0.113.20:1883</li> 
	 * <li>999.999.999.999:8883</li> 
	 * </ul> 
	 * <p>SSL examples:</p> 
	 * <ul> 
	 * <li>SSL://broker.example/myMQTTbroker</li> 
	 * <li>SSL://203.0.113.20:12345</li> 
	 * <li>SSL://999.999.999.999:8883</li> 
	 * </ul> 
	 * @see #getManager
	 */
	protected String getLocalBrokerAddress() {
		IMicroBrokerAgentManager manager = getManager ( );
		String answer = manager.getDefaultLocalBrokerAddress ( );
		return answer;
	}

	/**
	 * Answers the default quality of service level at which to subscribe to a local MQTT broker.
	 * Zero (0) means fire and forget, one (1) means ack at least once, and two (2) means ack only once.
	 * Note: this method is only relevant to local connections.
	 * @return the quality of service.
	 * @see QOS_AT_LEAST_ONCE
	 * @see QOS_AT_MOST_ONCE
	 * @see QOS_ONLY_ONCE
	 */
	protected int getLocalSubscriptionQualityOfService() {
		IMicroBrokerAgentManager manager = getManager ( );
		int answer = manager.getDefaultLocalSubscriptionQualityOfService ( );
		return answer;
	}

	/**
	 * Answers this object's IMicroBrokerAgentManager, creating it on first use.
	 * @return this object's IMicroBrokerAgentManager.
	 * @see #setManager
 	 * @see #createManager 
	 */
	private IMicroBrokerAgentManager getManager() {
		// The manager is created and configured on the first call of any method that needs it, not
		// in the constructor. Because of that, the overridable getters read during configuration
		// run after the subclass constructor has finished, unless that constructor itself reaches
		// the manager. Holding the object lock keeps two threads from both seeing a null field and
		// each creating a manager.
		synchronized ( this )
		{
			if ( this.manager == null )
			{
				IMicroBrokerAgentManager manager = createManager ( );
				setManager ( manager );
			}
		}
		return this.manager;
	}
	
	/**
	 * Answers this object's publication queue id for publications.
	 * @return this object's publication queue id.
	 * @see #getManager()
	 */
	protected int getPublicationQueueId() {
		//	We'll just use the default.
		return 0;
	}
	
	/**
	 * Answers the default keep alive interval.
	 * @return the default keep alive interval.
	 */
	protected short getKeepAliveInterval ( )
	{
		IMicroBrokerAgentManager manager = getManager ( );
		short answer = manager.getDefaultKeepAliveInterval ( );
		return answer;
	}
	
	/**
	 * Answers the default publish arrived message.
	 * @return the default publish arrived message.
	 * @see #getManager()
	 */
	protected final byte[] getPublishArrivedMessage() {
		IMicroBrokerAgentManager manager = getManager ( );
		byte[] answer = manager.getPublishArrivedMessage ( );
		return answer;
	}
	
	/**
	 * Answers the default quality of service at which this object will send the publish arrived message.
	 * @return the default quality of service.
	 * @see #getManager()
	 */
	protected final int getPublishArrivedQualityOfService() {
		IMicroBrokerAgentManager manager = getManager ( );
		int answer = manager.getPublishArrivedQualityOfService ( );
		return answer;
	}

	/**
	 * Answers the default size for the output stream when publishing.
	 * @return the default size for the output stream when publishing.
	 * @see #getManager()
	 */
	protected int getPublishOutputStreamSize() {
		IMicroBrokerAgentManager manager = getManager ( );
		int answer = manager.getDefaultPublishOutputStreamSize ( );
		return answer;
	}

	/**
	 * Answers this object's default quality of service level at which to publish to the MQTT broker.
	 * Zero (0) means fire and forget, one (1) means ack at least once, and two (2) means ack only once.
	 * @return the quality of service.
	 * @see #getManager
	 * @see QOS_AT_LEAST_ONCE
	 * @see QOS_AT_MOST_ONCE
	 * @see QOS_ONLY_ONCE
	 */
	protected int getPublishQualityOfService() {
		IMicroBrokerAgentManager manager = getManager ( );
		int answer = manager.getDefaultPublishQualityOfService ( );
		return answer;
	}

	/**
	 * Answers this object's default re-connection interval.
	 * @return the reconnect interval.
	 */
	protected long getReconnectInterval ( )
	{
		IMicroBrokerAgentManager manager = getManager ( );
		long answer = manager.getDefaultReconnectInterval ( );
		return answer;
	}

	/**
	 * Answers the default remote MQTT broker address.
	 * @return the default remote MQTT broker address.
	 * @see #getManager
	 */
	protected String getRemoteBrokerAddress() {
		IMicroBrokerAgentManager manager = getManager ( );
		String answer = manager.getDefaultRemoteBrokerAddress ( );
		return answer;
	}

	/**
	 * Answers the default remote MQTT broker port.
	 * @return the default remote MQTT broker port.
	 * @see #getManager
	 */
	protected String getRemoteBrokerPort() {
		IMicroBrokerAgentManager manager = getManager ( );
		String answer = manager.getDefaultRemoteBrokerPort ( );
		return answer;
	}
		
	/**
	 * Answers the default quality of service level at which to subscribe to a remote MQTT broker.
	 * Zero (0) means fire and forget, one (1) means ack at least once, and two (2) means ack only once.
	 * Note: this method is only relevant to remote connections.
	 * @return the quality of service.
	 * @see QOS_AT_LEAST_ONCE
	 * @see QOS_AT_MOST_ONCE
	 * @see QOS_ONLY_ONCE
	 */
	protected int getRemoteSubscriptionQualityOfService() {
		IMicroBrokerAgentManager manager = getManager ( );
		int answer = manager.getDefaultRemoteSubscriptionQualityOfService ( );
		return answer;
	}
	
	/**
	 * Answers this object's default re-try interval.
	 * @return the retry interval.
	 */
	protected int getRetryInterval ( )
	{
		IMicroBrokerAgentManager manager = getManager ( );
		int answer = manager.getDefaultRetryInterval ( );
		return answer;
	}

	/**
	 * Answers this object's quality of service levels corresponding to the array returned by {@link #getSubscriptions}.
	 * @return this object's quality of service levels.
	 * @see #getSubscriptions
	 * @see QOS_AT_LEAST_ONCE
	 * @see QOS_AT_MOST_ONCE
	 * @see QOS_ONLY_ONCE
	 */
	protected int[] getSubscriptionQualitiesOfService() {
		// The topics are fetched again rather than passed in, so an override of this method must
		// agree in length and order with getSubscriptions. The default asks the manager for levels
		// for exactly those topics.
		IMicroBrokerAgentManager manager = getManager ( );
		String[] topics = getSubscriptions ( );
		int[] answer = manager.getDefaultSubscriptionQualitiesOfService ( topics );
		return answer;
	}
	
	/**
	 * Answers the default array of topics to subscribe to.
	 * <p>Use {@link #NO_SUBSCRIPTIONS} to not subscribe to anything.
	 * Use {@link #ALL_TOPICS} to subscribe to everything.
	 * Otherwise provide an array of topics to subscribe to.</p>
	 * The default is {@link #NO_SUBSCRIPTIONS}.  
	 * @return the array of topics to subscribe to.
	 */
	protected String[] getSubscriptions ( )
	{
		// With this default, configureManagerSubscriptions returns before any quality levels are
		// computed and nothing is subscribed at creation.
		return NO_SUBSCRIPTIONS;
	}
	
	/**
	 * Answers how large to make the toString buffer.  The default is 50.
	 * This method is called by toString().
	 * @return the size for the toString() buffer.
	 * @see #toString
	 */
	protected int getToStringBufferSize ( )
	{
		int answer = 50;
		return answer;
	}

	/**
	 * Handles the case that the connection has dropped.
	 * The default behavior is to delegate to the manager.
	 * @return true if we should reconnect, false if we should 
	 * let the dropped connection stand and fix it ourselves.
	 * @see com.ibm.witt.mbaf.BaseMicroBrokerAgent#disconnected
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#tryToReconnect
	 */
	protected boolean handleConnectionLost ( )
	{
		IMicroBrokerAgentManager manager = getManager ( );
		// The default leaves the decision to the manager. An override answers false to keep the
		// dropped connection and handle it itself, for example with tryToReconnect.
		boolean answer = manager.handleConnectionLost ( );
		return answer;
	}

	/**
	 * Handles the case that a primitive byte array is received.
	 * The default implementation is to hand off processing to the manager.
	 * @param topic the topic on which the byte array was received.
	 * @param message the byte array byte array.
	 * @param qos the quality of service at which the byte array was received.
	 * @param retained whether the byte array was retained.
	 * @see <a href="#handlePublishArrived(String, Object)">handlePublishArrived ( topic, object )</a>
	 * @see <a href="#handlePublishArrivedException(String, Object, Throwable)">handlePublishArrivedException</a>
	 * @see #getManager
	 */
	protected void handlePrimitivePublishArrived(String topic, byte[] message, int qos, boolean retained) {
		// The handler installed in configureManagerHandlers forwards each arriving byte array to
		// this method. By default this method hands the array straight back to the manager. An
		// override that does not call super takes over that processing completely.
		IMicroBrokerAgentManager manager = getManager ( );
		manager.handlePrimitivePublishArrived ( topic, message, qos, retained );
	}

	/**
	 * Handles the case that a publish request has failed.
	 * Delegates to handlePublicationRequestFailed ( topic, message, qos, mqttException ).
	 * @see com.ibm.witt.mbaf.BaseMicroBrokerAgent#handlePublicationRequestFailed(java.lang.String, byte[], int, com.ibm.mqtt.MqttException)
	 */
	protected void handlePublicationRequestFailed(String topic, byte[] message, int qos, boolean retained, MqttException exception) {
		// The retained flag is dropped here. A subclass that needs the flag overrides this
		// five-argument form; otherwise overriding the four-argument form is enough, because the
		// handler always enters through this one.
		handlePublicationRequestFailed ( topic, message, qos, exception );
	}

	/**
	 * Handles the case that a publish request has failed by logging an error.
	 * @param topic the topic on which the publish request failed.
	 * @param message the message published on the topic.
	 * @param qos the quality of service.
	 * @param exception the exception that caused the publish request to fail.
	 */
	protected void handlePublicationRequestFailed(String topic, byte[] message, int qos, MqttException exception) {
		Object unserialized = null;
		try {
			unserialized = decode ( message );
		} catch ( ClassNotFoundException cnf ) {
			String msg = cnf.getMessage ( );
			logError ( msg, cnf );
		} catch ( StreamCorruptedException sce ) {
			String msg = sce.getMessage ( );
			logError ( msg, sce );
		} catch ( IOException io ) {
			String msg = io.getMessage ( );
			logError ( msg, io );
		}
		// The fallback also covers a message that decodes without error to null. In either case
		// the log line receives the manager's string form of the bytes instead.
		if ( unserialized == null )
		{
			unserialized = toString ( message );
		}
		// The quality of service is boxed so it can be placed in the Object array. The array order
		// matches the placeholders of the message key: {0} topic, {1} the decoded message or its
		// string form, {2} quality of service. For example, topic "a/b" with qos 1 gives the
		// arguments "a/b", the decoded message, and Integer 1.
		Object[] messageArguments = { topic, unserialized, new Integer ( qos ) };
		String msgTemplate = Messages.getString ( PUBLICATION_REQUEST_FAILED_KEY );
		String msg = MessageFormatter.format ( msgTemplate, messageArguments );
		// The formatted text is logged together with the original publish exception, not with any
		// decode exception logged above.
		logError ( msg, exception );
	}

	/**
	 * Handles the case that a publish request has succeeded.
	 * Delegates to handlePublicationRequestSucceeded ( topic, message, qos ).
	 * @see com.ibm.witt.mbaf.BaseMicroBrokerAgent#handlePublicationRequestSucceeded(java.lang.String, byte[], int)
	 */
	protected void handlePublicationRequestSucceeded(String topic, byte[] message, int qos, boolean retained) {
		// Drops the retained flag in the same way as handlePublicationRequestFailed. Subclasses
		// that do not need the flag override the three-argument form.
		handlePublicationRequestSucceeded ( topic, message, qos );
	}

	/**
	 * Handles the case that a publish request has succeeded.
	 * The default behavior is to do nothing.
	 * @param topic the topic on which the publish request succeeded.
	 * @param message the message published on the topic.
	 * @param qos the quality of service.
	 */
	protected void handlePublicationRequestSucceeded(String topic, byte[] message, int qos) {
		//	Do nothing.
	}

	/**
	 * Handle a publish request arrival.
	 * @param topic the topic on which the object arrived.
	 * @param message the object received for the specified topic.
	 * @see <a href="#handlePrimitivePublishArrived(String, byte[], int, boolean)">handlePrimitivePublishArrived ( topic, byteArray, qos, retained )</a>
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#handlePublishArrived
	 */
	protected void handlePublishArrived ( String topic, Object message ) {
		IMicroBrokerAgentManager manager = getManager ( );
		// As with handlePrimitivePublishArrived, the default returns the arrival to the manager.
		// An override that does not call super receives the decoded object here instead.
		manager.handlePublishArrived ( topic, message );
	}

	/**
	 * Handles the case that an exception occurred when trying to process a publish arrived.
	 * The default behavior is to hand off processing to the manager.
	 * @param topic the topic on which the object arrived.
	 * @param message the object received for the specified topic.
	 * @param throwable the exception that occurred.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#handlePublishArrivedException
	 */
	protected void handlePublishArrivedException(String topic, Object message, Throwable throwable) {
		IMicroBrokerAgentManager manager = getManager ( );
		// The default hands the failure back to the manager. An override that does not call super
		// is the only place this failure is handled.
		manager.handlePublishArrivedException ( topic, message, throwable );
	}

	/**
	 * Answers whether a clean session should be used.
	 * @return true if a clean session should be used, false otherwise.
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#getDefaultIsCleanSession ( )
	 * @see #getManager
	 */
	protected boolean isCleanSession ( )
	{
		IMicroBrokerAgentManager manager = getManager ( );
		boolean answer = manager.getDefaultIsCleanSession ( );
		return answer;
	}
	
	/**
	 * Answers whether the manager is connected.
	 * @return whether the manager is connected.
	 * @see #getManager
	 */
	protected final boolean isConnected ( )
	{
		IMicroBrokerAgentManager manager = getManager ( );
		boolean answer = manager.isConnected ( );
		return answer;
	}
	
	/**
	 * Answers whether we should connect to a local MQTT broker.
	 * @return true if we should connect to a local MQTT broker.
	 */
	protected boolean isLocalConnection ( )
	{
		IMicroBrokerAgentManager manager = getManager ( );
		boolean answer = manager.getDefaultIsLocalConnection ( );
		return answer;
	}

	/**
	 * Answers whether the agent has been started.
	 * @return true if the agent has been started, false otherwise.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#isStarted
	 */
	public final boolean isStarted ( )
	{
		// Like every query that goes through getManager, asking whether the agent is started
		// creates and configures the manager on the first call, including its initial subscription
		// request.
		IMicroBrokerAgentManager manager = getManager ( );
		boolean answer = manager.isStarted ( );
		return answer;
	}
	
	/**
	 * Logs a debug message.
	 * The default implementation is to forward the message to LogUtility.logDebug ( ).
	 * @param message the message to log.
	 * @see com.ibm.esc.oaf.base.util.LogUtility#logDebug
	 * @see #logError ( message )
	 * @see #logError ( message, throwable )
	 * @see #logInfo
	 * @see #logWarning
	 */
	protected final void logDebug ( String message )
	{
		// Logging reaches only getId and never the manager, so with the default id it can be used
		// while the manager is being configured, as configureManagerSubscriptions does.
		String id = getId ( );
		LogUtility.logDebug ( id, message );
	}
	
	/**
	 * Logs an error message.
	 * The default implementation is to forward the message to LogUtility.logError ( ).
	 * @param message the message to log.
	 * @see com.ibm.esc.oaf.base.util.LogUtility#logError ( java.lang.String )
	 * @see #logError ( message, throwable )
	 * @see #logDebug
	 * @see #logInfo
	 * @see #logWarning
	 */
	protected final void logError ( String message )
	{
		String id = getId ( );
		LogUtility.logError ( id, message );
	}

	/**
	 * Logs an error message.
	 * The default implementation is to forward the message to LogUtility.logError ( ).
	 * @param message the message to log.
	 * @param throwable the exception that was thrown.
	 * @see com.ibm.esc.oaf.base.util.LogUtility#logError ( java.lang.String, java.lang.Throwable )
	 * @see #logError ( message )
	 * @see #logDebug
	 * @see #logInfo
	 * @see #logWarning
	 */
	protected final void logError ( String message, Throwable throwable )
	{
		String id = getId ( );
		LogUtility.logError ( id, message, throwable );
	}

	/**
	 * Logs an informational message.
	 * The default implementation is to forward the message to LogUtility.logInfo ( ).
	 * @param message the message to log.
	 * @see com.ibm.esc.oaf.base.util.LogUtility#logInfo
	 * @see #logDebug
	 * @see #logError ( message )
	 * @see #logError ( message, throwable )
	 * @see #logWarning
	 */
	protected final void logInfo ( String message )
	{
		String id = getId ( );
		LogUtility.logInfo ( id, message );
	}
	
	/**
	 * Logs an warning message.
	 * The default implementation is to forward the message to LogUtility.logWarning ( ).
	 * @param message the message to log.
	 * @see com.ibm.esc.oaf.base.util.LogUtility#logWarning
	 * @see #logDebug
	 * @see #logError ( message )
	 * @see #logError ( message, throwable )
	 * @see #logInfo
	 */
	protected final void logWarning ( String message )
	{
		String id = getId ( );
		LogUtility.logWarning ( id, message );
	}

	/**
	 * Forward a publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @param qos the quality of service.
	 * @param retained whether the message should be retained.
	 */
	public final void primitivePublish ( String topic, byte[] message, int qos, boolean retained )
	{
		IMicroBrokerAgentManager manager = getManager ( );
		// Every publish method here reads the queue id through getPublicationQueueId. Overriding
		// that one method therefore changes the queue for all publications from this agent; the
		// default answers 0.
		int queueID = getPublicationQueueId ( );
		manager.primitivePublish ( queueID, topic, message, qos, retained );
	}

	/**
	 * Prints the id on the buffer.
	 * @param buffer in which to print.
	 * @see #toString
	 */
	protected void printOn ( StringBuffer buffer )
	{
		String value = getId ( );
		buffer.append ( value );
	}

	/**
	 * Forwards a publish request.
	 * @param topic the topic on which to publish the object.
	 * @see #getManager
	 */
	public void publish(String topic) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic );
	}

	/**
	 * Forwards a boolean publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, boolean )
	 */
	public void publish(String topic, boolean message) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message );
	}

	/**
	 * Forwards a boolean publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @param qos the quality of service.
	 * @param retained whether the message should be retained.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, boolean, int, boolean )
	 */
	public void publish(String topic, boolean message, int qos, boolean retained ) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message, qos, retained );
	}

	/**
	 * Forwards a byte publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, byte )
	 */
	public void publish(String topic, byte message) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message );
	}

	/**
	 * Forwards a byte publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @param qos the quality of service.
	 * @param retained whether the message should be retained.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, byte, int, boolean )
	 */
	public void publish(String topic, byte message, int qos, boolean retained) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message, qos, retained );
	}

	/**
	 * Forwards a character publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, char )
	 */
	public void publish(String topic, char message) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message );
	}
	
	/**
	 * Forwards a character publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @param qos the quality of service.
	 * @param retained whether the message should be retained.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, char, int, boolean )
	 */
	public void publish(String topic, char message, int qos, boolean retained ) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message, qos, retained );
	}

	/**
	 * Forwards a double publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, double )
	 */
	public void publish(String topic, double message) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message );
	}

	/**
	 * Forwards a double publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @param qos the quality of service.
	 * @param retained whether the message should be retained.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, double, int, boolean )
	 */
	public void publish(String topic, double message, int qos, boolean retained) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );		
		manager.publish ( queueID, topic, message, qos, retained );
	}

	/**
	 * Forwards a float publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, float )
	 */
	public void publish(String topic, float message) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message );
	}

	/**
	 * Forwards a float publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @param qos the quality of service.
	 * @param retained whether the message should be retained.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, float, int, boolean )
	 */
	public void publish(String topic, float message, int qos, boolean retained) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message, qos, retained );
	}

	/**
	 * Forwards an int publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, int )
	 */
	public void publish(String topic, int message) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message );
	}

	/**
	 * Forwards a publish request with the given quality of service and retention.
	 * @param topic the topic on which to publish.
	 * @param qos the quality of service.
	 * @param retained whether the message should be retained.
	 * @see #getManager
	 */
	public void publish(String topic, int qos, boolean retained) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, qos, retained );
	}

	/**
	 * Forwards an int publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @param qos the quality of service.
	 * @param retained whether the message should be retained.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, int, int, boolean )
	 */
	public void publish(String topic, int message, int qos, boolean retained)
	{
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message, qos, retained );
	}

	/**
	 * Forwards a long publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, long )
	 */
	public void publish(String topic, long message) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message );
	}

	/**
	 * Forwards a long publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @param qos the quality of service.
	 * @param retained whether the message should be retained.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, long, int, boolean )
	 */
	public void publish(String topic, long message, int qos, boolean retained) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message, qos, retained );
	}

	/**
	 * Forwards a publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, java.lang.Object )
	 */
	public void publish(String topic, Object message) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message );
	}
	
	/**
	 * Forwards a publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @param qos the quality of service.
	 * @param retained whether the message should be retained.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, java.lang.Object, int, boolean )
	 */
	public void publish(String topic, Object message, int qos, boolean retained) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message, qos, retained );
	}

	/**
	 * Forwards a short publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, short )
	 */
	public void publish(String topic, short message) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message );
	}
	
	/**
	 * Forwards a short publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @param qos the quality of service.
	 * @param retained whether the message should be retained.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, short, int, boolean )
	 */
	public void publish(String topic, short message, int qos, boolean retained) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message, qos, retained );
	}

	/**
	 * Forwards a String publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, java.lang.String )
	 */
	public void publish(String topic, String message) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message );
	}

	/**
	 * Forwards a String publish request.
	 * @param topic the topic on which to publish the object.
	 * @param message the object to publish on the specified topic.
	 * @param qos the quality of service.
	 * @param retained whether the message should be retained.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#publish ( int, java.lang.String, java.lang.String, int, boolean )
	 */
	public void publish(String topic, String message, int qos, boolean retained) {
		IMicroBrokerAgentManager manager = getManager ( );
		int queueID = getPublicationQueueId ( );
		manager.publish ( queueID, topic, message, qos, retained );
	}

	/**
	 * Sets this object's IMicroBrokerAgentManager.
	 * @see #getManager
	 */
	private void setManager(IMicroBrokerAgentManager manager) {
		// Only called from createManager and getManager with a manager just created; nothing in
		// this class sets the field back to null.
		this.manager = manager;
	}

	/**
	 * Sends a start request via the manager.
	 * @throws MqttException if any problems occur preventing the
	 * manager from starting.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#start
	 */
	public void start ( ) throws MqttException
	{
		// If this is the first use of the manager, getManager creates and configures it first. The
		// properties, handlers and initial subscription request are therefore all applied before
		// start is sent.
		IMicroBrokerAgentManager manager = getManager ( );
		manager.start ( );
	}

	/**
	 * Called when the receiver is now in the started state.
	 * The default behavior is to do nothing.
	 * @see #getManager
	 */
	protected void started ( )
	{
		//	Do nothing.
	}

	/**
	 * Called when the receiver is now in the starting state.
	 * The default behavior is to do nothing.
	 * @see #getManager
	 */
	protected void starting ( )
	{
		//	Do nothing.
	}

	/**
	 * Send a synchronous start request via the manager.  
	 * @throws MqttException if any problems occur preventing the
	 * manager from starting.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#startSynchronously
	 */
	public void startSynchronously() throws MqttException {
		// As with start, the first call creates and configures the manager before the synchronous
		// start request is sent.
		IMicroBrokerAgentManager manager = getManager ( );
		manager.startSynchronously ( );
	}

	/**
	 * Sends a stop request via the manager.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#stop
	 */
	public void stop ( ) throws MqttException
	{
		IMicroBrokerAgentManager manager = getManager ( );
		manager.stop ( );
	}

	/**
	 * Called when the receiver is now in the stopped state.
	 * The default behavior is to do nothing.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#stop
	 */
	protected void stopped ( )
	{
		//	Do nothing.
	}

	/**
	 * Called when the receiver is now in the stopping state.
	 * The default behavior is to do nothing.
	 * @see #getManager
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#stop
	 */
	protected void stopping ( )
	{
		//	Do nothing.
	}
	
	/**
	 * Subscribes to the specified topics with the specified qualities of service.
	 * @throws MqttException if any problems occur preventing the
	 * manager from sending the subscribe request to the MQTT broker.
	 * @throws MqttNotConnectedException occurs when a subscribe is attempted while the manager is not connected.  Use waitUntilConnected ( ) to delay the subscribe attempt until it is connected.
	 * @see IMicroBrokerAgentManager#subscribe(java.lang.String[], int[])
	 * @see #getManager
	 * @see <a href="#unsubscribe(java.lang.String[])">unsubscribe</a>
	 */
	public void subscribe(String[] topics, int[] qualitiesOfService) throws MqttException, MqttNotConnectedException {
		IMicroBrokerAgentManager manager = getManager ( );
		// Topics and quality levels are passed through unchanged. Unlike the initial subscriptions
		// made during configuration, an MqttException here propagates to the caller instead of
		// being logged.
		manager.subscribe ( topics, qualitiesOfService );
	}

	/**
	 * Answers the textual representation of this object.
	 * @return the textual representation of this object.
	 * @see #printOn
	 * @see #getToStringBufferSize
	 */
	public String toString ( )
	{
		// The size is only the initial capacity of the buffer, and a longer id still fits because
		// StringBuffer grows as needed. With the default of 50, an id of 60 characters causes the
		// buffer to grow once.
		int length = getToStringBufferSize ( );
		StringBuffer buffer = new StringBuffer ( length );
		// printOn uses getId and not the manager, so with the default getId and printOn this
		// method never creates the manager.
		printOn ( buffer );
		String answer = buffer.toString ( );
		return answer;
	}

	/**
	 * Answers the string representation of the message.
	 * @param message to convert to string representation.
	 * @return a string representation of the message.
	 */
	protected final String toString ( byte[] message )
	{
		// Unlike toString ( ), this overload goes through getManager. It therefore creates and
		// configures the manager, including the initial subscriptions, if the manager does not
		// exist yet.
		IMicroBrokerAgentManager manager = getManager ( );
		String answer = manager.toString ( message );
		return answer;
	}

	/**
	 * Tries to reconnect via the manager using the given interval.
	 * @see #handleConnectionLost
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#tryToReconnect ( long )
	 * @see #getManager
	 */
	protected final void tryToReconnect ( long timeoutInMilliseconds )
	{
		IMicroBrokerAgentManager manager = getManager ( );
		// The interval is passed through unchanged; the two-argument form below additionally
		// limits the number of attempts.
		manager.tryToReconnect ( timeoutInMilliseconds );
	}
	
	/**
	 * Tries to reconnect via the manager using the given interval
	 * and maximum.
	 * @see #handleConnectionLost
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#tryToReconnect ( long, long )
	 * @see #getManager
	 */
	protected final void tryToReconnect ( long timeoutInMilliseconds, long numberOfTries )
	{
		IMicroBrokerAgentManager manager = getManager ( );
		manager.tryToReconnect ( timeoutInMilliseconds, numberOfTries );
	}

	/**
	 * Unsubscribes from the specified topics.
	 * @param topics an array of the topics from which to unsubscribe.
	 * @throws MqttException if any problems occur preventing the
	 * manager from sending the unsubscribe request to the MQTT broker.
	 * @throws MqttNotConnectedException occurs when an unsubscribe is attempted while the manager 
	 * is not connected.  Use waitUntilConnected ( ) to delay the unsubscribe attempt until it
	 * is connected.
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#unsubscribe
	 * @see #getManager
	 * @see #subscribe
	 */
	public void unsubscribe ( String[] topics ) throws MqttException, MqttNotConnectedException
	{
		IMicroBrokerAgentManager manager = getManager ( );
		manager.unsubscribe ( topics );
	}
	
	/**
	 * Waits for the broker to connect.
	 * @throws InterruptedException if any thread has interrupted the current thread. 
	 * The interrupted status of the current thread is cleared when this exception is thrown.
	 * @see #getManager
	 * @see <a href="#subscribe(java.lang.String[], int[])">subscribe</a>
	 * @see com.ibm.witt.mbaf.service.IBaseMicroBrokerAgent#isStarted ()
	 * @see com.ibm.witt.mbaf.service.IMicroBrokerAgentManager#waitUntilConnected ()
	 */
	public final void waitUntilConnected ( ) throws InterruptedException
	{
		// This also creates the manager on first use, so calling it before start still configures
		// the manager; it then waits on that manager.
		IMicroBrokerAgentManager manager = getManager ( );
		manager.waitUntilConnected ( );
	}
	
}
