/*
 * Base for floating-point numbers. It makes two NaNs compare as unequal and derives the integer
 * conversions from the decimal form.
 */
package com.minetra.xquery.types;

import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

abstract class XQueryRealValue extends XQueryNumberValue
{
	protected XQueryRealValue(TypeInfo schemaTypeInfo)
	{
		super(schemaTypeInfo);
	}

	protected XQueryRealValue()
	{
		super();
	}

	@Override
	protected int compare(XQueryNumberValue other)
	{
		double d1 = asDouble();
		double d2 = other.asDouble();
		// Double.compare would return 0 for two NaNs; returning 1 keeps NaN from comparing equal
		// to NaN.
		if (Double.isNaN(d1) && Double.isNaN(d2))
		{
			return 1;
		}
		return Double.compare(d1, d2);
	}

	@Override
	public BigInteger asInteger()
	{
		// toBigInteger drops the fraction toward zero, so 2.9 gives 2 and -2.9 gives -2.
		return asDecimal().toBigInteger();
	}

	@Override
	public long asLong()
	{
		// longValue and intValue keep only the low-order bits, so values outside the target range
		// wrap around.
		return asInteger().longValue();
	}

	@Override
	public int asInt()
	{
		return asInteger().intValue();
	}
}
