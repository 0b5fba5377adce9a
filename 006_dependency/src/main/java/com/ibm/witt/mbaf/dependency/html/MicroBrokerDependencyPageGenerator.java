/*
 * Renders an HTML cross-reference of micro broker agents and topics from a MicroBrokerQueryService
 * model, appending all markup to the parent's buffer obtained through getBuffer. addBody holds the
 * model's monitor while it writes the agent section, a rule, then the topic section. Entries link
 * to each other through in-page anchors whose names start with "agent:" or "topic:" and carry the
 * id, escaped the same way in href and name. Per-entry details are first gathered into arrays
 * indexed in a collection's iteration order, then handed to list builders where a null array, -1
 * or 0 means the detail is left out. generateFile renders the same page without link bars and
 * writes it to disk.
 */
package com.ibm.witt.mbaf.dependency.html;

import com.ibm.witt.mbaf.dependency.nls.Messages;
import com.ibm.witt.mbaf.service.IMicroBrokerAgentManager;
import com.ibm.witt.mbaf.service.MicroBrokerQueryService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Generates the topic dependency web page.
 * <p>
 * The model managed by instances of this Generator must be an instance of MicroBrokerQueryService.
 */
public class MicroBrokerDependencyPageGenerator extends WebPageGenerator {
    
    /**
     * Keys passed to Messages.getString for the page's translated labels; the returned text is
     * appended to the markup as it is, without the HTML escaping that agent ids, topics and data
     * descriptions go through.
     */
    private static final String AGENTS_TITLE_KEY         = "MicroBrokerDependencyPageGenerator.AgentsTitle";
    private static final String ALL_TOPICS_KEY           = "MicroBrokerDependencyPageGenerator.AllTopics";
    private static final String BOTTOM_KEY               = "MicroBrokerDependencyPageGenerator.Bottom";
    private static final String COUNT_KEY                = "MicroBrokerDependencyPageGenerator.Count";
    private static final String DATA_DESCRIPTION_KEY     = "MicroBrokerDependencyPageGenerator.DataDescription";
    private static final String NOT_RETAINED_KEY         = "MicroBrokerDependencyPageGenerator.NotRetained";
    private static final String PUBLISHED_TOPICS_KEY     = "MicroBrokerDependencyPageGenerator.PublishedTopics";
    private static final String PUBLISHING_AGENTS_KEY    = "MicroBrokerDependencyPageGenerator.PublishingAgents";
    private static final String QOS_KEY                  = "MicroBrokerDependencyPageGenerator.Qos";
    private static final String QOS_AT_LEAST_ONCE_KEY    = "MicroBrokerDependencyPageGenerator.QosAtLeastOnce";
    private static final String QOS_ONLY_ONCE_KEY        = "MicroBrokerDependencyPageGenerator.QosOnlyOnce";
    private static final String QOS_AT_MOST_ONCE_KEY     = "MicroBrokerDependencyPageGenerator.QosAtMostOnce";
    private static final String RETAIN_KEY               = "MicroBrokerDependencyPageGenerator.Retain";
    private static final String RETAINED_KEY             = "MicroBrokerDependencyPageGenerator.Retained";
    private static final String RECEIVED_TOPICS_KEY      = "MicroBrokerDependencyPageGenerator.ReceivedTopics";
    private static final String RECEIVING_AGENTS_KEY     = "MicroBrokerDependencyPageGenerator.ReceivingAgents";
    private static final String RELOAD_PAGE_KEY          = "MicroBrokerDependencyPageGenerator.ReloadPage";   
    private static final String REMOVE_PUBLISHED_AND_RECEIVED_TOPICS_KEY
        = "MicroBrokerDependencyPageGenerator.RemovePublishedAndReceivedTopics";
    private static final String SAVE_KEY                 = "MicroBrokerDependencyPageGenerator.Save";
    private static final String SUBSCRIBED_TOPICS_KEY    = "MicroBrokerDependencyPageGenerator.SubscribedTopics";
    private static final String SUBSCRIBING_AGENTS_KEY   = "MicroBrokerDependencyPageGenerator.SubscribingAgents";
    private static final String TOP_KEY                  = "MicroBrokerDependencyPageGenerator.Top";
    private static final String TOPICS_KEY               = "MicroBrokerDependencyPageGenerator.Topics";    
    private static final String TOPICS_MATCHING_WILDCARD_KEY 
        = "MicroBrokerDependencyPageGenerator.TopicsMatchingWildcard";
    private static final String TOPICS_TITLE_KEY         = "MicroBrokerDependencyPageGenerator.TopicsTitle";
    
    /**
     * Prefix shared by the href="#agent:..." links and the name="agent:..." targets; both sides
     * append the same escaped id, so a link for an agent lands on that agent's anchor.
     * TOPIC_PREFIX plays the same role for topics.
     */
    private static final String AGENT_PREFIX             = "agent:";
    /**
     * Both the date part and the time part of a generated file name use '-' between fields, so a
     * name has the form base_YYYY-MM-DD_HH-MM-SS.html.
     */
    private static final char   DATE_DELIMITER           = '-';
    private static final String HTML_FILE_EXTENSION      = ".html";
    /**
     * Written as the class attribute value of the nested agent and topic lists, and passed to
     * addAnchorList for the topic summaries.
     */
    private static final String SINGLE_SPACED_LIST       = "single";
    private static final char   TIME_DELIMITER           = '-';
    private static final String TOPIC_PREFIX             = "topic:";
    /**
     * Handed to addAnchor as a string argument for the Save and Remove links; it is not used as a
     * boolean.
     */
    private static final String TRUE                     = "true";
    /**
     * Put in front of a month, day, hour, minute or second below 10 so each of those fields has
     * two digits; the year is never padded.
     */
    private static final char   ZERO_PADDING             = '0';
    
