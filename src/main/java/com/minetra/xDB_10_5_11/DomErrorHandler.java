/*
 * Turns DOM error reports into exceptions. Warnings are accepted and processing goes on. Any
 * higher severity ends in a thrown exception: either the reported cause itself or an LSException
 * with the serialize error code.
 */
package com.minetra.xDB_10_5_11;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.ls.LSException;

public class DomErrorHandler implements DOMErrorHandler {

    @Override
    public boolean handleError(DOMError error) {
        // Any severity other than a warning reaches a throw below, so this handler never returns
        // false.
        if (error.getSeverity() != DOMError.SEVERITY_WARNING) {
            if (error.getRelatedException() != null) {
                Throwable wrappedException = (Throwable) error.getRelatedException();
                if (wrappedException instanceof Error) {
                    throw (Error) wrappedException;
                }
                if (wrappedException instanceof RuntimeException) {
                    throw (RuntimeException) wrappedException;
                }
                // Checked causes cannot be rethrown directly, so they are wrapped with their
                // message and kept as the cause.
                LSException ls = new LSException(LSException.SERIALIZE_ERR, wrappedException.getMessage());
                ls.initCause(wrappedException);
                throw ls;
            }
            String message = error.getMessage();
            if (error.getType() != null) {
                message = message + "(type: " + error.getType() + ")";
            }
            throw new LSException(LSException.SERIALIZE_ERR, message);
        }
        return true;
    }
}
