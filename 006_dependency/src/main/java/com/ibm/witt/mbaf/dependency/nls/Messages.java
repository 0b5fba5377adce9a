package com.ibm.witt.mbaf.dependency.nls;

import com.ibm.esc.oaf.base.util.LogUtility;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Manages messages displayed to the user.
 */
public class Messages {

	/** The name of the resource bundle containing the messages for this plug-in. */
	private static final String BUNDLE_NAME = "com.ibm.witt.mbaf.dependency.nls.messages"; //$NON-NLS-1$

	/** The resource bundle to use as the source of messages. */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Gets for the appropriate message for the specified key. Never returns <code>null</code>.
	 * 
	 * @param key the key of the message to return
	 * 
	 * @return the message if it is defined, an appropriate message if it is not defined
	 */
	public static String getString(String key) {
		String trimmedValue;
		try {
			// A null key is not caught here; ResourceBundle throws NullPointerException for it.
			String message = RESOURCE_BUNDLE.getString(key);
			// Leading and trailing whitespace in bundle values is dropped.
			trimmedValue = message.trim();
		} catch (MissingResourceException exception) {
			String logClassName = Messages.class.getName();
			logError(logClassName, exception);
			System.err.println(exception);
			// A missing key never yields null. It is returned wrapped in '!', so key "Foo" shows
			// as "!Foo!".
			trimmedValue = '!' + key + '!';
		}
		return trimmedValue;
	}

	/**
	 * Logs the specified message and throwable.
	 * 
	 * @param source the message to log
	 * @param thrown the throwable to log
	 */
	private static void logError(String source, Throwable thrown) {
		LogUtility.logError(Messages.class, source, thrown);
	}

	/**
	 * Disable the default constructor.
	 */
	private Messages() {
	}
}