    /**
     * True only while generateFile runs generate(); the two bar overrides read it and drop the top
     * and bottom link bars from the page written to disk.
     */
    private boolean fileOutput;
    
    
    /**
     * The model goes to the parent, from which getMicroBrokerQueryService reads it back and casts
     * it; output starts in browser mode, with link bars.
     */
    public MicroBrokerDependencyPageGenerator(MicroBrokerQueryService model) {
        super(model);
        setFileOutput(false);
    }

    
    /**
     * Writes one list item for an agent inside a topic's agent list: a link to the agent's own
     * anchor, its details, then the topics it matched when topics is non-null. Details follow the
     * sentinels of addTopicDetails: a null description, -1 QoS, -1 retain and 0 count are left
     * out.
     */
    private void addAgent(String id, 
                          String dataDescription, 
                          int qos, 
                          int retain, 
                          long count,
                          Collection topics, 
                          int indents) {
        indent(indents);
        StringBuffer buffer = getBuffer();
        buffer.append("<li>");
        indent(indents + 1);
        buffer.append("<a ");
        buffer.append("href");
        buffer.append('=');
        buffer.append('\"');
        buffer.append('#');
        buffer.append(AGENT_PREFIX);
        String encodedId = toEncodedHtmlString(id);
        buffer.append(encodedId);
        buffer.append('\"');
        buffer.append('>');
        buffer.append(encodedId);
        buffer.append("</a>");
        addTopicDetails(dataDescription, qos, retain, count, indents + 1);
        if (topics != null) {
            String description = Messages.getString(TOPICS_KEY);
            // The Topics label is dropped when neither a QoS nor a count was supplied, and the
            // matches are then written without the wrapping list. With the callers in this class,
            // matched topics arrive only for wildcard topics, whose QoS and count arrays are null,
            // so qos is -1, count is 0 and the matches appear bare.
            description = (qos == -1 && count == 0) ? null : description;
            addMatchingTopics(topics, description, indents + 1);
        }
        indent(indents + 1);
        buffer.append("</li>");
    }
    

    /**
     * Writes the agent section: a heading and, when the model has agents, a table with one link
     * row per agent followed by a list holding each agent's named anchor and its subscribed,
     * received and published topics. The agent collection is iterated twice, once for the link
     * rows and once for the anchors. With no agents only the heading and the output of
     * addEmptyList appear.
     */
    private void addAgentList() {
        indent(2);
        StringBuffer buffer = getBuffer();
        buffer.append("<h2>");
        String description = Messages.getString(AGENTS_TITLE_KEY);
        buffer.append(description);
        buffer.append("</h2>");
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        Collection agentIds = model.getAgents();
        boolean empty = agentIds.isEmpty();
        if (!empty) {
            indent(2);
            buffer.append("<table>");
            Iterator iter = agentIds.iterator();
            while (iter.hasNext()) {
                String agentId = (String)iter.next();
                indent(3);
                buffer.append("<tr>");
                indent(4);
                buffer.append("<td>");
                indent(5);
                buffer.append("<a ");
                buffer.append("href");
                buffer.append('=');
                buffer.append('\"');
                buffer.append('#');
                buffer.append(AGENT_PREFIX);
                String encodedAgentId = toEncodedHtmlString(agentId);
                buffer.append(encodedAgentId);
                buffer.append('\"');
                buffer.append('>');
                buffer.append(encodedAgentId);
                buffer.append("</a>");
                indent(4);
                buffer.append("</td>");
                indent(3);
                buffer.append("</tr>");
            }
            indent(2);
            buffer.append("</table>");
            indent(2);
            buffer.append("<ul>");
            iter = agentIds.iterator();
            while (iter.hasNext()) {
                String agentId = (String)iter.next();
                indent(3);
                buffer.append("<li>");
                indent(4);
                buffer.append("<a ");
                buffer.append("name");
                buffer.append('=');
                buffer.append('\"');
                buffer.append(AGENT_PREFIX);
                String encodedAgentId = toEncodedHtmlString(agentId);
                buffer.append(encodedAgentId);
                buffer.append('\"');
                buffer.append('>');
                buffer.append(encodedAgentId);
                buffer.append("</a>");
                indent(4);
                buffer.append("<ul ");
                buffer.append("class");
                buffer.append('=');
                buffer.append('\"');
                buffer.append(SINGLE_SPACED_LIST);
                buffer.append('\"');
                buffer.append('>');
                // The depth 6 is passed on to addTopicList for the inner list; each of these
                // helpers writes its own list item wrapper at the fixed depths 5 and 6 regardless
                // of the value given.
                addAgentSubscribedTopics(agentId, 6);
                addAgentReceivedTopics(agentId, 6);
                addAgentPublishedTopics(agentId, 6);
                indent(4);
                buffer.append("</ul>");
                indent(3);
                buffer.append("</li>");
            }
            indent(2);
            buffer.append("</ul>");
        } else {
            addEmptyList(2);
        }
    }
    
    
    /**
     * Writes a list of agents for one topic. Each array, when non-null, is parallel to agents:
     * element i belongs to the i-th agent the iterator returns, so it needs at least agents.size()
     * elements built in the same iteration order. A null array is replaced per agent by null, -1,
     * -1, 0 or null, values that addAgent and addTopicDetails then omit.
     */
    private void addAgentList(Collection agents,
                              String[] dataDescriptions,
                              int[] qualitiesOfService,
                              int[] retainList,
                              long[] counts,
                              Collection[] matchedTopics,
                              int indents) {
        boolean empty = agents.isEmpty();
        if (!empty) {
            indent(indents);
            StringBuffer buffer = getBuffer();
            buffer.append("<ul>");
            Iterator iter = agents.iterator();
            int index = 0;
            while (iter.hasNext()) {
                String id = (String)iter.next();
                String dataDescription = (dataDescriptions != null) ? dataDescriptions[index] : null;
                int qos = (qualitiesOfService != null) ? qualitiesOfService[index] : -1;
                int retain = (retainList != null) ? retainList[index] : -1;
                long count = (counts != null) ? counts[index] : 0;
                Collection matchedTopicsList = (matchedTopics != null) ? matchedTopics[index] : null;
                addAgent(id, 
                         dataDescription, 
                         qos, 
                         retain,
                         count,
                         matchedTopicsList, 
                         indents + 1);
                // The index moves in step with the iterator; that is the only thing tying an array
                // element to its agent.
                index++;
            }
            indent(indents);
            buffer.append("</ul>");
        } else {
            addEmptyList(indents);
        }
    }


    /**
     * Writes the published-topics item of one agent: its label and a colon, then a list of the
     * agent's published topics with data description, QoS, retain flag and count. The indent
     * argument sets only the depth of the inner list.
     */
    private void addAgentPublishedTopics(String agentId, int indent) {
        StringBuffer buffer = getBuffer();
        indent(5);
        buffer.append("<li>");
        indent(6);          
        String description = Messages.getString(PUBLISHED_TOPICS_KEY);
        buffer.append(description);
        buffer.append(':');
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        // All four arrays below are built by iterating this same collection, so their positions
        // line up with the topics that addTopicList iterates afterwards.
        Collection topics = model.getPublishedTopics(agentId);
        String[] dataDescriptions = getPublishedTopicDataDescriptions(agentId, topics);
        int[] qos = getPublishedTopicQualitiesOfService(agentId, topics);
        int[] retainList = getPublishedTopicRetains(agentId, topics);
        long[] counts = getPublishedTopicCounts(agentId, topics);
        addTopicList(agentId, 
                     topics, 
                     dataDescriptions, 
                     qos, 
                     retainList,
                     counts,
                     indent);
        indent(5);
        buffer.append("</li>");
    }


