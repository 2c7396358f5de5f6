/*
 * Base class for single atomic XQuery items, giving default behaviour that subclasses override for
 * the kinds they support. Many conversion, navigation and arithmetic methods throw a
 * MinetraXQueryTypeException naming the value and its type, while the numeric accessors and
 * asCalendar parse the lexical form returned by asString, which defaults to toString. A static
 * table maps type QNames to short type codes and back, and isSubtypeOf answers subtype questions
 * over those codes from a fixed table. fromObject turns plain Java objects (boxed numbers,
 * strings, QNames, XML calendars and durations, java.util and java.sql dates, DOM documents and
 * nodes) into values and wraps anything else as a JavaObjectValue. equals relies on compareValues,
 * whose default orders values only by type code.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.kernel.Session;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.NamespaceContext2;
import com.minetra.xquery.types.XQueryValueIf;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.w3c.dom.TypeInfo;

/**
 * An XQueryValue that represents a single item in the XQuery data model.
 */
abstract public class AtomicValue2 implements XQueryValue {
    /**
     * Filled once at class initialisation and only read afterwards; every code appears once, so
     * the reverse lookup finds at most one name.
     */
    private static HashMap<QName, Short> typeCodes = new HashMap<QName, Short>();

    static {
        // Keys are built with NamespaceContext2.xsQName, so a lookup must use a QName built the
        // same way. QName equality compares namespace URI and local part and ignores the prefix,
        // so the prefix a caller uses does not matter.
        typeCodes.put(NamespaceContext2.xsQName("boolean"), MinetraXQueryValueIf.BOOLEAN);
        typeCodes.put(NamespaceContext2.xsQName("float"), MinetraXQueryValueIf.FLOAT);
        typeCodes.put(NamespaceContext2.xsQName("double"), MinetraXQueryValueIf.DOUBLE);
        typeCodes.put(NamespaceContext2.xsQName("decimal"), MinetraXQueryValueIf.DECIMAL);
        typeCodes.put(NamespaceContext2.xsQName("integer"), MinetraXQueryValueIf.INTEGER);
        typeCodes.put(NamespaceContext2.xsQName("long"), MinetraXQueryValueIf.LONG);
        typeCodes.put(NamespaceContext2.xsQName("int"), MinetraXQueryValueIf.INT);
        typeCodes.put(NamespaceContext2.xsQName("short"), MinetraXQueryValueIf.SHORT);
        typeCodes.put(NamespaceContext2.xsQName("byte"), MinetraXQueryValueIf.BYTE);
        typeCodes.put(NamespaceContext2.xsQName("nonNegativeInteger"), MinetraXQueryValueIf.NON_NEGATIVE_INTEGER);
        typeCodes.put(NamespaceContext2.xsQName("unsignedLong"), MinetraXQueryValueIf.UNSIGNED_LONG);
        typeCodes.put(NamespaceContext2.xsQName("unsignedInt"), MinetraXQueryValueIf.UNSIGNED_INT);
        typeCodes.put(NamespaceContext2.xsQName("unsignedShort"), MinetraXQueryValueIf.UNSIGNED_SHORT);
        typeCodes.put(NamespaceContext2.xsQName("unsignedByte"), MinetraXQueryValueIf.UNSIGNED_BYTE);
        typeCodes.put(NamespaceContext2.xsQName("positiveInteger"), MinetraXQueryValueIf.POSITIVE_INTEGER);
        typeCodes.put(NamespaceContext2.xsQName("nonPositiveInteger"), MinetraXQueryValueIf.NON_POSITIVE_INTEGER);
        typeCodes.put(NamespaceContext2.xsQName("negativeInteger"), MinetraXQueryValueIf.NEGATIVE_INTEGER);
        typeCodes.put(NamespaceContext2.xsQName("string"), MinetraXQueryValueIf.STRING);
        typeCodes.put(NamespaceContext2.xsQName("normalizedString"), MinetraXQueryValueIf.NORMALIZED_STRING);
        typeCodes.put(NamespaceContext2.xsQName("token"), MinetraXQueryValueIf.TOKEN);
        typeCodes.put(NamespaceContext2.xsQName("language"), MinetraXQueryValueIf.LANGUAGE);
        typeCodes.put(NamespaceContext2.xsQName("Name"), MinetraXQueryValueIf.NAME);
        typeCodes.put(NamespaceContext2.xsQName("NCName"), MinetraXQueryValueIf.NCNAME);
        typeCodes.put(NamespaceContext2.xsQName("ID"), MinetraXQueryValueIf.ID);
        typeCodes.put(NamespaceContext2.xsQName("IDREF"), MinetraXQueryValueIf.IDREF);
        typeCodes.put(NamespaceContext2.xsQName("IDREFS"), MinetraXQueryValueIf.IDREFS);
        typeCodes.put(NamespaceContext2.xsQName("ENTITY"), MinetraXQueryValueIf.ENTITY);
        typeCodes.put(NamespaceContext2.xsQName("ENTITIES"), MinetraXQueryValueIf.ENTITIES);
        typeCodes.put(NamespaceContext2.xsQName("NMTOKEN"), MinetraXQueryValueIf.NMTOKEN);
        typeCodes.put(NamespaceContext2.xsQName("NMTOKENS"), MinetraXQueryValueIf.NMTOKENS);
        typeCodes.put(NamespaceContext2.xsQName("anyURI"), MinetraXQueryValueIf.ANY_URI);
        typeCodes.put(NamespaceContext2.xsQName("QName"), MinetraXQueryValueIf.QNAME);
        typeCodes.put(NamespaceContext2.xsQName("NOTATION"), MinetraXQueryValueIf.NOTATION);
        typeCodes.put(NamespaceContext2.xsQName("base64Binary"), MinetraXQueryValueIf.BASE64_BINARY);
        typeCodes.put(NamespaceContext2.xsQName("hexBinary"), MinetraXQueryValueIf.HEX_BINARY);
        typeCodes.put(NamespaceContext2.xsQName("duration"), MinetraXQueryValueIf.DURATION);
        typeCodes.put(NamespaceContext2.xsQName("dateTime"), MinetraXQueryValueIf.DATE_TIME);
        typeCodes.put(NamespaceContext2.xsQName("time"), MinetraXQueryValueIf.TIME);
        typeCodes.put(NamespaceContext2.xsQName("date"), MinetraXQueryValueIf.DATE);
        typeCodes.put(NamespaceContext2.xsQName("gYearMonth"), MinetraXQueryValueIf.G_YEAR_MONTH);
        typeCodes.put(NamespaceContext2.xsQName("gYear"), MinetraXQueryValueIf.G_YEAR);
        typeCodes.put(NamespaceContext2.xsQName("gMonthDay"), MinetraXQueryValueIf.G_MONTH_DAY);
        typeCodes.put(NamespaceContext2.xsQName("gDay"), MinetraXQueryValueIf.G_DAY);
        typeCodes.put(NamespaceContext2.xsQName("gMonth"), MinetraXQueryValueIf.G_MONTH);
        typeCodes.put(NamespaceContext2.xsQName("anyType"), MinetraXQueryValueIf.ANY_TYPE);
        typeCodes.put(NamespaceContext2.xsQName("dayTimeDuration"), MinetraXQueryValueIf.DAY_TIME_DURATION);
        typeCodes.put(NamespaceContext2.xsQName("yearMonthDuration"),
                MinetraXQueryValueIf.YEAR_MONTH_DURATION);
        typeCodes.put(NamespaceContext2.xsQName("anySimpleType"), MinetraXQueryValueIf.ANY_SIMPLE_TYPE);
        typeCodes.put(NamespaceContext2.xsQName("anyAtomicType"), MinetraXQueryValueIf.ANY_ATOMIC_TYPE);
        typeCodes.put(NamespaceContext2.xsQName("untypedAtomic"), MinetraXQueryValueIf.UNTYPED_ATOMIC);
        typeCodes.put(NamespaceContext2.xsQName("untyped"), MinetraXQueryValueIf.UNTYPED);

        // fake types
        typeCodes.put(new QName("numeric()"), XQueryValueIf.NUMERIC);
        // new QName(localPart) puts these keys in no namespace, so only a QName built the same
        // way, with no namespace, finds numeric(), node() or item(). This is also the name
        // nameOfTypeCode returns for these codes.
        typeCodes.put(new QName("node()"), XQueryValueIf.NODE);
        typeCodes.put(new QName("item()"), XQueryValueIf.ITEM);
    }

