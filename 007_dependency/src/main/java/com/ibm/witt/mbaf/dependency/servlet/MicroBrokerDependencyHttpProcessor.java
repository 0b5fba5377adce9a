/*
 * Answers HTTP requests about a micro broker's agents and topics, choosing the work from the
 * action request parameter. process stores the request and response in fields, then processAction
 * compares the action, ignoring case, against a fixed set of names and calls one handler. That
 * handler reads its topic, agent or filename parameters, queries the MicroBrokerQueryService and
 * writes plain text, a number or a generated HTML page. Missing or bad parameters go through
 * sendError, which either sends an HTTP error code or, for web page requests, throws so that the
 * catch in processAction renders an error page through the WebPageGenerator. Every handler reads
 * the stored request and response, so process must set both before any handler runs.
 */
package com.ibm.witt.mbaf.dependency.servlet;

import com.ibm.witt.mbaf.dependency.html.MicroBrokerDependencyPageGenerator;
import com.ibm.witt.mbaf.dependency.html.WebPageGenerator;
import com.ibm.witt.mbaf.dependency.nls.MessageFormatter;
import com.ibm.witt.mbaf.dependency.nls.Messages;
import com.ibm.witt.mbaf.service.MicroBrokerQueryService;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One instance keeps one model and one page generator for its whole life, while the request and
 * response fields are replaced by each call to process.
 */
public class MicroBrokerDependencyHttpProcessor {
	/**
	 * Names of the request parameters the handlers read; only the action parameter decides which
	 * handler runs.
	 */
	public static final String ACTION_PARAMETER = "action";
	public static final String AGENT_PARAMETER = "agent";
	public static final String FILENAME_PARAMETER = "filename";
	public static final String TOPIC_PARAMETER = "topic";
	public static final String WEBPAGE_PARAMETER = "webpage";
	/**
	 * Action values are matched with equalsIgnoreCase, so browse, BROWSE and Browse all select the
	 * same handler.
	 */
	public static final String BROWSE_ACTION = "browse";
	public static final String PING_ACTION = "ping";
	public static final String SAVE_ACTION = "save";
	/**
	 * Each action from here to toXml is handled by a method that calls the MicroBrokerQueryService
	 * method of the same name.
	 */
	private static final String GET_PUBLISHED_TOPIC_COUNT_ACTION = "getPublishedTopicCount";
	private static final String GET_PUBLISHED_TOPIC_DATA_DESCRIPTION_ACTION = "getPublishedTopicDataDescription";
	private static final String GET_PUBLISHED_TOPIC_MESSAGE_ACTION = "getPublishedTopicMessage";
	private static final String GET_PUBLISHED_TOPIC_QUALITY_OF_SERVICE_ACTION = "getPublishedTopicQualityOfService";
	private static final String GET_PUBLISHED_TOPIC_TIME_STAMP_ACTION = "getPublishedTopicTimeStamp";
	private static final String GET_PUBLISHED_TOPICS_ACTION = "getPublishedTopics";
	private static final String GET_PUBLISHED_TOPICS_MATCHING_WILDCARD_ACTION = "getPublishedTopicsMatchingWildcard";
	private static final String GET_PUBLISHING_AGENTS_ACTION = "getPublishingAgents";
	private static final String GET_SUBSCRIBED_TOPIC_COUNT_ACTION = "getSubscribedTopicCount";
	private static final String GET_SUBSCRIBED_TOPIC_QUALITY_OF_SERVICE_ACTION = "getSubscribedTopicQualityOfService";
	private static final String GET_SUBSCRIBED_TOPIC_TIME_STAMP_ACTION = "getSubscribedTopicTimeStamp";
	private static final String GET_SUBSCRIBED_TOPICS_ACTION = "getSubscribedTopics";
	private static final String GET_SUBSCRIBING_AGENTS_ACTION = "getSubscribingAgents";
	private static final String GET_RECEIVED_TOPIC_COUNT_ACTION = "getReceivedTopicCount";
	private static final String GET_RECEIVED_TOPIC_DATA_DESCRIPTION_ACTION = "getReceivedTopicDataDescription";
	private static final String GET_RECEIVED_TOPIC_MESSAGE_ACTION = "getReceivedTopicMessage";
	private static final String GET_RECEIVED_TOPIC_QUALITY_OF_SERVICE_ACTION = "getReceivedTopicQualityOfService";
	private static final String GET_RECEIVED_TOPIC_TIME_STAMP_ACTION = "getReceivedTopicTimeStamp";
	private static final String GET_RECEIVED_TOPICS_ACTION = "getReceivedTopics";
	private static final String GET_RECEIVED_TOPICS_MATCHING_WILDCARD_ACTION = "getReceivedTopicsMatchingWildcard";
	private static final String GET_RECEIVING_AGENTS_ACTION = "getReceivingAgents";
	private static final String GET_AGENTS_ACTION = "getAgents";
	private static final String GET_AGENTS_THAT_PUBLISHED_TOPIC_ACTION = "getAgentsThatPublishedTopic";
	private static final String GET_AGENTS_THAT_RECEIVED_TOPIC_ACTION = "getAgentsThatReceivedTopic";
	private static final String GET_AGENTS_THAT_SUBSCRIBED_TO_TOPIC_ACTION = "getAgentsThatSubscribedToTopic";
	private static final String GET_TOPICS_ACTION = "getTopics";
	private static final String IS_WILDCARD_TOPIC_ACTION = "isWildcardTopic";
	public static final String REMOVE_PUBLISHED_AND_RECEIVED_TOPICS_ACTION = "removePublishedAndReceivedTopics";
	private static final String TO_XML_ACTION = "toXml";
	/**
	 * Keys into Messages; the agent and action patterns get one argument, the id or the action
	 * text, filled in by MessageFormatter.
	 */
	private static final String AGENT_DOES_NOT_EXIST_ERROR_KEY = "MicroBrokerDependencyHttpProcessor.AgentDoesNotExistError";
	private static final String UNKNOWN_ACTION_ERROR_KEY = "MicroBrokerDependencyHttpProcessor.UnknownActionError";
	private static final String NO_AGENT_PARAMETER_ERROR_KEY = "MicroBrokerDependencyHttpProcessor.NoAgentParameterError";
	private static final String NO_FILENAME_PARAMETER_ERROR_KEY = "MicroBrokerDependencyHttpProcessor.NoFilenameParameterError";
	private static final String NO_TOPIC_PARAMETER_ERROR_KEY = "MicroBrokerDependencyHttpProcessor.NoTopicParameterError";   
	/**
	 * setResponse sets this on every response, so comma lists, numbers, XML and pages alike go out
	 * as text/html.
	 */
	private static final String CONTENT_TYPE = "text/html";
	/**
	 * Source of all agent and topic data; the generator is built from this same model.
	 */
	private MicroBrokerQueryService model;
	private WebPageGenerator generator;
	/**
	 * Set by process for each call and read by every handler, helper and send method below.
	 */
	private HttpServletRequest request;
	private HttpServletResponse response;
	
