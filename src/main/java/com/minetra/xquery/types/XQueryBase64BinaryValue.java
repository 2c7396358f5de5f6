/*
 * Holds an xs:base64Binary value as its decoded bytes. Text is trimmed and decoded on construction
 * and fails with FORG0001 if it does not decode, and toString encodes the bytes back. Comparison
 * and hashing work on the byte content.
 */
package com.minetra.xquery.types;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.Base64;
import com.minetra.xquery.comparison.StringCollator;

import java.util.Arrays;

import org.w3c.dom.TypeInfo;

public class XQueryBase64BinaryValue extends XQueryValue {
    private final byte[] value;

    public XQueryBase64BinaryValue(String val) { this(null, val); }

    public XQueryBase64BinaryValue(TypeInfo schemaTypeInfo, String val)
    {
        super(schemaTypeInfo);
        val = val.trim();
        this.value = Base64.decodeToBytes(val);
        // A null result from the decoder marks text that is not valid base64, and the error
        // message repeats the trimmed text.
        if (this.value == null) throw new MinetraXQueryTypeException(null, "FORG0001", "Illegal value for xs:base64Binary: " + val);
    }

    public XQueryBase64BinaryValue(byte[] val)
    {
        // Stores the given array itself rather than a copy, and calls the base class's no-argument
        // constructor.
        this.value = val;
    }

    public short getBaseType() {
        return MinetraXQueryValueIf.BASE64_BINARY;
    }

    public String getXQueryTypeName()
    {
        return "xs:base64Binary";
    }

    public short getNodeType() {
        return MinetraXQueryValueIf.BASE64_BINARY;
    }

    public String toString()
    {
        return Base64.encodeToString(this.value);
    }

    public byte[] getByteArray()
    {
        return this.value;
    }

    public int hashCode()
    {
        return Arrays.hashCode(this.value);
    }

    public int compare(XQueryValueIf v, StringCollator collator)
    {
        if (v.getBaseType() == MinetraXQueryValueIf.BASE64_BINARY) {
            if ((v instanceof XQueryBase64BinaryValue)) {
                if (Arrays.equals(this.value, ((XQueryBase64BinaryValue)v).value))
                    return 0;
                // Arrays that differ are ordered by their encoded text, not by byte value.
                return toString().compareTo(v.toString());
            }

            // Another implementation of the same base type makes the comparison, and its result is
            // negated so that this value stays on the left.
            return -1 * v.compare(this, collator);
        }

        return super.compare(v, collator);
    }
}
