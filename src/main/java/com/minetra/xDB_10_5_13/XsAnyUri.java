package com.minetra.xDB_10_5_13;

import com.minetra.xDB_10_5_11.Collation;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.xquery.ConfigFactory;

import org.w3c.dom.TypeInfo;

/**
 * This class gathers operations of <a
 * href="http://www.w3.org/2001/XMLSchema#anyURI">xs:anyURI</a> data type.
 */
public class XsAnyUri extends TypedValue
{
    private final String value;

    /**
     * Construct an {@link XsAnyUri} instance from the specified String
     * 
     * @param val
     *            The String that this XsAnyUri instance is to represent.
     */
    public XsAnyUri(String val)
    {
        // Normalizing here means asString, equals and hashCode all see the normalized form, not
        // the raw argument.
        value = ConfigFactory.normalizeUri(val);
    }

    /**
     * Construct an {@link XsAnyUri} instance from the specified String
     * 
     * @param type
     *            The {@link TypeInfo} for this XsAnyUri instance or
     *            <code>null</code> when no explicit type information is
     *            available.
     * @param val
     *            The Java String that this XsAnyUri instance is to represent.
     */
    public XsAnyUri(final TypeInfo type, final String val)
    {
        super(type);
        // Same normalization as the single-argument constructor; the two must stay in step.
        value = ConfigFactory.normalizeUri(val);
    }

    /**
     * Return the static node type. @see org.w3c.dom.Node#getNodeType()
     */
    @Override
    public short getNodeType()
    {
        // Same code as getTypeCode; 331 is the xs:anyURI code that compareTo and isSargOptimizable
        // test for.
        return 331;
    }
    /**
     * Return the string value - invoked to serialize the item
     * 
     * @return the string value
     */
    @Override
    public String asString()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value;
    }
    /**
     * Typecode of xs:anyURI
     * 
     * @return the xs:anyURI type code
     */
    @Override
    public short getTypeCode()
    {
        return 331;
    }

    /**
     * Returns itself, i.e. is already an atomic object
     */
    @Override
    public XsAnyUri atomize()
    {
        return this;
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
        // Keep this pair of codes in step with compareTo, which orders exactly these two as
        // strings. Any other code is not offered to sarg optimization.
        return modelType == 331 || modelType == 318;
    }

    /**
     * Returns -1 if this is &lt; that and 0 if this==that and + 1 if this >
     * that
     */
    @Override
    public int compareTo(final ItemValue b, final Collation c)
    {
        final short modeltype = b.getTypeCode();
        // Only codes 331 and 318 are ordered here, by the collation on the string forms. Every
        // other code goes to the superclass rule.
        if (!(modeltype == 331 || modeltype == 318))
            return super.compareTo(b, c);
        final String s1 = this.asString();
        final String s2 = b.asString();
        return c.compare(s1, s2);
    }

    @Override
    public String getXQueryTypeName()
    {
        return "xs:anyURI";
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        return value.hashCode();
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // This is an exact class match, so a subclass instance never equals an XsAnyUri, even with
        // the same value.
        if (getClass() != obj.getClass())
            return false;
        final XsAnyUri other = (XsAnyUri) obj;
        if (value == null)
        {
            if (other.value != null)
                return false;
        }
        else if (!value.equals(other.value))
            return false;
        return true;
    }

}
