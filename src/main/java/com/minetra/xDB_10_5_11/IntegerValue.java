/*
 * Represents xs:integer and its derived types in two forms. SmallInteger holds a plain xs:integer
 * that fits in an int, and LargeInteger holds a BigInteger with an explicit subtype code. The
 * static create and parse methods pick the form: any subtype code always gives a LargeInteger,
 * even for small values. Arithmetic goes through BigInteger for integer operands, is promoted to
 * float, double or decimal for other numeric operands, and otherwise falls back to AtomicValue2.
 * Every integer result is built with create(BigInteger), so a result is always plain xs:integer,
 * never the operands' subtype.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.TypeConverter;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * Class that represents values of type xs:integer and xs:integer derived types
 * xs:long, xs:int, xs:short, xs:byte, xs:nonNegativeInteger, xs:unsignedLong,
 * xs:unsignedInt, xs:unsignedShort, xs:unsignedByte, xs:positiveInteger,
 * xs:nonPositiveInteger, xs:negativeInteger.
 */
public abstract class IntegerValue extends AtomicValue {

    private IntegerValue() {
    }

    private IntegerValue(TypeInfo schemaTypeInfo) {
        super(schemaTypeInfo);
    }

    // 305 is the type code of plain xs:integer; only that type uses the compact int form
    public static IntegerValue create(BigInteger value, short type) {
        if (type == MinetraXQueryValueIf.INTEGER) {
            // Values outside int range still stay plain xs:integer, just in the BigInteger form.
            if (fitsInt(value)) return new SmallInteger(value.intValue());
            else return new LargeInteger(value, MinetraXQueryValueIf.INTEGER);
        } else {
            return new LargeInteger(value, type);
        }
    }

    /**
     * Always yields a plain xs:integer; every arithmetic result in this class comes through here.
     */
    public static IntegerValue create(BigInteger value) {
        if (fitsInt(value)) return new SmallInteger(value.intValue());
        else return new LargeInteger(value, MinetraXQueryValueIf.INTEGER);
    }

    /**
     * bitLength leaves out the sign bit, so this accepts -2147483648..2147483647. For example,
     * 2^31 has bitLength 32 and becomes a LargeInteger, while -2^31 has bitLength 31 and fits.
     */
    private static boolean fitsInt(BigInteger value) {
        return value.bitLength() < 32;
    }

    public static IntegerValue create(long value, short type) {
        if (type == MinetraXQueryValueIf.INTEGER) {
            if (fitsInt(value)) return new SmallInteger((int) value);
            else return new LargeInteger(value, MinetraXQueryValueIf.INTEGER);
        } else {
            return new LargeInteger(value, type);
        }
    }

    public static IntegerValue create(long value) {
        if (fitsInt(value)) return new SmallInteger((int) value);
        else return new LargeInteger(value, MinetraXQueryValueIf.INTEGER);
    }

    private static boolean fitsInt(long value) {
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE;
    }

    /**
     * Parsed values are always plain xs:integer, in whichever form fitsInt chooses.
     */
    public static IntegerValue parse(String value) {
        return IntegerValue.create(TypeConverter.parseInteger(value));
    }

    /**
     * @param value raw string representation of value
     * @param type  type code
     */
    public static IntegerValue create(String value, short type) {
        // Subtype strings go to LargeInteger, which parses them with the subtype-specific
        // TypeConverter method and has no schema type information.
        if (type == MinetraXQueryValueIf.INTEGER) return parse(value);
        else return new LargeInteger(null, value, type);
    }

    /**
     * @param schemaTypeInfo type information as obtained from document
     * @param value          raw string representation of value
     */
    public static IntegerValue create(TypeInfo schemaTypeInfo, String value) {
        // Same small/large choice as create(BigInteger), but the document's schema type
        // information is kept on the value.
        BigInteger parsed = TypeConverter.parseInteger(value);
        if (fitsInt(parsed))
            return new SmallInteger(schemaTypeInfo, parsed.intValue());
        else return new LargeInteger(schemaTypeInfo, parsed, MinetraXQueryValueIf.INTEGER);
    }

    /**
     * @param schemaTypeInfo type information as obtained from document
     * @param value          raw string representation of value
     * @param type           type code
     */
    public static IntegerValue create(TypeInfo schemaTypeInfo, String value, short type) {
        if (type == MinetraXQueryValueIf.INTEGER)
            return create(schemaTypeInfo, value);
        else
            return new LargeInteger(schemaTypeInfo, value, type);
    }

