/*
 * Wraps a message and/or another exception as a SAXException; the wrapping constructors also set
 * the standard cause when the superclass has not reported one, so getCause() chains reach the
 * wrapped exception.
 */
package com.minetra.core.parser;

import org.xml.sax.SAXException;

public class MinetraSAXException extends SAXException {

    
    public MinetraSAXException(Exception exception) {
        super(exception);
    
        if (getCause() == null) {
                initCause(exception);
        }
    }
    
    public MinetraSAXException(String message) {
        super(message);
    }
    
    public MinetraSAXException(String message, Exception exception) {
        super(message, exception);
        if (getCause() == null) {
                initCause(exception);
        }

    }
}