	/**
	 * The generator is created here from the same model and never replaced, which is why
	 * handleSaveRequest can cast it to MicroBrokerDependencyPageGenerator.
	 */
	public MicroBrokerDependencyHttpProcessor(MicroBrokerQueryService model) {
		super();
		setModel(model);
		WebPageGenerator generator = new MicroBrokerDependencyPageGenerator(model);
		setGenerator(generator);
	}

	/**
	 * Returns normally when the id is in the model's agent list; otherwise it reports a 400 and
	 * throws, so the calling handler stops before querying the model. Collections.binarySearch
	 * returns a non-negative index only on a match: with agents [a, c], id b gives -2 and is
	 * reported missing. The IllegalArgumentException reaches the catch in processAction, where
	 * handleException finds the response already committed and sends nothing more.
	 */
	private void checkAgentId(String id) throws IOException {
		MicroBrokerQueryService model = getModel();
		// The agent collection is searched as a sorted list.
		List agents = model.getAgents();
		int index = Collections.binarySearch(agents, id);
		boolean exists = index >= 0;
		if (exists)
		{
			return;
		}
		// The id is filled into the pattern, so the message names the agent that was not found.
		String pattern = Messages.getString(AGENT_DOES_NOT_EXIST_ERROR_KEY);
		String message = MessageFormatter.format(pattern, id);
		sendError(HttpServletResponse.SC_BAD_REQUEST, message);
		// The error has been sent, so the request goes no further.
		throw new IllegalArgumentException(message);
	}
	
