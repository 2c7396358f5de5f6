/*
 * Base for the engine's atomic values. It supplies default behaviour: requests to treat a value as
 * a node, function, QName, date, duration or notation fail with a type exception, and numeric
 * conversions all start from the lexical string that asString returns. Subclasses override the
 * parts that fit their own type. Static helpers do three jobs: matchesType decides whether one
 * type code is accepted where another is expected, typeFromName and nameFromType translate between
 * schema names and type codes using one shared map, and toValue turns plain Java objects (numbers,
 * strings, calendars, durations, DOM trees) into engine values.
 */
package com.minetra.xquery.types;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.kernel.Session;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.comparison.UnicodeUTF16Collator;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.datetime.XQueryAbstractDateTimeValue;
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
import com.minetra.xquery.parser.NamespaceTable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/** abstract base class for concrete values */

public abstract class XQueryValue implements XQueryValueIf
{
    /**
     * Schema type information for this value. The no-argument constructor leaves it null, so
     * callers of getTypeInfo must handle null. Being final, a shallow copy made by copy() shares
     * the same reference.
     */
    private final TypeInfo typeInfo;

    /**
     * Static lookup from a type name to its short type code, filled once in the static initializer
     * and only read afterwards. typeFromName reads it directly, and nameFromType scans it in
     * reverse.
     */
    private static HashMap<QName, Short> typeMap;

    static {
        // Map type names to their type codes
        typeMap = new HashMap<>();

        // Every XML Schema built-in name gets its own distinct code. These codes are the values
        // that matchesType and checkIncompatibleTypes compare against the MinetraXQueryValueIf
        // constants.
        typeMap.put(NamespaceTable.qnInXS("boolean"), (short) 0x0000012d);
        typeMap.put(NamespaceTable.qnInXS("float"), (short) 0x0000012e);
        typeMap.put(NamespaceTable.qnInXS("double"), (short) 0x0000012f);
        typeMap.put(NamespaceTable.qnInXS("decimal"), (short) 0x00000130);
        typeMap.put(NamespaceTable.qnInXS("integer"), (short) 0x00000131);
        typeMap.put(NamespaceTable.qnInXS("long"), (short) 0x00000132);
        typeMap.put(NamespaceTable.qnInXS("int"), (short) 0x00000133);
        typeMap.put(NamespaceTable.qnInXS("short"), (short) 0x00000134);
        typeMap.put(NamespaceTable.qnInXS("byte"), (short) 0x00000135);
        typeMap.put(NamespaceTable.qnInXS("nonNegativeInteger"), (short) 0x00000136);
        typeMap.put(NamespaceTable.qnInXS("unsignedLong"), (short) 0x00000137);
        typeMap.put(NamespaceTable.qnInXS("unsignedInt"), (short) 0x00000138);
        typeMap.put(NamespaceTable.qnInXS("unsignedShort"), (short) 0x00000139);
        typeMap.put(NamespaceTable.qnInXS("unsignedByte"), (short) 0x0000013a);
        typeMap.put(NamespaceTable.qnInXS("positiveInteger"), (short) 0x0000013b);
        typeMap.put(NamespaceTable.qnInXS("nonPositiveInteger"), (short) 0x0000013c);
        typeMap.put(NamespaceTable.qnInXS("negativeInteger"), (short) 0x0000013d);
        typeMap.put(NamespaceTable.qnInXS("string"), (short) 0x0000013e);
        typeMap.put(NamespaceTable.qnInXS("normalizedString"), (short) 0x0000013f);
        typeMap.put(NamespaceTable.qnInXS("token"), (short) 0x00000140);
        typeMap.put(NamespaceTable.qnInXS("language"), (short) 0x00000141);
        typeMap.put(NamespaceTable.qnInXS("Name"), (short) 0x00000142);
        typeMap.put(NamespaceTable.qnInXS("NCName"), (short) 0x00000143);
        typeMap.put(NamespaceTable.qnInXS("ID"), (short) 0x00000144);
        typeMap.put(NamespaceTable.qnInXS("IDREF"), (short) 0x00000145);
        typeMap.put(NamespaceTable.qnInXS("IDREFS"), (short) 0x00000146);
        typeMap.put(NamespaceTable.qnInXS("ENTITY"), (short) 0x00000147);
        typeMap.put(NamespaceTable.qnInXS("ENTITIES"), (short) 0x00000148);
        typeMap.put(NamespaceTable.qnInXS("NMTOKEN"), (short) 0x00000149);
        typeMap.put(NamespaceTable.qnInXS("NMTOKENS"), (short) 0x0000014a);
        typeMap.put(NamespaceTable.qnInXS("anyURI"), (short) 0x0000014b);
        typeMap.put(NamespaceTable.qnInXS("QName"), (short) 0x0000014c);
        typeMap.put(NamespaceTable.qnInXS("NOTATION"), (short) 0x0000014d);
        typeMap.put(NamespaceTable.qnInXS("base64Binary"), (short) 0x0000014e);
        typeMap.put(NamespaceTable.qnInXS("hexBinary"), (short) 0x0000014f);
        typeMap.put(NamespaceTable.qnInXS("duration"), (short) 0x00000150);
        typeMap.put(NamespaceTable.qnInXS("dateTime"), (short) 0x00000151);
        typeMap.put(NamespaceTable.qnInXS("time"), (short) 0x00000152);
        typeMap.put(NamespaceTable.qnInXS("date"), (short) 0x00000153);
        typeMap.put(NamespaceTable.qnInXS("gYearMonth"), (short) 0x00000154);
        typeMap.put(NamespaceTable.qnInXS("gYear"), (short) 0x00000155);
        typeMap.put(NamespaceTable.qnInXS("gMonthDay"), (short) 0x00000156);
        typeMap.put(NamespaceTable.qnInXS("gDay"), (short) 0x00000157);
        typeMap.put(NamespaceTable.qnInXS("gMonth"), (short) 0x00000158);
        typeMap.put(NamespaceTable.qnInXS("anyType"), (short) 0x0000015e);
        typeMap.put(NamespaceTable.qnInXS("dayTimeDuration"), (short) 0x0000015a);
        typeMap.put(NamespaceTable.qnInXS("yearMonthDuration"), (short) 0x00000159);
        typeMap.put(NamespaceTable.qnInXS("anySimpleType"), (short) 0x0000015d);
        typeMap.put(NamespaceTable.qnInXS("anyAtomicType"), (short) 0x0000015c);
        typeMap.put(NamespaceTable.qnInXS("untypedAtomic"), (short) 0x0000015b);
        typeMap.put(NamespaceTable.qnInXS("untyped"), (short) 0x0000015f);
//      types which are not schema types.
        typeMap.put(new QName("numeric()"), XQueryValueIf.NUMERIC);
        // The three pseudo-types use a QName with no namespace whose local part includes the
        // parentheses. For example, typeFromName(new QName("node()")) returns NODE, while a
        // namespaced QName with the same local part finds nothing.
        typeMap.put(new QName("node()"), XQueryValueIf.NODE);
        typeMap.put(new QName("item()"), XQueryValueIf.ITEM);
    }

