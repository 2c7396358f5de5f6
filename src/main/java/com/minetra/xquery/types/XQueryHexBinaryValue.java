/*
 * Holds an xs:hexBinary value as a byte array, built either by parsing pairs of hex digits from
 * text or from an array given as is. Comparison and hashing are based on the bytes, and toString
 * writes them back as uppercase hex, two digits per byte.
 */
package com.minetra.xquery.types;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.comparison.StringCollator;

import java.util.Arrays;

import org.w3c.dom.TypeInfo;

/**
 * Contains a byte array that represent xs:hexBinary.
 */
public class XQueryHexBinaryValue extends XQueryValue {
	
	private static final String HEX = "0123456789ABCDEF";
	
	private final byte[] value;

	public XQueryHexBinaryValue(String val) {
		this(null, val);
	}
	
	public XQueryHexBinaryValue(TypeInfo schemaTypeInfo, String val) {
		super(schemaTypeInfo);
		// Surrounding whitespace is dropped before the length check, so " 0A " is two valid digits
		// and the empty string gives an empty array.
		val = val.trim();
		int length = val.length();
		if (length % 2 != 0) {
			throw new MinetraXQueryTypeException(null, "FORG0001", "malformed xs:hexBinary, contains an odd number of characters: " + val);
		} else if (val.indexOf('-') != -1) {
			throw new MinetraXQueryTypeException(null, "FORG0001", "malformed xs:hexBinary, contains a non-hex character: -");
		}
		try {
			value = new byte[length/2];
			for (int i = 0; i < length; i+=2) {
				// Each pair parses as 0 to 255, and byteValue keeps the low eight bits, so "FF" is
				// stored as -1.
				value[i/2] = Integer.valueOf(val.substring(i, i + 2), 16).byteValue();
			}
		} catch (NumberFormatException t) {
			throw new MinetraXQueryTypeException(null, "FORG0001", "malformed xs:hexBinary, contains non hex character pairs: " + val);
		}
	}

	public XQueryHexBinaryValue(byte[] val) {
		// The array is kept without copying, and getByteArray returns it directly, so the caller
		// and this value share it.
		value = val;
	}

	@Override
	public short getBaseType() {
		return MinetraXQueryValueIf.HEX_BINARY;
	}

	@Override
	public String getXQueryTypeName() {
		return "xs:hexBinary";
	}

	@Override
	public short getNodeType() {
		return MinetraXQueryValueIf.HEX_BINARY;
	}

	public byte[] getByteArray() {
		return value;
	}
	
	@Override
	public int compare(final XQueryValueIf v, StringCollator coll) {
		switch (v.getBaseType()) {
		case MinetraXQueryValueIf.HEX_BINARY:
			if (v instanceof XQueryHexBinaryValue) {
				final XQueryHexBinaryValue hex = (XQueryHexBinaryValue) v;
				if (Arrays.equals(value, hex.value)) {
					return 0;
				}
				// Unequal arrays are ordered by their uppercase hex text. For equal lengths this
				// is unsigned byte order, so "7F" sorts before "80".
				return toString().compareTo(v.toString());
			}
			return (-1) * v.compare(this, coll);
		}
		return super.compare(v, coll);
	}

	public String toString() {
		final StringBuilder sb = new StringBuilder(value.length * 2);
		for (final byte b : value) {
			// Masking after >>> drops the sign-extended bits, so byte -1 writes FF.
			sb.append(HEX.charAt((b >>> 4) & 0x0f));
			sb.append(HEX.charAt(b & 0x0f));
		}
		return sb.toString();
	}
	
	public int hashCode() {
		return Arrays.hashCode(value);
	}
}
