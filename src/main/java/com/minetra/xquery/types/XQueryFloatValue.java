/*
 * Holds an xs:float as a Java float and implements the numeric operations on it. Unlike the double
 * type, plus, minus, multiply, div and mod choose the result type themselves from the other
 * operand's base type. FLOAT, DECIMAL and INTEGER operands stay in float arithmetic, while DOUBLE,
 * UNTYPED_ATOMIC and ANY_SIMPLE_TYPE operands widen both sides to double and yield xs:double; any
 * other type raises XPTY0004. Conversions to double and BigDecimal go through Float.toString,
 * which keeps the short decimal form of the float. Rounding and string output follow the same
 * steps as the double type, using float limits and float bit patterns.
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
 * Representation of the XQuery float type. This class is based on Java floats for the value and therefore has the
 * limitations that those have. The main one being that the value range and the precision of a float is more limited.
 */
public class XQueryFloatValue extends XQueryRealValue {
	/**
	 * The contained value
	 */
	private final float value;

	/**
	 * Constructs a representation of an xs:float from a given float value
	 */
	public XQueryFloatValue(float v)
	{
		value = v;
	}

	/**
	 * Constructs a representation of an xs:float from a given String
	 */
	public XQueryFloatValue(String v)
	{
		value = XQueryUtil.parseFloat(v);
	}
	
	public XQueryFloatValue(TypeInfo schemaTypeInfo, float v) {
		super(schemaTypeInfo);
		value = v;
	}
	
	public XQueryFloatValue(TypeInfo schemaTypeInfo, String v) {
		super(schemaTypeInfo);
		value = XQueryUtil.parseFloat(v);
	}

