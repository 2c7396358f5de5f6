/*
 * Implements xs:float values over a primitive float, with its own operand dispatch. Binary
 * operators switch on the right operand's data-model type. Float, decimal and integer operands are
 * narrowed to float and give a FloatValue. Double, untyped atomic and any-simple-type operands
 * widen this value to double and give a DoubleValue. Durations take over multiplication, and other
 * types raise XPTY0004. Conversions to double and BigDecimal both go through Float.toString, and
 * rounding runs in BigDecimal through the private roundTo, which restores negative zero
 * afterwards.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.TypeConverter;

import java.math.BigDecimal;
import java.math.BigInteger;

public class FloatValue extends FloatingPointValue
{

	/**
	 * Negative zero equals positive zero under ==, so its raw int bits are kept for
	 * isNegativeZero.
	 */
	private static final int NEGATIVE_ZERO_BITS = Float.floatToRawIntBits(-0.0f);

	private final float value;

	public FloatValue(float v)
	{
		value = v;
	}

	public FloatValue(String v)
	{
		value = TypeConverter.parseFloat(v);
	}

	public FloatValue(org.w3c.dom.TypeInfo schemaTypeInfo, String v)
	{
		super(schemaTypeInfo);
		value = TypeConverter.parseFloat(v);
	}

	@Override
	public short getNodeType()
	{
		return MinetraXQueryValueIf.FLOAT;
	}

	@Override
	public short getDataModelType()
	{
		return MinetraXQueryValueIf.FLOAT;
	}

	@Override
	public boolean asBoolean()
	{
		// Zero of either sign and NaN are false.
		return value != 0 && !Float.isNaN(value);
	}

	@Override
	public float asFloat()
	{
		return value;
	}

	@Override
	public double asDouble()
	{
		/*
		 * Converts through the float's decimal string, so the double gets the
		 * float's shortest decimal representation instead of its binary
		 * widening.
		 */
		return Double.parseDouble(Float.toString(value));
	}

	@Override
	public BigDecimal asDecimal()
	{
		// Float.toString yields the shortest decimal that identifies the float, so 0.1f becomes
		// 0.1 rather than 0.100000001490116...; NaN and the infinities make this constructor throw
		// NumberFormatException.
		return new BigDecimal(Float.toString(value));
	}

	@Override
	public String toString()
	{
		// -0.0f == 0 holds, so zero is caught first and the sign is read from the bits.
		if (value == 0)
		{
			if (isNegativeZero(value))
				return "-0";
			else
				return "0";
		}
		else if (value == Float.POSITIVE_INFINITY)
		{
			return "INF";
		}
		else if (value == Float.NEGATIVE_INFINITY)
		{
			return "-INF";
		}
		else if (Math.abs(value) >= 1E-6f && Math.abs(value) < 1E6f)
		{
			// Magnitudes in [1E-6, 1E6) use plain decimal notation, with trailing zeros stripped.
			return TypeConverter.decimalToString(TypeConverter.stripTrailingZeros(this.asDecimal()));
		}
		else
		{
			// Very small or very large magnitudes use the XPath float form, and so does NaN,
			// because it fails the range test.
			return TypeConverter.floatToXPathString(value);
		}
	}

	@Override
	public int asExactInt()
	{
		int i = (int) value;
		// 3.0f gives 3, while 3.5f, NaN and values beyond int range fail the equality and give 0.
		if (value == i)
			return i;
		else
			return 0;
	}

	@Override
	public int ceilingIntValue()
	{
		// Math.ceil widens to double first, so -2.5f gives -2.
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
		switch (v.getDataModelType())
		{
			case MinetraXQueryValueIf.FLOAT:
			case MinetraXQueryValueIf.DECIMAL:
			case MinetraXQueryValueIf.INTEGER:
				// Decimal and integer operands are narrowed with asFloat, so adding a decimal to a
				// float gives a float.
				return new FloatValue(asFloat() + v.asFloat());

			case MinetraXQueryValueIf.DOUBLE:
			case MinetraXQueryValueIf.UNTYPED_ATOMIC:
			case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
				// asDouble widens this float through its decimal string, so 0.1f contributes 0.1
				// to the double sum.
				return new DoubleValue(asDouble() + v.asDouble());

			default:
				throw new MinetraXQueryTypeException(info, "XPTY0004", "Plus on incompatible types "
						+ getXQueryTypeName() + " and " + v.getXQueryTypeName());
		}
	}

	@Override
	public XQueryValue subtract(XQueryStackTraceElement info, XQueryValue v)
	{
		switch (v.getDataModelType())
		{
			case MinetraXQueryValueIf.FLOAT:
			case MinetraXQueryValueIf.DECIMAL:
			case MinetraXQueryValueIf.INTEGER:
				return new FloatValue(asFloat() - v.asFloat());

			case MinetraXQueryValueIf.DOUBLE:
			case MinetraXQueryValueIf.UNTYPED_ATOMIC:
			case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
				return new DoubleValue(asDouble() - v.asDouble());

			default:
				throw new MinetraXQueryTypeException(info, "XPTY0004", "Minus on incompatible types "
						+ getXQueryTypeName() + " and " + v.getXQueryTypeName());
		}
	}

	@Override
	public XQueryValue multiply(XQueryStackTraceElement info, XQueryValue v)
	{
		switch (v.getDataModelType())
		{
			case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
			case MinetraXQueryValueIf.DAY_TIME_DURATION:
				// The operands are swapped so that the duration multiplies itself by this number.
				return v.multiply(info, this);

			case MinetraXQueryValueIf.FLOAT:
			case MinetraXQueryValueIf.DECIMAL:
			case MinetraXQueryValueIf.INTEGER:
				return new FloatValue(asFloat() * v.asFloat());

			case MinetraXQueryValueIf.DOUBLE:
			case MinetraXQueryValueIf.UNTYPED_ATOMIC:
			case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
				return new DoubleValue(asDouble() * v.asDouble());

			default:
				throw new MinetraXQueryTypeException(info, "XPTY0004", "Multiply on incompatible types "
						+ getXQueryTypeName() + " and " + v.getXQueryTypeName());
		}
	}

	@Override
	public XQueryValue divide(XQueryStackTraceElement info, XQueryValue v)
	{
		switch (v.getDataModelType())
		{
			case MinetraXQueryValueIf.FLOAT:
			case MinetraXQueryValueIf.DECIMAL:
			case MinetraXQueryValueIf.INTEGER:
				// Float division by zero gives an infinity or NaN rather than an error, even for a
				// zero integer or decimal divisor.
				return new FloatValue(asFloat() / v.asFloat());

			case MinetraXQueryValueIf.DOUBLE:
			case MinetraXQueryValueIf.UNTYPED_ATOMIC:
			case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
				return new DoubleValue(asDouble() / v.asDouble());

			default:
				throw new MinetraXQueryTypeException(info, "XPTY0004", "Divide on incompatible types "
						+ getXQueryTypeName() + " and " + v.getXQueryTypeName());
		}
	}

	@Override
	public XQueryValue integerDivide(XQueryStackTraceElement info, XQueryValue v)
	{
		// Infinite or NaN dividends raise FOAR0002 before the superclass handles the division.
		if (Float.isInfinite(value))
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
		switch (v.getDataModelType())
		{
			case MinetraXQueryValueIf.FLOAT:
			case MinetraXQueryValueIf.DECIMAL:
			case MinetraXQueryValueIf.INTEGER:
				// % keeps the dividend's sign: -7f % 2f gives -1f.
				return new FloatValue(asFloat() % v.asFloat());

			case MinetraXQueryValueIf.DOUBLE:
			case MinetraXQueryValueIf.UNTYPED_ATOMIC:
			case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
				return new DoubleValue(asDouble() % v.asDouble());

			default:
				throw new MinetraXQueryTypeException(info, "XPTY0004", "Mod on incompatible types "
						+ getXQueryTypeName() + " and " + v.getXQueryTypeName());
		}
	}

	@Override
	public XQueryValue abs()
	{
		return new FloatValue(Math.abs(value));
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
		// Halves go toward positive infinity: 2.5f gives 3 and -2.5f gives -2.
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
		// Ties go to even: 0.5f gives 0 and 1.5f gives 2.
		return roundTo(BigInteger.ZERO, BigDecimal.ROUND_HALF_EVEN);
	}

	@Override
	public XQueryValue roundDigitsHalfEven(BigInteger precision)
	{
		return roundTo(precision, BigDecimal.ROUND_HALF_EVEN);
	}

	private XQueryValue roundTo(BigInteger precision, int roundingMode)
	{
		// asDecimal cannot represent these values, and the value is immutable, so the instance
		// itself is returned.
		if (Float.isInfinite(value) || Float.isNaN(value))
		{

			// Cannot use BigDecimal for float infinites etc, so just return
			// this.
			return this;
		}
		// Rounding starts from the Float.toString decimal, so a tie such as 2.5f is seen exactly
		// as 2.5.
		BigDecimal bigDecimal = this.asDecimal();
		if (precision.signum() == -1)
		{
			// Negative precision example: with precision -1, 1234.5f divides to 123.45, rounds to
			// 123 and multiplies back to 1230.
			BigDecimal tenPowReqZeros = new BigDecimal(BigInteger.valueOf(10).pow(-1 * precision.intValue()));
			bigDecimal = bigDecimal.divide(tenPowReqZeros, 0, roundingMode);
			bigDecimal = bigDecimal.multiply(tenPowReqZeros);
		}
		else
		{
			bigDecimal = bigDecimal.setScale(precision.intValue(), roundingMode);
		}

		// floatValue may round the decimal again to the nearest float, and a zero result loses any
		// sign.
		float result = bigDecimal.floatValue();
		// Negative or negative-zero inputs that round to zero keep the sign: round(-0.3f) gives
		// -0.
		if (result == 0.0f && (value < 0 || isNegativeZero(value)))
		{// -0 guard
			result = -0.0f;
		}

		return new FloatValue(result);
	}

	private static boolean isNegativeZero(float value)
	{
		return Float.floatToRawIntBits(value) == NEGATIVE_ZERO_BITS;
	}

	@Override
	public String getXQueryTypeName()
	{
		return "xs:float";
	}

	@Override
	public boolean isZero()
	{
		// True for both 0.0f and -0.0f.
		return value == 0;
	}

	@Override
	public boolean isNaN()
	{
		return Float.isNaN(value);
	}

	@Override
	public boolean isNegativeInfinity()
	{
		return Float.NEGATIVE_INFINITY == value;
	}

	@Override
	public boolean isPositiveInfinity()
	{
		return Float.POSITIVE_INFINITY == value;
	}
}
