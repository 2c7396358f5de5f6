package com.minetra.xDB_10_5_13;

import com.minetra.xDB_10_5_11.Collation;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.Arrays;

import org.w3c.dom.TypeInfo;

/**
 * An XQuery HexBinary
 */
public class XQueryHexBinary extends TypedValue {

    /**
     * Hex alphabet
     */
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * Hexbinary value
     */
    private final byte[] value;

    /**
     * Constructs a new xs:hexBinary from a string
     *
     * @param val hexBinary to parse
     */
    public XQueryHexBinary(String val) {
        this(null, val);
    }

    /**
     * Constructs a new xs:hexBinary from a string
     * 
     * @param schemaTypeInfo The type information to associate with this node.
     * @param v hexBinary to parse
     */
    public XQueryHexBinary(TypeInfo schemaTypeInfo, String v) {
        super(schemaTypeInfo);
        String val = v;
        // Surrounding whitespace is removed before the even-length check.
        val = val.trim();
        int length = val.length();
        //need an even length
        if ((length % 2) != 0) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "malformed xs:hexBinary, contains an odd number of characters: " + val);
        }

        //this is needed because Integer.valueOf accepts a sign
        if (val.indexOf('-') != -1) {
            // Integer.valueOf with radix 16 would accept a pair such as "-1", so a minus sign is
            // rejected up front.
            throw new MinetraXQueryTypeException(null, "FORG0001", "malformed xs:hexBinary, contains a non-hex character: -");
        }

        //parse the hex char pairs
        try {
            value = new byte[length / 2];
            for (int i = 0; i < length; i = i + 2) {
                // Each pair parses to 0..255, and byteValue() wraps it to a signed byte: "FF"
                // becomes -1.
                value[(i / 2)] = Integer.valueOf(val.substring(i, (i + 2)), 16).byteValue();
            }
        } catch (NumberFormatException e) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "malformed xs:hexBinary, contains non hex character pairs: " + val);
        }
    }

    /**
     * Constructs a new xs:hexBinary from decoded bytes
     * 
     * @param val decoded hexBinary
     */
    public XQueryHexBinary(byte[] val) {
        // The array is kept as given, not copied.
        value = val;
    }

    @Override
    public short getTypeCode() {
        return 335;
    }

    @Override
    public String getXQueryTypeName() {
        return "xs:hexBinary";
    }

    @Override
    public short getNodeType() {
        return 335;
    }

    public byte[] getByteArray() {
        return value;
    }

    @Override
    public int compareValues(ItemValue v, Collation collator) {
        // Equal bytes give 0. Otherwise two hexBinary values are ordered by their uppercase hex
        // strings, and other implementations of the same type code compare themselves with the
        // sign reversed.
        if (v.getTypeCode() == 335) {
            if (v instanceof XQueryHexBinary) {
                XQueryHexBinary hex = (XQueryHexBinary)v;
                //same internal byte value means equality
                if (Arrays.equals(this.value, hex.value)) {
                    return 0;
                }

                //use the toString for comparison
                return toString().compareTo(v.toString());

            } else {
                //let the other value do the comparison
                return -1 * v.compareValues(this, collator);
            }
        } else {
            return super.compareValues(v, collator);
        }
    }

    //return the hex string
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(value.length * 2);
        for (byte b : value) {
            // >>> on a byte first sign-extends it to int; the mask keeps only the high nibble, so
            // byte -1 becomes "FF". Output is always uppercase.
            sb.append(HEX_DIGITS.charAt((b >>> 4) & 0x0f));
            sb.append(HEX_DIGITS.charAt(b & 0x0f));
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
