/*
 * Defines the common base of the serialization runtime exceptions: each carries a QName error code
 * and optional parameters, and getMessage hands both to the subclass's format, which can look up
 * the code's fixed text through getDescription. The codes in the XQuery error namespace use the
 * err prefix, while SERIALIZATION_FAILED and NOT_INITIALIZED have no namespace.
 */
package com.minetra.xquery.serialization;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Base of the serialization errors: an error code (a QName whose local part is reported as the
 * XQuery error code), optional parameters, and a message built by the subclass from both.
 */
public abstract class BaseSerializationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private static final String ERR_NS = "http://www.w3.org/2005/xqt-errors";

    /** Writing the output failed (I/O). */
    public static final QName SERIALIZATION_FAILED = new QName("SERIALIZATION_FAILED");
    /** The encoder was used before it was set up. */
    public static final QName NOT_INITIALIZED = new QName("NOT_INITIALIZED");
    /** The requested output encoding is not supported. */
    public static final QName UNSUPPORTED_ENCODING = new QName(ERR_NS, "SESU0007", "err");
    /** omit-xml-declaration is yes while standalone or doctype-system asks for a declaration. */
    public static final QName OMIT_DECLARATION_WITH_DOCTYPE = new QName(ERR_NS, "SEPM0009", "err");
    /** Unicode normalization of the output failed. */
    public static final QName NORMALIZATION_FAILED = new QName(ERR_NS, "SESU0011", "err");
    /** The requested version or method is not supported. */
    public static final QName UNSUPPORTED_FEATURE = new QName(ERR_NS, "SESU0013", "err");
    /** A serialization parameter has a value outside its domain. */
    public static final QName UNSUPPORTED_OPTION_VALUE = new QName(ERR_NS, "SEPM0016", "err");
    /** The standalone parameter has a value other than yes, no or omit. */
    public static final QName INVALID_STANDALONE = new QName(ERR_NS, "SEPM0016", "err");
    /** The serialization parameter is not known. */
    public static final QName OPTION_NOT_SUPPORTED = new QName(ERR_NS, "SEPM0017", "err");

    /**
     * Keyed by QName, whose equality compares namespace and local part but not prefix;
     * INVALID_STANDALONE has the same namespace and local part as UNSUPPORTED_OPTION_VALUE, so
     * both find the SEPM0016 entry and its "invalid serialization parameter value" text.
     */
    private static final Map<QName, String> DESCRIPTIONS = new HashMap<QName, String>();
    static {
        DESCRIPTIONS.put(SERIALIZATION_FAILED, "serialization failed");
        DESCRIPTIONS.put(NOT_INITIALIZED, "serializer not initialized");
        DESCRIPTIONS.put(UNSUPPORTED_ENCODING, "encoding not supported");
        DESCRIPTIONS.put(OMIT_DECLARATION_WITH_DOCTYPE, "the XML declaration cannot be omitted with standalone or doctype-system");
        DESCRIPTIONS.put(NORMALIZATION_FAILED, "Unicode normalization not supported");
        DESCRIPTIONS.put(UNSUPPORTED_FEATURE, "serialization feature not supported");
        DESCRIPTIONS.put(UNSUPPORTED_OPTION_VALUE, "invalid serialization parameter value");
        DESCRIPTIONS.put(OPTION_NOT_SUPPORTED, "serialization parameter not supported");
    }

    private final QName errorCode;
    private final Object[] parameters;

    /**
     * Keeps the varargs array as passed; a call with no trailing arguments gives an empty array
     * rather than null.
     */
    protected BaseSerializationException(QName code, Object... parameters) {
        this.errorCode = code;
        this.parameters = parameters;
    }

    /**
     * Records cause through RuntimeException(Throwable); the message text still comes from format,
     * because getMessage is overridden.
     */
    protected BaseSerializationException(QName code, Throwable cause, Object... parameters) {
        super(cause);
        this.errorCode = code;
        this.parameters = parameters;
    }

    public QName getErrorCode() {
        return errorCode;
    }

    public Object[] getParameters() {
        return parameters;
    }

    /**
     * The description of the error's code, or null when the code has none.
     */
    String getDescription(BaseSerializationException error) {
        // Reads the code of the given error, not of this instance; a null code, or a code with no
        // entry in the map, yields null.
        return error.getErrorCode() == null ? null : DESCRIPTIONS.get(error.getErrorCode());
    }

    /**
     * Builds the message text of the error.
     */
    abstract String format(BaseSerializationException error);

    @Override
    public String getMessage() {
        // The text is built anew on every call, and Throwable.toString also goes through this
        // method, so format runs there too.
        return format(this);
    }
}
