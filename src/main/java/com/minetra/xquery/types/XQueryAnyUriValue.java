/*
 * Holds an xs:anyURI atomic value as whitespace-normalized text. It compares with anyURI or string
 * values through the supplied collator, using their string forms, and passes any other type to the
 * base class. Equality and the hash code depend on the normalized text.
 */
package com.minetra.xquery.types;

import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;

import org.w3c.dom.TypeInfo;

public class XQueryAnyUriValue extends XQueryValue {
    private final String value;

    /**
     * Normalizing on construction means every accessor, comparison and hash sees the same text,
     * whichever constructor was used.
     */
    public XQueryAnyUriValue(String v) { this.value = XQueryUtil.normalizeWhitespace(v); }

    public XQueryAnyUriValue(TypeInfo schemaTypeInfo, String v)
    {
        super(schemaTypeInfo);
        this.value = XQueryUtil.normalizeWhitespace(v);
    }

    public short getNodeType() {
        return MinetraXQueryValueIf.ANY_URI;
    }

    public String asString()
    {
        return this.value;
    }

    public String toString()
    {
        return this.value;
    }

    public short getBaseType()
    {
        return MinetraXQueryValueIf.ANY_URI;
    }

    public XQueryAnyUriValue asAnyUri()
    {
        return this;
    }

    /**
     * Only anyURI and string operands are accepted, whatever the comparison operator.
     */
    public boolean isComparableTo(ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType, short otherType)
    {
        return (otherType == MinetraXQueryValueIf.ANY_URI) || (otherType == MinetraXQueryValueIf.STRING);
    }

    public int compare(XQueryValueIf v, StringCollator collator)
    {
        short baseType = v.getBaseType();

        if ((baseType == MinetraXQueryValueIf.ANY_URI) || (baseType == MinetraXQueryValueIf.STRING)) {
            String thisString = asString();
            String otherString = v.asString();
            return collator.compare(thisString, otherString);
        }

        return super.compare(v, collator);
    }

    public String getXQueryTypeName()
    {
        return "xs:anyURI";
    }

    public int hashCode()
    {
        return this.value.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The base class's equality must hold before the runtime class and the text are compared.
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        XQueryAnyUriValue other = (XQueryAnyUriValue)obj;
        if (this.value == null) { if (other.value != null) return false; } else if (!this.value.equals(other.value)) return false;
         
        return true;
    }
}
