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
    final Object[] ARGUMENTS = new Object[] {object};
    final String MESSAGE = format(pattern, ARGUMENTS);
    return MESSAGE;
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
    final int LENGTH = pattern.length() * 2;
    final StringBuffer FORMATTED_MESSAGE = new StringBuffer(LENGTH);
    int searchFromPosition = 0;
    int copyFromPosition = 0;

    // The loop ends when no '{' is left, or at the first '{' with no later '}'; the remaining text
    // is copied after the loop.
    for (boolean caretFound = true; caretFound;) {
      final int LEFT_BRACE = pattern.indexOf('{', searchFromPosition);

      if (LEFT_BRACE == -1) {
        caretFound = false;
        continue;
      }

      final int RIGHT_BRACE = pattern.indexOf('}', LEFT_BRACE);

      if (RIGHT_BRACE == -1) {
        caretFound = false;
        continue;
      }

      // The search resumes just after '{', so "{{0}" becomes "{" followed by argument 0.
      searchFromPosition = LEFT_BRACE + 1;
      // Only a placeholder of one digit is replaced.
      final boolean WITHIN_BOUNDS = (RIGHT_BRACE == (LEFT_BRACE + 2))
        && Character.isDigit(pattern.charAt(LEFT_BRACE + 1));

      // Exactly one digit fits between the braces, so "{0}" to "{9}" are replaced, and "{10}",
      // "{}" and "{a}" are copied unchanged.
      if (WITHIN_BOUNDS) {
        final int ARGUMENT_POSITION = LEFT_BRACE + 1;
        final String ARGUMENT_POSITION_AS_STRING =
          pattern.substring(ARGUMENT_POSITION, RIGHT_BRACE);
        final int ARGUMENT_POSITION_AS_INT =
          Integer.parseInt(ARGUMENT_POSITION_AS_STRING, 10);
        Object replacement;
        FORMATTED_MESSAGE.append(pattern.substring(copyFromPosition, LEFT_BRACE));

        // With two arguments, "{5}" is out of range: an error is logged and "{5}" stays in the
        // text.
        if (ARGUMENT_POSITION_AS_INT < arguments.length) {
          replacement = arguments[ARGUMENT_POSITION_AS_INT];
        } else {
          final String UNFORMATTED_MESSAGE = "The value for the placeholder {0} cannot be found";
          final String COMPONENT = Integer.toString(ARGUMENT_POSITION_AS_INT);
          // This pattern uses "{0}" with one argument, so the recursive call never reaches this
          // branch again.
          final String MESSAGE = format(UNFORMATTED_MESSAGE, COMPONENT);
          LogUtility.logError(MessageFormatter.class, MESSAGE);
          replacement = pattern.substring(LEFT_BRACE, RIGHT_BRACE + 1);
        }

        // append(Object) writes "null" for a null argument.
        FORMATTED_MESSAGE.append(replacement);
        copyFromPosition = RIGHT_BRACE + 1;
      }
    }

    FORMATTED_MESSAGE.append(pattern.substring(copyFromPosition));
    final String FORMATTED_MESSAGE_AS_STRING = FORMATTED_MESSAGE.toString();

    return FORMATTED_MESSAGE_AS_STRING;
  }




  /** This class is not meant to be instantiated. */
  private MessageFormatter() {}
}
