package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.kernel.Session;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.parser.NamespaceContext2.PrefixScope;

import org.w3c.dom.TypeInfo;

/**
 * Represents a XQueryValue, with conversions to the types of the XQuery data
 * model, comparison and arithmetic.
 */
public interface XQueryValue extends MinetraXQueryValueIf {

	short FUNCTION_KIND = 400;
	short MAP_KIND = 401;
	short ARRAY_KIND = 402;
	short NODE = 502;
	short ATTRIBUTE_KIND = 507;
	short EXTENDED_KIND = 600;
	short KIND_ZERO = 0;
	short KIND_ONE = 1;
	short KIND_TWO = 2;
	short KIND_THREE = 3;
	short KIND_FOUR = 4;
	short KIND_450 = 450;


	boolean isNumber();

	/**
	 * Returns the parent node of this value.
	 */
	XQueryValue parentNode();

	XQueryValue firstChild();

	XQueryValue lastChild();

	XQueryValue nextSibling();

	XQueryValue previousSibling();

	XQueryValue ownerDocument();

	SequenceType getSequenceType();

	/**
	 * Returns the data model type code of this value.
	 */
	short getDataModelType();

	/**
	 * Returns the type code of this value, which may be a subtype of the
	 * data model type.
	 */
	short getTypeCode();

	TypeInfo getSchemaTypeInfo();

	boolean isKindOf(short kind);
	
	/** Converts value to AtomicValue */
	AtomicValue toAtomicValue();

	boolean isEmpty();

	AbstractDateTime toAbstractDateTime();

	/**
	 * StringValue and UntypedAtomicValue build each of these return types from the string form.
	 * For example, toDateTimeValue constructs a DateTime.
	 */
	DateTime toDateTimeValue();

	DateValue toDateValue();

	TimeValue toTimeValue();

	GDayValue toGDayValue();

	GMonthDayValue toGMonthDayValue();

	GMonthValue toGMonthValue();

	GYearMonthValue toGYearMonthValue();

	GYearValue toGYearValue();

	DurationValue toDurationValue();

	YearMonthDurationValue toYearMonthDurationValue();

	DayTimeDuration toDayTimeDuration();
	
	XQueryValue copyValue();
	
	/**
	 * In StringValue and UntypedAtomicValue this wraps the string form in an AnyUriValue.
	 */
	AnyUriValue toAnyUriValue();

	/**
	 * Resolves possible QName wrt the given namespace scope.
	 */
	QNameValue resolveQName(PrefixScope nsScope);

	/**
	 * Resolves possible QName wrt the given namespace scope, treating it as
	 * an element name.
	 */
	QNameValue resolveElementQName(PrefixScope nsScope);

	ValueContainer toValueContainer();

	/**
	 * Converts the XQueryValue into an UntypedAtomicValue.
	 * 
	 * @return the result of the conversion
	 */
	UntypedAtomicValue toUntypedAtomic();

	/**
	 * Converts the XQueryValue into a Java String.
	 * 
	 * @return the result of the conversion
	 */
	@Override
	String asString();

	/**
	 * Compares this XQueryValue instance and the given other instance.
	 * 
	 * @param v    the XQueryValue the current instance is compared with
	 * @param collator Collation to be used is comparing string
	 * @return a negative number, zero, or a positive number depending on whether
	 *         the first value is smaller than, equal to, or greater than the
	 *         second value.
	 */
	int compareValues(XQueryValue v, Collation collator);

	/**
	 * UntypedAtomicValue passes the info element to its operand check before computing. It returns
	 * a double from every operator except integerDivide.
	 */
	XQueryValue add(XQueryStackTraceElement validationInfo, XQueryValue v);

	XQueryValue subtract(XQueryStackTraceElement validationInfo, XQueryValue v);

	XQueryValue multiply(XQueryStackTraceElement info, XQueryValue v);

	XQueryValue divide(XQueryStackTraceElement validationInfo, XQueryValue v);

	XQueryValue integerDivide(XQueryStackTraceElement validationInfo, XQueryValue value);

	XQueryValue modulo(XQueryStackTraceElement validationInfo, XQueryValue value);

	AtomicValue toNumericValue();

	/**
	 * Returns the java value.
	 */
	Object getJavaValue();

	DomNode getDomNode();

	/**
	 * Get XQuery type name. 
	 */
	@Override
	String getXQueryTypeName();

	/**
	 * Returns a short description of this value for debugging.
	 */
	String toDebugString();

	/**
	 * Tells whether comparing against a value of the given type code is supported. StringValue
	 * accepts 331 and 318; TupleValue accepts none.
	 */
	boolean supportsComparison(ExternallyOptimizableConditionIf.BinaryComparisonType operator, short type);

	XQueryValue withSession(Session session);

	XQueryValue withScore(double d);

}
