package com.minetra.core.parser;

/**
 * Remembers the names of an erroneous element or attribute found during validation, and whether it is an element
 * or an attribute.
 */
public class ValidationErrorInfo
{
    /**
     * Declares type of erroneous object.
     */
    public static final short ERR_ELEMENT = 1;

    /**
     * Declares type of erroneous object.
     */
    public static final short ERR_ATTRIBUTE = 2;

    /**
     * Set once in the constructor and always either ERR_ELEMENT or ERR_ATTRIBUTE.
     */
    private short errorType;
    private String errorLocalName;
    private String errorNameSpace;
    private String errorQualifiedName;


    /**
     * Registers information about this erroneous element or attribute.
     */
    public ValidationErrorInfo(String qualifiedName, String localName, String nameSpace, boolean attribute) {
        errorLocalName = localName;
        errorNameSpace = nameSpace;
        errorQualifiedName = qualifiedName;
        // Only the flag picks the type; the three names are kept exactly as passed, nulls
        // included.
        if (attribute) errorType = ERR_ATTRIBUTE;
        else errorType = ERR_ELEMENT;
    }


    /** Returns type of erroneous object. ERR_ELEMENT or ERR_ATTRIBUTE. */
    public short getErrorType() {
        return errorType;
    }

    public String getErrorLocalName() {
        return errorLocalName;
    }

    public String getErrorNameSpace() {
        return errorNameSpace;
    }

    public String getErrorQualifiedName() {
        return errorQualifiedName;
    }
}
