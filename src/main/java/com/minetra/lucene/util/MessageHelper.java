package com.minetra.lucene.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Utility class that provides access to the error/warning/info messages.
 */
public final class MessageHelper {

    /**
     * The bundle is loaded once, for the default locale, when the class initializes. If the bundle
     * is missing, initialization of this class fails.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("com.minetra.lucene.util.pluginmessage");

    private MessageHelper() {
        // hide default constructor
    }

    /**
     * Returns the string identified by the provided key from the resource bundle.
     * @param key The key of the string
     * @return The string identified by the provided string from the resource bundle.
     */
    private static String getString(final String key) {
        // ResourceBundle.getString throws MissingResourceException for an unknown key rather than
        // returning null.
        return resourceBundle.getString(key);
    }

    /**
     * Returns the full message defined in the resource bundle for the given key.
     * @param key The message key
     * @param params The insertion parameters
     * @return The full message or the key if the message in the resource bundle is empty.
     */
    public static String getFullMessage(final String key, final Object... params) {
        String msg = getString(key);
        // An empty message falls back to the key.
        if (msg == null || msg.length() == 0) {
            return key;
        }
        // MessageFormat treats single quotes as escapes, so bundle texts must double a literal
        // apostrophe.
        return MessageFormat.format(msg, params);
    }
}
