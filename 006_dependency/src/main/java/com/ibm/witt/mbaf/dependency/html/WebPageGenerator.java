/*
 * Builds an HTML page as text in a single StringBuffer that every helper method appends to.
 * generate() calls the steps in a fixed order: header, top links bar, the subclass's abstract
 * addBody, bottom links bar, then footer. It finally drains the buffer into the returned string.
 * generate(Throwable) builds an error page instead, combining buffered markup with an escaped
 * stack trace in a PrintWriter over a byte stream. Both generate methods lock on the instance
 * because the buffer is shared state, and draining clears it so the next page starts empty.
 * Subclasses read the object given at construction through getModel.
 */
package com.ibm.witt.mbaf.dependency.html;

import com.ibm.witt.mbaf.dependency.nls.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;

public abstract class WebPageGenerator {
	/**
	 * Keys passed to Messages.getString to fetch the localized text used in the page.
	 */
	private static final String AN_EXCEPTION_WAS_THROWN_KEY = "WebPageGenerator.AnExceptionWasThrown"; //$NON-NLS-1$

	private static final String BACK_KEY = "WebPageGenerator.Back"; //$NON-NLS-1$

	private static final String COPYRIGHT_NOTICE_LINE1_KEY = "WebPageGenerator.CopyrightNoticeLine1"; //$NON-NLS-1$

	private static final String COPYRIGHT_NOTICE_LINE2_KEY = "WebPageGenerator.CopyrightNoticeLine2"; //$NON-NLS-1$

	private static final String COPYRIGHT_NOTICE_LINE3_KEY = "WebPageGenerator.CopyrightNoticeLine3"; //$NON-NLS-1$

	private static final String COPYRIGHT_NOTICE_LINE4_KEY = "WebPageGenerator.CopyrightNoticeLine4"; //$NON-NLS-1$

	private static final String GENERATED_BY_BUNDLE_KEY = "WebPageGenerator.GeneratedByBundle"; //$NON-NLS-1$

	private static final String NONE_KEY = "WebPageGenerator.None"; //$NON-NLS-1$

	private static final String TITLE_KEY = "WebPageGenerator.Title"; //$NON-NLS-1$

	/**
	 * Names of the named anchors written at the start of the body and in the footer, so pages can
	 * link to "#top" or "#bottom".
	 */
	protected static final String TOP_ANCHOR = "top"; //$NON-NLS-1$

	protected static final String BOTTOM_ANCHOR = "bottom"; //$NON-NLS-1$

	/**
	 * Holds the page being built; getBufferValue returns its contents and empties it.
	 */
	private StringBuffer buffer;

	/**
	 * Only exposed to subclasses through getModel; the no-argument constructor leaves it null.
	 */
	private Object model;

	protected WebPageGenerator() {
		this(null);
	}

	protected WebPageGenerator(Object model) {
		super();

		// Initialize the members of this class asap.
		setModel(model);
		// 5000 is only the starting capacity; StringBuffer grows as text is appended.
		setBuffer(new StringBuffer(5000));
	}

	protected final void addAnchor(String label, String action) {
		// Null arrays make the four-argument overload skip its parameter loop, so only the action
		// is put in the link.
		String[] parameters = null;
		String[] values = null;
		addAnchor(label, action, parameters, values);
	}

	protected final void addAnchor(String label, String action,
			String parameter, String value) {
		String[] parameters = { parameter };
		String[] values = { value };
		addAnchor(label, action, parameters, values);
	}

	protected final void addAnchor(String label, String action,
			String parameter1, String value1, String parameter2,
			String value2) {
		String[] parameters = { parameter1, parameter2 };
		String[] values = { value1, value2 };
		addAnchor(label, action, parameters, values);
	}

