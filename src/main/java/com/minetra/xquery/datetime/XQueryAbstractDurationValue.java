/*
 * Serves as the common base for the XQuery duration types. Ordering always goes through the
 * general duration form: compare(XQueryValueIf) picks the as-conversion that matches the other
 * operand's base type, and both sides are then compared via asDuration. isComparableTo decides
 * which comparison kinds are allowed for a pair of type codes. parse runs the grammar rule chosen
 * by this value's own base type and returns the filled parser to the subtype.
 */
package com.minetra.xquery.datetime;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.types.XQueryValue;
import com.minetra.xquery.types.XQueryValueIf;

import org.antlr.runtime.RecognitionException;
import org.w3c.dom.TypeInfo;

public abstract class XQueryAbstractDurationValue extends XQueryValue {

    public XQueryAbstractDurationValue() {
    }

    public XQueryAbstractDurationValue(TypeInfo info) {
        super(info);
    }

    @Override
    public final short getBaseType() {
        // The base type is the node type itself, so each subtype compares and parses by its own
        // type code.
        return this.getNodeType();
    }

    public final String getIndexKey() {
        return toString();
    }

    @Override
    public abstract XQueryDayTimeDurationValue asDayTimeDuration();

    @Override
    public abstract XQueryDurationValue asDuration();

    @Override
    public abstract XQueryYearMonthDurationValue asYearMonthDuration();

    public final int compare(XQueryAbstractDurationValue other) {
        // Both sides are widened to the general duration before ordering, so mixed subtypes
        // compare in one form.
        return this.asDuration().compare(other.asDuration());
    }

    // base type codes: 336 duration, 345 yearMonthDuration, 346 dayTimeDuration
    @Override
    public final int compare(XQueryValueIf other, StringCollator coll) {
        final short type = other.getBaseType();
        switch (type) {
        case MinetraXQueryValueIf.DURATION: return this.compare(other.asDuration());
        case MinetraXQueryValueIf.DAY_TIME_DURATION: return this.compare(other.asDayTimeDuration());
        case MinetraXQueryValueIf.YEAR_MONTH_DURATION: return this.compare(other.asYearMonthDuration());
        // Dates and all other types go to the superclass comparison.
        default: return super.compare(other, coll);
        }
    }

    @Override
    public final boolean isComparableTo(ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType, short type) {
        // A day-time or year-month duration of this same subtype allows every comparison kind. A
        // mismatched subtype has no break and falls into the duration case, so it, like a general
        // duration, allows only equality comparisons. Any other type is not comparable.
        switch (type) {
        case MinetraXQueryValueIf.DAY_TIME_DURATION:
        case MinetraXQueryValueIf.YEAR_MONTH_DURATION: {
            if (type == this.getBaseType())
                return true;
        }
        case MinetraXQueryValueIf.DURATION: {
            return binaryComparisonType.isEquality();
        }
        default: return false;
        }
    }

    @Override
    public abstract String toString();

    public abstract boolean isZero();

    public abstract boolean isNegative();

    public abstract XQueryAbstractDurationValue negate();

    public abstract XQueryAbstractDurationValue normalize();

    protected final DateParser parse(String s, ExprInfo info) {
        final String trimmed = s.trim();
        if (trimmed.length() == 0) {
            // Whitespace-only text trims to empty and is rejected with FORG0001 before any grammar
            // rule runs.
            throw new MinetraXQueryTypeException((ExprInfo)null, "FORG0001", "Error in " + this.getXQueryTypeName() + " - the empty string is not a valid value for this data type");
        }

        final DateParser dp = DateParser.getDateParser(info, trimmed, this.getXQueryTypeName());
        try {
            switch (this.getBaseType()) {
            case MinetraXQueryValueIf.DURATION:
                dp.duration();
                break;
            case MinetraXQueryValueIf.DAY_TIME_DURATION:
                dp.dayTimeDuration();
                break;
            case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
                dp.yearMonthDuration();
                break;
            default:
                // Reached only if a subtype reports a base type other than the three duration
                // codes.
                throw new MinetraXQueryInternalException("Unexpected subtype in date time parsing: " + this.getBaseType());
            }
        } catch (RecognitionException e) {
            throw new MinetraXQueryTypeException((ExprInfo)null, "FORG0001", "Error in " + this.getXQueryTypeName() + ": " + dp.getErrorMessage(e, DateParser.tokenNames));
        }

        // The subtype reads the parsed parts from the returned parser.
        return dp;
    }
}
