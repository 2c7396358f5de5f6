/*
 * Implements xs:decimal arithmetic and conversions over an immutable BigDecimal. Binary operators
 * dispatch on the data-model type of the right operand. A float operand yields a FloatValue;
 * double, untyped atomic or any-simple-type operands yield a DoubleValue; decimal or integer
 * operands keep exact BigDecimal arithmetic; any other type raises XPTY0004. Duration operands of
 * multiply are handed to the duration's own multiply. Every rounding function funnels into the
 * private roundTo, which picks setScale or divide-then-multiply by the sign of the precision.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.TypeConverter;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Numeric value that represents decimal values and holds them as a {@link BigDecimal}
 */
public class DecimalValue extends NumericValue
{
	/**
	 * Never reassigned; each arithmetic or rounding result is a new DecimalValue.
	 */
	private final BigDecimal value;

	public DecimalValue(BigDecimal v)
	{
		this.value = v;
	}

	/**
	 * Constructs a DecimalValue from a lexical representation.
	 */
	public DecimalValue(String v)
	{
		this.value = TypeConverter.parseDecimal(v);
	}

	public DecimalValue(org.w3c.dom.TypeInfo schemaTypeInfo, String v)
	{
		super(schemaTypeInfo);
		this.value = TypeConverter.parseDecimal(v);
	}

	@Override
	protected int compareNumber(AtomicValue other)
	{
		// Two decimals compare exactly with BigDecimal.compareTo, which ignores scale, so 2.0 and
		// 2.00 compare equal; mixed types go to the superclass.
		if (other.getDataModelType() == MinetraXQueryValueIf.DECIMAL)
			return asDecimal().compareTo(other.asDecimal());
		else
			return super.compareNumber(other);
	}

	@Override
	public short getNodeType()
	{
		return MinetraXQueryValueIf.DECIMAL;
	}

	@Override
	public short getDataModelType()
	{
		return MinetraXQueryValueIf.DECIMAL;
	}

	@Override
	public boolean asBoolean()
	{
		// Uses signum so that a zero of any scale, such as 0.00, is false.
		return value.signum() != 0;
	}

	@Override
	public BigDecimal asDecimal()
	{
		return this.value;
	}

	@Override
	public BigInteger asInteger()
	{
		// toBigInteger drops the fraction toward zero, so 2.7 gives 2 and -2.7 gives -2.
		return value.toBigInteger();
	}

	@Override
	public long asLong()
	{
		// The fraction is truncated first, and the narrowing to long is then left to IntegerValue.
		return IntegerValue.create(asInteger()).asLong();
	}

	@Override
	public int asInt()
	{
		return IntegerValue.create(asInteger()).asInt();
	}

	@Override
	public float asFloat()
	{
		return value.floatValue();
	}

	@Override
	public double asDouble()
	{
		return value.doubleValue();
	}

	@Override
	public String toString()
	{

		BigDecimal outVal = value;
		// compareTo is used rather than equals, because equals also compares scale and 0.000 would
		// not match 0.
		if (value.compareTo(new BigDecimal(0D)) == 0)
		{
			return "0";
		}
		// Caps output at 20 fraction digits, so a quotient from divide, which carries 100, prints
		// 1 div 3 as 0.33333333333333333333.
		if (outVal.scale() > 20)
			outVal = outVal.setScale(20, BigDecimal.ROUND_HALF_UP);
		outVal = TypeConverter.stripTrailingZeros(outVal);
		return TypeConverter.decimalToString(outVal);
	}

	@Override
	public int asExactInt()
	{
		try
		{
			// setScale(0) without a rounding mode throws ArithmeticException when nonzero fraction
			// digits would be lost, so 3.00 gives 3 but 3.5 reaches the catch and gives 0.
			BigInteger i = value.setScale(0).unscaledValue();
			// A bit length of 31 or less fits an int, including Integer.MIN_VALUE and
			// Integer.MAX_VALUE; anything larger also yields 0.
			if (i.bitLength() >= 32)
				return 0; // Bad cast..
			return i.intValue();
		}
		catch (ArithmeticException e)
		{
			// Loss of precision; return invalid result
			return 0;
		}
	}

