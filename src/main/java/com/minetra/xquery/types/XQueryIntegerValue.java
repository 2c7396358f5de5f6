/*
 * Represents XQuery integer values in two concrete forms behind one abstract class. One form is a
 * compact int holder, used only for plain xs:integer values that fit a signed 32-bit int. The
 * other is a BigInteger holder that also records the specific integer subtype code. The static
 * create factories choose between the two, and integer arithmetic results are passed back through
 * create, so a result returns to the int form whenever it fits. Arithmetic switches on the other
 * operand's base type, promotes to decimal, float or double as needed, and leaves unlisted types
 * to the number superclass. Subtype strings are parsed and range-checked by XQueryUtil helpers,
 * and format failures are reported as FOCA0002.
 */
package com.minetra.xquery.types;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.XQueryUtil;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * An integer value. Either backed by a BigInteger instance (for integer and all
 * its derived types) or by an int for xs:integer values that fit in an int.
 */
public abstract class XQueryIntegerValue extends XQueryNumberValue {

    /**
     * The constructors are private, so only the two nested classes below can extend this class,
     * and every instance is one of those two forms.
     */
    private XQueryIntegerValue() {
    }

    /**
     * Passes the schema TypeInfo to the superclass for values built from typed input.
     */
    private XQueryIntegerValue(TypeInfo t) {
        super(t);
    }

    // type 305 is xs:integer
    public static XQueryIntegerValue create(BigInteger value, short type) {
        // Only xs:integer takes the int form. A subtype such as xs:long keeps the BigInteger form
        // even for a small value like 5, so that its subtype code is kept.
        if (type == MinetraXQueryValueIf.INTEGER && inIntRange(value)) return new XQueryIntValue(value.intValue());
        return new XQueryBigIntegerValue(value, type);
    }

    public static XQueryIntegerValue create(BigInteger value) {
        // Always yields xs:integer. For example, 2^31 has bitLength 32 and goes to the BigInteger
        // form, while 2^31-1 becomes an int.
        if (inIntRange(value)) return new XQueryIntValue(value.intValue());
        return new XQueryBigIntegerValue(value, MinetraXQueryValueIf.INTEGER);
    }

    private static boolean inIntRange(BigInteger value) {
        // bitLength excludes the sign bit, so a value below 32 fits an int. -2^31 has bitLength 31
        // and is accepted, while 2^31 has bitLength 32 and is rejected.
        return value.bitLength() < 32;
    }

    public static XQueryIntegerValue create(long value, short type) {
        // Long counterpart of the BigInteger factory: the int form is used only for xs:integer
        // values within int range.
        if (type == MinetraXQueryValueIf.INTEGER && inIntRange(value)) return new XQueryIntValue((int) value);
        return new XQueryBigIntegerValue(value, type);
    }

    public static XQueryIntegerValue create(long value) {
        if (inIntRange(value)) return new XQueryIntValue((int) value);
        return new XQueryBigIntegerValue(value, MinetraXQueryValueIf.INTEGER);
    }

    private static boolean inIntRange(long value) {
        // The bounds are inclusive, so 2147483647L fits and 2147483648L goes to the BigInteger
        // form.
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE;
    }

    public static XQueryIntegerValue create(String value) {
        // Parses with the general integer rules, then picks the form by size, always as
        // xs:integer.
        return create(XQueryUtil.parseInteger(value));
    }

    public static XQueryIntegerValue create(String value, short type) {
        if (type == MinetraXQueryValueIf.INTEGER) return create(value);
        // Other subtypes use the string constructor, which parses with that subtype's range rules
        // and sets no TypeInfo.
        return new XQueryBigIntegerValue(null, value, type);
    }

    /**
     * Keeps the supplied TypeInfo on whichever form is chosen.
     */
    public static XQueryIntegerValue create(TypeInfo t, String value) {
        BigInteger i = XQueryUtil.parseInteger(value);
        if (inIntRange(i)) return new XQueryIntValue(t, i.intValue());
        return new XQueryBigIntegerValue(t, i, MinetraXQueryValueIf.INTEGER);
    }