    /**
     * Used by values that carry no schema type information; getTypeInfo then returns null.
     */
    protected XQueryValue() {
        typeInfo = null;
    }

    /**
     * Keeps the given type information as-is, and it stays fixed for the lifetime of the value.
     */
    protected XQueryValue(TypeInfo typeInfo) {
        this.typeInfo = typeInfo;
    }

    @Override
    public TypeInfo getTypeInfo() {
        return typeInfo;
    }

    /**
     * Test for equals.
     */
    @Override
    public boolean equals( Object other) {
        // Identity check first, so a value equals itself without calling compare at all.
        if (this==other) {
            return true;
        }
        // Equality is defined by ordering. Any XQueryValueIf that compares as 0 under the default
        // UTF-16 collation counts as equal, even if it is a different Java class. If compare is
        // not overridden, two values with the same base type make equals throw instead of
        // returning.
        if (other instanceof XQueryValueIf) {
            return compare((XQueryValueIf)other, UnicodeUTF16Collator.getInstance())==0;
        }
        // Non-engine objects, including null, are never equal to a value.
        return false;
    }

    /**
     * Forced onto subclasses because equals is comparison-based; two values whose compare returns
     * 0 must produce the same hash.
     */
    @Override
    public abstract int hashCode();

    /**
     * Returns the actual type (corresponds to basetype of XQueryAtomicValue)
     * @return the actual type of  an XQueryValue
     */
    @Override
    public short getActualType() {
        // By default the actual type is the base type; subclasses that track a more specific
        // derived type can override this.
        return getBaseType();
    }

    /**
     * Checks if the node type of this value matches the given type
     * @return true if the node type matches the given type
     */
    @Override
    public final boolean matchesType(short type) {
        // Uses this value's node type as the source code and hands the decision to the static
        // two-argument check.
        return matchesType(getNodeType(), type);
    }

