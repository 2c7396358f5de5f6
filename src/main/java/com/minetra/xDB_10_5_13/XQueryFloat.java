/*
 * Wraps a Java float as an XQuery xs:float value whose node type and type code are both 302. Each
 * arithmetic method switches on the other operand's type code: codes 302, 304 and 305 keep float
 * arithmetic, codes 303, 347 and 349 widen to XsDouble, and any other code throws XPTY0004. All
 * rounding functions go through roundWithMode, which works on asDecimal's BigDecimal, so the
 * rounding acts on the digits Float.toString prints rather than on the exact binary value.
 * toString picks a plain decimal form inside [1e-6, 1e6) and XQueryNumberFormat.formatFloat
 * outside it.
 */
package com.minetra.xDB_10_5_13;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.XQueryNumberFormat;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * XQuery float
 */
public class XQueryFloat extends XQueryValue {

    /** The bit pattern of a {@code -0.0f} value. */
    private static final int NEGATIVE_ZERO_BITS = Float.floatToRawIntBits(-0.0f);

    /** The {@code float} value represented by this instance. */
    private final float value;

    /** Constructs an XQueryFloat from a float value. */
    public XQueryFloat(float v) {
        value = v;
    }

    /**
     * Constructs an XQueryFloat from a string value.
     *
     * @param v string value representing a float.
     */
    public XQueryFloat(String v) {
        value = XQueryNumberFormat.parseFloat(v);
    }

    /**
     * Constructs an XQueryFloat from a typed float value.
     *
     * @param schemaTypeInfo The type information to associate with this node.
     * @param v float value.
     */
    public XQueryFloat(TypeInfo schemaTypeInfo, float v) {
        super(schemaTypeInfo);
        value = v;
    }

    /**
     * Constructs an XQueryFloat from a typed string value.
     *
     * @param schemaTypeInfo The type information to associate with this node.
     * @param v string value representing a float.
     */
    public XQueryFloat(TypeInfo schemaTypeInfo, String v) {
        super(schemaTypeInfo);
        value = XQueryNumberFormat.parseFloat(v);
    }

    @Override
    public short getNodeType() {
        return 302;
    }

    @Override
    public short getTypeCode() {
        return 302;
    }

    @Override
    public boolean asBoolean() {
        // Both zeros are false, since -0.0f == 0.0f holds in Java, and NaN is also false because
        // it fails the isNaN test.
        return value != 0.0f && !Float.isNaN(value);
    }

    @Override
    public float asFloat() {
        return value;
    }

    /**
     * Going through the string keeps the short decimal digits: 0.1f widened directly is
     * 0.10000000149011612, but parsed from "0.1" it is 0.1.
     */
    @Override
    public double asDouble() { return Double.parseDouble(Float.toString(value)); }

    /**
     * The BigDecimal carries the shortest digits Float.toString produces, so 0.1f becomes exactly
     * 0.1 and not its full binary expansion.
     */
    @Override
    public BigDecimal asDecimal() {
        // represent in xquery way
        BigDecimal res = new BigDecimal(Float.toString(value));
        return res;
    }

    @Override
    public String toString() {
        // Both zeros pass this test, so the bit check is what separates "-0" from "0".
        if (value == 0.0f) {
            if (isNegativeZero(value)) {
                return "-0";
            } else {
                return "0";
            }
        } else if (value == Float.POSITIVE_INFINITY) {
            return "INF";
        } else if (value == Float.NEGATIVE_INFINITY) {
            return "-INF";
        } else {
            // NaN fails both comparisons and so reaches formatFloat; 1234.5f is in range and gets
            // the canonical decimal form, while 1.0e7f goes to formatFloat.
            if (Math.abs(value) >= 1e-6f && Math.abs(value) < 1e6f) {
                return XQueryNumberFormat.formatDecimal(XQueryNumberFormat.toCanonicalDecimal(asDecimal()));
            } else {
                return XQueryNumberFormat.formatFloat(value);
            }
        }
    }