    /**
     * Same structure as the published case, but reads the agent's received topics and, for each,
     * the received data description, QoS, retain flag and count.
     */
    private void addAgentReceivedTopics(String agentId, int indent) {
        StringBuffer buffer = getBuffer();
        indent(5);
        buffer.append("<li>");
        indent(6);          
        String description = Messages.getString(RECEIVED_TOPICS_KEY);
        buffer.append(description);
        buffer.append(':');
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        Collection topics = model.getReceivedTopics(agentId);
        String[] dataDescriptions = getReceivedTopicDataDescriptions(agentId, topics);
        int[] qos = getReceivedTopicQualitiesOfService(agentId, topics);
        int[] retainList = getReceivedTopicRetains(agentId, topics);
        long[] counts = getReceivedTopicCounts(agentId, topics);
        addTopicList(agentId, 
                     topics, 
                     dataDescriptions,
                     qos, 
                     retainList,
                     counts,
                     indent);
        indent(5);
        buffer.append("</li>");
}


    /**
     * Subscribed topics carry only a QoS; the other three arrays stay null, so addTopicList hands
     * on a null description, retain -1 and count 0, and only the QoS is printed. Each subscribed
     * QoS from the model must therefore be -1 or one of the three QoS constants, or
     * getQualityOfServiceDescription throws.
     */
    private void addAgentSubscribedTopics(String agentId, int indent) {
        StringBuffer buffer = getBuffer();
        indent(5);
        buffer.append("<li>");
        indent(6);       
        String description = Messages.getString(SUBSCRIBED_TOPICS_KEY);  
        buffer.append(description);
        buffer.append(':');
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        Collection topics = model.getSubscribedTopics(agentId);
        int[] qualitiesOfService = getSubscribedTopicQualitiesOfService(agentId, topics);
        String[] dataDescriptions = null;
        int[] retainList = null;
        long[] counts = null;
        addTopicList(agentId, 
                     topics, 
                     dataDescriptions,
                     qualitiesOfService, 
                     retainList,
                     counts,
                     indent);
        indent(5);
        buffer.append("</li>");
    }

    
    /**
     * Writes the all-topics heading and, for every topic in the model, a named "topic:" anchor
     * that the topic links on the page jump to, followed by its subscribing, receiving and
     * publishing agents. It opens a list and leaves it open; addTopicList appends the closing ul
     * right after this call, so the two must stay together.
     */
    private void addAllTopics() {
        StringBuffer buffer = getBuffer();
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        Collection topics = model.getTopics();
        indent(2);
        buffer.append("<h2>");
        String description = Messages.getString(ALL_TOPICS_KEY);
        buffer.append(description);
        buffer.append(':');
        buffer.append("</h2>");
        indent(2);
        buffer.append("<ul>");
        Iterator iter = topics.iterator();
        while (iter.hasNext()) {
            String topic = (String)iter.next();
            indent(3);
            buffer.append("<li>");
            indent(4);
            buffer.append("<a ");
            buffer.append("name");
            buffer.append('=');
            buffer.append('\"');
            buffer.append(TOPIC_PREFIX);
            String encodedTopic = toEncodedHtmlString(topic);
            buffer.append(encodedTopic);
            buffer.append('\"');
            buffer.append('>');
            buffer.append(encodedTopic);
            buffer.append("</a>");        
            indent(4);
            buffer.append("<ul ");
            buffer.append("class");
            buffer.append('=');
            buffer.append('\"');
            buffer.append(SINGLE_SPACED_LIST);
            buffer.append('\"');
            buffer.append('>');
            // The value 6 is the depth of each helper's agent list; the helpers write their list
            // item one level higher, at indent - 1.
            addTopicSubscribers(topic, 6);
            addTopicReceivers(topic, 6);
            addTopicPublishers(topic, 6);
             indent(4);
            buffer.append("</ul>");            
            indent(3);
            buffer.append("</li>");
        }
    }

    
    /**
     * Holds the model's monitor for the whole body, so any other code that synchronizes on the
     * same model object cannot run between the many separate queries made while the page is built.
     * The agent section comes first, then a rule, then the topic section.
     */
    protected void addBody() throws IOException {
        MicroBrokerQueryService adapter = getMicroBrokerQueryService();
        synchronized (adapter) {
            addAgentList();
            addHorizontalRule();
            addTopicList();
        }
    }
    
    
    /**
     * Adds a link to browse#top to the bottom bar, with the " | " separator written before the
     * link rather than after it.
     */
    protected void addBottomLinks() {
        StringBuffer buffer = getBuffer();
        buffer.append(" | ");
        indent(2);
        String description = Messages.getString(TOP_KEY);
        addAnchor(description, "browse#top");
    }
    
    
    /**
     * While rendering for generateFile the whole bar is left out, so the saved page carries none
     * of its links; otherwise the parent writes the bar as usual.
     */
    protected void addBottomLinksBar() {
        boolean fileOutput = isFileOutput();
        if (fileOutput) {
            return;
        }
        super.addBottomLinksBar();
    }
 

    /**
     * Writes three links separated by " | ": reload the browse page, save the page, and remove
     * published and received topics. The first string after the label is the action; the remaining
     * strings are given to addAnchor as they stand, and how they become the link is decided there.
     */
    protected void addCommonLinks() {
        indent(2);
        String description = Messages.getString(RELOAD_PAGE_KEY);
        addAnchor(description, "browse");
        StringBuffer buffer = getBuffer();
        buffer.append(" | ");
        indent(2);
        description = Messages.getString(SAVE_KEY);
        addAnchor(description,
                  "save", 
                  "filename", 
                  "dependency", 
                  "webpage",
                  TRUE);
        buffer.append(" | ");
        indent(2);
        description = Messages.getString(REMOVE_PUBLISHED_AND_RECEIVED_TOPICS_KEY);
        addAnchor(description,
                  "removePublishedAndReceivedTopics", 
                  "webpage",
                  TRUE);
    }


