package com.ibm.witt.mbaf.dependency.html;

/*
 * Some basic HTML constants.
 */
interface HtmlConstants {
	/**
	 * Left open with a trailing space: callers append an attribute, its quoted value and
	 * CLOSE_CHAR before any content.
	 */
	String ANCHOR_OPEN_TAG = "<a "; //$NON-NLS-1$

	String ANCHOR_END_TAG = "</a>"; //$NON-NLS-1$

	String ANCHOR_SEPARATOR = " | "; //$NON-NLS-1$

	String BODY_BEGIN_TAG = "<body>"; //$NON-NLS-1$

	String BODY_END_TAG = "</body>"; //$NON-NLS-1$

	String BOLD_BEGIN_TAG = "<b>"; //$NON-NLS-1$

	String BOLD_END_TAG = "</b>"; //$NON-NLS-1$

	String BREAK_TAG = "<br/>"; //$NON-NLS-1$

	String BUTTON_END_TAG = "</button>"; //$NON-NLS-1$

	String CENTER_BEGIN_TAG = "<center>"; //$NON-NLS-1$

	String CENTER_END_TAG = "</center>"; //$NON-NLS-1$

	String CLASS_ATTRIBUTE = "class"; //$NON-NLS-1$

	char CLOSE_CHAR = '>';

	String COMMENT_BEGIN_TAG = "<!--"; //$NON-NLS-1$

	String COMMENT_END_TAG = "-->"; //$NON-NLS-1$

	String COPYRIGHT = "&copy"; //$NON-NLS-1$

	String FONT_END_TAG = "</font>"; //$NON-NLS-1$

	String FORM_END_TAG = "</form>"; //$NON-NLS-1$

	String GREATER_THAN = "&gt;"; //$NON-NLS-1$

	String H1_FONT_BEGIN_TAG = "<h1>"; //$NON-NLS-1$

	String H1_FONT_END_TAG = "</h1>"; //$NON-NLS-1$

	String H2_FONT_BEGIN_TAG = "<h2>"; //$NON-NLS-1$

	String H2_FONT_END_TAG = "</h2>"; //$NON-NLS-1$

	String H3_FONT_BEGIN_TAG = "<h3>"; //$NON-NLS-1$

	String H3_FONT_END_TAG = "</h3>"; //$NON-NLS-1$

	String H4_FONT_BEGIN_TAG = "<h4>"; //$NON-NLS-1$

	String H4_FONT_END_TAG = "</h4>"; //$NON-NLS-1$

	String HEAD_BEGIN_TAG = "<head>"; //$NON-NLS-1$

	String HEAD_END_TAG = "</head>"; //$NON-NLS-1$

	String HORIZONTAL_RULE = "<hr/>"; //$NON-NLS-1$

	String HREF_ATTRIBUTE = "href"; //$NON-NLS-1$

	String HTML_BEGIN_TAG = "<html>"; //$NON-NLS-1$

	String HTML_END_TAG = "</html>"; //$NON-NLS-1$

	/**
	 * One indentation level; indent(3) writes a newline followed by three copies of this, six
	 * spaces.
	 */
	String INDENT = "  "; //$NON-NLS-1$

	String ITALIC_BEGIN_TAG = "<i>"; //$NON-NLS-1$

	String ITALIC_END_TAG = "</i>"; //$NON-NLS-1$

	String LESS_THAN = "&lt;"; //$NON-NLS-1$

	String NAME_ATTRIBUTE = "name"; //$NON-NLS-1$

	/**
	 * Taken from the running platform, so generated pages end lines with CRLF or LF depending on
	 * where they are produced.
	 */
	String NEWLINE = System.getProperty("line.separator"); //$NON-NLS-1$

	String NONBREAKING_SPACE = "&nbsp;"; //$NON-NLS-1$

	char POUND_CHAR = '#';

	String PREFORMATTED_BEGIN_TAG = "<pre>"; //$NON-NLS-1$

	String PREFORMATTED_END_TAG = "</pre>"; //$NON-NLS-1$

	char QUOTE_CHAR = '\"';

	String TABLE_BEGIN_TAG = "<table>"; //$NON-NLS-1$

	String TABLE_END_TAG = "</table>"; //$NON-NLS-1$

	String TABLE_DATA_BEGIN_TAG = "<td>"; //$NON-NLS-1$

	String TABLE_DATA_END_TAG = "</td>"; //$NON-NLS-1$

	String TABLE_HEADER_BEGIN_TAG = "<th>"; //$NON-NLS-1$

	String TABLE_HEADER_END_TAG = "</th>"; //$NON-NLS-1$

	String TABLE_ROW_BEGIN_TAG = "<tr>"; //$NON-NLS-1$

	String TABLE_ROW_END_TAG = "</tr>"; //$NON-NLS-1$

	String TITLE_BEGIN_TAG = "<title>"; //$NON-NLS-1$

	String TITLE_END_TAG = "</title>"; //$NON-NLS-1$

	/**
	 * Open like ANCHOR_OPEN_TAG so a class attribute can follow; UNORDERED_LIST_BEGIN_TAG is the
	 * form for a list without one.
	 */
	String UNORDERED_LIST_OPEN_TAG = "<ul "; //$NON-NLS-1$

	String UNORDERED_LIST_BEGIN_TAG = "<ul>"; //$NON-NLS-1$

	String UNORDERED_LIST_END_TAG = "</ul>"; //$NON-NLS-1$

	String LIST_ITEM_BEGIN_TAG = "<li>"; //$NON-NLS-1$

	String LIST_ITEM_END_TAG = "</li>"; //$NON-NLS-1$

	String STYLE_END_TAG = "</style>"; //$NON-NLS-1$
}
