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

//===============================================================
// File:        MicroBrokerDependencyHttpProcessor.java
//
// Description: HTTP processor for the MBAF Dependency Servlet.
//              Receives HTTP requests, processes them, 
//              sends HTTP responses.
//
//===============================================================
public class MicroBrokerDependencyHttpProcessor {

// Public constants.
public static final String ACTION_PARAMETER              = "action";
public static final String AGENT_PARAMETER               = "agent";
public static final String FILENAME_PARAMETER            = "filename";
public static final String TOPIC_PARAMETER               = "topic";
public static final String WEBPAGE_PARAMETER             = "webpage";
public static final String BROWSE_ACTION                 = "browse";
public static final String PING_ACTION                   = "ping";
public static final String SAVE_ACTION                   = "save";
public static final String REMOVE_PUBLISHED_AND_RECEIVED_TOPICS_ACTION = 
                   "removePublishedAndReceivedTopics";

// Private constants for actions.
private static final String GET_AGENTS_ACTION                    = "getAgents";
private static final String GET_AGENTS_THAT_PUBLISHED_TOPIC_ACTION =
                   "getAgentsThatPublishedTopic";
private static final String GET_AGENTS_THAT_RECEIVED_TOPIC_ACTION =
                   "getAgentsThatReceivedTopic";
private static final String GET_AGENTS_THAT_SUBSCRIBED_TO_TOPIC_ACTION = 
                   "getAgentsThatSubscribedToTopic";
private static final String GET_PUBLISHED_TOPIC_COUNT_ACTION =
                   "getPublishedTopicCount";
private static final String GET_PUBLISHED_TOPIC_DATA_DESCRIPTION_ACTION =
                   "getPublishedTopicDataDescription";
private static final String GET_PUBLISHED_TOPIC_MESSAGE_ACTION =
                   "getPublishedTopicMessage";
private static final String GET_PUBLISHED_TOPIC_QUALITY_OF_SERVICE_ACTION =
                   "getPublishedTopicQualityOfService";
private static final String GET_PUBLISHED_TOPIC_RETAIN_ACTION =
                   "getPublishedTopicRetain";
private static final String GET_PUBLISHED_TOPIC_TIME_STAMP_ACTION =
                   "getPublishedTopicTimeStamp";
private static final String GET_PUBLISHED_TOPICS_ACTION          = 
                   "getPublishedTopics";
private static final String GET_PUBLISHED_TOPICS_MATCHING_WILDCARD_ACTION =
                   "getPublishedTopicsMatchingWildcard";
private static final String GET_PUBLISHED_TOPICS_NOT_RECEIVED_ACTION =
                   "getPublishedTopicsNotReceived";
private static final String GET_PUBLISHED_TOPICS_NOT_SUBSCRIBED_ACTION = 
                   "getPublishedTopicsNotSubscribed";
private static final String GET_PUBLISHING_AGENTS_ACTION         = 
                   "getPublishingAgents";
private static final String GET_SUBSCRIBED_TOPIC_COUNT_ACTION = 
                   "getSubscribedTopicCount";
private static final String GET_SUBSCRIBED_TOPIC_QUALITY_OF_SERVICE_ACTION = 
                   "getSubscribedTopicQualityOfService";
private static final String GET_SUBSCRIBED_TOPIC_TIME_STAMP_ACTION = 
                   "getSubscribedTopicTimeStamp";
private static final String GET_SUBSCRIBED_TOPICS_ACTION         = 
                   "getSubscribedTopics";
private static final String GET_SUBSCRIBING_AGENTS_ACTION        = 
                   "getSubscribingAgents";
private static final String GET_RECEIVED_TOPIC_COUNT_ACTION =
                   "getReceivedTopicCount";
private static final String GET_RECEIVED_TOPIC_DATA_DESCRIPTION_ACTION =
                   "getReceivedTopicDataDescription";
private static final String GET_RECEIVED_TOPIC_MESSAGE_ACTION =
                   "getReceivedTopicMessage";
private static final String GET_RECEIVED_TOPIC_QUALITY_OF_SERVICE_ACTION =
                   "getReceivedTopicQualityOfService";
private static final String GET_RECEIVED_TOPIC_RETAIN_ACTION =
                   "getReceivedTopicRetain";
private static final String GET_RECEIVED_TOPIC_TIME_STAMP_ACTION =
                   "getReceivedTopicTimeStamp";
private static final String GET_RECEIVED_TOPICS_ACTION            = 
                   "getReceivedTopics";
private static final String GET_RECEIVED_TOPICS_MATCHING_WILDCARD_ACTION =
                   "getReceivedTopicsMatchingWildcard";
private static final String GET_RECEIVED_TOPICS_NOT_PUBLISHED_ACTION =
                   "getReceivedTopicsNotPublished";
private static final String GET_RECEIVING_AGENTS_ACTION          = 
                   "getReceivingAgents";
private static final String GET_SUBSCRIBED_TOPICS_NOT_PUBLISHED = 
                   "getSubscribedTopicsNotPublished";
private static final String GET_SUBSCRIBED_TOPICS_NOT_RECEIVED = 
                   "getSubscribedTopicsNotReceived";
private static final String GET_TOPICS_ACTION                    = 
                   "getTopics";
private static final String IS_WILDCARD_TOPIC_ACTION  = 
                   "isWildcardTopic";
private static final String TO_XML_ACTION                        =
                   "toXml";

// Private constants for error messages.
private static final String AGENT_DOES_NOT_EXIST_ERROR_KEY =
                   "MicroBrokerDependencyHttpProcessor.AgentDoesNotExistError";
private static final String UNKNOWN_ACTION_ERROR_KEY =
                   "MicroBrokerDependencyHttpProcessor.UnknownActionError";
private static final String NO_AGENT_PARAMETER_ERROR_KEY =
                   "MicroBrokerDependencyHttpProcessor.NoAgentParameterError";
private static final String NO_FILENAME_PARAMETER_ERROR_KEY =
                   "MicroBrokerDependencyHttpProcessor.NoFilenameParameterError";
private static final String NO_TOPIC_PARAMETER_ERROR_KEY =
                   "MicroBrokerDependencyHttpProcessor.NoTopicParameterError";

// Private constant for content-type.
private static final String CONTENT_TYPE = "text/html";

// Private field for model.
private MicroBrokerQueryService model;
 
// Private field for web page generator.
private WebPageGenerator generator;

// Private field for request.
private HttpServletRequest request;

// Private field for response.
private HttpServletResponse response;

//=============================
// Constructor.
//=============================
public MicroBrokerDependencyHttpProcessor (
                                           MicroBrokerQueryService model)
{
    // Set the model.
    setModel(model);

    
    // Create the generator.
    WebPageGenerator generator = 
        new MicroBrokerDependencyPageGenerator(model);

    // Set the generator.
    setGenerator(generator);

}

//=====================================================
// Private method to 
// check the agent id.
//=====================================================
private void checkAgentId (String id) throws IOException
{
    // Get the model.
    MicroBrokerQueryService model = getModel();

    // Get the list of agents, sorted.
    List agents = model.getAgents();
    
    // Get the index of the agent id in the list.
    int index = Collections.binarySearch(agents,id);
    
    // Determine if the agent exists.
    boolean exists = (index >= 0);
    if ( exists )
        return;

    // ID does not exist.
    // Indicate an error.
    String pattern = 
        Messages.getString(AGENT_DOES_NOT_EXIST_ERROR_KEY);
    String message = MessageFormatter.format(pattern,id);
    
    sendError(HttpServletResponse.SC_BAD_REQUEST,message);

    // Get out of the request, whose error has been sent.
    throw new IllegalArgumentException(message);
}

//=========================================================
// Private method to 
// create a comma-separated list from a collection.
//=========================================================
private String createCommaSeparatedListFrom (Collection collection)
{
    // Create a string buffer.
    // Initial size is 
    // 25 characters for each entry.
    int length = collection.size();
    int capacity = 25 * length;
    StringBuffer buffer = new StringBuffer(capacity);

    // Iterate over the collection.
    // Copy the object into the buffer.
    // Then put a comma into the buffer if there are more objects.
    Object object = null;
    Iterator iterator = collection.iterator();
    while ( iterator.hasNext() )
    {
        // Get the object from the collection.
        object = iterator.next();

        // Copy it into the buffer.
        buffer.append(object);

        // Add a comma if there are more objects.
        if ( iterator.hasNext() )
        {
            buffer.append(',');
        }
    }

    // Return the buffer, converted to string.
    String result = buffer.toString();
    return result;
}


//=========================================================
// Private method for getting the request's action parameter.
//=========================================================
private String getActionParameter ()
{
    // Get the request.
    HttpServletRequest request= getRequest();

    // Get the action parameter from the request.
    String result = request.getParameter(ACTION_PARAMETER);
    return result;
}

//=========================================================
// Private method for getting the request's agent parameter.
//=========================================================
private String getAgentParameter ()
{
    // Get the request.
    HttpServletRequest request= getRequest();

    // Get the parameter from the request.
    String result = request.getParameter(AGENT_PARAMETER);

    // Return the parameter.
    return result;
}

//=================================
// Private method for 
// getting the generator.
//=================================
private WebPageGenerator getGenerator ()
{
    return generator;
}

//=================================
// Private method for 
// getting the model.
//=================================
private MicroBrokerQueryService getModel ()
{
    return model;
}

//=========================================================
// Private method for getting the request.
//=========================================================
private HttpServletRequest getRequest ()
{
    return request;
}

//=========================================================
// Private method for getting the agent parameter.
// If the agent parameter is null, then this method sends an error.
//=========================================================
private String getRequiredAgentParameter () throws IOException
{
    // Get the parameter.
    String result = getAgentParameter();

    // If the parameter is null, then send an error, and return null.
    if ( result == null )
    {
        // Get the message from the resources.
        String message = 
            Messages.getString(NO_AGENT_PARAMETER_ERROR_KEY);
        
        // Indicate the error.
        sendError(HttpServletResponse.SC_BAD_REQUEST,message);
    }

    // Return the parameter.
    return result;
}

//=========================================================
// Private method for getting the filename parameter.
// If the filename parameter is null, then this method sends an error.
//=========================================================
private String getRequiredFilenameParameter () throws IOException
{
    // Get the request.
    HttpServletRequest request= getRequest();

    // Get the parameter.
    String result = request.getParameter(FILENAME_PARAMETER);

    // If the parameter is null, then send an error, and return null.
    if ( result == null )
    {
        // Get the message from the resources.
        String message = 
            Messages.getString(NO_FILENAME_PARAMETER_ERROR_KEY);
        
        // Indicate the error.
        sendError(HttpServletResponse.SC_BAD_REQUEST,message);
    }

    // Return the parameter.
    return result;
}

//=========================================================
// Private method for getting the topic parameter.
// If the topic parameter is null, then this method sends an error.
//=========================================================
private String getRequiredTopicParameter () throws IOException
{
    // Get the request.
    HttpServletRequest request= getRequest();

    // Get the parameter.
    String result = request.getParameter(TOPIC_PARAMETER);

    // If the parameter is null, then send an error, and return null.
    if ( result == null )
    {
        // Get the message from the resources.
        String message = 
            Messages.getString(NO_TOPIC_PARAMETER_ERROR_KEY);
        
        // Indicate the error.
        sendError(HttpServletResponse.SC_BAD_REQUEST,message);
    }

    // Return the parameter.
    return result;
}

//=================================
// Private method for 
// getting the response.
//=================================
private HttpServletResponse getResponse ()
{
    return response;
}

//=========================================================
// Private method for getting the request's webpage parameter.
//=========================================================
private String getWebpageParameter ()
{
    // Get the request.
    HttpServletRequest request= getRequest();

    // Get the webpage parameter from the request.
    String result = request.getParameter(WEBPAGE_PARAMETER);
    return result;
}

//=================================================
// Private method for 
// handling the browse request.
//=================================================
private void handleBrowseRequest () throws IOException
{
    // Get the generator.
    WebPageGenerator generator = getGenerator();

    // Generate the content for the page.
    String text = generator.generate();

    // Send the text.
    send(text);
}

//=================================================
// Private method for 
// handling the default request.
//=================================================
private void handleDefaultRequest () throws IOException
{
    // Just handle a "browse" request.
    handleBrowseRequest();
}

//=================================================
// Private method for 
// handling exceptions.
//=================================================
private void handleException (Throwable exception) throws IOException
{
    // Exit if the exception is null.
    if ( exception == null )
        return;

    // Print stack trace to System.err.
    exception.printStackTrace();

    // Don't generate web page content if it is not a web page request;
    // send an error instead, unless one has been sent already.
    boolean webpage = isWebPageRequest();
    if ( !webpage )
    {
        if ( !getResponse().isCommitted() )
            sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,exception.getMessage());
        return;
    }

