/*
 * Shared base for the numeric value types: a value marks itself as a number, compares with other
 * numbers through their double form, and accepts comparison with its own base type and the numeric
 * type codes. Integer division checks the divisor here, then delegates the quotient to the
 * subclass's div and truncates it with asInteger. Subclasses supply rounding, the zero test and
 * the int conversions. The NaN and infinity tests default to false, so only types that can hold
 * such values need to override them. The hash is taken from the double form, so numeric subtypes
 * whose doubles match hash alike.
 */
package com.minetra.xquery.types;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.comparison.StringCollator;

import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * This class implements methods that are common to all numeric subtypes
 */
public abstract class XQueryNumberValue extends XQueryValue
{
	public XQueryNumberValue(TypeInfo schemaTypeInfo)
	{
		super(schemaTypeInfo);
	}

	public XQueryNumberValue()
	{
		super();
	}

	@Override
	public XQueryNumberValue asXQueryNumberValue()
	{
		return this;
	}

	@Override
	public boolean isNumber()
	{
		return true;
	}

	public abstract int asIntOrZero();

	public abstract int asIntRoundUp();

	public abstract int asIntRoundDown();

	@Override
	public int compare(XQueryValueIf v, StringCollator collator)
	{
		// Any numeric operand is compared numerically whatever its subtype, so integer 2 against
		// double 2.0 gives 0; non-numbers fall back to the generic comparison.
		if (v.isNumber())
		{
			return compare(v.asNumber());
		}
		return super.compare(v, collator);
	}

	protected int compare(XQueryNumberValue other)
	{
		// Double.compare puts -0.0 below 0.0 and NaN above everything, and treats NaN as equal to
		// NaN; XQueryRealValue overrides this for the NaN case.
		return Double.compare(asDouble(), other.asDouble());
	}

	/**
	 * The comparison kind is ignored; only the operand's type code decides, and it must be this
	 * value's base type or DECIMAL, FLOAT, INTEGER or DOUBLE.
	 */
	@Override
	public boolean isComparableTo(ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType,
			short otherType)
	{
		// the own base type and the numeric type codes
		return otherType == getBaseType()
				|| otherType == MinetraXQueryValueIf.DECIMAL
				|| otherType == MinetraXQueryValueIf.FLOAT
				|| otherType == MinetraXQueryValueIf.INTEGER
				|| otherType == MinetraXQueryValueIf.DOUBLE;
	}

	@Override
	public XQueryValueIf idiv(XQueryStackTraceElement info, XQueryValueIf v)
	{
		checkIncompatibleTypes(info, v, "Integer divide");
		// Zero is tested before NaN, so a zero divisor always reports FOAR0001.
		if (v.asNumber().isZero())
			throw new MinetraXQueryErrorException(info, "FOAR0001", "Division by zero");
		if (v.asNumber().isNaN())
			throw new MinetraXQueryErrorException(info, "FOAR0002", "Integer division by NaN");
		// The quotient comes from the subclass's div and is cut to an integer by its asInteger;
		// for a real quotient such as -3.5, XQueryRealValue goes through BigDecimal.toBigInteger,
		// which drops the fraction toward zero and gives -3.
		return XQueryIntegerValue.create(div(info, v).asInteger());
	}

	@Override
	public XQueryNumberValue asNumber()
	{
		return this;
	}

	public abstract XQueryValueIf absoluteValue();
	public abstract XQueryValueIf floor();
	public abstract XQueryValueIf ceiling();
	public abstract XQueryValueIf round();
	public abstract XQueryValueIf roundHalfToEven();
	public abstract XQueryValueIf roundHalfToEven(BigInteger precision);
	public abstract boolean isZero();

	/**
	 * Returns true if this value is NaN
	 */
	public boolean isNaN()
	{
		// Defaults to false; numeric types that can hold NaN override this, and idiv relies on it
		// to reject a NaN divisor.
		return false;
	}

	/**
	 * Returns true if this value is -INF
	 */
	public boolean isNegativeInfinity()
	{
		return false;
	}

	/**
	 * Returns true if this value is INF
	 */
	public boolean isPositiveInfinity()
	{
		return false;
	}

	@Override
	public final int hashCode()
	{
		// This uses the same folding as Double.hashCode and is final, so integer 1 and double 1.0
		// both hash from the bits of 1.0.
		long bits = Double.doubleToLongBits(asDouble());
		return (int) (bits ^ bits >>> 32);
	}
}