    @Override
    public int asExactInt() {
        // A value with a fraction yields 0: 2.5f casts to 2, 2.5 differs from 2, so 0 is returned;
        // 3.0f returns 3.
        int i = (int) value;
        return value == i ? i : 0;
    }

    @Override
    public int asCeilingInt() {
        // Math.ceil works on the value promoted to double, so -1.5f gives -1 and 1.2f gives 2.
        return (int) Math.ceil(value);
    }

    @Override
    public int asTruncatedInt() {
        // The Java cast truncates toward zero, so -1.7f gives -1, and NaN gives 0.
        return (int) value;
    }

    @Override
    public ItemValue plus(XQueryStackTraceElement info, ItemValue v) {
        switch (v.getTypeCode()) {
            case 302:
            case 304:
            case 305:
                // The result stays a float because the other operand is read through asFloat.
                return new XQueryFloat(asFloat() + v.asFloat());
            case 303:
            case 347:
            case 349:
                // Both sides are read through asDouble, so this value is widened by way of its
                // decimal string.
                return new XsDouble(asDouble() + v.asDouble());
            default:
                throw new MinetraXQueryTypeException(info, "XPTY0004", "Plus on incompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }
    }

    @Override
    public ItemValue minus(XQueryStackTraceElement info, ItemValue v) {
        switch (v.getTypeCode()) {
            case 302:
            case 304:
            case 305:
                return new XQueryFloat(asFloat() - v.asFloat());
            case 303:
            case 347:
            case 349:
                return new XsDouble(asDouble() - v.asDouble());
            default:
                throw new MinetraXQueryTypeException(info, "XPTY0004", "Minus on incompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }
    }

    @Override
    public ItemValue multiply(XQueryStackTraceElement info, ItemValue v) {
        switch (v.getTypeCode()) {
            case 302:
            case 304:
            case 305:
                return new XQueryFloat(asFloat() * v.asFloat());
            case 303:
            case 347:
            case 349:
                return new XsDouble(asDouble() * v.asDouble());
            case 345:
            case 346:
                // For codes 345 and 346 the call is handed to the other operand with this float as
                // argument, so that type decides the result and its rules.
                return v.multiply(info, this);
            default:
                throw new MinetraXQueryTypeException(info, "XPTY0004", "Multiply on incompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }
    }

    @Override
    public ItemValue divide(XQueryStackTraceElement info, ItemValue v) {
        switch (v.getTypeCode()) {
            case 302:
            case 304:
            case 305:
                return new XQueryFloat(asFloat() / v.asFloat());
            case 303:
            case 347:
            case 349:
                return new XsDouble(asDouble() / v.asDouble());
            default:
                throw new MinetraXQueryTypeException(info, "XPTY0004", "Divide on incompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }

    }
    @Override
    public ItemValue integerDivide(XQueryStackTraceElement info, ItemValue v) {
        // an infinite or NaN dividend raises FOAR0002
        if (Float.isInfinite(value)) {
            throw new MinetraXQueryTypeException(info, "FOAR0002", "Integer division with dividend being infinite");
        }
        if (isNaN()) {
            throw new MinetraXQueryTypeException(info, "FOAR0002", "Integer division with dividend being NaN");
        }
        return super.integerDivide(info, v);
    }

    @Override
    public ItemValue mod(XQueryStackTraceElement info, ItemValue v) {
        switch (v.getTypeCode()) {
            case 302:
            case 304:
            case 305:
                // Java's float remainder takes the sign of the dividend: -5.5f % 2f is -1.5f.
                return new XQueryFloat(asFloat() % v.asFloat());
            case 303:
            case 347:
            case 349:
                return new XsDouble(asDouble() % v.asDouble());
            default:
                throw new MinetraXQueryTypeException(info, "XPTY0004", "Mod on incompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }
    }

    @Override
    public ItemValue abs() { return new XQueryFloat(Math.abs(value)); }

    @Override
    public ItemValue floor() {
        return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_FLOOR);
    }

    @Override
    public ItemValue ceiling() {
        return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_CEILING);
    }

    @Override
    public ItemValue round() {
        // For negatives HALF_DOWN sends ties toward zero, which is upward: -2.5 becomes -2, and
        // 2.5 becomes 3 under HALF_UP, so ties always round toward positive infinity.
        if (value < 0.0f) {
            return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_HALF_DOWN);
        } else {
            return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_HALF_UP);
        }
    }

    @Override
    public ItemValue roundToPrecision(BigInteger precision) {
        if (value < 0.0f) {
            return roundWithMode(precision, BigDecimal.ROUND_HALF_DOWN);
        } else {
            return roundWithMode(precision, BigDecimal.ROUND_HALF_UP);
        }
    }

    @Override
    public ItemValue roundHalfToEven() {
        // Ties go to the even neighbour: 2.5 becomes 2 and 3.5 becomes 4.
        return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_HALF_EVEN);
    }

    @Override
    public ItemValue roundHalfToEvenToPrecision(BigInteger precision) {
        return roundWithMode(precision, BigDecimal.ROUND_HALF_EVEN);
    }

    /**
     * @param precision round to this amount decimal precision
     * @param roundingMode the rounding mode to use
     * @return the rounded float
     */
    private ItemValue roundWithMode(BigInteger precision, int roundingMode) {

        // infinite and NaN can be preserved:
        if (Float.isInfinite(value) || Float.isNaN(value)) {
            // The float field is final, so returning the same instance is enough, and it also
            // keeps these values away from asDecimal.
            return this;
        }

        // finite numbers:
        BigDecimal bigDecimal = asDecimal();
        if (precision.signum() != -1) {
            // A zero or positive precision sets the scale directly: 3.14159 at precision 2 becomes
            // 3.14.
            bigDecimal = bigDecimal.setScale(precision.intValue(), roundingMode);
        } else {
            // A negative precision rounds to tens, hundreds and so on: 1250 at -2 becomes 13,
            // then 1300.
            BigDecimal tenPowReqZeros = new BigDecimal(BigInteger.valueOf(10).pow(-1 * precision.intValue()));
            bigDecimal = bigDecimal.divide(tenPowReqZeros, 0, roundingMode);
            bigDecimal = bigDecimal.multiply(tenPowReqZeros);
        }
        // Converting back to float gives the nearest float to the rounded decimal, which need not
        // equal it exactly.
        float result = bigDecimal.floatValue();

        // zero needs some extra care
        if (result == 0.0f) {
            // BigDecimal has no negative zero, so a negative input that rounds to zero, such as
            // -0.3 under floor... rather -0.3 under round, or an input of -0.0f, gets its sign
            // restored here.
            if (value < 0.0f || isNegativeZero(value)) {
                result = -0.0f;
            }
        }

        return new XQueryFloat(result);
    }

    /**
     * @param value A float
     * @return {@code true} if the {@code float} value represents a negative
     * zero, {@code false} otherwise
     */
    private static boolean isNegativeZero(float value) {
        // Raw bits are compared because == treats -0.0f and 0.0f as equal.
        return Float.floatToRawIntBits(value) == NEGATIVE_ZERO_BITS;
    }

    @Override
    public String getXQueryTypeName() { return "xs:float"; }

    @Override
    public boolean isZero() {
        // True for both positive and negative zero.
        return value == 0.0f;
    }

    @Override
    public boolean isNaN() {
        return Float.isNaN(value);
    }

    @Override
    public boolean isNegativeInfinity() {
        return Float.NEGATIVE_INFINITY == value;
    }

    @Override
    public boolean isPositiveInfinity() {
        return Float.POSITIVE_INFINITY == value;
    }

}