    /**
     * Two integers are compared exactly. As doubles, 2^53 and 2^53+1 would compare equal, but
     * BigInteger.compareTo tells them apart.
     */
    protected int compareNumber(AtomicValue other) {
        if (other.getDataModelType() == MinetraXQueryValueIf.INTEGER)
            return asInteger().compareTo(other.asInteger());
        else
            return super.compareNumber(other);
    }

    /**
     * The node type is the subtype code, whereas getDataModelType is INTEGER for every subtype, so
     * subtypes match integer cases in the arithmetic switches.
     */
    public final short getNodeType() {
        return getTypeCode();
    }

    public final short getDataModelType() {
        return MinetraXQueryValueIf.INTEGER;
    }

    /**
     * All three are exact for integers; LargeInteger.asInt throws FOAR0002 when the value needs
     * more than 31 bits.
     */
    public int asExactInt() {
        return asInt();
    }

    public int ceilingIntValue() {
        return asInt();
    }

    public int floorIntValue() {
        return asInt();
    }

    /**
     * For an integer operand the sum is exact and unbounded, so there is no overflow. Untyped and
     * anySimpleType operands are promoted to double, and unmatched types go to the superclass.
     */
    public XQueryValue add(XQueryStackTraceElement loc, XQueryValue other) {
        switch (other.getDataModelType()) {
            case MinetraXQueryValueIf.INTEGER:
                return IntegerValue.create(asInteger().add(other.asInteger()));
            case MinetraXQueryValueIf.FLOAT:
                return new FloatValue(asFloat() + other.asFloat());
            case MinetraXQueryValueIf.DOUBLE:
            case MinetraXQueryValueIf.UNTYPED_ATOMIC:
            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
                return new DoubleValue(asDouble() + other.asDouble());
            case MinetraXQueryValueIf.DECIMAL:
                return new DecimalValue(asDecimal().add(other.asDecimal()));
        }
        return super.add(loc, other);
    }

    public XQueryValue subtract(XQueryStackTraceElement loc, XQueryValue other) {
        switch (other.getDataModelType()) {
            case MinetraXQueryValueIf.INTEGER:
                return IntegerValue.create(asInteger().subtract(other.asInteger()));
            case MinetraXQueryValueIf.FLOAT:
                return new FloatValue(asFloat() - other.asFloat());
            case MinetraXQueryValueIf.DOUBLE:
            case MinetraXQueryValueIf.UNTYPED_ATOMIC:
            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
                return new DoubleValue(asDouble() - other.asDouble());
            case MinetraXQueryValueIf.DECIMAL:
                return new DecimalValue(asDecimal().subtract(other.asDecimal()));
        }
        return super.subtract(loc, other);
    }

    public XQueryValue multiply(XQueryStackTraceElement loc, XQueryValue other) {
        switch (other.getDataModelType()) {
            case MinetraXQueryValueIf.INTEGER:
                return IntegerValue.create(asInteger().multiply(other.asInteger()));
            case MinetraXQueryValueIf.FLOAT:
                return new FloatValue(asFloat() * other.asFloat());
            case MinetraXQueryValueIf.DOUBLE:
            case MinetraXQueryValueIf.UNTYPED_ATOMIC:
            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
                return new DoubleValue(asDouble() * other.asDouble());
            case MinetraXQueryValueIf.DECIMAL:
                return new DecimalValue(asDecimal().multiply(other.asDecimal()));
            // The operands are swapped so the duration's own multiply scales it by this integer.
            case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
            case MinetraXQueryValueIf.DAY_TIME_DURATION:
                return other.multiply(loc, this);
            default:
                return super.multiply(loc, other);
        }
    }

    /**
     * Only integer and decimal divisors are checked for zero. Float and double division by zero
     * gives Infinity or NaN under IEEE rules.
     */
    public XQueryValue divide(XQueryStackTraceElement loc, XQueryValue other) {
        switch (other.getDataModelType()) {
            case MinetraXQueryValueIf.FLOAT:
                return new FloatValue(asFloat() / other.asFloat());
            case MinetraXQueryValueIf.DOUBLE:
            case MinetraXQueryValueIf.UNTYPED_ATOMIC:
            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
                return new DoubleValue(asDouble() / other.asDouble());
            case MinetraXQueryValueIf.INTEGER:
            case MinetraXQueryValueIf.DECIMAL:
                checkDivisor(loc, other);
                BigDecimal dividend = asDecimal(),
                        divisor = other.asDecimal();
                // Even integer by integer yields a decimal rounded half-up at scale 100. For
                // example, 1 div 3 gives 0.333… with 100 threes, and 6 div 3 gives 2 at scale 100.
                return new DecimalValue(dividend.divide(divisor, 100, BigDecimal.ROUND_HALF_UP));
            default:
                return super.divide(loc, other);
        }
    }

