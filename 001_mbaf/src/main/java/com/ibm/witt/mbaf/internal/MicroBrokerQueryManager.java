package com.ibm.witt.mbaf.internal;

import com.ibm.esc.oaf.base.framework.interfaces.IDependencyTracker;
import com.ibm.esc.oaf.base.util.FactoryUtility;
import com.ibm.witt.mbaf.internal.nls.MessageFormatter;
import com.ibm.witt.mbaf.internal.nls.Messages;
import com.ibm.witt.mbaf.service.ITopicDetails;
import com.ibm.witt.mbaf.service.MicroBrokerQueryService;
import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;
import com.ibm.witt.mbaf.util.TopicUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A Class for managing query information for MicroBroker activity.
 * This class centralizes the details of published, received and
 * subscribed topics and answers queries about them.
 */
public class MicroBrokerQueryManager implements MicroBrokerQueryService {

	/* (non java-doc)
	 * Message key for the exception that is thrown when a data description cannot be created.
	 */
	private static final String FAILED_TO_CREATE_DATA_DESCRIPTION_KEY = "MicroBrokerQueryManager.FailedToCreateDataDescription"; //$NON-NLS-1$

	/* (non java-doc)
	 * Message key for the exception that is thrown when a wildcard topic is specified.
	 */
	private static final String CANNOT_BE_WILDCARD_TOPIC_KEY = "MicroBrokerQueryManager.CannotBeWildcardTopic"; //$NON-NLS-1$

	/* (non java-doc)
	 * The IDependencyTracker that tracks published topic information.
	 */
	private IDependencyTracker publishedTopicTracker;

	/* (non java-doc)
	 * The IDependencyTracker that tracks received topic information.
	 */
	private IDependencyTracker receivedTopicTracker;

	/* (non java-doc)
	 * The IDependencyTracker that tracks subscribed topic information.
	 */
	private IDependencyTracker subscribedTopicTracker;
	
	/* (non java-doc)
	 * An instance of the XmlGenerator class that is used to generate XML for
	 * the state of this object.
	 */
	private XmlGenerator xmlGenerator;

	/**
	 * Generates XML for the IDependencyTrackers contained in this class, using
	 * an IDependencyTracker.IXmlProvider.
	 */
	private class XmlGenerator {
		
		/* (non java-doc)
		 * The value of this constant is for a double quote.
		 */		
		private static final char DOUBLE_QUOTE = '"';

		/* (non java-doc)
		 * The value of this constant is for a space.
		 */		
		private static final char SPACE = ' ';
		
		/* (non java-doc)
		 * The value of this constant is for the data description begin CDATA tag.
		 */		
		private static final String CDATA_BEGIN = "<![CDATA["; //$NON-NLS-1$
	
		/* (non java-doc)
		 * The value of this constant is for the data description end CDATA tag.
		 */		
		private static final String CDATA_END = "]]>"; //$NON-NLS-1$
	
		/* (non java-doc)
		 * The value of this constant is for the close XML element string typical
		 * when there is an element that is self contained.
		 */		
		private static final String CLOSE_ELEMENT = "/>"; //$NON-NLS-1$
		
		/* (non java-doc)
		 * The value of this constant is for the data description begin XML tag.
		 */		
		private static final String DATA_DESCRIPTION_BEGIN_ELEMENT = "<dataDescription>"; //$NON-NLS-1$
	
		/* (non java-doc)
		 * The value of this constant is for the data description end XML tag.
		 */		
		private static final String DATA_DESCRIPTION_END_ELEMENT = "</dataDescription>"; //$NON-NLS-1$
	
		/* (non java-doc)
		 * The value of this constant is for the equals sign.
		 */		
		private static final char EQUALS = '=';

		/* (non java-doc)
		 * The value of this constant is for the indent two spaces.
		 */		
		private static final String INDENT = "  "; //$NON-NLS-1$
		
		/* (non java-doc)
		 * The value of this constant is for the MBAF start XML tag.
		 */		
		private static final String MBAF_BEGIN_ELEMENT = "<mbaf>"; //$NON-NLS-1$
	
		/* (non java-doc)
		 * The value of this constant is for the MBAF end XML tag.
		 */		
		private static final String MBAF_END_ELEMENT = "</mbaf>"; //$NON-NLS-1$
	
		/* (non java-doc)
		 * The value of this constant is for the topic details start XML tag.
		 */		
		private static final String TOPIC_DETAILS_BEGIN_ELEMENT = "<topicDetails"; //$NON-NLS-1$
	
		/* (non java-doc)
		 * The value of this constant is for the topic details end XML tag.
		 */		
		private static final String TOPIC_DETAILS_END_ELEMENT = "</topicDetails>"; //$NON-NLS-1$
	
		/* (non java-doc)
		 * The value of this constant is for the topic attribute name for topic details agent.
		 */		
		private static final String TOPIC_DETAILS_ELEMENT_AGENT_ATTRIBUTE = "agent"; //$NON-NLS-1$

		/* (non java-doc)
		 * The value of this constant is for the topic attribute name for topic details count.
		 */		
		private static final String TOPIC_DETAILS_ELEMENT_COUNT_ATTRIBUTE = "count"; //$NON-NLS-1$
	
		/* (non java-doc)
		 * The value of this constant is for the topic attribute name for data type.
		 */		
		private static final String TOPIC_DETAILS_ELEMENT_DATA_TYPE_ATTRIBUTE = "dataType"; //$NON-NLS-1$

		/* (non java-doc)
		 * The value of this constant is for the topic attribute name for topic details message.
		 */		
		private static final String TOPIC_DETAILS_ELEMENT_MESSAGE_ATTRIBUTE = "message"; //$NON-NLS-1$

		/* (non java-doc)
		 * The value of this constant is for the topic attribute name for topic quality of service.
		 */		
		private static final String TOPIC_DETAILS_ELEMENT_QUALITY_OF_SERVICE_ATTRIBUTE = "qualityOfService"; //$NON-NLS-1$

		/* (non java-doc)
		 * The value of this constant is for the topic attribute name for topic retain.
		 */		
		private static final String TOPIC_DETAILS_ELEMENT_RETAIN_ATTRIBUTE = "retain"; //$NON-NLS-1$

		/* (non java-doc)
		 * The value of this constant is for the topic attribute name for time stamp.
		 */		
		private static final String TOPIC_DETAILS_ELEMENT_TIME_STAMP_ATTRIBUTE = "timeStamp"; //$NON-NLS-1$

		/* (non java-doc)
		 * The value of this constant is for the topic start XML tag.
		 */		
		private static final String TOPIC_BEGIN_ELEMENT = "<topic"; //$NON-NLS-1$
		
		/* (non java-doc) 
		 * The value of this constant is for the topic attribute name for topic ID.
		 */		
		private static final String TOPIC_ELEMENT_ID_ATTRIBUTE = "id"; //$NON-NLS-1$

		/* (non java-doc)
		 * The value of this constant is for the XML header.
		 */		
		private static final String XML_HEADER = "<?xml version=\"1.0\"?>"; //$NON-NLS-1$

		/* (non java-doc)
		 * The XML provider for publications, subscriptions and received publications.
		 */
		private IDependencyTracker.IXmlProvider xmlProvider;

		/**
		 * Creates an instance of this class.
		 */
		XmlGenerator() {
			// One provider is created per generator and reused for all three trackers.
			IDependencyTracker.IXmlProvider xmlProvider = createXmlProvider();
			setXmlProvider(xmlProvider);
		}
		
		/* (non java-doc)
		 * Create the xml provider for this class.
		 * @return the XmlProvider for this class.
		 */
		private IDependencyTracker.IXmlProvider createXmlProvider() {
			
			return new IDependencyTracker.IXmlProvider() {
				
				/* (non java-doc)
				 * @see com.ibm.esc.oaf.base.framework.interfaces.IDependencyTracker.IXmlProvider#convertDependentToXml(java.lang.Object, int)
				 */				
				public String convertDependentToXml(Object object, int indentLevel) {
					// The tracker's dependents are topic Strings and its prerequisites are
					// ITopicDetails, matching the tracker.add(topic, details) calls. Any other
					// type here fails the cast.
					String topic = (String) object;
					String xml = XmlGenerator.this.toXml(topic, indentLevel);
					return xml;
				}
				
				/* (non java-doc)
				 * @see com.ibm.esc.oaf.base.framework.interfaces.IDependencyTracker.IXmlProvider#convertPrerequisiteToXml(java.lang.Object, int)
				 */
				public String convertPrerequisiteToXml(Object object, int indentLevel) {
					ITopicDetails details = (ITopicDetails) object;
					String xml = XmlGenerator.this.toXml(details, indentLevel);
					return xml;
				}
			};
		}
		
