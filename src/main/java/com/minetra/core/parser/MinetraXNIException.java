/*
 * Wraps a message and/or another exception as an unchecked XNIException, filling in the standard
 * cause when the superclass leaves getCause() null, so cause chains reach the wrapped exception.
 */
package com.minetra.core.parser;

import org.apache.xerces.xni.XNIException;

public class MinetraXNIException extends XNIException {

    public MinetraXNIException(Exception exception) {
        super(exception);
        if (getCause() == null) {
                initCause(exception);
        }
    }

    public MinetraXNIException(String message) {
        super(message);
    }
    
    public MinetraXNIException(String message, Exception exception) {
        super(message,exception);
        if (getCause() == null) {
                initCause(exception);
        }
    }

}
