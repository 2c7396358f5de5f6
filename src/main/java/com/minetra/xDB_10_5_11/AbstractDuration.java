/*
 * Base for the XQuery duration value types. parseString picks a DateTimeParser rule from the
 * value's own data model type, and comparisons convert both sides to DurationValue before
 * comparing. getDataModelType is fixed to getNodeType, so the subclass's node type controls
 * parsing, comparison dispatch and which comparisons supportsComparison allows.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import org.antlr.runtime.RecognitionException;
import org.w3c.dom.TypeInfo;

public abstract class AbstractDuration extends AtomicValue2 {

	public AbstractDuration() {
		super();
	}

	public AbstractDuration(TypeInfo schemaTypeInfo) {
		super(schemaTypeInfo);
	}

	@Override
	public final short getDataModelType() {
		return getNodeType();
	}

	public final String getIndexKey() {
		return toString();
	}

	public final int compareToDuration(AbstractDuration d) {
		// Both sides are converted with toDurationValue before comparing, whichever duration type they
		// are.
		return toDurationValue().compare(d.toDurationValue());
	}

	/**
	 * comparison between durations
	 * 
	 * @param other
	 *            the other value
	 * @return the result of the comparison according to compareTo contract
	 */
	@Override
	public final int compareValues(XQueryValue other, Collation coll) {
		// Each duration kind of the other value is converted with its own to-method first; any
		// other type goes to the superclass.
		short type = other.getDataModelType();
		switch (type) {
		case MinetraXQueryValueIf.DURATION:
			return compareToDuration(other.toDurationValue());
		case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
			return compareToDuration(other.toYearMonthDurationValue());
		case MinetraXQueryValueIf.DAY_TIME_DURATION:
			return compareToDuration(other.toDayTimeDuration());
		default:
			return super.compareValues(other, coll);
		}
	}

	/**
	 * @return whether values of the other type can be compared with this one
	 */
	@Override
	public final boolean supportsComparison(
			ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType,
			short otherType) {
		// Only a DAY_TIME_DURATION or YEAR_MONTH_DURATION matching this value's own type supports
		// every comparison. Any other duration pairing, including DURATION with DURATION, allows
		// equality only, and a non-duration type allows none. For example a day-time duration
		// against a year-month duration supports only equality.
		switch (otherType) {
		case MinetraXQueryValueIf.DURATION:
			break;
		case MinetraXQueryValueIf.DAY_TIME_DURATION:
		case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
			if (otherType == getDataModelType())
				return true;
			break;
		default:
			return false;
		}
		return binaryComparisonType.isEquality();
	}

	
	protected final DateTimeParser parseString(java.lang.String value, ExprInfo exprInfo) {
		// Trimming comes first, so a blank string fails with FORG0001 like an empty one.
		value = value.trim();
		if (value.length() == 0)
			throw new MinetraXQueryTypeException(null, "FORG0001", "Error in "
					+ getXQueryTypeName()
					+ " - the empty string is not a valid value for "
					+ "this data type");
		DateTimeParser parser = DateTimeParser.create(exprInfo, value, getXQueryTypeName());
		try {
			// The rule comes from this value's own type, not from an argument. A non-duration type
			// is an internal error, and parser syntax errors become FORG0001 with the parser's
			// message.
			switch (getDataModelType()) {
			case MinetraXQueryValueIf.DURATION:
				parser.parseDuration();
				break;
			case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
				parser.parseYearMonthDuration();
				break;
			case MinetraXQueryValueIf.DAY_TIME_DURATION:
				parser.parseDayTimeDuration();
				break;			
			default:
				throw new MinetraXQueryInternalException(
						"Unexpected subtype in date time parsing: " + getDataModelType());
			}
		} catch (RecognitionException e) {
			throw new MinetraXQueryTypeException(null, "FORG0001", "Error in "
					+ getXQueryTypeName()
					+ ": "
					+ parser.getErrorMessage(e, DateTimeParser.tokenNames));
		}
		return parser;

	}

	/**
	 * @return this instance cast to a DayTimeDuration type
	 */
	@Override
	public abstract DayTimeDuration toDayTimeDuration();

	/**
	 * @return the corresponding DurationValue
	 */
	@Override
	public abstract DurationValue toDurationValue();

	/**
	 * @return the corresponding YearMonthDurationValue
	 */
	@Override
	public abstract YearMonthDurationValue toYearMonthDurationValue();

	public abstract boolean isZero();

	public abstract boolean isNegative();

	@Override
	public abstract String toString();

	public abstract AbstractDuration negate();

	public abstract AbstractDuration normalize();

}
