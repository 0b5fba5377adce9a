package com.ibm.witt.mbaf.service;

import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttNotConnectedException;

import java.io.IOException;
import java.io.StreamCorruptedException;

/**
 * Service interface for a generic agent running in an OSGi Environment.
 * It abstracts publication and subscription to an MQTT-style broker.
 * 
 */
public interface IMicroBrokerAgentManager
{
	/**
	 * A wildcard covering the whole of the local broker's publication tree 
	 */
	String[] ALL_TOPICS = new String[] {"#"};
	/**
	 * These match the three MQTT levels; QOS_ONLY_ONCE is level 2, delivered exactly once.
	 */
	int		QOS_AT_MOST_ONCE	= 0;
	int		QOS_AT_LEAST_ONCE	= 1;
	int		QOS_ONLY_ONCE		= 2;
	
	//-- SUB RESPONDERS
	void handlePrimitivePublishArrived(String topic, byte[] payload, int qos, boolean retained);
	/**
	 * Receives the decoded payload, while handlePrimitivePublishArrived receives the raw encoded
	 * bytes.
	 */
	void handlePublishArrived( String topic, Object payload);	
	/**
	 * Receives the payload and the failure raised while handling an arrived publication.
	 */
	void handlePublishArrivedException(String topic, Object payload, Throwable exception);
	boolean handleConnectionLost();
	
	//-- ACCESSORS		
	String 	getDefaultLocalBrokerAddress();
	/**
	 * The remote port is set and read separately as a String through getDefaultRemoteBrokerPort.
	 */
	String 	getDefaultRemoteBrokerAddress();
	
	/**
	 * @return the local subscription quality of service between this agent and its local broker
	 */
	int 	getDefaultLocalSubscriptionQualityOfService();

	/**
	 * @return the remote subscription quality of service between this agent and a remote agent 
	 */
	int		getDefaultRemoteSubscriptionQualityOfService();
	
	/**
	 * @return the quality of service used for all publications
	 */
	int		getDefaultPublishQualityOfService();
	
	/**
	 * @return the default flag indicating if the connection is to a local broker
	 */
	boolean getDefaultIsLocalConnection();
	
	/**
	 * @return the default keep alive interval of this local MQTT client
	 */
	short 	getDefaultKeepAliveInterval();
	
	/**
	 * @return the default retry interval
	 */
	int 	getDefaultRetryInterval();
	
	/**
	 * @return the default length of time to wait between reconnection attempts if disconnected
	 */
	long 	getDefaultReconnectInterval();
	
	/**
	 * @return the default port number on which the remote broker is listening
	 */
	String 	getDefaultRemoteBrokerPort();
	
	byte[] 	getPublishArrivedMessage();

	/**
	 * @return the default clean session flag
	 */
	boolean getDefaultIsCleanSession();
	
	/**
	 * @return the quality of service of the publication that currently is being processed
	 *  within this class.  Can only be used at the time of delivery.
	 */
	int 	getPublishArrivedQualityOfService();
	
	/**
	 * @return the initial number of bytes of the stream into which messages to be published are encoded
	 */
	int 	getDefaultPublishOutputStreamSize();
	
	/**
	 * @return instance's unique ID.
	 * 
	 */
	String 	getId();

	/**
	 * Decode an encoded message payload.
	 * 
	 * @param encodedMessage the encoded message
	 * @return the decoded object
	 */
	Object	decode(byte[] encodedMessage) throws ClassNotFoundException, StreamCorruptedException, IOException;
	
	/**
	 * Unlike startSynchronously, this does not promise to wait for the connection; callers that
	 * need one can follow it with waitUntilConnected.
	 */
	void 	start() throws MqttException;
	
	/**
	 * Start the managed service agent and wait until it reports that
	 * it has connected to the broker.
	 * 
	 * @throws MqttException if the agent cannot be started
	 */
	void	startSynchronously() throws MqttException;

	/**
	 * Allow our caller to synchronously wait until we're connected
	 * 
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	void    waitUntilConnected() throws InterruptedException;

	/**
	 * Allow our caller to attempt to reconnect
	 * 
	 * @param reconnectInterval try again after this long
	 * @param reconnectDeadlineInterval try again up to this long
	 */
	void    tryToReconnect(long reconnectInterval);
	/**
	 * The javadoc above covers both overloads; reconnectDeadlineInterval applies only to this one.
	 */
	void    tryToReconnect(long reconnectInterval, long reconnectDeadlineInterval);

	/**
	 * A handle for switching the connections on and off 
	 */
	void    stop() throws MqttException;
	
	/** 
	 * @return false means we're definitely stopped; true means we're trying to stay alive
	 */
	boolean isStarted();
	
	/** 
	 * @return false means we're definitely disconnected; true means we've actually talked to the broker
	 */
	boolean isConnected();
	
