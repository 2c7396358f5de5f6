package com.minetra.xDB_10_5_13;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ConfigFactory;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * This class represents double item values in XQuery. Note that infinity, NaN
 * and negative zero may be represented! The curious serialization rules are
 * implemented by paricular methods.
 */
public class XsDouble extends FloatingPointValue
{
    // Negative zero have some odd propoerties. They are generally treated just
    // like zero, but are serialised to string with a minus sign.
    private static final long NEG_ZERO_BITS = Double.doubleToRawLongBits(-0.0d);
    private final double value;

    /**
     * Construct an {@link XsDouble} instance from the specified number.
     * 
     * @param v
     *            The double value that this XsDouble instance is to represent.
     */
    public XsDouble(final double v)
    {
        value = v;
    }

    /**
     * Construct an {@link XsDouble} instance from the specified formatted
     * number. It can be any legal xs:double value, including inf, -inf and nan
     * 
     * @param s
     *            The String format of the number that this XsDouble instance
     *            is to represent.
     */
    public XsDouble(final String s)
    {
        value = ConfigFactory.parseDouble(s);
    }

    /**
     * Construct an {@link XsDouble} instance from the specified formatted
     * number. It can be any legal xs:double value, including inf, -inf and nan
     * 
     * @param type
     *            The {@link TypeInfo} for this XsDouble instance or
     *            <code>null</code> when no explicit type information is
     *            available.
     * @param s
     *            The String format of the number that this XsDouble instance
     *            is to represent.
     */
    public XsDouble(final TypeInfo type, final String s)
    {
        super(type);
        value = ConfigFactory.parseDouble(s);
    }

    /**
     * Construct an {@link XsDouble} instance from the specified number.
     * 
     * @param type
     *            The {@link TypeInfo} for this XsDouble instance or
     *            <code>null</code> when no explicit type information is
     *            available.
     * @param v
     *            The double value that this XsDouble instance is to represent.
     */
    public XsDouble(final TypeInfo type, final double v)
    {
        super(type);
        value = v;
    }

    /**
     * @return the xs:double type code
     */
    @Override
    public short getNodeType()
    {
        return 303;
    }

    /**
     * @return the xs:double type code
     */
    @Override
    public short getTypeCode()
    {
        return 303;
    }

    /**
     * @return "true" if <code>value</code> != 0 and not NaN, otherwise "false"
     */
    @Override
    public boolean asBoolean()
    {
        // value != 0 holds for NaN, so NaN needs its own test. -0.0 gives false because it equals
        // 0.
        return value != 0 && !Double.isNaN(value);
    }

    /**
     * @return <code>value</code>
     */
    @Override
    public float asFloat()
    {
        return (float) value;
    }

    /**
     * @return <code>value</code>
     */
    @Override
    public double asDouble()
    {
        return value;
    }

    /**
     * @return BigDecimal of <code>value</code>
     */
    @Override
    public BigDecimal asDecimal()
    {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1, not the
        // long binary expansion new BigDecimal(double) would give.
        return BigDecimal.valueOf(value);
    }

    /**
     * return the value as an int if the double value can be converted without
     * loss of precision
     * 
     * @return the value as an int if the double value can be converted without
     *         loss of precision
     */
    @Override
    public int asExactInt()
    {
        // The int cast saturates and maps NaN to 0. So 1e10 becomes Integer.MAX_VALUE, fails the
        // equality and gives 0. 3.5 also gives 0.
        final int i = (int) value;
        if (value == i)
            return i;
        return 0;
    }

    /**
     * return the ceiling of the double value as an int.
     * 
     * @return the ceiling of the double value as an int.
     */
    @Override
    public int asCeilingInt()
    {
        // Math.ceil keeps the double. The cast then saturates out-of-range values and turns NaN
        // into 0.
        return (int) Math.ceil(value);
    }

    /**
     * return the int value without decimals (truncated).
     * 
     * @return the int value without decimals (truncated).
     */
    @Override
    public int asTruncatedInt()
    {
        // The cast truncates toward zero (-2.9 gives -2), saturates outside the int range and
        // turns NaN into 0.
        return (int) value;
    }

