package com.ibm.witt.mbaf.dependency.html;

import com.ibm.witt.mbaf.dependency.nls.Messages;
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
 * This class is responsible for generating a visual representation of the
 * dependency relationships between a set of collaborating micro brokers. The
 * representation is intended as a high level function-oriented overview of the
 * functionality of a set of micro brokers and the collaboration between them.
 * The output is formatted in HTML for viewing in an Internet browser.
 */
public class MicroBrokerDependencyPageGenerator extends WebPageGenerator {
  /**
   * A key identifying the value to use in the substitution for the agents title
   * on the web page.
   */
  private static final String AGENTS_TITLE_KEY = "MicroBrokerDependencyPageGenerator.AgentsTitle"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the 'all topics'
   * text on the web page.
   */
  private static final String ALL_TOPICS_KEY = "MicroBrokerDependencyPageGenerator.AllTopics"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the bottom label
   * text on the web page.
   */
  private static final String BOTTOM_KEY = "MicroBrokerDependencyPageGenerator.Bottom"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the 'count' text
   * on the web page.
   */
  private static final String COUNT_KEY = "MicroBrokerDependencyPageGenerator.Count"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the 'data
   * description' text on the web page.
   */
  private static final String DATA_DESCRIPTION_KEY = "MicroBrokerDependencyPageGenerator.DataDescription"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the 'topics
   * published' section title on the web page.
   */
  private static final String PUBLISHED_TOPICS_KEY = "MicroBrokerDependencyPageGenerator.PublishedTopics"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the 'agents
   * publishing' section title on the web page.
   */
  private static final String PUBLISHING_AGENTS_KEY = "MicroBrokerDependencyPageGenerator.PublishingAgents"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the 'quality of
   * service' text on the web page.
   */
  private static final String QOS_KEY = "MicroBrokerDependencyPageGenerator.Qos"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the quality of
   * service 'at least once' text on the web page.
   */
  private static final String QOS_AT_LEAST_ONCE_KEY = "MicroBrokerDependencyPageGenerator.QosAtLeastOnce"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the quality of
   * service 'only once' text on the web page.
   */
  private static final String QOS_ONLY_ONCE_KEY = "MicroBrokerDependencyPageGenerator.QosOnlyOnce"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the quality of
   * service 'at most once' text on the web page.
   */
  private static final String QOS_AT_MOST_ONCE_KEY = "MicroBrokerDependencyPageGenerator.QosAtMostOnce"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the 'topics
   * received' section title on the web page.
   */
  private static final String RECEIVED_TOPICS_KEY = "MicroBrokerDependencyPageGenerator.ReceivedTopics"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the 'agents
   * receiving' section title on the web page.
   */
  private static final String RECEIVING_AGENTS_KEY = "MicroBrokerDependencyPageGenerator.ReceivingAgents"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the 'reload this
   * page' text on the web page.
   */
  private static final String RELOAD_PAGE_KEY = "MicroBrokerDependencyPageGenerator.ReloadPage"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the text telling
   * the user that they can empty the database of published and received topics
   * from the web page.
   */
  private static final String REMOVE_PUBLISHED_AND_RECEIVED_TOPICS_KEY = "MicroBrokerDependencyPageGenerator.RemovePublishedAndReceivedTopics"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the text telling
   * the user that they can save the HTML web page to a file.
   */
  private static final String SAVE_KEY = "MicroBrokerDependencyPageGenerator.Save"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the 'topics
   * subscribed' section title on the web page.
   */
  private static final String SUBSCRIBED_TOPICS_KEY = "MicroBrokerDependencyPageGenerator.SubscribedTopics"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the 'agents
   * subscribing' section title on the web page.
   */
  private static final String SUBSCRIBING_AGENTS_KEY = "MicroBrokerDependencyPageGenerator.SubscribingAgents"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the top label
   * text on the web page.
   */
  private static final String TOP_KEY = "MicroBrokerDependencyPageGenerator.Top"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the 'topics'
   * text on the web page.
   */
  private static final String TOPICS_KEY = "MicroBrokerDependencyPageGenerator.Topics"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the 'topics
   * matching the wildcard topic' section title on the web page.
   */
  private static final String TOPICS_MATCHING_WILDCARD_KEY = "MicroBrokerDependencyPageGenerator.TopicsMatchingWildcard"; //$NON-NLS-1$

  /**
   * A key identifying the value to use in the substitution for the topics title
   * text on the web page.
   */
  private static final String TOPICS_TITLE_KEY = "MicroBrokerDependencyPageGenerator.TopicsTitle"; //$NON-NLS-1$

  /**
   * The prefix to use for hypertext link references to agents on the web page.
   */
  private static final String AGENT_PREFIX = "agent:"; //$NON-NLS-1$

  /**
   * The character used to delimit the date in a filename.
   */
  private static final char DATE_DELIMITER = '-';

  /**
   * The filename extension to use for this file.
   */
  private static final String HTML_FILE_EXTENSION = ".html"; //$NON-NLS-1$

  /**
   * The type of list formatting to apply to lists on the web page.
   */
  private static final String SINGLE_SPACED_LIST = "single"; //$NON-NLS-1$

  /**
   * The character used to delimit the time in a filename.
   */
  private static final char TIME_DELIMITER = '-';

  /**
   * The prefix to use for hypertext link references to topics on the web page.
   */
  private static final String TOPIC_PREFIX = "topic:"; //$NON-NLS-1$

  /**
   * Used as the string value for the true boolean value.
   */
  private static final String TRUE = "true"; //$NON-NLS-1$

  /**
   * The description to use for levels of service of 'at least once'.
   */
  private static final String QOS_AT_LEAST_ONCE = Messages
      .getString("MicroBrokerDependencyPageGenerator.QosAtLeastOnce"); //$NON-NLS-1$

  /**
   * The description to use for levels of service of 'at most once'.
   */
  private static final String QOS_AT_MOST_ONCE = Messages
      .getString("MicroBrokerDependencyPageGenerator.QosAtMostOnce"); //$NON-NLS-1$

  /**
   * The description to use for levels of service of 'only once'.
   */
  private static final String QOS_ONLY_ONCE = Messages
      .getString("MicroBrokerDependencyPageGenerator.QosOnlyOnce"); //$NON-NLS-1$

  /**
   * The character used to pad the date and time with in a filename.
   */
  private static final char ZERO_PADDING = '0';

  /**
   * A boolean indicating whether or not a file is being output.
   */
  private boolean fileOutput;

  /**
   * Constructor for MicroBrokerDependencyPageGenerator, creates an instance
   * associated with the specified model.
   *
   * @param model the microbroker query service to use
   */
  public MicroBrokerDependencyPageGenerator(
      MicroBrokerQueryService model) {
    super(model);

    // By default pages are rendered for the browser with the top and bottom link bars. Only
    // generateFile switches file output on, and only temporarily.
    setFileOutput(false);
  }

