package com.minetra.xquery.types;

import com.minetra.dom.DomNode;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.kernel.Session;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.comparison.StringCollator;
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

import org.w3c.dom.TypeInfo;

/**
 * Interface implemented by XQuery values.
 *
 * <p>These are internal XQuery values for internal use only, not to be thrown around outside the engine.
 *
 * <p>Internal values represent XQuery items with <em>reference semantics</em>, i.e. copies of the same XQuery value
 * object represent the <em>same</em> XQuery item, rather than an <em>equivalent</em> item.</p>
 * <p>Copies of internal values are only created when {@link #copy} is called.</p>
 */
public interface XQueryValueIf extends MinetraXQueryValueIf {

    /**
     * These kind codes lie in the 400 to 600 range, apart from the occurrence codes 0 to 4 below,
     * so the two groups cannot be confused.
     */
    short LITERAL_CONTENT = 400;
    short JAVA_VALUE = 401;
    short TAIL_CALL = 402;

    short NODE = 502;

    short ITEM = 507;
    short FUNCTION = 600;

    /**
     * Occurrence codes returned by getActualType: SINGLE is exactly one item, STAR zero or more,
     * PLUS one or more, QMARK zero or one, and EMPTY_SEQUENCE no items.
     */
    short SINGLE = 0;
    short STAR = 1;
    short PLUS = 2;
    short QMARK = 3;
    short EMPTY_SEQUENCE = 4;
    /**
     * NUMERIC belongs to the 400 range of kind codes, not to the occurrence codes just above it.
     */
    short NUMERIC = 450;

    boolean isNumber();

    XQueryValueIf getXQueryParentNode();

    XQueryValueIf getXQueryFirstChild();

    XQueryValueIf getXQueryLastChild();

    XQueryValueIf getXQueryNextSibling();

    XQueryValueIf getXQueryPreviousSibling();

    XQueryValueIf getXQueryOwnerDocument();

    Namebase getNameBase();

    /**
     * Returns one of the ints defined in XQueryTypeConstants
     *
     * @return The basetype of the XQuery item. In case of an element it returns XQueryTypeConstants.ANY_COMPLEX_TYPE.
     */
    short getBaseType();

    /**
     * Returns an int for the static type algebra used in expression factories.
     * The constants are defined in SequenceType and are:
     * SINGLE, STAR, PLUS or QMARK
     */
    short getActualType();

    TypeInfo getTypeInfo();

    /**
     * Checks if the XQuery value matches the given type where the possible values are the one defined in XQueryTypeConstants
     */
    boolean matchesType(short requiredType);

    XQueryNumberValue asXQueryNumberValue();

    boolean isDate();

    XQueryAbstractDateTimeValue asAbstractDateValue();

    XQueryDateTimeValue asDateTime();

    XQueryDateValue asDate();

    XQueryTimeValue asTime();

    XQueryGDayValue asGDay();

    XQueryGMonthDayValue asGMonthDay();

    XQueryGMonthValue asGMonth();

    XQueryGYearMonthValue asGYearMonth();

    XQueryGYearValue asGYear();

    XQueryDurationValue asDuration();

    XQueryYearMonthDurationValue asYearMonthDuration();

    XQueryDayTimeDurationValue asDayTimeDuration();

    XQueryAnyUriValue asAnyUri();

    /**
     * The static scope resolves the prefix of the lexical QName. The attribute and element
     * variants take the same arguments, so pick the one that matches where the name is used.
     */
    XQueryQNameValue asQNameAttribute(NamespaceTable.Scope staticScope);

    XQueryQNameValue asQNameElement(NamespaceTable.Scope staticScope);

    XQueryNotationValue asNotation();

    XQueryUntypedAtomicValue asUntypedAtomic();

    @Override
    String asString();

    /**
     * String values are compared with the collator that is passed in, so the same pair of values
     * can order differently under different collators.
     */
    int compare(XQueryValueIf other, StringCollator stringCollator);

    /**
     * The stack trace element gives the query location attached to any error the operation raises.
     * The same holds for minus, multiply, div, idiv and mod.
     */
    XQueryValueIf plus(XQueryStackTraceElement info, XQueryValueIf other);

    XQueryValueIf minus(XQueryStackTraceElement info, XQueryValueIf other);

    XQueryValueIf multiply(XQueryStackTraceElement info, XQueryValueIf other);

    XQueryValueIf div(XQueryStackTraceElement info, XQueryValueIf other);

    XQueryValueIf idiv(XQueryStackTraceElement info, XQueryValueIf other);

    XQueryValueIf mod(XQueryStackTraceElement info, XQueryValueIf other);

    XQueryNumberValue asNumber();

    Object getSequenceOfAtomicValues();

    DomNode asNode();

    @Override
    String getXQueryTypeName();

    String debugString();

    boolean isComparableTo(ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType, short otherType);

    /**
     * Because values have reference semantics, this is the only way to get a distinct item. Every
     * other reference to this object denotes the same item.
     */
    XQueryValueIf copy();

	XQueryValueIf importInto(Session s);

	XQueryValueIf setScore(double score);
}
