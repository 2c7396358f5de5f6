/*
 * Holds xs:hexBinary as a byte array decoded from pairs of hex digits, one byte per pair. The
 * string constructor trims the input and throws FORG0001 for an odd length, a minus sign, or pairs
 * that do not parse in base 16. The byte-array constructor stores the given array as it is.
 * toString re-encodes the bytes in uppercase hex, and comparison and hashing both work on the
 * bytes.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.Arrays;

/**
 * Corresponds to the xs:hexBinary builtin datatype.
 */
public class HexBinaryValue extends AtomicValue2
{
	final private byte value[];

	public HexBinaryValue(String val)
	{
		this(null, val);
	}

	public HexBinaryValue(org.w3c.dom.TypeInfo schemaTypeInfo, String val)
	{
		super(schemaTypeInfo);
		val = val.trim();
		int length = val.length();

		if (length % 2 != 0)
			throw new MinetraXQueryTypeException(null, "FORG0001",
					"malformed xs:hexBinary, contains an odd number of characters: " + val);

		// Integer.valueOf would accept a sign, so reject it explicitly
		if (val.indexOf('-') != -1)
			throw new MinetraXQueryTypeException(null, "FORG0001",
					"malformed xs:hexBinary, contains a non-hex character: -");

		try
		{
			this.value = new byte[length / 2];
			// Each pair becomes one byte: "0AfF" gives 0x0A and then 0xFF, which byteValue stores
			// as -1; an empty string gives an empty array.
			for (int i = 0; i < length; i += 2)
				this.value[i / 2] = Integer.valueOf(val.substring(i, i + 2), 16).byteValue();
		}
		catch (NumberFormatException t)
		{
			throw new MinetraXQueryTypeException(null, "FORG0001",
					"malformed xs:hexBinary, contains non hex character pairs: " + val);
		}
	}

	public HexBinaryValue(byte val[])
	{
		// The array is kept by reference, not copied, and getByteArray hands out that same array.
		this.value = val;
	}

	@Override
	public short getDataModelType()
	{
		return MinetraXQueryValueIf.HEX_BINARY;
	}

	@Override
	public String getXQueryTypeName()
	{
		return "xs:hexBinary";
	}

	@Override
	public short getNodeType()
	{
		return MinetraXQueryValueIf.HEX_BINARY;
	}

	public byte[] getByteArray()
	{
		return value;
	}

	@Override
	public int compareValues(XQueryValue v, Collation collator)
	{
		if (v.getDataModelType() == MinetraXQueryValueIf.HEX_BINARY)
		{
			if (v instanceof HexBinaryValue)
			{
				HexBinaryValue hex = (HexBinaryValue) v;
				if (Arrays.equals(value, hex.value))
					return 0;
				// Unequal arrays compare by their uppercase hex strings, so 0x0A sorts before
				// 0xFF.
				return toString().compareTo(v.toString());
			}
			else
			{
				// Other hexBinary implementations compare from their own side, and the result is
				// negated to keep this operand first.
				return -1 * v.compareValues(this, collator);
			}
		}
		return super.compareValues(v, collator);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(value.length * 2);
		for (byte b : value)
		{
			// >>> acts on the sign-extended int, so the 0x0F mask is what limits the index to the
			// high nibble; byte -1 prints as FF.
			sb.append("0123456789ABCDEF".charAt((b >>> 4) & 0x0F));
			sb.append("0123456789ABCDEF".charAt(b & 0x0F));
		}
		return sb.toString();
	}

	@Override
	public int hashCode()
	{
		// Hashes the bytes, matching the Arrays.equals test that compareValues uses for equality.
		return Arrays.hashCode(value);
	}

}
