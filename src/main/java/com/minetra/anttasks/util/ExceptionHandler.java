package com.minetra.anttasks.util;

import com.minetra.messages.MinetraAntResourceBundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.xml.sax.SAXException;

/**
 * This class may be subclassed to provide library specific behavior to
 * regulated exceptions.
 *
 */
public class ExceptionHandler {

    private final ResourceBundle bundle = MinetraAntResourceBundle.getBundle(MinetraAntResourceBundle.class.getName());

    /**
     * Retrieve a resource String from the already loaded MinetraMessages
     */
    private String getResource(int resource, Object[] paramArray) {
        // bundle.getString throws MissingResourceException for an unknown key.
        String key = MinetraAntResourceBundle.asString(resource);
        String msg = bundle.getString(key);
        // Without parameters the raw text is returned, so MessageFormat placeholders and quotes
        // are left as written.
        if (paramArray == null) {
            return msg;
        }

        return MessageFormat.format(msg, paramArray);
    }

    /**
     * This method handles exceptions that possibly are thrown related to Ant
     * tasks and SAX parsing.
     *
     * @param exception The Exception to handle.
     * @param taskName Optional Ant-task name givin in XML by the user; this may
     * be null.
     *
     */
    public void ant(Exception exception, String taskName) {
        // Never returns normally. Every branch throws a BuildException carrying the original
        // exception as cause.
        String msgparam[] = new String[1];
        msgparam[0] = exception.getLocalizedMessage();

        // With a task name, {0} is the task name and {1} the exception text. Without one, {0} is
        // the exception text.
        if (taskName != null) {
            msgparam = new String[]{taskName, exception.getLocalizedMessage()};
        } else {
            msgparam = new String[]{exception.getLocalizedMessage()};
        }
        // FileNotFoundException is a subclass of IOException, so it must be tested first or
        // message 20302 would never be used.
        if (exception instanceof FileNotFoundException) {
            throw new BuildException(getResource(20302, msgparam), exception);
        } else if (exception instanceof IOException) {
            throw new BuildException(getResource(20301, msgparam), exception);
        } else if (exception instanceof SAXException) {
            throw new BuildException(getResource(20303, msgparam), exception);
        } else {
            // Other exceptions keep their own message, with no resource lookup.
            throw new BuildException(exception.getMessage(), exception);
        }
    }
}
