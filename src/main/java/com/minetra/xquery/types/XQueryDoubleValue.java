/*
 * Holds an xs:double as a Java double and implements the numeric operations on it. Arithmetic
 * first passes the other operand to checkIncompatibleTypes, then always computes in Java double
 * and returns an xs:double; the one exception is multiply, which hands duration operands to the
 * duration value. floor, ceiling, round and both roundHalfToEven variants all go through one
 * private round method. That method works on a BigDecimal copy of the value and restores the sign
 * of zero afterwards. toString spells zero and the infinities itself and picks plain or scientific
 * notation by magnitude.
 */
package com.minetra.xquery.types;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.XQueryUtil;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * Representation of the XQuery double type. This class is based on a Java double for the value and therefore has
 * the limitations of a Java double.
 */
public class XQueryDoubleValue extends XQueryRealValue {
	/**
	 * The stored value
	 */
	private final double value;

	/**
	 * Constructs a representation of an xs:double from the given double.
	 */
	public XQueryDoubleValue(double v)
	{
		value = v;
	}

	/**
	 * Constructs a representation of an xs:double from a given String
	 */
	public XQueryDoubleValue(String v)
	{
		value = XQueryUtil.parseDouble(v);
	}
	
	public XQueryDoubleValue(TypeInfo schemaTypeInfo, String v) {
		super(schemaTypeInfo);
		value = XQueryUtil.parseDouble(v);
	}
	