    /**
     * Adds value to a another value
     * 
     * @param info
     *            the stack trace info
     * @param v
     *            the value to be added to this double value
     * @return the resulting item
     */
    @Override
    public ItemValue plus(final XQueryStackTraceElement info, final ItemValue v)
    {
        checkOperands(info, v, "Plus");
        return new XsDouble(asDouble() + v.asDouble());
    }

    /**
     * Subtracts another value from this
     * 
     * @param info
     *            the st info
     * @param v
     *            the value to be subtracted
     * @return the resulting item
     */
    @Override
    public ItemValue minus(final XQueryStackTraceElement info, final ItemValue v)
    {
        checkOperands(info, v, "Minus");
        return new XsDouble(asDouble() - v.asDouble());
    }

    /**
     * Multiplies this with the given value. Durations are multiplied by
     * swapping operator and operand.
     * 
     * @param info
     *            the stack trace info
     * @param v
     *            the value to be multiplied with
     * @return the resulting item
     */
    @Override
    public ItemValue multiply(final XQueryStackTraceElement info, final ItemValue v)
    {
        switch (v.getTypeCode())
        {
        case 345:
        case 346:
            // Codes 345 and 346 go to the other operand's multiply with this as the argument, so
            // that operand's type decides the result.
            return v.multiply(info, this); // swap order of operator and operand
        default:
            checkOperands(info, v, "Multiply");
            return new XsDouble(asDouble() * v.asDouble());
        }
    }

    /**
     * Divide this by the given value.
     * 
     * @param info
     *            the stack trace info
     * @param v
     *            the value to divide by
     * @return the resulting item
     */
    @Override
    public ItemValue divide(final XQueryStackTraceElement info, final ItemValue v)
    {
        checkOperands(info, v, "Divide");
        return new XsDouble(asDouble() / v.asDouble());
    }

    /**
     * Integer division of this with the given value
     * 
     * @param info
     *            Stack trace information
     * @param v
     *            The value to divide by
     */
    @Override
    public ItemValue integerDivide(final XQueryStackTraceElement info, final ItemValue v)
    {
        // The dividend checks come first, so an infinite or NaN dividend raises FOAR0002 here
        // before the superclass integerDivide runs.
        if (Double.isInfinite(value))
            throw new MinetraXQueryTypeException(info, "FOAR0002", "Integer division with dividend being infinite");
        if (isNaN())
            throw new MinetraXQueryTypeException(info, "FOAR0002", "Integer division with dividend being NaN");
        return super.integerDivide(info, v);
    }

    /**
     * Return the mod value of both numbers
     * 
     * @param info
     *            the stack trace info
     * @param v
     *            the value to mod with.
     * @return the resulting item
     */
    @Override
    public ItemValue mod(final XQueryStackTraceElement info, final ItemValue v)
    {
        checkOperands(info, v, "Mod");
        return new XsDouble(asDouble() % v.asDouble());
    }

    /**
     * Calculates the absolute value of this
     * 
     * @return the resulting item
     */
    @Override
    public ItemValue abs()
    {
        return new XsDouble(Math.abs(value));
    }

    /**
     * Calculates the floor value of this
     * 
     * @return the floor value
     */
    @Override
    public ItemValue floor()
    {
        return roundToScale(BigInteger.ZERO, BigDecimal.ROUND_FLOOR);
    }

    /**
     * Calculates the ceiling value of this
     * 
     * @return the ceiling value
     */
    @Override
    public ItemValue ceiling()
    {
        return roundToScale(BigInteger.ZERO, BigDecimal.ROUND_CEILING);
    }