		/**
		 * Generate xml for the state of the query manager.
		 */
		String generate() {
			String newLine = getNewLine();
			// This sets only the initial capacity; the buffer grows as needed.
			StringBuffer xml = new StringBuffer(10000);
			xml.append(XML_HEADER);
			xml.append(newLine);
			xml.append(MBAF_BEGIN_ELEMENT);
			IDependencyTracker publishedTopics = getPublishedTopicTracker();
			String publishedTopicsKey = "publishedTopics"; //$NON-NLS-1$
			printXmlOn(publishedTopics, publishedTopicsKey, xml);
			IDependencyTracker receivedTopics = getReceivedTopicTracker();
			String receivedTopicsKey = "receivedTopics"; //$NON-NLS-1$
			printXmlOn(receivedTopics, receivedTopicsKey, xml);
			IDependencyTracker subscribedTopics = getSubscribedTopicTracker();
			String subscribedTopicsKey = "subscribedTopics"; //$NON-NLS-1$
			printXmlOn(subscribedTopics, subscribedTopicsKey, xml);
			xml.append(newLine);
			xml.append(MBAF_END_ELEMENT);
			xml.append(newLine);
			String results = xml.toString();
			return results;			
		}

		/* (non java-doc)
		 * Get the system line separator.
		 * @return the line separator.
		 */
		private String getNewLine() {
			String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
			return newLine;
		}

		/* (non java-doc)
		 * Returns xml-provider field
		 * @return IDependencyTracker.IXmlProvider
		 */
		private IDependencyTracker.IXmlProvider getXmlProvider() {
			return xmlProvider;
		}
		
		/* (non java-doc)
		 * Print an indent at the specified level.
		 * @param buffer the buffer to append to.
		 * @param indentLevel the indent level.
		 */
		private void printIndentOn(StringBuffer buffer, int indentLevel) {
			// Every indent begins on a fresh line, so callers never add their own line break
			// before indenting.
			printNewLineOn(buffer);
			for (int index = 0; index < indentLevel; ++index) {
				buffer.append(INDENT);
			}
		}

		/* (non java-doc)
		 * Print a new line on the specified buffer
		 * @param buffer the buffer to append to.
		 */
		private void printNewLineOn(StringBuffer buffer) {
			String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
			buffer.append(newLine);
		}
		
		/* (non java-doc)
		 * Print the xml for the specified dependency tracker.
		 * @param tracker the IDependencyTracker to print
		 * @param trackerKey the key to use for the tracker
		 * @param xml the buffer to print on.
		 */
		private void printXmlOn(IDependencyTracker tracker, String trackerKey, StringBuffer xml) {
			boolean isEmpty = tracker.isEmpty();
			// An empty tracker adds no element at all, so an empty manager yields just the header
			// and an empty mbaf element.
			if (isEmpty) {
				return;
			}
			IDependencyTracker.IXmlProvider xmlProvider = getXmlProvider();
			int indentLevel = 1;
			// Level 1 places each tracker's XML one indent inside the mbaf element.
			String trackerXml = tracker.toXml(trackerKey, indentLevel, xmlProvider);
			xml.append(trackerXml);
		}
		
		/* (non java-doc)
		 * Set the XML provider for this IDependencyTracker.
		 * @param xmlProvider the IDependencyTracker.IXmlProvider to use for XML
		 * generation.
		 */
		private void setXmlProvider(IDependencyTracker.IXmlProvider xmlProvider) {
			this.xmlProvider = xmlProvider;
		}
		
		/* (non java-doc)
		 * Construct a String of XML that contains details of the specified topic publication.
		 * @param details the ITopicDetails to print
		 * @param indentLevel the indent level.
		 * @return a String representing the XML
		 */
		private String toXml(ITopicDetails details, int indentLevel) {
			String agent = details.getId();
			StringBuffer startTagBuffer = new StringBuffer(200);
			// agent, count and timeStamp are always written; qualityOfService, retain, message and
			// dataType appear only when set. For example, agent a with quality of service 1,
			// retain 0, count 2 and nothing else gives <topicDetails agent="a"
			// qualityOfService="1" retain="false" count="2" timeStamp=...> followed by "/>".
			startTagBuffer.append(TOPIC_DETAILS_BEGIN_ELEMENT);
			startTagBuffer.append(SPACE);
			startTagBuffer.append(TOPIC_DETAILS_ELEMENT_AGENT_ATTRIBUTE);
			startTagBuffer.append(EQUALS);
			startTagBuffer.append(DOUBLE_QUOTE);
			startTagBuffer.append(toAttributeValue(agent));
			startTagBuffer.append(DOUBLE_QUOTE);
			int qualityOfService = details.getQualityOfService();
			// -1 means no quality of service is recorded, and the attribute is then left out.
			if (qualityOfService != -1) {
				startTagBuffer.append(SPACE);
				startTagBuffer.append(TOPIC_DETAILS_ELEMENT_QUALITY_OF_SERVICE_ATTRIBUTE);
				startTagBuffer.append(EQUALS);
				startTagBuffer.append(DOUBLE_QUOTE);
				startTagBuffer.append(qualityOfService);
				startTagBuffer.append(DOUBLE_QUOTE);
			}
			int retain = details.getRetain();
			if (retain != -1) {
				// Any stored value other than 1 renders as false. With the 1/0 encoding used on
				// creation, the attribute reads retain="true" or retain="false".
				boolean retained = (retain == 1);
				startTagBuffer.append(SPACE);
				startTagBuffer.append(TOPIC_DETAILS_ELEMENT_RETAIN_ATTRIBUTE);
				startTagBuffer.append(EQUALS);
				startTagBuffer.append(DOUBLE_QUOTE);
				startTagBuffer.append(retained);
				startTagBuffer.append(DOUBLE_QUOTE);
			}
			long count = details.getCount();
			startTagBuffer.append(SPACE);
			startTagBuffer.append(TOPIC_DETAILS_ELEMENT_COUNT_ATTRIBUTE);
			startTagBuffer.append(EQUALS);
			startTagBuffer.append(DOUBLE_QUOTE);
			startTagBuffer.append(count);
			startTagBuffer.append(DOUBLE_QUOTE);
			long timeStamp = details.getTimeStamp();
			startTagBuffer.append(SPACE);
			startTagBuffer.append(TOPIC_DETAILS_ELEMENT_TIME_STAMP_ATTRIBUTE);
			startTagBuffer.append(EQUALS);
			startTagBuffer.append(DOUBLE_QUOTE);
			startTagBuffer.append(timeStamp);
			startTagBuffer.append(DOUBLE_QUOTE);
			byte[] message = details.getMessage();
			if (message != null) {
				// The message bytes are rendered through the same serialization service as byte[]
				// data descriptions, so both read alike.
				String messageAsString = MicroBrokerQueryManager.this.toString(message);
				startTagBuffer.append(SPACE);
				startTagBuffer.append(TOPIC_DETAILS_ELEMENT_MESSAGE_ATTRIBUTE);
				startTagBuffer.append(EQUALS);
				startTagBuffer.append(DOUBLE_QUOTE);
				startTagBuffer.append(messageAsString);
				startTagBuffer.append(DOUBLE_QUOTE);
			}
			String dataType = details.getDataType();
			if (dataType != null) {
				startTagBuffer.append(SPACE);
				startTagBuffer.append(TOPIC_DETAILS_ELEMENT_DATA_TYPE_ATTRIBUTE);
				startTagBuffer.append(EQUALS);
				startTagBuffer.append(DOUBLE_QUOTE);
				startTagBuffer.append(toAttributeValue(dataType));
				startTagBuffer.append(DOUBLE_QUOTE);
			}
			String dataDescription = details.getDataDescription();
			if (dataDescription != null) {
				// With a description, the element is opened and closed explicitly. The CDATA block
				// sits two levels deeper than the element, and the dataDescription tags one level
				// deeper. Without a description the element closes itself.
				startTagBuffer.append('>');
				printIndentOn(startTagBuffer, indentLevel + 1);
				startTagBuffer.append(DATA_DESCRIPTION_BEGIN_ELEMENT);
				printIndentOn(startTagBuffer, indentLevel + 2);
				startTagBuffer.append(CDATA_BEGIN);
				// A "]]>" inside the description is split across two CDATA sections.
				startTagBuffer.append(dataDescription.replace(CDATA_END, "]]" + CDATA_END + CDATA_BEGIN + ">"));
				startTagBuffer.append(CDATA_END);
				printIndentOn(startTagBuffer, indentLevel + 1);
				startTagBuffer.append(DATA_DESCRIPTION_END_ELEMENT);
				printIndentOn(startTagBuffer, indentLevel);				
				startTagBuffer.append(TOPIC_DETAILS_END_ELEMENT);
			}
			else {
				startTagBuffer.append(CLOSE_ELEMENT);
			}
			String xmlElement = startTagBuffer.toString();
			return xmlElement;
	
		}