    // Get the generator.
    WebPageGenerator generator = getGenerator();

    // Generate the content for the page.
    String text = generator.generate(exception);

    // Get the response.
    HttpServletResponse response = getResponse();

    // Print the text in the response.
    PrintWriter writer = response.getWriter();
    writer.print(text);
}

//=================================================
// Private method for 
// handling the getAgents request.
//=================================================
private void handleGetAgentsRequest () throws IOException
{
    // Get the model.
    MicroBrokerQueryService model = getModel();

    // Get the agents from the model.
    Collection agents = model.getAgents();

    // Create a comma-separated list from the collection.
    String line = createCommaSeparatedListFrom(agents);

    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the getAgentsThatPublishedTopic request.
//=================================================
private void handleGetAgentsThatPublishedTopicRequest () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Get the model.
    MicroBrokerQueryService model = getModel();

    // Get the agents that published the topic.
    Collection agents = model.getAgentsThatPublishedTopic(topic);
    
    // Create a comma-separated list from the collection.
    String line = createCommaSeparatedListFrom(agents);
    
    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the getAgentsThatReceivedTopic request.
//=================================================
private void handleGetAgentsThatReceivedTopicRequest () throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Get the model.
    MicroBrokerQueryService model = getModel();

    // Get the agents that received the topic.
    Collection agents = model.getAgentsThatReceivedTopic(topic);
    
    // Create a comma-separated list from the collection.
    String line = createCommaSeparatedListFrom(agents);
    
    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the getAgentsThatSubscribedToTopic request.
//=================================================
private void handleGetAgentsThatSubscribedToTopicRequest () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Get the model.
    MicroBrokerQueryService model = getModel();

    // Get the agents that subscribed to the topic.
    Collection agents = model.getAgentsThatSubscribedToTopic(topic);
    
    // Create a comma-separated list from the collection.
    String line = createCommaSeparatedListFrom(agents);
    
    // Send the line.
    send(line);
}


