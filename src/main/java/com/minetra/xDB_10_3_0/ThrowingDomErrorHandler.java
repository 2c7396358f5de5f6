package com.minetra.xDB_10_3_0;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.ls.LSException;

/**
 * A DOMErrorHandler implementation that will throw the wrapped exception if applicable.
 * If the wrapped exception is not a RuntimeException or Error it will throw a new LSException
 * with the wrapped exception as its cause. Warnings are accepted without throwing.
 */
public class ThrowingDomErrorHandler implements DOMErrorHandler {
  @Override
  public boolean handleError(DOMError error) {
    // Warnings return true so processing continues; errors and fatal errors always throw.
    if (error.getSeverity() != DOMError.SEVERITY_WARNING) {
      if (error.getRelatedException() != null) {
        Throwable wrappedException = (Throwable) error.getRelatedException();
        if (wrappedException instanceof Error) {
          throw (Error) wrappedException;
        }

        if (wrappedException instanceof RuntimeException) {
          throw (RuntimeException) wrappedException;
        }

        // Checked exceptions are wrapped as SERIALIZE_ERR, with the original kept as the cause.
        LSException ls = new LSException(LSException.SERIALIZE_ERR,
                                         wrappedException.getMessage());
        ls.initCause(wrappedException);
        throw ls;
      }
      String message = error.getMessage();
      if (error.getType() != null) {
        // No space is inserted before "(type:".
        message += "(type: " + error.getType() + ")";
      }
      throw new LSException(LSException.SERIALIZE_ERR, message);
    }

    return true;
  }
}