	@Override
	public int ceilingIntValue()
	{
		try
		{
			// Rounds toward positive infinity: 2.1 gives 3 and -2.1 gives -2.
			BigInteger i = value.setScale(0, BigDecimal.ROUND_CEILING).unscaledValue();
			if (i.bitLength() >= 32)
				return 0; // Bad cast..
			return i.intValue();
		}
		catch (ArithmeticException e)
		{
			// Loss of precision; return invalid result
			return 0;
		}
	}

	@Override
	public int floorIntValue()
	{
		try
		{
			// Rounds toward negative infinity: 2.9 gives 2 and -2.1 gives -3.
			BigInteger i = value.setScale(0, BigDecimal.ROUND_FLOOR).unscaledValue();
			if (i.bitLength() >= 32)
				return 0; // Bad cast..
			return i.intValue();
		}
		catch (ArithmeticException e)
		{
			// Loss of precision; return invalid result
			return 0;
		}
	}

	@Override
	public XQueryValue add(XQueryStackTraceElement info, XQueryValue v)
	{
		switch (v.getDataModelType())
		{
			case MinetraXQueryValueIf.FLOAT:
				// A float operand makes the sum a float, so this decimal is narrowed through
				// asFloat.
				return new FloatValue(asFloat() + v.asFloat());

			case MinetraXQueryValueIf.DOUBLE:
			case MinetraXQueryValueIf.UNTYPED_ATOMIC:
			case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
				return new DoubleValue(asDouble() + v.asDouble());

			case MinetraXQueryValueIf.DECIMAL:
			case MinetraXQueryValueIf.INTEGER:
				// Exact arithmetic: 0.1 plus 0.2 gives 0.3 with no binary rounding.
				return new DecimalValue(asDecimal().add(v.asDecimal()));
			default:
				throw new MinetraXQueryTypeException(info, "XPTY0004", "Plus on imcompatible types " + getXQueryTypeName()
						+ " and " + v.getXQueryTypeName());
		}
	}

