/*
 * Carries the SAX parse errors found in a clustering configuration. getMessage appends every error
 * to the fixed base message as five labelled lines.
 */
package com.minetra.util;

import java.util.List;

import org.xml.sax.SAXParseException;

/**
 * Exception that is thrown when the clustering configuration contains errors.
 */
public class MinetraClusteringConfigurationException extends RuntimeException {

    private static final long serialVersionUID = -2142770893269433423L;
    private final List<SAXParseException> errors;

    public MinetraClusteringConfigurationException(List<SAXParseException> errors) {
        super("Error(s) in clustering configuration");
        // The list is kept by reference, so errors added to it later still appear in getMessage.
        this.errors = errors;
    }

    /**
     * A missing public or system id prints as "null", because StringBuilder appends null strings
     * that way.
     */
    private String formatError(SAXParseException exception) {
        return new StringBuilder()
                .append("Line:        ").append(exception.getLineNumber()).append("\n")
                .append("Column:      ").append(exception.getColumnNumber()).append("\n")
                .append("Public Id:   ").append(exception.getPublicId()).append("\n")
                .append("System Id:   ").append(exception.getSystemId()).append("\n")
                .append("Message:     ").append(exception.getMessage()).append("\n")
                .toString();
    }

    /**
     * An empty list yields an empty string. A null list throws NullPointerException when
     * getMessage is called.
     */
    private String formatErrors(List<SAXParseException> errorList) {
        StringBuilder sb = new StringBuilder();
        for (SAXParseException spe : errorList) {
            sb.append(formatError(spe));
        }
        return sb.toString();
    }

    /**
     * Returns a String concerning the errors in the clustering configuration.
     */
    @Override
    public String getMessage() {
        // The errors are formatted on every call rather than once in the constructor.
        return super.getMessage() + " : " + formatErrors(errors);
    }

}
