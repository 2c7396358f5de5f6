/*
 * Maps DOM errors onto exceptions. Warnings return true so processing goes on, and a related Error
 * or RuntimeException is rethrown unchanged. Any other related Throwable is wrapped as the cause
 * of an LSException with SERIALIZE_ERR. An error with no related exception becomes a SERIALIZE_ERR
 * LSException built from its message and type, so the method never returns false.
 */
package com.minetra.dom.loadsave;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.ls.LSException;

public class DefaultErrorHandler
    implements DOMErrorHandler
{
    public boolean handleError(DOMError error) {
        if(error.getSeverity() == DOMError.SEVERITY_WARNING) {
            return true;
        }    
        if(error.getRelatedException() != null) {
            Throwable wrappedException = (Throwable)error.getRelatedException();
            if(wrappedException instanceof Error) {
                throw (Error) wrappedException;
            } else if(wrappedException instanceof RuntimeException) {
                throw (RuntimeException) wrappedException;
            } else {
                LSException ls = new LSException(LSException.SERIALIZE_ERR, wrappedException.getMessage());
                ls.initCause(wrappedException);
                throw ls;
            }
        } else {
            String message = error.getMessage();
            if(error.getType() != null) {
                message += "(type: " + error.getType() + ")";
            }
            throw new LSException(LSException.SERIALIZE_ERR, message);
        }
    }
}