	/**
	 * Writes a link to "/mbdep". For example, label "Back", action "browse", parameters {"id"} and
	 * values {"7"} give <a href="/mbdep?action=browse&id=7">Back</a>. Labels and values are
	 * appended as given, without escaping.
	 */
	protected final void addAnchor(String label, String action,
			String[] parameters, String[] values) {
		StringBuffer buffer = getBuffer();
		buffer.append("<a"); //$NON-NLS-1$
		buffer.append(" href="); //$NON-NLS-1$
		buffer.append(HtmlConstants.QUOTE_CHAR);
		buffer.append("/mbdep"); //$NON-NLS-1$
		if (action != null) {
			buffer.append('?');
			buffer.append("action"); //$NON-NLS-1$
			buffer.append('=');
			buffer.append(action);
		}
		if (parameters != null) {
			int size = parameters.length;
			for (int i = 0; i < size; i++) {
				String parameter = parameters[i];
				// values is read with the same index, so it must be at least as long as
				// parameters, or an ArrayIndexOutOfBoundsException is thrown.
				String value = values[i];
				buffer.append('&');
				buffer.append(parameter);
				buffer.append('=');
				buffer.append(value);
			}
		}
		buffer.append(HtmlConstants.QUOTE_CHAR);
		buffer.append(HtmlConstants.CLOSE_CHAR);
		buffer.append(label);
		buffer.append(HtmlConstants.ANCHOR_END_TAG);
	}

	/**
	 * Each item links to an in-page fragment, "#" followed by the prefix and the item's text.
	 */
	protected final void addAnchorList(Collection list, String prefix, int indent) {
		addAnchorList(list, prefix, indent, null);
	}

	protected final void addAnchorList(Collection list, String prefix,
			int indent, String listClass) {
		addList(list, indent, listClass, true, prefix);
	}

	protected abstract void addBody() throws IOException;

	protected void addBottomLinks() {
		// Do nothing
	}

	/**
	 * Appears only when isLinksBarVisible is true. It writes a rule, then the shared links, then
	 * the page-specific bottom links.
	 */
	protected void addBottomLinksBar() {
		boolean addLinks = isLinksBarVisible();
		if (addLinks == false)
			return;

		addHorizontalRule();
		addCommonLinks();
		addBottomLinks();
	}

	/**
	 * Each break starts on a new line at the given indent level.
	 */
	protected final void addBreak(int indent) {
		indent(indent);

		StringBuffer buffer = getBuffer();
		buffer.append(HtmlConstants.BREAK_TAG);
	}

	protected final void addBreak(int indent, int number) {
		for (int i = 0; i < number; i++) {
			addBreak(indent);
		}
	}

	protected void addCommonLinks() {
		// Hook to allow arbitrary common links
	}

	protected final void addCopyrightNoticeComment() {
		StringBuffer buffer = getBuffer();
		buffer.append(HtmlConstants.COMMENT_BEGIN_TAG);
		buffer.append(HtmlConstants.NEWLINE);
		addCopyrightNotice();
		buffer.append(HtmlConstants.NEWLINE);
		buffer.append(HtmlConstants.COMMENT_END_TAG);
		buffer.append(HtmlConstants.NEWLINE);
		buffer.append(HtmlConstants.NEWLINE);
	}

	/**
	 * Joins four localized lines with line separators. There is no separator after the last line,
	 * so each caller adds its own.
	 */
	protected final void addCopyrightNotice() {
		StringBuffer buffer = getBuffer();

		String line1 = Messages.getString(COPYRIGHT_NOTICE_LINE1_KEY);
		buffer.append(line1);
		buffer.append(HtmlConstants.NEWLINE);

		String line2 = Messages.getString(COPYRIGHT_NOTICE_LINE2_KEY);
		buffer.append(line2);
		buffer.append(HtmlConstants.NEWLINE);

		String line3 = Messages.getString(COPYRIGHT_NOTICE_LINE3_KEY);
		buffer.append(line3);
		buffer.append(HtmlConstants.NEWLINE);

		String line4 = Messages.getString(COPYRIGHT_NOTICE_LINE4_KEY);
		buffer.append(line4);
	}