	/**
	 * Joins the items' toString values with single commas, adding no spaces and no escaping; [a,
	 * b, c] gives a,b,c and an empty collection gives an empty string.
	 */
	private String createCommaSeparatedListFrom(Collection collection) {
		int length = collection.size();
		// The initial size allows about 25 characters per item; the buffer grows by itself if the
		// items are longer.
		int capacity = length * 25;
		StringBuffer buffer = new StringBuffer(capacity);
		Iterator iterator = collection.iterator();
		while (iterator.hasNext())
		{
			Object item = iterator.next();
			buffer.append(item);
			// A comma goes only between items, so none trails the last one.
			if (iterator.hasNext())
			{
				buffer.append(',');
			}
		}
		String list = buffer.toString();
		return list;
	}
	
	private String getActionParameter() {
		HttpServletRequest request = getRequest();
		String action = request.getParameter(ACTION_PARAMETER);
		return action;
	}
	
	private String getAgentParameter() {
		HttpServletRequest request = getRequest();
		String agent = request.getParameter(AGENT_PARAMETER);
		return agent;
	}
	
	private WebPageGenerator getGenerator() {
		return generator;
	}

	private MicroBrokerQueryService getModel() {
		return model;
	}

	private HttpServletRequest getRequest() {
		return request;
	}
	
	/**
	 * Returns the agent or null; on null a 400 has already been sent, so callers only return. For
	 * web page requests sendError throws instead, so null never comes back.
	 */
	private String getRequiredAgentParameter() throws IOException {
		String agent = getAgentParameter();
		if (agent == null)
		{
			String message = Messages.getString(NO_AGENT_PARAMETER_ERROR_KEY);
			sendError(HttpServletResponse.SC_BAD_REQUEST, message);
		}
		return agent;
	}

	/**
	 * Same pattern as the agent check: null means a 400 has already been sent.
	 */
	private String getRequiredFilenameParameter() throws IOException {
		HttpServletRequest request = getRequest();
		String filename = request.getParameter(FILENAME_PARAMETER);
		if (filename == null)
		{
			String message = Messages.getString(NO_FILENAME_PARAMETER_ERROR_KEY);
			sendError(HttpServletResponse.SC_BAD_REQUEST, message);
		}
		return filename;
	}
	
	/**
	 * Same pattern again for the topic; every handler that needs a topic returns at once on null.
	 */
	private String getRequiredTopicParameter() throws IOException {
		HttpServletRequest request = getRequest();
		String topic = request.getParameter(TOPIC_PARAMETER);
		if (topic == null)
		{
			String message = Messages.getString(NO_TOPIC_PARAMETER_ERROR_KEY);
			sendError(HttpServletResponse.SC_BAD_REQUEST, message);
		}
		return topic;
	}
	
	private HttpServletResponse getResponse() {
		return response;
	}
	
	private String getWebpageParameter() {
		HttpServletRequest request = getRequest();
		String webpage = request.getParameter(WEBPAGE_PARAMETER);
		return webpage;
	}
	
	/**
	 * Writes the generator's full page; used for the browse action, for a missing action, and
	 * after save or remove on web page requests.
	 */
	private void handleBrowseRequest() throws IOException {
		WebPageGenerator generator = getGenerator();
		String text = generator.generate();
		send(text);
	}
	
	/**
	 * A request with no action parameter shows the same page as browse.
	 */
	private void handleDefaultRequest() throws IOException {
		handleBrowseRequest();
	}
	
