package com.minetra.xDB_10_5_13;

import com.minetra.xDB_10_5_11.Collation;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.xquery.ConfigFactory;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * The class to represent boolean atomic item. Instances of the class are
 * immutable.
 */
public class XsBoolean extends TypedValue
{
    /**
     * These are the shared instances handed out by of and fromString. They are built by the
     * private constructor, so they carry no TypeInfo.
     */
    private final static XsBoolean TRUE = new XsBoolean(true);
    private final static XsBoolean FALSE = new XsBoolean(false);
    private final boolean value;

    /**
     * Create a boolean item
     * @param type 
     * @param val 
     */
    public XsBoolean(final TypeInfo type, final boolean val)
    {
        // The typed constructors always create a new instance, so identity with TRUE or FALSE is
        // not a test of the value.
        super(type);
        value = val;
    }

    /**
     * Create a boolean item from its string form
     * @param type 
     * @param val 
     */
    public XsBoolean(final TypeInfo type, final String val)
    {
        super(type);
        value = ConfigFactory.parseBoolean(val);
    }

    private XsBoolean(final boolean val)
    {
        value = val;
    }

    /**
     * Get the shared item for a boolean value
     * @param val 
     */
    public static XsBoolean of(final boolean val)
    {
        return val ? TRUE : FALSE;
    }

    /**
     * Get the shared item for the string form of a boolean
     * @param value 
     */
    public static XsBoolean fromString(final String value)
    {
        return ConfigFactory.parseBoolean(value) ? TRUE : FALSE;
    }

    /**
     * Return the static node type. @see org.w3c.dom.Node#getNodeType()
     */
    @Override
    public short getNodeType()
    {
        return 301;
    }

    /**
     * @return the xs:boolean modeltype
     */
    @Override
    public short getTypeCode()
    {
        return 301;
    }

    /**
     * @return boolean value
     */
    @Override
    public boolean asBoolean()
    {
        return value;
    }

    /**
     * @return string value of the atomic
     */
    @Override
    public String toString()
    {
        return String.valueOf(value);
    }

    /**
     * @return float itemvalue
     */
    @Override
    public float asFloat()
    {
        return value ? 1.0F : 0.0F;
    }

    /**
     * @return double itemvalue
     */
    @Override
    public double asDouble()
    {
        return value ? 1.0 : 0.0;
    }

    /**
     * Return whether this object can be used in sarg optimization.
     * 
     * @param type
     *            the type of the comparison
     * @param modelType
     *            the xQuery model type of the other value
     * @return <code>true</code> if this value can be used, <code>false</code>
     *         if not.
     * @see com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf
     */
    @Override
    public boolean isSargOptimizable(final ExternallyOptimizableConditionIf.BinaryComparisonType type, final short modelType)
    {
        // Only another xs:boolean (code 301, as in getTypeCode) qualifies, which is the only case
        // compareTo handles itself.
        return modelType == 301;
    }

    @Override
    public int hashCode()
    {
        // These are the same constants as Boolean.hashCode, so true and false hash like
        // java.lang.Boolean.
        return value ? 1231 : 1237;
    }

    /**
     * Returns -1 if this is &lt; that and 0 if this==that and +1 if this >
     * that. NOTE: sorts false &lt; true
     */
    @Override
    public int compareTo(final ItemValue b, final Collation c)
    {
        final short type = b.getTypeCode();
        if (type != 301)
            return super.compareTo(b, c);
        final boolean otherValue = b.asBoolean();
        // false sorts before true: comparing false with true gives -1, and true with false gives
        // 1.
        final int compare = value == otherValue ? 0 : value ? 1 : -1;
        return compare;
    }

    @Override
    public String getXQueryTypeName()
    {
        return "xs:boolean";
    }

    @Override
    public int asInt()
    {
        return value ? 1 : 0;
    }

    @Override
    public BigInteger asInteger()
    {
        return value ? BigInteger.ONE : BigInteger.ZERO;
    }

    @Override
    public long asLong()
    {
        return value ? 1 : 0;
    }

    @Override
    public XQueryValue toNumeric()
    {
        // Numeric promotion yields an integer item holding 0 or 1.
        return XsInteger.fromInt(asInt());
    }

    @Override
    public BigDecimal asDecimal()
    {
        // new BigDecimal(1.0) and new BigDecimal(0.0) have scale 0, so the results carry no
        // fraction digits.
        return value ? new BigDecimal(1.0) : new BigDecimal(0.0);
    }
}