	/**
	 * @see com.minetra.xquery.types.XQueryValueIf#getNodeType()
	 */
	@Override
	public short getNodeType()
	{
		return MinetraXQueryValueIf.FLOAT;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryValueIf#getBaseType()
	 */
	@Override
	public short getBaseType()
	{
		return MinetraXQueryValueIf.FLOAT;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#asBoolean()
	 */
	@Override
	public boolean asBoolean()
	{
		// NaN and both zeros give false, because -0F != 0F is false; the infinities give true.
		return (value != 0F && !Float.isNaN(value));
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#asFloat()
	 */
	@Override
	public float asFloat()
	{
		return value;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#asDouble()
	 */
	@Override
	public double asDouble()
	{
		// Widening through Float.toString keeps the shortest decimal that identifies the float:
		// 0.1F becomes 0.1, whereas a plain cast would give 0.10000000149011612.
		return Double.parseDouble(Float.toString(value));
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#asDecimal()
	 */
	@Override
	public BigDecimal asDecimal()
	{
		// Uses the same text route, so 0.1F gives the BigDecimal 0.1; round and toString then work
		// on that value.
		return new BigDecimal(Float.toString(value));
	}

	/**
	 * @see com.minetra.xquery.types.XQueryValue#toString()
	 */
	@Override
	public String toString() {
		// Zero is handled first, since 0F and -0F compare equal and neither reaches the 1e-6 lower
		// bound of the plain branch; the raw bits then decide the sign.
		if (value == 0F) {
			if (isNegativeZero(value)) {
				return "-0";
			}
			return "0";
		}
		if (value == Float.POSITIVE_INFINITY) {
			return "INF";
		}
		if (value == Float.NEGATIVE_INFINITY) {
			return "-INF";
		}
		// From 1e-6 inclusive to 1e6 exclusive, the value prints plainly from its BigDecimal, as
		// with 1250F. Outside that range the float goes to formatScientificNumber, and so does
		// NaN, whose comparisons are all false.
		if (Math.abs(value) >= 1e-6F && Math.abs(value) < 1e6F) {
			return XQueryUtil.formatPlainNumber(XQueryUtil.normalizeDecimal(asDecimal()));
		} else {
			return XQueryUtil.formatScientificNumber(value);
		}
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#asIntOrZero()
	 */
	@Override
	public int asIntOrZero()
	{
		// The comparison converts i back to float. So 3F gives 3, while 2.5F casts to 2, fails the
		// comparison and gives 0; NaN never compares equal and also gives 0.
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
		// Math.ceil works on the widened value, so 2.1F gives 3 and -2.1F gives -2.
		return (int) Math.ceil(value);
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#asIntRoundDown()
	 */
	@Override
	public int asIntRoundDown()
	{
		// The cast truncates toward zero, so -2.7F gives -2.
		return (int) value;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#plus(com.minetra.xquery.types.XQueryValueIf)
	 */
	@Override
	public XQueryValueIf plus(XQueryStackTraceElement info, final XQueryValueIf v)
	{
		// The operand's base type picks both the arithmetic and the result type. The FLOAT,
		// DECIMAL and INTEGER cases stay in float, so 1.5F plus integer 2 yields xs:float 3.5.
		switch (v.getBaseType()) {
		case MinetraXQueryValueIf.FLOAT:
			return new XQueryFloatValue(asFloat() + v.asFloat());
		case MinetraXQueryValueIf.DOUBLE:
			// A double operand widens this value through asDouble, so 0.1F plus 0.2 adds the
			// doubles 0.1 and 0.2, not the float's binary value.
			return new XQueryDoubleValue(asDouble() + v.asDouble());
		case MinetraXQueryValueIf.DECIMAL:
			// Decimals are taken through their asFloat and added in float precision, giving
			// xs:float.
			return new XQueryFloatValue(asFloat() + v.asFloat());
		case MinetraXQueryValueIf.INTEGER:
			return new XQueryFloatValue(asFloat() + v.asFloat());
		case MinetraXQueryValueIf.UNTYPED_ATOMIC:
			// Untyped and any-simple-type operands are summed as doubles and give xs:double.
			return new XQueryDoubleValue(asDouble() + v.asDouble());
		case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
			return new XQueryDoubleValue(asDouble() + v.asDouble());
		default:
			// Every other base type fails with XPTY0004, and the message names both type names.
			throw new MinetraXQueryTypeException(info, "XPTY0004", "Plus on incompatible types " + getXQueryTypeName()
					+ " and " + v.getXQueryTypeName());
		}
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#minus(com.minetra.xquery.types.XQueryValueIf)
	 */
	@Override
	public XQueryValueIf minus(XQueryStackTraceElement info, final XQueryValueIf v)
	{
		// Uses the same promotion table as plus: FLOAT, DECIMAL and INTEGER subtract in float,
		// DOUBLE, UNTYPED_ATOMIC and ANY_SIMPLE_TYPE subtract in double, and anything else raises
		// XPTY0004.
		switch (v.getBaseType()) {
		case MinetraXQueryValueIf.FLOAT:
			return new XQueryFloatValue(asFloat() - v.asFloat());
		case MinetraXQueryValueIf.DOUBLE:
			return new XQueryDoubleValue(asDouble() - v.asDouble());
		case MinetraXQueryValueIf.DECIMAL:
			return new XQueryFloatValue(asFloat() - v.asFloat());
		case MinetraXQueryValueIf.INTEGER:
			return new XQueryFloatValue(asFloat() - v.asFloat());
		case MinetraXQueryValueIf.UNTYPED_ATOMIC:
			return new XQueryDoubleValue(asDouble() - v.asDouble());
		case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
			return new XQueryDoubleValue(asDouble() - v.asDouble());
		default:
			throw new MinetraXQueryTypeException(info, "XPTY0004", "Minus on incompatible types " + getXQueryTypeName()
					+ " and " + v.getXQueryTypeName());
		}
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#multiply(com.minetra.xquery.types.XQueryValueIf)
	 */
	@Override
	public XQueryValueIf multiply(XQueryStackTraceElement info, final XQueryValueIf v)
	{
		switch (v.getBaseType()) {
		// Durations are checked before the numeric cases, so a number times a duration is always
		// computed by the duration's own multiply.
		case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
		case MinetraXQueryValueIf.DAY_TIME_DURATION:
			//let the other operand handle the multiplication
			return v.multiply(info, this);
		case MinetraXQueryValueIf.FLOAT:
			return new XQueryFloatValue(asFloat() * v.asFloat());
		case MinetraXQueryValueIf.DOUBLE:
			return new XQueryDoubleValue(asDouble() * v.asDouble());
		case MinetraXQueryValueIf.DECIMAL:
			return new XQueryFloatValue(asFloat() * v.asFloat());
		case MinetraXQueryValueIf.INTEGER:
			return new XQueryFloatValue(asFloat() * v.asFloat());
		case MinetraXQueryValueIf.UNTYPED_ATOMIC:
			return new XQueryDoubleValue(asDouble() * v.asDouble());
		case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
			return new XQueryDoubleValue(asDouble() * v.asDouble());
		default:
			throw new MinetraXQueryTypeException(info, "XPTY0004", "Multiply on incompatible types "
					+ getXQueryTypeName() + " and " + v.getXQueryTypeName());
		}
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#div(com.minetra.xquery.types.XQueryValueIf)
	 */
	@Override
	public XQueryValueIf div(XQueryStackTraceElement info, final XQueryValueIf v)
	{
		// Uses the same promotion table. Division never throws for a zero divisor: 1F div 0F gives
		// xs:float INF and 0F div 0F gives NaN.
		switch (v.getBaseType()) {
		case MinetraXQueryValueIf.FLOAT:
			return new XQueryFloatValue(asFloat() / v.asFloat());
		case MinetraXQueryValueIf.DOUBLE:
			return new XQueryDoubleValue(asDouble() / v.asDouble());
		case MinetraXQueryValueIf.DECIMAL:
			return new XQueryFloatValue(asFloat() / v.asFloat());
		case MinetraXQueryValueIf.INTEGER:
			return new XQueryFloatValue(asFloat() / v.asFloat());
		case MinetraXQueryValueIf.UNTYPED_ATOMIC:
			return new XQueryDoubleValue(asDouble() / v.asDouble());
		case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
			return new XQueryDoubleValue(asDouble() / v.asDouble());
		default:
			throw new MinetraXQueryTypeException(info, "XPTY0004", "Divide on incompatible types " + getXQueryTypeName()
					+ " and " + v.getXQueryTypeName());
		}
	}
	
	@Override
	public XQueryValueIf idiv(XQueryStackTraceElement info, XQueryValueIf v) {
		// An infinite or NaN dividend fails with FOAR0002 before the superclass idiv sees it.
		if (Float.isInfinite(value)) {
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
		// Uses the same promotion table, with UNTYPED_ATOMIC and ANY_SIMPLE_TYPE sharing one
		// double case. Java % keeps the dividend's sign, so -5.5F mod 2F gives -1.5.
		switch (v.getBaseType()) {
		//TODO: Figure out what should happen with a mod of float and decimal, for now we assume this returns a float
		case MinetraXQueryValueIf.FLOAT:
			return new XQueryFloatValue(asFloat() % v.asFloat());
		case MinetraXQueryValueIf.DOUBLE:
			return new XQueryDoubleValue(asDouble() % v.asDouble());
			//Sub types count as a float or double
		case MinetraXQueryValueIf.DECIMAL:
			return new XQueryFloatValue(asFloat() % v.asFloat());
		case MinetraXQueryValueIf.INTEGER:
			return new XQueryFloatValue(asFloat() % v.asFloat());
		case MinetraXQueryValueIf.UNTYPED_ATOMIC:
		case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
			return new XQueryDoubleValue(asDouble() % v.asDouble());
		default:
			throw new MinetraXQueryTypeException(info, "XPTY0004", "Mod on incompatible types "
					+ getXQueryTypeName() + " and " + v.getXQueryTypeName());
		}
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#absoluteValue()
	 */
	@Override
	public XQueryValueIf absoluteValue() {
		// Math.abs also turns -0F into 0F and leaves NaN as NaN.
		return new XQueryFloatValue(Math.abs(value));
	}
	
	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#floor()
	 */
	@Override
	public XQueryValueIf floor() {
		// Rounds to precision 0 with ROUND_FLOOR, so -1.5F gives -2.
		return round(BigInteger.ZERO, BigDecimal.ROUND_FLOOR);
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#ceiling()
	 */
	@Override
	public XQueryValueIf ceiling() {
		// Rounds to precision 0 with ROUND_CEILING, so -1.5F gives -1.
		return round(BigInteger.ZERO, BigDecimal.ROUND_CEILING);
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#round()
	 */
	@Override
	public XQueryValueIf round() {
		// Ties go toward positive infinity on both sides of zero: HALF_UP turns 2.5F into 3 and
		// HALF_DOWN turns -2.5F into -2.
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
		// Ties go to the even neighbour, so 2.5F gives 2 and 3.5F gives 4.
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
		if (Float.isInfinite(value) || Float.isNaN(value)) {
			return this;
		}
		// Starting from the text-based BigDecimal means 0.35F is seen as 0.35. Precision 1 with
		// HALF_EVEN then gives 0.4, not the 0.3 its binary value 0.3499999940... would give.
		BigDecimal bigDecimal = asDecimal();
		if (precision.signum() != -1) {
			// setScale keeps the given number of digits after the point: 3.14159F with precision 2
			// gives 3.14.
			bigDecimal = bigDecimal.setScale(precision.intValue(), roundingMode);
		} else {
			// With a negative precision the value is rounded to a multiple of ten to that power.
			// For -2 and 1250, divide rounds 12.5 straight to scale 0, giving 12, and multiplying
			// by 100 gives 1200.
			final BigDecimal tenPowReqZeros = new BigDecimal(BigInteger.valueOf(10).pow(-1 * precision.intValue()));
			bigDecimal = bigDecimal.divide(tenPowReqZeros, 0, roundingMode);
			bigDecimal = bigDecimal.multiply(tenPowReqZeros);
		}
		// floatValue narrows the rounded BigDecimal back to the nearest float, so 3.14 is stored
		// as the float closest to 3.14.
		float result = bigDecimal.floatValue();
		// A negative input that rounds to zero, such as -0.3F under round, or -0F itself, gives a
		// BigDecimal zero with no sign, so negative zero is restored here.
		if (result == 0F && (value < 0F || isNegativeZero(value))) {
			result = -0F;
		}
		return new XQueryFloatValue(result);
	}
	
	/**
	 * Kept separate from the double constant because float encodes -0 in 32 bits and is compared
	 * through floatToRawIntBits.
	 */
	private static final int NEGATIVE_ZERO_BITS = Float.floatToRawIntBits(-0F);
	
	private static boolean isNegativeZero(float value) {
		return Float.floatToRawIntBits(value) == NEGATIVE_ZERO_BITS;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryValueIf#getXQueryTypeName()
	 */
	@Override
	public String getXQueryTypeName()
	{
		return "xs:float";
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#isZero()
	 */
	@Override
	public boolean isZero()
	{
		// True for both 0F and -0F, since they compare equal.
		return value == 0F;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryRealValue#isNaN()
	 */
	@Override
	public boolean isNaN()
	{
		return Float.isNaN(value);
	}

	/**
	 * @see com.minetra.xquery.types.XQueryValue#isNegativeInfinity()
	 */
	@Override
	public boolean isNegativeInfinity()
	{
		return Float.NEGATIVE_INFINITY == value;
	}

	/**
	 * @see com.minetra.xquery.types.XQueryValue#isPositiveInfinity()
	 */
	@Override
	public boolean isPositiveInfinity()
	{
		return Float.POSITIVE_INFINITY == value;
	}
}
