package com.ibm.witt.mbaf.admin.nls;

import com.ibm.esc.oaf.base.util.LogUtility;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The broker admin bundle's messages, loaded once at class initialization.
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.witt.mbaf.admin.nls.messages";//$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);

    /**
     * Answers the trimmed message for the key, or "!key!" after logging a missing key.
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key).trim();
        } catch (MissingResourceException exception) {
            LogUtility.logError(Messages.class, key, exception);
            return '!' + key + '!';
        }
    }

    private Messages() {
        super();
    }
}