  /**
   * Helper method used to add an agent to the web page.
   *
   * @param id
   *            the id of the agent
   * @param dataDescription
   *            the data description
   * @param qualityOfService
   *            the quality service required when communicating with this agent
   * @param count
   *            the topic publishing count
   * @param topics
   *            the topics that match the wildcard topic
   * @param indent
   *            the current level of indentation
   */
  private void addAgent(String id, String dataDescription, int qualityOfService,
      long count, Collection topics, int indent) {
    indent(indent);

    StringBuffer buffer = getBuffer();

    buffer.append("<li>");

    // Add agent name anchor
    indent(indent + 1);
    buffer.append("<a "); //$NON-NLS-1$
    buffer.append("href"); //$NON-NLS-1$
    buffer.append('=');
    buffer.append('"');
    buffer.append('#');
    buffer.append(AGENT_PREFIX);
    // The fragment targets the "agent:" name anchor written in addAgentList(). Both places encode
    // the id the same way, so fragment and anchor name match.
    buffer.append(toEncodedHtmlString(id));
    buffer.append('"');
    buffer.append('>');
    buffer.append(toEncodedHtmlString(id));
    buffer.append("</a>"); //$NON-NLS-1$

    addTopicDetails(dataDescription, qualityOfService, count, indent + 1);

    if (topics != null) {
      String topicsLabel = Messages.getString(TOPICS_KEY);
      // The "Topics" label and its wrapping list are left out when neither a quality of service
      // nor a count was shown for this agent. That is the case for wildcard topics, where the
      // callers pass no detail arrays, so the matching topics then follow the agent link directly.
      String matchingTopicsLabel =
          (qualityOfService == -1 && count == 0) ? null : topicsLabel;
      addMatchingTopics(topics, matchingTopicsLabel, indent + 1);
    }

    indent(indent + 1);
    buffer.append("</li>");
  }

  /**
   * Helper method used to generate a list of agents on the web page.
   */
  private void addAgentList() {
    indent(2);

    StringBuffer buffer = getBuffer();
    buffer.append("<h2>");

    String agentsTitle = Messages.getString(AGENTS_TITLE_KEY);
    buffer.append(agentsTitle);

    buffer.append("</h2>");

    MicroBrokerQueryService model = getMicroBrokerQueryService();
    Collection agents = model.getAgents();
    boolean empty = agents.isEmpty();

    if (!empty) {
      // Add a table displaying all agents
      indent(2);
      buffer.append("<table>");

      Iterator iterator = agents.iterator();
      while (iterator.hasNext()) {
        String id = (String) iterator.next();

        indent(3);
        buffer.append("<tr>");

        indent(4);
        buffer.append("<td>");

        // Add agent name anchor
        indent(5);
        buffer.append("<a "); //$NON-NLS-1$
        buffer.append("href"); //$NON-NLS-1$
        buffer.append('=');
        buffer.append('"');
        // The table links point to the name anchors written in the second pass below. The "agent:"
        // prefix keeps these anchors apart from the "topic:" anchors even when an agent id equals
        // a topic name.
        buffer.append('#');
        buffer.append(AGENT_PREFIX);
        buffer.append(toEncodedHtmlString(id));
        buffer.append('"');
        buffer.append('>');
        buffer.append(toEncodedHtmlString(id));
        buffer.append("</a>"); //$NON-NLS-1$

        indent(4);
        buffer.append("</td>");

        indent(3);
        buffer.append("</tr>");
      }

      indent(2);
      buffer.append("</table>");

      // Add a list of all agents with details about their subscriptions
      indent(2);
      buffer.append("<ul>");

      // A second pass over the same collection writes the anchored entries. Each entry lists its
      // subscribed, received and published topics, in that order.
      iterator = agents.iterator();
      while (iterator.hasNext()) {
        String id = (String) iterator.next();

        indent(3);
        buffer.append("<li>");

        indent(4);
        buffer.append("<a "); //$NON-NLS-1$
        buffer.append("name"); //$NON-NLS-1$
        buffer.append('=');
        buffer.append('"');
        buffer.append(AGENT_PREFIX);
        buffer.append(toEncodedHtmlString(id));
        buffer.append('"');
        buffer.append('>');
        buffer.append(toEncodedHtmlString(id));
        buffer.append("</a>"); //$NON-NLS-1$

        indent(4);
        buffer.append("<ul "); //$NON-NLS-1$
        buffer.append("class"); //$NON-NLS-1$
        buffer.append('=');
        buffer.append('"');
        buffer.append(SINGLE_SPACED_LIST);
        buffer.append('"');
        buffer.append('>');

        addAgentSubscribedTopics(id, 6);
        addAgentReceivedTopics(id, 6);
        addAgentPublishedTopics(id, 6);

        indent(4);
        buffer.append("</ul>");

        indent(3);
        buffer.append("</li>");
      }

      indent(2);
      buffer.append("</ul>");
    } else {
      // With no agents, neither the link table nor the detailed list is written, only the
      // empty-list marker.
      addEmptyList(2);
    }
  }

  /**
   * Helper method used to generate a list of agents on the web page.
   *
   * @param agentIds the agent ids
   * @param dataDescriptions the data descriptions
   * @param qualitiesOfService the qualities of service required when communicating with each agent
   * @param counts the topic publishing counts
   * @param matchingTopics the topics that match the wildcard topic
   * @param indent the current level of indentation
   */
  private void addAgentList(Collection agentIds, String[] dataDescriptions,
      int[] qualitiesOfService, long[] counts, Collection[] matchingTopics,
      int indent) {
    boolean empty = agentIds.isEmpty();

    if (!empty) {
      indent(indent);

      StringBuffer buffer = getBuffer();
      buffer.append("<ul>");

      Iterator iterator = agentIds.iterator();
      int i = 0;

      while (iterator.hasNext()) {
        String id = (String) iterator.next();

        // The detail arrays run in parallel with agentIds: entry i belongs to the i-th agent the
        // iterator returns. They must have been built by iterating the same unchanged collection.
        // A null array means that detail is absent for every agent: no description, a quality of
        // service of -1 (not shown) and a count of 0 (not shown).
        String dataDescription =
            dataDescriptions != null ? dataDescriptions[i] : null;
        int qualityOfService =
            qualitiesOfService != null ? qualitiesOfService[i] : -1;
        long count = counts != null ? counts[i] : 0;
        Collection topics = matchingTopics != null ? matchingTopics[i] : null;

        addAgent(id, dataDescription, qualityOfService, count, topics,
            indent + 1);

        i++;
      }

      indent(indent);
      buffer.append("</ul>");
    } else {
      // An empty agent collection writes the empty-list marker without reading the arrays, so they
      // may then be null or empty.
      addEmptyList(indent);
    }
  }

