/*
 * Carries an integer error code and an optional construct name next to the message; when a name is
 * given it is appended to the message text, and getName returns it separately.
 */
package com.minetra.xpath;

/**
 * An error found while parsing or evaluating an XPath or XPointer
 * expression. The code tells the kind of error; the message may name the
 * construct (function, variable, method) it concerns.
 */
public class XPathException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    private final String name;

    public XPathException(int code, String message) {
        this(code, message, null);
    }

    public XPathException(int code, String message, String name) {
        // Example: code 9, message "WRONG ARGS" and name "concat" give the text "WRONG ARGS:
        // concat"; a null name leaves the message unchanged.
        super(name == null ? message : message + ": " + name);
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the name of the construct concerned, or null
     */
    public String getName() {
        return name;
    }
}