    /**
     * Both exact cases compute a − trunc(a / b) × b, so the result takes the dividend's sign. For
     * example, -7 mod 3: trunc(-2.33) = -2, and -7 − (-6) = -1. Java's % gives the same sign rule
     * for float and double.
     */
    public XQueryValue modulo(XQueryStackTraceElement loc, XQueryValue other) {
        switch (other.getDataModelType()) {
            case MinetraXQueryValueIf.FLOAT:
                return new FloatValue(asFloat() % other.asFloat());
            case MinetraXQueryValueIf.DOUBLE:
            case MinetraXQueryValueIf.UNTYPED_ATOMIC:
            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
                return new DoubleValue(asDouble() % other.asDouble());
            case MinetraXQueryValueIf.DECIMAL:
                checkDivisor(loc, other);
                // Dividing at scale 0 with ROUND_DOWN truncates the quotient toward zero before it
                // is multiplied back.
                return new DecimalValue(asDecimal().subtract(asDecimal().divide(other.asDecimal(), 0, BigDecimal.ROUND_DOWN).multiply(other.asDecimal())));
            case MinetraXQueryValueIf.INTEGER:
                checkDivisor(loc, other);
                BigInteger divisor = other.asInteger();
                // BigInteger.divide also truncates toward zero, matching the decimal case.
                return IntegerValue.create(asInteger().subtract(asInteger().divide(divisor).multiply(divisor)));
        }
        return super.modulo(loc, other);
    }

    /**
     * The result is rebuilt through create, so a subtype's absolute value becomes plain
     * xs:integer.
     */
    public final XQueryValue abs() {
        return IntegerValue.create(asInteger().abs());
    }

    /**
     * An integer is already whole, so ceiling, floor and the zero-digit roundings return the value
     * unchanged, subtype included.
     */
    public XQueryValue ceiling() {
        return this;
    }

    public XQueryValue floor() {
        return this;
    }

    public XQueryValue round() {
        return this;
    }

    public XQueryValue roundDigits(BigInteger precision) {
        // For negative values, ROUND_HALF_DOWN sends halves toward zero, which is upward. Ties
        // therefore always round toward positive infinity.
        return roundTo(precision, asInteger().signum() == -1 ? BigDecimal.ROUND_HALF_DOWN : BigDecimal.ROUND_HALF_UP);
    }

    public XQueryValue roundHalfEven() {
        return this;
    }

    public XQueryValue roundDigitsHalfEven(BigInteger precision) {
        return roundTo(precision, BigDecimal.ROUND_HALF_EVEN);
    }

    // Only a negative precision changes an integer: it rounds to a multiple of a power of ten
    private XQueryValue roundTo(BigInteger precision, int roundingMode) {
        // Trace for 1250 with precision -2 and HALF_UP: 1250 / 100 = 12.5 rounds to 13, times 100
        // gives 1300. With HALF_DOWN, -1250 gives -12.5, then -12, then -1200. The divide keeps
        // the dividend's scale of 0, so the quotient is already rounded there.
        if (precision.signum() == -1) {
            // Only the int part of the precision is used for the exponent.
            BigDecimal tenPowReqZeros = new BigDecimal(BigInteger.valueOf(10L).pow(-1 * precision.intValue()));
            BigDecimal bigDecimal = new BigDecimal(asInteger());
            bigDecimal = bigDecimal.divide(tenPowReqZeros, roundingMode);
            bigDecimal = bigDecimal.setScale(0, roundingMode);
            bigDecimal = bigDecimal.multiply(tenPowReqZeros);
            return IntegerValue.create(bigDecimal.toBigInteger());
        } else {
            return this;
        }
    }

    /**
     * Holds any integer together with its subtype code. It is used for plain xs:integer values
     * that need more than 32 bits and for every subtype value.
     */
    private static final class LargeInteger extends IntegerValue {
        private final BigInteger bigValue;
        private final short type;

        private LargeInteger(BigInteger value, short type) {
            this.bigValue = value;
            this.type = type;
        }

        private LargeInteger(long value, short type) {
            this(BigInteger.valueOf(value), type);
        }

        private LargeInteger(TypeInfo schemaTypeInfo, BigInteger value, short type) {
            super(schemaTypeInfo);
            this.bigValue = value;
            this.type = type;
        }

        private LargeInteger(TypeInfo schemaTypeInfo, String value, short type) {
            this(schemaTypeInfo, parseValue(value, type), type);
        }

