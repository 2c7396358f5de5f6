package com.minetra.xDB_10_5_13;

import com.minetra.xDB_10_5_11.Collation;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.util.Base64Codec;

import java.util.Arrays;

import org.w3c.dom.TypeInfo;

/**
 * This class gathers operations of <a
 * href="http://www.w3.org/2001/XMLSchema#base64Binary">xs:base64Binary</a> data
 * type.
 */
public class XsBase64Binary extends TypedValue
{
    private final byte[] value;

    /**
     * 
     * @param val
     *            The base64Binary item value; must be base64-encoded value.
     */
    public XsBase64Binary(final String val)
    {
        this(null, val);
    }

    /**
     * 
     * @param type
     *            The {@link TypeInfo} for this XsBase64Binary instance or
     *            <code>null</code> when no explicit type information is
     *            available.
     * @param val
     *            The base64Binary item value; must be base64-encoded value
     *            (correct padding and allowed characters)
     * 
     */
    public XsBase64Binary(final TypeInfo type, final String val)
    {
        super(type);
        String value = val;
        // trailing and leading whitespace is ignored
        value = value.trim();
        // Decoding runs on the trimmed text. A null result from the codec marks input that is not
        // valid base64 and becomes FORG0001 below.
        this.value = Base64Codec.decode(value);

        if (this.value == null)
            throw new MinetraXQueryTypeException(null, "FORG0001", "Illegal value for xs:base64Binary: " + value);
    }

    /**
     * Create a binary item from byte[] primitive array.
     * @param args the binary data
     */
    public XsBase64Binary(final byte[] args)
    {
        // The array is stored as given, not copied. Later changes by the caller alter this item's
        // value and hash code.
        value = args;
    }

    /**
     * @return the xs:base64Binary type code
     */
    @Override
    public short getTypeCode()
    {
        return 334;
    }

    @Override
    public String getXQueryTypeName()
    {
        return "xs:base64Binary";
    }

    /**
     * @return the xs:base64Binary node type
     */
    @Override
    public short getNodeType()
    {
        return 334;
    }

    /**
     * @return string value of item
     */
    @Override
    public String toString()
    {
        return Base64Codec.encode(value);
    }

    /**
     * Return the data of this object as a byte array. It is required that the
     * client does not modify the content of the array!
     * 
     * @return the binary return value
     */
    public byte[] getByteArray()
    {
        // This is the internal array itself. Writing to it changes hashCode and compareTo results.
        return value;
    }

    @Override
    public int hashCode()
    {
        // The hash is content-based, consistent with compareTo returning 0 for identical bytes.
        return Arrays.hashCode(value);
    }

    @Override
    public int compareTo(final ItemValue b, final Collation c)
    {
        if (b.getTypeCode() == 334)
        {
            // Two XsBase64Binary items compare as 0 only on identical bytes. Another class
            // carrying code 334 is asked to compare itself with this one, and the sign is flipped.
            if (b instanceof XsBase64Binary)
                if (Arrays.equals(value, ((XsBase64Binary) b).value))
                    return 0;
                else
                    // unequal binary values are ordered by their encoded strings
                    return this.toString().compareTo(b.toString());
            else
                return -1 * b.compareTo(this, c);
        }

        return super.compareTo(b, c);
    }
}