    /**
     * Lists matched topics as links to their "topic:" anchors. With a description the links sit
     * two levels deeper inside a list whose single item starts with the label; with a null
     * description the same links are written with no wrapper.
     */
    private void addMatchingTopics(Collection matchedTopics, String description, int indents) {
        StringBuffer buffer = getBuffer();
        if (description != null) {
            indent(indents);
            buffer.append("<ul>");
            indent(indents + 1);
            buffer.append("<li>");
            buffer.append(description);
        }
        addAnchorList(matchedTopics, TOPIC_PREFIX, indents + 2);
        if (description != null) { 
            indent(indents + 1);
            buffer.append("</li>");
            indent(indents);
            buffer.append("</ul>");
        }
    }
 
    
    /**
     * Writes one list item for a topic in an agent's topic list: a link to the topic's anchor, its
     * details and, for a wildcard topic, the topics this agent received that match it. That
     * received-topic lookup is made for every list this method serves, including the published and
     * subscribed ones.
     */
    private void addTopic(String agentId,
                          String topic,
                          String dataDescription,
                          int qos,
                          int retain,
                          long count,
                          int indents) {
        indent(indents);
        StringBuffer buffer = getBuffer();
        buffer.append("<li>");
        indent(indents + 1);
        buffer.append("<a ");
        buffer.append("href");
        buffer.append('=');
        buffer.append('\"');
        buffer.append('#');
        buffer.append(TOPIC_PREFIX);
        String encodedTopic = toEncodedHtmlString(topic);
        buffer.append(encodedTopic);
        buffer.append('\"');
        buffer.append('>');
        buffer.append(encodedTopic);
        buffer.append("</a>");
        addTopicDetails(dataDescription, qos, retain, count, indents + 1);
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        boolean wildcard = model.isWildcardTopic(topic);
        if (wildcard) {
            Collection matchedTopics = model.getReceivedTopicsMatchingWildcard(agentId, topic);
            String description = Messages.getString(TOPICS_MATCHING_WILDCARD_KEY);
            addMatchingTopics(matchedTopics, description, indents + 1);
        }
        indent(indents);
        buffer.append("</li>");
    }
    
    
    /**
     * Builds up to four label=value strings and writes them as one list through addList; nothing
     * at all is written when all four are absent. Example: description "a<b", qos -1, retain 1,
     * count 7 yields the data description label followed by =a&lt;b, the retain label followed by
     * = and the Retained label, and the count label followed by =7; the QoS entry is skipped.
     */
    private void addTopicDetails(String dataDescription, int qos, int retain, long count, int indents) {
        // Capacity 2 is only a starting size; the list grows to hold all four details when needed.
        Collection details = new ArrayList(2);
        if (dataDescription != null) {
            String key = Messages.getString(DATA_DESCRIPTION_KEY);
            String encodedDataDescription = toEncodedHtmlString(dataDescription);
            // Capacity hint for label, '=' and escaped value; the StringBuffer grows if the hint
            // is short.
            int length = key.length() + encodedDataDescription.length() + 1;
            StringBuffer buffer = new StringBuffer(length);
            buffer.append(key);
            buffer.append('=');
            buffer.append(encodedDataDescription);
            String detail = buffer.toString();
            details.add(detail);
        }
        // -1 means no QoS is known. Any other value must be one of the three QoS constants, since
        // getQualityOfServiceDescription throws IllegalArgumentException otherwise and the page is
        // not produced. The entry reads label=q (name); the + 5 covers '=', one digit, the space
        // and both parentheses.
        if (qos != -1) {
            String description = Messages.getString(QOS_KEY);
            String qosDescription = getQualityOfServiceDescription(qos);
            int length = description.length() + qosDescription.length() + 5;
            StringBuffer buffer = new StringBuffer(length);
            buffer.append(description);
            buffer.append('=');
            buffer.append(qos);
            buffer.append(' ');
            buffer.append('(');
            buffer.append(qosDescription);
            buffer.append(')');
            String detail = buffer.toString();
            details.add(detail);
        }
        // -1 means no retain flag is known; 1 selects the Retained label and every other value the
        // NotRetained label.
        if (retain != -1) {
            String description = Messages.getString(RETAIN_KEY);
            String key = (retain == 1) ? RETAINED_KEY : NOT_RETAINED_KEY;
            String retained = Messages.getString(key);
            int length = description.length() + retained.length() + 5;
            StringBuffer buffer = new StringBuffer(length);
            buffer.append(description);
            buffer.append('=');
            buffer.append(retained);
            String detail = buffer.toString();
            details.add(detail);
        }
        // A count of 0 is treated as absent, so an entry whose count really is zero looks the same
        // as one without a count. The + 10 covers '=' and nine digits; longer values make the
        // buffer grow.
        if (count != 0) {
            String description = Messages.getString(COUNT_KEY);
            int length = description.length() + 10;
            StringBuffer buffer = new StringBuffer(length);
            buffer.append(description);
            buffer.append('=');
            buffer.append(count);
            String detail = buffer.toString();
            details.add(detail);
        }
        boolean empty = details.isEmpty();
        if (empty) {
            return;
        }
        addList(details, indents);
    }
    
    
    /**
     * Writes the topics section: a heading and, when the model reports any topic, three link lists
     * for subscribed, received and published topics, then every topic with its agents. getTopics
     * serves only as the emptiness test; the three summaries come from the model's separate
     * subscribed, received and published collections.
     */
    private void addTopicList() {
        indent(2);
        StringBuffer buffer = getBuffer();
        buffer.append("<h2>");
        String description = Messages.getString(TOPICS_TITLE_KEY);
        buffer.append(description);
        buffer.append("</h2>");
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        Collection topics = model.getTopics();
        boolean empty = topics.isEmpty();
        if (empty) {
            addEmptyList(2);
        } else {
            topics = model.getSubscribedTopics();
            description = Messages.getString(SUBSCRIBED_TOPICS_KEY);
            addTopics(topics, description, 2);
            topics = model.getReceivedTopics();
            description = Messages.getString(RECEIVED_TOPICS_KEY);
            addTopics(topics, description, 2);
            topics = model.getPublishedTopics();
            description = Messages.getString(PUBLISHED_TOPICS_KEY);
            addTopics(topics, description, 2);
            addAllTopics();
            // Closes the list that addAllTopics opened and left open.
            indent(2);
            buffer.append("</ul>");
        }
    }
    
    
    /**
     * Writes a list of one agent's topics. qualitiesOfService must be non-null, because it is
     * indexed without a check, and every array must be parallel to the iteration order of
     * topicList. The other arrays may be null and then yield null, -1 and 0, which addTopicDetails
     * omits. An empty topicList produces addEmptyList output at the same depth.
     */
    private void addTopicList(String agentId,
                              Collection topicList, 
                              String[] dataDescriptions,
                              int[] qualitiesOfService,
                              int[] retainList,
                              long[] counts,
                              int indents) {
        boolean empty = topicList.isEmpty();
        if (!empty) {
            indent(indents);
            StringBuffer buffer = getBuffer();
            buffer.append("<ul>");
            Iterator iter = topicList.iterator();
            int index = 0;
            while (iter.hasNext()) {
                String topic = (String)iter.next();
                String dataDescription = (dataDescriptions != null) ? dataDescriptions[index] : null;
                int qos = qualitiesOfService[index];
                int retain = (retainList != null) ? retainList[index] : -1;
                long count = (counts != null) ? counts[index] : 0;
                addTopic(agentId, topic, dataDescription, qos, retain, count, indents + 1);
                index++;
            }
            indent(indents);
            buffer.append("</ul>");
        } else {
            addEmptyList(indents);
        }
    }    