    public static XQueryIntegerValue create(TypeInfo t, String value, short type) {
        if (type == MinetraXQueryValueIf.INTEGER) return create(t, value);
        return new XQueryBigIntegerValue(t, value, type);
    }

    protected int compare(XQueryNumberValue value) {
        // When the other side is integer-based, both sides become BigInteger for an exact
        // comparison, so the int and BigInteger forms of the same number compare equal. Any other
        // numeric type uses the superclass comparison.
        return value.getBaseType() == MinetraXQueryValueIf.INTEGER ? asInteger().compareTo(value.asInteger()) : super.compare(value);
    }

    public final short getNodeType() {
        // The node type is the actual subtype code while the base type is always INTEGER, so
        // subtypes such as xs:byte still take the INTEGER branches of the arithmetic switches.
        return getActualType();
    }

    public final short getBaseType() {
        return MinetraXQueryValueIf.INTEGER;
    }

    public int asIntOrZero() {
        // An integer needs no rounding, so all three rounding variants return asInt. In the
        // BigInteger form, asInt throws for values outside int range.
        return asInt();
    }

    public int asIntRoundUp() {
        return asInt();
    }

    public int asIntRoundDown() {
        return asInt();
    }

    public XQueryValueIf plus(XQueryStackTraceElement stackElt, XQueryValueIf value) {
        switch (value.getBaseType()) {
            case MinetraXQueryValueIf.INTEGER:
                // Integer plus integer is an exact BigInteger sum, rewrapped as plain xs:integer
                // whatever the operands' subtypes. For example, xs:byte 100 plus xs:byte 100 gives
                // xs:integer 200 in the int form.
                return create(asInteger().add(value.asInteger()));
            case MinetraXQueryValueIf.DECIMAL:
                return new XQueryDecimalValue(asDecimal().add(value.asDecimal()));
            case MinetraXQueryValueIf.FLOAT:
                return new XQueryFloatValue(asFloat() + value.asFloat());
            case MinetraXQueryValueIf.DOUBLE:
            case MinetraXQueryValueIf.UNTYPED_ATOMIC:
            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
                // Untyped atomic and anySimpleType operands are promoted to double, just like
                // double operands.
                return new XQueryDoubleValue(asDouble() + value.asDouble());
            default:
                return super.plus(stackElt, value);
        }
    }

    public XQueryValueIf minus(XQueryStackTraceElement stackElt, XQueryValueIf value) {
        switch (value.getBaseType()) {
            case MinetraXQueryValueIf.INTEGER:
                // Subtraction happens in BigInteger, so Integer.MAX_VALUE minus -1 does not wrap
                // around and gives 2^31 in the BigInteger form.
                return create(asInteger().subtract(value.asInteger()));
            case MinetraXQueryValueIf.DECIMAL:
                return new XQueryDecimalValue(asDecimal().subtract(value.asDecimal()));
            case MinetraXQueryValueIf.FLOAT:
                return new XQueryFloatValue(asFloat() - value.asFloat());
            case MinetraXQueryValueIf.DOUBLE:
            case MinetraXQueryValueIf.UNTYPED_ATOMIC:
            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
                return new XQueryDoubleValue(asDouble() - value.asDouble());
            default:
                return super.minus(stackElt, value);
        }
    }

