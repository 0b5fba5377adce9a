package com.ibm.witt.mbaf.service;

import java.util.List;

/**
 * Service interface for querying and displaying MicroBroker Agent Services.
 * 
 */
public interface MicroBrokerQueryService
	{
	/**
	 * The fully qualified name of this interface, under which the service is registered.
	 */
	public static final String SERVICE_NAME = MicroBrokerQueryService.class.getName();
	
	/**
	 * This method and the four after it each report topics found in one of the published, received
	 * or subscribed sets but not in another.
	 */
	List getReceivedTopicsNotPublished();
	List getPublishedTopicsNotSubscribed();
	List getPublishedTopicsNotReceived();
	List getSubscribedTopicsNotReceived();
	List getSubscribedTopicsNotPublished();

	/**
	 * @return true if the topic filter is a wildcard topic
	 */
	boolean isWildcardTopic(String topicFilter);
	
	/**
	 * Remove the agent with the given node name
	 */
	void removeAgent(String nodeName);
	void removeSubscribedTopics();
	void removeReceivedTopics();
	void removePublishedTopics();
	void removePublishedAndReceivedTopics();
	
	List getPublishingAgents();
	List getSubscribingAgents();
	List getReceivingAgents();
	
	/**
	 * @return the known agents
	 */
	List getAgents();
	
	/**
	 * @return the agents that received the given topic
	 */
	List getAgentsThatReceivedTopic(String topicFilter);

	List getAgentsThatPublishedTopic(String topicFilter);

	List getAgentsThatSubscribedToTopic(String topic);
	
	/**
	 * These timestamps are looked up per node and topic, with the node name first.
	 */
	long getPublishedTopicTimeStamp(String nodeName, String topic);
	long getReceivedTopicTimeStamp(String nodeName, String topic);
	long getSubscribedTopicTimeStamp(String nodeName, String topic);
	
	/**
	 * @return the published topics
	 */
	List getPublishedTopics();
	
	/**
	 * @return the received topics
	 */
	List getReceivedTopics();
	
	/**
	 * @return the subscribed topics
	 */
	List getSubscribedTopics();
	
	/**
	 * @return the topics subscribed to by the given client
	 */
	List getSubscribedTopics(String mqttClientId);
	
	/**
	 * @return the topic filters subscribed to by the given node that match the given topic
	 */
	List getSubscribedTopicsMatching(String nodeName, String topic);
	
	/**
	 * @return all known topics
	 */
	List getTopics();

	/**
	 * @return the published topics matching the given wildcard topic filter
	 */
	List getPublishedTopicsMatchingWildcard(String topicFilter);
	
	/**
	 * @return the received topics matching the given wildcard topic filter
	 */
	List getReceivedTopicsMatchingWildcard(String topicFilter);


	/**
	 * @return the topics published by the given node matching the given wildcard topic filter
	 */
	List getPublishedTopicsMatchingWildcard(String nodeName, String topicFilter);
	
	/**
	 * @return the topics received by the given node matching the given wildcard topic filter
	 */
	List getReceivedTopicsMatchingWildcard(String nodeName, String topicFilter);

	
	/**
	 * @return count of messages recorded as being published on this topic filter
	 */
	long getPublishedTopicCount(String topicFilter);
	
	/**
	 * @return count of messages recorded as being received on this topic filter
	 */
	long getReceivedTopicCount(String topicFilter);
	
	/**
	 * @param topicFilter
	 * @return Count of subscribers watching for content on this topic filter
	 */
	long getSubscribedTopicCount(String topicFilter);
	
	/**
	 * @return the topics published by the given node
	 */
	List getPublishedTopics(String nodeName);
	
	/**
	 * @return the topics received by the given node
	 */
	List getReceivedTopics(String nodeName);

	/**
	 * @return the data description of the topic received by the given node
	 */
	String getReceivedTopicDataDescription(String nodeName, String topic);
	String getPublishedTopicDataDescription(String nodeName, String topic);
	
	/**
	 * @return the details of the added published topic
	 */
	ITopicDetails addPublishedTopic(String nodeName, String topicFilter, byte[] encodedData, Object unencodedObject, String dataType, int qos, boolean retain);
	
	/**
	 * @return the details of the added received topic
	 */
	ITopicDetails addReceivedTopic(String nodeName, String topicFilter, byte[] encodedData, Object unencodedObject, String dataType, int qos, boolean retain);
	
	/**
	 * @return the details of the added subscribed topic
	 */
	ITopicDetails addSubscribedTopic(String nodeName, String topicFilter, int qos);

	
	/**
	 * @return the details of the added subscribed topics
	 */
	List addSubscribedTopics(String nodeName, String[] topicFilter, int[] qos);

	/**
	 * Remove the given subscribed topics of the given node
	 */
	void removeSubscribedTopics(String nodeName, String[] topicFilterArray);
	
	/**
	 * Remove the given subscribed topic of the given node
	 */
	void removeSubscribedTopic(String nodeName, String topicFilter);	
	
	/**
	 * @return the quality of service of the subscribed topic
	 */
	int getSubscribedTopicQualityOfService(String nodeName, String topicFilter);
	
	/**
	 * @return the quality of service of the published topic
	 */
	int getPublishedTopicQualityOfService(String nodeName, String topicFilter);
	
	/**
	 * @return the quality of service of the received topic
	 */
	int getReceivedTopicQualityOfService(String nodeName, String topicFilter);


	/**
	 * @return the message of the published topic
	 */
	byte[] getPublishedTopicMessage(String nodeName, String topicFilter);
	
	/**
	 * @return the message of the received topic
	 */
	byte[] getReceivedTopicMessage(String nodeName, String topicFilter);
	
	/**
	 * @return count of messages published on this topic filter by the given node
	 */
	public long getPublishedTopicCount(String nodeName, String topicFilter);
	
	/**
	 * @return count of messages received on this topic filter by the given node
	 */
	public long getReceivedTopicCount(String nodeName, String topicFilter);

	/**
	 * @return the retain flag of the published topic
	 */
	public int getPublishedTopicRetain(String nodeName, String topicFilter);
	
	/**
	 * @return the retain flag of the received topic
	 */
	public int getReceivedTopicRetain(String nodeName, String topicFilter);
	
	/**
	 * @return the data type of the published topic
	 */
	public String getPublishedTopicDataType(String nodeName, String topicFilter);
	
	/**
	 * @return the data type of the received topic
	 */
	public String getReceivedTopicDataType(String nodeName, String topicFilter);	

	String toXml();

}