//=================================================
// Private method for 
// handling the getPublishedTopicCount request.
//=================================================
private void handleGetPublishedTopicCountRequest () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Initialize the count.
    long count = -1;

    // Get the model.
    MicroBrokerQueryService model = getModel();

    // Get the agent parameter.
    String id = getAgentParameter();

    // If there is no agent parameter, then get the count.
    if ( id == null )
    {
        count = model.getPublishedTopicCount(topic);
    }

    // If there is an agent parameter, then 
    // check it, and get the count.
    else
    {
        // Check the agent parameter.
        checkAgentId(id);

        // Get the count.
        count = model.getPublishedTopicCount(id,topic);
    }

    // Send the count.
    send(count);
}

//=================================================
// Private method for 
// handling the getPublishedTopicDataDescription request.
//=================================================
private void handleGetPublishedTopicDataDescriptionRequest () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Get the agent parameter.
    // If there is an error, then get out.
    String id = getRequiredAgentParameter();
    if ( id == null )
        return;
    
    // Check the agent parameter.
    checkAgentId(id);

    // Get the model.
    MicroBrokerQueryService model = getModel();

    // Get the data description for the topic that the agent published.
    // Send the description.
    String description = 
        model.getPublishedTopicDataDescription(id,topic);
    send(description);
}