    /**
     * Writes the publishing-agents item of one topic. For a plain topic each agent gets its
     * published data description, QoS, retain flag and count; for a wildcard topic all four
     * helpers return null and each agent's published topics matching the wildcard are listed
     * instead. The item uses indent - 1 and the agent list uses indent.
     */
    private void addTopicPublishers(String topic, int indent) {
        StringBuffer buffer = getBuffer();
        indent(indent - 1);
        buffer.append("<li>");
        indent(indent);
        String description = Messages.getString(PUBLISHING_AGENTS_KEY);
        buffer.append(description);
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        Collection agents = model.getAgentsThatPublishedTopic(topic);
        String[] dataDescriptions = getPublishedTopicDataDescriptions(agents, topic);
        int[] qualitiesOfService = getPublishedTopicQualitiesOfService(agents, topic);
        long[] counts = getPublishedTopicCounts(agents, topic);
        int[] retainList = getPublishedTopicRetains(agents, topic);
        Collection[] matchedTopics = null;
        boolean wildcard = model.isWildcardTopic(topic);
        if (wildcard) {
            matchedTopics = getPublishedTopicsMatchingWildcard(agents, topic);
        }
        addAgentList(agents, 
                     dataDescriptions,
                     qualitiesOfService, 
                     retainList,
                     counts,
                     matchedTopics,
                     indent);
        indent(indent - 1);
        buffer.append("</li>");
    }
 
    
    /**
     * Mirrors addTopicPublishers for receivers, but the wildcard branch is chosen here: a plain
     * topic fetches the four received-detail arrays, a wildcard topic only each agent's matching
     * received topics. getReceivedTopicCounts does not test for wildcards itself, so this branch
     * is what leaves counts null for a wildcard topic.
     */
    private void addTopicReceivers(String topic, int indent) {
        StringBuffer buffer = getBuffer();
        indent(indent - 1);
        buffer.append("<li>");
        indent(indent);
        String description = Messages.getString(RECEIVING_AGENTS_KEY);
        buffer.append(description);
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        Collection agents = model.getAgentsThatReceivedTopic(topic);
        boolean wildcard = model.isWildcardTopic(topic);
        String[] dataDescriptions         = null;
        int[] qualitiesOfService          = null;
        int[] retainList                  = null;
        long[] counts                     = null;
        Collection[] matchingTopics       = null;
        if (!wildcard) {
            dataDescriptions = getReceivedTopicDataDescriptions(agents, topic);
            qualitiesOfService = getReceivedTopicQualitiesOfService(agents, topic);
            retainList = getReceivedTopicRetains(agents, topic);
            counts = getReceivedTopicCounts(agents, topic);
        } else {
            matchingTopics = getReceivedTopicsMatchingWildcard(agents, topic);
        }
        addAgentList(agents, 
                     dataDescriptions,
                     qualitiesOfService, 
                     retainList,
                     counts,
                     matchingTopics,
                     indent);
        indent(indent - 1);
        buffer.append("</li>");
    }
    
    
    /**
     * Writes a heading with the given label and a colon, then the topics as single-spaced links to
     * their "topic:" anchors; addTopicList uses it for the subscribed, received and published
     * summaries.
     */
    private void addTopics(Collection topics, String description, int indents) {
        StringBuffer buffer = getBuffer();
        indent(indents);
        buffer.append("<h2>");
        buffer.append(description);
        buffer.append(':');
        buffer.append("</h2>");
        addAnchorList(topics, TOPIC_PREFIX, indents, SINGLE_SPACED_LIST);
    }
    
    
    /**
     * Writes the subscribing-agents item of one topic with only each agent's subscription QoS,
     * passing null for every other array. Unlike the publisher and receiver helpers, the QoS
     * lookup is made for wildcard topics too, and no matching topics are listed.
     */
    private void addTopicSubscribers(String topic, int indent) {
        StringBuffer buffer = getBuffer();
        indent(indent - 1);
        buffer.append("<li>");
        indent(indent);
        String description = Messages.getString(SUBSCRIBING_AGENTS_KEY);
        buffer.append(description);
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        Collection agents = model.getAgentsThatSubscribedToTopic(topic);
        int[] qualitiesOfService = getSubscribedTopicQualitiesOfService(agents, topic);
        addAgentList(agents, 
                     null,
                     qualitiesOfService,
                     null, 
                     null, 
                     null, 
                     indent);  
        indent(indent - 1);    
        buffer.append("</li>");
    }
    
    
    /**
     * Counterpart of addBottomLinks: a separator, then a link to browse#bottom.
     */
    protected void addTopLinks() {
        StringBuffer buffer = getBuffer();
        buffer.append(" | ");
        String description = null;
        indent(2);
        description = Messages.getString(BOTTOM_KEY);
        addAnchor(description, "browse#bottom");
    }
    
    
    /**
     * Skipped in file mode for the same reason as the bottom bar, so the saved page has neither
     * bar.
     */
    protected void addTopLinksBar() {
        boolean fileOutput = isFileOutput();
        if (fileOutput) {
            return;
        }
        super.addTopLinksBar();
    }


