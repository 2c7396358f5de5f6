/*
 * Represents an xs:yearMonthDuration as separate year and month counts kept normalized, so the
 * month part stays below 12 in magnitude and shares the sign of the year part. Arithmetic methods
 * switch on the other operand's data model type, work on a fresh copy and fall back to the
 * superclass for any other type. Date operands get the addition handed back to them. Multiplying
 * or dividing by a number reduces the value to a total month count, scales it and splits it again.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import java.math.BigDecimal;

import org.w3c.dom.TypeInfo;

public class YearMonthDurationValue extends AbstractDuration {

    private int years;
    private int months;

    public YearMonthDurationValue(String s) {
        this(null, s, null);
    }

    public YearMonthDurationValue(int year, int month) {
        this.years = year;
        this.months = month;
    }

    public YearMonthDurationValue(TypeInfo InXQueryType, String s, ExprInfo exprInfo) {
        super(InXQueryType);

        // Parsed parts are stored, negated together when the string carried a sign, then
        // normalized, so 0 years and 14 months become 1 year and 2 months.
        DateTimeParser p = parseString(s, exprInfo);

        this.years = p.year;
        this.months = p.month;

        if (p.negative) {
            negateYearMonth();
        }

        normalizeYearMonth();
    }

    @Override
    public short getNodeType() {
        return MinetraXQueryValueIf.YEAR_MONTH_DURATION;
    }

    @Override
    public String getXQueryTypeName() {
        return "xs:yearMonthDuration";
    }

    /**
     * @return the year-part of this duration
     */
    public int getYear() {
        return years;
    }

    /**
     * @param year set the year-part
     */
    public void setYear(int year) {
        this.years = year;
    }

    /**
     * @return the month-part of this duration
     */
    public int getMonth() {
        return months;
    }

    /**
     * @param month set the month-part
     */
    public void setMonth(int month) {
        this.months = month;
        // Re-normalizing carries whole years out of the month part, so setting 15 months on a
        // 1-year value yields 2 years and 3 months; setYear does no such step.
        normalizeYearMonth();
    }

    @Override
    public boolean isNegative() {
        // In a normalized value both parts share a sign, so either part below zero means the whole
        // duration is negative.
        return years < 0 || months < 0;
    }

    @Override
    public boolean isZero() {
        return years == 0 && months == 0;
    }

    @Override
    public DayTimeDuration toDayTimeDuration() {
        return new DurationValue(years, months, 0, 0, 0, 0, 0).toDayTimeDuration();
    }

    @Override
    public DurationValue toDurationValue() {
        return new DurationValue(years, months, 0, 0, 0, 0, 0);
    }

    @Override
    public YearMonthDurationValue toYearMonthDurationValue() {
        return this;
    }

    /**
     * Adds this duration with another (years month) duration, or pass on to operandv.add(this).
     */
    @Override
    public XQueryValue add(XQueryStackTraceElement InXQueryType, XQueryValue v) {
        switch (v.getDataModelType()) {
            case MinetraXQueryValueIf.DATE_TIME:
            case MinetraXQueryValueIf.DATE:
                // Date and dateTime operands receive the call back with this duration as the
                // argument, leaving date arithmetic to those types.
                return v.add(InXQueryType, this);
            case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
                // Adds into a copy so neither operand changes.
                return copyYearMonthDuration().plus(v.toYearMonthDurationValue());
        }
        return super.add(InXQueryType, v);
    }

    /**
     * Subtracts another (years month) duration from this.
     */
    @Override
    public XQueryValue subtract(XQueryStackTraceElement InXQueryType, XQueryValue v) {
        /*
     dt:yearMonthDuration - dt:yearMonthDuration
     
     each of the operands can be converted to a number of months and the result of the - operator is the difference between these two numbers.
     */
        switch (v.getDataModelType()) {
            case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
                // Subtraction adds a negated copy of v, so v itself is untouched; 1 year minus 3
                // months becomes 1 year plus -3 months, which normalizes to 9 months.
                return copyYearMonthDuration().plus(v.toYearMonthDurationValue().copyYearMonthDuration().negateYearMonth());
        }
        return super.subtract(InXQueryType, v);
    }

    /**
     * Multiplies this duration with a numeric V.
     */
    @Override
    public XQueryValue multiply(XQueryStackTraceElement InXQueryType, XQueryValue v) {
        switch (v.getDataModelType()) {
            case MinetraXQueryValueIf.FLOAT:
            case MinetraXQueryValueIf.DOUBLE:
            case MinetraXQueryValueIf.DECIMAL:
            case MinetraXQueryValueIf.INTEGER:
            case MinetraXQueryValueIf.UNTYPED_ATOMIC:
            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE: {
                YearMonthDurationValue dc = copyYearMonthDuration();
                dc.multiplyBy(InXQueryType, v.asDouble());
                return dc;
            }
        }

        return super.multiply(InXQueryType, v);
    }

    /**
     * Divides this duration by a numeric value or by another yearMonthDuration.
     */
    @Override
    public XQueryValue divide(XQueryStackTraceElement InXQueryType, XQueryValue v) {

        switch (v.getDataModelType()) {
            case MinetraXQueryValueIf.FLOAT:
            case MinetraXQueryValueIf.DOUBLE:
            case MinetraXQueryValueIf.DECIMAL:
            case MinetraXQueryValueIf.INTEGER:
            case MinetraXQueryValueIf.UNTYPED_ATOMIC:
            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
                // A numeric zero divisor raises FODT0002 before any conversion to double.
                if (v.toNumericValue().isZero()) {
                    throw new MinetraXQueryErrorException(InXQueryType, "FODT0002", "Division by zero");
                }
                YearMonthDurationValue dc = copyYearMonthDuration();
                double divisor = v.asDouble();
                if (Double.isNaN(divisor)) {
                    throw new MinetraXQueryErrorException(InXQueryType, "FOCA0005", "Division of a " + getXQueryTypeName() + " by NaN");
                }

                // Division multiplies by the reciprocal: 1 year divided by 4 scales 12 months by
                // 0.25, giving 3 months. An infinite divisor gives a factor of 0 and so a zero
                // duration.
                dc.multiplyBy(InXQueryType, 1 / divisor);
                return dc;
            case MinetraXQueryValueIf.YEAR_MONTH_DURATION: {
                YearMonthDurationValue other = v.toYearMonthDurationValue();
                // Both durations are compared as approximate seconds. The shared 30-day factor
                // cancels out, so the quotient equals the ratio of the total month counts.
                if (other.toApproxSeconds().signum() == 0) {
                    throw new MinetraXQueryErrorException(InXQueryType, "FODT0002", "Division by zero");
                }
                // The quotient keeps 100 decimal places with half-up rounding; 1 year over 3
                // months gives 4.
                return new DecimalValue(toApproxSeconds().divide(other.toApproxSeconds(), 100, BigDecimal.ROUND_HALF_UP));
            }
        }
        return super.divide(InXQueryType, v);
    }

    /**
     * Adds another yearMonthDuration to this (normalizing).
     */
    public YearMonthDurationValue plus(YearMonthDurationValue res) {
        this.years += res.getYear();
        this.months += res.getMonth();
        normalizeYearMonth();
        return this;

    }

    /**
     * Negates this duration in place.
     */
    public YearMonthDurationValue negateYearMonth() {
        years = -years;
        months = -months;
        return this;
    }

    /**
     * Normalizes this duration so that the month-part stays below 12 in magnitude.
     */
    public YearMonthDurationValue normalizeYearMonth() {
        // Java integer division and remainder truncate toward zero, so -1 year and 5 months, a
        // total of -7, becomes 0 years and -7 months, keeping the month part on the total's sign.
        int total = years * 12 + months;
        this.years = total / 12;
        this.months = total % 12;
        return this;
    }

    public YearMonthDurationValue copyYearMonthDuration() {
        return new YearMonthDurationValue(years, months);
    }

    /**
     * Compares years first, then months, which relies on both values being normalized so their
     * parts share a sign and months stay below 12 in magnitude.
     */
    public int compareTo(YearMonthDurationValue otherDuration) {
        if (this.years < otherDuration.years)
            return -1;
        if (this.years > otherDuration.years)
            return 1;
        if (this.months < otherDuration.months)
            return -1;
        if (this.months > otherDuration.months)
            return 1;
        return 0;
    }

    @Override
    public String toString() {
        // A zero duration prints as P0M, because otherwise no part would be written.
        if (years == 0 && months == 0) {
            return "P0M";
        }
        StringBuilder result = new StringBuilder(12);
        // The sign is written once in front and both parts are printed as absolute values, so -2
        // years and -3 months prints as -P2Y3M.
        if (isNegative()) {
            result.append('-');
        }
        result.append('P');
        if (years != 0)
            result.append(Math.abs(years)).append('Y');
        if (months != 0)
            result.append(Math.abs(months)).append('M');
        return result.toString();
    }

    /**
     * Returns this duration in seconds, counting a month as 30 days.
     */
    protected BigDecimal toApproxSeconds() {
        BigDecimal result = BigDecimal.valueOf(years * 12);
        result = result.add(BigDecimal.valueOf(months));
        // Each month counts as 30 days, or 2,592,000 seconds.
        result = result.multiply(BigDecimal.valueOf(60L * 60 * 24 * 30));
        return result;
    }

    private void multiplyBy(XQueryStackTraceElement InXQueryType, double v) {
        // NaN and infinite factors are rejected with different error codes before the month total
        // is scaled.
        if (Double.isNaN(v)) {
            throw new MinetraXQueryErrorException(InXQueryType, "FOCA0005", "Multiplication of a " + getXQueryTypeName() + " with NaN");
        }
        if (Double.isInfinite(v)) {
            throw new MinetraXQueryErrorException(InXQueryType, "FODT0002", "Multiplication of a " + getXQueryTypeName() + " with INF");
        }

        // calculate y month in months
        long ym = years * 12 + months;
        // Math.round rounds halves up, so 5 months times 0.5, which is 2.5, becomes 3 months. The
        // rounded total is then split with the same truncating division used by
        // normalizeYearMonth.
        ym = Math.round(ym * v);
        years = (int) (ym / 12);
        months = (int) (ym % 12);
    }

    @Override
    public int hashCode() {
        return 31 * months + years;
    }

    @Override
    public AbstractDuration normalize() {
        return normalizeYearMonth();
    }

    @Override
    public AbstractDuration negate() {
        return negateYearMonth();
    }

    @Override
    public AtomicValue2 copy() {
        return copyYearMonthDuration();
    }

    @Override
    public XQueryValue copyValue() {
        return copyYearMonthDuration();
    }
}
