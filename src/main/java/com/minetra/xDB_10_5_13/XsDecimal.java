package com.minetra.xDB_10_5_13;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ConfigFactory;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * Represents an XQuery decimal (i.e. xs:decimal) value, based on a BigDecimal
 * object. No mutation methods are implemented, therefore they are immutable.
 */
public class XsDecimal extends XQueryValue
{
    private final BigDecimal value;

    /**
     * Construct an {@link XsDecimal} instance from the specified BigDecimal
     * number.
     * 
     * @param d
     *            The BigDecimal number that this XsDecimal instance is to
     *            represent.
     */
    public XsDecimal(final BigDecimal d)
    {
        value = d;
    }

    /**
     * Construct an {@link XsDecimal} instance from the specified formatted
     * decimal number.
     * 
     * @param s
     *            The String format of the number that this XsDecimal instance
     *            is to represent.
     */
    public XsDecimal(final String s)
    {
        value = ConfigFactory.parseDecimal(s);
    }

    /**
     * Construct an {@link XsDecimal} instance from the specified BigDecimal
     * number.
     * 
     * @param type
     *            The {@link TypeInfo} for this XsDecimal instance or
     *            <code>null</code> when no explicit type information is
     *            available.
     * @param d
     *            The BigDecimal number that this XsDecimal instance is to
     *            represent.
     */
    public XsDecimal(final TypeInfo type, final BigDecimal d)
    {
        super(type);
        value = d;
    }

    /**
     * Construct an {@link XsDecimal} instance from the specified formatted
     * decimal number.
     * 
     * @param type
     *            The {@link TypeInfo} for this XsDecimal instance or
     *            <code>null</code> when no explicit type information is
     *            available.
     * @param s
     *            The String format of the number that this XsDecimal instance
     *            is to represent.
     */
    public XsDecimal(final TypeInfo type, final String s)
    {
        super(type);
        value = ConfigFactory.parseDecimal(s);
    }

    /**
     * Compares this with another numeric value. See
     * {@link XQueryValue#compareNumeric}
     * 
     * @return -1 this < that; 0 this==that; 1 this > that
     * @see XQueryValue#compareNumeric
     */
    @Override
    protected int compareNumeric(final XQueryValue that)
    {
        // Decimal against decimal uses BigDecimal.compareTo, which ignores scale: 1.0 and 1.00
        // compare as 0. Other types use the superclass rule.
        if (that.getTypeCode() == 304)
            return asDecimal().compareTo(that.asDecimal());
        else
            return super.compareNumeric(that);
    }

    /**
     * @return the xs:decimal type code
     */
    @Override
    public short getNodeType()
    {
        return 304;
    }

    /**
     * @return the xs:decimal type code
     */
    @Override
    public short getTypeCode()
    {
        return 304;
    }

    /**
     * @return true if <code>value</code> != 0
     */
    @Override
    public boolean asBoolean()
    {
        // This uses signum, not equals(ZERO), so 0.00 is false as well.
        return value.signum() != 0;
    }

    /**
     * @return <code>value</code>
     */
    @Override
    public BigDecimal asDecimal()
    {
        return value;
    }

    /**
     * @return BigInteger representation of decimal value
     */
    @Override
    public BigInteger asInteger()
    {
        // toBigInteger truncates toward zero: -2.7 gives -2.
        return value.toBigInteger();
    }

    /**
     * @return long representation of decimal value
     */
    @Override
    public long asLong()
    {
        return XsInteger.fromBigInteger(asInteger()).asLong();
    }

    /**
     * @return int representation of decimal value
     */
    @Override
    public int asInt()
    {
        return XsInteger.fromBigInteger(asInteger()).asInt();
    }

    /**
     * @return float representation of decimal value
     */
    @Override
    public float asFloat()
    {
        return value.floatValue();
    }

    /**
     * @return double representation of decimal value
     */
    @Override
    public double asDouble()
    {
        return value.doubleValue();
    }