  /**
   * Helper method used to add one agent's published topics to the web page.
   *
   * @param id
   *            the agent id
   * @param indent
   *            the current level of indentation
   */
  private void addAgentPublishedTopics(String id, int indent) {
    StringBuffer buffer = getBuffer();

    // The list item and its label use fixed levels 5 and 6 so they nest under the agent entry in
    // addAgentList(); only the topic list below uses indent.
    indent(5);
    buffer.append("<li>");

    indent(6);
    String label = Messages.getString(PUBLISHED_TOPICS_KEY);
    buffer.append(label);
    buffer.append(':');

    MicroBrokerQueryService model = getMicroBrokerQueryService();
    Collection topics = model.getPublishedTopics(id);

    String[] dataDescriptions = getPublishedTopicDataDescriptions(id, topics);
    int[] qualitiesOfService = getPublishedTopicQualitiesOfService(id, topics);
    long[] counts = getPublishedTopicCounts(id, topics);

    addTopicList(id, topics, dataDescriptions, qualitiesOfService, counts, indent);

    indent(5);
    buffer.append("</li>");
  }

  /**
   * Helper method used to add one agent's received topics to the web page.
   *
   * @param id
   *            the agent id
   * @param indent
   *            the current level of indentation
   */
  private void addAgentReceivedTopics(String id, int indent) {
    StringBuffer buffer = getBuffer();

    indent(5);
    buffer.append("<li>");

    indent(6);
    String label = Messages.getString(RECEIVED_TOPICS_KEY);
    buffer.append(label);
    buffer.append(':');

    MicroBrokerQueryService model = getMicroBrokerQueryService();
    Collection topics = model.getReceivedTopics(id);

    String[] dataDescriptions = getReceivedTopicDataDescriptions(id, topics);
    int[] qualitiesOfService = getReceivedTopicQualitiesOfService(id, topics);
    long[] counts = getReceivedTopicCounts(id, topics);

    addTopicList(id, topics, dataDescriptions, qualitiesOfService, counts, indent);

    indent(5);
    buffer.append("</li>");
  }

  /**
   * Helper method used to add one agent's subscribed topics to the web page.
   *
   * @param id
   *            the agent id
   * @param indent
   *            the current level of indentation
   */
  private void addAgentSubscribedTopics(String id, int indent) {
    StringBuffer buffer = getBuffer();

    indent(5);
    buffer.append("<li>");

    indent(6);
    String label = Messages.getString(SUBSCRIBED_TOPICS_KEY);
    buffer.append(label);
    buffer.append(':');

    MicroBrokerQueryService model = getMicroBrokerQueryService();
    Collection topics = model.getSubscribedTopics(id);

    int[] qualitiesOfService = getSubscribedTopicQualitiesOfService(id, topics);

    // Subscribed topics are listed with their quality of service only; no descriptions or counts
    // are fetched for them.
    addTopicList(id, topics, null, qualitiesOfService, null, indent);

    indent(5);
    buffer.append("</li>");
  }

