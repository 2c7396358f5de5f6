/*
 * Represents xs:boolean. getBooleanValue returns one of two shared instances that carry no schema
 * type info, while the public constructors create new instances that carry one. In every numeric
 * form, true converts to 1 and false to 0. Comparison is defined only against other booleans, and
 * any other type is passed to the base class.
 */
package com.minetra.xquery.types;

import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

public class XQueryBooleanValue extends XQueryValue {
    private final boolean value;
    /**
     * Built by the private constructor, so these shared instances carry no schema type info.
     */
    private static final XQueryBooleanValue BOOLEAN_TRUE = new XQueryBooleanValue(true);

    private static final XQueryBooleanValue BOOLEAN_FALSE = new XQueryBooleanValue(false);

    public XQueryBooleanValue(TypeInfo typeInfo, boolean v)
    {
        super(typeInfo);
        this.value = v;
    }

    public XQueryBooleanValue(TypeInfo typeInfo, String v) {
        super(typeInfo);
        this.value = XQueryUtil.parseBoolean(v);
    }

    private XQueryBooleanValue(boolean v) {
        this.value = v;
    }

    public static XQueryBooleanValue getBooleanValue(boolean v) { return v ? BOOLEAN_TRUE : BOOLEAN_FALSE; }

    /**
     * Parsing goes through XQueryUtil.parseBoolean, and the result is always one of the two shared
     * instances.
     */
    public static XQueryBooleanValue getBooleanValue(String v) {
        return XQueryUtil.parseBoolean(v) ? BOOLEAN_TRUE : BOOLEAN_FALSE;
    }

    public short getNodeType() {
        return MinetraXQueryValueIf.BOOLEAN;
    }

    public short getBaseType()
    {
        return MinetraXQueryValueIf.BOOLEAN;
    }

    public boolean asBoolean()
    {
        return this.value;
    }

    public String toString()
    {
        return String.valueOf(this.value);
    }

    public float asFloat()
    {
        return this.value ? 1.0F : 0.0F;
    }

    public double asDouble()
    {
        return this.value ? 1.0D : 0.0D;
    }

    public boolean isComparableTo(ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType, short otherType)
    {
        return otherType == MinetraXQueryValueIf.BOOLEAN;
    }

    public int hashCode()
    {
        // These are the same numbers Boolean.hashCode uses, so the hash depends only on the value.
        return this.value ? 1231 : 1237;
    }

    public int compare(XQueryValueIf v, StringCollator collator)
    {
        int cmp = 0;

        short type = v.getBaseType();
        if (type == MinetraXQueryValueIf.BOOLEAN) {
            boolean b = v.asBoolean();
            // Orders false before true: true against false gives 1, and false against true gives
            // -1.
            cmp = this.value == b ? 0 : this.value ? 1 : -1;
        } else {
            return super.compare(v, collator);
        }
        return cmp;
    }

    public String getXQueryTypeName()
    {
        return "xs:boolean";
    }

    public int asInt()
    {
        return this.value ? 1 : 0;
    }

    public BigInteger asInteger()
    {
        return this.value ? BigInteger.ONE : BigInteger.ZERO;
    }

    public long asLong()
    {
        return this.value ? 1L : 0L;
    }

    public XQueryNumberValue asNumber()
    {
        // The result is an integer value, 1 or 0, not a decimal.
        return XQueryIntegerValue.create(asInt());
    }

    public BigDecimal asDecimal()
    {
        // new BigDecimal(1.0D) has value 1 and scale 0, because that double is exact.
        return this.value ? new BigDecimal(1.0D) : new BigDecimal(0.0D);
    }
}