	@Override
	public XQueryValue subtract(XQueryStackTraceElement info, XQueryValue v)
	{
		switch (v.getDataModelType())
		{
			case MinetraXQueryValueIf.FLOAT:
				return new FloatValue(asFloat() - v.asFloat());

			case MinetraXQueryValueIf.DOUBLE:
			case MinetraXQueryValueIf.UNTYPED_ATOMIC:
			case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
				return new DoubleValue(asDouble() - v.asDouble());

			case MinetraXQueryValueIf.DECIMAL:
			case MinetraXQueryValueIf.INTEGER:
				return new DecimalValue(asDecimal().subtract(v.asDecimal()));

			default:
				throw new MinetraXQueryTypeException(info, "XPTY0004", "Minus on imcompatible types "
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
				// The operands are swapped so that the duration computes duration times number.
				return v.multiply(info, this);

			case MinetraXQueryValueIf.FLOAT:
				return new FloatValue(asFloat() * v.asFloat());

			case MinetraXQueryValueIf.DOUBLE:
			case MinetraXQueryValueIf.UNTYPED_ATOMIC:
			case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
				return new DoubleValue(asDouble() * v.asDouble());

			case MinetraXQueryValueIf.DECIMAL:
			case MinetraXQueryValueIf.INTEGER:
				return new DecimalValue(asDecimal().multiply(v.asDecimal()));

			default:
				throw new MinetraXQueryTypeException(info, "XPTY0004",
						"Multiply on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
		}

	}

	@Override
	public XQueryValue divide(XQueryStackTraceElement info, XQueryValue v)
	{
		switch (v.getDataModelType())
		{
			case MinetraXQueryValueIf.FLOAT:
				return new FloatValue(asFloat() / v.asFloat());

			case MinetraXQueryValueIf.DOUBLE:
			case MinetraXQueryValueIf.UNTYPED_ATOMIC:
			case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
				return new DoubleValue(asDouble() / v.asDouble());

			case MinetraXQueryValueIf.DECIMAL:
			case MinetraXQueryValueIf.INTEGER:
				// Checked before dividing because BigDecimal.divide would throw
				// ArithmeticException for a zero divisor instead of the XQuery error FOAR0001.
				if (v.toNumericValue().isZero())
					throw new MinetraXQueryErrorException(info, "FOAR0001", "Division by zero");
				else
					// take a scale of 100
			        return new DecimalValue(value.divide(v.asDecimal(), 100, BigDecimal.ROUND_HALF_UP));

			default:
				throw new MinetraXQueryTypeException(info, "XPTY0004",
						"Divide on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
		}
	}

	@Override
	public XQueryValue modulo(XQueryStackTraceElement info, XQueryValue v)
	{
		switch (v.getDataModelType())
		{
			case MinetraXQueryValueIf.FLOAT:
				return new FloatValue(asFloat() % v.asFloat());

			case MinetraXQueryValueIf.DOUBLE:
			case MinetraXQueryValueIf.UNTYPED_ATOMIC:
			case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
				return new DoubleValue(asDouble() % v.asDouble());

			case MinetraXQueryValueIf.DECIMAL:
			case MinetraXQueryValueIf.INTEGER:
			{
				checkDivisor(info, v);
				// Example: -7 mod 2 divides to -3.5, truncates to -3, multiplies back to -6, and
				// -7 minus -6 leaves -1, so the result keeps the sign of the dividend.
				BigDecimal divisor = v.asDecimal();
				// remainder of the quotient truncated towards zero
				return new DecimalValue(value.subtract(value.divide(divisor, 0, BigDecimal.ROUND_DOWN).multiply(divisor)));
			}

			default:
				throw new MinetraXQueryTypeException(info, "XPTY0004", "Mod on imcompatible types " + getXQueryTypeName()
						+ " and " + v.getXQueryTypeName());
		}
	}

	@Override
	public XQueryValue abs()
	{
		return new DecimalValue(value.abs());
	}

	@Override
	public XQueryValue floor()
	{
		// ROUND_FLOOR at scale 0 sends -1.5 to -2 and 1.5 to 1.
		return roundTo(BigInteger.ZERO, BigDecimal.ROUND_FLOOR);
	}

	@Override
	public XQueryValue ceiling()
	{
		return roundTo(BigInteger.ZERO, BigDecimal.ROUND_CEILING);
	}

	/**
	 * Note that round(-2.5) yields -2 and not -3.
	 */
	@Override
	public XQueryValue round()
	{
		// Negative values round halves down in magnitude and positive values round halves up, so
		// 2.5 gives 3.
		if (value.signum() == -1)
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
		if (value.signum() == -1)
			return roundTo(precision, BigDecimal.ROUND_HALF_DOWN);
		else
			return roundTo(precision, BigDecimal.ROUND_HALF_UP);
	}

	@Override
	public XQueryValue roundHalfEven()
	{
		// Ties go to the even neighbour: 2.5 gives 2 and 3.5 gives 4.
		return roundTo(BigInteger.ZERO, BigDecimal.ROUND_HALF_EVEN);
	}

	@Override
	public XQueryValue roundDigitsHalfEven(BigInteger precision)
	{
		return roundTo(precision, BigDecimal.ROUND_HALF_EVEN);
	}

	/**
	 * A negative precision rounds to a power of ten. With precision -2, 1234.5 is divided by 100
	 * and rounded to scale 0, giving 12. It is then multiplied back to 1200.
	 */
	private XQueryValue roundTo(BigInteger precision, int roundingMode)
	{
		// The local variable shadows the field so that intermediate results can be reassigned
		// while the field stays untouched.
		BigDecimal value = this.value;
		if (precision.signum() == -1)
		{
			BigDecimal tenPowReqZeros = new BigDecimal(BigInteger.valueOf(10).pow(-1 * precision.intValue()));
			value = value.divide(tenPowReqZeros, 0, roundingMode);
			value = value.multiply(tenPowReqZeros);
		}
		else
		{
			// A non-negative precision keeps that many fraction digits: precision 2 with
			// ROUND_HALF_UP turns 1.235 into 1.24.
			value = value.setScale(precision.intValue(), roundingMode);
		}
		return new DecimalValue(value);
	}

	@Override
	public String getXQueryTypeName()
	{
		return "xs:decimal";
	}

	@Override
	public boolean isZero()
	{
		// signum makes 0.00 and 0 both count as zero.
		return value.signum() == 0;
	}

}
