package com.ibm.witt.mbaf.broker.trace.nls;

import com.ibm.esc.oaf.base.util.LogUtility;

/**
 * Formats messages with values
 */
public class MessageFormatter {
	/**
	 * No public constructor
	 */
	private MessageFormatter() {
		// do nothing
	}
	
	/**
	 * Formats a message.
	 * 
	 * @param message the pattern string ({0} etc) to be replaced and formatted
	 * @param value the value used to replace the place holder
	 * 
	 * @return the formatted message
	 */
	public static String format(String message, Object value) {
		// Only {0} resolves; higher indexes are logged and kept.
		return format(message, new Object[] { value });
	}
	
    /**
     * Formats a message.
     * 
     * @param message the pattern string ({0} etc) to be replaced and formatted
     * @param values the values used to replace the place holders
     * 
     * @return the formatted message
     */
    public static String format(String message, Object[] values) {
        StringBuffer result = new StringBuffer(message.length() * 2);

        int lastIndex = 0;

        boolean keepLooking = true;

        int index = 0;

        while (keepLooking) {

            int start = message.indexOf('{', index);

            if (start == -1) {
                keepLooking = false;
                continue;
            }

            int end = message.indexOf('}', start);

            if (end == -1) {
                keepLooking = false;
                continue;
            }
            // Search resumes after '{', not '}', so in "{{0}" the inner "{0}" is still found.
            index = start + 1;

            // only placeholders with a single digit between the braces are replaced
            if (end == start + 2 && Character.isDigit(message.charAt(start + 1))) {

                String digit = message.substring(start + 1, end);

                int placeholderIndex = Integer.parseInt(digit, 10);

                result.append(message.substring(lastIndex, start));
                
                Object appendValue;
                
                if (placeholderIndex < values.length) {
                	appendValue = values[placeholderIndex];
                }
                else {
                	String innerMessage = "The value for the placeholder {0} cannot be found"; //$NON-NLS-1$
                	String innerValue = Integer.toString(placeholderIndex);
                	// The inner pattern has only {0} and one value, so this call always resolves
                	// and never recurses further.
                	String showMessage = format(innerMessage, innerValue);
                	LogUtility.logError(MessageFormatter.class, showMessage);
                	// An index beyond values is logged and the placeholder kept, e.g. "a {0} b
                	// {1}" with one value "x" gives "a x b {1}".
                	appendValue = message.substring(start, end+1);                	
                }
                
                result.append(appendValue);
                lastIndex = end + 1;
            }

        }

        // Copies the tail after the last replacement, including unmatched braces and longer
        // placeholders.
        result.append(message.substring(lastIndex));

        return result.toString();
    }

}