//=================================================
// Private method for 
// handling the getPublishedTopicMessage request.
//=================================================
private void handleGetPublishedTopicMessageRequest () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Get the agent parameter.
    // If there is an error, then get out.
    String id = getRequiredAgentParameter();
    if ( id == null )
        return;
    
    // Check the agent parameter.
    checkAgentId(id);

    // Get the model.
    MicroBrokerQueryService model = getModel();

     // Get the message for the topic that the agent published.
    // Send the message.
    byte[] message = model.getPublishedTopicMessage(id,topic);
    send(message);
}

//=================================================
// Private method for 
// handling the getPublishedTopicQualityOfService request.
//=================================================
private void handleGetPublishedTopicQualityOfServiceRequest () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;


    // Get the agent parameter.
    // If there is an error, then get out.
    String id = getRequiredAgentParameter();
    if ( id == null )
        return;

    // Check the agent parameter.
    checkAgentId(id);

    // Get the model, and the quality of service 
    // for the topic that the agent published.
    MicroBrokerQueryService model = getModel();
    int quality = model.getPublishedTopicQualityOfService(id,topic);

    // Send the quality.
    send(quality);
}

//=================================================
// Private method for 
// handling the getPublishedTopicRetain request.
//=================================================
private void handleGetPublishedTopicRetainRequest () throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Get the agent parameter.
    // If there is an error, then get out.
    String id = getRequiredAgentParameter();
    if ( id == null )
        return;
    
    // Check the agent parameter.
    checkAgentId(id);

    // Get the model, and the retain flag 
    // for the topic that the agent published.
    MicroBrokerQueryService model = getModel();
    int retain = model.getPublishedTopicRetain(id,topic);

    // Send the retain flag.
    send(retain);
}

//=================================================
// Private method for 
// handling the getPublishedTopicsMatchingWildcard request.
//=================================================
private void handleGetPublishedTopicsMatchingWildcardRequest () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;
        
    // Get the optional agent parameter.
    String id = getAgentParameter();

    // Get the model.
    MicroBrokerQueryService model = getModel();

    // Get the topics published by agents matching the wildcard.
    String line = null;
    if ( id == null )
    {
        Collection topics = 
            model.getPublishedTopicsMatchingWildcard(topic);
        line = createCommaSeparatedListFrom(topics);
    }
    else
    {
        checkAgentId(id);
        Collection topics = 
            model.getPublishedTopicsMatchingWildcard(id,topic);
        line = createCommaSeparatedListFrom(topics);
    }
    
    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the getPublishedTopicsNotReceived request.