    /**
     * @return String representation of value
     */
    @Override
    public String toString()
    {
        BigDecimal outVal = value;
        // compareTo ignores scale, so any zero such as 0.000 prints as "0" before the scale cap
        // and normalization run.
        if (value.compareTo(new BigDecimal(0.0)) == 0)
            return "0";
        // The fraction is capped at 20 digits. For example, a quotient from divide with scale 100
        // is printed rounded half-up to 20 places.
        if (outVal.scale() > 20)
            outVal = outVal.setScale(20, BigDecimal.ROUND_HALF_UP);
        outVal = ConfigFactory.normalizeDecimal(outVal);
        return ConfigFactory.formatDecimal(outVal);
    }

    /**
     * Return the value as an int if it has no decimals
     * 
     * @return the value as an int if it has no decimals
     */
    @Override
    public int asExactInt()
    {
        try
        {
            // setScale(0) without a rounding mode throws ArithmeticException when any fractional
            // digit is non-zero. So 2.0 gives 2, and 2.5 gives 0 through the catch.
            final BigInteger i = value.setScale(0).unscaledValue();
            // Values outside the int range also give 0; bitLength 31 still admits -2^31. A result
            // of 0 therefore does not tell zero apart from failure.
            if (i.bitLength() >= 32)
                return 0;
            return i.intValue();
        }
        catch (final ArithmeticException e)
        {
            return 0;
        }
    }

    /**
     * Return the value as an int, rounded toward positive infinity
     * 
     * @return the value as an int, rounded toward positive infinity
     */
    @Override
    public int asCeilingInt()
    {
        try
        {
            // Rounds toward positive infinity: 2.1 gives 3 and -2.1 gives -2. Out-of-range results
            // give 0.
            final BigInteger i = value.setScale(0, BigDecimal.ROUND_CEILING).unscaledValue();
            if (i.bitLength() >= 32)
                return 0;
            return i.intValue();
        }
        catch (final ArithmeticException e)
        {
            return 0;
        }
    }

    /**
     * Return the value as an int, rounded toward zero
     * 
     * @return the value as an int, rounded toward zero
     */
    @Override
    public int asTruncatedInt()
    {
        try
        {
            // Rounds toward zero: 2.9 gives 2 and -2.9 gives -2. Out-of-range results give 0.
            final BigInteger i = value.setScale(0, BigDecimal.ROUND_DOWN).unscaledValue();
            if (i.bitLength() >= 32)
                return 0;
            return i.intValue();
        }
        catch (final ArithmeticException e)
        {
            return 0;
        }
    }

    /**
     * Adds value to another value. If the two items are of different type, the
     * result type defines the result
     * 
     * @param info
     *            stack trace info
     * @param v
     *            The value to add to <code>this</code>
     * 
     * @return the plus query value
     */
    @Override
    public ItemValue plus(final XQueryStackTraceElement info, final ItemValue v)
    {
        // The result class follows the other operand's code. 302 gives XQueryFloat, 304 and 305
        // stay exact in BigDecimal, and 303, 347 and 349 give XsDouble. Any other code raises
        // XPTY0004. minus, multiply, divide and mod use the same table.
        switch (v.getTypeCode())
        {
        case 302:
        {
            return new XQueryFloat(asFloat() + v.asFloat());
        }
        case 304:
        case 305:
        {
            return new XsDecimal(asDecimal().add(v.asDecimal()));
        }
        case 303:
        case 347:
        case 349:
        {
            return new XsDouble(asDouble() + v.asDouble());
        }
        default:
        {
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Plus on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }
        }
    }