    /**
     * Final, and set once by a constructor; it stays null when the no-argument constructor is
     * used.
     */
    private final TypeInfo typeInfo;

    /**
     * Stores the given TypeInfo as is, null included; getSchemaTypeInfo hands it back unchanged.
     */
    protected AtomicValue2(TypeInfo typeInfo) {
        this.typeInfo = typeInfo;
    }

    /**
     * With no TypeInfo, getSchemaTypeInfo() returns null.
     */
    protected AtomicValue2() {
        this.typeInfo = null;
    }

    @Override
    public TypeInfo getSchemaTypeInfo() {
        return typeInfo;
    }

    /**
     * Equality goes through compareValues with the default collation, so it can hold across
     * different value classes. With the default compareValues, two values of the same type code
     * throw instead of returning true.
     */
    @Override
    public boolean equals(Object other) {
        // The identity check lets a value equal itself without calling compareValues, so the
        // throwing default below is never reached for the same instance.
        if (this == other) {
            return true;
        }
        // null and objects that are not XQueryValue fail instanceof and give false, so equals
        // never throws for them.
        if (other instanceof XQueryValue) {
            // Values with different type codes make the default compareValues return 1 or -1, so
            // equals gives false for them. Only a subclass override that returns 0 can make two
            // distinct instances equal.
            return compareValues((XQueryValue) other, CodeUnitCollation.getInstance()) == 0;
        }
        return false;
    }

    /**
     * Subclasses must keep this consistent with the compareValues-based equals, including values
     * of different classes that compare as 0.
     */
    @Override
    public abstract int hashCode();

    @Override
    public short getTypeCode() {
        // Returns the data model type code, the same code that compareValues, supportsComparison
        // and checkOperands use.
        return getDataModelType();
    }

    @Override
    public final boolean isKindOf(short type) {
        // Tests getNodeType(), not getDataModelType(), against the requested type. Being final,
        // every subclass answers isKindOf through the same isSubtypeOf table.
        return isSubtypeOf(getNodeType(), type);
    }

