/*
 * Implements xs:double values over a primitive double, including NaN, the infinities and negative
 * zero. Arithmetic calls checkOperands and then computes in double, so every accepted operand is
 * widened and the result is a DoubleValue; durations take over multiplication. Rounding converts
 * to BigDecimal through the private roundTo and back, then restores the negative zero sign that
 * the conversion loses. toString chooses between plain decimal notation and the XPath double form
 * by magnitude.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.TypeConverter;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Numeric value that represents the xs:double datatype.
 */
public class DoubleValue extends FloatingPointValue
{
	/**
	 * -0.0 == 0.0 is true in Java, so negative zero is recognized by comparing raw bits against
	 * this constant.
	 */
	private static final long NEGATIVE_ZERO_BITS = Double.doubleToRawLongBits(-0.0);

	private final double value;

	public DoubleValue(double v)
	{
		this.value = v;
	}

	public DoubleValue(String v)
	{
		this.value = TypeConverter.parseDouble(v);
	}

	public DoubleValue(org.w3c.dom.TypeInfo schemaTypeInfo, String v)
	{
		super(schemaTypeInfo);
		this.value = TypeConverter.parseDouble(v);
	}

	@Override
	public short getNodeType()
	{
		return MinetraXQueryValueIf.DOUBLE;
	}

	@Override
	public short getDataModelType()
	{
		return MinetraXQueryValueIf.DOUBLE;
	}

	@Override
	public boolean asBoolean()
	{
		// Zero of either sign and NaN are false; every other value, including the infinities, is
		// true.
		return this.value != 0 && !Double.isNaN(this.value);
	}

	@Override
	public float asFloat()
	{
		return (float) this.value;
	}

	@Override
	public double asDouble()
	{
		return this.value;
	}

	@Override
	public BigDecimal asDecimal()
	{
		// valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than its full
		// binary expansion; NaN and the infinities throw NumberFormatException here.
		return BigDecimal.valueOf(value);
	}

	@Override
	public int asExactInt()
	{
		int i = (int) this.value;
		// Returns the value only if the cast loses nothing: 3.0 gives 3 and 3.5 gives 0. NaN and
		// out-of-range values also give 0, because their cast result does not compare equal.
		if (this.value == i)
			return i;
		else
			return 0;
	}

	@Override
	public int ceilingIntValue()
	{
		// Math.ceil runs before the cast, so -2.5 gives -2 and 2.1 gives 3.
		return (int) Math.ceil(value);
	}

	@Override
	public int floorIntValue()
	{
		return (int) value;
	}

	@Override
	public XQueryValue add(XQueryStackTraceElement info, XQueryValue v)
	{
		checkOperands(info, v, "Plus");
		return new DoubleValue(asDouble() + v.asDouble());
	}

	@Override
	public XQueryValue subtract(XQueryStackTraceElement info, XQueryValue v)
	{
		checkOperands(info, v, "Minus");
		return new DoubleValue(asDouble() - v.asDouble());
	}

	@Override
	public XQueryValue multiply(XQueryStackTraceElement info, XQueryValue v)
	{
		switch (v.getDataModelType())
		{
			case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
			case MinetraXQueryValueIf.DAY_TIME_DURATION:
				// The operands are swapped so that the duration performs the multiplication.
				return v.multiply(info, this);

			default:
				checkOperands(info, v, "Multiply");
				return new DoubleValue(asDouble() * v.asDouble());
		}
	}

	@Override
	public XQueryValue divide(XQueryStackTraceElement info, XQueryValue v)
	{
		checkOperands(info, v, "Divide");
		return new DoubleValue(asDouble() / v.asDouble());
	}

	@Override
	public XQueryValue integerDivide(XQueryStackTraceElement info, XQueryValue v)
	{
		// Infinite or NaN dividends are refused with FOAR0002 before the superclass does the
		// division.
		if (Double.isInfinite(value))
		{
			throw new MinetraXQueryTypeException(info, "FOAR0002", "Integer division with dividend being infinite");
		}
		if (isNaN())
		{
			throw new MinetraXQueryTypeException(info, "FOAR0002", "Integer division with dividend being NaN");
		}
		return super.integerDivide(info, v);
	}

	@Override
	public XQueryValue modulo(XQueryStackTraceElement info, XQueryValue v)
	{
		checkOperands(info, v, "Mod");
		// Java's % keeps the sign of the dividend: -7.0 % 2.0 gives -1.0.
		return new DoubleValue(asDouble() % v.asDouble());
	}

