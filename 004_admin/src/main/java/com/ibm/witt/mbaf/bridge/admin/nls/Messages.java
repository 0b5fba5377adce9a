/*
 * Returns localized strings from one resource bundle, loaded when the class is initialised, with
 * surrounding whitespace trimmed. A missing key is logged and printed to standard error, and the
 * key wrapped in '!' is returned instead, for example "!BaseBridgeManager.DeletedBridge!".
 */
package com.ibm.witt.mbaf.bridge.admin.nls;

import com.ibm.esc.oaf.base.util.LogUtility;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.witt.mbaf.bridge.admin.nls.messages";//$NON-NLS-1$

    /**
     * If the bundle cannot be found, getBundle throws during class initialisation, so every later
     * use of Messages fails.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);

    public static String getString(String key) {
        String string;
        try {
            string = RESOURCE_BUNDLE.getString(key);
            string = string.trim();
        } catch (MissingResourceException exception) {
            String loggerName = Messages.class.getName();
            Messages.logError(loggerName, exception);
            System.err.println(exception);
            string = '!' + key + '!';
        }
        return string;
    }

    private static void logError(String loggerName, Throwable exception) {
        LogUtility.logError(Messages.class, loggerName, exception);
    }

    private Messages() {
        super();
    }
}