    /**
     * Is type1 a subtype (or the same) as type2?
     */
    public static boolean isSubtypeOf(short type1, short type2) {
        // All types are a subtype of item()
        if (type2 == XQueryValueIf.ITEM) {
            return true;
        }

        // Same type is always subtype...
        if (type1 == type2) {
            return true;
        }

        // Each case lists every code accepted as a subtype directly, so the table is flat rather
        // than transitive, and a new derived type must be added to every ancestor case. For
        // example, isSubtypeOf(BYTE, INTEGER) matches the INTEGER case and gives true, while
        // isSubtypeOf(INTEGER, BYTE) finds no BYTE case and falls through to false.
        switch (type2) {
        case MinetraXQueryValueIf.TOKEN: // token
            return type1 == MinetraXQueryValueIf.TOKEN || type1 == MinetraXQueryValueIf.LANGUAGE || // language
                    type1 == MinetraXQueryValueIf.NAME || // Name
                    type1 == MinetraXQueryValueIf.NCNAME || // NCName
                    type1 == MinetraXQueryValueIf.ID || // ID
                    type1 == MinetraXQueryValueIf.IDREF || // IDREF
                    type1 == MinetraXQueryValueIf.IDREFS || // IDREFS
                    type1 == MinetraXQueryValueIf.ENTITY || // ENTITY
                    type1 == MinetraXQueryValueIf.ENTITIES || // ENTITIES
                    type1 == MinetraXQueryValueIf.NMTOKEN || // NMTOKEN
                    type1 == MinetraXQueryValueIf.NMTOKENS; // NMTOKENS

        case MinetraXQueryValueIf.NORMALIZED_STRING:
            return type1 == MinetraXQueryValueIf.NORMALIZED_STRING || type1 == MinetraXQueryValueIf.TOKEN || // token
                    type1 == MinetraXQueryValueIf.LANGUAGE || // language
                    type1 == MinetraXQueryValueIf.NAME || // Name
                    type1 == MinetraXQueryValueIf.NCNAME || // NCName
                    type1 == MinetraXQueryValueIf.ID || // ID
                    type1 == MinetraXQueryValueIf.IDREF || // IDREF
                    type1 == MinetraXQueryValueIf.IDREFS || // IDREFS
                    type1 == MinetraXQueryValueIf.ENTITY || // ENTITY
                    type1 == MinetraXQueryValueIf.ENTITIES || // ENTITIES
                    type1 == MinetraXQueryValueIf.NMTOKEN || // NMTOKEN
                    type1 == MinetraXQueryValueIf.NMTOKENS; // NMTOKENS
        case MinetraXQueryValueIf.STRING: // string
            return type1 == MinetraXQueryValueIf.STRING || type1 == MinetraXQueryValueIf.NORMALIZED_STRING || // normalizesString
                    type1 == MinetraXQueryValueIf.TOKEN || // token
                    type1 == MinetraXQueryValueIf.LANGUAGE || // language
                    type1 == MinetraXQueryValueIf.NAME || // Name
                    type1 == MinetraXQueryValueIf.NCNAME || // NCName
                    type1 == MinetraXQueryValueIf.ID || // ID
                    type1 == MinetraXQueryValueIf.IDREF || // IDREF
                    type1 == MinetraXQueryValueIf.IDREFS || // IDREFS
                    type1 == MinetraXQueryValueIf.ENTITY || // ENTITY
                    type1 == MinetraXQueryValueIf.ENTITIES || // ENTITIES
                    type1 == MinetraXQueryValueIf.NMTOKEN || // NMTOKEN
                    type1 == MinetraXQueryValueIf.NMTOKENS; // NMTOKENS

        case MinetraXQueryValueIf.NCNAME: // NCNAme
            return type1 == MinetraXQueryValueIf.NCNAME || type1 == MinetraXQueryValueIf.ID || // ID
                    type1 == MinetraXQueryValueIf.IDREF || // IDREF
                    type1 == MinetraXQueryValueIf.IDREFS || // IDREFS
                    type1 == MinetraXQueryValueIf.ENTITY || // ENTITY
                    type1 == MinetraXQueryValueIf.ENTITIES; // ENTITIES
        case MinetraXQueryValueIf.NAME: // name
            return type1 == MinetraXQueryValueIf.NAME || type1 == MinetraXQueryValueIf.NCNAME || // NCNAme
                    type1 == MinetraXQueryValueIf.ID || // ID
                    type1 == MinetraXQueryValueIf.IDREF || // IDREF
                    type1 == MinetraXQueryValueIf.IDREFS || // IDREFS
                    type1 == MinetraXQueryValueIf.ENTITY || // ENTITY
                    type1 == MinetraXQueryValueIf.ENTITIES; // ENTITIES
        case XQueryValueIf.NODE: // node()
            // For node(), type1 is compared against node kind codes rather than the 3xx atomic
            // codes.
            return type1 == XQueryValueIf.NODE || type1 == 1 || // element()
                    type1 == 2 || // attribute()
                    type1 == 8 || // text()
                    type1 == 9 || // document-node()
                    type1 == 7 || // processing-instruction()
                    type1 == 3; // comment()

        // Only the two duration subtypes and duration itself match; a duration is never accepted
        // where one of the two subtypes is asked for, because neither has a case of its own.
        case MinetraXQueryValueIf.DURATION: // duration
            return type1 == MinetraXQueryValueIf.DURATION || type1 == MinetraXQueryValueIf.YEAR_MONTH_DURATION || // yearMonthDuration
                    type1 == MinetraXQueryValueIf.DAY_TIME_DURATION; // dayTimeDuration

        case MinetraXQueryValueIf.INT: // int
            return type1 == MinetraXQueryValueIf.INT || type1 == MinetraXQueryValueIf.SHORT || // short
                    type1 == MinetraXQueryValueIf.BYTE; // byte
        case MinetraXQueryValueIf.SHORT: // short
            return type1 == MinetraXQueryValueIf.SHORT || type1 == MinetraXQueryValueIf.BYTE; // byte
        case MinetraXQueryValueIf.NON_NEGATIVE_INTEGER: // nonNegativeInteger
            return type1 == MinetraXQueryValueIf.NON_NEGATIVE_INTEGER || type1 == MinetraXQueryValueIf.UNSIGNED_LONG || // unsignedLong
                    type1 == MinetraXQueryValueIf.UNSIGNED_INT || // unsignedInt
                    type1 == MinetraXQueryValueIf.UNSIGNED_SHORT || // unsignedShort
                    type1 == MinetraXQueryValueIf.UNSIGNED_BYTE || // unsignedByte
                    type1 == MinetraXQueryValueIf.POSITIVE_INTEGER; // positiveInteger
        case MinetraXQueryValueIf.NON_POSITIVE_INTEGER: // nonPositiveInteger
            return type1 == MinetraXQueryValueIf.NON_POSITIVE_INTEGER || type1 == MinetraXQueryValueIf.NEGATIVE_INTEGER; // negativeInteger
        case MinetraXQueryValueIf.UNSIGNED_LONG: // unsignedLong
            return type1 == MinetraXQueryValueIf.UNSIGNED_LONG || type1 == MinetraXQueryValueIf.UNSIGNED_INT || // unsignedInt
                    type1 == MinetraXQueryValueIf.UNSIGNED_SHORT || // unsignedShort
                    type1 == MinetraXQueryValueIf.UNSIGNED_BYTE; // unsignedByte
        case MinetraXQueryValueIf.UNSIGNED_INT: // unsignedInt
            return type1 == MinetraXQueryValueIf.UNSIGNED_INT || type1 == MinetraXQueryValueIf.UNSIGNED_SHORT || // unsignedShort
                    type1 == MinetraXQueryValueIf.UNSIGNED_BYTE; // unsignedByte
        case MinetraXQueryValueIf.UNSIGNED_SHORT: // unsignedShort
            return type1 == MinetraXQueryValueIf.UNSIGNED_SHORT || type1 == MinetraXQueryValueIf.UNSIGNED_BYTE; // unsignedByte
        // Only the signed fixed-width codes are listed, so isSubtypeOf(UNSIGNED_SHORT, LONG) falls
        // through to false, while INTEGER and DECIMAL below accept both families.
        case MinetraXQueryValueIf.LONG: // long
            return type1 == MinetraXQueryValueIf.LONG || type1 == MinetraXQueryValueIf.INT || // int
                    type1 == MinetraXQueryValueIf.SHORT || // short
                    type1 == MinetraXQueryValueIf.BYTE; // byte
        case MinetraXQueryValueIf.INTEGER: // integer
            return type1 == MinetraXQueryValueIf.INTEGER || type1 == MinetraXQueryValueIf.NON_POSITIVE_INTEGER || // nonPositiveInteger
                    type1 == MinetraXQueryValueIf.NEGATIVE_INTEGER || // negativeInteger
                    type1 == MinetraXQueryValueIf.LONG || // long
                    type1 == MinetraXQueryValueIf.INT || // int
                    type1 == MinetraXQueryValueIf.SHORT || // short
                    type1 == MinetraXQueryValueIf.BYTE || // byte
                    type1 == MinetraXQueryValueIf.NON_NEGATIVE_INTEGER || // nonNegativeInteger
                    type1 == MinetraXQueryValueIf.UNSIGNED_LONG || // unsignedLong
                    type1 == MinetraXQueryValueIf.UNSIGNED_INT || // unsignedInt
                    type1 == MinetraXQueryValueIf.UNSIGNED_SHORT || // unsignedShort
                    type1 == MinetraXQueryValueIf.UNSIGNED_BYTE || // unsignedByte
                    type1 == MinetraXQueryValueIf.POSITIVE_INTEGER; // positiveInteger
        case MinetraXQueryValueIf.IDREF: // IDREF
            return type1 == MinetraXQueryValueIf.IDREF || type1 == MinetraXQueryValueIf.IDREFS; // IDREFS
        case MinetraXQueryValueIf.ENTITY: // ENTITY
            return type1 == MinetraXQueryValueIf.ENTITY || type1 == MinetraXQueryValueIf.ENTITIES; // ENTITIES
        // DOUBLE and FLOAT are not listed, so a double or float is never a subtype of decimal
        // here; the NUMERIC case further down does include them.
        case MinetraXQueryValueIf.DECIMAL: // decimal
            return type1 == MinetraXQueryValueIf.DECIMAL || type1 == MinetraXQueryValueIf.INTEGER || // integer
                    type1 == MinetraXQueryValueIf.NON_POSITIVE_INTEGER || // nonPositiveInteger
                    type1 == MinetraXQueryValueIf.NEGATIVE_INTEGER || // negativeInteger
                    type1 == MinetraXQueryValueIf.LONG || // long
                    type1 == MinetraXQueryValueIf.INT || // int
                    type1 == MinetraXQueryValueIf.SHORT || // short
                    type1 == MinetraXQueryValueIf.BYTE || // byte
                    type1 == MinetraXQueryValueIf.NON_NEGATIVE_INTEGER || // nonNegativeInteger
                    type1 == MinetraXQueryValueIf.UNSIGNED_LONG || // unsignedLong
                    type1 == MinetraXQueryValueIf.UNSIGNED_INT || // unsignedInt
                    type1 == MinetraXQueryValueIf.UNSIGNED_SHORT || // unsignedShort
                    type1 == MinetraXQueryValueIf.UNSIGNED_BYTE || // unsignedByte
                    type1 == MinetraXQueryValueIf.POSITIVE_INTEGER; // positiveInteger

        case MinetraXQueryValueIf.ANY_ATOMIC_TYPE: // anyAtomicType
            // Every code except anySimpleType counts here, node kind codes included.
            return type1 != MinetraXQueryValueIf.ANY_SIMPLE_TYPE; // anySimpleType

        // These two cases accept every code, node kind codes and fake codes included, because they
        // return true without looking at type1.
        case MinetraXQueryValueIf.ANY_SIMPLE_TYPE: // anySimpleType
        case MinetraXQueryValueIf.ANY_TYPE: // anyType
            return true;

        // Untyped atomic and the any-type codes are not listed, so numeric() holds only for the
        // floating-point, decimal and integer-family codes shown.
        case XQueryValueIf.NUMERIC: // numeric()
            return type1 == MinetraXQueryValueIf.DOUBLE || // double
                    type1 == MinetraXQueryValueIf.FLOAT || // float
                    type1 == MinetraXQueryValueIf.DECIMAL || // decimal
                    type1 == MinetraXQueryValueIf.INTEGER || // integer
                    type1 == MinetraXQueryValueIf.NON_POSITIVE_INTEGER || // nonPositiveInteger
                    type1 == MinetraXQueryValueIf.NEGATIVE_INTEGER || // negativeInteger
                    type1 == MinetraXQueryValueIf.LONG || // long
                    type1 == MinetraXQueryValueIf.INT || // int
                    type1 == MinetraXQueryValueIf.SHORT || // short
                    type1 == MinetraXQueryValueIf.BYTE || // byte
                    type1 == MinetraXQueryValueIf.NON_NEGATIVE_INTEGER || // nonNegativeInteger
                    type1 == MinetraXQueryValueIf.UNSIGNED_LONG || // unsignedLong
                    type1 == MinetraXQueryValueIf.UNSIGNED_INT || // unsignedInt
                    type1 == MinetraXQueryValueIf.UNSIGNED_SHORT || // unsignedShort
                    type1 == MinetraXQueryValueIf.UNSIGNED_BYTE || // unsignedByte
                    type1 == MinetraXQueryValueIf.POSITIVE_INTEGER; // positiveInteger
        }
        // Codes with no case, such as boolean, double, float or the date and time types, reach
        // here, so for them only an identical code or item() gives true.
        return false;
    }