		/* (non java-doc)
		 * Construct a String of XML for the specified topic.
		 * This method is used for the dependents, which are topics.
		 * @param topic the topic to print
		 * @param indentLevel the indent level.
		 * @return a String representing the XML
		 */
		private String toXml(String topic, int indentLevel) {
			StringBuffer xml = new StringBuffer(50);
			xml.append(TOPIC_BEGIN_ELEMENT);
			xml.append(SPACE);
			xml.append(TOPIC_ELEMENT_ID_ATTRIBUTE);
			xml.append(EQUALS);
			xml.append(DOUBLE_QUOTE);
			xml.append(toAttributeValue(topic));
			xml.append(DOUBLE_QUOTE);
			xml.append(CLOSE_ELEMENT);
			String xmlEntry = xml.toString();
			return xmlEntry;
		}

		/* (non java-doc)
		 * Escape the characters that would end or break an attribute value.
		 * @param text the value to escape
		 * @return the escaped value
		 */
		private String toAttributeValue(String text) {
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}

	/**
	 * Creates an instance of this class
	 * @param agentEntries the default number of agent entries
	 * @param topicEntries the default number of topic entries
	 */
	public MicroBrokerQueryManager(int agentEntries, int topicEntries) {
		// All three trackers are created here, and every later method uses them without a null
		// check.
		initialize(agentEntries, topicEntries);
	}
	
	/**
	 * Append all the list entries from the source list store to the destination list.
	 * The appending of the entries does not allow duplicates. That is, entries are only
	 * appended if they do not already exist.
	 * @param source the List that contains the items to add.
	 * @param destination the List to add items to.
	 */
	private void addAllWithoutDuplicates(List source, List destination) {
		for (Iterator iterator = source.iterator(); iterator.hasNext();) {
			Object object = iterator.next();
			addWithoutDuplicates(object, destination);
		}
	}

	/**
	 * Add details for a topic that is being published.
	 * @param agent the agent that is publishing the topic.
	 * @param topic the topic to publish.
	 * @param message the message to publish.
	 * @param dataDescription the object that is being sent.
	 * @param dataType the type of data the topic contains.
	 * @param qualityOfService the quality of service.
	 * @param retain flag indicating whether to retain the message on its topic at the broker.
	 * @return the ITopicDetails for this publication.
	 */
	public ITopicDetails addPublishedTopic(String agent, String topic, byte[] message, Object dataDescription, String dataType, int qualityOfService, boolean retain) {
		// A publication must name a concrete topic; a wildcard is rejected with
		// IllegalArgumentException before anything is recorded. Because of this, and the same
		// check for received topics, those two trackers only ever hold non-wildcard topics.
		checkIsNotWildcardTopic(topic);
		IDependencyTracker tracker = getPublishedTopicTracker();
		// Building the description before taking the lock keeps any toString code and the
		// serialization service out of the synchronized section.
		String dataDescriptionValue = createDataDescription(dataDescription);
		synchronized (this) {
			TopicDetails details = getTopicDetails(tracker, agent, topic);
			if (details == null) {
				// Retain is stored as 1 or 0, which leaves -1 free to mean unset in the getters
				// and in the XML. It is recorded only when the details are first created; the
				// update branch below leaves it as it was.
				int retainValue = retain ? 1 : 0;	
				details = new TopicDetails(agent, topic, message, dataDescriptionValue, dataType, qualityOfService, retainValue);
				tracker.add(topic, details);
			}
			else {
				// A repeat publication by the same agent on the same topic keeps a single details
				// entry. Its count goes up by one, and the message, description, type and quality
				// of service are replaced with the latest values.
				details.incrementCount();
				details.setMessage(message);
				details.setDataDescription(dataDescriptionValue);
				details.setDataType(dataType);
				details.setQualityOfService(qualityOfService);
			}
			details.updateTimeStamp();
			return details;
		}
	}

	/**
	 * Add details for a received topic.
	 * @param agent the agent that is publishing the topic.
	 * @param topic the topic to publish.
	 * @param message the message to publish.
	 * @param dataDescription the object that is being sent.
	 * @param dataType the type of data the topic contains.
	 * @param qualityOfService the quality of service.
	 * @param retain flag indicating whether to retain the message on its topic at the broker.
	 * @return the ITopicDetails for this received topic.
	 */
	public ITopicDetails addReceivedTopic(String agent, String topic, byte[] message, Object dataDescription, String dataType, int qualityOfService, boolean retain) {
		// Received topics follow the same rule as publications: no wildcards, one details entry
		// per agent and topic, and a count that rises on each repeat.
		checkIsNotWildcardTopic(topic);
		IDependencyTracker tracker = getReceivedTopicTracker();
		String dataDescriptionValue = createDataDescription(dataDescription);
		synchronized (this) {
			TopicDetails details = getTopicDetails(tracker, agent, topic);
			if (details == null) {
				int retainValue = retain ? 1 : 0;
				details = new TopicDetails(agent, topic, message, dataDescriptionValue, dataType, qualityOfService, retainValue);
				tracker.add(topic, details);
			}
			else {
				details.incrementCount();
				details.setMessage(message);
				details.setDataType(dataType);
				details.setDataDescription(dataDescriptionValue);
				details.setQualityOfService(qualityOfService);
			}
			details.updateTimeStamp();
			return details;
		}
	}

	/**
	 * Add details for a topic that an agent is subscribing to.
	 * @param agent the agent that is subscribing to the topic.
	 * @param topic the topic that is to be subscribed to.
	 * @param qualityOfService the quality of service for this subscription.
	 * @return the ITopicDetails for this subscribed topic.
	 */
	public ITopicDetails addSubscribedTopic(String agent, String topic, int qualityOfService) {
		// Subscriptions are not checked for wildcards, so a pattern is recorded like any other
		// topic.
		IDependencyTracker tracker = getSubscribedTopicTracker();
		TopicDetails details = new TopicDetails(agent, topic, qualityOfService);
		synchronized (this) {
			// The dependents of this details object are the topics registered against it. Any hit
			// means the same subscription is already recorded, so no second entry is added.
			Collection existingSubscriptions = tracker.getDependents(details);
			boolean alreadySubscribed = ! existingSubscriptions.isEmpty();
			if (alreadySubscribed) {
				// A repeated subscription yields null rather than details. addSubscribedTopics
				// passes that null into its result, so its list keeps one entry per requested
				// topic, nulls included.
				return null;
			}
			tracker.add(topic, details);
			details.updateTimeStamp();
		}
		return details;
	}

