/*
 * Holds an xs:untypedAtomic value as its raw string. Every cast parses that string, mostly through
 * asString, using the XQueryUtil parsers or the date/time constructors. Arithmetic converts both
 * operands to double, except integer division, which works on BigInteger. Only another
 * untypedAtomic value is ordered by the collator; other operands go to the superclass comparison.
 */
package com.minetra.xquery.types;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.datetime.XQueryDateTimeValue;
import com.minetra.xquery.datetime.XQueryDateValue;
import com.minetra.xquery.datetime.XQueryDayTimeDurationValue;
import com.minetra.xquery.datetime.XQueryDurationValue;
import com.minetra.xquery.datetime.XQueryGDayValue;
import com.minetra.xquery.datetime.XQueryGMonthDayValue;
import com.minetra.xquery.datetime.XQueryGMonthValue;
import com.minetra.xquery.datetime.XQueryGYearMonthValue;
import com.minetra.xquery.datetime.XQueryGYearValue;
import com.minetra.xquery.datetime.XQueryTimeValue;
import com.minetra.xquery.datetime.XQueryYearMonthDurationValue;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * This class represents a value of type xdt:untypedAtomic introduced in
 * XPath 2.0. These are atomic values whose types have been erased.
 */
public class XQueryUntypedAtomicValue extends XQueryValue
{
	private String value;

	/**
	 * creates a new XQueryUntypedAtomicValue with the specified string value
	 * @param s the string value
	 */
	public XQueryUntypedAtomicValue(String s)
	{
		// The text is stored as given; unlike XQueryStringValue, a null is not replaced and
		// nothing is trimmed or normalised.
		value = s;
	}

	@Override
	public short getNodeType()
	{
		return MinetraXQueryValueIf.UNTYPED_ATOMIC;
	}


	@Override
	public short getBaseType()
	{
		return MinetraXQueryValueIf.UNTYPED_ATOMIC;
	}

	@Override
	public XQueryAnyUriValue asAnyUri()
	{
		return new XQueryAnyUriValue(value);
	}

	@Override
	public boolean asBoolean()
	{
		// The casts read the text through asString, so an override of asString changes them;
		// asAnyUri reads the field directly.
		return XQueryUtil.parseBoolean(asString());
	}

	@Override
	public float asFloat()
	{
		return XQueryUtil.parseFloat(asString());
	}

	@Override
	public double asDouble()
	{
		return XQueryUtil.parseDouble(asString());
	}

	@Override
	public BigDecimal asDecimal()
	{
		return XQueryUtil.parseDecimal(asString());
	}

	@Override
	public BigInteger asInteger()
	{
		return XQueryUtil.parseInteger(asString());
	}

	@Override
	public long asLong()
	{
		return XQueryUtil.parseLong(asString());
	}

	@Override
	public int asInt()
	{
		return XQueryUtil.parseInt(asString());
	}

	@Override
	public XQueryDateTimeValue asDateTime()
	{
		return new XQueryDateTimeValue(asString());
	}

	@Override
	public XQueryDateValue asDate()
	{
		return new XQueryDateValue(asString());
	}

	@Override
	public XQueryTimeValue asTime()
	{
		return new XQueryTimeValue(asString());
	}

	@Override
	public XQueryGDayValue asGDay()
	{
		return new XQueryGDayValue(asString());
	}

	@Override
	public XQueryGMonthDayValue asGMonthDay()
	{
		return new XQueryGMonthDayValue(asString());
	}

	@Override
	public XQueryGMonthValue asGMonth()
	{
		return new XQueryGMonthValue(asString());
	}

	@Override
	public XQueryGYearMonthValue asGYearMonth()
	{
		return new XQueryGYearMonthValue(asString());
	}

	@Override
	public XQueryGYearValue asGYear()
	{
		return new XQueryGYearValue(asString());
	}

	@Override
	public XQueryDurationValue asDuration()
	{
		return new XQueryDurationValue(asString());
	}

	@Override
	public XQueryYearMonthDurationValue asYearMonthDuration()
	{
		return new XQueryYearMonthDurationValue(asString());
	}

	@Override
	public XQueryDayTimeDurationValue asDayTimeDuration()
	{
		return new XQueryDayTimeDurationValue(asString());
	}

	@Override
	public String asString()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return value;
	}

	@Override
	public XQueryUntypedAtomicValue asUntypedAtomic()
	{
		return this;
	}

	@Override
	public int compare(XQueryValueIf v, StringCollator collator)
	{
		// Only untyped against untyped uses the collator. Untyped against string, for example, is
		// handled by the superclass.
		final short type = v.getBaseType();
		if (type == MinetraXQueryValueIf.UNTYPED_ATOMIC)
		{
			String s1 = asString();
			String s2 = v.asString();
			return collator.compare(s1, s2);
		}
		else
		{
			return super.compare(v, collator);
		}
	}

	@Override
	public XQueryValueIf plus(XQueryStackTraceElement info, XQueryValueIf v)
	{
		// After the type check both sides become doubles, so untyped "1.5" plus integer 2 gives
		// double 3.5.
		checkIncompatibleTypes(info, v, "Plus");
		return new
		XQueryDoubleValue(asDouble() + v.asDouble());
	}

	@Override
	public XQueryValueIf minus(XQueryStackTraceElement info, XQueryValueIf v)
	{
		checkIncompatibleTypes(info, v, "Minus");
		return new
		XQueryDoubleValue(asDouble() - v.asDouble());
	}

	@Override
	public XQueryValueIf multiply(XQueryStackTraceElement info, XQueryValueIf v)
	{
		checkIncompatibleTypes(info, v, "Multiply");
		return new
		XQueryDoubleValue(asDouble() * v.asDouble());
	}

	@Override
	public XQueryValueIf div(XQueryStackTraceElement info, XQueryValueIf v)
	{
		checkIncompatibleTypes(info, v, "Divide");
		// Plain double division raises no error on a zero divisor; it yields infinity or NaN.
		return new
		XQueryDoubleValue(asDouble() / v.asDouble());
	}

	@Override
	public XQueryValueIf idiv(XQueryStackTraceElement info, XQueryValueIf v)
	{
		checkIncompatibleTypes(info, v, "Integer divide");
		// BigInteger.divide truncates toward zero, so "7" idiv "-2" gives -3, and a zero divisor
		// throws ArithmeticException.
		return
		XQueryIntegerValue.create(asInteger().divide(v.asInteger()));
	}

	@Override
	public XQueryValueIf mod(XQueryStackTraceElement info, XQueryValueIf v)
	{
		checkIncompatibleTypes(info, v, "Mod");
		// Java's % takes the sign of the dividend, so -7 mod 2 gives -1.0.
		return new
		XQueryDoubleValue(asDouble() % v.asDouble());
	}

	@Override
	public String getXQueryTypeName()
	{
		return "xdt:untypedAtomic";
	}

	@Override
	public int hashCode()
	{
		// The hash comes from the stored text alone.
		return value.hashCode();
	}
}