    @Override
    public AtomicValue toAtomicValue() {
        // Default throws a MinetraXQueryTypeException; only a subclass that overrides it returns a
        // value.
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + " (" + getXQueryTypeName() + ")" + "\" is not a number");
    }

    @Override
    public QNameValue resolveQName(NamespaceContext2.PrefixScope scope) {
        // Parses the same lexical form that asString gives; this method goes through
        // parseAttributeQName and resolveElementQName through parseElementQName, so the caller's
        // choice of method decides which parsing rules apply.
        return QNameValue.parseAttributeQName(scope, asString());
    }

    @Override
    public QNameValue resolveElementQName(NamespaceContext2.PrefixScope scope) {
        return QNameValue.parseElementQName(scope, asString());
    }

    @Override
    public boolean isNode() {
        // Atomic values are never nodes, so callers that test isNode before calling getDomNode
        // skip the throwing default.
        return false;
    }

    @Override
    public boolean isFunction() {
        return false;
    }

    /**
     * Default throws; asFunction routes here, so it throws as well unless a subclass overrides one
     * of them.
     */
    public FunctionItem castToFunction() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " is not a function");
    }

    @Override
    public boolean isNumber() {
        return false;
    }

    @Override
    public DomNode getDomNode() {
        // Default throws; asNode routes here, so it throws as well for any atomic value that keeps
        // this default.
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " is not a Node");
    }

    @Override
    public AnyUriValue toAnyUriValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " is not an anyUri");
    }

    @Override
    public boolean asBoolean() {
        // Default throws rather than parsing the lexical form, unlike the numeric accessors below;
        // boolean subclasses override it.
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " is not a boolean");
    }

    /**
     * Numeric accessors parse the lexical form, so a value whose string is not a valid number
     * fails inside TypeConverter.
     */
    @Override
    public float asFloat() {
        return TypeConverter.parseFloat(asString());
    }

    @Override
    public double asDouble() {
        return TypeConverter.parseDouble(asString());
    }

    @Override
    public BigDecimal asDecimal() {
        return TypeConverter.parseDecimal(asString());
    }

    @Override
    public BigInteger asInteger() {
        return TypeConverter.parseInteger(asString());
    }

    @Override
    public long asLong() {
        // Parses asString independently of asInteger, so any range check for long or int depends
        // on TypeConverter, not on this class.
        return TypeConverter.parseLong(asString());
    }

    @Override
    public int asInt() {
        return TypeConverter.parseInt(asString());
    }

    @Override
    public QName asQName() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " is not a QName");
    }

    @Override
    public Calendar asCalendar() {
        // Treats the lexical form as an xs:dateTime.
        return new DateTime(asString()).asCalendar();
    }

    @Override
    public DateTime toDateTimeValue() {
        // This and the other to*Value methods down to toDayTimeDuration all throw by default; each
        // date, time or duration subclass overrides the one for its own kind.
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " is not a dateTime");
    }

    @Override
    public DateValue toDateValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " is not a date");
    }

    @Override
    public TimeValue toTimeValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " is not a time");
    }

    @Override
    public GDayValue toGDayValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " is not a gDay");
    }

    @Override
    public GMonthDayValue toGMonthDayValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " is not a gMonthDay");
    }

    @Override
    public GMonthValue toGMonthValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " is not a gMonth");
    }

    @Override
    public GYearMonthValue toGYearMonthValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " is not a gYearMonth");
    }

    @Override
    public GYearValue toGYearValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " is not a gYear");
    }

    @Override
    public DurationValue toDurationValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " is not a duration");
    }

    @Override
    public YearMonthDurationValue toYearMonthDurationValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")"
                + " is not a yearmonthduration");
    }

    @Override
    public DayTimeDuration toDayTimeDuration() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")"
                + " is not a daytimeduration");
    }

    @Override
    public UntypedAtomicValue toUntypedAtomic() {
        // Builds the new value from asString alone, so the value's own type code and its TypeInfo
        // are not carried over.
        return new UntypedAtomicValue(asString());
    }

    /**
     * Default lexical form is toString(); the asX parsers below depend on it, so subclasses must
     * make toString() lexical or override this.
     */
    @Override
    public String asString() {
        return toString();
    }

    @Override
    public ValueContainer toValueContainer() {
        // Default throws a type exception; only subclasses that override toValueContainer return
        // one.
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " is not a notation");
    }

    @Override
    public XQueryValue parentNode() {
        // The navigation methods all throw the XPath error XPTY0019 with a null stack trace
        // element, so the error is not tied to a query position.
        throw new MinetraXQueryTypeException(null, "XPTY0019", "Atomic value \""
                + toString() + "\" (" + getXQueryTypeName() + ")"
                + " has no parent node");
    }

    @Override
    public XQueryValue firstChild() {
        throw new MinetraXQueryTypeException(null, "XPTY0019", "Atomic value \""
                + toString() + "\" (" + getXQueryTypeName() + ")"
                + " has no first child");
    }

    @Override
    public XQueryValue lastChild() {
        throw new MinetraXQueryTypeException(null, "XPTY0019", "Atomic value \""
                + toString() + "\" (" + getXQueryTypeName() + ")"
                + " has no last child");
    }

    @Override
    public XQueryValue nextSibling() {
        throw new MinetraXQueryTypeException(null, "XPTY0019", "Atomic value \""
                + toString() + "\" (" + getXQueryTypeName() + ")"
                + " has no next sibling");
    }

    @Override
    public XQueryValue previousSibling() {
        throw new MinetraXQueryTypeException(null, "XPTY0019", "Atomic value \""
                + toString() + "\" (" + getXQueryTypeName() + ")"
                + " has no previous sibling");
    }

    @Override
    public XQueryValue ownerDocument() {
        throw new MinetraXQueryTypeException(null, "XPTY0019", "Atomic value \""
                + toString() + "\" (" + getXQueryTypeName() + ")"
                + " has no owner document");
    }

    @Override
    public SequenceType getSequenceType() {
        // Returns null, so callers asking an atomic value for its sequence type must handle a
        // missing result.
        return null;
    }

    /**
     * Default comparison orders values by their type code.
     */
    @Override
    public int compareValues(XQueryValue other, Collation collator) {
        // Orders by type code alone: a value whose code is larger than the other's gives 1, a
        // smaller one gives -1. Equal codes are not handled here and end in a
        // MinetraXQueryInternalException, so every subclass that can meet values of its own type
        // code must override this.
        if (getDataModelType() > other.getDataModelType()) {
            return 1;
        }
        if (getDataModelType() < other.getDataModelType()) {
            return -1;
        }
        // should never come here....
        throw new MinetraXQueryInternalException(
                "Unhandled comparison on uncomparable types "
                        + getXQueryTypeName() + " and "
                        + other.getXQueryTypeName());
    }

    @Override
    public boolean supportsComparison(
            ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType, short otherType) {
        // Only equality tests, and only against the same type code, are reported as supported.
        return binaryComparisonType.isEquality() && otherType == getDataModelType();
    }

    @Override
    public XQueryValue add(XQueryStackTraceElement info, XQueryValue other) {
        // The arithmetic defaults all throw XPTY0004, passing the caller's stack trace element so
        // the error points at the query expression; subclasses that support an operation override
        // the matching method.
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Plus on incompatible types "
                + getXQueryTypeName() + " and " + other.getXQueryTypeName());
    }

    @Override
    public XQueryValue subtract(XQueryStackTraceElement info, XQueryValue other) {
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Minus on incompatible types "
                + getXQueryTypeName() + " and " + other.getXQueryTypeName());
    }

    @Override
    public XQueryValue multiply(XQueryStackTraceElement info, XQueryValue other) {
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Multiply on incompatible types "
                + getXQueryTypeName() + " and " + other.getXQueryTypeName());
    }

    @Override
    public XQueryValue divide(XQueryStackTraceElement info, XQueryValue other) {
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Divide on imcompatible types "
                + getXQueryTypeName() + " and " + other.getXQueryTypeName());
    }

    @Override
    public XQueryValue integerDivide(XQueryStackTraceElement info, XQueryValue other) {
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Integer divide on imcompatible types "
                + getXQueryTypeName() + " and " + other.getXQueryTypeName());
    }

    @Override
    public XQueryValue modulo(XQueryStackTraceElement info, XQueryValue other) {
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Mod on imcompatible types "
                + getXQueryTypeName() + " and " + other.getXQueryTypeName());
    }

    @Override
    public boolean isEmpty() {
        // An atomic value is always one item, never the empty sequence.
        return false;
    }

    @Override
    public AbstractDateTime toAbstractDateTime() {
        // Unlike the to*Value methods above, this default throws an internal exception, not a type
        // exception.
        throw new MinetraXQueryInternalException("Atomic value \"" + toString()
                + " (" + getXQueryTypeName() + ")"
                + "\" is not a date value");
    }

    /**
     * Always yields a double, whatever the value's own type.
     */
    @Override
    public AtomicValue toNumericValue() {
        return new DoubleValue(asDouble());
    }

    @Override
    public Object getJavaValue() {
        // Returns the value itself, so Java callers receive the XQuery object, not an unwrapped
        // Java type.
        return this;
    }

    @Override
    public String toDebugString() {
        String debugString = asString();
        // Keeps the first 10 characters: "abcdefghijkl" becomes "abcdefghij..." followed by the
        // type name in parentheses.
        if (debugString.length() > 10) {
            debugString = debugString.substring(0, 10) + "...";
        }
        return debugString + " (" + getXQueryTypeName() + ")";
    }

    /**
     * Uses Object.clone, so a subclass that does not implement Cloneable makes this throw an
     * internal exception. The copy is shallow.
     */
    public AtomicValue2 copy() {
        try {
            // Object.clone copies fields directly without running a constructor; the final
            // typeInfo reference is shared between original and copy.
            return (AtomicValue2) clone();
        } catch (CloneNotSupportedException e) {
            throw new MinetraXQueryInternalException(null, e, "Cloning failed ");
        }
    }

    /**
     * Convert to an xquery value from a plain java object.
     *
     * @param object
     *            an object from java code.
     * @return XQueryValue
     */
    public static XQueryValue fromObject(final Object object,
            QueryContext2 context2) {
        // Existing XQuery values pass through unchanged, so this test must come first. Objects
        // matching no branch, including Short and Byte, end up wrapped as a JavaObjectValue.
        if (object instanceof XQueryValue) {
            return (XQueryValue) object;
        } else if (object instanceof Boolean) {
            // BooleanValue.valueOf picks the boolean value from the boxed Boolean.
            return BooleanValue.valueOf((Boolean) object);
        } else if (object instanceof Float) {
            return new FloatValue(((Float) object).floatValue());
        } else if (object instanceof Double) {
            return new DoubleValue(((Double) object).doubleValue());
        } else if (object instanceof BigDecimal) {
            return new DecimalValue((BigDecimal) object);
        } else if (object instanceof BigInteger) {
            // Unlike the Long and Integer branches, no type code is passed, so the code chosen is
            // the one IntegerValue.create(BigInteger) picks.
            return IntegerValue.create((BigInteger) object);
        } else if (object instanceof Long) {
            // Long maps to xs:long (306) and Integer to xs:int (307), keeping the narrower Java
            // type in the value's type code.
            return IntegerValue.create(((Long) object).longValue(), MinetraXQueryValueIf.LONG);
        } else if (object instanceof Integer) {
            return IntegerValue.create(((Integer) object).intValue(),
                    MinetraXQueryValueIf.INT);
        } else if (object instanceof String) {
            return new StringValue((String) object);
        } else if (object instanceof QName) {
            final QName qn = ((QName) object);
            // QNameValue.fromQName builds the value from the QName.
            return QNameValue.fromQName(qn);
        } else if (object instanceof XMLGregorianCalendar) {
            final XMLGregorianCalendar cal = (XMLGregorianCalendar) object;
            // getXMLSchemaType() throws IllegalStateException when the set fields match no schema
            // type, so such a calendar never reaches the branches below.
            final QName schemaType = cal.getXMLSchemaType();
            // getTimezone() returns DatatypeConstants.FIELD_UNDEFINED (Integer.MIN_VALUE) when no
            // zone is set; that is passed as the has-timezone flag, and a zero offset sets tzZ.
            final int tz = cal.getTimezone();
            // tzZ is true only for an explicit zero offset; an undefined zone gives
            // Integer.MIN_VALUE, so tzZ stays false and the has-timezone flag is false.
            final boolean tzZ = tz == 0;
            // The eight schema types tried here are the ones getXMLSchemaType can return; if none
            // matched, control would leave this chain and reach the JavaObjectValue fallback at
            // the end.
            if (schemaType.equals(DatatypeConstants.DATE)) {
                return new DateValue(cal.getYear(), cal.getMonth(), cal
                        .getDay(), tz, tz != Integer.MIN_VALUE, tzZ);
            } else if (schemaType.equals(DatatypeConstants.DATETIME)) {
                // Argument order is year, month, day, hour, minute, whole seconds, fractional
                // seconds as nanoseconds from fractionOf, then the offset and its two flags.
                return new DateTime(cal.getYear(), cal.getMonth(), cal
                        .getDay(), cal.getHour(), cal.getMinute(), cal
                        .getSecond(), fractionOf(cal), tz,
                        tz != Integer.MIN_VALUE, tzZ);
            } else if (schemaType.equals(DatatypeConstants.TIME)) {
                return new TimeValue(cal.getHour(), cal.getMinute(), cal
                        .getSecond(), fractionOf(cal), tz,
                        tz != Integer.MIN_VALUE, tzZ);
            } else if (schemaType.equals(DatatypeConstants.GDAY)) {
                return new GDayValue(cal.getDay(), tz, tz != Integer.MIN_VALUE,
                        tzZ);
            } else if (schemaType.equals(DatatypeConstants.GYEAR)) {
                return new GYearValue(cal.getYear(), tz, tz != Integer.MIN_VALUE,
                        tzZ);
            } else if (schemaType.equals(DatatypeConstants.GYEARMONTH)) {
                return new GYearMonthValue(cal.getYear(), cal.getMonth(), tz,
                        tz != Integer.MIN_VALUE, tzZ);
            } else if (schemaType.equals(DatatypeConstants.GMONTH)) {
                return new GMonthValue(cal.getMonth(), tz,
                        tz != Integer.MIN_VALUE, tzZ);
            } else if (schemaType.equals(DatatypeConstants.GMONTHDAY)) {
                return new GMonthDayValue(cal.getMonth(), cal.getDay(), tz,
                        tz != Integer.MIN_VALUE, tzZ);
            }
        } else if (object instanceof Duration) {
            // milliseconds are dropped
            final Duration d = (Duration) object;
            // getXMLSchemaType picks duration, dayTimeDuration or yearMonthDuration from which
            // fields are set, so the same Duration class becomes one of three value types.
            final QName schemaType = d.getXMLSchemaType();
            // getSeconds() returns whole seconds, so fractional seconds are dropped; unset fields
            // come back as 0.
            if (schemaType.equals(DatatypeConstants.DURATION)) {
                // The trailing 0 is passed for the sub-second part, matching the dropped
                // milliseconds.
                return new DurationValue(d.getYears(), d.getMonths(), d
                        .getDays(), d.getHours(), d.getMinutes(), d
                        .getSeconds(), 0);
            } else if (schemaType.equals(DatatypeConstants.DURATION_DAYTIME)) {
                return new DayTimeDuration(d.getDays(), d.getHours(), d
                        .getMinutes(), d.getSeconds(), 0);
            } else if (schemaType.equals(DatatypeConstants.DURATION_YEARMONTH)) {
                // Only years and months are read, so day and time fields play no part in this
                // branch.
                return new YearMonthDurationValue(d.getYears(), d.getMonths());
            }

        } else if (object instanceof java.sql.Time) {
            // java.sql.Time, Timestamp and Date all extend java.util.Date, so they are tested
            // before the java.util.Date branch; otherwise each would be converted as a plain
            // dateTime.
            final java.sql.Time time = (java.sql.Time) object;
            final GregorianCalendar calendar = calendarForDate(time);
            // Only the time-of-day is kept, through the TimeValue built from the pinned calendar.
            return new TimeValue(calendar);
        } else if (object instanceof java.sql.Timestamp) {
            final java.sql.Timestamp timestamp = (java.sql.Timestamp) object;
            final GregorianCalendar calendar = calendarForDate(timestamp);
            final DateTime value = new DateTime(calendar);
            // The calendar already holds whole milliseconds from getTime(), so only the
            // nanoseconds below one millisecond are added: getNanos() 123456789 adds 456789.
            value
                    .setNanoSecond(value.getNanoSecond() + timestamp.getNanos()
                            % 1000000);
            return value;
        } else if (object instanceof java.sql.Date) {
            // no time, just a date
            final java.sql.Date date = (java.sql.Date) object;
            // The calendar is pinned to the Date's own reported offset before DateValue reads it.
            final GregorianCalendar calendar = calendarForDate(date);
            calendar.setTime(date);
            return new DateValue(calendar);
        } else if (object instanceof java.util.Date) {
            final java.util.Date date = (java.util.Date) object;
            final GregorianCalendar calendar = calendarForDate(date);
            // The calendar is pinned to the Date's own reported offset, so the resulting dateTime
            // carries that fixed offset.
            return new DateTime(calendar);
        } else if (object instanceof Calendar) {
            // Any Calendar is passed to DateTime unchanged, without the offset pinning applied to
            // Date objects.
            return new DateTime((Calendar) object);
        } else if (object instanceof org.w3c.dom.Document) {
            // Copy the document's children into a temporary document
            final DomDocument document = context2.getSession()
                    .createTemporaryDocument();
            // This branch comes before the Node branch because a Document is itself a Node.
            // context2 is read only here and in the Node branch, so for other objects it may be
            // null.
            final org.w3c.dom.Document doc = (org.w3c.dom.Document) object;
            final org.w3c.dom.NodeList childNodes = doc.getChildNodes();
            // Every top-level child is imported in order, not just the document element, so
            // comments and processing instructions at document level are kept.
            for (int i = 0; i < childNodes.getLength(); i++) {
                document.appendDocumentChild(document.importNode(childNodes
                        .item(i), true, true));
            }
            // Returns the temporary document itself, so the result is a document node rather than
            // its root element.
            return document;
        } else if (object instanceof org.w3c.dom.Node) {
            // Copy node in current creation document
            final DomDocument document = context2.getCreationDocument();
            // The node is imported into the query's creation document, and the imported copy is
            // returned rather than the given node.
            return document.importNode((org.w3c.dom.Node) object, true, true);
        }
        // Reached by any object matching no branch above, including Short, Byte, and calendars or
        // durations whose schema type matched no branch.
        return new JavaObjectValue(object);
    }

    /**
     * Fractional seconds of the calendar in nanoseconds, or 0 when none are set.
     */
    private static int fractionOf(final XMLGregorianCalendar cal) {
        final BigDecimal fraction = cal.getFractionalSecond();
        // movePointRight(9) scales seconds to nanoseconds and intValue truncates anything finer: a
        // fraction of 0.5 gives 500000000, and 0.1234567891 gives 123456789.
        return fraction == null ? 0 : fraction.movePointRight(9).intValue();
    }

    /**
     * Pins the calendar to the fixed offset the Date reports, with daylight saving folded into
     * that offset instead of following a zone's rules.
     */
    private static GregorianCalendar calendarForDate(final java.util.Date date) {
        // new GregorianCalendar() starts in the default time zone; setTime fixes the instant, and
        // the offset fields set below then replace the zone's offset for field computation.
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // getTimezoneOffset() is in minutes and positive west of UTC, so it is negated: at UTC+2
        // it returns -120, giving 120 minutes, 7200000 ms.
        final int timezoneOffset = -date.getTimezoneOffset();
        // DST is zeroed because the reported offset already includes any daylight saving, which
        // would otherwise be counted twice.
        calendar.set(GregorianCalendar.DST_OFFSET, 0);
        // Minutes are converted to milliseconds: 120 minutes times 60 times 1000 gives 7200000.
        calendar.set(GregorianCalendar.ZONE_OFFSET, timezoneOffset * 60 * 1000);
        return calendar;
    }

    /**
     * Unknown names, and a null name, give 0, which matches no entry in the map.
     */
    public static short typeCodeFor(QName name) {
        // HashMap.get returns null both for unknown names and for a null key, which is why both
        // give 0.
        final Short type = typeCodes.get(name);
        if (type == null) {
            return 0;
        } else {
            return type.shortValue();
        }
    }

    /**
     * Linear scan of the map; codes with no entry, such as node kinds, give null.
     */
    public static QName nameOfTypeCode(short type) {
        // HashMap iteration order is unspecified, but each code appears once, so the name found
        // does not depend on the order.
        for (Map.Entry<QName, Short> entry : typeCodes.entrySet()) {
            if (entry.getValue() != null && entry.getValue().shortValue() == type) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Only the exact base numeric codes pass, plus anySimpleType and untypedAtomic; derived codes
     * such as int (307) are not in the list and throw. msg is the operation word, e.g. "Plus"
     * gives "Plus on incompatible types ...".
     */
    void checkOperands(XQueryStackTraceElement info, XQueryValue other,String msg) {
        // Only the other operand's code is checked; the receiving value's own type is assumed to
        // be handled by the calling subclass.
        switch (other.getDataModelType()) {
        case MinetraXQueryValueIf.INTEGER:
        case MinetraXQueryValueIf.DECIMAL: // decimalTypeCode
        case MinetraXQueryValueIf.DOUBLE:
        case MinetraXQueryValueIf.FLOAT:
        case MinetraXQueryValueIf.ANY_SIMPLE_TYPE: // anySimpleType
        case MinetraXQueryValueIf.UNTYPED_ATOMIC: // untypedAtomicType
            return;
        }
        throw new MinetraXQueryTypeException(info, "XPTY0004", msg + " on incompatible types " 
                + getXQueryTypeName() + " and "
                + other.getXQueryTypeName());
    }

	@Override
	public XQueryValue withSession(Session session) {
		// Atomic values keep no session, so the same instance is returned for any session.
		return this;
	}

	@Override
	public Double getScore() {
		// Atomic values carry no relevance score, so the fixed score 1.0 is reported.
		return 1.0;
	}

	@Override
	public XQueryValue withScore(double score) {
		// The score is not stored; the same instance comes back and getScore keeps returning 1.0.
		return this;
	}

	@Override
	public List<Collection<String>> getIndexPathsValues() {
		// Returns null rather than an empty list, so callers must check for null before iterating.
		return null;
	}

	@Override
	public XQueryValue copyValue() {
		// Goes through copy(), so it throws the same internal exception when the subclass does not
		// support cloning.
		return copy();
	}

	@Override
	public MinetraXQueryFunctionIf asFunction() {
		// Delegates to castToFunction, so the result or the exception depends on whether a
		// subclass overrides that method.
		return this.castToFunction();
	}

	@Override
	public MinetraNodeIf asNode() {
		// Delegates to getDomNode, so an atomic value keeping that default throws a type exception
		// here.
		return this.getDomNode();
	}

}