    /**
     * Subtracts value from this
     * 
     * @param info
     *            stack trace info
     * @param v
     *            The value to subtract from this
     * @return the resulting item
     */
    @Override
    public ItemValue minus(final XQueryStackTraceElement info, final ItemValue v)
    {
        switch (v.getTypeCode())
        {
        case 302:
        {
            return new XQueryFloat(asFloat() - v.asFloat());
        }
        case 304:
        case 305:
        {
            return new XsDecimal(asDecimal().subtract(v.asDecimal()));
        }
        case 303:
        case 347:
        case 349:
        {
            return new XsDouble(asDouble() - v.asDouble());
        }
        default:
        {
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Minus on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }
        }
    }

    /**
     * Multiplies value with another value. If the two items are of different
     * type, the result type defines the result
     * 
     * @param info
     *            stack trace info
     * @param v
     *            The value to multiply <code>this</code> with
     * @return the multiplied query value
     */
    @Override
    public ItemValue multiply(final XQueryStackTraceElement info, final ItemValue v)
    {
        switch (v.getTypeCode())
        {
        case 302:
        {
            return new XQueryFloat(asFloat() * v.asFloat());
        }
        case 304:
        case 305:
        {
            return new XsDecimal(asDecimal().multiply(v.asDecimal()));
        }
        case 303:
        case 347:
        case 349:
        {
            return new XsDouble(asDouble() * v.asDouble());
        }
        // Codes 345 and 346 are handed to the other operand's multiply with this as the argument,
        // so that operand's type decides the result.
        case 345:
        case 346:
        {
            return v.multiply(info, this); // swap order of operator and operand
        }
        default:
        {
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Multiply on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }
        }
    }

    /**
     * Divides value by another value. If the two items are of different type,
     * the result type defines the result
     * 
     * @param info
     *            stack trace info
     * @param v
     *            The value to divide <code>this</code> by
     * @return the divided query value
     */
    @Override
    public ItemValue divide(final XQueryStackTraceElement info, final ItemValue v)
    {
        switch (v.getTypeCode())
        {
        // The float and double branches follow Java floating-point rules, so a zero divisor yields
        // infinity or NaN rather than an error.
        case 302:
        {
            return new XQueryFloat(asFloat() / v.asFloat());
        }
        case 304:
        case 305:
        {
            // This runs before BigDecimal.divide, which throws ArithmeticException on a zero
            // divisor.
            checkDivisor(info, v);

            // A fixed 100 fraction digits with half-up rounding keeps non-terminating quotients
            // finite: 2/3 becomes 0.666…667 with 100 digits after the point.
            return new XsDecimal(value.divide(v.asDecimal(), 100, BigDecimal.ROUND_HALF_UP));
        }
        case 303:
        case 347:
        case 349:
        {
            return new XsDouble(asDouble() / v.asDouble());
        }
        default:
        {
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Divide on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }
        }
    }

    /**
     * Returns the remainder of division this by another value. If the two items
     * are of different type, the result type defines the result
     * 
     * @param info
     *            stack trace info
     * @param v
     *            The value to divide <code>this</code> by
     * @return the remainder query value
     */
    @Override
    public ItemValue mod(final XQueryStackTraceElement info, final ItemValue v)
    {
        switch (v.getTypeCode())
        {
        case 302:
        {
            return new XQueryFloat(asFloat() % v.asFloat());
        }
        case 304:
        case 305:
        {
            checkDivisor(info, v);

            final BigDecimal that = v.asDecimal();
            // The quotient is truncated, so the result takes the sign of the dividend: -7 mod 2
            // gives -7 - (-3 × 2) = -1.
            return new XsDecimal(value.subtract(value.divide(that, 0, BigDecimal.ROUND_DOWN).multiply(that)));
        }
        case 303:
        case 347:
        case 349:
        {
            return new XsDouble(asDouble() % v.asDouble());
        }
        default:
        {
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Mod on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }
        }
    }

    /**
     * Calculates the absolute value of this atomic value
     * 
     * @return the absoluted value
     */
    @Override
    public ItemValue abs()
    {
        return new XsDecimal(value.abs());
    }

