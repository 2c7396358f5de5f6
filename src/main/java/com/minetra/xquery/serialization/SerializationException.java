/*
 * Serialization error whose message is built from its QName error code, a description and its
 * parameters.
 */
package com.minetra.xquery.serialization;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.namespace.QName;

public class SerializationException extends BaseSerializationException {
    public SerializationException(QName code, Object... parameters) {
        super(code, parameters);
    }

    public SerializationException(QName code, Throwable cause, Object... parameters) {
        super(code, cause, parameters);
    }

    /**
     * Writes the code, then ": " and the description when getDescription gives one, then each
     * parameter on its own line with null shown as <null>; no code gives an empty string. Example:
     * code C, description D and parameters "x" and null give C: D, then x, then <null>, split by
     * the platform line separator.
     */
    @Override
    String format(BaseSerializationException error) {
        StringWriter result = new StringWriter();
        PrintWriter pw = new PrintWriter(result);
        final QName errorCode = error.getErrorCode();
        if (errorCode != null) {
            pw.print(errorCode);
            final String message = getDescription(error);
            if (message != null) {
                pw.print(": ");
                pw.print(message);
            }
            final Object[] parameters = error.getParameters();
            if (parameters != null) {
                for (int i = 0; i < parameters.length; i++) {
                    final Object param = parameters[i];
                    final String paramStr = param == null ? "<null>" : param.toString();
                    pw.println();
                    pw.print(paramStr);
                }
            }
        }
        return result.toString();
    }
}
