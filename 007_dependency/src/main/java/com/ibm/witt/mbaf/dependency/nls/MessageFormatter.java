/*
 * Replaces single-digit placeholders such as {0} in a message pattern with the matching arguments,
 * in one left-to-right scan. The one-argument overload wraps its value in an array and delegates
 * to the array version.
 */
package com.ibm.witt.mbaf.dependency.nls;

import com.ibm.esc.oaf.base.util.LogUtility;

public class MessageFormatter {

    public static String format(String pattern, Object arg) {
        Object[] args = new Object[] { arg };
        return MessageFormatter.format(pattern, args);
    }
    
    public static String format(String pattern, Object[] args) {
        StringBuffer formatted = new StringBuffer(pattern.length() * 2);
        int searchIndex = 0;
        int copyIndex = 0;
        boolean hasNext = true;
        
        while (hasNext) {
            int segmentStart = pattern.indexOf('{', searchIndex);
            
            if (segmentStart == -1) {
                hasNext = false;
                continue;// leave loop
            } 
            int segmentEnd = pattern.indexOf('}', segmentStart);
            if (segmentEnd == -1) {
                hasNext = false;
                continue;// leave loop
            }

            segmentStart++;
            // Searching resumes just after the '{', so in "{{0}" the second brace is still found
            // and "{0}" is replaced.
            searchIndex = segmentStart;
            
            // only placeholders with a single digit are replaced; "{}" and "{a}" stay as text
            if (segmentEnd == segmentStart + 1 && Character.isDigit(pattern.charAt(segmentStart))) {
                String segment = pattern.substring(segmentStart, segmentEnd);
                
                int placeholderIndex = Integer.parseInt(segment, 10);
                // The leading text runs from the end of the previous replacement up to, but not
                // including, the '{'.
                String leading = pattern.substring(copyIndex, segmentStart - 1);
                formatted.append(leading);
                Object replacer;
                
                if (placeholderIndex < args.length) {
                    replacer = args[placeholderIndex];
                }
                else {
                    // This call passes one argument and uses index 0, so it cannot reach this
                    // branch again.
                    String message = MessageFormatter.format("The value for the placeholder {0} cannot be found", Integer.toString(placeholderIndex));
                    LogUtility.logError(MessageFormatter.class, message);
                    // An out-of-range index keeps the placeholder, so "{3}" with two arguments
                    // stays "{3}".
                    replacer = pattern.substring(segmentStart - 1, segmentEnd + 1);
                }
                
                // A null argument is appended as the text "null".
                formatted.append(replacer);
                copyIndex = segmentEnd + 1;
            }
        }
        
        // Copies everything after the last replacement, including unmatched braces.
        formatted.append(pattern.substring(copyIndex));
        
        return formatted.toString();
    }
    
    private MessageFormatter() { }
}