	/**
	 * Reports a failure caught in processAction. The stack trace goes to standard error; then web
	 * page requests get an error page from the generator, and other requests get a 500 carrying
	 * the exception message.
	 */
	private void handleException(Throwable t) throws IOException {
		if (t == null)
		{
			return;
		}
		t.printStackTrace();
		boolean webpage = isWebPageRequest();
		if (!webpage)
		{
			// Other requests get an error, unless one has been sent already.
			if (!getResponse().isCommitted())
			{
				sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage());
			}
			return;
		}
		// No error status is set on this path; the error page is printed to the writer like any
		// other page.
		WebPageGenerator generator = getGenerator();
		String text = generator.generate(t);
		HttpServletResponse response = getResponse();
		PrintWriter writer = response.getWriter();
		writer.print(text);
	}
	
	/**
	 * Lists every agent the model knows as one comma separated line.
	 */
	private void handleGetAgentsRequest() throws IOException {
		MicroBrokerQueryService model = getModel();
		Collection agents = model.getAgents();
		String line = createCommaSeparatedListFrom(agents);
		send(line);
	}

	/**
	 * Requires a topic and lists the agents the model gives for it.
	 */
	private void handleGetAgentsThatPublishedTopicRequest() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		MicroBrokerQueryService model = getModel();
		Collection agents = model.getAgentsThatPublishedTopic(topic);
		String line = createCommaSeparatedListFrom(agents);
		send(line);
	}

	private void handleGetAgentsThatReceivedTopicRequest() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		MicroBrokerQueryService model = getModel();
		Collection agents = model.getAgentsThatReceivedTopic(topic);
		String line = createCommaSeparatedListFrom(agents);
		send(line);
	}

	private void handleGetAgentsThatSubscribedToTopicRequest() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		MicroBrokerQueryService model = getModel();
		Collection agents = model.getAgentsThatSubscribedToTopic(topic);
		String line = createCommaSeparatedListFrom(agents);
		send(line);
	}

	/**
	 * The agent is optional: without it the one-argument model count is used, with it the id is
	 * checked first and the two-argument count is used. Every path that reaches send assigns
	 * count, so the starting value of -1 is never sent.
	 */
	private void handleGetPublishedTopicCountRequest() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		long count = -1;
		MicroBrokerQueryService model = getModel();
		String id = getAgentParameter();
		if (id == null)
		{
			count = model.getPublishedTopicCount(topic);
		}
		else
		{
			checkAgentId(id);
			count = model.getPublishedTopicCount(id, topic);
		}
		send(count);
	}
	
	/**
	 * Both topic and agent are required; the topic is checked first, so a request missing both
	 * reports the missing topic.
	 */
	private void handleGetPublishedTopicDataDescriptionRequest() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		String id = getRequiredAgentParameter();
		if (id == null)
		{
			return;
		}
		checkAgentId(id);
		MicroBrokerQueryService model = getModel();
		String description = model.getPublishedTopicDataDescription(id, topic);
		send(description);
	}

	/**
	 * The message bytes are sent as their Arrays.toString text, not as raw bytes.
	 */
	private void handleGetPublishedTopicMessageRequest() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		String id = getRequiredAgentParameter();
		if (id == null)
		{
			return;
		}
		checkAgentId(id);
		MicroBrokerQueryService model = getModel();
		byte[] message = model.getPublishedTopicMessage(id, topic);
		send(message);
	}

	/**
	 * The quality of service goes out as a decimal integer followed by a line separator.
	 */
	private void handleGetPublishedTopicQualityOfServiceRequest() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		String id = getRequiredAgentParameter();
		if (id == null)
		{
			return;
		}
		checkAgentId(id);
		MicroBrokerQueryService model = getModel();
		int qualityOfService = model.getPublishedTopicQualityOfService(id, topic);
		send(qualityOfService);
	}

	/**
	 * The agent is optional, as in the count handler; when given, it must exist and is passed on
	 * to narrow the wildcard match.
	 */
	private void handleGetPublishedTopicsMatchingWildcardRequest() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		String id = getAgentParameter();
		MicroBrokerQueryService model = getModel();
		String line = null;
		if (id == null)
		{
			Collection topics = model.getPublishedTopicsMatchingWildcard(topic);
			line = createCommaSeparatedListFrom(topics);
		}
		else
		{
			checkAgentId(id);
			Collection topics = model.getPublishedTopicsMatchingWildcard(id, topic);
			line = createCommaSeparatedListFrom(topics);
		}
		send(line);
	}

	/**
	 * If the model returns null topics, nothing is written and the response body stays empty.
	 */
	private void handleGetPublishedTopicsRequest() throws IOException {
		String id = getAgentParameter();
		Collection topics = null;
		if (id == null)
		{
			// This reads the field directly rather than through getModel; both give the same
			// model.
			topics = this.model.getPublishedTopics();
		}
		else
		{
			checkAgentId(id);
			MicroBrokerQueryService model = getModel();
			topics = model.getPublishedTopics(id);
		}
		if (topics == null)
		{
			return;
		}
		String line = createCommaSeparatedListFrom(topics);		
		send(line);
	}

	/**
	 * The time stamp is whatever long the model returns, printed in decimal with a line separator.
	 */
	private void handleGetPublishedTopicTimeStampRequest() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		String id = getRequiredAgentParameter();
		if (id == null)
		{
			return;
		}
		checkAgentId(id);
		MicroBrokerQueryService model = getModel();
		long timeStamp = model.getPublishedTopicTimeStamp(id, topic);
		send(timeStamp);
	}

	private void handleGetPublishingAgentsRequest() throws IOException {
		MicroBrokerQueryService model = getModel();
		Collection agents = model.getPublishingAgents();
		String line = createCommaSeparatedListFrom(agents);
		send(line);
	}
	
	/**
	 * Follows the published count handler: the topic is required and the agent is optional.
	 */
	private void handleGetReceivedTopicCountRequest() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		long count = -1;
		MicroBrokerQueryService model = getModel();
		String id = getAgentParameter();
		if (id == null)
		{
			count = model.getReceivedTopicCount(topic);
		}
		else
		{
			checkAgentId(id);
			count = model.getReceivedTopicCount(id, topic);
		}
		send(count);
	}
	
	private void handleGetReceivedTopicDataDescriptionRequest() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		String id = getRequiredAgentParameter();
		if (id == null)
		{
			return;
		}
		checkAgentId(id);
		MicroBrokerQueryService model = getModel();
		String description = model.getReceivedTopicDataDescription(id, topic);
		send(description);
	}

	private void handleGetReceivedTopicMessageRequest() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		String id = getRequiredAgentParameter();
		if (id == null)
		{
			return;
		}
		checkAgentId(id);
		MicroBrokerQueryService model = getModel();
		byte[] message = model.getReceivedTopicMessage(id, topic);
		send(message);
	}

	/**
	 * Unlike its neighbours, this checks the agent before the topic, so a request missing both
	 * reports the missing agent.
	 */
	private void handleGetReceivedTopicQualityOfServiceRequest() throws IOException {
		String id = getRequiredAgentParameter();
		if (id == null)
		{
			return;
		}
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		checkAgentId(id);
		MicroBrokerQueryService model = getModel();
		int qualityOfService = model.getReceivedTopicQualityOfService(id, topic);
		send(qualityOfService);
	}

	/**
	 * Unlike the published wildcard handler, this one requires the agent.
	 */
	private void handleGetReceivedTopicsMatchingWildcard() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		String id = getRequiredAgentParameter();
		if (id == null)
		{
			return;
		}
		checkAgentId(id);
		MicroBrokerQueryService model = getModel();
		Collection topics;
		topics = model.getReceivedTopicsMatchingWildcard(id, topic);
		String line = createCommaSeparatedListFrom(topics);
		send(line);
	}

	/**
	 * The agent is optional: without it the model's received topics overall are listed, with it
	 * only that agent's.
	 */
	private void handleGetReceivedTopicsRequest() throws IOException {
		String id = getAgentParameter();
		MicroBrokerQueryService model = getModel();
		Collection topics;
		String line = null;
		if (id == null)
		{
			topics = model.getReceivedTopics();
			line = createCommaSeparatedListFrom(topics);
		}
		else
		{
			checkAgentId(id);
			topics = model.getReceivedTopics(id);
			line = createCommaSeparatedListFrom(topics);
		}
		send(line);
	}

	private void handleGetReceivedTopicTimeStampRequest() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		String id = getRequiredAgentParameter();
		if (id == null)
		{
			return;
		}
		checkAgentId(id);
		MicroBrokerQueryService model = getModel();
		long timeStamp = model.getReceivedTopicTimeStamp(id, topic);
		send(timeStamp);
	}

	private void handleGetReceivingAgentsRequest() throws IOException {
		MicroBrokerQueryService model = getModel();
		Collection agents = model.getReceivingAgents();
		String line = createCommaSeparatedListFrom(agents);
		send(line);
	}
	
	/**
	 * Only the topic is read; any agent parameter is ignored for subscribed counts.
	 */
	private void handleGetSubscribedTopicCountRequest() throws IOException {
		long count = -1;
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		MicroBrokerQueryService model = getModel();
		count = model.getSubscribedTopicCount(topic);
		send(count);
	}
	
	private void handleGetSubscribedTopicQualityOfServiceRequest() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		String id = getRequiredAgentParameter();
		if (id == null)
		{
			return;
		}
		checkAgentId(id);
		MicroBrokerQueryService model = getModel();
		int qualityOfService = model.getSubscribedTopicQualityOfService(id, topic);
		send(qualityOfService);
	}

	/**
	 * The agent is optional, in the same pattern as published topics, and the result is joined
	 * into one comma line.
	 */
	private void handleGetSubscribedTopicsRequest() throws IOException {
		String id = getAgentParameter();
		Collection topics;
		if (id == null)
		{
			topics = this.model.getSubscribedTopics();
		}
		else
		{
			checkAgentId(id);
			topics = this.model.getSubscribedTopics(id);
		}
		String line = createCommaSeparatedListFrom(topics);
		send(line);
	}

	private void handleGetSubscribedTopicTimeStampRequest() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		String id = getRequiredAgentParameter();
		if (id == null)
		{
			return;
		}
		checkAgentId(id);
		MicroBrokerQueryService model = getModel();
		long timeStamp = model.getSubscribedTopicTimeStamp(id, topic);
		send(timeStamp);
	}

	private void handleGetSubscribingAgentsRequest() throws IOException {
		MicroBrokerQueryService model = getModel();
		Collection agents = model.getSubscribingAgents();
		String line = createCommaSeparatedListFrom(agents);
		send(line);
	}
	
	private void handleGetTopicsRequest() throws IOException {
		MicroBrokerQueryService model = getModel();
		Collection topics = model.getTopics();
		String line = createCommaSeparatedListFrom(topics);
		send(line);
	}
	
	/**
	 * Sends true or false as text, as decided by the model for the given topic string.
	 */
	private void handleIsWildcardTopicRequest() throws IOException {
		String topic = getRequiredTopicParameter();
		if (topic == null)
		{
			return;
		}
		MicroBrokerQueryService model = getModel();
		boolean result = model.isWildcardTopic(topic);
		send(result);
	}
	
	/**
	 * Answers the text true without touching the model.
	 */
	private void handlePingRequest() throws IOException {
		send(true);
	}

	/**
	 * Clears published and received topics in the model. Web page requests then get the refreshed
	 * page; other requests get an empty body.
	 */
	private void handleRemovePublishedAndReceivedTopicsRequest() throws IOException {
		MicroBrokerQueryService model = getModel();
		model.removePublishedAndReceivedTopics();
		boolean webPageRequest = isWebPageRequest();
		if (webPageRequest)
		{
			handleBrowseRequest();
		}
	}

	/**
	 * Has the generator write the page to the named file, then shows the page again for web page
	 * requests.
	 */
	private void handleSaveRequest() throws IOException {
		String filename = getRequiredFilenameParameter();
		if (filename == null)
		{
			return;
		}
		// Only the last part of the name is used, so the file stays in the working folder.
		filename = new File(filename).getName();
		// The cast holds because the constructor always installs a
		// MicroBrokerDependencyPageGenerator and nothing else calls setGenerator.
		MicroBrokerDependencyPageGenerator generator = (MicroBrokerDependencyPageGenerator) getGenerator();
		generator.generateFile(filename);
		boolean webPageRequest = isWebPageRequest();
		if (webPageRequest)
		{
			handleBrowseRequest();
		}
	}
	
	/**
	 * Sends the model's XML text as it is, still under the text/html content type.
	 */
	private void handleToXmlRequest() throws IOException {
		MicroBrokerQueryService model = getModel();
		String xml = model.toXml();
		send(xml);
	}

	/**
	 * A request counts as a web page request when the webpage parameter is present with any value,
	 * even an empty one, or when the action is browse in any letter case. This decides whether
	 * errors are thrown to make an error page or sent as HTTP status codes.
	 */
	private boolean isWebPageRequest() {
		String webpage = getWebpageParameter();
		boolean result = webpage != null;
		if (result)
		{
			return result;
		}
		String action = getActionParameter();
		result = BROWSE_ACTION.equalsIgnoreCase(action);
		return result;
	}
	
	/**
	 * Entry point: both fields must be stored before dispatch, because every handler reaches them
	 * through the getters.
	 */
	public void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
		setRequest(request);
		setResponse(response);
		processAction();
	}

	/**
	 * The chain is tested from top to bottom and stops at the first match. equalsIgnoreCase is
	 * false for a null action, so a missing action falls past every name to the null branch. Any
	 * Exception from a handler, including those that sendError and checkAgentId throw, is caught
	 * here and passed to handleException.
	 */
	private void processAction() throws IOException {
		String action = getActionParameter();
		try
		{
			if (BROWSE_ACTION.equalsIgnoreCase(action))
			{
				handleBrowseRequest();
			}
			else
			if (SAVE_ACTION.equalsIgnoreCase(action))
			{
				handleSaveRequest();
			}
			else
			if (GET_AGENTS_ACTION.equalsIgnoreCase(action))
			{
				handleGetAgentsRequest();
			}
			else
			if (GET_AGENTS_THAT_SUBSCRIBED_TO_TOPIC_ACTION.equalsIgnoreCase(action))
			{
				handleGetAgentsThatSubscribedToTopicRequest();
			}
			else
			if (GET_AGENTS_THAT_PUBLISHED_TOPIC_ACTION.equalsIgnoreCase(action))
			{
				handleGetAgentsThatPublishedTopicRequest();
			}
			else
			if (GET_AGENTS_THAT_RECEIVED_TOPIC_ACTION.equalsIgnoreCase(action))
			{
				handleGetAgentsThatReceivedTopicRequest();
			}
			
			else
			if (GET_PUBLISHED_TOPIC_COUNT_ACTION.equalsIgnoreCase(action))
			{
				handleGetPublishedTopicCountRequest();
			}
			else
			if (GET_PUBLISHED_TOPIC_DATA_DESCRIPTION_ACTION.equalsIgnoreCase(action))
			{
				handleGetPublishedTopicDataDescriptionRequest();
			}
			else
			if (GET_PUBLISHED_TOPIC_MESSAGE_ACTION.equalsIgnoreCase(action))
			{
				handleGetPublishedTopicMessageRequest();
			}
			else
			if (GET_PUBLISHED_TOPIC_QUALITY_OF_SERVICE_ACTION.equalsIgnoreCase(action))
			{
				handleGetPublishedTopicQualityOfServiceRequest();
			}
			else
			if (GET_PUBLISHED_TOPIC_TIME_STAMP_ACTION.equalsIgnoreCase(action))
			{
				handleGetPublishedTopicTimeStampRequest();
			}
			else
			if (GET_PUBLISHED_TOPICS_ACTION.equalsIgnoreCase(action))
			{
				handleGetPublishedTopicsRequest();
			}
			else
			if (GET_PUBLISHED_TOPICS_MATCHING_WILDCARD_ACTION.equalsIgnoreCase(action))
			{
				handleGetPublishedTopicsMatchingWildcardRequest();
			}
			else
			if (GET_PUBLISHING_AGENTS_ACTION.equalsIgnoreCase(action))
			{
				handleGetPublishingAgentsRequest();
			}
			else

			if (GET_RECEIVED_TOPIC_COUNT_ACTION.equalsIgnoreCase(action))
			{
				handleGetReceivedTopicCountRequest();
			}
			else
			if (GET_RECEIVED_TOPIC_DATA_DESCRIPTION_ACTION.equalsIgnoreCase(action))
			{
				handleGetReceivedTopicDataDescriptionRequest();
			}
			else
			if (GET_RECEIVED_TOPIC_MESSAGE_ACTION.equalsIgnoreCase(action))
			{
				handleGetReceivedTopicMessageRequest();
			}
			else
			if (GET_RECEIVED_TOPIC_QUALITY_OF_SERVICE_ACTION.equalsIgnoreCase(action))
			{
				handleGetReceivedTopicQualityOfServiceRequest();
			}
			else
			if (GET_RECEIVED_TOPIC_TIME_STAMP_ACTION.equalsIgnoreCase(action))
			{
				handleGetReceivedTopicTimeStampRequest();
			}
			else
			if (GET_RECEIVED_TOPICS_ACTION.equalsIgnoreCase(action))
			{
				handleGetReceivedTopicsRequest();
			}
			else
			if (GET_RECEIVED_TOPICS_MATCHING_WILDCARD_ACTION.equalsIgnoreCase(action))
			{
				handleGetReceivedTopicsMatchingWildcard();
			}
			else
			if (GET_RECEIVING_AGENTS_ACTION.equalsIgnoreCase(action))
			{
				handleGetReceivingAgentsRequest();
			}
			else

			if (GET_SUBSCRIBED_TOPIC_COUNT_ACTION.equalsIgnoreCase(action))
			{
				handleGetSubscribedTopicCountRequest();
			}
			else
			if (GET_SUBSCRIBED_TOPIC_QUALITY_OF_SERVICE_ACTION.equalsIgnoreCase(action))
			{
				handleGetSubscribedTopicQualityOfServiceRequest();
			}
			else
			if (GET_SUBSCRIBED_TOPIC_TIME_STAMP_ACTION.equalsIgnoreCase(action))
			{
				handleGetSubscribedTopicTimeStampRequest();
			}
			else
			if (GET_SUBSCRIBED_TOPICS_ACTION.equalsIgnoreCase(action))
			{
				handleGetSubscribedTopicsRequest();
			}
			else
			if (GET_SUBSCRIBING_AGENTS_ACTION.equalsIgnoreCase(action))
			{
				handleGetSubscribingAgentsRequest();
			}
			else

			if (GET_TOPICS_ACTION.equalsIgnoreCase(action))
			{
				handleGetTopicsRequest();
			}
			else
			if (IS_WILDCARD_TOPIC_ACTION.equalsIgnoreCase(action))
			{
				handleIsWildcardTopicRequest();
			}
			else
			if (PING_ACTION.equalsIgnoreCase(action))
			{
				handlePingRequest();
			}
			else
			if (REMOVE_PUBLISHED_AND_RECEIVED_TOPICS_ACTION.equalsIgnoreCase(action))
			{
				handleRemovePublishedAndReceivedTopicsRequest();
			}
			else
			if (TO_XML_ACTION.equalsIgnoreCase(action))
			{
				handleToXmlRequest();
			}
			else
			if (action == null)
			{
				handleDefaultRequest();
			}
			else
			{
				// An action that matches no name gets a 400 whose message includes the action
				// text; for web page requests this becomes an error page through the catch below.
				String pattern = Messages.getString(UNKNOWN_ACTION_ERROR_KEY);
				String message = MessageFormatter.format(pattern, action);
				sendError(HttpServletResponse.SC_BAD_REQUEST, message);
			}
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}

	/**
	 * Written as the text true or false with no line separator.
	 */
	private void send(boolean value) throws IOException {
		Boolean wrapper = new Boolean(value);
		String text = wrapper.toString();
		send(text);
	}
	
	/**
	 * Numbers use println, so unlike text and lists they end with a line separator.
	 */
	private void send(int value) throws IOException {
		HttpServletResponse response = getResponse();
		PrintWriter writer = response.getWriter();
		writer.println(value);
	}
	
	/**
	 * Counts and time stamps share this println form.
	 */
	private void send(long value) throws IOException {
		HttpServletResponse response = getResponse();
		PrintWriter writer = response.getWriter();
		writer.println(value);
	}
	
	private void send(byte[] message) throws IOException {
		// The bytes are written as the serialization service prints them: [4, 0, 0, 0, 42].
		send(Arrays.toString(message));
	}
	
	/**
	 * Text, lists and XML are printed with no line separator; a null object is printed as the text
	 * null.
	 */
	private void send(Object object) throws IOException {
		HttpServletResponse response = getResponse();
		PrintWriter writer = response.getWriter();
		writer.print(object);
	}
	
	/**
	 * Other requests log the code and description to standard error and get response.sendError.
	 * For web page requests the description is thrown as a RuntimeException, which processAction
	 * catches and turns into a generated error page, so callers cannot count on sendError
	 * returning.
	 */
	private void sendError(int error, String description) throws IOException {
		boolean webPageRequest = isWebPageRequest();
		if (webPageRequest)
		{
			// Web page requests report the error through the generated error page.
			throw new RuntimeException(description);
		}
		HttpServletResponse response = getResponse();
		System.err.print("MBAF_Dependency_Servlet: ");
		System.err.print(error);
		System.err.print(" - ");
		System.err.println(description);
		response.sendError(error, description);
	}
	
	private void setGenerator(WebPageGenerator generator) {
		this.generator = generator;
	}

	private void setModel(MicroBrokerQueryService model) {
		this.model = model;
	}
	
	private void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * The content type is set here, before any handler obtains the writer.
	 */
	private void setResponse(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
		this.response = response;
	}
}