	/**
	 * Overridable. indent(3) and indent(4) put each selector and property on its own line. The
	 * "ul.single li" rule overrides the li padding and weight for lists created with listClass
	 * "single".
	 */
	protected void addCssSelectors() {
		indent(3);
		StringBuffer buffer = getBuffer();
		buffer.append("body {"); //$NON-NLS-1$
		indent(4);
		buffer.append("background-color: "); //$NON-NLS-1$
		buffer.append("AliceBlue"); //$NON-NLS-1$
		indent(3);
		buffer.append('}');

		indent(3);
		buffer.append("li {"); //$NON-NLS-1$
		indent(4);
		buffer.append("padding-bottom: "); //$NON-NLS-1$
		buffer.append("12px"); //$NON-NLS-1$
		buffer.append(';');
		indent(4);
		buffer.append("font-weight: "); //$NON-NLS-1$
		buffer.append("bold"); //$NON-NLS-1$
		indent(3);
		buffer.append('}');

		indent(3);
		buffer.append("ul.single li {"); //$NON-NLS-1$
		indent(4);
		buffer.append("padding-bottom: "); //$NON-NLS-1$
		buffer.append("3px"); //$NON-NLS-1$
		buffer.append(';');
		indent(4);
		buffer.append("font-weight: "); //$NON-NLS-1$
		buffer.append("normal"); //$NON-NLS-1$
		indent(3);
		buffer.append('}');

		indent(3);
		buffer.append("code {"); //$NON-NLS-1$
		indent(4);
		buffer.append("white-space: nowrap"); //$NON-NLS-1$
		indent(3);
		buffer.append('}');

		indent(3);
		buffer.append("th {"); //$NON-NLS-1$
		indent(4);
		buffer.append("background-color: silver;"); //$NON-NLS-1$
		indent(4);
		buffer.append("text-align: center"); //$NON-NLS-1$
		indent(3);
		buffer.append('}');
	}

	/**
	 * Wraps the selectors from addCssSelectors in a style element; addHeader calls this inside the
	 * head.
	 */
	private void addCssStyle() {
		indent(2);
		StringBuffer buffer = getBuffer();
		buffer.append("<style "); //$NON-NLS-1$
		buffer.append("type="); //$NON-NLS-1$
		buffer.append(HtmlConstants.QUOTE_CHAR);
		buffer.append("text/css"); //$NON-NLS-1$
		buffer.append(HtmlConstants.QUOTE_CHAR);
		buffer.append(HtmlConstants.CLOSE_CHAR);

		addCssSelectors();
		indent(2);
		buffer.append(HtmlConstants.STYLE_END_TAG);
	}