        /**
         * Each subtype code is parsed by its TypeConverter method. Parsers for narrow types return
         * primitives, which are widened back into a BigInteger.
         */
        private static BigInteger parseValue(String value, short type) {
            try {
                return switch (type) {
                    case 305 -> TypeConverter.parseInteger(value);
                    case 306 -> BigInteger.valueOf(TypeConverter.parseLong(value));
                    case 307 -> BigInteger.valueOf(TypeConverter.parseInt(value));
                    case 308 -> BigInteger.valueOf(TypeConverter.parseShort(value));
                    case 309 -> BigInteger.valueOf(TypeConverter.parseByte(value));
                    case 310 -> TypeConverter.parseNonNegativeInteger(value);
                    case 311 -> TypeConverter.parseUnsignedLong(value);
                    case 312 -> TypeConverter.parseUnsignedInt(value);
                    case 313 ->
                            BigInteger.valueOf(TypeConverter.parseUnsignedShort(value));
                    case 314 -> BigInteger.valueOf(TypeConverter.parseUnsignedByte(value));
                    case 315 -> TypeConverter.parsePositiveInteger(value);
                    case 316 -> TypeConverter.parseNonPositiveInteger(value);
                    case 317 -> TypeConverter.parseNegativeInteger(value);
                    default ->
                            throw new MinetraXQueryInternalException("Unexpected Integer subtype: " + type);
                };
            } catch (NumberFormatException e) {
                throw new MinetraXQueryTypeException(null, "FOCA0002", "'" + value + "' is not a valid " + AtomicValue2.nameOfTypeCode(type));
            }
        }

        public short getTypeCode() {
            return type;
        }

        public boolean asBoolean() {
            return !bigValue.equals(BigInteger.ZERO);
        }

        public float asFloat() {
            return bigValue.floatValue();
        }

        public double asDouble() {
            return bigValue.doubleValue();
        }

        public BigDecimal asDecimal() {
            return new BigDecimal(bigValue);
        }

        public BigInteger asInteger() {
            return bigValue;
        }

        /**
         * bitLength above 63 means the value is outside long range, for example 2^63 with
         * bitLength 64. The check runs before longValue, which would otherwise silently drop high
         * bits.
         */
        public long asLong() {
            if (bigValue.bitLength() > (Long.SIZE - 1))
                throw new MinetraXQueryTypeException(null, "FOAR0002", "\"" + bigValue.toString() + "\" does not fit a long");
            return bigValue.longValue();
        }

        /**
         * Same guard at 31 bits, so intValue never truncates.
         */
        public int asInt() {
            if (bigValue.bitLength() > (Integer.SIZE - 1))
                throw new MinetraXQueryTypeException(null, "FOAR0002", "\"" + bigValue.toString() + "\" does not fit an int");
            return bigValue.intValue();
        }

        public String toString() {
            return bigValue.toString();
        }

        public String getXQueryTypeName() {
            return switch (type) {
                case 305 -> "xs:integer";
                case 306 -> "xs:long";
                case 307 -> "xs:int";
                case 308 -> "xs:short";
                case 309 -> "xs:byte";
                case 310 -> "xs:nonNegativeInteger";
                case 311 -> "xs:unsignedLong";
                case 312 -> "xs:unsignedInt";
                case 313 -> "xs:unsignedShort";
                case 314 -> "xs:unsignedByte";
                case 315 -> "xs:positiveInteger";
                case 316 -> "xs:nonPositiveInteger";
                case 317 -> "xs:negativeInteger";
                // Any code outside 305..317 is named as plain xs:integer.
                default -> "xs:integer";
            };
        }

        public boolean isZero() {
            return BigInteger.ZERO.equals(bigValue);
        }
    }

    /**
     * Compact form of a plain xs:integer that fits in an int. It is created only by the factories
     * when the type is INTEGER or not given.
     */
    private static final class SmallInteger extends IntegerValue {
        private final int value;

        private SmallInteger(int value) {
            this.value = value;
        }

        private SmallInteger(TypeInfo schemaTypeInfo, int value) {
            super(schemaTypeInfo);
            this.value = value;
        }

        public boolean asBoolean() {
            return value != 0;
        }

        public float asFloat() {
            return value;
        }

        public double asDouble() {
            return value;
        }

        public BigDecimal asDecimal() {
            return new BigDecimal(value);
        }

        public BigInteger asInteger() {
            // A new BigInteger is made on each call, so hot paths that compare or do arithmetic
            // allocate here.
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
            return "xs:integer";
        }

        public boolean isZero() {
            return value == 0;
        }
    }
}
