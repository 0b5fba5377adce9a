package com.ibm.witt.mbaf.bridge.admin.nls;

import com.ibm.esc.oaf.base.util.LogUtility;

/**
 * A simple substitute for java.text.MessageFormat.
 */
public class MessageFormatter {

    /**
     * Formats the given String pattern by replacing the String argument:
     * {0}->argument.
     * 
     * @param pattern
     *            The String pattern.
     * @param argument
     *            The String argument.
     * @return The formatted String.
     */
    public static String format(String pattern, Object argument) {
        return format(pattern, new Object[] {argument});
    }

    /**
     * Formats the given String pattern by replacing the String arguments:
     * {n}->argument[n].
     * 
     * @param pattern
     *            The String pattern.
     * @param arguments
     *            An array of objects whose String values are to be
     *            substituted.
     * @return The formatted String.
     */
    public static String format(String pattern, Object[] arguments) {
        // Initial capacity only. The buffer grows as needed.
        int capacity = pattern.length() * 2;
        StringBuffer buffer = new StringBuffer(capacity);
        int index = 0;
        int copyFrom = 0;
        boolean ok = true;

        // Scans for '{'...'}' pairs left to right. Text between placeholders is copied from the
        // last consumed position. For example, "Deleted {0}." with "X" gives "Deleted X.".
        while (ok) {
            int start = pattern.indexOf('{', index);
            if (-1 != start) {
                int end = pattern.indexOf('}', start);

                if (-1 != end) {
                    // Advancing just past '{' lets a longer brace pair be skipped and the scan
                    // continue from there.
                    index = start + 1;
                    int positions = end - start;

                    // Only one-digit placeholders, {0} through {9}, are substituted. Other brace
                    // contents, such as "{}", "{a}" or "{10}", are left in the text unchanged.
                    if (positions == 2 && Character.isDigit(pattern.charAt(start + 1))) {
                        String string = pattern.substring(start + 1, end);
                        int radix = 10;
                        int presumedIndex = Integer.parseInt(string, radix);
                        string = pattern.substring(copyFrom, start);
                        buffer.append(string);

                        Object object;
                        if (presumedIndex < arguments.length) {
                            object = arguments[presumedIndex];
                        } else {
                            // An index beyond the arguments is logged, and the placeholder is kept
                            // literally, e.g. "{3}". The nested format call has one argument for
                            // {0}, so it cannot recurse further.
                            string = "The value for the placeholder {0} cannot be found";

                            String value = Integer.toString(presumedIndex);
                            String message = format(string, value);
                            LogUtility.logError(MessageFormatter.class, message);
                            object = pattern.substring(start, end + 1);
                        }

                        buffer.append(object);
                        copyFrom = end + 1;
                    }
                } else {
                    ok = false;
                }
            } else {
                ok = false;
            }
        }

        // Appends whatever follows the last substituted placeholder, including any unmatched '{'.
        String string = pattern.substring(copyFrom);
        buffer.append(string);

        string = buffer.toString();
        return string;
    }

    private MessageFormatter() {
        super();
    }
}