//=================================================
private void handleGetPublishedTopicsNotReceivedRequest () 
    throws IOException
{
    // Get the model.
    MicroBrokerQueryService model = getModel();
    
    // Get the model's published topics that were not received.
    Collection topics = model.getPublishedTopicsNotReceived();

    // Create a comma-separated list from the collection.
    String line = createCommaSeparatedListFrom(topics);

    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the getPublishedTopicsNotSubscribed request.
//=================================================
private void handleGetPublishedTopicsNotSubscribedRequest () 
    throws IOException
{
    // Get the model.
    MicroBrokerQueryService model = getModel();
    
    // Get the model's published topics that were not subscribed.
    Collection topics = model.getPublishedTopicsNotSubscribed();

    // Create a comma-separated list from the collection.
    String line = createCommaSeparatedListFrom(topics);

    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the getSubscribedTopicsNotPublished request.
//=================================================
private void handleGetSubscribedTopicsNotPublishedRequest () 
    throws IOException
{
    // Get the model.
    MicroBrokerQueryService model = getModel();
    
    // Get the model's subscribed topics that were not published.
    Collection topics = model.getSubscribedTopicsNotPublished();

    // Create a comma-separated list from the collection.
    String line = createCommaSeparatedListFrom(topics);

    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the getSubscribedTopicsNotReceived request.
//=================================================
private void handleGetSubscribedTopicsNotReceivedRequest () 
    throws IOException
{
    // Get the model.
    MicroBrokerQueryService model = getModel();
    
    // Get the model's subscribed topics that were not received.
    Collection topics = model.getSubscribedTopicsNotReceived();

    // Create a comma-separated list from the collection.
    String line = createCommaSeparatedListFrom(topics);

    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the getPublishedTopics request.
//=================================================
private void handleGetPublishedTopicsRequest () 
    throws IOException
{
    String id = getAgentParameter();

    Collection topics = null;
    if ( id == null )
    {
        topics = this.model.getPublishedTopics();
    }
    else
    {
        checkAgentId(id);

        // Get the model.
        MicroBrokerQueryService model = getModel();

        // Get the topics published by the agent.
        topics = model.getPublishedTopics(id);
    }

    // Return if no topics were returned.
    if ( topics == null )
        return;

    // Create a comma-separated list from the collection.
    String line = createCommaSeparatedListFrom(topics);

    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the getPublishedTopicTimeStamp request.
//=================================================
private void handleGetPublishedTopicTimeStampRequest () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Get the agent parameter.
    // If there is an error, then get out.
    String id = getRequiredAgentParameter();
    if ( id == null )
        return;
    
    // Check the agent parameter.
    checkAgentId(id);

    // Get the model, and the time stamp 
    // for the topic that the agent published.
    MicroBrokerQueryService model = getModel();
    long stamp = model.getPublishedTopicTimeStamp(id,topic);

    // Send the time stamp.
    send(stamp);
}

//=================================================
// Private method for 
// handling the getPublishingAgents request.
//=================================================
private void handleGetPublishingAgentsRequest () throws IOException
{
    // Get the list of agents whose model publishes a topic.
    MicroBrokerQueryService model = getModel();
    Collection agents = model.getPublishingAgents();

    // Create a comma-separated list from the collection.
    String line = createCommaSeparatedListFrom(agents);
    
    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the getReceivedTopicCount request.
//=================================================
private void handleGetReceivedTopicCountRequest () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Get the model.
    MicroBrokerQueryService model = getModel();

    // Get the agent parameter.
    String id = getAgentParameter();

    // If there is no agent parameter, then get the count.
    long count = -1;
    if ( id == null )
    {
        count = model.getReceivedTopicCount(topic);
    }

    // If there is an agent parameter, then 
    // check it, and get the count.
    else
    {
        // Check the agent parameter.
        checkAgentId(id);

        // Get the count.
        count = model.getReceivedTopicCount(id,topic);
    }

    // Send the count.
    send(count);
}

//=================================================
// Private method for 
// handling the getReceivedTopicDataDescription request.
//=================================================
private void handleGetReceivedTopicDataDescriptionRequest () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Get the agent parameter.
    // If there is an error, then get out.
    String id = getRequiredAgentParameter();
    if ( id == null )
        return;
    
    // Check the agent parameter.
    checkAgentId(id);

    // Get the model.
    MicroBrokerQueryService model = getModel();

    // Get the data description for the topic that the agent received.
    // Send the description.
    String description = 
        model.getReceivedTopicDataDescription(id,topic);
    send(description);
}

//=================================================
// Private method for 
// handling the getReceivedTopicMessage request.
//=================================================
private void handleGetReceivedTopicMessageRequest () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Get the agent parameter.
    // If there is an error, then get out.
    String id = getRequiredAgentParameter();
    if ( id == null )
        return;
    
    // Check the agent parameter.
    checkAgentId(id);

    // Get the model.
    MicroBrokerQueryService model = getModel();

     // Get the message for the topic that the agent received.
    // Send the message.
    byte[] message = model.getReceivedTopicMessage(id,topic);
    send(message);
}


//=================================================
// Private method for 
// handling the getReceivedTopicQualityOfService request.
//=================================================
private void handleGetReceivedTopicQualityOfServiceRequest () 
    throws IOException
{
    // Get the agent parameter.
    // If there is an error, then get out.
    String id = getRequiredAgentParameter();
    if ( id == null )
        return;
    
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;
    
    // Check the agent parameter.
    checkAgentId(id);

    // Get the model, and the quality of service 
    // for the topic that the agent received.
    MicroBrokerQueryService model = getModel();
    int quality = model.getReceivedTopicQualityOfService(id,topic);

    // Send the quality.
    send(quality);
}

//=================================================
// Private method for 
// handling the getReceivedTopicRetain request.
//=================================================
private void handleGetReceivedTopicRetainRequest () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Get the agent parameter.
    // If there is an error, then get out.
    String id = getRequiredAgentParameter();
    if ( id == null )
        return;
    
    // Check the agent parameter.
    checkAgentId(id);

    // Get the model, and the retain flag 
    // for the topic that the agent received.
    MicroBrokerQueryService model = getModel();
    int retain = model.getReceivedTopicRetain(id,topic);

    // Send the retain flag.
    send(retain);
}

//=================================================
// Private method for 
// handling the getReceivedTopicsMatchingWildcard request.
//=================================================
private void handleGetReceivedTopicsMatchingWildcard () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.

    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Get the agent parameter.
    // If there is an error, then get out.
    String id = getRequiredAgentParameter();
    if ( id == null )
        return;

    // Check the agent parameter.
    checkAgentId(id);

    // Get the model.
    MicroBrokerQueryService model = getModel();

    // Get the topics received by the agent matching the wildcard.
    Collection topics = model.getReceivedTopicsMatchingWildcard(id,topic);
    String line = createCommaSeparatedListFrom(topics);

    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the getReceivedTopicsNotPublished request.
//=================================================
private void handleGetReceivedTopicsNotPublished () 
    throws IOException
{
    // Get the model.
    MicroBrokerQueryService model = getModel();
    
    // Get the model's received topics that were not published.
    Collection topics = model.getReceivedTopicsNotPublished();

    // Create a comma-separated list from the collection.
    String line = createCommaSeparatedListFrom(topics);

    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the getReceivedTopics request.
//=================================================
private void handleGetReceivedTopicsRequest () throws IOException
{
    String id = getAgentParameter();
    
    MicroBrokerQueryService model = getModel();

    String line = null;
    if ( id == null )
    {
        Collection topics = model.getReceivedTopics();
    
        // Create a comma-separated list from the collection.
        line = createCommaSeparatedListFrom(topics);
    }
    else
    {
        checkAgentId(id);

        Collection topics = model.getReceivedTopics(id);
    
        // Create a comma-separated list from the collection.
        line = createCommaSeparatedListFrom(topics);
    }

    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the getReceivedTopicTimeStamp request.
//=================================================
private void handleGetReceivedTopicTimeStampRequest () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Get the agent parameter.
    // If there is an error, then get out.
    String id = getRequiredAgentParameter();
    if ( id == null )
        return;
    
    // Check the agent parameter.
    checkAgentId(id);

    // Get the model, and the time stamp 
    // for the topic that the agent received.
    MicroBrokerQueryService model = getModel();
    long stamp = model.getReceivedTopicTimeStamp(id,topic);

    // Send the time stamp.
    send(stamp);
}

//=================================================
// Private method for 
// handling the getReceivingAgents request.
//=================================================
private void handleGetReceivingAgentsRequest () throws IOException
{
    // Get the list of agents whose models receive a topic.
    MicroBrokerQueryService model = getModel();
    Collection agents = model.getReceivingAgents();

    // Create a comma-separated list from the collection.
    String line = createCommaSeparatedListFrom(agents);
    
    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the getSubscribedTopicCount request.
//=================================================
private void handleGetSubscribedTopicCountRequest () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Get the model, and the subscription count 
    // for the topic.
    MicroBrokerQueryService model = getModel();
    long count = model.getSubscribedTopicCount(topic);

    // Send the count.
    send(count);
}

//=================================================
// Private method for 
// handling the getSubscribedTopicQualityOfService request.
//=================================================
private void handleGetSubscribedTopicQualityOfServiceRequest () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Get the agent parameter.
    // If there is an error, then get out.
    String id = getRequiredAgentParameter();
    if ( id == null )
        return;

    // Check the agent parameter.
    checkAgentId(id);

    // Get the model, and the quality of service 
    // for the topic that the agent subscribed to.
    MicroBrokerQueryService model = getModel();
    int quality = model.getSubscribedTopicQualityOfService(id,topic);

    // Send the quality.
    send(quality);
}

//=================================================
// Private method for 
// handling the getSubscribedTopics request.
//=================================================
private void handleGetSubscribedTopicsRequest () throws IOException
{
    // Get the agent parameter.
    String id = getAgentParameter();

    // If the agent parameter is null, then 
    // get all subscribed topics.
    // If there is an agent parameter, then check it,
    // and get the agent's subscribed topics.
    Collection topics = null;
    if ( id == null )
    {
        topics = model.getSubscribedTopics();
    }
    else
    {
        // Check the agent id.
        checkAgentId(id);

        topics = model.getSubscribedTopics(id);
    }

    // Create a comma-separated list from the collection.
    String line = createCommaSeparatedListFrom(topics);
    
    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the getSubscribedTopicTimeStamp request.
//=================================================
private void handleGetSubscribedTopicTimeStampRequest () 
    throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // Get the agent parameter.
    // If there is an error, then get out.
    String id = getRequiredAgentParameter();
    if ( id == null )
        return;

    // Check the agent parameter.
    checkAgentId(id);

    // Get the model, and the time stamp 
    // for the topic that the agent subscribed to.
    MicroBrokerQueryService model = getModel();
    long stamp = model.getSubscribedTopicTimeStamp(id,topic);

    // Send the time stamp.
    send(stamp);
}

//=================================================
// Private method for 
// handling the getSubscribingAgents request.
//=================================================
private void handleGetSubscribingAgentsRequest () throws IOException
{
    // Get the list of agents whose model subscribe to a topic.
    MicroBrokerQueryService model = getModel();
    Collection agents = model.getSubscribingAgents();

    // Create a comma-separated list from the collection.
    String line = createCommaSeparatedListFrom(agents);
    
    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the getTopics request.
//=================================================
private void handleGetTopicsRequest () throws IOException
{
    // Get the list of topics from the model.
    MicroBrokerQueryService model = getModel();
    Collection topics = model.getTopics();

    // Create a comma-separated list from the collection.
    String line = createCommaSeparatedListFrom(topics);

    // Send the line.
    send(line);
}

//=================================================
// Private method for 
// handling the isWildcardTopic request.
//=================================================
private void handleIsWildcardTopicRequest () throws IOException
{
    // Get the topic parameter.
    // If there is an error, then get out.
    String topic = getRequiredTopicParameter();
    if ( topic == null )
        return;

    // See if the model finds the topic to be a wildcard.
    MicroBrokerQueryService model = getModel();
    boolean result = model.isWildcardTopic(topic);

    // Send result.
    send(result);
}

//=================================================
// Private method for 
// handling the ping request.
//=================================================
private void handlePingRequest () throws IOException
{
    // Send true, indicating that the ping happened.
    send(true);
}

//=================================================
// Private method for 
// handling the removePublishedAndReceivedTopics request.
//=================================================
private void handleRemovePublishedAndReceivedTopicsRequest () 
    throws IOException
{
    // Get the model.
    MicroBrokerQueryService model = getModel();
    model.removePublishedAndReceivedTopics();

    // Generate a web page if this was a web page request.
    boolean webPage = isWebPageRequest();
    if ( webPage )
    {
        handleBrowseRequest();
    }
}

//=================================================
// Private method for 
// handling the save request.
//=================================================
private void handleSaveRequest () throws IOException
{

    // Get the filename parameter.
    // If there is an error, then get out.
    String filename = getRequiredFilenameParameter();
    if ( filename == null )
        return;

    // Keep the file in the working folder: only the last part of the name is used.
    filename = new File(filename).getName();

    // Generate a file.
    MicroBrokerDependencyPageGenerator generator = 
        (MicroBrokerDependencyPageGenerator) getGenerator();
    generator.generateFile(filename);

    // Get the webpage flag.
    boolean webPage = isWebPageRequest();
    if ( webPage )
    {
        handleBrowseRequest();
    }
}

//=================================================
// Private method for 
// handling the toXml request.
//=================================================
private void handleToXmlRequest () throws IOException
{

    // Get the XML from the model.
    MicroBrokerQueryService model = getModel();
    String xml = model.toXml();

    // Send the text.
    send(xml);
}

//=================================================
// Private method for 
// determining if this is a web page request.
//=================================================
private boolean isWebPageRequest ()
{
    // Get the "webpage" parameter.
    String webpage = getWebpageParameter();

    // If there is a "webpage" parameter, then this was a webpage request.
    boolean result = (webpage != null);
    if ( result )
        return result;

    // Get the "action" parameter and see if it is "browse".
    String action = getActionParameter();
    result = BROWSE_ACTION.equalsIgnoreCase(action);

    // Return the result.
    return result;
}

//==========================================================
// Public method for processing an HTTP request.
//==========================================================
public void process 
    (HttpServletRequest request, HttpServletResponse response) 
    throws IOException
{
    // Store the request and response.
    setRequest(request);
    setResponse(response);

    // Process the action.
    processAction();
}

//==========================================================
// Private method for processing an action.
//==========================================================
private void processAction () throws IOException
{
    // Get the action from the request.
    String action = getActionParameter();

    try
    {

        // Process the action.
        if ( BROWSE_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a browse request.
            handleBrowseRequest();
        }                                
        else if ( SAVE_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a save request.
            handleSaveRequest();
        }                                
        else if ( GET_AGENTS_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getAgents request.
            handleGetAgentsRequest();
        }                                
        else if ( GET_AGENTS_THAT_SUBSCRIBED_TO_TOPIC_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getAgentsThatSubscribedToTopic request.
            handleGetAgentsThatSubscribedToTopicRequest();
        }                                
        else if ( GET_AGENTS_THAT_PUBLISHED_TOPIC_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getAgentsThatPublishedTopic request.
            handleGetAgentsThatPublishedTopicRequest();
        }                                
        else if ( GET_AGENTS_THAT_RECEIVED_TOPIC_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getAgentsThatReceivedTopic request.
            handleGetAgentsThatReceivedTopicRequest();
        }                                
        else if ( GET_PUBLISHED_TOPIC_COUNT_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getPublishedTopicCount request.
            handleGetPublishedTopicCountRequest();
        }                                
        else if ( GET_PUBLISHED_TOPIC_DATA_DESCRIPTION_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getPublishedTopicDataDescription request.
            handleGetPublishedTopicDataDescriptionRequest();
        }                                
        else if ( GET_PUBLISHED_TOPIC_MESSAGE_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getPublishedTopicMessage request.
            handleGetPublishedTopicMessageRequest();
        }                                
        else if ( GET_PUBLISHED_TOPIC_QUALITY_OF_SERVICE_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getPublishedTopicQualityOfService request.
            handleGetPublishedTopicQualityOfServiceRequest();
        }                                
        else if ( GET_PUBLISHED_TOPIC_RETAIN_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getPublishedTopicRetain request.
            handleGetPublishedTopicRetainRequest();
        }                                
        else if ( GET_PUBLISHED_TOPIC_TIME_STAMP_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getPublishedTopicTimeStamp request.
            handleGetPublishedTopicTimeStampRequest();
        }                                
        else if ( GET_PUBLISHED_TOPICS_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getPublishedTopics request.
            handleGetPublishedTopicsRequest();
        }                                
        else if ( GET_PUBLISHED_TOPICS_MATCHING_WILDCARD_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getPublishedTopicsMatchingWildcard request.
            handleGetPublishedTopicsMatchingWildcardRequest();
        }                                
        else if ( GET_PUBLISHED_TOPICS_NOT_RECEIVED_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getPublishedTopicsNotReceived request.
            handleGetPublishedTopicsNotReceivedRequest();
        }                                
        else if ( GET_PUBLISHED_TOPICS_NOT_SUBSCRIBED_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getPublishedTopicsNotSubscribed request.
            handleGetPublishedTopicsNotSubscribedRequest();
        }                                
        else if ( GET_PUBLISHING_AGENTS_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getPublishingAgents request.
            handleGetPublishingAgentsRequest();
        }                                
        else if ( GET_RECEIVED_TOPIC_COUNT_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getReceivedTopicCount request.
            handleGetReceivedTopicCountRequest();
        }                                
        else if ( GET_RECEIVED_TOPIC_DATA_DESCRIPTION_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getReceivedTopicDataDescription request.
            handleGetReceivedTopicDataDescriptionRequest();
        }                                
        else if ( GET_RECEIVED_TOPIC_MESSAGE_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getReceivedTopicMessage request.
            handleGetReceivedTopicMessageRequest();
        }                                
        else if ( GET_RECEIVED_TOPIC_QUALITY_OF_SERVICE_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getReceivedTopicQualityOfService request.
            handleGetReceivedTopicQualityOfServiceRequest();
        }                                
        else if ( GET_RECEIVED_TOPIC_RETAIN_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getReceivedTopicRetain request.
            handleGetReceivedTopicRetainRequest();
        }                                
        else if ( GET_RECEIVED_TOPIC_TIME_STAMP_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getReceivedTopicTimeStamp request.
            handleGetReceivedTopicTimeStampRequest();
        }                                
        else if ( GET_RECEIVED_TOPICS_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getReceivedTopics request.
            handleGetReceivedTopicsRequest();
        }                                
        else if ( GET_RECEIVED_TOPICS_MATCHING_WILDCARD_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getReceivedTopicsMatchingWildcard request.
            handleGetReceivedTopicsMatchingWildcard();
        }                                
        else if ( GET_RECEIVED_TOPICS_NOT_PUBLISHED_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getReceivedTopicsNotPublished request.
            handleGetReceivedTopicsNotPublished();
        }                                
        else if ( GET_RECEIVING_AGENTS_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getReceivingAgents request.
            handleGetReceivingAgentsRequest();
        }                                
        else if ( GET_SUBSCRIBED_TOPICS_NOT_PUBLISHED.equalsIgnoreCase(action) )
        {
            // Handle a getSubscribedTopicsNotPublished request.
            handleGetSubscribedTopicsNotPublishedRequest();
        }                                
        else if ( GET_SUBSCRIBED_TOPICS_NOT_RECEIVED.equalsIgnoreCase(action) )
        {
            // Handle a getSubscribedTopicsNotReceived request.
            handleGetSubscribedTopicsNotReceivedRequest();
        }                                
        else if ( GET_SUBSCRIBED_TOPIC_COUNT_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getSubscribedTopicCount request.
            handleGetSubscribedTopicCountRequest();
        }                                
        else if ( GET_SUBSCRIBED_TOPIC_QUALITY_OF_SERVICE_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getSubscribedTopicQualityOfService request.
            handleGetSubscribedTopicQualityOfServiceRequest();
        }                                
        else if ( GET_SUBSCRIBED_TOPIC_TIME_STAMP_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getSubscribedTopicTimeStamp request.
            handleGetSubscribedTopicTimeStampRequest();
        }                                
        else if ( GET_SUBSCRIBED_TOPICS_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getSubscribedTopics request.
            handleGetSubscribedTopicsRequest();
        }                                
        else if ( GET_SUBSCRIBING_AGENTS_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getSubscribingAgents request.
            handleGetSubscribingAgentsRequest();
        }                                
        else if ( GET_TOPICS_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a getTopics request.
            handleGetTopicsRequest();
        }                                
        else if ( IS_WILDCARD_TOPIC_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a isWildcardTopic request.
            handleIsWildcardTopicRequest();
        }                                
        else if ( PING_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a ping request.
            handlePingRequest();
        }                                
        else if ( REMOVE_PUBLISHED_AND_RECEIVED_TOPICS_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a removePublishedAndReceivedTopics request.
            handleRemovePublishedAndReceivedTopicsRequest();
        }                                
        else if ( TO_XML_ACTION.equalsIgnoreCase(action) )
        {
            // Handle a toXml request.
            handleToXmlRequest();
        }                                
        else if ( action == null )
        {
            // Handle a default request.
            handleDefaultRequest();
        }                                
        else
        {
            String pattern = 
                Messages.getString(UNKNOWN_ACTION_ERROR_KEY);
            String message = MessageFormatter.format(pattern,action);
            sendError(HttpServletResponse.SC_BAD_REQUEST,message);
        }
    }
    catch (Throwable exception)
    {
        handleException(exception);
    }

}

//==================================================================
// Private method for sending a boolean in the response.
//==================================================================
private void send (boolean result) throws IOException
{
    // Get a Boolean, given the boolean value.
    // Get the string for the Boolean.
    Boolean value = new Boolean(result);
    String text = value.toString();

    // Send the text. 
    send(text);
}

//==================================================================
// Private method for sending an integer in the response.
//==================================================================
private void send (int count) throws IOException
{
    // Get the response.
    HttpServletResponse response = getResponse();

    // Get the output stream.
    PrintWriter writer = response.getWriter();

    // Write the count.
    writer.println(count);
}

//==================================================================
// Private method for sending a long integer in the response.
//==================================================================
private void send (long count) throws IOException
{
    // Get the response.
    HttpServletResponse response = getResponse();

    // Get the output stream.
    PrintWriter writer = response.getWriter();

    // Write the count.
    writer.println(count);
}

//==================================================================
// Private method for sending a message's bytes in the response,
// written as the serialization service prints them: [4, 0, 0, 0, 42].
//==================================================================
private void send (byte[] message) throws IOException
{
    send(Arrays.toString(message));
}

//==================================================================
// Private method for sending an object in the response.
//==================================================================
private void send (Object object) throws IOException
{
    // Get the response.
    HttpServletResponse response = getResponse();

    // Get the output stream.
    PrintWriter writer = response.getWriter();

    // Write the object 
    // as is, without a line separator.
    writer.print(object);
}

//==================================================================
// Private method for sending an error in the response.
//==================================================================
private void sendError (int code, String message) throws IOException
{
    // If this is a web page request, throw an exception instead,
    // so that an error page is generated.
    boolean webPage = isWebPageRequest();
    if ( webPage )
    {
        throw new RuntimeException(message);
    }

    // Get the response.
    HttpServletResponse response = getResponse();

    // Write the error into System.err.
    System.err.print("MBAF_Dependency_Servlet: ");
    System.err.print(code);
    System.err.print(" - ");
    System.err.println(message);

    // Send the error.
    response.sendError(code,message);
}

//=========================================================
// Private method for setting the generator.
//=========================================================
private void setGenerator (WebPageGenerator value)
{
    generator = value;
}

//=========================================================
// Private method for setting the model.
//=========================================================
private void setModel (MicroBrokerQueryService value)
{
    model = value;
}

//=========================================================
// Private method for setting the request.
//=========================================================
private void setRequest (HttpServletRequest value)
{
    request = value;
}

//=========================================================
// Private method for setting the response.
//=========================================================
private void setResponse (HttpServletResponse value)
{
    // Set the content type in the response.
    value.setContentType(CONTENT_TYPE);

    // Store the response.
    response = value;
}

//********** End Of Class **********
}