    /**
     *  check if srcType matches tgtType
     */
    public static boolean matchesType(short srcType, short tgtType) {
        // if the target type is item, all types match
        if (tgtType == XQueryValueIf.ITEM) {
            // item() accepts every source type, so this shortcut is taken before any other rule
            // applies.
            return true;
        }

        // each type matches exactly
        if (srcType == tgtType) {
            // Any code matches itself, which covers the node-kind codes and every type not listed
            // in the switch.
            return true;
        }

        // at this point we know the types aren't exactly equal
        switch (tgtType) {
            // node kinds only match exactly
            case 1:
            // These node-kind codes are accepted only through the exact match above. Reaching here
            // with one of them as the target means the source differs, so the result is false.
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
                return false;

            case MinetraXQueryValueIf.DECIMAL: // decimal
                // A decimal target accepts decimal plus integer and every integer subtype listed.
                // For example, matchesType(UNSIGNED_BYTE, DECIMAL) is true, but FLOAT or DOUBLE as
                // the source fall through to false.
                return srcType == MinetraXQueryValueIf.DECIMAL ||
                        srcType == MinetraXQueryValueIf.INTEGER ||
                        srcType == MinetraXQueryValueIf.NON_POSITIVE_INTEGER ||
                        srcType == MinetraXQueryValueIf.NEGATIVE_INTEGER ||
                        srcType == MinetraXQueryValueIf.LONG ||
                        srcType == MinetraXQueryValueIf.INT ||
                        srcType == MinetraXQueryValueIf.SHORT ||
                        srcType == MinetraXQueryValueIf.BYTE ||
                        srcType == MinetraXQueryValueIf.NON_NEGATIVE_INTEGER ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_LONG ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_INT ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_SHORT ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_BYTE ||
                        srcType == MinetraXQueryValueIf.POSITIVE_INTEGER;

            case MinetraXQueryValueIf.INTEGER: // integer
                return srcType == MinetraXQueryValueIf.INTEGER ||
                        srcType == MinetraXQueryValueIf.NON_POSITIVE_INTEGER ||
                        srcType == MinetraXQueryValueIf.NEGATIVE_INTEGER ||
                        srcType == MinetraXQueryValueIf.LONG ||
                        srcType == MinetraXQueryValueIf.INT ||
                        srcType == MinetraXQueryValueIf.SHORT ||
                        srcType == MinetraXQueryValueIf.BYTE ||
                        srcType == MinetraXQueryValueIf.NON_NEGATIVE_INTEGER ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_LONG ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_INT ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_SHORT ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_BYTE ||
                        srcType == MinetraXQueryValueIf.POSITIVE_INTEGER;

            case MinetraXQueryValueIf.LONG: // long
                // Narrower signed types accept only themselves and the smaller signed types.
                // matchesType(INT, LONG) is true, while matchesType(INTEGER, LONG) is false
                // because integer is wider than long.
                return srcType == MinetraXQueryValueIf.LONG ||
                        srcType == MinetraXQueryValueIf.INT ||
                        srcType == MinetraXQueryValueIf.SHORT ||
                        srcType == MinetraXQueryValueIf.BYTE;

            case MinetraXQueryValueIf.INT: // int
                return srcType == MinetraXQueryValueIf.INT ||
                        srcType == MinetraXQueryValueIf.SHORT ||
                        srcType == MinetraXQueryValueIf.BYTE;

            case MinetraXQueryValueIf.SHORT: // short
                return srcType == MinetraXQueryValueIf.SHORT ||
                        srcType == MinetraXQueryValueIf.BYTE;

            // The unsigned family plus positiveInteger fit under nonNegativeInteger. Signed types
            // such as BYTE do not, even when the actual value is positive, because only codes are
            // checked.
            case MinetraXQueryValueIf.NON_NEGATIVE_INTEGER: // nonNegativeInteger
                return srcType == MinetraXQueryValueIf.NON_NEGATIVE_INTEGER ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_LONG ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_INT ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_SHORT ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_BYTE ||
                        srcType == MinetraXQueryValueIf.POSITIVE_INTEGER;

            case MinetraXQueryValueIf.UNSIGNED_LONG: // unsignedLong
                return srcType == MinetraXQueryValueIf.UNSIGNED_LONG ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_INT ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_SHORT ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_BYTE;

            case MinetraXQueryValueIf.UNSIGNED_INT: // unsignedInt
                return srcType == MinetraXQueryValueIf.UNSIGNED_INT ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_SHORT ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_BYTE;

            case MinetraXQueryValueIf.UNSIGNED_SHORT: // unsignedShort
                return srcType == MinetraXQueryValueIf.UNSIGNED_SHORT ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_BYTE;

            // Only negativeInteger is narrower than nonPositiveInteger, so it is the only other
            // source accepted here.
            case MinetraXQueryValueIf.NON_POSITIVE_INTEGER: // nonPositiveInteger
                return srcType == MinetraXQueryValueIf.NON_POSITIVE_INTEGER ||
                        srcType == MinetraXQueryValueIf.NEGATIVE_INTEGER;

            // String accepts every string-derived code in its list. Lower cases such as
            // normalizedString and token shrink that list step by step as the target type narrows.
            case MinetraXQueryValueIf.STRING: // string
                return srcType == MinetraXQueryValueIf.STRING ||
                        srcType == MinetraXQueryValueIf.NORMALIZED_STRING ||
                        srcType == MinetraXQueryValueIf.TOKEN ||
                        srcType == MinetraXQueryValueIf.LANGUAGE ||
                        srcType == MinetraXQueryValueIf.NAME ||
                        srcType == MinetraXQueryValueIf.NCNAME ||
                        srcType == MinetraXQueryValueIf.ID ||
                        srcType == MinetraXQueryValueIf.IDREF ||
                        srcType == MinetraXQueryValueIf.IDREFS ||
                        srcType == MinetraXQueryValueIf.ENTITY ||
                        srcType == MinetraXQueryValueIf.ENTITIES ||
                        srcType == MinetraXQueryValueIf.NMTOKEN ||
                        srcType == MinetraXQueryValueIf.NMTOKENS;

            case MinetraXQueryValueIf.NORMALIZED_STRING: // normalizedString
                return srcType == MinetraXQueryValueIf.NORMALIZED_STRING ||
                        srcType == MinetraXQueryValueIf.TOKEN ||
                        srcType == MinetraXQueryValueIf.LANGUAGE ||
                        srcType == MinetraXQueryValueIf.NAME ||
                        srcType == MinetraXQueryValueIf.NCNAME ||
                        srcType == MinetraXQueryValueIf.ID ||
                        srcType == MinetraXQueryValueIf.IDREF ||
                        srcType == MinetraXQueryValueIf.IDREFS ||
                        srcType == MinetraXQueryValueIf.ENTITY ||
                        srcType == MinetraXQueryValueIf.ENTITIES ||
                        srcType == MinetraXQueryValueIf.NMTOKEN ||
                        srcType == MinetraXQueryValueIf.NMTOKENS;

            case MinetraXQueryValueIf.TOKEN: // token
                return srcType == MinetraXQueryValueIf.TOKEN ||
                        srcType == MinetraXQueryValueIf.LANGUAGE ||
                        srcType == MinetraXQueryValueIf.NAME ||
                        srcType == MinetraXQueryValueIf.NCNAME ||
                        srcType == MinetraXQueryValueIf.ID ||
                        srcType == MinetraXQueryValueIf.IDREF ||
                        srcType == MinetraXQueryValueIf.IDREFS ||
                        srcType == MinetraXQueryValueIf.ENTITY ||
                        srcType == MinetraXQueryValueIf.ENTITIES ||
                        srcType == MinetraXQueryValueIf.NMTOKEN ||
                        srcType == MinetraXQueryValueIf.NMTOKENS;

            // Name and NCName accept the ID, IDREF and ENTITY families but not NMTOKEN or
            // NMTOKENS, which appear only up to token.
            case MinetraXQueryValueIf.NAME: // Name
                return srcType == MinetraXQueryValueIf.NAME ||
                        srcType == MinetraXQueryValueIf.NCNAME ||
                        srcType == MinetraXQueryValueIf.ID ||
                        srcType == MinetraXQueryValueIf.IDREF ||
                        srcType == MinetraXQueryValueIf.IDREFS ||
                        srcType == MinetraXQueryValueIf.ENTITY ||
                        srcType == MinetraXQueryValueIf.ENTITIES;

            case MinetraXQueryValueIf.NCNAME: // NCName
                return srcType == MinetraXQueryValueIf.NCNAME ||
                        srcType == MinetraXQueryValueIf.ID ||
                        srcType == MinetraXQueryValueIf.IDREF ||
                        srcType == MinetraXQueryValueIf.IDREFS ||
                        srcType == MinetraXQueryValueIf.ENTITY ||
                        srcType == MinetraXQueryValueIf.ENTITIES;

            // IDREF and ENTITY each accept their list type as well. Targets not covered, such as
            // ID or NMTOKEN, reach the default and only match exactly.
            case MinetraXQueryValueIf.IDREF: // IDREF
                return srcType == MinetraXQueryValueIf.IDREF ||
                        srcType == MinetraXQueryValueIf.IDREFS;

            case MinetraXQueryValueIf.ENTITY: // ENTITY
                return srcType == MinetraXQueryValueIf.ENTITY ||
                        srcType == MinetraXQueryValueIf.ENTITIES;

            // A duration target accepts both of its two subtypes, so a dayTimeDuration passes
            // where duration is expected.
            case MinetraXQueryValueIf.DURATION: // duration
                return srcType == MinetraXQueryValueIf.DURATION ||
                        srcType == MinetraXQueryValueIf.YEAR_MONTH_DURATION ||
                        srcType == MinetraXQueryValueIf.DAY_TIME_DURATION;

            case MinetraXQueryValueIf.ANY_ATOMIC_TYPE: // anyAtomicType
                // anything except anySimpleType matches anyAtomicType
                if (srcType == MinetraXQueryValueIf.ANY_SIMPLE_TYPE) {
                    return false;
                }
                break;

            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE: // anySimpleType
            // These wide targets accept any source. Their break falls through to the shared return
            // true below the switch.
            case MinetraXQueryValueIf.ANY_TYPE: // anyType
            case XQueryValueIf.ITEM: // item()
                break;

            case MinetraXQueryValueIf.UNTYPED: // untyped
                // untyped matches only itself, which the exact-match test above already handled.
                return false;

            case XQueryValueIf.NUMERIC: // numeric()
                // numeric() accepts float, double, decimal and every integer subtype. For example,
                // matchesType(SHORT, NUMERIC) is true, while a string or untypedAtomic source
                // gives false.
                return srcType == MinetraXQueryValueIf.DOUBLE ||
                        srcType == MinetraXQueryValueIf.FLOAT ||
                        srcType == MinetraXQueryValueIf.DECIMAL ||
                        srcType == MinetraXQueryValueIf.INTEGER ||
                        srcType == MinetraXQueryValueIf.NON_POSITIVE_INTEGER ||
                        srcType == MinetraXQueryValueIf.NEGATIVE_INTEGER ||
                        srcType == MinetraXQueryValueIf.LONG ||
                        srcType == MinetraXQueryValueIf.INT ||
                        srcType == MinetraXQueryValueIf.SHORT ||
                        srcType == MinetraXQueryValueIf.BYTE ||
                        srcType == MinetraXQueryValueIf.NON_NEGATIVE_INTEGER ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_LONG ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_INT ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_SHORT ||
                        srcType == MinetraXQueryValueIf.UNSIGNED_BYTE ||
                        srcType == MinetraXQueryValueIf.POSITIVE_INTEGER;

            case XQueryValueIf.NODE: // node()
                // node() accepts the node() code itself and the node-kind codes in this list, so a
                // value whose node type is one of these kinds matches a node() test.
                return srcType == XQueryValueIf.NODE ||
                        srcType == 1 ||
                        srcType == 2 ||
                        srcType == 8 ||
                        srcType == 9 ||
                        srcType == 7 ||
                        srcType == 3;

            default:
                // Targets the switch does not name (and that were not an exact match) are
                // rejected.
                return false;
        }

        // Reached only from the anyAtomicType, anySimpleType, anyType and item() branches that
        // break instead of returning.
        return true;
    }

