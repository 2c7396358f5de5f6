/*
 * Implements xs:decimal on an exact BigDecimal. Arithmetic dispatches on the other operand's base
 * type: float operands give float results, double, untyped atomic and anySimpleType operands give
 * double results, and decimal or integer operands stay exact in BigDecimal. Multiplication by a
 * duration is handed to the duration. Every rounding function uses one private helper, which
 * rounds either to a number of fraction digits or, for a negative precision, to a power of ten.
 * Unsupported operand types raise XPTY0004, and decimal division or modulo by zero raises
 * FOAR0001.
 */
package com.minetra.xquery.types;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.XQueryUtil;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

public class XQueryDecimalValue extends XQueryNumberValue {
    private final BigDecimal value;

    public XQueryDecimalValue(BigDecimal v)
    {
        this.value = v;
    }

    public XQueryDecimalValue(String v) {
        this.value = XQueryUtil.parseDecimal(v);
    }

    public XQueryDecimalValue(TypeInfo schemaTypeInfo, BigDecimal v)
    {
        super(schemaTypeInfo);
        this.value = v;
    }

    public XQueryDecimalValue(TypeInfo schemaTypeInfo, String v) {
        super(schemaTypeInfo);
        this.value = XQueryUtil.parseDecimal(v);
    }

    /**
     * Two decimals are compared by numeric value regardless of scale, so 2.0 and 2.00 compare
     * equal; other number types go to the base class.
     */
    protected int compare(XQueryNumberValue other)
    {
        if (other.getBaseType() == MinetraXQueryValueIf.DECIMAL) {
            return asDecimal().compareTo(other.asDecimal());
        }

        return super.compare(other);
    }

    public short getNodeType()
    {
        return MinetraXQueryValueIf.DECIMAL;
    }

    public short getBaseType()
    {
        return MinetraXQueryValueIf.DECIMAL;
    }

    public boolean asBoolean()
    {
        return this.value.signum() != 0;
    }

    public BigDecimal asDecimal()
    {
        return this.value;
    }

    public BigInteger asInteger()
    {
        return this.value.toBigInteger();
    }

    /**
     * asInteger truncates toward zero first, so -2.7 becomes -2 before XQueryIntegerValue converts
     * it.
     */
    public long asLong()
    {
        return XQueryIntegerValue.create(asInteger()).asLong();
    }

    public int asInt()
    {
        return XQueryIntegerValue.create(asInteger()).asInt();
    }

    public float asFloat()
    {
        return this.value.floatValue();
    }

    public double asDouble() {
        return this.value.doubleValue();
    }

    public String toString()
    {
        BigDecimal outVal = this.value;

        // Zero of any scale, such as 0.000, prints as 0.
        if (this.value.compareTo(new BigDecimal(0.0D)) == 0) return "0";

        // Rounding mode 4 is HALF_UP, so a value with more than 20 fraction digits is cut to 20
        // before it is normalized and formatted as plain text.
        if (outVal.scale() > 20) outVal = outVal.setScale(20, 4);
        outVal = XQueryUtil.normalizeDecimal(outVal);
        return XQueryUtil.formatPlainNumber(outVal);
    }

    public int asIntOrZero()
    {
        try
        {
            // setScale(0) without a rounding mode throws ArithmeticException when a nonzero
            // fraction would be lost, so 2.5 gives 0 while 3.00 gives 3.
            BigInteger i = this.value.setScale(0).unscaledValue();
            // A bit length of 32 or more means the value is outside int range, and that case also
            // returns 0.
            if (i.bitLength() >= 32) return 0;
            return i.intValue();
        } catch (ArithmeticException e) {
        }
        return 0;
    }

    public int asIntRoundUp()
    {
        try
        {
            // Mode 2 is CEILING: 2.1 gives 3 and -2.1 gives -2, and results outside int range give
            // 0.
            BigInteger i = this.value.setScale(0, 2).unscaledValue();
            if (i.bitLength() >= 32) return 0;
            return i.intValue();
        } catch (ArithmeticException e) {
        }
        return 0;
    }

