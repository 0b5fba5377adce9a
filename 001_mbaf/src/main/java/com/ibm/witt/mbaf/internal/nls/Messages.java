package com.ibm.witt.mbaf.internal.nls;

import com.ibm.esc.oaf.base.util.LogUtility;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Returns locale specific strings for a message key and arguments.
 * 
 */
public class Messages {
    // The base name of the resource bundle.
    private static final String BUNDLE_NAME = "com.ibm.witt.mbaf.internal.nls.messages"; //$NON-NLS-1$

    // The resource bundle.
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);

    /**
     * Returns the value that is contained by the resource bundle with the specified key.
     * 
     * @param key the key to lookup
     * 
     * @return the string resource, or the key enclosed in '!' if it is missing
     */
    public static String getString(String key) {
        String string;

        try {
            string = RESOURCE_BUNDLE.getString(key);
            string = string.trim();
        } catch (MissingResourceException mre) {
            String messageName = Messages.class.getName();
            logError(messageName, mre);
            System.err.println(mre);
            string = '!' + key + '!';
        }

        return string;
    }

    /**
     * Logs the specified message and error.
     * 
     * @param messageKey the message
     * @param error the error
     */
    private static void logError(String messageKey, Throwable error) {
        LogUtility.logError(Messages.class, messageKey, error);
    }

    /**
     * Creates a new Messages. This constructor guarantees that this object is never used
     * directly, since the Messages.getString() method is how messages should be
     * retrieved.
     * 
     */
    private Messages() {
        super();
    }
}