    /**
     * Keeps the name as given when it already ends with ".html"; the test is case-sensitive, so a
     * name ending in ".HTML" still gets a time stamp and a second extension. A relative name is
     * resolved by File against the process's working directory.
     */
    private File createFile(String filename) {
        String actualFilename = (filename.endsWith(HTML_FILE_EXTENSION)) ? 
            filename : createTimeStampedFilename(filename);
        File file = new File(actualFilename);
        return file;
    }
    
    
    /**
     * FileOutputStream creates or truncates the file and throws FileNotFoundException when it
     * cannot be opened; the PrintStream has no autoflush and encodes text with the platform
     * default charset.
     */
    private PrintStream createPrintStream(File file) throws FileNotFoundException {
        OutputStream out = new FileOutputStream(file);
        PrintStream printStream = new PrintStream(out);
        return printStream;
    }
    
    
    /**
     * Produces filename_date_time.html from a single System.currentTimeMillis reading, so date and
     * time describe the same instant. The 7 in the capacity hint is the two underscores plus the
     * five characters of ".html"; base "dependency" gives dependency_YYYY-MM-DD_HH-MM-SS.html.
     */
    private String createTimeStampedFilename(String filename) {
        long timeStamp = System.currentTimeMillis();
        String date = formattedDate(timeStamp);
        String time = formattedTime(timeStamp);
        int length = 7 + date.length() + time.length() + filename.length();
        StringBuffer buffer = new StringBuffer(length);
        buffer.append(filename);
        buffer.append('_');
        buffer.append(date);
        buffer.append('_');
        buffer.append(time);
        buffer.append(HTML_FILE_EXTENSION);
        String actualName = buffer.toString();
        return actualName;
    }
    