    /**
     * Atomic values are not numbers by default; subclasses that are override this.
     */
    @Override
    public XQueryNumberValue asXQueryNumberValue() {
        // Number-typed subclasses override this. For any other value the error message shows the
        // lexical form and type name.
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+" ("+getXQueryTypeName()+")"+"\" is not a number");
    }

    /**
     * Returns the value as a QNameValue to be stored in an attribute
     * @return the value as a XQueryQNameValue
     */
    @Override
    public XQueryQNameValue asQNameAttribute(NamespaceTable.Scope namespaceMapping) {
        // The lexical string is parsed as a QName using the given namespace scope. A string such
        // as "p:x" is resolved through whatever prefix bindings that scope holds.
        return XQueryQNameValue.createFromString(namespaceMapping, asString());
    }
    
    /**
     * Returns the value as a QNameValue to be stored in an elementQName
     * @return the value as a XQueryQNameValue
     */
    @Override
    public XQueryQNameValue asQNameElement(NamespaceTable.Scope namespaceMapping) {
        // Same parse as asQNameAttribute, but uses the element variant, which may treat an
        // unprefixed name differently from the attribute case.
        return XQueryQNameValue.createFromStringElement(namespaceMapping, asString());
    }

    @Override
    public boolean isNode() {
        // Atomic values report false here, which tells callers not to use asNode or the navigation
        // methods below.
        return false;
    }

    @Override
    public boolean isFunction() {
        return false;
    }
    
    /**
     * Atomic values are not functions; always throws.
     */
    @Override
    public XQueryFunction asFunction() {
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not a function");
    }


    
    @Override
    public boolean isNumber() {
        return false;
    }
    
    /**
     * Atomic values are not nodes; always throws.
     */
    @Override
    public DomNode asNode() {
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not a Node");
    }

    @Override
    public XQueryAnyUriValue asAnyUri() {
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not an anyUri");
    }
    
    /**
     * Atomic values are not booleans by default; subclasses that are override this.
     */
    @Override
    public boolean asBoolean() {
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not a boolean");
        }

    /**
     * Returns the high float value (may be lossy).
     *   @return the value as a float
     */
    @Override
    public float asFloat() {
        // we could cache the string value.
        return XQueryUtil.parseFloat(asString());
    }

    /**
     * Returns the value eventually converted to a double.
     * (may be lossy).
     *   @return the value as a double
     */
    @Override
    public double asDouble() {
        // Like the other numeric getters, this re-parses asString on each call. A value whose
        // lexical form is not numeric therefore fails inside XQueryUtil, not here.
        return XQueryUtil.parseDouble(asString());
    }

    /**
     * Returns the value eventually converted to a BigDecimal.
     * these are exact.
     *   @return the value as a BigDecimal
     */
    @Override
    public BigDecimal asDecimal() {
        // Goes through the lexical string rather than a double, so "0.1" becomes exactly 0.1 with
        // no binary rounding.
        return XQueryUtil.parseDecimal(asString());
    }

    /**
     * Returns the value eventually converted to a BigInteger.
     * these are exact.
     *   @return the value as a BigInteger
     */
    @Override
    public BigInteger asInteger() {
        // Parsed from the lexical form, so a string such as "1.5" is not truncated here; what
        // happens to it is decided by XQueryUtil.parseInteger.
        return XQueryUtil.parseInteger(asString());
    }

    /**
     * Returns the high long value (may be lossy).
     *   @return the value as a long
     */
    @Override
    public long asLong() {
        // Same string-based conversion as asInteger, but narrowed to a long by XQueryUtil.
        return XQueryUtil.parseLong(asString());
    }
    
    /**
     * Returns the high int value (may be lossy).
     *   @return the value as an int
     */
    @Override
    public int asInt() {
        // Same string-based conversion, narrowed to an int by XQueryUtil.
        return XQueryUtil.parseInt(asString());
    }

    /**
     * Atomic values are not QNames by default; subclasses that are override this.
     */
    @Override
    public QName asQName() {
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not a QName");
    }

    /**
     *  returns this value as a java Calendar value.
     */
    @Override
    public Calendar asCalendar() {
        // Builds a temporary dateTime from the lexical string, so only values whose string form is
        // a valid dateTime can be converted. For example, a plain date string is handled by the
        // XQueryDateTimeValue parser and not by this class.
        XQueryDateTimeValue dtv = new XQueryDateTimeValue(asString());
        return dtv.asCalendar();
    }

    @Override
    public XQueryDateTimeValue asDateTime() {
        // These date, time and duration accessors all throw by default. Each matching subclass
        // overrides only its own accessor, so asking a value for a different type fails with a
        // type exception.
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not a dateTime");
    }

    @Override
    public XQueryDateValue asDate() {
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not a date");
    }

    @Override
    public XQueryTimeValue asTime() {
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not a time");
    }

    @Override
    public XQueryGDayValue asGDay() {
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not a gDay");
    }

    @Override
    public XQueryGMonthDayValue asGMonthDay() {
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not a gMonthDay");
    }

    @Override
    public XQueryGMonthValue asGMonth() {
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not a gMonth");
    }

    @Override
    public XQueryGYearMonthValue asGYearMonth() {
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not a gYearMonth");
    }

    @Override
    public XQueryGYearValue asGYear() {
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not a gYear");
    }

    @Override
    public XQueryDurationValue asDuration() {
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not a duration");
    }

    @Override
    public XQueryYearMonthDurationValue asYearMonthDuration() {
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not a yearmonthduration");
    }

    @Override
    public XQueryDayTimeDurationValue asDayTimeDuration() {
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not a daytimeduration");
    }

    @Override
    public XQueryUntypedAtomicValue asUntypedAtomic() {
        // Every atomic value can become untypedAtomic by reusing its lexical string; no type check
        // applies.
        return new XQueryUntypedAtomicValue(asString());
    }

    /**
     *  Returns the (lexical) value as a String.
	 *  @return the value as a string
	 */
    @Override
    public String asString() {
        // this should be overridden by subclasses
        return toString();
    }

	/**
	 * Atomic values are not notations by default; subclasses that are override this.
	 */
    @Override
    public XQueryNotationValue asNotation() {
        throw new MinetraXQueryTypeException("Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" is not a notation");
    }

    // Node interface methods
    @Override
    public XQueryValueIf getXQueryParentNode() {
        // The navigation methods all raise the XPath type error XPTY0019 with no stack trace
        // element, because an atomic value has no position in a tree.
        throw new MinetraXQueryTypeException(null,"XPTY0019","Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" has no parent node");
    }

    @Override
    public XQueryValueIf getXQueryFirstChild() {
        throw new MinetraXQueryTypeException(null,"XPTY0019","Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" has no first child");
    }

    @Override
    public XQueryValueIf getXQueryLastChild() {
        throw new MinetraXQueryTypeException(null,"XPTY0019","Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" has no last child");
    }

    @Override
    public XQueryValueIf getXQueryNextSibling() {
        throw new MinetraXQueryTypeException(null,"XPTY0019","Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" has no next sibling");
    }

    @Override
    public XQueryValueIf getXQueryPreviousSibling() {
        throw new MinetraXQueryTypeException(null,"XPTY0019","Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" has no previous sibling");
    }

    @Override
    public XQueryValueIf getXQueryOwnerDocument() {
        throw new MinetraXQueryTypeException(null,"XPTY0019","Atomic value \""+toString()+"\" ("+getXQueryTypeName()+")"+" has no owner document");
    }

	@Override
	public int compare(XQueryValueIf v, StringCollator collation) {
		// The default ordering compares only base type codes. For example, if this base type code
		// is 5 and v's is 3, the result is 1, regardless of the actual values.
		if (getBaseType()>v.getBaseType()) {
		    return 1;
		}
	   	if (getBaseType()<v.getBaseType()) {
	   	    return -1;
	   	}
	   	// When base types are equal, the base class cannot order the values, so a subclass must
	   	// override compare for any same-type comparison to work.
	   	throw new MinetraXQueryInternalException("Unhandled comparison on uncomparable types "+getXQueryTypeName()+" and "+v.getXQueryTypeName());
    }

	@Override
	public boolean isComparableTo(ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonTypeEnum, short PrimitiveType) {
        // Only equality comparisons against the same primitive type code count as comparable. An
        // equality test against a matching code returns true; any ordering comparison, or a
        // different code, returns false.
        return binaryComparisonTypeEnum.isEquality() && PrimitiveType==getBaseType();

	}

    @Override
    public Namebase getNameBase() {
        // Atomic values carry no name base, so callers receive null.
        return null;
    }
    /**
     * Returns the sum of this and v
     * @return sum of this and v
     */
    @Override
    public XQueryValueIf plus(XQueryStackTraceElement info,XQueryValueIf v) {
        // The arithmetic operators all fail with XPTY0004 by default, naming both operand types.
        // Numeric, date and duration subclasses override the combinations they support.
        throw new MinetraXQueryTypeException(info,"XPTY0004","Plus on incompatible types "+this.getXQueryTypeName()+" and "+v.getXQueryTypeName());
    }

    /**
     * Returns the difference of this and v
     * @return difference of this and v
     */
    @Override
    public XQueryValueIf minus(XQueryStackTraceElement info,XQueryValueIf v) {
        throw new MinetraXQueryTypeException(info,"XPTY0004","Minus on incompatible types "+this.getXQueryTypeName()+" and "+v.getXQueryTypeName());
    }

    /**
     * Returns the product of this and v
     * @return product of this and v
     */
    @Override
    public XQueryValueIf multiply(XQueryStackTraceElement info,XQueryValueIf v) {
        throw new MinetraXQueryTypeException(info,"XPTY0004","Multiply on incompatible types "+this.getXQueryTypeName()+" and "+v.getXQueryTypeName());
    }

    /**
     * Returns the quotient of this and v
     * @return quotient of this and v
     */
    @Override
    public XQueryValueIf div(XQueryStackTraceElement info,XQueryValueIf v) {
        throw new MinetraXQueryTypeException(info,"XPTY0004","Divide on imcompatible types "+this.getXQueryTypeName()+" and "+v.getXQueryTypeName());
    }

    /**
     * Returns the quotient of this and v truncated as an integer
     * @return quotient of this and v truncated as an integer
     */
    @Override
    public XQueryValueIf idiv(XQueryStackTraceElement info,XQueryValueIf v) {
        throw new MinetraXQueryTypeException(info,"XPTY0004","Integer divide on imcompatible types "+this.getXQueryTypeName()+" and "+v.getXQueryTypeName());
    }

    /**
     * Returns the remainder when dividing this by v
     * @return remainder when dividing this by v
     */
    @Override
    public XQueryValueIf mod(XQueryStackTraceElement info,XQueryValueIf v) {
        throw new MinetraXQueryTypeException(info,"XPTY0004","Mod on imcompatible types "+this.getXQueryTypeName()+" and "+v.getXQueryTypeName());
    }

    /**
     * Returns whether this is a date to be used in plus/minus
     * @return whether this is a date to be used in plus/minus
     */
    @Override
    public boolean isDate() {
        // plus and minus call this as a gate: only values that return true here may be passed to
        // asAbstractDateValue.
        return false;
    }

    /**
     * Returns this as a XQueryAbstractDateTimeValue to be used in plus/minus
     * @return this as a XQueryAbstractDateTimeValue to be used in plus/minus
     */
    @Override
    public XQueryAbstractDateTimeValue asAbstractDateValue() {
        // Throws an internal exception, not a type error, because code that honours the isDate
        // check above should never reach this default.
        throw new MinetraXQueryInternalException("Atomic value \""+toString()+" ("+getXQueryTypeName()+")"+"\" is not a date value");
    }
    
    @Override
    public XQueryNumberValue asNumber() {
        // Always produces a double, even for values whose lexical form is an exact decimal. "0.1"
        // comes back as the nearest double.
        return new XQueryDoubleValue(asDouble());
    }
    
    @Override
    public Object getSequenceOfAtomicValues() {
        // A single atomic value is its own one-item sequence, so the value itself is returned and
        // no container is created.
        return this;
    }

    /**
     *   Returns an object that can be used for debugging
     *   Usually represents value and type, but truncates the value if too big
     * @return an object that can be used for debugging
     */
    @Override
    public String debugString() {
        // Starts from the lexical form so the debug output matches what asString gives.
        String debugString = asString();
        // Strings longer than ten characters are cut. A twelve-character string becomes its first
        // ten characters plus "...", while a string of exactly ten stays whole.
        if (debugString.length()>10) {
           debugString = debugString.substring(0, 10)+"...";
        }
        return debugString+" ("+getXQueryTypeName()+")";
    }

    /**
     * create a shallow copy of this value.
     */
    @Override
    public XQueryValue copy() {
        try {
            // Object.clone gives a shallow copy, so the final typeInfo and any referenced objects
            // are shared with the original.
            return (XQueryValue)clone();
        } catch(CloneNotSupportedException e) { 
            // If the runtime class does not support cloning, the checked exception becomes an
            // unchecked internal error with the cause attached.
            throw new MinetraXQueryInternalException(null, e, "Cloning failed ");
        }
    }

    /**
     *  convert any java value to an appropriate XQueryValue if necessary.
     * @param obj Java object to wrap into an XQueryValue object
     * @return XQueryValue instance
     */
    public static XQueryValueIf toValue(Object obj, QueryContext2 xqContext) {
        // An object that is already an engine value is returned unchanged. This check comes first
        // so that wrapper subclasses are never re-wrapped.
        if (obj instanceof XQueryValueIf) {
            return (XQueryValueIf) obj;
        }
        // Booleans go through a shared factory rather than a constructor, so true and false may
        // map to fixed instances.
        if (obj instanceof Boolean) {
            return XQueryBooleanValue.getBooleanValue((boolean)((Boolean) obj));
        }
        if (obj instanceof Float) {
            return new XQueryFloatValue(((Float) obj).floatValue());
        }
        if (obj instanceof Double) {
            return new XQueryDoubleValue(((Double) obj).doubleValue());
        }
        if (obj instanceof BigDecimal) {
            return new XQueryDecimalValue((BigDecimal) obj);
        }
        if (obj instanceof BigInteger) {
            return XQueryIntegerValue.create((BigInteger) obj);
        }
        if (obj instanceof Long) {
            // Long and Integer keep their narrower type codes (LONG and INT) instead of the
            // general integer type created for BigInteger.
            return XQueryIntegerValue.create(((Long) obj).longValue(), MinetraXQueryValueIf.LONG);
        }
        if (obj instanceof Integer) {
            return XQueryIntegerValue.create((int) ((Integer) obj), MinetraXQueryValueIf.INT);
        }
        if (obj instanceof String) {
            return new XQueryStringValue((String) obj);
        }
        if (obj instanceof QName) {
            // The Java QName is converted by XQueryQNameValue with its namespace URI and local
            // part.
            QName qn = (QName) obj;
            return XQueryQNameValue.createFromQName(qn);
        }
        if (obj instanceof XMLGregorianCalendar) {
            // The calendar reports which of the eight XML Schema date/time kinds it represents.
            // Each kind is mapped to its matching engine type, using only the fields that kind
            // defines.
            XMLGregorianCalendar cal = (XMLGregorianCalendar) obj;
            QName schemaType = cal.getXMLSchemaType();
            // The timezone is in minutes. FIELD_UNDEFINED means none is set, and that case is
            // passed on as the "has timezone" flag being false.
            int tz = cal.getTimezone();
            // An offset of exactly 0 is flagged separately, so a UTC time can be told apart from
            // other offsets.
            boolean tzZ = tz == 0;
            // Each branch copies only the fields its type needs. A gYear keeps just the year and
            // timezone, and a time keeps hour, minute, second and the nanosecond fraction.
            if (schemaType.equals(DatatypeConstants.DATE)) {
                return new XQueryDateValue(cal.getYear(), cal.getMonth(), cal.getDay(), tz, tz != DatatypeConstants.FIELD_UNDEFINED, tzZ);
            } else if (schemaType.equals(DatatypeConstants.DATETIME)) {
                return new XQueryDateTimeValue(cal.getYear(), cal.getMonth(), cal.getDay(), cal.getHour(),
                        cal.getMinute(), cal.getSecond(), fractionOf(cal), tz, tz != DatatypeConstants.FIELD_UNDEFINED, tzZ);
            } else if (schemaType.equals(DatatypeConstants.TIME)) {
                return new XQueryTimeValue(cal.getHour(), cal.getMinute(), cal.getSecond(), fractionOf(cal),
                        tz, tz != DatatypeConstants.FIELD_UNDEFINED, tzZ);
            } else if (schemaType.equals(DatatypeConstants.GDAY)) {
                return new XQueryGDayValue(cal.getDay(), tz, tz != DatatypeConstants.FIELD_UNDEFINED, tzZ);
            } else if (schemaType.equals(DatatypeConstants.GYEAR)) {
                return new XQueryGYearValue(cal.getYear(), tz, tz != DatatypeConstants.FIELD_UNDEFINED, tzZ);
            } else if (schemaType.equals(DatatypeConstants.GYEARMONTH)) {
                return new XQueryGYearMonthValue(cal.getYear(), cal.getMonth(), tz, tz != DatatypeConstants.FIELD_UNDEFINED, tzZ);
            } else if (schemaType.equals(DatatypeConstants.GMONTH)) {
                return new XQueryGMonthValue(cal.getMonth(), tz, tz != DatatypeConstants.FIELD_UNDEFINED, tzZ);
            } else if (schemaType.equals(DatatypeConstants.GMONTHDAY)) {
                return new XQueryGMonthDayValue(cal.getMonth(), cal.getDay(), tz, tz != DatatypeConstants.FIELD_UNDEFINED, tzZ);
            }
        } else if (obj instanceof javax.xml.datatype.Duration) {
            javax.xml.datatype.Duration d = (javax.xml.datatype.Duration) obj;
            QName schemaType = d.getXMLSchemaType();
            // The duration's schema type selects among three value classes. The general duration
            // copies all six fields, while the two subtypes copy only their own fields.
            if (schemaType.equals(DatatypeConstants.DURATION)) {
                return new XQueryDurationValue(d.getYears(), d.getMonths(), d.getDays(), d.getHours(), d.getMinutes(), d.getSeconds(), 0);
            } else if (schemaType.equals(DatatypeConstants.DURATION_DAYTIME)) {
                return new XQueryDayTimeDurationValue(d.getDays(), d.getHours(), d.getMinutes(), d.getSeconds(), 0);
            } else if (schemaType.equals(DatatypeConstants.DURATION_YEARMONTH)) {
                return new XQueryYearMonthDurationValue(d.getYears(), d.getMonths());
            }
        } else if (obj instanceof java.sql.Time) {
            // java.sql.Time, Timestamp and Date all extend java.util.Date, so they are tested
            // before the java.util.Date branch. Otherwise they would become dateTime values.
            java.sql.Time time = (java.sql.Time) obj;
            GregorianCalendar calendar = calendarForDate(time);
            return new XQueryTimeValue(calendar);
        } else if (obj instanceof java.sql.Timestamp) {
            java.sql.Timestamp timestamp = (java.sql.Timestamp) obj;
            GregorianCalendar calendar = calendarForDate(timestamp);
            // The calendar carries millisecond precision only. The next line adds the
            // sub-millisecond nanoseconds from the Timestamp: getNanos 123456789 adds 456789,
            // since 123 ms are already in the calendar.
            XQueryDateTimeValue value = new XQueryDateTimeValue(calendar);
            // add the sub-millisecond part of the nanoseconds
            value.setNanoSecond(value.getNanoSecond() + timestamp.getNanos() % 1000000);
            // The adjusted dateTime keeps the Timestamp's full nanosecond precision.
            return value;
        } else if (obj instanceof java.sql.Date) {
            java.sql.Date date = (java.sql.Date) obj;
            // A SQL date becomes an xs:date. Time-of-day fields in the calendar are not part of
            // the date value created below.
            GregorianCalendar calendar = calendarForDate(date);
            calendar.setTime(date);
            return new XQueryDateValue(calendar);
        } else if (obj instanceof java.util.Date) {
            // A plain Date becomes a full dateTime with the zone offset that calendarForDate
            // fixes.
            java.util.Date date = (java.util.Date) obj;
            GregorianCalendar calendar = calendarForDate(date);
            return new XQueryDateTimeValue(calendar);
        } else if (obj instanceof Calendar) {
            return new XQueryDateTimeValue((Calendar) obj);
        } else if (obj instanceof org.w3c.dom.Document) {
            // A foreign DOM Document is copied into a new temporary document created by the
            // session of the query context. Each top-level child is imported in order, so the
            // result owns its own nodes.
            DomDocument document = xqContext.getSession().createTemporaryDocument();
            Document doc = (Document) obj;
            NodeList childNodes = doc.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                // Import and append happen in one step per child. Appending the original foreign
                // node instead would place a node from another document in this tree.
                document.appendChild(document.importNode(childNodes.item(i),true,true));
            }
            return document;
        } else if (obj instanceof Node) {
            // A lone DOM node is imported into the context's creation document, and the imported
            // node is what gets returned.
            DomDocument document = xqContext.getCreationDocument();
            return document.importNode((Node) obj,true,true);
        } 
        // fallback:
        return new XQueryJavaValue(obj);
    }

    /**
     * Fractional seconds of the calendar in nanoseconds, or 0 when none are set.
     */
    private static int fractionOf(XMLGregorianCalendar cal) {
        // getFractionalSecond returns null when no fraction is set, and that case gives 0.
        BigDecimal fraction = cal.getFractionalSecond();
        // Moves the decimal point nine places to get nanoseconds. For example, a fraction of 0.5
        // gives 500000000, and 0.000001 gives 1000.
        return fraction == null ? 0 : fraction.movePointRight(9).intValue();
    }

    private static GregorianCalendar calendarForDate(java.util.Date date) {
        // this methods returns a GregorianCalendar with correct timezone
        GregorianCalendar calendar = new GregorianCalendar();
        // The calendar takes the instant from the Date first; the zone fields set next change how
        // that instant is split into local fields.
        calendar.setTime(date);
        // Date.getTimezoneOffset returns minutes west of UTC for the default zone at that instant,
        // so negating it gives minutes east. In a zone two hours ahead of UTC it returns -120,
        // which becomes 120.
        int timezoneOffset = -date.getTimezoneOffset(); // minutes
        // DST is set to 0 because the offset from getTimezoneOffset already includes any daylight
        // saving shift, so the whole offset goes into ZONE_OFFSET.
        calendar.set(GregorianCalendar.DST_OFFSET, 0);
        // Minutes are converted to milliseconds: 120 minutes becomes 7200000 ms, the unit Calendar
        // expects for ZONE_OFFSET.
        calendar.set(GregorianCalendar.ZONE_OFFSET, timezoneOffset * 60 * 1000); // ms
        return calendar;
    }

    /**
     *  Returns the type associated with the given name, or 0 if unknown.
     * @param name QName of a value
     */
    public static short typeFromName(QName name){
        // A direct map lookup; a QName is matched by both its namespace URI and its local part.
        Short type = typeMap.get(name);
        if (type == null) {
            // Unknown names give 0, so callers must treat 0 as "no such type".
            return 0;
        }
        return type;
    }

    public static QName nameFromType(short type) {
        // A linear scan over the map, the reverse of typeFromName. If two names shared a code,
        // which one is returned would depend on HashMap iteration order.
        for (Map.Entry<QName, Short> entry: typeMap.entrySet()) {
            // getValue returns a Short, and comparing it with the primitive short unboxes it, so
            // this compares numbers, not references.
            if (entry.getValue() != null &&
                entry.getValue() == type) {
                return entry.getKey();
            }
        }
        // A code with no name in the map gives null.
        return null;
    }

    /**
     * Throws unless the base type of v is numeric, untypedAtomic or anySimpleType.
     * @param info 
     * @param v the value to be added/subtracted
     * @param message the error message
     */
    void checkIncompatibleTypes( XQueryStackTraceElement info, XQueryValueIf v,  String message) {
        // Only v's base type is checked. This value's own type appears only in the error message,
        // so the caller is responsible for checking its own operand.
        switch(v.getBaseType()) {
           case MinetraXQueryValueIf.FLOAT: // float
           case MinetraXQueryValueIf.DOUBLE: // double
           case MinetraXQueryValueIf.DECIMAL: // decimal
           case MinetraXQueryValueIf.INTEGER: // integer
           case MinetraXQueryValueIf.UNTYPED_ATOMIC: // untypedAtomic
           // untypedAtomic and anySimpleType are accepted along with the four numeric base types
           // because they may still turn out to be numbers at run time.
           case MinetraXQueryValueIf.ANY_SIMPLE_TYPE: // anySimpleType, could also be a number
               // v is compatible with any numeric type.
               break;
            default:
              // Any other base type raises XPTY0004. For example, a string operand with message
              // "Plus" gives "Plus on incompatible types" followed by both type names.
              throw new MinetraXQueryTypeException(info,"XPTY0004",message+" on incompatible types "+this.getXQueryTypeName()+" and "+v.getXQueryTypeName());
        }

    }

    @Override
    public XQueryValueIf importInto(Session session) {
        // Atomic values belong to no session, so the same instance can be used in any session
        // without copying.
        return this;
    }
    
    @Override
    public Double getScore() {
        // Atomic values report a fixed full-text score of 1.0.
        return 1.0;
    }
    
    @Override
    public XQueryValueIf setScore(double score) {
        // The score argument is ignored and nothing is stored, so a later getScore still returns
        // 1.0.
        return this;
    }
    
    @Override
    public List<Collection<String>> getIndexPathsValues() {
        // Atomic values have no index paths, so callers receive null instead of an empty list.
        return null;
    }
}
