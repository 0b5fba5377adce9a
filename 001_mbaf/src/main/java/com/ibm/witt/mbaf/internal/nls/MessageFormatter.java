package com.ibm.witt.mbaf.internal.nls;

import com.ibm.esc.oaf.base.util.LogUtility;

/**
 * This class represents a message formatter used to replace place holders
 * in non-localized error messages.
 */
public class MessageFormatter {

  /**
   * Formats the specified message pattern, replacing the <code>"{0}"</code>
   * placeholder with the specified object.
   *
   * @param pattern    The message pattern.
   * @param object     The object to substitute for <code>"{0}"</code>.
   * @return           The formatted message.
   */
  public static String format(final String pattern, final Object object) {
    final Object[] arguments = new Object[] {object};
    final String message = format(pattern, arguments);
    return message;
  }




  /**
   * Formats the specified message pattern, replacing message placeholders,
   * e.g., "{0}" and "{1}", with the specified strings.
   *
   * @param pattern      The message pattern.
   * @param arguments    Substitute strings for {0}, {1}, etc.
   * @return The formatted message.
   */
  public static String format(String pattern, Object[] arguments) {
    // Twice the pattern length leaves room for substitutions; the buffer grows if that is
    // exceeded.
    final int length = pattern.length() * 2;
    final StringBuffer formattedMessage = new StringBuffer(length);
    int searchFromPosition = 0;
    int copyFromPosition = 0;

    // The loop ends when no '{' is left, or at the first '{' with no later '}'; the remaining text
    // is copied after the loop.
    for (boolean braceFound = true; braceFound;) {
      final int leftBrace = pattern.indexOf('{', searchFromPosition);

      if (leftBrace == -1) {
        braceFound = false;
        continue;
      }

      final int rightBrace = pattern.indexOf('}', leftBrace);

      if (rightBrace == -1) {
        braceFound = false;
        continue;
      }

      // The search resumes just after '{', so "{{0}" becomes "{" followed by argument 0.
      searchFromPosition = leftBrace + 1;
      // Only a placeholder of one digit is replaced.
      final boolean withinBounds = (rightBrace == (leftBrace + 2))
        && Character.isDigit(pattern.charAt(leftBrace + 1));

      // Exactly one digit fits between the braces, so "{0}" to "{9}" are replaced, and "{10}",
      // "{}" and "{a}" are copied unchanged.
      if (withinBounds) {
        final int argumentPosition = leftBrace + 1;
        final String argumentPositionAsString =
          pattern.substring(argumentPosition, rightBrace);
        final int argumentPositionAsInt =
          Integer.parseInt(argumentPositionAsString, 10);
        Object replacement;
        formattedMessage.append(pattern.substring(copyFromPosition, leftBrace));

        // With two arguments, "{5}" is out of range: an error is logged and "{5}" stays in the
        // text.
        if (argumentPositionAsInt < arguments.length) {
          replacement = arguments[argumentPositionAsInt];
        } else {
          final String unformattedMessage = "The value for the placeholder {0} cannot be found";
          final String component = Integer.toString(argumentPositionAsInt);
          // This pattern uses "{0}" with one argument, so the recursive call never reaches this
          // branch again.
          final String message = format(unformattedMessage, component);
          LogUtility.logError(MessageFormatter.class, message);
          replacement = pattern.substring(leftBrace, rightBrace + 1);
        }

        // append(Object) writes "null" for a null argument.
        formattedMessage.append(replacement);
        copyFromPosition = rightBrace + 1;
      }
    }

    formattedMessage.append(pattern.substring(copyFromPosition));
    final String formattedMessageAsString = formattedMessage.toString();

    return formattedMessageAsString;
  }




  /** This class is not meant to be instantiated. */
  private MessageFormatter() {}
}