    public XQueryValueIf multiply(XQueryStackTraceElement stackElt, XQueryValueIf value) {
        switch (value.getBaseType()) {
            case MinetraXQueryValueIf.INTEGER:
                return create(asInteger().multiply(value.asInteger()));
            case MinetraXQueryValueIf.DECIMAL:
                return new XQueryDecimalValue(asDecimal().multiply(value.asDecimal()));
            case MinetraXQueryValueIf.FLOAT:
                return new XQueryFloatValue(asFloat() * value.asFloat());
            case MinetraXQueryValueIf.DOUBLE:
            case MinetraXQueryValueIf.UNTYPED_ATOMIC:
            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
                return new XQueryDoubleValue(asDouble() * value.asDouble());
            case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
            case MinetraXQueryValueIf.DAY_TIME_DURATION:
                // Durations are multiplied by calling the duration's own multiply with the
                // operands swapped.
                return value.multiply(stackElt, this); // multiplication is commutative

            default:
                return super.multiply(stackElt, value);
        }
    }

    @Override
    public XQueryValueIf div(XQueryStackTraceElement stackElt, XQueryValueIf value) {
        switch (value.getBaseType()) {
            case MinetraXQueryValueIf.DECIMAL:
            case MinetraXQueryValueIf.INTEGER:
                // Division of integers yields a decimal, not an integer. A zero divisor raises
                // FOAR0001 before BigDecimal.divide could throw ArithmeticException.
                if (value.asNumber().isZero()) throw new MinetraXQueryErrorException(stackElt, "FOAR0001", "Division by zero");
                BigDecimal b = asDecimal();
                // The quotient is rounded half-up to 100 fractional digits, so 1 div 3 gives
                // 0.333… with 100 threes.
                return new XQueryDecimalValue(b.divide(value.asDecimal(), 100, BigDecimal.ROUND_HALF_UP));
            case MinetraXQueryValueIf.FLOAT:
                return new XQueryFloatValue(asFloat() / value.asFloat());
            case MinetraXQueryValueIf.DOUBLE:
            case MinetraXQueryValueIf.UNTYPED_ATOMIC:
            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
                // Float and double division are not checked for zero here, so Java floating-point
                // rules give infinity or NaN.
                return new XQueryDoubleValue(asDouble() / value.asDouble());
            default:
                return super.div(stackElt, value);
        }
    }

    @Override
    public XQueryValueIf mod(XQueryStackTraceElement stackElt, XQueryValueIf value) {
        switch (value.getBaseType()) {
            case MinetraXQueryValueIf.INTEGER:
                if (value.asNumber().isZero()) throw new MinetraXQueryErrorException(stackElt, "FOAR0001", "Division by zero");
                BigInteger divisor = value.asInteger();
                // Computes a - (a/b)*b, and BigInteger.divide truncates toward zero, so the result
                // takes the dividend's sign. For example, -7 mod 3 = -7 - (-2*3) = -1, and 7 mod
                // -3 = 7 - (-2*-3) = 1.
                return create(asInteger().subtract(asInteger().divide(divisor).multiply(divisor)));

            case MinetraXQueryValueIf.DECIMAL:
                if (value.asNumber().isZero()) throw new MinetraXQueryErrorException(stackElt, "FOAR0001", "Division by zero");
                // Dividing to scale 0 with ROUND_DOWN also truncates toward zero. For example, 7
                // mod 2.5 = 7 - 2*2.5 = 2.0.
                return new XQueryDecimalValue(asDecimal().subtract(asDecimal().divide(value.asDecimal(), 0, BigDecimal.ROUND_DOWN).multiply(value.asDecimal())));
            case MinetraXQueryValueIf.FLOAT:
                // Java's % operator on float and double also keeps the dividend's sign.
                return new XQueryFloatValue(asFloat() % value.asFloat());
            case MinetraXQueryValueIf.DOUBLE:
            case MinetraXQueryValueIf.UNTYPED_ATOMIC:
            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
                return new XQueryDoubleValue(asDouble() % value.asDouble());
            default:
                return super.mod(stackElt, value);
        }
    }

    public final XQueryValueIf absoluteValue() {
        // The absolute value is taken in BigInteger, so abs of Integer.MIN_VALUE in the int form
        // becomes 2^31 in the BigInteger form instead of overflowing. The result is plain
        // xs:integer.
        return XQueryIntegerValue.create(asInteger().abs());
    }