    /**
     * Formats the time stamp in the default time zone as year-month-day. Calendar.MONTH counts
     * from zero, hence the + 1; month 3 and day 7 become "03" and "07". The capacity of 10 fits a
     * four-digit year.
     */
    private String formattedDate(long timeStamp) {
        StringBuffer buffer = new StringBuffer(10);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timeStamp));
        int year = calendar.get(Calendar.YEAR);
        buffer.append(year);
        buffer.append(DATE_DELIMITER);
        int month = calendar.get(Calendar.MONTH) + 1;
        if (month < 10) {
            buffer.append(ZERO_PADDING);
        }
        buffer.append(month);
        buffer.append(DATE_DELIMITER);
        int day = calendar.get(Calendar.DATE);
        if (day < 10) {
            buffer.append(ZERO_PADDING);
        }
        buffer.append(day);
        String description = buffer.toString();
        return description;
    }
    
    
    /**
     * Formats hour (0 to 23 from HOUR_OF_DAY), minute and second, each padded to two digits and
     * joined with '-', so 9 h 5 min 0 s becomes "09-05-00"; the result is always eight characters
     * long.
     */
    private String formattedTime(long timeStamp) {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date(timeStamp);
        calendar.setTime(date);
        StringBuffer buffer = new StringBuffer(8);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour < 10) {
            buffer.append(ZERO_PADDING);
        }
        buffer.append(hour);
        buffer.append(TIME_DELIMITER);
        int minute = calendar.get(Calendar.MINUTE);
        if (minute < 10) {
            buffer.append(ZERO_PADDING);            
        }
        buffer.append(minute);
        buffer.append(TIME_DELIMITER);
        int second = calendar.get(Calendar.SECOND);
        if (second < 10) {
            buffer.append(ZERO_PADDING);
        }
        buffer.append(second);
        String description = buffer.toString();
        return description;
    }
    
    
    /**
     * Renders the page with the link bars suppressed, resets the flag so later browser renders
     * keep their bars, then writes the text to the file chosen by createFile and returns that same
     * text. The file is opened only after rendering has finished.
     */
    public String generateFile(String filename) throws IOException {
        setFileOutput(true);
        String content = generate();
        setFileOutput(false);
        File file = createFile(filename);
        PrintStream printStream = createPrintStream(file);
        try{
            // println adds a line separator after the page text.
            printStream.println(content);
            // PrintStream keeps its write errors to itself; a failed write must not pass as saved.
            if (printStream.checkError()) {
                throw new IOException(file.getPath());
            }
        } finally {
            // Runs on both paths, including after the IOException for a failed write, so the file
            // handle is released either way.
            printStream.close();
        }
        return content;
    }


    /**
     * The constructor hands a MicroBrokerQueryService to the parent; the cast relies on getModel
     * returning that object and throws ClassCastException for any other type.
     */
    private MicroBrokerQueryService getMicroBrokerQueryService() {
        Object model = getModel();
        MicroBrokerQueryService adapter = (MicroBrokerQueryService)model;
        return adapter;
    }
    

    /**
     * Returns the model's published-topic count for each agent, in the iteration order of agents.
     * For a wildcard topic it returns null, which addAgentList turns into count 0, hiding the
     * count detail.
     */
    private long[] getPublishedTopicCounts(Collection agents, String topic) {
        long[] counts = null;
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        boolean wildcard = model.isWildcardTopic(topic);
        if (!wildcard) {
            int size = agents.size();
            counts = new long[size];
            Iterator iter = agents.iterator();
            int index = 0;
            while (iter.hasNext()) {
                String agentId = (String)iter.next();
                long count = model.getPublishedTopicCount(agentId, topic);
                counts[index] = count;
                index++;
            }
        }
        return counts;
    }

    
    /**
     * Same pattern as the counts: one published retain value per agent, or null for a wildcard
     * topic, which becomes -1 and leaves the retain detail out.
     */
    private int[] getPublishedTopicRetains(Collection agents, String topic) {
        int[] retains = null;
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        boolean wildcard = model.isWildcardTopic(topic);
        if (!wildcard) {
            int size = agents.size();
            retains = new int[size];
            Iterator iter = agents.iterator();
            int index = 0;
            while (iter.hasNext()) {
                String agentId = (String)iter.next();
                int retain = model.getPublishedTopicRetain(agentId, topic);
                retains[index] = retain;
                index++;
            }
        }
        return retains;
    }
    
    
    /**
     * Per-topic counterpart for one agent: one entry per topic in the iteration order of topics,
     * with no wildcard check; an empty collection gives an empty array.
     */
    private long[] getPublishedTopicCounts(String agentId, Collection topics) {
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        int numTopics = topics.size();
        long[] counts = new long[numTopics];
        int index = 0;
        Iterator iter = topics.iterator();
        while (iter.hasNext()) {
            String topic = (String)iter.next();
            long count = model.getPublishedTopicCount(agentId, topic);
            counts[index] = count;
            index++;
        }
        return counts;
    }


    /**
     * One published data description per agent, or a null array for a wildcard topic; single
     * entries may still be null when the model returns null, and addTopicDetails skips those.
     */
    private String[] getPublishedTopicDataDescriptions(Collection agents, String topic) {
        String[] dataDescriptions = null;
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        boolean wildcard = model.isWildcardTopic(topic);
        if (!wildcard) {
            int size = agents.size();
            dataDescriptions = new String[size];
            Iterator iter = agents.iterator();
            int index = 0;
            while (iter.hasNext()) {
                String agentId = (String)iter.next();
                String dataDescription = model.getPublishedTopicDataDescription(agentId, topic);
                dataDescriptions[index] = dataDescription;
                index++;
            }
        }
        return dataDescriptions;   
    }
   

    /**
     * For one agent, the published data description of each topic, parallel to topics; no wildcard
     * check is made here.
     */
    private String[] getPublishedTopicDataDescriptions(String agentId, Collection topics) {
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        int numTopics = topics.size();
        String[] dataDescriptions = new String[numTopics];
        int index = 0;
        Iterator iter = topics.iterator();
        while (iter.hasNext()) {
            String topic = (String)iter.next();
            String dataDescription = model.getPublishedTopicDataDescription(agentId, topic);
            dataDescriptions[index] = dataDescription;
            index++;
        }
        return dataDescriptions;
    }


    /**
     * Published QoS per agent, or null for a wildcard topic so that addAgentList uses -1 and
     * prints no QoS.
     */
    private int[] getPublishedTopicQualitiesOfService(Collection agents, String topic) {
        int[] qosValues = null;
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        boolean wildcard = model.isWildcardTopic(topic);
        if (!wildcard) {
            int size = agents.size();
            qosValues = new int[size];
            Iterator iter = agents.iterator();
            int index = 0;
            while (iter.hasNext()) {
                String agentId = (String)iter.next();
                int qos = model.getPublishedTopicQualityOfService(agentId, topic);
                qosValues[index] = qos;
                index++;
            }
        }
        return qosValues;
    }
    
    
    /**
     * Published QoS of each topic for one agent. The result feeds addTopicList, which indexes the
     * QoS array without a null check, so this method returns an array even for an empty
     * collection.
     */
    private int[] getPublishedTopicQualitiesOfService(String agentId, Collection topics) {
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        int numTopics = topics.size();
        int[] qualitiesOfService = new int[numTopics];
        int index = 0;
        Iterator iter = topics.iterator();
        while (iter.hasNext()) {
            String topic = (String)iter.next();
            int qualityOfService = model.getPublishedTopicQualityOfService(agentId, topic);
            qualitiesOfService[index] = qualityOfService;
            index++;
        }
        return qualitiesOfService;
    }
    
    
    /**
     * Published retain value of each topic for one agent, parallel to topics, with no wildcard
     * check.
     */
    private int[] getPublishedTopicRetains(String agentId, Collection topics) {
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        int numTopics = topics.size();
        int[] retains = new int[numTopics];
        int index = 0;
        Iterator iter = topics.iterator();
        while (iter.hasNext()) {
            String topic = (String)iter.next();
            int retain = model.getPublishedTopicRetain(agentId, topic);
            retains[index] = retain;
            index++;
        }
        return retains;
    }
    

    /**
     * For each agent, the model's published topics matching the wildcard, parallel to agentIds.
     * The array's runtime type is ArrayList[], so each collection stored must be an ArrayList or
     * null; any other Collection type raises ArrayStoreException.
     */
    private Collection[] getPublishedTopicsMatchingWildcard(Collection agentIds, String wildcardTopic) {
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        int size = agentIds.size();
        Collection[] matchingTopics = new ArrayList[size];
        Iterator iter = agentIds.iterator();
        int index = 0;
        while (iter.hasNext()) {
            String agentId = (String)iter.next();
            Collection topics = model.getPublishedTopicsMatchingWildcard(agentId, wildcardTopic);
            matchingTopics[index] = topics;
            index++;
        }
        return matchingTopics;
    }
    

    /**
     * Maps the three QoS constants of IMicroBrokerAgentManager to their labels. Any other value,
     * -1 included, throws IllegalArgumentException whose message is the value, so callers filter
     * out -1 first.
     */
    private String getQualityOfServiceDescription(int qos) {
        String description = null;
        switch (qos) {
            case IMicroBrokerAgentManager.QOS_AT_MOST_ONCE:
                description = Messages.getString(QOS_AT_MOST_ONCE_KEY);
                break;
            case IMicroBrokerAgentManager.QOS_AT_LEAST_ONCE:
                description = Messages.getString(QOS_AT_LEAST_ONCE_KEY);
                break;
            case IMicroBrokerAgentManager.QOS_ONLY_ONCE:
                description = Messages.getString(QOS_ONLY_ONCE_KEY);
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(qos));
        }
        return description;
    }
    

    /**
     * Unlike the published helpers, this returns a full array even for a wildcard topic;
     * addTopicReceivers calls it only on its non-wildcard branch.
     */
    private long[] getReceivedTopicCounts(Collection agentIds, String topic) {
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        int size = agentIds.size();
        long[] counts = new long[size];
        int index = 0;
        Iterator iter = agentIds.iterator();
        while (iter.hasNext()) {
            String agentId = (String)iter.next();
            long count = model.getReceivedTopicCount(agentId, topic);
            counts[index] = count;
            index++;
        }
        return counts;
    }

    
    /**
     * Received count of each topic for one agent, parallel to topics.
     */
    private long[] getReceivedTopicCounts(String agentId, Collection topics) {
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        int numTopics = topics.size();
        long[] counts = new long[numTopics];
        int index = 0;
        Iterator iter = topics.iterator();
        while (iter.hasNext()) {
            String topic = (String)iter.next();
            long count = model.getReceivedTopicCount(agentId, topic);
            counts[index] = count;
            index++;
        }
        return counts;
    }
  
    
    /**
     * Received data description per agent, or null for a wildcard topic; individual entries may be
     * null, and addTopicDetails then omits them.
     */
    private String[] getReceivedTopicDataDescriptions(Collection agentIds, String topic) {
        String[] dataDescriptions = null;
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        boolean wildcard = model.isWildcardTopic(topic);
        if (!wildcard) {
            int size = agentIds.size();
            dataDescriptions = new String[size];
            int index = 0;
            Iterator iter = agentIds.iterator();
            while (iter.hasNext()) {
                String agentId = (String)iter.next();
                String dataDescription = model.getReceivedTopicDataDescription(agentId, topic);
                dataDescriptions[index] = dataDescription;
                index++;
            }
        }
        return dataDescriptions;
    }
  

    /**
     * Received data description of each topic for one agent, parallel to topics, with no wildcard
     * check.
     */
    private String[] getReceivedTopicDataDescriptions(String agentId, Collection topics) {
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        int numTopics = topics.size();
        String[] dataDescriptions = new String[numTopics];
        int index = 0;
        Iterator iter = topics.iterator();
        while (iter.hasNext()) {
            String topic = (String)iter.next();
            String dataDescription = model.getReceivedTopicDataDescription(agentId, topic);
            dataDescriptions[index] = dataDescription;
            index++;
        }
        return dataDescriptions;
    }

  
    /**
     * Received QoS per agent, or null for a wildcard topic, which addAgentList replaces with -1.
     */
    private int[] getReceivedTopicQualitiesOfService(Collection agentIds, String topic) {
        int[] qualitiesOfService = null;
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        boolean wildcard = model.isWildcardTopic(topic);
        if (!wildcard) {
            int size = agentIds.size();
            qualitiesOfService = new int[size];
            int index = 0;
            Iterator iter = agentIds.iterator();
            while (iter.hasNext()) {
                String agentId = (String)iter.next();
                int qos = model.getReceivedTopicQualityOfService(agentId, topic);
                qualitiesOfService[index] = qos;
                index++;
            }
        }
        return qualitiesOfService;
    }

    
    /**
     * Received retain value per agent, or null for a wildcard topic, which addAgentList replaces
     * with -1.
     */
    private int[] getReceivedTopicRetains(Collection agentIds, String topic) {
        int[] retains = null;
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        boolean wildcard = model.isWildcardTopic(topic);
        if (!wildcard) {
            int size = agentIds.size();
            retains = new int[size];
            int index = 0;
            Iterator iter = agentIds.iterator();
            while (iter.hasNext()) {
                String agentId = (String)iter.next();
                int retain = model.getReceivedTopicRetain(agentId, topic);
                retains[index] = retain;
                index++;
            }
        }
        return retains;
    }

  
    /**
     * Received QoS of each topic for one agent; addTopicList requires this array to be non-null
     * and as long as the topic collection.
     */
    private int[] getReceivedTopicQualitiesOfService(String agentId, Collection topics) {
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        int numTopics = topics.size();
        int[] qualitiesOfService = new int[numTopics];
        int index = 0;
        Iterator iter = topics.iterator();
        while (iter.hasNext()) {
            String topic = (String)iter.next();
            int qualityOfService = model.getReceivedTopicQualityOfService(agentId, topic);
            qualitiesOfService[index] = qualityOfService;
            index++;
        }
        return qualitiesOfService;
    }

    
    /**
     * Received retain value of each topic for one agent, parallel to topics.
     */
    private int[] getReceivedTopicRetains(String agentId, Collection topics) {
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        int numTopics = topics.size();
        int[] retains = new int[numTopics];
        int index = 0;
        Iterator iter = topics.iterator();
        while (iter.hasNext()) {
            String topic = (String)iter.next();
            int retain = model.getReceivedTopicRetain(agentId, topic);
            retains[index] = retain;
            index++;
        }
        return retains;
    }

    
    /**
     * For each agent, the received topics matching the wildcard. As with the published variant,
     * the array is an ArrayList[], so the model's results must be ArrayLists or null to avoid
     * ArrayStoreException.
     */
    private Collection[] getReceivedTopicsMatchingWildcard(Collection agentIds, String wildcardTopic) {
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        int size = agentIds.size();
        Collection[] matchingTopics = new ArrayList[size];
        int index = 0;
        Iterator iter = agentIds.iterator();
        while (iter.hasNext()) {
            String agentId = (String)iter.next();
            Collection topics = model.getReceivedTopicsMatchingWildcard(agentId, wildcardTopic);
            matchingTopics[index] = topics;
            index++;
        }
        return matchingTopics;
    }


    /**
     * Subscribed QoS per agent, parallel to agentIds; no wildcard check is made, so wildcard
     * subscriptions show their QoS as well.
     */
    private int[] getSubscribedTopicQualitiesOfService(Collection agentIds, String topic) {
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        int size = agentIds.size();
        int[] qualitiesOfService = new int[size];
        int index = 0;
        Iterator iter = agentIds.iterator();
        while (iter.hasNext()) {
            String agentId = (String)iter.next();
            int qos = model.getSubscribedTopicQualityOfService(agentId, topic);
            qualitiesOfService[index] = qos;
            index++;
        }
        return qualitiesOfService;
    }


    /**
     * Subscribed QoS of each topic for one agent, the only array addAgentSubscribedTopics
     * supplies.
     */
    private int[] getSubscribedTopicQualitiesOfService(String agentId, Collection topics) {
        MicroBrokerQueryService model = getMicroBrokerQueryService();
        int numTopics = topics.size();
        int[] qualitiesOfService = new int[numTopics];
        int index = 0;
        Iterator iter = topics.iterator();
        while (iter.hasNext()) {
            String topic = (String)iter.next();
            int qualityOfService = model.getSubscribedTopicQualityOfService(agentId, topic);
            qualitiesOfService[index] = qualityOfService;
            index++;
        }
        return qualitiesOfService;
    }
    
    
    private boolean isFileOutput() {
        return fileOutput;
    }
    
    
    private void setFileOutput(boolean fileOutput) {
        this.fileOutput = fileOutput;
    }
    
    
    /**
     * Escapes the five characters that are special in HTML text and in double- or single-quoted
     * attribute values. The result can therefore be used both as link text and inside href/name
     * attributes. Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. All other characters pass
     * through unchanged.
     */
    private String toEncodedHtmlString(String str) {
        // A null str throws NullPointerException here, so every caller must pass a non-null value;
        // addTopicDetails checks the description before calling.
        int length = str.length();
        // Only a capacity hint. The longest replacement, "&quot;", is 6 characters, and the buffer
        // grows when needed.
        StringBuffer buffer = new StringBuffer(length * 4);
        for (int index = 0; index < length; index++) {
            char c = str.charAt(index);
            if (c == '<') {
                buffer.append("&lt;");
            } else if (c == '>') {
                buffer.append("&gt;");
            } else if (c == '&') {
                buffer.append("&amp;");
            } else if (c == '\"') {
                buffer.append("&quot;");
            } else if (c == '\'') {
                // &#39; is the decimal character reference for the apostrophe.
                buffer.append("&#39;");
            } else {
                buffer.append(c);
            }
        }
        String encodedString = buffer.toString();
        return encodedString;
    }

}
