/*
 * An xs:NOTATION atomic value that holds a notation name and reports NOTATION as both node and
 * base type. It cannot be used as a string: asString throws a type error, while toString returns
 * the name. Two notations are compared by name through the collator, and every other pairing is
 * left to the superclass.
 */
package com.minetra.xquery.types;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.comparison.StringCollator;

import org.w3c.dom.TypeInfo;

/**
 * An atomic value of type xs:NOTATION.
 */
public class XQueryNotationValue extends XQueryValue {

    private final String value;

    public XQueryNotationValue(String name) {
        this(null, name);
    }

    public XQueryNotationValue(TypeInfo t, String name) {
        super(t);
        this.value = name;
    }

    // 333 is the type code of xs:NOTATION
    public short getNodeType() {
        return MinetraXQueryValueIf.NOTATION;
    }

    public short getBaseType() {
        return MinetraXQueryValueIf.NOTATION;
    }

    public XQueryNotationValue asNotation() {
        return this;
    }

    public String asString() {
        // The error message is built from the name and the type name.
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + " (" + getXQueryTypeName() + ")" + "\" is not a string");
    }

    public String toString() {
        return value;
    }

    public int compare(XQueryValueIf v, StringCollator collator) {
        if (v.getBaseType() == MinetraXQueryValueIf.NOTATION) {
            // Reads the other instance's private name field directly, which Java allows within the
            // same class.
            return collator.compare(value, v.asNotation().value);
        }
        return super.compare(v, collator);
    }

    public String getXQueryTypeName() {
        return "xs:NOTATION";
    }

    public int hashCode() {
        // The hash comes from the name alone.
        return value.hashCode();
    }
}