    // result of rounding, flooring or ceiling(INTEGER) is always an integer, you can simply return this.

    public XQueryValueIf floor() {
        return this;
    }

    public XQueryValueIf ceiling() {
        return this;
    }

    public XQueryValueIf round() {
        return this;
    }

    public XQueryValueIf roundHalfToEven() {
        return this;
    }

    public XQueryValueIf roundHalfToEven(BigInteger precision) {
        return this;
    }

    /**
     * Holds an arbitrary-size value together with a subtype code. It serves every non-xs:integer
     * subtype, and xs:integer values outside int range.
     */
    private final static class XQueryBigIntegerValue extends XQueryIntegerValue {

        private final BigInteger value;
        /**
         * The subtype code returned by getActualType and mapped to a name by getXQueryTypeName.
         */
        private final short type;

        private XQueryBigIntegerValue(BigInteger value, short type) {
            this.value = value;
            this.type = type;
        }

        private XQueryBigIntegerValue(long value, short type) {
            this(BigInteger.valueOf(value), type);
        }

        private XQueryBigIntegerValue(TypeInfo t, BigInteger value, short type) {
            super(t);
            this.value = value;
            this.type = type;
        }

        private XQueryBigIntegerValue(TypeInfo t, String value, short type) {
            // The text is parsed and range-checked for the target subtype before the value is
            // stored.
            this(t, parseValue(value, type), type);
        }

        /**
         * Each subtype goes to the XQueryUtil parser that enforces its range. Fixed-width types
         * are parsed into a primitive and widened to BigInteger. An unknown code is an internal
         * error, and only NumberFormatException is turned into a type error.
         */
        private static BigInteger parseValue(String value, short targetType) {
            try {
                switch (targetType) {
                    case MinetraXQueryValueIf.NON_POSITIVE_INTEGER:
                        return XQueryUtil.parseNonPositiveInteger(value);
                    case MinetraXQueryValueIf.NEGATIVE_INTEGER:
                        return XQueryUtil.parseNegativeInteger(value);
                    case MinetraXQueryValueIf.LONG:
                        return BigInteger.valueOf(XQueryUtil.parseLong(value));
                    case MinetraXQueryValueIf.INT:
                        return BigInteger.valueOf(XQueryUtil.parseInt(value));
                    case MinetraXQueryValueIf.SHORT:
                        return BigInteger.valueOf(XQueryUtil.parseShort(value));
                    case MinetraXQueryValueIf.BYTE:
                        return BigInteger.valueOf(XQueryUtil.parseByte(value));
                    case MinetraXQueryValueIf.NON_NEGATIVE_INTEGER:
                        return XQueryUtil.parseNonNegativeInteger(value);
                    case MinetraXQueryValueIf.UNSIGNED_LONG:
                        return XQueryUtil.parseUnsignedLong(value);
                    case MinetraXQueryValueIf.UNSIGNED_INT:
                        return XQueryUtil.parseUnsignedInt(value);
                    case MinetraXQueryValueIf.UNSIGNED_SHORT:
                        return BigInteger.valueOf(XQueryUtil.parseUnsignedShort(value));
                    case MinetraXQueryValueIf.UNSIGNED_BYTE:
                        return BigInteger.valueOf(XQueryUtil.parseUnsignedByte(value));
                    case MinetraXQueryValueIf.POSITIVE_INTEGER:
                        return XQueryUtil.parsePositiveInteger(value);
                    case MinetraXQueryValueIf.INTEGER:
                        return XQueryUtil.parseInteger(value);
                    default:
                        throw new MinetraXQueryInternalException("Unexpected Integer subtype: " + targetType);
                }
            } catch (NumberFormatException e) {
                // The FOCA0002 message quotes the raw text and names the target type.
                throw new MinetraXQueryTypeException(null, "FOCA0002", "'" + value + "' is not a valid " + XQueryValue.nameFromType(targetType));
            }
        }

        public short getActualType() {
            return type;
        }