    /**
     * Calculate the round value of this
     * 
     * @return the round value
     */
    @Override
    public ItemValue round()
    {
        // Ties round toward positive infinity: HALF_DOWN on negatives takes -2.5 to -2, and
        // HALF_UP on the rest takes 2.5 to 3.
        if (value < 0.0)
            return roundToScale(BigInteger.ZERO, BigDecimal.ROUND_HALF_DOWN);
        else
            return roundToScale(BigInteger.ZERO, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Calculate the round value of this with given precision
     * 
     * @param precision
     *            The precision for rounding (e.g. -1 for 15.1 -> 20)
     * @return the round value
     */
    @Override
    public ItemValue roundToPrecision(final BigInteger precision)
    {
        if (value < 0.0)
            return roundToScale(precision, BigDecimal.ROUND_HALF_DOWN);
        else
            return roundToScale(precision, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Calculate the round half to even value of this
     * 
     * @return the round half to even value of this
     */
    @Override
    public ItemValue roundHalfToEven()
    {
        return roundToScale(BigInteger.ZERO, BigDecimal.ROUND_HALF_EVEN);
    }

    /**
     * Calculate the round half to even value of this with given precision
     * 
     * @param precision
     *            The precision of the rounding (e.g. 0 for integers, -1 for
     *            10/100 etc)
     * @return the resulting value
     */
    @Override
    public ItemValue roundHalfToEvenToPrecision(final BigInteger precision)
    {
        return roundToScale(precision, BigDecimal.ROUND_HALF_EVEN);
    }

    // xs:decimal doesn't have infinity or NaN, so those values are returned
    // unchanged. Other values are rounded in decimal and then cast back to
    // double.
    private ItemValue roundToScale(final BigInteger scale, final int mode)
    {
        if (Double.isInfinite(value) || Double.isNaN(value)) return this;

        // Rounding works on the shortest decimal form from BigDecimal.valueOf. At precision 2 with
        // half-up, 2.675 gives 2.68 rather than following its binary value.
        BigDecimal val = asDecimal();
        if (scale.signum() != -1)
            val = val.setScale(scale.intValue(), mode);
        else
        {
            // Round precision is multiples of 10, e.g. 15.01 -> -1 = 10.xxx
            final BigDecimal tenPowReqZeros = new BigDecimal(BigInteger.valueOf(10).pow(-1 * scale.intValue()));
            val = val.divide(tenPowReqZeros, 0, mode);
            val = val.multiply(tenPowReqZeros);
        }
        // BigDecimal has no negative zero, so a zero result here is always +0.0, even when the
        // input was -0.0. The sign is restored just below.
        double result = val.doubleValue();

        // There is one small gotcha: the round(-0.1) returns 0.0, and is
        // expected to return -0.0
        if (result == 0 && (value < 0.0 || isNegativeZero(value))) result = -0.0;
        return new XsDouble(result);
    }

    private static boolean isNegativeZero(final double value)
    {
        // Compares raw bits because -0.0 == 0.0 is true in Java.
        return Double.doubleToRawLongBits(value) == NEG_ZERO_BITS;
    }

    /**
     * Return formatted string value of double value. If abs(val) >= 1e-6 and
     * <1e6 then the value is a plain decimal. If abs(val) < 1e-6 or >=1e6
     * scientific notation is used.
     * 
     * @return formatted string value
     */
    @Override
    public String toString()
    {
        // This is also true for -0.0, so the bit test below decides the sign.
        if (value == 0.0)
        {
            /* Odd stuff about negative zero. */
            if (isNegativeZero(value))
                return "-0";
            return "0";
        }
        if (value == Double.POSITIVE_INFINITY)
            return "INF";
        if (value == Double.NEGATIVE_INFINITY)
            return "-INF";

        // NaN fails both comparisons and so reaches formatDouble below. For example, 123456.5
        // prints as a plain decimal, while 1e6 goes to formatDouble.
        if (Math.abs(value) >= 1e-6 && Math.abs(value) < 1e6)
        {
            final BigDecimal bd = asDecimal();
            final BigDecimal rounded = ConfigFactory.normalizeDecimal(bd);
            return ConfigFactory.formatDecimal(rounded);
        }
        else
            return ConfigFactory.formatDouble(value);
    }

    @Override
    public String getXQueryTypeName()
    {
        return "xs:double";
    }

    @Override
    public boolean isZero()
    {
        // True for both 0.0 and -0.0.
        return value == 0;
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