    public int asIntRoundDown()
    {
        try
        {
            // Mode 3 is FLOOR: 2.1 gives 2 and -2.1 gives -3, and results outside int range give
            // 0.
            BigInteger i = this.value.setScale(0, 3).unscaledValue();
            if (i.bitLength() >= 32) return 0;
            return i.intValue();
        } catch (ArithmeticException e) {
        }
        return 0;
    }

    public XQueryValueIf plus(XQueryStackTraceElement info, XQueryValueIf v)
    {
        // The other operand's type picks the result type, and an integer operand is widened with
        // asDecimal, so 1.5 plus 2 gives the decimal 3.5.
        switch (v.getBaseType()) {
        case MinetraXQueryValueIf.FLOAT:
            return new XQueryFloatValue(asFloat() + v.asFloat());
        case MinetraXQueryValueIf.DOUBLE:
        case MinetraXQueryValueIf.UNTYPED_ATOMIC:
        case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
            return new XQueryDoubleValue(asDouble() + v.asDouble());
        case MinetraXQueryValueIf.DECIMAL:
        case MinetraXQueryValueIf.INTEGER:
            return new XQueryDecimalValue(asDecimal().add(v.asDecimal()));
        }

        throw new MinetraXQueryTypeException(info, "XPTY0004", "Plus on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
    }

    public XQueryValueIf minus(XQueryStackTraceElement info, XQueryValueIf v)
    {
        switch (v.getBaseType()) {
        case MinetraXQueryValueIf.FLOAT:
            return new XQueryFloatValue(asFloat() - v.asFloat());
        case MinetraXQueryValueIf.DOUBLE:
        case MinetraXQueryValueIf.UNTYPED_ATOMIC:
        case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
            return new XQueryDoubleValue(asDouble() - v.asDouble());
        case MinetraXQueryValueIf.DECIMAL:
        case MinetraXQueryValueIf.INTEGER:
            return new XQueryDecimalValue(asDecimal().subtract(v.asDecimal()));
        }

        throw new MinetraXQueryTypeException(info, "XPTY0004", "Minus on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
    }

    public XQueryValueIf multiply(XQueryStackTraceElement info, XQueryValueIf v)
    {
        switch (v.getBaseType()) {
        case MinetraXQueryValueIf.FLOAT:
            return new XQueryFloatValue(asFloat() * v.asFloat());
        case MinetraXQueryValueIf.DOUBLE:
        case MinetraXQueryValueIf.UNTYPED_ATOMIC:
        case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
            return new XQueryDoubleValue(asDouble() * v.asDouble());
        case MinetraXQueryValueIf.DECIMAL:
        case MinetraXQueryValueIf.INTEGER:
            return new XQueryDecimalValue(asDecimal().multiply(v.asDecimal()));
        case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
        case MinetraXQueryValueIf.DAY_TIME_DURATION:
            // Multiplication is commutative, so the duration's own multiply scales the duration by
            // this decimal.
            return v.multiply(info, this);
        }

        throw new MinetraXQueryTypeException(info, "XPTY0004", "Multiply on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
    }

    public XQueryValueIf div(XQueryStackTraceElement info, XQueryValueIf v)
    {
        switch (v.getBaseType()) {
        case MinetraXQueryValueIf.FLOAT:
            return new XQueryFloatValue(asFloat() / v.asFloat());
        case MinetraXQueryValueIf.DOUBLE:
        case MinetraXQueryValueIf.UNTYPED_ATOMIC:
        case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
            return new XQueryDoubleValue(asDouble() / v.asDouble());
        case MinetraXQueryValueIf.DECIMAL:
        case MinetraXQueryValueIf.INTEGER:
            // Only this branch checks for zero; float and double division follow Java
            // floating-point rules and give infinity or NaN.
            if (v.asNumber().isZero()) throw new MinetraXQueryErrorException(info, "FOAR0001", "Division by zero");
            // The quotient keeps 100 fraction digits with HALF_UP rounding (mode 4), so 1 div 3
            // gives 0.333… with 100 threes.
            return new XQueryDecimalValue(this.value.divide(v.asDecimal(), 100, 4));
        }

        throw new MinetraXQueryTypeException(info, "XPTY0004", "Divide on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
    }

    public XQueryValueIf mod(XQueryStackTraceElement info, XQueryValueIf v)
    {
        switch (v.getBaseType()) {
        case MinetraXQueryValueIf.FLOAT:
            return new XQueryFloatValue(asFloat() % v.asFloat());
        case MinetraXQueryValueIf.DOUBLE:
        case MinetraXQueryValueIf.UNTYPED_ATOMIC:
        case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
            return new XQueryDoubleValue(asDouble() % v.asDouble());
        case MinetraXQueryValueIf.DECIMAL:
        case MinetraXQueryValueIf.INTEGER:
            BigDecimal divisor = v.asDecimal();
            if (divisor.signum() == 0) throw new MinetraXQueryErrorException(info, "FOAR0001", "Division by zero");
            // Mode 1 is DOWN, which truncates the quotient toward zero, so the remainder takes the
            // dividend's sign: -7 mod 2 gives -7 - (-3 × 2) = -1.
            return new XQueryDecimalValue(this.value.subtract(this.value.divide(divisor, 0, 1).multiply(divisor)));
        }

        throw new MinetraXQueryTypeException(info, "XPTY0004", "Mod on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
    }

    public XQueryValueIf absoluteValue()
    {
        return new XQueryDecimalValue(this.value.abs());
    }

    public XQueryValueIf floor()
    {
        // Rounds to scale 0 with FLOOR, so -1.5 gives -2.
        return round(BigInteger.ZERO, 3);
    }

    public XQueryValueIf ceiling()
    {
        // Rounds to scale 0 with CEILING, so -1.5 gives -1.
        return round(BigInteger.ZERO, 2);
    }

    public XQueryValueIf round()
    {
        // HALF_DOWN (mode 5) for negative values and HALF_UP (mode 4) otherwise both send ties
        // toward positive infinity: -2.5 gives -2 and 2.5 gives 3.
        if (this.value.signum() == -1) {
            return round(BigInteger.ZERO, 5);
        }
        return round(BigInteger.ZERO, 4);
    }

    public XQueryValueIf roundHalfToEven()
    {
        // Mode 6 is HALF_EVEN, so 2.5 gives 2 and 3.5 gives 4.
        return round(BigInteger.ZERO, 6);
    }

    public XQueryValueIf roundHalfToEven(BigInteger precision)
    {
        return round(precision, 6);
    }

    /**
     * A non-negative precision is the number of fraction digits to keep, and a negative precision
     * rounds to that power of ten.
     */
    private XQueryValueIf round(BigInteger precision, int roundingMode) {
        BigDecimal bigDecimal = this.value;

        // For example, 3.14159 with precision 2 and HALF_EVEN gives 3.14.
        if (precision.signum() != -1) {
            bigDecimal = bigDecimal.setScale(precision.intValue(), roundingMode);
            return new XQueryDecimalValue(bigDecimal);
        }

        // For example, precision -2 on 1250 with HALF_EVEN gives 1250 / 100 = 12.5, which rounds
        // to 12, and 12 × 100 = 1200.
        BigDecimal tenPowReqZeros = new BigDecimal(BigInteger.valueOf(10L).pow(-1 * precision.intValue()));
        // dividing by a power of ten is exact; rounding happens only once, at scale 0
        bigDecimal = bigDecimal.divide(tenPowReqZeros);
        bigDecimal = bigDecimal.setScale(0, roundingMode);
        bigDecimal = bigDecimal.multiply(tenPowReqZeros);

        return new XQueryDecimalValue(bigDecimal);
    }

    public String getXQueryTypeName()
    {
        return "xs:decimal";
    }

    public boolean isZero()
    {
        return this.value.signum() == 0;
    }
}