	private void addDocType() {
		StringBuffer buffer = getBuffer();
		buffer.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">"); //$NON-NLS-1$
		buffer.append(HtmlConstants.NEWLINE);
	}

	/**
	 * Placeholder list with a single italic item holding the localized NONE_KEY text.
	 */
	protected final void addEmptyList(int indent) {
		indent(indent);
		StringBuffer buffer = getBuffer();
		buffer.append("<ul>"); //$NON-NLS-1$
		indent(indent + 1);
		buffer.append("<li>"); //$NON-NLS-1$
		indent(indent + 2);
		buffer.append("<i>"); //$NON-NLS-1$
		indent(indent + 3);

		String none = Messages.getString(NONE_KEY);
		buffer.append(none);
		indent(indent + 2);
		buffer.append("</i>"); //$NON-NLS-1$
		indent(indent + 1);
		buffer.append("</li>"); //$NON-NLS-1$
		indent(indent);
		buffer.append("</ul>"); //$NON-NLS-1$
	}

	protected final void addFooter() {
		StringBuffer buffer = getBuffer();
		indent(2);
		buffer.append("<b>"); //$NON-NLS-1$

		String generatedBy = Messages.getString(GENERATED_BY_BUNDLE_KEY);
		buffer.append(generatedBy);
		buffer.append("</b>"); //$NON-NLS-1$
		indent(2);
		buffer.append("<i>"); //$NON-NLS-1$
		indent(3);
		buffer.append("<pre>"); //$NON-NLS-1$
		buffer.append(HtmlConstants.NEWLINE);
		addCopyrightNotice();
		indent(3);
		buffer.append("</pre>"); //$NON-NLS-1$
		indent(2);
		buffer.append("</i>"); //$NON-NLS-1$
		indent(2);
		addNamedAnchor(BOTTOM_ANCHOR);
		indent();
		buffer.append("</body>"); //$NON-NLS-1$
		buffer.append(HtmlConstants.NEWLINE);
		buffer.append(HtmlConstants.HTML_END_TAG);
	}

	protected final void addHeader() {
		addDocType();
		addCopyrightNoticeComment();
		StringBuffer buffer = getBuffer();
		buffer.append(HtmlConstants.HTML_BEGIN_TAG);
		indent();
		buffer.append(HtmlConstants.HEAD_BEGIN_TAG);
		addCssStyle();
		indent(2);
		buffer.append(HtmlConstants.TITLE_BEGIN_TAG);

		String title = getTitle();
		buffer.append(title);
		buffer.append(HtmlConstants.TITLE_END_TAG);
		indent();
		buffer.append(HtmlConstants.HEAD_END_TAG);
		indent();
		buffer.append(HtmlConstants.BODY_BEGIN_TAG);
		indent(2);
		addNamedAnchor(TOP_ANCHOR);
		indent(2);
		buffer.append(HtmlConstants.H2_FONT_BEGIN_TAG);
		buffer.append(title);
		buffer.append(HtmlConstants.H2_FONT_END_TAG);
	}

	protected void addHorizontalRule() {
		indent(2);
		StringBuffer buffer = getBuffer();
		buffer.append(HtmlConstants.HORIZONTAL_RULE);
	}

	protected final void addList(Collection list, int indent) {
		addList(list, indent, null, false, null);
	}

	protected final void addList(Collection list, int indent, String listClass) {
		addList(list, indent, listClass, false, null);
	}

	/**
	 * An empty collection produces the "none" placeholder, and listClass is ignored. Each item is
	 * written by its toString. With anchors, prefix "pkg_" and item "Foo" give <a
	 * href="#pkg_Foo">Foo</a>.
	 */
	private final void addList(Collection list, int indent, String listClass,
			boolean addAnchors, String prefix) {
		// list must not be null; isEmpty is called on it directly.
		boolean isEmpty = list.isEmpty();
		if (isEmpty == false) {
			indent(indent);
			StringBuffer buffer = getBuffer();

			// If a listClass was specified, set the class, otherwise just
			// open the ul.
			if (listClass == null) {
				buffer.append(HtmlConstants.UNORDERED_LIST_BEGIN_TAG);
			} else {
				buffer.append(HtmlConstants.UNORDERED_LIST_OPEN_TAG);
				buffer.append(HtmlConstants.CLASS_ATTRIBUTE);
				buffer.append('=');
				buffer.append(HtmlConstants.QUOTE_CHAR);
				buffer.append(listClass);
				buffer.append(HtmlConstants.QUOTE_CHAR);
				buffer.append(HtmlConstants.CLOSE_CHAR);
			}

			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				Object item = iterator.next();

				indent(indent + 1);
				buffer.append(HtmlConstants.LIST_ITEM_BEGIN_TAG);

				indent(indent + 2);
				// If addAnchors was false, simply add the item. Otherwise,
				// create an anchor.
				if (addAnchors) {
					buffer.append(HtmlConstants.ANCHOR_OPEN_TAG);
					buffer.append(HtmlConstants.HREF_ATTRIBUTE);
					buffer.append('=');
					buffer.append(HtmlConstants.QUOTE_CHAR);
					buffer.append(HtmlConstants.POUND_CHAR);
					if (prefix != null) {
						buffer.append(prefix);
					}
					buffer.append(item);
					buffer.append(HtmlConstants.QUOTE_CHAR);
					buffer.append(HtmlConstants.CLOSE_CHAR);
				}

				buffer.append(item);
				if (addAnchors) {
					buffer.append(HtmlConstants.ANCHOR_END_TAG);
				}
				indent(indent + 1);
				buffer.append(HtmlConstants.LIST_ITEM_END_TAG);
			}
			indent(indent);
			buffer.append(HtmlConstants.UNORDERED_LIST_END_TAG);
		} else {
			addEmptyList(indent);
		}
	}

	protected final void addNamedAnchor(String name) {
		StringBuffer buffer = getBuffer();
		buffer.append(HtmlConstants.ANCHOR_OPEN_TAG);
		buffer.append(HtmlConstants.NAME_ATTRIBUTE);
		buffer.append('=');
		buffer.append(HtmlConstants.QUOTE_CHAR);
		buffer.append(name);
		buffer.append(HtmlConstants.QUOTE_CHAR);
		buffer.append(HtmlConstants.CLOSE_CHAR);
	}

	protected void addTopLinks() {
		// Do nothing
	}

	/**
	 * Controlled by the same isLinksBarVisible check as the bottom bar, so one override hides both
	 * bars.
	 */
	protected void addTopLinksBar() {
		boolean addLinks = isLinksBarVisible();
		if (addLinks == false)
			return;

		addHorizontalRule();
		addCommonLinks();
		addTopLinks();
	}

	// Escapes the characters that would otherwise be taken as markup.
	private static String escapeHtml(String text) {
		String result = text.replace("&", "&amp;"); //$NON-NLS-1$ //$NON-NLS-2$
		result = result.replace("<", HtmlConstants.LESS_THAN); //$NON-NLS-1$
		result = result.replace(">", HtmlConstants.GREATER_THAN); //$NON-NLS-1$
		return result;
	}

	/**
	 * Holding the lock keeps two callers from mixing their output in the shared buffer.
	 * getBufferValue clears the buffer after reading it.
	 */
	public final String generate() throws IOException {
		String value;
		synchronized (this) {
			addHeader();
			addTopLinksBar();
			addHorizontalRule();
			addBreak(2);
			addBody();
			addBottomLinksBar();
			addHorizontalRule();
			addBreak(2);
			addFooter();
			value = getBufferValue();
		}
		return value;
	}

	/**
	 * Markup up to the opening pre tag is drained from the buffer into the writer, then the
	 * escaped stack trace is written. The rest of the page is then built in the emptied buffer and
	 * written last.
	 */
	public String generate(Throwable t) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream(500);
		PrintWriter writer = new PrintWriter(stream);
		String value;
		synchronized (this) {
			addHeader();
			indent(2);
			buffer.append(HtmlConstants.HORIZONTAL_RULE);

			indent(2);
			String back = Messages.getString(BACK_KEY);
			addAnchor(back, "browse"); //$NON-NLS-1$

			indent(2);
			buffer.append(HtmlConstants.HORIZONTAL_RULE);

			indent(2);
			buffer.append(HtmlConstants.H3_FONT_BEGIN_TAG);

			String anExceptionWasThrown = Messages
					.getString(AN_EXCEPTION_WAS_THROWN_KEY);
			buffer.append(anExceptionWasThrown);
			buffer.append(HtmlConstants.H3_FONT_END_TAG);

			indent(2);
			buffer.append("<font"); //$NON-NLS-1$
			buffer.append(" color=\"red\""); //$NON-NLS-1$
			buffer.append(HtmlConstants.CLOSE_CHAR);

			indent(2);
			buffer.append(HtmlConstants.PREFORMATTED_BEGIN_TAG);
			value = getBufferValue();
			writer.print(value);
			StringWriter trace = new StringWriter();
			PrintWriter traceWriter = new PrintWriter(trace);
			// The trace is captured as a string so it can be escaped; markup characters in
			// exception messages would otherwise be taken as HTML.
			t.printStackTrace(traceWriter);
			traceWriter.flush();
			writer.print(escapeHtml(trace.toString()));
			buffer.setLength(0);

			indent(2);
			buffer.append(HtmlConstants.PREFORMATTED_END_TAG);
			indent(2);
			buffer.append(HtmlConstants.FONT_END_TAG);
			indent(2);
			buffer.append(HtmlConstants.HORIZONTAL_RULE);
			indent(2);
			addAnchor(back, "browse"); //$NON-NLS-1$
			indent(2);
			buffer.append(HtmlConstants.HORIZONTAL_RULE);
			addFooter();
			value = getBufferValue();
		}
		// This happens outside the lock because writer and stream are local to this call.
		writer.print(value);
		writer.flush();
		writer.close();

		// Decoded with the platform default charset, the same one PrintWriter used when it encoded
		// into the stream.
		String result = stream.toString();
		return result;
	}

	protected final StringBuffer getBuffer() {
		return buffer;
	}

	/**
	 * Reading and clearing happen together so the next page does not start with leftover text.
	 */
	private String getBufferValue() {
		StringBuffer buffer = getBuffer();
		String value = buffer.toString();
		buffer.setLength(0);
		return value;
	}

	protected final Object getModel() {
		return model;
	}

	protected String getTitle() {
		String result = Messages.getString(TITLE_KEY);
		return result;
	}

	protected final void indent() {
		indent(1);
	}

	/**
	 * Starts a new line, then adds two spaces per level; a level of zero or less adds only the
	 * newline.
	 */
	protected final void indent(int level) {
		StringBuffer buffer = getBuffer();
		buffer.append(HtmlConstants.NEWLINE);
		for (int i = 0; i < level; i++) {
			buffer.append(HtmlConstants.INDENT);
		}
	}

	/**
	 * Subclasses return false to leave out both links bars, including their horizontal rules.
	 */
	protected boolean isLinksBarVisible() {
		return true;
	}

	private void setBuffer(StringBuffer buffer) {
		this.buffer = buffer;
	}

	private final void setModel(Object model) {
		this.model = model;
	}
}