	/**
	 * Add details for topics that an agent is subscribing to.
	 * @param agent the agent that is subscribing to the topic.
	 * @param topics the array of topics to subscribe to.
	 * @param qualitiesOfService the array of qualities of serivce for the topics.
	 * @return a List of ITopicDetails objects for the subscribed topics.
	 */
	public List addSubscribedTopics(String agent, String[] topics, int[] qualitiesOfService) {
		int count = topics.length;
		List result = new ArrayList(count);
		// The lock is held across the whole batch, so no other synchronized update of this manager
		// runs between two topics. The nested lock taken in addSubscribedTopic is reentrant. The
		// two arrays are indexed together, so qualitiesOfService must be at least as long as
		// topics.
		synchronized (this) {
			for (int index = 0; index < count; ++index) {
				String topic = topics[index];
				int qualityOfService = qualitiesOfService[index];
				ITopicDetails details = addSubscribedTopic(agent, topic, qualityOfService);
				result.add(details);
			}
			return result;
		}
	}

	/**
	 * Add the specified object to a List managed object. An entry is only added if
	 * the object does not already exist in the list.
	 * @param object the object to add.
	 * @param objects the List to add the object to.
	 */
	private void addWithoutDuplicates(Object object, List objects) {
		boolean exists = objects.contains(object);
		if (exists) {
			return;
		}
		objects.add(object);
	}

	/**
	 * Check if the specified topic is a wildcard topic. If a wildcard topic
	 * is specified, an IllegalArgumentException is thrown.
	 * @param topic the topic to check.
	 * @exception IllegalArgumentException if the wildcard topic is specified.
	 */
	private void checkIsNotWildcardTopic(String topic) {
		boolean isWildcard = isWildcardTopic(topic);
		if (!isWildcard) {
			return;
		}
		String message = Messages.getString(CANNOT_BE_WILDCARD_TOPIC_KEY);
		throw new IllegalArgumentException(message);
	}