  /**
   * Helper method used to add a listing of all the unique topics to the web
   * page along with the agents that have subscribed to, received or published
   * those topics.
   */
  private void addAllTopics() {
    StringBuffer buffer = getBuffer();

    MicroBrokerQueryService model = getMicroBrokerQueryService();
    Collection allTopics = model.getTopics();

    indent(2);
    buffer.append("<h2>");

    String label = Messages.getString(ALL_TOPICS_KEY);
    buffer.append(label);
    buffer.append(':');

    buffer.append("</h2>");

    indent(2);
    // The list opened here is closed by the caller, addTopicList(), after this method returns, not
    // at the end of this method.
    buffer.append("<ul>");

    Iterator iterator = allTopics.iterator();
    while (iterator.hasNext()) {
      String topic = (String) iterator.next();

      indent(3);
      buffer.append("<li>");

      indent(4);
      buffer.append("<a "); //$NON-NLS-1$
      buffer.append("name"); //$NON-NLS-1$
      buffer.append('=');
      buffer.append('"');
      buffer.append(TOPIC_PREFIX);
      buffer.append(toEncodedHtmlString(topic));
      buffer.append('"');
      buffer.append('>');
      buffer.append(toEncodedHtmlString(topic));
      buffer.append("</a>"); //$NON-NLS-1$

      indent(4);
      buffer.append("<ul "); //$NON-NLS-1$
      buffer.append("class"); //$NON-NLS-1$
      buffer.append('=');
      buffer.append('"');
      buffer.append(SINGLE_SPACED_LIST);
      buffer.append('"');
      buffer.append('>');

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
   * Helper method used to create and add the body of the HTML web page.
   *
   * @exception IOException
   *                Exception thrown if an I/O error occurs.
   */
  protected void addBody() throws IOException {
    // Both sections are built while holding the model's monitor. An updater that also synchronizes
    // on the model therefore cannot change the agents or topics between the pass that sizes and
    // fills a detail array and the pass that reads it by index.
    MicroBrokerQueryService model = getMicroBrokerQueryService();

    // The model could be being updated as we access it, so synchronize to
    // ensure consistency for the whole HTML file generation...
    synchronized (model) {
      // Output the linkage between the agents and the topics they subscribe to
      addAgentList();

      addHorizontalRule();

      // Output the linkage between the published/received/subscribed topics and
      // the agents that published/received/subscribed to them
      addTopicList();
    }
  }

  /**
   * Helper method used to add the choices available at the bottom of the web
   * page except for the horizontal rule.
   */
  protected void addBottomLinks() {
    // Add a vertical bar to the previous links
    StringBuffer buffer = getBuffer();
    // The bar is written first, so it separates this link from the link already in the buffer.
    buffer.append(" | "); //$NON-NLS-1$

    indent(2);
    String label = Messages.getString(TOP_KEY);
    addAnchor(label, "browse#top"); //$NON-NLS-1$
  }

  /**
   * Helper method used to add the bar of choices at the bottom of the web page.
   */
  protected void addBottomLinksBar() {
    boolean fileOutput = isFileOutput();
    // While a file is being written the bottom bar is left out entirely, separators included.
    if (fileOutput)
      return;

    super.addBottomLinksBar();
  }

  /**
   * Creates and adds the common links area to the HTML web page.
   */
  protected void addCommonLinks() {
    indent(2);
    String reloadPageLabel = Messages.getString(RELOAD_PAGE_KEY);
    addAnchor(reloadPageLabel, "browse"); //$NON-NLS-1$

    // Add a vertical bar to the previous link
    StringBuffer buffer = getBuffer();
    buffer.append(" | "); //$NON-NLS-1$

    indent(2);
    String saveLabel = Messages.getString(SAVE_KEY);
    addAnchor(saveLabel, "save", "filename", "dependency", "webpage", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        TRUE);

    // Add a vertical bar to the previous links
    buffer.append(" | "); //$NON-NLS-1$

    indent(2);
    String removePublishedAndReceivedTopicsLabel = Messages
        .getString(REMOVE_PUBLISHED_AND_RECEIVED_TOPICS_KEY);
    addAnchor(removePublishedAndReceivedTopicsLabel,
        "removePublishedAndReceivedTopics", "webpage", TRUE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /**
   * Helper method used to add a labelled list of matching topics to the web
   * page.
   *
   * @param topics
   *            the matching topics
   * @param label
   *            the topics label
   * @param indent
   *            the current level of indentation
   */
  private void addMatchingTopics(Collection topics, String label, int indent) {
    StringBuffer buffer = getBuffer();

    // With a null label only the anchor list is written, without the enclosing list and item, so
    // the caller decides whether the topics get a heading.
    if (label != null) {
      indent(indent);
      buffer.append("<ul>");

      indent(indent + 1);
      buffer.append("<li>");

      buffer.append(label);
    }

    addAnchorList(topics, TOPIC_PREFIX, indent + 2);

    if (label != null) {
      indent(indent + 1);
      buffer.append("</li>");

      indent(indent);
      buffer.append("</ul>");
    }
  }

  /**
   * Helper method used to add a topic to the web page.
   *
   * @param id
   *            the agent id
   * @param topic
   *            the topic name
   * @param dataDescription
   *            the data description
   * @param qualityOfService
   *            the quality service required when communicating with this topic
   * @param count
   *            the topic publishing count
   * @param indent
   *            the current level of indentation
   */
  private void addTopic(String id, String topic, String dataDescription,
      int qualityOfService, long count, int indent) {
    indent(indent);

    StringBuffer buffer = getBuffer();

    buffer.append("<li>");

    // Add topic name anchor
    indent(indent + 1);
    buffer.append("<a "); //$NON-NLS-1$
    buffer.append("href"); //$NON-NLS-1$
    buffer.append('=');
    buffer.append('"');
    buffer.append('#');
    // Links to the "topic:" anchor written for this topic in addAllTopics.
    buffer.append(TOPIC_PREFIX);
    buffer.append(toEncodedHtmlString(topic));
    buffer.append('"');
    buffer.append('>');
    buffer.append(toEncodedHtmlString(topic));
    buffer.append("</a>"); //$NON-NLS-1$

    addTopicDetails(dataDescription, qualityOfService, count, indent + 1);

    MicroBrokerQueryService model = getMicroBrokerQueryService();
    boolean wildcard = model.isWildcardTopic(topic);
    
    // For a wildcard topic the nested list shows the topics this agent received that match it.
    // addTopic serves the subscribed, received and published lists alike, so this happens in all
    // three.
    if (wildcard) {
      // Add a list of all topics that match the wildcard topic that this agent
      // receives
      Collection items =
          model.getReceivedTopicsMatchingWildcard(id, topic);

      String label = Messages.getString(TOPICS_MATCHING_WILDCARD_KEY);
      addMatchingTopics(items, label, indent + 1);
    }

    indent(indent);
    buffer.append("</li>");
  }

  /**
   * Helper method used to add some details about a topic to the web page.
   *
   * @param dataDescription
   *            the data description
   * @param qualityOfService
   *            the quality service required when communicating with this topic
   * @param count
   *            the topic publishing count
   * @param indent
   *            the current level of indentation
   */
  private void addTopicDetails(String dataDescription, int qualityOfService,
      long count, int indent) {
    Collection values = new ArrayList(2);

    // Output the details about the topic
    if (dataDescription != null) {
      String label = Messages.getString(DATA_DESCRIPTION_KEY);

      String encodedHtml = toEncodedHtmlString(dataDescription);

      int size = label.length() + 1 + encodedHtml.length();
      StringBuffer buffer = new StringBuffer(size);
      buffer.append(label);
      buffer.append('=');
      buffer.append(encodedHtml);

      String value = buffer.toString();
      values.add(value);
    }

    // A value of -1 means "no quality of service" and suppresses this entry. The defaults in
    // addAgentList and the null returns from the getters rely on that value.
    if (qualityOfService != -1) {
      String label = Messages.getString(QOS_KEY);

      String description = getQualityOfServiceDescription(qualityOfService);
      // The capacity covers the label, '=', a one-digit quality of service, a space, the two
      // parentheses and the description. For a 3-character label and a 13-character description
      // that is 3 + 1 + 13 + 4 = 21. It is only an initial capacity, and StringBuffer grows if the
      // text is longer.
      int size = label.length() + 1 + description.length() + 4;
      StringBuffer buffer = new StringBuffer(size);
      buffer.append(label);
      buffer.append('=');
      buffer.append(qualityOfService);
      buffer.append(' ');
      buffer.append('(');
      buffer.append(description);
      buffer.append(')');

      String value = buffer.toString();
      values.add(value);
    }

    // A count of zero is treated as "no count" and not shown, so a genuine count of zero never
    // appears on the page.
    if (count != 0) {
      String label = Messages.getString(COUNT_KEY);

      // Ten characters is a starting capacity for '=' and the digits; a count with more digits
      // simply grows the buffer.
      int size = label.length() + 10;
      StringBuffer buffer = new StringBuffer(size);
      buffer.append(label);
      buffer.append('=');
      buffer.append(count);

      String value = buffer.toString();
      values.add(value);
    }

    // When none of the three details applies, no nested list is written at all, rather than an
    // empty one.
    boolean empty = values.isEmpty();
    if (empty) {
      return;
    }

    addList(values, indent);
  }

  /**
   * Helper method used to generate an list of topics on the web page.
   */
  private void addTopicList() {
    indent(2);

    StringBuffer buffer = getBuffer();

    buffer.append("<h2>");

    String topicsLabel = Messages.getString(TOPICS_TITLE_KEY);
    buffer.append(topicsLabel);

    buffer.append("</h2>");

    MicroBrokerQueryService model = getMicroBrokerQueryService();
    Collection allTopics = model.getTopics();
    boolean empty = allTopics.isEmpty();

    // With no topics at all, the three sections and the all-topics listing are skipped and a
    // single empty-list marker is written in their place.
    if (empty) {
      addEmptyList(2);
    } else {
      // Add all the subscribed i.e. local topics
      Collection topics = model.getSubscribedTopics();
      String label = Messages.getString(SUBSCRIBED_TOPICS_KEY);
      addTopics(topics, label, 2);

      // Add all the received topics
      topics = model.getReceivedTopics();
      label = Messages.getString(RECEIVED_TOPICS_KEY);
      addTopics(topics, label, 2);

      // Add all the published topics
      topics = model.getPublishedTopics();
      label = Messages.getString(PUBLISHED_TOPICS_KEY);
      addTopics(topics, label, 2);

      // Add all the unique topics
      addAllTopics();

      indent(2);
      // This closes the "<ul>" that addAllTopics opens and leaves open, so the two methods must
      // change together. In the empty branch addAllTopics is not called, so no list is opened and
      // none is closed.
      buffer.append("</ul>");
    }
  }

  /**
   * Helper method used to generate a list of topics on the web page.
   *
   * @param id
   *            the agent id
   * @param topics
   *            the topics for this agent
   * @param dataDescriptions
   *            the data descriptions
   * @param qualitiesOfService
   *            the qualities of service required when communicating with each
   *            topic
   * @param counts the topic publishing counts
   * @param indent
   *            the current level of indentation
   */
  private void addTopicList(String id, Collection topics,
      String[] dataDescriptions, int[] qualitiesOfService, long[] counts, int indent) {
    boolean empty = topics.isEmpty();

    if (!empty) {
      indent(indent);

      StringBuffer buffer = getBuffer();
      buffer.append("<ul>");

      Iterator iterator = topics.iterator();
      int i = 0;

      while (iterator.hasNext()) {
        String topic = (String) iterator.next();

        // Entry i of each array belongs to the i-th topic the iterator returns. dataDescriptions
        // and counts may be null, but qualitiesOfService is indexed without a check, so every
        // caller must supply it with one entry per topic.
        String dataDescription =
            dataDescriptions != null ? dataDescriptions[i] : null;
        int qualityOfService = qualitiesOfService[i];
        long count = counts != null ? counts[i] : 0;

        addTopic(id, topic, dataDescription, qualityOfService, count, indent + 1);

        i++;
      }

      indent(indent);
      buffer.append("</ul>");
    } else {
      // An empty topic collection writes the empty-list marker without reading the arrays.
      addEmptyList(indent);
    }
  }

  /**
   * Helper method used to add topic publishers to the web page.
   *
   * @param topic
   *            the topic
   * @param indent
   *            the current level of indentation
   */
  private void addTopicPublishers(String topic, int indent) {
    StringBuffer buffer = getBuffer();
    // The list item sits one level out from the label and the nested agent list; addAllTopics
    // passes 6, so the item lands at level 5.
    indent(indent - 1);
    buffer.append("<li>");

    indent(indent);
    String label = Messages.getString(PUBLISHING_AGENTS_KEY);
    buffer.append(label);

    MicroBrokerQueryService model = getMicroBrokerQueryService();
    Collection agents = model.getAgentsThatPublishedTopic(topic);

    String[] dataDescriptions = getPublishedTopicDataDescriptions(agents, topic);
    int[] qualitiesOfService =
        getPublishedTopicQualitiesOfService(agents, topic);
    long[] counts =
        getPublishedTopicCounts(agents, topic);

    // The publisher detail getters above already return null for a wildcard topic. A wildcard
    // topic therefore gets the matching published topics per agent in place of details.
    Collection[] topics = null;
    boolean wildcard = model.isWildcardTopic(topic);
    if (wildcard) {
      // Get the matching topics for this wildcard topic
      topics = getPublishedTopicsMatchingWildcard(agents, topic);
    }

    addAgentList(agents, dataDescriptions, qualitiesOfService, counts, topics, indent);

    indent(indent - 1);
    buffer.append("</li>");
  }

  /**
   * Helper method used to add topic receivers to the web page.
   *
   * @param topic
   *            the topic
   * @param indent
   *            the current level of indentation
   */
  private void addTopicReceivers(String topic, int indent) {
    StringBuffer buffer = getBuffer();
    indent(indent - 1);
    buffer.append("<li>");

    indent(indent);
    String label = Messages.getString(RECEIVING_AGENTS_KEY);
    buffer.append(label);

    MicroBrokerQueryService model = getMicroBrokerQueryService();
    Collection agents = model.getAgentsThatReceivedTopic(topic);

    boolean wildcard = model.isWildcardTopic(topic);

    String[] dataDescriptions = null;
    int[] qualitiesOfService = null;
    long[] counts = null;
    Collection[] topics = null;

    // Details are fetched only for a plain topic. For a wildcard topic the arrays stay null, so
    // addAgentList shows no details and instead lists, for each agent, the received topics that
    // match the wildcard.
    if (!wildcard) {
      // Get the data description and quality of service for the received topics
      dataDescriptions = getReceivedTopicDataDescriptions(agents, topic);
      qualitiesOfService = getReceivedTopicQualitiesOfService(agents, topic);
      counts = getReceivedTopicCounts(agents, topic);
    } else {
      // Get the matching topics for this wildcard topic
      topics = getReceivedTopicsMatchingWildcard(agents, topic);
    }

    addAgentList(agents, dataDescriptions, qualitiesOfService, counts, topics, indent);

    indent(indent - 1);
    buffer.append("</li>");
  }

  /**
   * Helper method used to add a list of topics to the web page.
   *
   * @param topics
   *            the topics
   * @param label
   *            the section label
   * @param indent
   *            the current indent level
   */
  private void addTopics(Collection topics, String label, int indent) {
    StringBuffer buffer = getBuffer();

    indent(indent);
    buffer.append("<h2>");

    buffer.append(label);
    buffer.append(':');

    buffer.append("</h2>");

    // Each topic links to its "topic:" anchor in the all-topics section, using the single-spaced
    // list class.
    addAnchorList(topics, TOPIC_PREFIX, indent, SINGLE_SPACED_LIST);
  }

  /**
   * Helper method used to add topic subscribers to the web page.
   *
   * @param topic the topic
   * @param indent the current level of indentation
   */
  private void addTopicSubscribers(String topic, int indent) {
    StringBuffer buffer = getBuffer();
    indent(indent - 1);
    buffer.append("<li>");

    indent(indent);
    String label = Messages.getString(SUBSCRIBING_AGENTS_KEY);
    buffer.append(label);

    MicroBrokerQueryService model = getMicroBrokerQueryService();
    Collection agents = model.getAgentsThatSubscribedToTopic(topic);

    // Get the quality of service for these subscription topics
    int[] qualitiesOfService =
        getSubscribedTopicQualitiesOfService(agents, topic);

    // Subscriptions carry only a quality of service. Passing null descriptions and counts makes
    // addAgentList show neither.
    addAgentList(agents, null, qualitiesOfService, null, null, indent);

    indent(indent - 1);
    buffer.append("</li>");
  }

  /**
   * Helper method used to add the choices available at the top of the web page
   * except for the horizontal rule.
   */
  protected void addTopLinks() {
    // Add a vertical bar to the previous link
    StringBuffer buffer = getBuffer();
    // The bar is written first, so it separates this link from the link already in the buffer.
    buffer.append(" | "); //$NON-NLS-1$

    indent(2);
    String label = Messages.getString(BOTTOM_KEY);
    addAnchor(label, "browse#bottom"); //$NON-NLS-1$
  }

  /**
   * Helper method used to add the bar of choices at the top of the web page.
   */
  protected void addTopLinksBar() {
    boolean fileOutput = isFileOutput();
    // While a file is being written the top bar is left out entirely, separators included.
    if (fileOutput)
      return;

    super.addTopLinksBar();
  }

  /**
   * Helper method used to create a file for a given filename. If the given
   * filename does not end with the '.html' extension, a time stamped filename
   * ending in '.html' will be used instead.
   * 
   * @param filename
   *            the file name
   * 
   * @return the file
   */
  private File createFile(String filename) {
    String name;
    // endsWith is case-sensitive, so a name ending in ".HTML" is treated as having no extension
    // and gets the timestamp and ".html" appended.
    if (filename.endsWith(HTML_FILE_EXTENSION)) {
      name = filename;
    } else {
      // create a file to be saved
      name = createTimeStampedFilename(filename);
    }

    // Create the file
    File file = new File(name);

    return file;
  }

  /**
   * Helper method used to create a print stream for a given file.
   * 
   * @param file
   *            the file
   * @return the print stream associated with the given filename
   * 
   * @exception FileNotFoundException
   *                Exception thrown if the file is not found
   */
  private PrintStream createPrintStream(File file)
      throws FileNotFoundException {
    // Create an output stream on the file
    OutputStream outputStream = new FileOutputStream(file);

    // Create a print stream that writes to the output stream
    PrintStream printStream = new PrintStream(outputStream);

    return printStream;
  }

  /**
   * Returns a filename that has the current date and time appended to the
   * original filename. This file can then be saved to a unique filename.
   * 
   * @param filename
   *            the file name
   * 
   * @return the time stamped file name
   */
  private String createTimeStampedFilename(String filename) {
    StringBuffer buffer;
    String value;

    // Append the date and time to the original filename
    // in order to create a unique filename
    long timeStamp = System.currentTimeMillis();
    String date = formattedDate(timeStamp);
    String time = formattedTime(timeStamp);

    // For a four-digit year this is the exact length, e.g. for "dependency" it is 10 + 1 + 10 + 1
    // + 8 + 5 = 35.
    int size =
        filename.length() + 1 + date.length() + 1 + time.length()
            + HTML_FILE_EXTENSION.length();
    buffer = new StringBuffer(size);

    buffer.append(filename);
    buffer.append('_');
    buffer.append(date);
    buffer.append('_');
    buffer.append(time);
    buffer.append(HTML_FILE_EXTENSION);

    value = buffer.toString();

    return value;
  }

  /**
   * Helper method used to return a formatted version of the specified number of
   * milliseconds since January 1, 1970, GMT.
   * 
   * @param timeStamp
   *            the time stamp
   * 
   * @return a useful date format for the output filename <pre>
   * e.g. 2003-07-01
   * </pre>
   */
  private String formattedDate(long timeStamp) {
    StringBuffer buffer = new StringBuffer(10);

    // Calendar.getInstance() uses the default time zone, so the name shows local time, not GMT.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(timeStamp));

    // Order the date and time in decreasing precision
    int year = calendar.get(Calendar.YEAR);
    buffer.append(year);
    buffer.append(DATE_DELIMITER);

    // Calendar.MONTH is zero-based, hence the +1. Month and day are padded to two digits, e.g.
    // month 3 and day 7 give "-03-07", so with a four-digit year the date is always ten
    // characters.
    int month = calendar.get(Calendar.MONTH) + 1;
    if (month < 10) {
      buffer.append(ZERO_PADDING);
    }
    buffer.append(month);
    buffer.append(DATE_DELIMITER);

    int day = calendar.get(Calendar.DAY_OF_MONTH);
    if (day < 10) {
      buffer.append(ZERO_PADDING);
    }
    buffer.append(day);

    String value = buffer.toString();

    return value;
  }

  /**
   * Helper method used to return a formatted version of the specified number of
   * milliseconds since January 1, 1970, GMT.
   * 
   * @param timeStamp the time stamp
   * 
   * @return a useful time format for the output filename <pre>
   * e.g. 12-00-00
   * </pre>
   */
  private String formattedTime(long timeStamp) {
    Calendar calendar = Calendar.getInstance();
    Date date = new Date(timeStamp);
    calendar.setTime(date);

    StringBuffer buffer = new StringBuffer(8);

    // Order the date and time in decreasing precision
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

    String value = buffer.toString();

    return value;
  }

  /**
   * Returns a generated string that represents the microbroker dependency
   * relationships in an HTML format.
   *
   * @param filename the name of the output file
   * @return the generated HTML string
   * @exception IOException Exception thrown if an I/O error occurs generating
   *                the file.
   */
  public String generateFile(String filename) throws IOException {
    // File output is on only while generate() runs. During that time addTopLinksBar and
    // addBottomLinksBar leave out their bars, so the saved copy has none. It is switched off again
    // before the file is created, so later pages rendered for the browser get the bars back.
    setFileOutput(true);
    String text = generate();
    setFileOutput(false);

    // A name ending in ".html" is used as given. Any other name gets a timestamp and the extension
    // appended, e.g. "dependency" becomes "dependency_YYYY-MM-DD_HH-MM-SS.html". A relative name
    // resolves against the process working directory.
    File file = createFile(filename);

    // FileOutputStream creates the file or truncates an existing one. Two saves with the same
    // name, or two timestamped saves within the same second, therefore write to one file, and the
    // later one wins.
    PrintStream stream = createPrintStream(file);

    // The stream is closed in finally, so the file handle is released even if writing fails. The
    // file receives the same text this method returns, followed by the line separator that println
    // adds. PrintStream keeps its write errors to itself, so they are asked for and thrown.
    try {
      stream.println(text);
      if (stream.checkError()) {
        throw new IOException(file.getPath());
      }
    } finally {
      stream.close();
    }

    return text;
  }

  /**
   * Helper method that returns the microbroker query service.
   *
   * @return the microbroker query service
   */
  private MicroBrokerQueryService getMicroBrokerQueryService() {
    Object model = getModel();
    MicroBrokerQueryService service = (MicroBrokerQueryService) model;

    return service;
  }

  /**
   * Helper method used to return the published topic counts for a given topic
   * and series of agents, or null if the topic is a wildcard topic.
   *
   * @param agents the agents
   * @param topic the topic
   * @return the published topic counts for the given topic
   */
  private long[] getPublishedTopicCounts(Collection agents, String topic) {
    // Returns null for a wildcard topic, which addAgentList reads as "no counts for any agent".
    long[] counts = null;

    MicroBrokerQueryService model = getMicroBrokerQueryService();
    boolean wildcard = model.isWildcardTopic(topic);

    if (!wildcard) {
      // The array is sized from agents.size() before iterating, so the collection must not change
      // while this runs.
      int size = agents.size();
      counts = new long[size];

      Iterator iterator = agents.iterator();
      int i = 0;

      while (iterator.hasNext()) {
        String id = (String) iterator.next();

        long count = model.getPublishedTopicCount(id, topic);
        counts[i] = count;

        i++;
      }
    }

    return counts;
  }

  /**
   * Helper method used to return the published topic counts for a given agent
   * and a set of topics.
   *
   * @param id the agent id
   * @param topics the topics
   * @return the published topic counts for the given agent
   */
  private long[] getPublishedTopicCounts(String id, Collection topics) {
    MicroBrokerQueryService model = getMicroBrokerQueryService();

    int size = topics.size();
    long[] counts = new long[size];

    int i = 0;
    Iterator iterator = topics.iterator();

    while (iterator.hasNext()) {
      String topic = (String) iterator.next();
      
      long count = model.getPublishedTopicCount(id, topic);
      counts[i] = count;

      i++;
    }

    return counts;
  }

  /**
   * Helper method used to return the published topic data descriptions for a
   * given topic and series of agents, or null if the topic is a wildcard
   * topic.
   *
   * @param agentIds the agent ids
   * @param topic the topic
   * @return the data description for the given agents
   */
  private String[] getPublishedTopicDataDescriptions(Collection agentIds, String topic) {
    String[] dataDescriptions = null;

    MicroBrokerQueryService model = getMicroBrokerQueryService();
    boolean wildcard = model.isWildcardTopic(topic);

    if (!wildcard) {
      int size = agentIds.size();
      dataDescriptions = new String[size];

      Iterator iterator = agentIds.iterator();
      int i = 0;

      while (iterator.hasNext()) {
        String id = (String) iterator.next();

        String dataDescription =
            model.getPublishedTopicDataDescription(id, topic);
        dataDescriptions[i] = dataDescription;

        i++;
      }
    }

    return dataDescriptions;
  }

  /**
   * Helper method used to return the published topic data descriptions for a
   * given agent and a set of topics.
   *
   * @param id the agent id
   * @param topics the topics
   * @return the data descriptions for the given agent
   */
  private String[] getPublishedTopicDataDescriptions(String id, Collection topics) {
    MicroBrokerQueryService model = getMicroBrokerQueryService();

    int size = topics.size();
    String[] dataDescriptions = new String[size];

    int i = 0;
    Iterator iterator = topics.iterator();

    while (iterator.hasNext()) {
      String topic = (String) iterator.next();
      
      String dataDescription =
          model.getPublishedTopicDataDescription(id, topic);
      dataDescriptions[i] = dataDescription;

      i++;
    }

    return dataDescriptions;
  }

  /**
   * Helper method used to return the published topic qualities of service for
   * a given topic and series of agents, or null if the topic is a wildcard
   * topic.
   *
   * @param agentIds the agent ids
   * @param topic the topic
   * @return the quality of service for the given topic
   */
  private int[] getPublishedTopicQualitiesOfService(Collection agentIds, String topic) {
    int[] qualitiesOfService = null;

    MicroBrokerQueryService model = getMicroBrokerQueryService();
    boolean wildcard = model.isWildcardTopic(topic);

    if (!wildcard) {
      int size = agentIds.size();
      qualitiesOfService = new int[size];

      Iterator iterator = agentIds.iterator();
      int i = 0;

      while (iterator.hasNext()) {
        String id = (String) iterator.next();

        int qualityOfService = model.getPublishedTopicQualityOfService(id, topic);
        qualitiesOfService[i] = qualityOfService;

        i++;
      }
    }

    return qualitiesOfService;
  }

  /**
   * Helper method used to return the published topic qualities of service for
   * a given agent and a set of topics.
   *
   * @param id the agent id
   * @param topics the topics
   * @return the quality of service for the given agent
   */
  private int[] getPublishedTopicQualitiesOfService(String id, Collection topics) {
    MicroBrokerQueryService model = getMicroBrokerQueryService();

    int size = topics.size();
    int[] qualitiesOfService = new int[size];

    int i = 0;
    Iterator iterator = topics.iterator();

    while (iterator.hasNext()) {
      String topic = (String) iterator.next();
      
      int qualityOfService = model.getPublishedTopicQualityOfService(id, topic);
      qualitiesOfService[i] = qualityOfService;

      i++;
    }

    return qualitiesOfService;
  }

  /**
   * Helper method used to return the published topics that match a wildcard
   * topic published by a series of agents.
   *
   * @param agentIds the agent ids
   * @param topic the wildcard topic
   * @return the matching topics
   */
  private Collection[] getPublishedTopicsMatchingWildcard(Collection agentIds,
      String topic) {
    MicroBrokerQueryService model = getMicroBrokerQueryService();

    int size = agentIds.size();
    // result[i] belongs to the i-th agent the iterator returns, matching the order addAgentList
    // uses when it reads the array.
    Collection[] result = new ArrayList[size];

    Iterator iterator = agentIds.iterator();
    int i = 0;

    // Repeat for each agent...
    while (iterator.hasNext()) {
      String id = (String) iterator.next();
      Collection topics = model.getPublishedTopicsMatchingWildcard(id, topic);

      result[i] = topics;
      i++;
    }

    return result;
  }

  /**
   * Helper method used to return the human readable description of a quality of
   * service.
   *
   * @param qualityOfService the quality of service
   * @return the quality of service as a human readable string
   */
  private String getQualityOfServiceDescription(int qualityOfService) {
    String description = null;

    // Only 0, 1 and 2 have descriptions; any other value leaves the result null. The descriptions
    // come from static fields, which are read from Messages once, when the class is initialized.
    switch (qualityOfService) {
    case 0:
      description = QOS_AT_MOST_ONCE;
      break;

    case 1:
      description = QOS_AT_LEAST_ONCE;
      break;

    case 2:
      description = QOS_ONLY_ONCE;
      break;
    }

    return description;
  }

  /**
   * Helper method used to return the received topic counts for a given topic
   * and series of agents.
   *
   * @param agentIds the agent ids
   * @param topic the topic
   * @return the received topic counts for the given agents
   */
  private long[] getReceivedTopicCounts(Collection agentIds, String topic) {
    // Unlike the other per-topic getters, this one does not check for a wildcard topic. Its only
    // caller, addTopicReceivers, calls it for plain topics only.
    MicroBrokerQueryService model = getMicroBrokerQueryService();

    int size = agentIds.size();
    long[] counts = new long[size];

    Iterator iterator = agentIds.iterator();
    int i = 0;
    
    while (iterator.hasNext()) {
      String id = (String) iterator.next();

      long count =
          model.getReceivedTopicCount(id, topic);
      counts[i] = count;

      i++;
    }

    return counts;
  }

  /**
   * Helper method used to return the received topic counts for a given agent
   * and a set of topics.
   *
   * @param id the agent id
   * @param topics the topics
   * @return the received topic counts for the given agent
   */
  private long[] getReceivedTopicCounts(String id, Collection topics) {
    MicroBrokerQueryService model = getMicroBrokerQueryService();

    int size = topics.size();
    long[] counts = new long[size];

    int i = 0;
    Iterator iterator = topics.iterator();

    while (iterator.hasNext()) {
      String topic = (String) iterator.next();
      
      long count =
          model.getReceivedTopicCount(id, topic);
      counts[i] = count;

      i++;
    }

    return counts;
  }

  /**
   * Helper method used to return the received topic data descriptions for a
   * given topic and series of agents, or null if the topic is a wildcard
   * topic.
   *
   * @param agents the agent ids
   * @param topic the topic
   * @return the data descriptions for the given agents
   */
  private String[] getReceivedTopicDataDescriptions(Collection agents, String topic) {
    String[] dataDescriptions = null;

    MicroBrokerQueryService model = getMicroBrokerQueryService();
    boolean wildcard = model.isWildcardTopic(topic);

    if (!wildcard) {
      int size = agents.size();
      dataDescriptions = new String[size];

      int i = 0;
      Iterator iterator = agents.iterator();

      while (iterator.hasNext()) {
        String id = (String) iterator.next();

        String dataDescription =
            model.getReceivedTopicDataDescription(id, topic);
        dataDescriptions[i] = dataDescription;

        i++;
      }
    }

    return dataDescriptions;
  }

  /**
   * Helper method used to return the received topic data descriptions for a
   * given agent and a set of topics.
   *
   * @param id the agent id
   * @param topics the topics
   * @return the data descriptions for the given agent
   */
  private String[] getReceivedTopicDataDescriptions(String id, Collection topics) {
    MicroBrokerQueryService model = getMicroBrokerQueryService();

    int size = topics.size();
    String[] dataDescriptions = new String[size];

    int i = 0;
    Iterator iterator = topics.iterator();

    while (iterator.hasNext()) {
      String topic = (String) iterator.next();
      
      String dataDescription =
          model.getReceivedTopicDataDescription(id, topic);
      dataDescriptions[i] = dataDescription;

      i++;
    }

    return dataDescriptions;
  }

  /**
   * Helper method used to return the received topic qualities of service for
   * a given topic and series of agents, or null if the topic is a wildcard
   * topic.
   *
   * @param agents the agent ids
   * @param topic the topic
   * @return the qualities of service for the given agents
   */
  private int[] getReceivedTopicQualitiesOfService(Collection agents, String topic) {
    int[] qualitiesOfService = null;

    MicroBrokerQueryService model = getMicroBrokerQueryService();
    boolean wildcard = model.isWildcardTopic(topic);

    if (!wildcard) {
      int size = agents.size();
      qualitiesOfService = new int[size];

      int i = 0;
      Iterator iterator = agents.iterator();

      while (iterator.hasNext()) {
        String id = (String) iterator.next();

        int qualityOfService =
            model.getReceivedTopicQualityOfService(id, topic);
        qualitiesOfService[i] = qualityOfService;

        i++;
      }
    }

    return qualitiesOfService;
  }

  /**
   * Helper method used to return the received topic qualities of service for
   * a given agent and a set of topics.
   *
   * @param id the agent id
   * @param topics the topics
   * @return the qualities of service for the given agent
   */
  private int[] getReceivedTopicQualitiesOfService(String id, Collection topics) {
    MicroBrokerQueryService model = getMicroBrokerQueryService();

    int size = topics.size();
    int[] qualitiesOfService = new int[size];

    int i = 0;
    Iterator iterator = topics.iterator();

    while (iterator.hasNext()) {
      String topic = (String) iterator.next();

      int qualityOfService =
          model.getReceivedTopicQualityOfService(id, topic);
      qualitiesOfService[i] = qualityOfService;

      i++;
    }

    return qualitiesOfService;
  }

  /**
   * Helper method used to return the received topics that match a wildcard
   * topic received by a series of agents.
   *
   * @param agentIds the agent ids
   * @param topic the wildcard topic
   * @return the matching topics
   */
  private Collection[] getReceivedTopicsMatchingWildcard(Collection agentIds,
      String topic) {
    MicroBrokerQueryService model = getMicroBrokerQueryService();

    int size = agentIds.size();
    Collection[] result = new ArrayList[size];

    int i = 0;
    Iterator iterator = agentIds.iterator();

    // Repeat for each agent...
    while (iterator.hasNext()) {
      String id = (String) iterator.next();

      Collection topics =
          model.getReceivedTopicsMatchingWildcard(id, topic);
      result[i] = topics;

      i++;
    }

    return result;
  }

  /**
   * Helper method used to return the quality of service for a series of agents
   * subscribing to a topic.
   *
   * @param agentIds the agent ids
   * @param topic the topic
   * @return the quality of service for the given subscriptions
   */
  private int[] getSubscribedTopicQualitiesOfService(Collection agentIds,
      String topic) {
    MicroBrokerQueryService model = getMicroBrokerQueryService();

    int size = agentIds.size();
    int[] qualitiesOfService = new int[size];

    int i = 0;
    Iterator iterator = agentIds.iterator();

    while (iterator.hasNext()) {
      String id = (String) iterator.next();

      int qualityOfService =
          model.getSubscribedTopicQualityOfService(id, topic);
      qualitiesOfService[i] = qualityOfService;

      i++;
    }

    return qualitiesOfService;
  }

  /**
   * Helper method used to return the quality of service for an agent and a
   * series of topics that it subscribes to.
   *
   * @param id the agent id
   * @param topics the topics
   * @return the quality of service for the given subscriptions
   */
  private int[] getSubscribedTopicQualitiesOfService(String id, Collection topics) {
    MicroBrokerQueryService model = getMicroBrokerQueryService();

    int size = topics.size();
    int[] qualitiesOfService = new int[size];

    int i = 0;
    Iterator iterator = topics.iterator();

    while (iterator.hasNext()) {
      String topic = (String) iterator.next();

      int qualityOfService =
          model.getSubscribedTopicQualityOfService(id, topic);
      qualitiesOfService[i] = qualityOfService;

      i++;
    }

    return qualitiesOfService;
  }

  /**
   * Returns a boolean indicating that this dependency page is being written to
   * a file.
   * 
   * @return true if the page is being written to a file
   */
  private boolean isFileOutput() {
    return fileOutput;
  }

  /**
   * Sets whether this dependency page is being written to a file.
   * 
   * @param fileOutput
   *            true if the page is being written to a file
   */
  private void setFileOutput(boolean fileOutput) {
    this.fileOutput = fileOutput;
  }

  /**
   * Helper method used to encode the specified value such as to make it safe to
   * include within HTML. Conceptually, the input value is scanned character by
   * character, and any character that is an HTML special character (such as <
   * or >) is converted into the corresponding HTML entity (such as &lt; or
   * &gt;). All other characters are appended to a result string, which is
   * returned by the method.
   * 
   * @param value the value that is to be encoded
   * @return the encoded string
   */
  private String toEncodedHtmlString(String value) {
    int length = value.length();
    // Four characters per input character is only a starting capacity: "&quot;" turns one
    // character into six, so the buffer may still grow. value must not be null, since length() is
    // called on it.
    StringBuffer buffer = new StringBuffer(4 * length);

    for (int i = 0; i < length; i++) {
      char ch = value.charAt(i);
      if (ch == '<') {
        buffer.append("&lt;");
      } else if (ch == '>') {
        buffer.append("&gt;");
      } else if (ch == '&') {
        buffer.append("&amp;");
      } else if (ch == '"') {
        buffer.append("&quot;");
      } else if (ch == '\'') {
        buffer.append("&#39;");
      } else {
        buffer.append(ch);
      }
    }

    String result = buffer.toString();
    return result;
  }
}