	@Override
	public XQueryValue abs()
	{
		return new DoubleValue(Math.abs(value));
	}

	@Override
	public XQueryValue floor()
	{
		return roundTo(BigInteger.ZERO, BigDecimal.ROUND_FLOOR);
	}

	@Override
	public XQueryValue ceiling()
	{
		return roundTo(BigInteger.ZERO, BigDecimal.ROUND_CEILING);
	}

	@Override
	public XQueryValue round()
	{
		if (value < 0)
			return roundTo(BigInteger.ZERO, BigDecimal.ROUND_HALF_DOWN);
		else
			return roundTo(BigInteger.ZERO, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Rounds to the given number of fraction digits (negative: to a power of ten), ties
	 * toward positive infinity as in round().
	 */
	@Override
	public XQueryValue roundDigits(BigInteger precision)
	{
		if (value < 0)
			return roundTo(precision, BigDecimal.ROUND_HALF_DOWN);
		else
			return roundTo(precision, BigDecimal.ROUND_HALF_UP);
	}

	@Override
	public XQueryValue roundHalfEven()
	{
		return roundTo(BigInteger.ZERO, BigDecimal.ROUND_HALF_EVEN);
	}

	@Override
	public XQueryValue roundDigitsHalfEven(BigInteger precision)
	{
		return roundTo(precision, BigDecimal.ROUND_HALF_EVEN);
	}

	private XQueryValue roundTo(BigInteger precision, int roundingMode)
	{
		if (Double.isInfinite(value) || Double.isNaN(value))
		{
			// Cannot use BigDecimal for double infinites etc, so just return
			// this.
			return this;
		}
		// Reaching this line implies a finite value, so asDecimal cannot throw here.
		BigDecimal bigDecimal = this.asDecimal();
		if (precision.signum() == -1)
		{
			BigDecimal tenPowReqZeros = new BigDecimal(BigInteger.valueOf(10).pow(-1 * precision.intValue()));
			bigDecimal = bigDecimal.divide(tenPowReqZeros, 0, roundingMode);
			bigDecimal = bigDecimal.multiply(tenPowReqZeros);
		}
		else
		{
			bigDecimal = bigDecimal.setScale(precision.intValue(), roundingMode);
		}
		double result = bigDecimal.doubleValue();
		// Converting back loses the sign of zero, so round(-0.4) would become +0. A negative or
		// negative-zero input therefore forces -0.0 instead.
		if (result == 0.0 && (value < 0.0 || isNegativeZero(value)))
		{// -0 guard
			result = -0.0;
		}
		return new DoubleValue(result);
	}

	private static boolean isNegativeZero(double value)
	{
		return Double.doubleToRawLongBits(value) == NEGATIVE_ZERO_BITS;
	}

	@Override
	public String toString()
	{
		// Zero is matched first because -0.0 == 0 is true; the raw bits then decide between -0 and
		// 0.
		if (value == 0)
		{
			if (isNegativeZero(value))
				return "-0";
			else
				return "0";
		}
		else if (value == Double.POSITIVE_INFINITY)
		{
			return "INF";
		}
		else if (value == Double.NEGATIVE_INFINITY)
		{
			return "-INF";
		}
		else if (Math.abs(value) >= 1E-6 && Math.abs(value) < 1E6)
		{
			// Magnitudes in [1E-6, 1E6) print in plain decimal notation, with trailing zeros
			// stripped.
			return TypeConverter.decimalToString(TypeConverter.stripTrailingZeros(this.asDecimal()));
		}
		else
		{
			// Very small or very large magnitudes land here, and so does NaN, because it fails the
			// range comparison.
			return TypeConverter.doubleToXPathString(value);
		}
	}

	@Override
	public String getXQueryTypeName()
	{
		return "xs:double";
	}

	@Override
	public boolean isZero()
	{
		// -0.0 == 0D is true, so both zeros count.
		return value == 0D;
	}

	@Override
	public boolean isNaN()
	{
		return Double.isNaN(value);
	}

	@Override
	public boolean isNegativeInfinity()
	{
		return value == Double.NEGATIVE_INFINITY;
	}

	@Override
	public boolean isPositiveInfinity()
	{
		return value == Double.POSITIVE_INFINITY;
	}
}