	/**
	 * Create a String that describes the specified object.
	 * @param object the object to describe.
	 * @return a String that describes the specfied object.
	 */
	private String createDataDescription(Object object) {
		String result;
		// A byte[] description is converted by the serialization service instead of
		// Object.toString, which would only give the array's identity.
		if (object instanceof byte[]) {
			byte[] bytes = (byte[]) object;
			result = toString(bytes);
		}
		else {
			StringBuffer buffer = new StringBuffer(25);
			try {
				// StringBuffer.append(Object) uses String.valueOf, so null becomes "null" and any
				// other object becomes its toString result.
				buffer.append(object);
			}
			catch (Throwable throwable) {
				Class type = object.getClass();
				String name = type.getName();
				String pattern = Messages.getString(FAILED_TO_CREATE_DATA_DESCRIPTION_KEY);
				String message = MessageFormatter.format(pattern, name);
				buffer.append(message);
			}
			result = buffer.toString();
		}
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getAgents()
	 */
	public List getAgents() {
		// Get agents that are subscribed
		Collection subscribedAgents = getSubscribingAgents();
		int subscribedAgentsCount = subscribedAgents.size();
		// Get agents that are publishing to topics
		List publishingAgents = getPublishingAgents();
		int publishingAgentsCount = publishingAgents.size();
		// Get agents that are receiving messages
		List receivingAgents = getReceivingAgents();
		int receivingAgentsCount = receivingAgents.size();
		// Set the size to the maximum possible size;
		// the list is trimmed once duplicates have been skipped.
		int count = subscribedAgentsCount + publishingAgentsCount + receivingAgentsCount;
		ArrayList result = new ArrayList(count);
		// subscribed agents are added without a duplicate check
		result.addAll(subscribedAgents);
		// publishing and receiving agents are only added if not already present
		addAllWithoutDuplicates(publishingAgents, result);
		addAllWithoutDuplicates(receivingAgents, result);
		result.trimToSize();
		// sort agents before return
		Collections.sort(result);
		return result;
	}

	/**
	 * Get a List that contains all of the agents that are represented in the specified
	 * List of ITopicDetails objects.
	 * @param list the List of ITopicDetails objects that will be used to create the
	 * List of agents.
	 * @return a List of agent IDs.
	 */
	private List getAgentsFromTopicDetails(List list) {
		int count = list.size();
		ArrayList result = new ArrayList(count);
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			ITopicDetails topicDetails = (ITopicDetails) iterator.next();
			Object agent = topicDetails.getId();
			// One agent can hold details on several topics, so each id is kept once and the result
			// is sorted.
			addWithoutDuplicates(agent, result);
		}
		result.trimToSize();
		Collections.sort(result);
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getAgentsThatPublishedTopic(java.lang.String)
	 */
	public List getAgentsThatPublishedTopic(String topic) {
		IDependencyTracker tracker = getPublishedTopicTracker();
		Collection topicDetailsList = getTopicDetails(tracker, topic);
		int count = topicDetailsList.size();
		List result = new ArrayList(count);
		for (Iterator iterator = topicDetailsList.iterator(); iterator.hasNext();) {
			ITopicDetails topicDetails = (ITopicDetails) iterator.next();
			Object agent = topicDetails.getId();
			result.add(agent);
		}
		// For a wildcard, the literal lookup above finds nothing, because wildcards are never
		// recorded as published. The agents come from published topics that match the pattern,
		// merged without duplicates.
		boolean wildcardTopic = isWildcardTopic(topic);
		if (wildcardTopic) {
			List matchedAgents = getAgentsThatPublishedTopicMatchingWildcard(topic);
			addAllWithoutDuplicates(matchedAgents, result);
		}
		Collections.sort(result);
		return result;
	}
	
	/**
	 * Get a List of agent IDs that have published topics that match
	 * the specified wildcard topic.
	 * @param wildcardTopic a String representing the wildcard topic that
	 * will be used to select topics.
	 * @return a List of agent IDs that are publishing to topics that match
	 * the specified wildcard topic.
	 */
	private List getAgentsThatPublishedTopicMatchingWildcard(String wildcardTopic) {
		ArrayList result = new ArrayList(25);
		Collection matchingTopics = getPublishedTopicsMatchingWildcard(wildcardTopic);
		for (Iterator iterator = matchingTopics.iterator(); iterator.hasNext();) {
			String matchingTopic = (String) iterator.next();
			// Matching topics come from the published tracker, which holds no wildcards. This call
			// therefore takes the literal lookup and does not recurse again.
			List matchingAgents = getAgentsThatPublishedTopic(matchingTopic);
			addAllWithoutDuplicates(matchingAgents, result);
		}
		result.trimToSize();
		return result;
	}
	
	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getAgentsThatReceivedTopic(java.lang.String)
	 */
	public List getAgentsThatReceivedTopic(String topic) {
		boolean wildcardTopic = isWildcardTopic(topic);
		List result;
		if (! wildcardTopic) {
			IDependencyTracker tracker = getReceivedTopicTracker();
			Collection topicDetailsList = getTopicDetails(tracker, topic);
			int count = topicDetailsList.size();
			result = new ArrayList(count);
			for (Iterator iterator = topicDetailsList.iterator(); iterator.hasNext();) {
				ITopicDetails topicDetails = (ITopicDetails) iterator.next();
				Object agent = topicDetails.getId();
				result.add(agent);
			}
			Collections.sort(result);
		}
		else {
			result = getAgentsThatReceivedTopicMatchingWildcard(topic);
		}
		return result;
	}

	/**
	 * Get a list of agents that may have received the specified wildcard topic.
	 * An agent is included if it received a published topic that matches the
	 * wildcard topic and it is subscribed to the wildcard topic.
	 * @param wildcardTopic the wildcard topic to use for determining what agents
	 * may have received the wildcard topic
	 * @return a List of agent IDs that may have received the specified wildcard topic
	 */
	private List getAgentsThatReceivedTopicMatchingWildcard(String wildcardTopic) {
		Collection matchingPublications = getPublishedTopicsMatchingWildcard(wildcardTopic);
		Iterator iterator = matchingPublications.iterator();
		// Subscribers are looked up for the pattern itself. Since it is a wildcard, only agents
		// holding that exact pattern are returned.
		Collection subscribingAgents = getAgentsThatSubscribedToTopic(wildcardTopic);
		int subscribersCount = subscribingAgents.size();
		// This is the upper bound on results; for example, 3 matching topics and 2 subscribers
		// give room for 6 entries. The list is trimmed once duplicates are skipped.
		int capacity = matchingPublications.size() * subscribersCount;
		ArrayList result = new ArrayList(capacity);
		while (iterator.hasNext()) {
			String topic = (String) iterator.next();
			// Each topic here is a published, non-wildcard topic, so this takes the literal branch
			// of getAgentsThatReceivedTopic.
			Collection agentsReceived = getAgentsThatReceivedTopic(topic);
			for (Iterator agentsReceivedIterator = agentsReceived.iterator(); agentsReceivedIterator.hasNext();) {
				Object agentReceivedCandidate = agentsReceivedIterator.next();
				// An agent counts only if it both received a matching topic and subscribes to the
				// pattern. Receipt through some other subscription does not qualify.
				boolean isSubscribedToOne = subscribingAgents.contains(agentReceivedCandidate);
				if (! isSubscribedToOne) {
					continue;
				}
				addWithoutDuplicates(agentReceivedCandidate, result);
			}
		}
		result.trimToSize();
		Collections.sort(result);
		return result;
	}
	
	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getAgentsThatSubscribedToTopic(java.lang.String)
	 */
	public List getAgentsThatSubscribedToTopic(String topic) {
		IDependencyTracker tracker = getSubscribedTopicTracker();
		List subscriptions = getTopicDetails(tracker, topic);
		List result = getAgentsFromTopicDetails(subscriptions);
		boolean isWildcardTopic = isWildcardTopic(topic);
		// don't check for wildcard matches if given topic is wildcard
		if (!isWildcardTopic) {
			// find topic patterns that match the given non-pattern topic...
			Collection topics = getSubscribedTopics();
			Iterator iterator = topics.iterator();
			TopicUtility utility = TopicUtility.getInstance();
			while (iterator.hasNext()) {
				String candidateTopic = (String) iterator.next();
				// only consider topic patterns
				boolean isCandidateTopicWildcard = isWildcardTopic(candidateTopic);
				if (!isCandidateTopicWildcard) {
					continue;
				}
				boolean isMatch = utility.isMatchingTopic(topic, candidateTopic);
				if (!isMatch) {
					continue;
				}
				// add the agents subscribing to this topic pattern match
				List agents = getAgentsThatSubscribedToTopic(candidateTopic);
				addAllWithoutDuplicates(agents, result);
			}
		}
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getPublishedTopicCount(java.lang.String)
	 */
	public long getPublishedTopicCount(String topic) {
		checkIsNotWildcardTopic(topic);
		Collection details = getPublishedTopicDetails(topic);
		long count = getTopicCount(details);
		return count;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getPublishedTopicCount(java.lang.String, java.lang.String)
	 */
	public long getPublishedTopicCount(String agent, String topic) {
		checkIsNotWildcardTopic(topic);
		ITopicDetails details = getPublishedTopicDetails(agent, topic);
		// -1 means this agent has no details for the topic; the other per-agent getters return -1
		// or null in the same case.
		long result = details == null ? -1 : details.getCount();
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getPublishedTopicDataDescription(java.lang.String, java.lang.String)
	 */
	public String getPublishedTopicDataDescription(String agent, String topic) {
		checkIsNotWildcardTopic(topic);
		ITopicDetails details = getPublishedTopicDetails(agent, topic);
		String result = details == null ? null : details.getDataDescription();
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getPublishedTopicDataType(java.lang.String, java.lang.String)
	 */
	public String getPublishedTopicDataType(String agent, String topic) {
		checkIsNotWildcardTopic(topic);
		ITopicDetails details = getPublishedTopicDetails(agent, topic);
		String result = details == null ? null : details.getDataType();
		return result;
	}

	/**
	 * Get the ITopicDetails objects for the specified topic.
	 * @param topic the topic to get details for.
	 * @return a List that contains the ITopicDetails objects
	 * for the specified topic.
	 */
	private List getPublishedTopicDetails(String topic) {
		IDependencyTracker tracker = getPublishedTopicTracker();
		List list = getTopicDetails(tracker, topic);
		return list;
	}

	/**
	 * Get the ITopicDetails object for the specified agent and topic.
	 * @param agent the agent to get details for.
	 * @param topic the topic to get details for.
	 * @return the ITopicDetails for the specified agent
	 * and topic.
	 */
	private ITopicDetails getPublishedTopicDetails(String agent, String topic) {
		IDependencyTracker tracker = getPublishedTopicTracker();
		ITopicDetails details = getTopicDetails(tracker, agent, topic);
		return details;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getPublishedTopicMessage(java.lang.String, java.lang.String)
	 */
	public byte[] getPublishedTopicMessage(String agent, String topic) {
		checkIsNotWildcardTopic(topic);
		ITopicDetails details = getPublishedTopicDetails(agent, topic);
		byte[] message = details == null ? null : details.getMessage();
		return message;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getPublishedTopicQualityOfService(java.lang.String, java.lang.String)
	 */
	public int getPublishedTopicQualityOfService(String agent, String topic) {
		checkIsNotWildcardTopic(topic);
		ITopicDetails details = getPublishedTopicDetails(agent, topic);
		int result = details == null ? -1 : details.getQualityOfService();
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getPublishedTopicRetain(java.lang.String, java.lang.String)
	 */
	public int getPublishedTopicRetain(String agent, String topic) {
		checkIsNotWildcardTopic(topic);
		ITopicDetails details = getPublishedTopicDetails(agent, topic);
		int retain = details == null ? -1 : details.getRetain();
		return retain;
	}
	
	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getPublishedTopics()
	 */
	public List getPublishedTopics() {
		IDependencyTracker tracker = getPublishedTopicTracker();
		List topics = getTopics(tracker);
		return topics;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getPublishedTopics(java.lang.String)
	 */
	public List getPublishedTopics(String agent) {
		IDependencyTracker tracker = getPublishedTopicTracker();
		List topics = getTopics(agent, tracker);
		return topics;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getPublishedTopicsMatchingWildcard(java.lang.String)
	 */
	public List getPublishedTopicsMatchingWildcard(String topicPattern) {
		List topics = getPublishedTopics();
		List result = selectMatchingTopics(topics, topicPattern);
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getPublishedTopicsMatchingWildcard(java.lang.String, java.lang.String)
	 */
	public List getPublishedTopicsMatchingWildcard(String agent, String topicPattern) {
		List topics = getPublishedTopics(agent);
		List result = selectMatchingTopics(topics, topicPattern);
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getPublishedTopicsNotReceived()
	 */
	public List getPublishedTopicsNotReceived() {
		List publishedTopics = getPublishedTopics();
		List receivedTopics = getReceivedTopics();
		List result = getTopicsThatDoNotMatch(publishedTopics, receivedTopics);
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getPublishedTopicsNotSubscribed()
	 */
	public List getPublishedTopicsNotSubscribed() {
		List publishedTopics = getPublishedTopics();
		List subscribedTopics = getSubscribedTopics();
		List result = getTopicsThatDoNotMatch(publishedTopics, subscribedTopics);
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getPublishedTopicTimeStamp(java.lang.String, java.lang.String)
	 */
	public long getPublishedTopicTimeStamp(String agent, String topic) {
		checkIsNotWildcardTopic(topic);
		ITopicDetails details = getPublishedTopicDetails(agent, topic);
		long result = details == null ? -1 : details.getTimeStamp();
		return result;
	}

	/**
	 * Get the IDependencyTracker that tracks published topic information.
	 * @return the IDependencyTracker that tracks published topic information.
	 */
	private IDependencyTracker getPublishedTopicTracker() {
		return publishedTopicTracker;
	}

	/**
	 * Get a List of agent IDs for agents that are publishing topics.
	 * @return a List of agent IDs that are publishing topics.
	 */
	public List getPublishingAgents() {
		IDependencyTracker tracker = getPublishedTopicTracker();
		List topicsList = tracker.getPrerequisites();
		List result = getAgentsFromTopicDetails(topicsList);
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getReceivedTopicCount(java.lang.String)
	 */
	public long getReceivedTopicCount(String topic) {
		checkIsNotWildcardTopic(topic);
		Collection details = getReceivedTopicDetails(topic);
		long count = getTopicCount(details);
		return count;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getReceivedTopicCount(java.lang.String, java.lang.String)
	 */
	public long getReceivedTopicCount(String agent, String topic) {
		checkIsNotWildcardTopic(topic);
		ITopicDetails details = getReceivedTopicDetails(agent, topic);
		long result = details == null ? -1 : details.getCount();
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getReceivedTopicDataDescription(java.lang.String, java.lang.String)
	 */
	public String getReceivedTopicDataDescription(String agent, String topic) {
		checkIsNotWildcardTopic(topic);
		ITopicDetails details = getReceivedTopicDetails(agent, topic);
		String result = details == null ? null : details.getDataDescription();
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getReceivedTopicDataType(java.lang.String, java.lang.String)
	 */
	public String getReceivedTopicDataType(String agent, String topic) {
		checkIsNotWildcardTopic(topic);
		ITopicDetails details = getReceivedTopicDetails(agent, topic);
		String result = details == null ? null : details.getDataType();
		return result;
	}

	/**
	 * Get the ITopicDetails objects for the specified topic.
	 * @param topic the topic that is being searched for.
	 * @return a List that contains the ITopicDetails for the specified 
	 * topic.
	 */
	private List getReceivedTopicDetails(String topic) {
		IDependencyTracker tracker = getReceivedTopicTracker();
		List list = getTopicDetails(tracker, topic);
		return list;
	}

	/**
	 * Get the ITopicDetails for the specified agent and topic.
	 * @param agent the agent for which details are requested.
	 * @param topic the topic for which details are requested.
	 * @return the ITopicDetails for the specified agent and topic.
	 */
	private ITopicDetails getReceivedTopicDetails(String agent, String topic) {
		IDependencyTracker tracker = getReceivedTopicTracker();
		ITopicDetails details = getTopicDetails(tracker, agent, topic);
		return details;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getReceivedTopicMessage(java.lang.String, java.lang.String)
	 */
	public byte[] getReceivedTopicMessage(String agent, String topic) {
		checkIsNotWildcardTopic(topic);
		ITopicDetails details = getReceivedTopicDetails(agent, topic);
		byte[] message = details == null ? null : details.getMessage();
		return message;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getReceivedTopicQualityOfService(java.lang.String, java.lang.String)
	 */
	public int getReceivedTopicQualityOfService(String agent, String topic) {
		checkIsNotWildcardTopic(topic);
		ITopicDetails details = getReceivedTopicDetails(agent, topic);
		int result = details == null ? -1 : details.getQualityOfService();
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getReceivedTopicRetain(java.lang.String, java.lang.String)
	 */
	public int getReceivedTopicRetain(String agent, String topic) {
		checkIsNotWildcardTopic(topic);
		ITopicDetails details = getReceivedTopicDetails(agent, topic);
		int retain = details == null ? -1 : details.getRetain();
		return retain;
	}
	
	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getReceivedTopics()
	 */
	public List getReceivedTopics() {
		IDependencyTracker tracker = getReceivedTopicTracker();
		List topics = getTopics(tracker);
		return topics;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getReceivedTopics(java.lang.String)
	 */
	public List getReceivedTopics(String agent) {
		IDependencyTracker tracker = getReceivedTopicTracker();
		List topics = getTopics(agent, tracker);
		return topics;
	}
	
	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getReceivedTopicsMatchingWildcard(java.lang.String)
	 */
	public List getReceivedTopicsMatchingWildcard(String topicPattern) {
		List receivedTopics = getReceivedTopics();
		List result = selectMatchingTopics(receivedTopics, topicPattern);
		return result;
	}
	
	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getReceivedTopicsMatchingWildcard(java.lang.String, java.lang.String)
	 */
	public List getReceivedTopicsMatchingWildcard(String agent, String topicPattern) {
		List topics = getReceivedTopics(agent);
		List result = selectMatchingTopics(topics, topicPattern);
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getReceivedTopicsNotPublished()
	 */
	public List getReceivedTopicsNotPublished() {
		List receivedTopics = getReceivedTopics();
		List publishedTopics = getPublishedTopics();
		List result = getTopicsThatDoNotMatch(receivedTopics, publishedTopics);
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getReceivedTopicTimeStamp(java.lang.String, java.lang.String)
	 */
	public long getReceivedTopicTimeStamp(String agent, String topic) {
		checkIsNotWildcardTopic(topic);
		ITopicDetails details = getReceivedTopicDetails(agent, topic);
		long result = details == null ? -1 : details.getTimeStamp();
		return result;
	}

	/**
	 * Get the IDependencyTracker that tracks received topic details.
	 * @return The IDependencyTracker that tracks received topic details.
	 */
	private IDependencyTracker getReceivedTopicTracker() {
		return receivedTopicTracker;
	}

	/**
	 * Get a List of agent IDs for that received topics.
	 * @return a List of agent IDs for that received topics.
	 */
	public List getReceivingAgents() {
		IDependencyTracker tracker = getReceivedTopicTracker();
		List topicsList = tracker.getPrerequisites();
		List result = getAgentsFromTopicDetails(topicsList);
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getSubscribedTopicCount(java.lang.String)
	 */
	public long getSubscribedTopicCount(String topic) {
		// There is no wildcard check, because a subscription may itself be a pattern. The count
		// covers that exact topic string only.
		Collection details = getSubscribedTopicDetails(topic);
		long count = getTopicCount(details);
		return count;
	}

	/**
	 * Get the ITopicDetails objects for the specified subscribed topic.
	 * @param topic the topic that is being searched for.
	 * @return a List that contains the ITopicDetails for the specified topic.
	 */
	private List getSubscribedTopicDetails(String topic) {
		IDependencyTracker tracker = getSubscribedTopicTracker();
		List list = getTopicDetails(tracker, topic);
		return list;
	}

	/**
	 * Get the ITopicDetails for the specified agent and topic.
	 * @param agent the agent that is subscribed to the topic.
	 * @param topic the topic for which details are requested.
	 * @return the ITopicDetails for the specified agent and topic.
	 */
	private ITopicDetails getSubscribedTopicDetails(String agent, String topic) {
		IDependencyTracker tracker = getSubscribedTopicTracker();
		ITopicDetails details = getTopicDetails(tracker, agent, topic);
		return details;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getSubscribedTopicQualityOfService(java.lang.String, java.lang.String)
	 */
	public int getSubscribedTopicQualityOfService(String agent, String topic) {
		ITopicDetails details = getSubscribedTopicDetails(agent, topic);
		int result = details == null ? -1 : details.getQualityOfService();
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getSubscribedTopics()
	 */
	public List getSubscribedTopics() {
		IDependencyTracker tracker = getSubscribedTopicTracker();
		List topics = getTopics(tracker);
		return topics;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getSubscribedTopics(java.lang.String)
	 */
	public List getSubscribedTopics(String agent) {
		IDependencyTracker tracker = getSubscribedTopicTracker();
		List topics = getTopics(agent, tracker);
		return topics;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getSubscribedTopicsMatching(java.lang.String, java.lang.String)
	 */
	public List getSubscribedTopicsMatching(String agent, String topic) {
		Collection subscriptions = getSubscribedTopics(agent);
		int count = subscriptions.size();
		ArrayList matches = new ArrayList(count);
		Iterator iterator = subscriptions.iterator();
		TopicUtility utility = TopicUtility.getInstance();
		while (iterator.hasNext()) {
			String subscription = (String) iterator.next();
			// The topic goes first and each subscription second, so every subscription, wildcard
			// or not, is tested against the given topic.
			boolean isMatch = utility.isMatchingTopic(topic, subscription);
			if (isMatch) {
				matches.add(subscription);
			}
		}
		matches.trimToSize();
		return matches;
	}

	/**
	 * Get the List of all topics that are subscribed to but are not published.
	 * @return a List of all topics that are subscribed to but not published.
	 */
	public List getSubscribedTopicsNotPublished() {
		List subscribedTopics = getSubscribedTopics();
		List publishedTopics = getPublishedTopics();
		List result = getTopicsThatDoNotMatch(subscribedTopics, publishedTopics);
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getSubscribedTopicsNotReceived()
	 */
	public List getSubscribedTopicsNotReceived() {
		List subscribedTopics = getSubscribedTopics();
		List receivedTopics = getReceivedTopics();
		List result = getTopicsThatDoNotMatch(subscribedTopics, receivedTopics);
		return result;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getSubscribedTopicTimeStamp(java.lang.String, java.lang.String)
	 */
	public long getSubscribedTopicTimeStamp(String agent, String topic) {
		ITopicDetails details = getSubscribedTopicDetails(agent, topic);
		long result = details == null ? -1 : details.getTimeStamp();
		return result;
	}

	/**
	 * Get the IDependencyTracker used for tracking subscribed topics.
	 * @return the IDependencyTracker used for tracking subscribed topics.
	 */
	private IDependencyTracker getSubscribedTopicTracker() {
		return subscribedTopicTracker;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getSubscribingAgents()
	 */
	public List getSubscribingAgents() {
		IDependencyTracker tracker = getSubscribedTopicTracker();
		List topicsList = tracker.getPrerequisites();
		List result = getAgentsFromTopicDetails(topicsList);
		return result;
	}

	/**
	 * Get the total count for the specifed collection of ITopicDetails objects.
	 * Each ITopicDetails object is asked for its count and a sum is computed.
	 * @param details a Collection of ITopicDetails objects for which the total
	 * count is computed.
	 * @return the total count for the specified collection, or -1 if it is empty.
	 */
	private long getTopicCount(Collection details) {
		// -1 marks a topic with no recorded details at all, so callers can tell it apart from a
		// topic whose counts add up to zero. For example, two agents with counts 3 and 4 give a
		// total of 7.
		long total = -1;
		boolean isEmpty = details.isEmpty();
		if (isEmpty) {
			return total;
		}
		total = 0;
		for (Iterator iterator = details.iterator(); iterator.hasNext();) {
			ITopicDetails topicDetails = (ITopicDetails) iterator.next();
			long count = topicDetails.getCount();
			total = total + count;
		}
		return total;
	}

	/**
	 * Get the List of ITopicDetails for the given topic and tracker.
	 * @param tracker the IDependencyTracker that is used to find topic details.
	 * @param topic the topic that topic details are to be found for.
	 * @return a List of ITopicDetails for the given topic and tracker.
	 */
	private List getTopicDetails(IDependencyTracker tracker, String topic) {
		List topicDetails = tracker.getPrerequisites(topic);
		return topicDetails;
	}

	/**
	 * Get the ITopicDetails for the given topic and tracker.
	 * @param tracker the IDependencyTracker that is used to find topic details.
	 * @param agent the agent that is being searched for.
	 * @param topic the topic that is being searched for.
	 * @return the ITopicDetails for the given topic and tracker.
	 */
	private TopicDetails getTopicDetails(IDependencyTracker tracker, String agent, String topic) {
		Collection detailsList = tracker.getPrerequisites(topic);		
		Iterator iterator = detailsList.iterator();
		boolean found = false;
		// The candidate carries only the agent, so this lookup depends on TopicDetails.equals
		// matching stored details by agent alone. The topic is already fixed because only that
		// topic's prerequisites are searched, and the loop stops at the first match.
		ITopicDetails candidate = new TopicDetails(agent);		
		TopicDetails details = null;
		while (!found && iterator.hasNext()) {
			details = (TopicDetails) iterator.next();
			found = details.equals(candidate);
		}
		// When nothing matched, the loop still leaves the last inspected entry in details. It must
		// be cleared here, or another agent's details for the same topic would be returned.
		if (!found) {
			details = null;
		}
		return details;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#getTopics()
	 */
	public List getTopics() {
		// Get subscribed topics
		Collection subscribedTopics = getSubscribedTopics();
		int subscribedTopicsCount = subscribedTopics.size();
		// Get topics that are published
		List publishedTopics = getPublishedTopics();
		int publishedTopicsCount = publishedTopics.size();
		// Get topics that have been received
		List receivedTopics = getReceivedTopics();
		int receivedTopicsCount = receivedTopics.size();
		// Set the size to the maximum possible size;
		// the list is trimmed once duplicates have been skipped.
		int count = subscribedTopicsCount + publishedTopicsCount + receivedTopicsCount;
		ArrayList result = new ArrayList(count);
		// subscribed topics are added without a duplicate check
		result.addAll(subscribedTopics);
		// published and received topics are only added if not already present
		addAllWithoutDuplicates(publishedTopics, result);
		addAllWithoutDuplicates(receivedTopics, result);
		result.trimToSize();
		// sort topics before return
		Collections.sort(result);
		return result;
	}

	/**
	 * Get the List of topics from the specified dependency tracker.
	 * @param tracker the IDependencyTracker that is to provide the List of topics
	 * @return a List of topics from the specified dependency tracker.
	 */
	private List getTopics(IDependencyTracker tracker) {
		List topics = tracker.getDependents();
		// Topics are Strings, so the list from getDependents is sorted in place into natural order
		// before it is returned.
		Collections.sort(topics);
		return topics;
	}

	/**
	 * Get the List of topics for the specified agent from the specified tracker.
	 * @param agent the agent for which topics are requested.
	 * @param tracker the IDependencyTracker that contains the topic details.
	 * @return a List of topics for the specified agent that are in the specified tracker.
	 */
	private List getTopics(String agent, IDependencyTracker tracker) {
		Collection values = tracker.getPrerequisites();
		int count = values.size();
		ArrayList result = new ArrayList(count);
		Iterator iterator = values.iterator();
		ITopicDetails candidate = new TopicDetails(agent);		
		while (iterator.hasNext()) {
			ITopicDetails details = (ITopicDetails) iterator.next();
			// This uses the same agent-only equality as the single-details lookup. Every
			// prerequisite in the tracker is scanned, not just one topic's entries.
			boolean match = details.equals(candidate);
			if (!match) {
				continue;
			}
			String topic = details.getTopic();
			result.add(topic);
		}
		result.trimToSize();
		Collections.sort(result);
		return result;
	}

	/**
	 * Utility method for comparing two topic lists. Allows comparison where
	 * one of the topic lists contains wildcards. The returned result is a Topic
	 * list that contains all entries from the first list that have no matches
	 * in the second list.
	 * @param list1 the first list to use in comparison.
	 * @param list2 the second list to use in comparison.
	 * @return a List that contains the topics that are in the first list that have no matches 
	 * in the second list.
	 */
	private List getTopicsThatDoNotMatch(List list1, List list2) {
		int size = list1.size();
		List result = new ArrayList(size);
		TopicUtility utility = TopicUtility.getInstance();
		for (Iterator iterator1 = list1.iterator(); iterator1.hasNext();) {
			String outer = (String) iterator1.next();
			boolean foundEntry = false;
			for (Iterator iterator2 = list2.iterator(); !foundEntry && iterator2.hasNext();) {
				String inner = (String) iterator2.next();
				// Whichever entry is the wildcard filter is passed in the second position. Each
				// list1 entry is tried against list2 until the first match, so the cost grows
				// with the product of the two sizes.
				foundEntry = utility.isWildcardTopic(inner) ? utility.isMatchingTopic(outer, inner) : utility.isMatchingTopic(inner, outer);
			}
			if (!foundEntry) {
				result.add(outer);
			}
		}
		return result;
	}
	
	/**
	 * Get the xml generator for this query manager.
	 * @return the xml generator for this query manager.
	 */
	private XmlGenerator getXmlGenerator() {
		// The generator is created lazily under the manager lock, so concurrent toXml calls share
		// a single instance.
		synchronized(this) {
			if (this.xmlGenerator == null) {
				XmlGenerator xmlGenerator = new XmlGenerator();
				setXmlGenerator(xmlGenerator);
			}
		}
		return this.xmlGenerator;
	}

	/**
	 * Initialize the data structures.
	 * @param agentEntries the default number of agent entries.
	 * @param topicEntries the default number of topic entries.
	 */
	private void initialize(int agentEntries, int topicEntries) {
		FactoryUtility utility = FactoryUtility.getInstance();
		// The factory takes the topic count before the agent count, the reverse of this class's
		// constructor order.
		setPublishedTopicTracker(utility.createDependencyTracker(topicEntries, agentEntries));
		setReceivedTopicTracker(utility.createDependencyTracker(topicEntries, agentEntries));
		setSubscribedTopicTracker(utility.createDependencyTracker(topicEntries, agentEntries));
	}

	/* (non java-doc)
	 * Check if the topic specified is a wildcard topic.
	 * @param topic the topic to be checked for the wildcard string.
	 * @return true if the topic is a wildcard topic; false otherwise.
	 */
	public boolean isWildcardTopic(String topic) {
		int length = topic.length();
		// An empty topic is never a wildcard and is not passed to TopicUtility. A null topic
		// throws NullPointerException from length().
		if (length == 0) {
			return false;
		}
		TopicUtility utility = TopicUtility.getInstance();
		boolean isWildcardTopic = utility.isWildcardTopic(topic);
		return isWildcardTopic;
	}
	
	/**
	 * Remove all entries for the specified agent from the given IDependencyTracker
	 * @param tracker the IDependencyTracker to remove the entries from
	 * @param agent the agent whose entries are to be removed
	 */
	private void remove(IDependencyTracker tracker, String agent) {
		ITopicDetails details = new TopicDetails(agent);
		// Prerequisites equal to the agent-only key are removed first, then the dependents
		// registered against that key.
		removeTopicDetails(tracker, details);
		removeDependentTopics(tracker, details);
	}
	
	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#removeAgent(java.lang.String)
	 */
	public void removeAgent(String agent) {
		// The three trackers are cleared one after another without a common lock, publications
		// first and received records last.
		removeAgentPublications(agent);
		removeAgentSubscriptions(agent);
		removeReceivedPublications(agent);
	}

	/* (non java-doc)
	 * Removes all agent publications specified by agent id.
	 */
	private void removeAgentPublications(String agent) {
		IDependencyTracker tracker = getPublishedTopicTracker();
		remove(tracker, agent);
	}

	/* (non java-doc)
	 * Removes all agent subscriptions specified by agent id.
	 */
	private void removeAgentSubscriptions(String agent) {
		IDependencyTracker tracker = getSubscribedTopicTracker();
		remove(tracker, agent);
	}
	
	/**
	 * For each prerequisite that matches the specified details, remove
	 * the first dependent registered against the details. 
	 * @param tracker the IDependencyTracker that contains all dependent topics.
	 * @param details the ITopicDetails that will be used to compare all prerequisites
	 * with to see if any of the agents need to be removed.
	 */
	private void removeDependentTopics(IDependencyTracker tracker, ITopicDetails details) {
		List prerequisites = tracker.getPrerequisites();
		for (Iterator iterator = prerequisites.iterator(); iterator.hasNext();) {
			ITopicDetails prerequisite = (ITopicDetails) iterator.next();
			boolean isMatch = prerequisite.equals(details);
			if (!isMatch) {
				continue;
			}
			List dependents = tracker.getDependents(details);
			// Only the first dependent is removed for each matching prerequisite. An empty
			// dependents list would make get(0) throw IndexOutOfBoundsException.
			Object dependent = dependents.get(0);
			tracker.removeDependent(dependent);
		}
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#removePublishedAndReceivedTopics()
	 */
	public void removePublishedAndReceivedTopics() {
		// Holding the lock across both clears keeps other synchronized updates from running
		// between them.
		synchronized(this) {
			removePublishedTopics();
			removeReceivedTopics();
		}
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#removePublishedTopics()
	 */
	public void removePublishedTopics() {
		IDependencyTracker tracker = getPublishedTopicTracker();
		removeTopics(tracker);
	}

	/* (non java-doc)
	 * Removes all publications received by the agent specified by agent id.
	 */
	private void removeReceivedPublications(String agent) {
		IDependencyTracker tracker = getReceivedTopicTracker();
		remove(tracker, agent);
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#removeReceivedTopics()
	 */
	public void removeReceivedTopics() {
		IDependencyTracker tracker = getReceivedTopicTracker();		
		removeTopics(tracker);
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#removeSubscribedTopic(java.lang.String, java.lang.String)
	 */
	public void removeSubscribedTopic(String agent, String topic) {
		IDependencyTracker tracker = getSubscribedTopicTracker();
		// The key carries both agent and topic and has no quality of service. Removal depends on
		// the tracker finding the stored details equal to it.
		ITopicDetails details = new TopicDetails(agent, topic);
		removeTopicDetails(tracker, details);
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#removeSubscribedTopics()
	 */
	public void removeSubscribedTopics() {
		IDependencyTracker tracker = getSubscribedTopicTracker();		
		removeTopics(tracker);
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#removeSubscribedTopics(java.lang.String, java.lang.String[])
	 */
	public void removeSubscribedTopics(String agent, String[] topics) {
		int count = topics.length;
		synchronized(this) {
			for (int index = 0; index < count; ++index) {
				String topic = topics[index];
				removeSubscribedTopic(agent, topic);
			}
		}
	}

	/**
	 * Remove the ITopicDetails from the given IDependencyTracker.
	 * @param tracker the IDependencyTracker that the ITopicDetails is to be removed from.
	 * @param key the ITopicDetails to remove.
	 */
	private void removeTopicDetails(IDependencyTracker tracker, ITopicDetails key) {
		tracker.removePrerequisite(key);
	}
	
	/**
	 * Remove all topics from the specified IDependencyTracker.
	 * @param tracker the IDependencyTracker to operate on.
	 */
	private void removeTopics(IDependencyTracker tracker) {
		List prerequisites = tracker.getPrerequisites();
		Iterator iterator = prerequisites.iterator();
		// The removals run under the manager lock, so they do not interleave with the synchronized
		// add methods.
		synchronized (this) {
			while (iterator.hasNext()) {
				ITopicDetails prerequisite = (ITopicDetails) iterator.next();
				removeTopicDetails(tracker, prerequisite);
			}
		}
	}

	/**
	 * Get a List of topics that match the specified wildcard from the supplied
	 * List.
	 */
	private List selectMatchingTopics(List topics, String topicPattern) {
		TopicUtility utility = TopicUtility.getInstance();
		// The selection itself is left to TopicUtility.
		List result = (List) utility.selectMatchingTopics(topics, topicPattern);
		return result;
	}

	/**
	 * Set the IDependencyTracker to use for published topics.
	 * @param tracker the IDependencyTracker to use for published topics.
	 */
	private void setPublishedTopicTracker(IDependencyTracker tracker) {
		this.publishedTopicTracker = tracker;
	}

	/**
	 * Set the IDependencyTracker to use for received topics.
	 * @param tracker the IDependencyTracker to use for received topics.
	 */
	private void setReceivedTopicTracker(IDependencyTracker tracker) {
		this.receivedTopicTracker = tracker;
	}

	/**
	 * Set the IDependencyTracker to use for subscribed topics.
	 * @param tracker the IDependencyTracker to use for subscribed topics.
	 */
	private void setSubscribedTopicTracker(IDependencyTracker tracker) {
		this.subscribedTopicTracker = tracker;
	}
	
	/**
	 * Set the xml generator for this query manager.
	 * @param xmlGenerator the XmlGenerator to set for this query manager.
	 */
	private void setXmlGenerator(XmlGenerator xmlGenerator) {
		this.xmlGenerator = xmlGenerator;
	}

	/**
	 * Get a String for the specified byte array, as produced by the
	 * MicroBrokerSerializationService.
	 * @param bytes the bytes to convert to a string.
	 * @return a String that represents the byte array.
	 */
	private String toString(byte[] bytes) {
		// byte[] data descriptions and XML message attributes both pass through here, so they
		// render the same way.
		MicroBrokerSerializationService manager = MicroBrokerSerializationManager.getInstance();
		String result = manager.toString(bytes);
		return result;
	}
	
	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerQueryService#toXml()
	 */
	public String toXml() {
		XmlGenerator generator = getXmlGenerator();
		String xml = generator.generate();
		return xml;
	}
}