	/**
	 * The retry interval is an int, while the reconnect interval is a long; the two are set
	 * independently.
	 */
	void setRetryInterval(int retryInterval);

	/**
	 * Sets whether the physical connection is to a broker on the same VM or if it's remote.
	 * Note that if the connection is not a local connection, it's considered
	 * to be a remote connection.
	 * 
	 * @param isLocalConnection flag indicating if the connection being used is between two microbrokers in the
	 * same VM or a connection to a broker that may not be local to this VM.
	 */
	void setLocalConnection(boolean isLocalConnection);

	/**
	 * Sets the quality of service used for a connection to a 
	 * remote MQTT Broker.
	 * 
	 * @param remoteSubscriptionQualityOfService the quality of service between
	 * two or more bridged remote brokers.
	 */
	void setRemoteSubscriptionQualityOfService(int remoteSubscriptionQualityOfService);

	/**
	 * Unsubscribe from receiving any more publications.
	 * @param topicFilters the topic filters to unsubscribe from
	 */
	void 	unsubscribe(String[] topicFilters) throws MqttException, MqttNotConnectedException;
	
	/**
	 * Subscribe to receiving publications for the given list of topic filters.
	 * @param topicFilters the topic filters to subscribe to
	 * @param topicQualitiesOfService the quality of service for each topic filter
	 */
	void 	subscribe(String[] topicFilters, int[] topicQualitiesOfService) throws MqttException, MqttNotConnectedException;

	/**
	 * Set the outgoing quality of service used in the transmission of publications sent from
	 * this publisher.
	 * 
	 * @param qualityOfService the default quality of service that sent publications
	 * are to be published under
	 */
	void setPublishQualityOfService(int qualityOfService);

	/**
	 * Sets the quality of service used in a circular connection, that is:  for peer services
	 * that are to connect back to the 'parent' local broker.
	 * 
	 * @param localSubscriptionQualityOfService the expected quality of service for
	 * circular local communication back to the local broker from this parent process
	 */
	void setLocalSubscriptionQualityOfService(int localSubscriptionQualityOfService);

	/**
	 * Meant to feed subscribe, whose QoS array pairs by index with the topic filter array, one
	 * entry per filter.
	 */
	int[] getDefaultSubscriptionQualitiesOfService(String[] remoteTopics);

	/**
	 * Sets whether the client uses a clean session.
	 * 
	 * @param isCleanSession flag indicating if the
	 * mqtt broker should discard this client id's previous subscription information.
	 */
	void setCleanSession(boolean isCleanSession);

	/**
	 * Sets the interval between keep alive signals to the MQTT Broker.
	 * 
	 * @param keepAliveInterval the time to wait between keep alive signals that this agent
	 * sends to the remote broker
	 */
	void setKeepAliveInterval(short keepAliveInterval);

	/**
	 * Sets the length of time to wait before trying to reconnect
	 * to the MQTT Broker.
	 * 
	 * @param reconnectInterval the length of time to wait between connection attempts.
	 */
	void setReconnectInterval(long reconnectInterval);
	
	/**
	 * Normal users of this class do not need to tweak this
	 * 
	 * @param remoteBrokerPort the port number on which the remote MqttBroker is listening
	 */
	void setRemoteBrokerPort(String remoteBrokerPort);

	/**
	 * Set our agent's broker address.
	 * 
	 * @param brokerAddress address string for MQTT formatted broker address
	 */
	void setBrokerAddress(String brokerAddress);
	
	/**
	 * Sets the handler to which arrived publications are passed.
	 * 
	 * @param handler the handler for arrived publications
	 */
	void setPublicationArrivedHandler(IPublicationArrivedHandler handler);
	
	/**
	 * Sets the handler to which events relating to the lifecycle of this
	 * agent's connection to its Mqtt Broker are distributed.
	 * 
	 * @param handler the handler for state changes
	 */
	void setStateHandler(IStateHandler handler);
	
	/**
	 * Sets the handler for the outcome of publication requests.
	 * 
	 * @param handler the handler for publication request results
	 */
	void setPublicationRequestHandler(IPublicationRequestHandler handler);
	
	/**
	 * Set the initial size in bytes of the output stream into which messages are encoded.
	 * 
	 * @param defaultPublishOutputStreamSizeInBytes initial size of the stream into which encoded
	 * messages are written
	 */
	void setPublishOutputStreamSize(int defaultPublishOutputStreamSizeInBytes);

