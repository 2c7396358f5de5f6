/*
 * Gives float and double values one infinity test: isInfinite is true when either of the
 * subclass's sign-specific infinity checks is true.
 */
package com.minetra.xDB_10_5_11;

import org.w3c.dom.TypeInfo;

/**
 * Base class of the xs:float and xs:double values, which unlike the other
 * numeric values can be NaN or infinite.
 */
public abstract class FloatingPointValue extends NumericValue {

	protected FloatingPointValue(TypeInfo schemaTypeInfo) {
		super(schemaTypeInfo);
	}

	protected FloatingPointValue() {
		super();
	}

	@Override
	public boolean isInfinite() {
		return isPositiveInfinity() || isNegativeInfinity();
	}
}
