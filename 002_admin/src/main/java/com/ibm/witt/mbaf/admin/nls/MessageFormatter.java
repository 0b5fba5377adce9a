package com.ibm.witt.mbaf.admin.nls;

import com.ibm.esc.oaf.base.util.LogUtility;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class MessageFormatter {

    /**
     * Formats a message by replacing placeholders in the pattern string
     * with parameter data.
     * 
     * Each substitution argument is denoted with a decimal integer
     * encased in balanced braces.
     * 
     * Consider the pattern <code>Failed to remove file: {0}</code> with
     * the following parameter <code>path = c:/temp/test.txt</code> for
     * the {0} placeholder. This would yield
     * <code>Failed to remove file: c:/temp/test.txt</code>.
     */
    public static String format(String pattern, Object parameter) {

        // A null parameter still makes a one-element array, so {0} becomes "null".
        return format(pattern, new Object[] { parameter });
    }

    /**
     * Similar to the {@link #format(String,Object)} method but it
     * supports multiple parameters.
     * 
     * Alternatively consider using JDK's {@link java.text.MessageFormat}
     * class.
     * 
     * Only placeholders of one digit between the braces are replaced.
     * 
     * @see #format(String, Object)
     */
    public static String format(String pattern,
            Object[] parameters) {

        // Initial capacity only; the buffer grows as needed. A null pattern throws here.
        final int length = pattern.length() * 2;
        StringBuffer buffer = new StringBuffer(length);
        int start = 0;
        int copyFrom = 0;
        boolean search = true;
        while (search) {
            final int beginPlaceHolder = pattern.indexOf('{', start);
            if (beginPlaceHolder == -1)
            /* no more place holders */
            {
                search = false;
            }
            else {
                // Searched from the opening brace, so the closing brace must follow it.
                final int finishPlaceHolder = pattern.indexOf('}', beginPlaceHolder);
                if (finishPlaceHolder == -1)
                /* no more place holders */
                {
                    search = false;
                }
                else {
                    start = beginPlaceHolder + 1;
                    // Only braces enclosing one digit qualify. "{0}" has finish = begin + 2.
                    // "{12}" has finish = begin + 3 and is copied as text, so indexes above 9 are
                    // never substituted; "{}" and "{a}" are copied as text too.
                    final boolean validPlaceHolder = finishPlaceHolder == beginPlaceHolder + 2
                            && Character.isDigit(pattern.charAt(beginPlaceHolder + 1));
                    if (validPlaceHolder) {
                        final String placeHolder = pattern.substring(beginPlaceHolder + 1, finishPlaceHolder);
                        final int placeHolderIndex = Integer.parseInt(placeHolder, 10);

                        buffer.append(pattern.substring(copyFrom, beginPlaceHolder));
                        final Object value;
                        if (placeHolderIndex < parameters.length) {
                            value = parameters[placeHolderIndex];
                        }
                        else {
                            /*
                             * Handle missing parameters without throwing
                             * exceptions.
                             */
                            final String errorPattern = 
                                    "The value for the placeholder {0} cannot be found";
                            final String logMessage =
                                    format(errorPattern, placeHolder);
                            LogUtility.logError(MessageFormatter.class, logMessage);

                            /*
                             * Retain the original place holder so there's
                             * a greater likelihood the string can
                             * be used. 
                             */
                            value = pattern.substring(beginPlaceHolder, finishPlaceHolder+1);
                        }
                        buffer.append(value);
                        // Text after '}' is copied on the next match or by the final append.
                        copyFrom = finishPlaceHolder + 1;
                    }
                }
            }
        }

        // Includes any unmatched braces and text past the last placeholder.
        final String remainingText = pattern.substring(copyFrom);
        buffer.append(remainingText);
        return buffer.toString();
    }

    /**
     * This utility class cannot be instantiated.
     */
    private MessageFormatter() {

    }
}