	public XQueryDoubleValue(TypeInfo schemaTypeInfo, double v) {
		super(schemaTypeInfo);
		value = v;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryValueIf#getNodeType()
	 */
	@Override
	public short getNodeType()
	{
		return MinetraXQueryValueIf.DOUBLE;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryValueIf#getBaseType()
	 */
	@Override
	public short getBaseType()
	{
		return MinetraXQueryValueIf.DOUBLE;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#asBoolean()
	 */
	@Override
	public boolean asBoolean()
	{
		// NaN and both zeros give false, because -0.0 != 0 is false in Java; the infinities give
		// true.
		return (value != 0 && !Double.isNaN(value));
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#asFloat()
	 */
	@Override
	public float asFloat()
	{
		return (float) value;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#asDouble()
	 */
	@Override
	public double asDouble()
	{
		return value;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#asDecimal()
	 */
	@Override
	public BigDecimal asDecimal()
	{
		// BigDecimal.valueOf goes through Double.toString, so 0.1 becomes the BigDecimal 0.1
		// rather than the long exact binary expansion of 0.1. The round and toString methods both
		// start from this value.
		return BigDecimal.valueOf(value);
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#asIntOrZero()
	 */
	@Override
	public int asIntOrZero()
	{
		// The value comes back only when it is a whole number within int range. For example, 3.0
		// casts to 3 and compares equal, while 2.5 casts to 2, fails the comparison and gives 0.
		// NaN casts to 0 but never equals anything, so it also gives 0.
		final int i = (int) value;
		if (value == i)
			return i;
		else
			return 0;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#asIntRoundUp()
	 */
	@Override
	public int asIntRoundUp()
	{
		// Math.ceil moves toward positive infinity, so 2.1 gives 3 and -2.1 gives -2.
		return (int) Math.ceil(value);
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#asIntRoundDown()
	 */
	@Override
	public int asIntRoundDown()
	{
		// The cast truncates toward zero, so 2.7 gives 2 and -2.7 gives -2.
		return (int) value;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#plus(com.minetra.xquery.types.XQueryValueIf)
	 */
	@Override
	public XQueryValueIf plus(XQueryStackTraceElement info, final XQueryValueIf v)
	{
		// Whatever the other operand's base type, once checkIncompatibleTypes has been called with
		// the operation name, the sum is taken in Java double arithmetic and returned as
		// xs:double.
		checkIncompatibleTypes(info, v, "Plus");
		return new XQueryDoubleValue(asDouble() + v.asDouble());
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#minus(com.minetra.xquery.types.XQueryValueIf)
	 */
	@Override
	public XQueryValueIf minus(XQueryStackTraceElement info, final XQueryValueIf v)
	{
		checkIncompatibleTypes(info, v, "Minus");
		return new XQueryDoubleValue(asDouble() - v.asDouble());
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#multiply(com.minetra.xquery.types.XQueryValueIf)
	 */
	@Override
	public XQueryValueIf multiply(XQueryStackTraceElement info, final XQueryValueIf v)
	{
		// Durations are dispatched before checkIncompatibleTypes. The duration operand multiplies
		// itself by this value, so a number times a duration yields whatever that duration's
		// multiply returns.
		switch (v.getBaseType()) {
		case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
		case MinetraXQueryValueIf.DAY_TIME_DURATION:
			return v.multiply(info, this);
		default:
			break;
		}
		checkIncompatibleTypes(info, v, "Multiply");
		return new XQueryDoubleValue(asDouble() * v.asDouble());
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#div(com.minetra.xquery.types.XQueryValueIf)
	 */
	@Override
	public XQueryValueIf div(XQueryStackTraceElement info, final XQueryValueIf v)
	{
		checkIncompatibleTypes(info, v, "Divide");
		// Java double division raises no exception, so 1 div 0 gives INF and 0 div 0 gives NaN.
		return new XQueryDoubleValue(asDouble() / v.asDouble());
	}
	
	@Override
	public XQueryValueIf idiv(XQueryStackTraceElement info, XQueryValueIf v) {
		// An infinite or NaN dividend is rejected here with FOAR0002; every other case is left to
		// the superclass idiv.
		if (Double.isInfinite(value)) {
			throw new MinetraXQueryTypeException(info, "FOAR0002", "Integer division with dividend being infinite");
		} else if (isNaN()) {
			throw new MinetraXQueryTypeException(info, "FOAR0002", "Integer division with dividend being NaN");
		}
		return super.idiv(info, v);
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#mod(com.minetra.xquery.types.XQueryValueIf)
	 */
	@Override
	public XQueryValueIf mod(XQueryStackTraceElement info, XQueryValueIf v) {
		//TODO: Figure out what should happen with a mod of double and decimal, for now we assume this returns a double
		checkIncompatibleTypes(info, v, "Mod");
		// Java's % keeps the sign of the dividend, so -5.5 mod 2 gives -1.5 and 5.5 mod -2 gives
		// 1.5.
		return new XQueryDoubleValue(asDouble() % v.asDouble());
	}
	
	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#absoluteValue()
	 */
	@Override
	public XQueryValueIf absoluteValue() {
		return new XQueryDoubleValue(Math.abs(value));
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#floor()
	 */
	@Override
	public XQueryValueIf floor() {
		// Rounds to precision 0 with ROUND_FLOOR, so -1.5 gives -2.
		return round(BigInteger.ZERO, BigDecimal.ROUND_FLOOR);
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#ceiling()
	 */
	@Override
	public XQueryValueIf ceiling() {
		return round(BigInteger.ZERO, BigDecimal.ROUND_CEILING);
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#round()
	 */
	@Override
	public XQueryValueIf round() {
		// Negative values use HALF_DOWN and the rest use HALF_UP, so that ties always go toward
		// positive infinity: 2.5 gives 3 and -2.5 gives -2.
		if (value < 0) {
			return round(BigInteger.ZERO, BigDecimal.ROUND_HALF_DOWN);
		}
		return round(BigInteger.ZERO, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#roundHalfToEven()
	 */
	@Override
	public XQueryValueIf roundHalfToEven() {
		return round(BigInteger.ZERO, BigDecimal.ROUND_HALF_EVEN);
	}
	
	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#roundHalfToEven(BigInteger)
	 */
	@Override
	public XQueryValueIf roundHalfToEven(BigInteger precision) {
		return round(precision, BigDecimal.ROUND_HALF_EVEN);
	}
	
	private XQueryValueIf round(BigInteger precision, int roundingMode) {
		// Infinities and NaN have no BigDecimal form, so the same object is returned unchanged.
		if (Double.isInfinite(value) || Double.isNaN(value)) {
			return this;
		}
		BigDecimal bigDecimal = asDecimal();
		// For a precision of zero or above, setScale keeps that many fractional digits: 3.14159
		// with precision 2 and HALF_EVEN gives 3.14.
		if (precision.signum() != -1) {
			bigDecimal = bigDecimal.setScale(precision.intValue(), roundingMode);
		} else {
			// With a negative precision the value is rounded to a multiple of ten to that power.
			// For precision -2 and 1250, divide rounds 12.5 straight to scale 0, giving 12, and
			// multiplying by 100 gives 1200.
			final BigDecimal tenPowReqZeros = new BigDecimal(BigInteger.valueOf(10).pow(-1 * precision.intValue()));
			bigDecimal = bigDecimal.divide(tenPowReqZeros, 0, roundingMode);
			bigDecimal = bigDecimal.multiply(tenPowReqZeros);
		}
		double result = bigDecimal.doubleValue();
		// BigDecimal has no negative zero. A negative input that rounds to zero, such as -0.4
		// under ceiling, or an input of -0.0 itself, would come back as +0.0, so the sign is put
		// back here.
		if (result == 0D && (value < 0D || isNegativeZero(value))) {
			result = -0D;
		}
		return new XQueryDoubleValue(result);
	}
	
	/**
	 * -0.0 == 0.0 holds in Java, so negative zero can only be told apart by its raw bit pattern.
	 */
	private static final long NEGATIVE_ZERO_BITS = Double.doubleToRawLongBits(-0D);
	
	private static boolean isNegativeZero(double value) {
		return Double.doubleToRawLongBits(value) == NEGATIVE_ZERO_BITS;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryValue#toString()
	 */
	@Override
	public String toString()
	{
		// Zero is handled first because -0.0 and 0.0 compare equal, and neither would reach the
		// 1e-6 lower bound of the plain branch.
		if (value == 0D) {
			if (isNegativeZero(value)) {
				return "-0";
			}
			return "0";
		}
		if (value == Double.POSITIVE_INFINITY) {
			return "INF";
		}
		if (value == Double.NEGATIVE_INFINITY) {
			return "-INF";
		}
		// Magnitudes from 1e-6 up to but excluding 1e6, such as 1250.0, print in plain form from
		// their BigDecimal. Larger or smaller values go to formatScientificNumber, and so does
		// NaN, because all its comparisons are false.
		if (Math.abs(value) >= 1e-6D && Math.abs(value) < 1e6D) {
			return XQueryUtil.formatPlainNumber(XQueryUtil.normalizeDecimal(asDecimal()));
		} else {
			return XQueryUtil.formatScientificNumber(value);
		}
	}

	/**
	 * @see com.minetra.xquery.types.XQueryValueIf#getXQueryTypeName()
	 */
	@Override
	public String getXQueryTypeName()
	{
		return "xs:double";
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#isZero()
	 */
	@Override
	public boolean isZero()
	{
		// True for both 0.0 and -0.0, since they compare equal.
		return value == 0.0;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#isNaN()
	 */
	@Override
	public boolean isNaN()
	{
		return Double.isNaN(value);
	}

	/**
	 * @see com.minetra.xquery.types.XQueryValue#isNegativeInfinity()
	 */
	@Override
	public boolean isNegativeInfinity()
	{
		return value == Double.NEGATIVE_INFINITY;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryValue#isPositiveInfinity()
	 */
	@Override
	public boolean isPositiveInfinity()
	{
		return value == Double.POSITIVE_INFINITY;
	}
}
