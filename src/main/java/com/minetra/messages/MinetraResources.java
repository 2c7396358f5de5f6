package com.minetra.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Get messages from the Minetra resource file.
 * This only fetches the message resource
 * in a format that is Minetra specific.
 */
public final class MinetraResources {

    /**
     * Bundle of resources we retrieve messages from.
     */
    private final ResourceBundle bundle;

    /**
    * Constructor
    * @param bundlename bundle to use
    */
    public MinetraResources(String bundlename) {
        // Uses the default locale. getBundle throws MissingResourceException if no bundle of that
        // name is found, so construction fails.
        bundle = ResourceBundle.getBundle(bundlename);
    }

    /**
     * Get a error message and fill in some arguments.
     * @param messagenr number key of the message to return
     * @param messageDescription to be inserted in the message
     * @return error message from the ErrorMessage resources
     */
    public String getMessage(int messagenr, Object messageDescription) {
        // Because the parameter is typed Object, an array passed here becomes a single argument,
        // not the argument list.
        Object[] params = {messageDescription};
        return getMessage(messagenr, params);
        // note that if messageDescription is null, params is not an empty
        // array. That must be accounted for in the actual format.
    }

    /**
     * Get a error message and fill in some arguments.
     * @param messagenr number key of the message to return
     * @return simple error message from the ErrorMessage resources
     */
    public String getMessage(int messagenr) {
        // With null arguments the overload below returns the text as stored, with any {n} left in
        // place.
        Object[] params = null;
        return getMessage(messagenr, params);
    }


    /**
     * Get a error message and fill in some arguments.
     * @param messagenr number key of the message to return
     * @param messageDescriptions parameters to be inserted in the message
     * @return error message from the ErrorMessage resources
     */
    public String getMessage(int messagenr, Object[] messageDescriptions) {
        String message;

        try {
            // The key is the decimal form of the code, matching asString in the bundles.
            message = bundle.getString(String.valueOf(messagenr));
        } catch (MissingResourceException mre) {
            // A missing key gives null rather than an exception, so callers must handle null.
            return null;
        }
        if (message == null) {
            return null;
        }
        if (messageDescriptions != null) {
            // A slot with no matching argument stays as "{n}", and a null argument prints "null".
            // A single quote starts quoted text, so an apostrophe must be doubled.
            return MessageFormat.format(message, messageDescriptions);
        } else {
            return message;
        }
    }
}
/* end of MinetraResources.java */
