/*
 * Integer codes for the DTD attribute types that DomAttr stores and converts to and from type
 * names; NO_ATTR_TYPE marks a missing or unrecognised type string.
 */
package com.minetra.dom;

/**
 * Attribute type constants interface.
 */
public interface AttributeTypeIf {
    static final int CDATA = 0;

    static final int ID = 1;

    static final int IDREF = 2;

    static final int IDREFS = 3;

    static final int NMTOKEN = 4;

    static final int NMTOKENS = 5;

    static final int ENTITY = 6;

    static final int ENTITIES = 7;

    static final int NOTATION = 8;

    static final int NO_ATTR_TYPE = 15;
}
