package com.minetra.xDB_10_5_11;

import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * Base class for numeric atomic values; the integral conversions are derived
 * from {@link #asDecimal()}.
 */
public abstract class NumericValue extends AtomicValue {
	
	protected NumericValue(TypeInfo schemaTypeInfo) {
		super(schemaTypeInfo);
	}
	
	protected NumericValue() {
		super();
	}
	
	// Two NaN values never compare as equal.
	@Override
	protected int compareNumber(AtomicValue other) {
		double d1 = asDouble();
		double d2 = other.asDouble();
		// Returning 1 keeps NaN against NaN from ever being 0. Other pairs follow Double.compare.
		if (Double.isNaN(d1) && Double.isNaN(d2)) {
			return 1;
		}
		return Double.compare(d1, d2);
	}
	
	@Override
	public BigInteger asInteger() {
		// The fraction is truncated toward zero: 2.7 gives 2, and -2.7 gives -2.
		return asDecimal().toBigInteger();
	}

	@Override
	public long asLong() {
		return asInteger().longValue();
	}

	@Override
	public int asInt() {
		return asInteger().intValue();
	}

}