    /**
     * Calculates the floor value of this atomic value
     * 
     * @return calculated value
     */
    @Override
    public ItemValue floor()
    {
        return roundToScale(BigInteger.ZERO, BigDecimal.ROUND_FLOOR);
    }

    /**
     * Calculates the ceiling value of this atomic value
     * 
     * @return calculated value
     */
    @Override
    public ItemValue ceiling()
    {
        return roundToScale(BigInteger.ZERO, BigDecimal.ROUND_CEILING);
    }

    /**
     * Calculate the rounded value of this atomic value
     * 
     * @return calculated value
     */
    @Override
    public ItemValue round()
    {
        // On negative values HALF_DOWN moves ties toward zero, which is upward. Ties therefore
        // always round toward positive infinity: 2.5 gives 3 and -2.5 gives -2.
        if (value.signum() == -1)
            return roundToScale(BigInteger.ZERO, BigDecimal.ROUND_HALF_DOWN);
        else
            return roundToScale(BigInteger.ZERO, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Calculates the rounded value (to the specified precision) of this atomic
     * value
     * 
     * @param precision
     *            the precision to be used
     * @return the resulting value
     */
    @Override
    public ItemValue roundToPrecision(final BigInteger precision)
    {
        // Same tie rule as round, applied at the requested precision.
        if (value.signum() == -1)
            return roundToScale(precision, BigDecimal.ROUND_HALF_DOWN);
        else
            return roundToScale(precision, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Calculates the rounded half-to-even value of this atomic value
     * 
     * @return calculated value
     */
    @Override
    public ItemValue roundHalfToEven()
    {
        // Ties go to the even neighbour: 2.5 gives 2 and 3.5 gives 4.
        return roundToScale(BigInteger.ZERO, BigDecimal.ROUND_HALF_EVEN);
    }

    /**
     * Calculates the rounded half-to-even value (to the given precision) of
     * this atomic value
     * 
     * @param precision
     *            the precision
     * @return the resulting value
     */
    @Override
    public ItemValue roundHalfToEvenToPrecision(final BigInteger precision)
    {
        return roundToScale(precision, BigDecimal.ROUND_HALF_EVEN);
    }

    /**
     * Rounds the current value to given precision, with the given rounding mode
     * 
     * @param scale
     *            The scale to use when rounding
     * @param mode
     *            One of: {@link BigDecimal#ROUND_CEILING},
     *            {@link BigDecimal#ROUND_DOWN},
     *            {@link BigDecimal#ROUND_FLOOR},
     *            {@linkplain BigDecimal#ROUND_HALF_DOWN},
     *            {@link BigDecimal#ROUND_HALF_EVEN},
     *            {@link BigDecimal#ROUND_HALF_UP}, {@link BigDecimal#ROUND_UP}.
     * @return the resulting value
     */
    private ItemValue roundToScale(final BigInteger scale, final int mode)
    {
        BigDecimal val = value;
        // Zero or positive precision is a plain setScale: precision 2 turns 3.14159 into 3.14
        // under half-up.
        if (scale.signum() != -1)
        {
            val = val.setScale(scale.intValue(), mode);
            return new XsDecimal(val);
        }
        // Round precision is multiples of 10, e.g. 15.01 -> -1 =
        // 10.xxx
        final BigDecimal tenPowReqZeros = new BigDecimal(BigInteger.valueOf(10).pow(-1 * scale.intValue()));
        // For negative precision, the value is divided by 10^-precision, rounded to an integer and
        // multiplied back. Precision -2 turns 1234.5 into 1200 under half-up.
        val = val.divide(tenPowReqZeros, 0, mode);
        val = val.multiply(tenPowReqZeros);
        return new XsDecimal(val);
    }

    @Override
    public String getXQueryTypeName()
    {
        return "xs:decimal";
    }

    @Override
    public boolean isZero()
    {
        return value.signum() == 0;
    }
}
