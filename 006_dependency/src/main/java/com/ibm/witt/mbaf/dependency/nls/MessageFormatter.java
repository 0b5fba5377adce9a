package com.ibm.witt.mbaf.dependency.nls;

import com.ibm.esc.oaf.base.util.LogUtility;

/**
 * Allows easy NLS of messages containing variable substitutable strings.
 */
public class MessageFormatter {

	/** The resource key of the "placeholder cannot be found" message. */
	private static final String PLACEHOLDER_CANNOT_BE_FOUND_KEY = "MessageFormatter.PlaceholderCannotBeFound"; //$NON-NLS-1$

	/**
	 * Formats a message using one substitutable value.
	 * 
	 * When calling this method, the replacement value will have the <code>toString</code>
	 * method called on it. 
	 * 
	 * The message pattern must contain placeholders of the form: {0}, {1}, etc. When formatting 
	 * occurs, the placeholders will be replaced with values w/the same number as the placeholder.
	 * 
	 * @param messagePattern the message containing the placeholders
	 * @param valueToModify the value to substitute into the message pattern
	 * 
	 * @return the modified message
	 */
	public static String format(String messagePattern, Object valueToModify) {
		return format(messagePattern, new Object[] { valueToModify });
	}

	/**
	 * Formats a message using an array of substitutable values.
	 * 
	 * When calling this method, any replacement vales will have the <code>toString</code>
	 * method called on them. It is also acceptable to pass in <code>null</code> as a 
	 * replacement value.
	 * 
	 * The message pattern must contain placeholders of the form: {0}, {1}, etc. When formatting 
	 * occurs, the placeholders will be replaced with values w/the same number as the placeholder.
	 * 
	 * @param messagePattern the message containing the placeholders
	 * @param valuesToModify values to substitute into the message pattern
	 * 
	 * @return the modified message
	 */
	public static String format(String messagePattern, Object[] valuesToModify) {
		// Only a '{' followed by a '}' two characters later is a placeholder, so only the
		// single-digit indexes 0 to 9 are substituted. Other braces are copied unchanged. A
		// null value is appended as "null". Capacity is twice the pattern length, so typical
		// substitutions fit without regrowing.
		int messagePatternLength = messagePattern.length();
		int stringBufferLength = 2 * messagePatternLength;
		StringBuffer buffer = new StringBuffer(stringBufferLength);

		boolean done = false;
		int leftBracePosition;
		int rightBracePosition;
		int placeholderNumber;
		String digit = null;

		int fromLocation = 0;
		int nextSearchLocation = 0;
		while (!done) {
			// An unmatched '{' ends the scan, and the rest of the pattern is copied as is by the
			// final append.
			leftBracePosition = messagePattern.indexOf('{', nextSearchLocation);
			if (leftBracePosition == -1) {
				done = true;
				continue;
			}
			rightBracePosition = messagePattern.indexOf('}', leftBracePosition);
			if (rightBracePosition == -1) {
				done = true;
				continue;
			}
			// Resuming one past the '{', not past the '}', lets a '{' nested inside longer brace
			// content still be matched. For example, in "{{0}" the outer pair spans 3 characters
			// and is skipped, then "{0}" is substituted, giving "{" plus value 0.
			nextSearchLocation = leftBracePosition + 1;
			// Only a single digit between the braces is a placeholder; "{}" and "{a}" stay as text.
			if (rightBracePosition == leftBracePosition + 2
					&& Character.isDigit(messagePattern.charAt(leftBracePosition + 1))) {
				digit = messagePattern.substring(leftBracePosition + 1, rightBracePosition);
				placeholderNumber = Integer.parseInt(digit, 10);
				buffer.append(messagePattern.substring(fromLocation, leftBracePosition));

				Object valueToUse;
				if (placeholderNumber < valuesToModify.length) {
					valueToUse = valuesToModify[placeholderNumber];
				} else {
					// A placeholder with no matching value is logged and kept verbatim. For
					// example, "{3}" with two values stays "{3}".
					String cannotBeFoundValue = Messages.getString(PLACEHOLDER_CANNOT_BE_FOUND_KEY);
					String logMessage = MessageFormatter.format(cannotBeFoundValue, Integer.toString(placeholderNumber));
					LogUtility.logError(MessageFormatter.class, logMessage);
					valueToUse = messagePattern.substring(leftBracePosition, rightBracePosition + 1);
				}
				buffer.append(valueToUse);
				// Text before the next placeholder is copied from here, so skipped brace groups
				// survive in the output.
				fromLocation = rightBracePosition + 1;
			}
		}

		buffer.append(messagePattern.substring(fromLocation));
		return buffer.toString();
	}

	/**
	 * Disable the default constructor.
	 */
	private MessageFormatter() {
	}
}
