package com.cybozu.labs.langdetect.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A bundle of messages of log.
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.cybozu.labs.langdetect.util.messages";
    private static final ResourceBundle RESOURCE_BUNDLE =
        ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {}

    /**
     * Returns message string for specified key.
     * @param key key string
     * @return message string
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key yields the key wrapped in '!' rather than an exception, so absent
            // messages show up in logs without breaking the caller.
            return '!' + key + '!';
        }
    }
}
