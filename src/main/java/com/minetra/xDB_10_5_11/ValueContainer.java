/*
 * Atomic xs:NOTATION value stored as its raw string. Reading it as a string raises a type error,
 * so callers get the text through toString. Two notations are ordered by the collator on their raw
 * strings, while any other comparison goes to AtomicValue2. Hashing uses the raw string.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import org.w3c.dom.TypeInfo;

public class ValueContainer extends AtomicValue2 {
    private final String value;

    public ValueContainer(String val) {
        this(null, val);
    }

    public ValueContainer(TypeInfo schemaTypeInfo, String val) {
        super(schemaTypeInfo);
        value = val;
    }

    public short getNodeType() {
        return MinetraXQueryValueIf.NOTATION;
    }

    public short getDataModelType() {
        return MinetraXQueryValueIf.NOTATION;
    }

    public ValueContainer toValueContainer() {
        return this;
    }

    public String asString() {
        // xs:NOTATION is not a string type, so asString always throws; the message embeds the raw
        // text and the type name.
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + " (" + getXQueryTypeName() + ")" + "\" is not a string");
    }

    public String toString() {
        return value;
    }

    public int compareValues(XQueryValue other, Collation collator) {
        // Notations are matched by data model type, then compared on raw text with the caller's
        // collator rather than plain String ordering.
        if (other.getDataModelType() == MinetraXQueryValueIf.NOTATION)
            return collator.compare(value, other.toValueContainer().value);
        else
            return super.compareValues(other, collator);
    }

    public String getXQueryTypeName() {
        return "xs:NOTATION";
    }

    public int hashCode() {
        return value.hashCode();
    }
}
