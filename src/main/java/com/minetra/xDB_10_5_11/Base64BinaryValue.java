/*
 * Holds an xs:base64Binary value as its decoded bytes. Text input is decoded once, and the text
 * form, comparisons and hash are all computed from the bytes.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.Arrays;
import java.util.Base64;

import org.w3c.dom.TypeInfo;

/**
 * Corresponds to the xs:base64Binary builtin datatype. Whitespace in the
 * lexical form is ignored; the canonical form has no line breaks.
 */
public class Base64BinaryValue extends AtomicValue2
{
	private final byte value[];

	public Base64BinaryValue(String val)
	{
		this(null, val);
	}

	public Base64BinaryValue(TypeInfo schemaTypeInfo, String val)
	{
		super(schemaTypeInfo);
		try
		{
			// All whitespace, line breaks included, is stripped first because the basic decoder
			// rejects it. val must not be null: replaceAll on null throws NullPointerException,
			// which this catch does not handle.
			this.value = Base64.getDecoder().decode(val.replaceAll("\\s", ""));
		}
		catch (IllegalArgumentException e)
		{
			// Any rejection by the decoder, such as a bad length or character, becomes FORG0001.
			throw new MinetraXQueryTypeException(null, "FORG0001", "malformed xs:base64Binary: " + val);
		}
	}

	public Base64BinaryValue(byte val[])
	{
		// The array is kept, not copied, and getByteArray returns the same array, so writing into
		// it changes this value and its hash.
		this.value = val;
	}

	@Override
	public short getDataModelType()
	{
		return MinetraXQueryValueIf.BASE64_BINARY;
	}

	@Override
	public short getNodeType()
	{
		return MinetraXQueryValueIf.BASE64_BINARY;
	}

	@Override
	public String getXQueryTypeName()
	{
		return "xs:base64Binary";
	}

	public byte[] getByteArray()
	{
		return value;
	}

	/**
	 * Two base64Binary values are equal when their bytes are; otherwise they order by their
	 * lexical forms.
	 */
	@Override
	public int compareValues(XQueryValue v, Collation collator)
	{
		if (v instanceof Base64BinaryValue)
		{
			Base64BinaryValue other = (Base64BinaryValue) v;
			if (Arrays.equals(value, other.value))
				return 0;
			// Unequal values order by their encoded text under plain String ordering, not under
			// the collation.
			return toString().compareTo(other.toString());
		}
		return super.compareValues(v, collator);
	}

	@Override
	public String toString()
	{
		return Base64.getEncoder().encodeToString(value);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(value);
	}
}