	//-- WORKERS
	/** 
	 * Publish a message on the given topic at the default quality of service, not retained.
	 * @param queueId the id of the publication queue used for publishing
	 * @param topic the topic to publish the message on
	 * @param message the message to be published
	 */
	void publish( int queueId, String topic, int message);
	/**
	 * Publish NULL on the given topic at the given quality of service.
	 */
	void publish( int queueId, String topic, int qualityOfService, boolean isRetained);
	void publish( int queueId, String topic, boolean message);
	void publish( int queueId, String topic, byte message);	
	void publish( int queueId, String topic, char message);
	void publish( int queueId, String topic, double message);	
	void publish( int queueId, String topic, float message);
	void publish( int queueId, String topic, short message);
	void publish( int queueId, String topic, long message);
	void publish( int queueId, String topic, String message);
	/**
	 * Java picks this overload for boxed values such as an Integer, because the first phase of
	 * overload resolution accepts a subtype match before it tries unboxing. A byte[] also lands
	 * here; pre-encoded bytes belong in primitivePublish.
	 */
	void publish( int queueId, String topic, Object message);
	void publish( int queueId, String topic);
	
	/**
	 * Publish the given message at a particular quality of service, optionally retaining
	 * the publication at the broker.
	 * 
	 * @param queueId the id of the publication queue used for publishing
	 * @param topic the topic to get the publication to the desired subscribers
	 * @param message the message to publish 
	 * @param qualityOfService the quality of service used for publication
	 * @param isRetained flag indicating if the broker should retain the publication for delivery
	 * to subsequent subscribers
	 */		
	void publish( int queueId, String topic, int message, int qualityOfService, boolean isRetained);
	void publish( int queueId, String topic, boolean message, int qualityOfService, boolean isRetained);
	void publish( int queueId, String topic, byte message, int qualityOfService, boolean isRetained);	
	void publish( int queueId, String topic, char message, int qualityOfService, boolean isRetained);
	void publish( int queueId, String topic, double message, int qualityOfService, boolean isRetained);	
	void publish( int queueId, String topic, float message, int qualityOfService, boolean isRetained);
	void publish( int queueId, String topic, short message, int qualityOfService, boolean isRetained);
	void publish( int queueId, String topic, long message, int qualityOfService, boolean isRetained);
	void publish( int queueId, String topic, String message, int qualityOfService, boolean isRetained);
	/**
	 * A null message resolves to the String overload rather than this one, since String is the
	 * more specific type.
	 */
	void publish( int queueId, String topic, Object message, int qualityOfService, boolean isRetained);
	
	
	/**
	 * Publish a pre-encoded byte message (byte[]) on the given topic at the given qos
	 * @param queueId the id of the publication queue used for publishing
	 * @param topic the topic for selecting message consumers that may want to receive the published message
	 * @param message the encoded message to be published
	 * @param qualityOfService the quality of service used for publication
	 * @param isRetained flag indicating if the broker should retain the publication
	 */
	void primitivePublish( int queueId, String topic, byte[] message, int qualityOfService, boolean isRetained);
	
	/**
	 * Produce a string representation of a byte array message.  Useful
	 * for exploring our output's payload when it's weird (or binary).
	 */
	String toString(byte[] message);
	
	
	/**
	 * Registered through setStateHandler. The callbacks pair up as starting/started,
	 * stopping/stopped and connected/disconnected.
	 */
	public interface IStateHandler
	{
		void started();

		void starting();

		void connected();

		void disconnected();

		void stopping();

		void stopped();		
	}
	
	/**
	 * Handler for the outcome of publication requests.
	 */
	public interface IPublicationRequestHandler
	{
		/**
		 * Called when a publication request succeeded.
		 * 
		 * @param topic       the topic of the publication
		 * @param payload     the payload of the publication
		 * @param qos         the quality of service of the publication
		 * @param retained    whether the publication is retained
		 */		
		void handlePublicationRequestSucceeded(String topic, byte[] payload, int qos, boolean retained);

		/**
		 * Called when a publication request failed.
		 * 
		 * @param topic       the topic of the publication
		 * @param payload     the payload of the publication
		 * @param qos         the quality of service of the publication
		 * @param retained    whether the publication is retained
		 * @param e           the cause of the failure
		 */
		void handlePublicationRequestFailed(String topic, byte[] payload, int qos, boolean retained, MqttException e);
	}

	/**
	 * Its methods have the same signatures as the sub responders of the manager, so the manager
	 * can forward each arrival to the handler unchanged.
	 */
	public interface IPublicationArrivedHandler
	{
		/**
		 * Called with the raw encoded content of an arrived publication.
		 * 
		 * @param topic the topic of the publication
		 * @param payload the encoded payload
		 * @param qos the quality of service of the publication
		 * @param retained whether the publication is retained
		 */
		void handlePrimitivePublishArrived(String topic, byte[] payload, int qos, boolean retained);

		/**
		 * Called when a publication has arrived and its payload was decoded.
		 * 
		 * @param topic the topic of the publication
		 * @param payload the decoded payload
		 */
		void handlePublishArrived(String topic, Object payload);

		/** 
		 * Called when handling an arrived publication failed.
		 * 
		 * @param topic the topic of the publication
		 * @param payload the payload of the publication
		 * @param t the exception being thrown
		 */
		void handlePublishArrivedException(String topic, Object payload, Throwable t);
	}
}