        public boolean asBoolean() {
            // Any nonzero value, negative ones included, is true.
            return !value.equals(BigInteger.ZERO);
        }

        public float asFloat() {
            return value.floatValue();
        }

        public double asDouble() {
            return value.doubleValue();
        }

        public BigDecimal asDecimal() {
            return new BigDecimal(value);
        }

        public BigInteger asInteger() {
            return value;
        }

        public long asLong() {
            // More than 63 bits does not fit a signed long. For example, 2^63 (bitLength 64)
            // raises FOAR0002, while Long.MIN_VALUE (bitLength 63) passes.
            if (value.bitLength() > 63) {
                throw new MinetraXQueryTypeException(null, "FOAR0002", "\"" + value.toString() + "\" does not fit a long");
            }
            return value.longValue();
        }

        public int asInt() {
            // The same test for int: 2^31 (bitLength 32) raises FOAR0002, while -2^31 (bitLength
            // 31) passes.
            if (value.bitLength() > 31) {
                throw new MinetraXQueryTypeException(null, "FOAR0002", "\"" + value.toString() + "\" does not fit an int");
            }
            return value.intValue();
        }

        public String toString() {
            return value.toString();
        }

        public String getXQueryTypeName() {
            // Codes not listed here fall back to "xs:integer".
            switch (type) {
                case MinetraXQueryValueIf.NON_POSITIVE_INTEGER:
                    return "xs:nonPositiveInteger";
                case MinetraXQueryValueIf.NEGATIVE_INTEGER:
                    return "xs:negativeInteger";
                case MinetraXQueryValueIf.LONG:
                    return "xs:long";
                case MinetraXQueryValueIf.INT:
                    return "xs:int";
                case MinetraXQueryValueIf.SHORT:
                    return "xs:short";
                case MinetraXQueryValueIf.BYTE:
                    return "xs:byte";
                case MinetraXQueryValueIf.NON_NEGATIVE_INTEGER:
                    return "xs:nonNegativeInteger";
                case MinetraXQueryValueIf.UNSIGNED_LONG:
                    return "xs:unsignedLong";
                case MinetraXQueryValueIf.UNSIGNED_INT:
                    return "xs:unsignedInt";
                case MinetraXQueryValueIf.UNSIGNED_SHORT:
                    return "xs:unsignedShort";
                case MinetraXQueryValueIf.UNSIGNED_BYTE:
                    return "xs:unsignedByte";
                case MinetraXQueryValueIf.POSITIVE_INTEGER:
                    return "xs:positiveInteger";
                case MinetraXQueryValueIf.INTEGER:
                    return "xs:integer";
                default:
                    return "xs:integer";
            }
        }

        public boolean isZero() {
            return BigInteger.ZERO.equals(value);
        }
    }

    /**
     * The int-backed form. It has no subtype field, because the factories create it only for
     * xs:integer.
     */
    private final static class XQueryIntValue extends XQueryIntegerValue {

        private final int value;

        private XQueryIntValue(int value) {
            this.value = value;
        }

        private XQueryIntValue(TypeInfo t, int value) {
            super(t);
            this.value = value;
        }

        public boolean asBoolean() {
            return value != 0;
        }

        public float asFloat() {
            // Widening from int to float can round values larger in magnitude than 2^24.
            return value;
        }

        public double asDouble() {
            return value;
        }

        public BigDecimal asDecimal() {
            return new BigDecimal(value);
        }

        public BigInteger asInteger() {
            // Converts on every call, and integer arithmetic and compare call it for each integer
            // operand.
            return BigInteger.valueOf(value);
        }

        public long asLong() {
            return value;
        }

        public int asInt() {
            return value;
        }

        public String toString() {
            return String.valueOf(value);
        }

        public String getXQueryTypeName() {
            // The name is fixed because this form is only ever created for xs:integer.
            return "xs:integer";
        }

        public boolean isZero() {
            return value == 0;
        }
    }
}
