/*
 * Holds an XQuery day-time duration as five signed int fields (days, hours, minutes, seconds,
 * nanoseconds) and implements its arithmetic. Every constructor ends in normalizeFields, which
 * rebuilds all fields from the exact BigDecimal total given by totalSeconds, so the fields share
 * one sign and hours, minutes and seconds stay within their units. The add, subtract, multiply and
 * divide methods copy the operands first and then change the copy through plus, negateInPlace or
 * scaleBy, leaving both operands unchanged. The setters and negateInPlace change the receiver
 * directly and do not renormalize.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import java.math.BigDecimal;

import org.w3c.dom.TypeInfo;

/**
 * A wrapper class for xs:dayTimeDuration nodes that hold a day-time duration value.
 */
@SuppressWarnings("serial")
public class DayTimeDuration extends AbstractDuration {

    /**
     * Nanoseconds part.
     */
    private int nanoSeconds;

    /**
     * Seconds part.
     */
    private int seconds;

    /**
     * Minutes part.
     */
    private int minutes;

    /**
     * Hours part.
     */
    private int hours;

    /**
     * Days part.
     */
    private int days;

    /**
     * Creates a new day-time duration value from a string representation.
     *
     * @param text String representation
     */
    public DayTimeDuration(String text) {
        this(null, text, null);
    }

    /**
     * Creates a new day-time duration value from fields.
     *
     * @param day         Day field of the duration
     * @param hour        Hour field of the duration
     * @param minute      Minute field of the duration
     * @param second      Second field of the duration
     * @param nanoSecond  Nanosecond field of the duration
     */
    public DayTimeDuration(int day, int hour, int minute, int second, int nanoSecond) {
        nanoSeconds = nanoSecond;
        seconds = second;
        minutes = minute;
        hours = hour;
        days = day;
        // Normalizing here folds carries and mixed signs into one form: fields (1, -1, 0, 0, 0)
        // give a total of 82800 seconds, which becomes 0 days and 23 hours.
        normalizeFields();
    }

    /**
     * Creates a new day-time duration  from a string representation.
     *
     * @param schemaTypeInfo   Schema type information
     * @param text String representation
     * @param info             location information of the data creation for error reporting (may be null)
     */
    public DayTimeDuration(TypeInfo schemaTypeInfo, String text, ExprInfo info) {
        super(schemaTypeInfo);
        DateTimeParser parser = parseString(text, info);
        nanoSeconds = parser.nanos;
        seconds = parser.second;
        minutes = parser.minute;
        hours = parser.hour;
        days = parser.day;
        // The parser supplies magnitudes, so a leading minus is applied by negating every field
        // before normalizing.
        if (parser.negative) negateInPlace();
        normalizeFields();
    }

    /**
     * Creates a new day-time duration  from a number of seconds plus an adjustment of nanoseconds.
     *
     * @param second      Total number of seconds
     * @param nanoSecond  Additional number of nanoseconds
     */
    public static DayTimeDuration fromSeconds(long second, int nanoSecond) {
        // Java's / and % truncate toward zero, so a negative total gives all-negative fields:
        // -90061 gives day -1, then remainder -3661 gives hour -1, then -61 gives minute -1 and
        // second -1. The nanosecond adjustment is passed unchanged, and the constructor's
        // normalizeFields folds it in.
        final int day = (int) (second / 86400);
        second %= 86400;
        final int hour = (int) (second / 3600);
        second %= 3600;
        final int minute = (int) (second / 60);
        second = (int) (second % 60);
        return new DayTimeDuration(day, hour, minute, (int) second, nanoSecond);
    }

    @Override
    public short getNodeType() {
        return MinetraXQueryValueIf.DAY_TIME_DURATION;
    }

    @Override
    public String getXQueryTypeName() {
        return "xs:dayTimeDuration";
    }

    /**
     * Gets the day field of the duration.
     *
     * @return Day
     */
    public int getDay() {
        return days;
    }

    /**
     * Sets the day field of the duration.
     *
     * @param day Day
     */
    public void setDay(int day) {
        days = day;
    }

    /**
     * Gets the hour field of the duration.
     *
     * @return Hour
     */
    public int getHour() {
        return hours;
    }

    /**
     * Sets the hour field of the duration.
     *
     * @param hour Hour
     */
    public void setHour(int hour) {
        hours = hour;
    }

    /**
     * Gets the minute field of the duration.
     *
     * @return Minute
     */
    public int getMinute() {
        return minutes;
    }

    /**
     * Sets the minute field of the duration.
     *
     * @param minute Minute
     */
    public void setMinute(int minute) {
        minutes = minute;
    }

    /**
     * Gets the second field of the duration.
     *
     * @return Second
     */
    public int getSecond() {
        return seconds;
    }

    /**
     * Sets the second field of the duration.
     *
     * @param second Second
     */
    public void setSecond(int second) {
        seconds = second;
    }

    public int getNanoSecond() {
        return nanoSeconds;
    }

    public void setNanoSecond(int nanoSecond) {
        nanoSeconds = nanoSecond;
    }

    @Override
    public boolean isNegative() {
        // After normalizing, all fields share the total's sign, so any negative field means a
        // negative duration; setters can still leave mixed signs.
        return days < 0 || hours < 0 || minutes < 0 || seconds < 0 || nanoSeconds < 0;
    }

    @Override
    public boolean isZero() {
        return days == 0 && hours == 0 && minutes == 0 && seconds == 0 && nanoSeconds == 0;
    }

    @Override
    public DurationValue toDurationValue() {
        // The DurationValue constructor builds a new DayTimeDuration from these fields, so the
        // copy is normalized again, with zero years and months.
        return new DurationValue(0, 0, days, hours, minutes, seconds, nanoSeconds);
    }

    @Override
    public DayTimeDuration toDayTimeDuration() {
        return this;
    }

    @Override
    public YearMonthDurationValue toYearMonthDurationValue() {
        // DurationValue.toYearMonthDurationValue reads only years and months, which are both 0
        // here, so the result is always a zero year-month duration.
        return new DurationValue(0, 0, days, hours, minutes, seconds, nanoSeconds).toYearMonthDurationValue();
    }

    /**
     * Changes and returns this, so callers use a copy as the receiver. Adding field by field and
     * then normalizing handles carries: PT50M plus PT20M gives minutes 70, which becomes PT1H10M.
     */
    public DayTimeDuration plus(DayTimeDuration duration) {
        days += duration.days;
        hours += duration.hours;
        minutes += duration.minutes;
        seconds += duration.seconds;
        nanoSeconds += duration.nanoSeconds;
        normalizeFields();
        return this;
    }

    // arithmetic operations

    @Override
    public XQueryValue divide(XQueryStackTraceElement info, XQueryValue v) {
        switch (v.getDataModelType()) {
            case MinetraXQueryValueIf.FLOAT:
            case MinetraXQueryValueIf.DOUBLE:
            case MinetraXQueryValueIf.DECIMAL:
            case MinetraXQueryValueIf.INTEGER:
            case MinetraXQueryValueIf.UNTYPED_ATOMIC:
            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
                // A zero divisor is rejected before the reciprocal is taken. Otherwise 1.0/0 would
                // be infinite, and scaleBy would reject it with a multiplication message.
                if (v.toNumericValue().isZero())
                    throw new MinetraXQueryErrorException(info, "FODT0002", "Division by zero");
                double doubleValue = v.asDouble();
                if (Double.isNaN(doubleValue))
                    throw new MinetraXQueryErrorException(info, "FOCA0005", "Division of a " + getXQueryTypeName() + " by NaN");
                // Dividing by an infinite number gives a factor of 0.0, which scaleBy accepts,
                // producing a zero duration.
                return copyDayTimeDuration().scaleBy(info, 1.0 / doubleValue);
            case MinetraXQueryValueIf.DAY_TIME_DURATION:
                final DayTimeDuration dayTimeDuration = v.toDayTimeDuration();
                if (dayTimeDuration.isZero())
                    throw new MinetraXQueryErrorException(info, "FODT0002", "Division by zero");
                // The divisor is checked for zero first because BigDecimal.divide would throw on
                // it. The ratio is exact up to 100 decimal places, so PT1H divided by PT40M is
                // 3600/2400, which is 1.5.
                return new DecimalValue(totalSeconds().divide(v.toDayTimeDuration().totalSeconds(), 100, BigDecimal.ROUND_HALF_UP));
            default:
                return super.divide(info, v);
        }
    }

    @Override
    public XQueryValue add(XQueryStackTraceElement info, XQueryValue v) {
        switch (v.getDataModelType()) {
            case MinetraXQueryValueIf.DATE_TIME:
            case MinetraXQueryValueIf.TIME:
            case MinetraXQueryValueIf.DATE:
                // Date and time types implement adding a duration themselves, so the operands are
                // swapped; DateValue.add handles DAY_TIME_DURATION by adding to a copy of the
                // date.
                return v.add(info, this);
            case MinetraXQueryValueIf.DAY_TIME_DURATION:
                final DayTimeDuration dayTimeDuration = v.toDayTimeDuration();
                return copyDayTimeDuration().plus(dayTimeDuration);
            default:
                return super.add(info, v);
        }
    }

    @Override
    public XQueryValue subtract(XQueryStackTraceElement info, XQueryValue v) {
        switch (v.getDataModelType()) {
            case MinetraXQueryValueIf.DAY_TIME_DURATION:
                final DayTimeDuration dayTimeDuration = v.toDayTimeDuration();
                // The right operand is copied before it is negated, so v is left unchanged.
                return copyDayTimeDuration().plus(dayTimeDuration.copyDayTimeDuration().negateInPlace());
            default:
                return super.subtract(info, v);
        }
    }

    @Override
    public XQueryValue multiply(XQueryStackTraceElement info, XQueryValue v) {
        switch (v.getDataModelType()) {
            case MinetraXQueryValueIf.FLOAT:
            case MinetraXQueryValueIf.DOUBLE:
            case MinetraXQueryValueIf.DECIMAL:
            case MinetraXQueryValueIf.INTEGER:
            case MinetraXQueryValueIf.UNTYPED_ATOMIC:
            case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
                // The factor goes through a double, so precision is limited to that of a double;
                // scaleBy rejects NaN and infinite factors.
                return copyDayTimeDuration().scaleBy(info, v.asDouble());
            default:
                return super.multiply(info, v);
        }
    }

    // maintenance

    public DayTimeDuration negateInPlace() {
        // Flipping every sign keeps the shared-sign invariant, so no renormalization is needed;
        // callers that must keep the original copy it first.
        days = -days;
        hours = -hours;
        minutes = -minutes;
        seconds = -seconds;
        nanoSeconds = -nanoSeconds;
        return this;
    }

    public DayTimeDuration normalizeFields() {
        BigDecimal total = totalSeconds();
        // BigDecimal.divideAndRemainder truncates toward zero, so the remainder keeps the total's
        // sign. A total of -3661.5 gives days 0 and remainder -3661.5; intValue drops the
        // fraction, giving hours -1, minutes -1, seconds -1 and nanoseconds -500000000.
        BigDecimal[] divideAndRemainder = total.divideAndRemainder(BigDecimal.valueOf(24L * 60 * 60));
        days = divideAndRemainder[0].intValue();
        int remainder = divideAndRemainder[1].intValue();
        hours = remainder / 3600;
        remainder %= 3600;
        minutes = remainder / 60;
        remainder %= 60;
        seconds = remainder;
        // the fractional second keeps the sign of the total duration
        nanoSeconds = divideAndRemainder[1].remainder(BigDecimal.ONE).movePointRight(9).intValue();
        return this;
    }

    /**
     * Fields are compared from largest to smallest, so the order is correct only for normalized
     * values: unnormalized 0 days 25 hours would sort below 1 day.
     */
    public int compareTo(DayTimeDuration other) {
        if (days < other.days) return -1;
        else if (days > other.days) return 1;
        else if (hours < other.hours) return -1;
        else if (hours > other.hours) return 1;
        else if (minutes < other.minutes) return -1;
        else if (minutes > other.minutes) return 1;
        else if (seconds < other.seconds) return -1;
        else if (seconds > other.seconds) return 1;
        else if (nanoSeconds < other.nanoSeconds) return -1;
        else if (nanoSeconds > other.nanoSeconds) return 1;
        else return 0;
    }

    /**
     * The copy goes through the field constructor, so it comes back normalized even if this has
     * been changed by setters.
     */
    public DayTimeDuration copyDayTimeDuration() {
        return new DayTimeDuration(days, hours, minutes, seconds, nanoSeconds);
    }

    /**
     * Returns the XML Schema representation of a day-time duration.
     *
     * @return Duration as string
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(30);
        // The sign is written once and every field is printed as Math.abs, so all fields must
        // share one sign; DurationValue.toString relies on this when it drops the leading "P" or
        // "-P".
        if (isNegative()) result.append('-');
        result.append('P');
        // With no time part, only days are printed, or "PT0S" for a zero duration; days -1 with
        // hours -2 prints "-P1DT2H".
        if (hours == 0 && minutes == 0 && seconds == 0 && nanoSeconds == 0) {
            if (days != 0)
                result.append(Math.abs(days) + "D");
            else
                result.append("T0S");
            return result.toString();
        }
        result.append(days != 0 ? Math.abs(days) + "D" : "").append('T').append(hours != 0 ? Math.abs(hours) + "H" : "").append(minutes != 0 ? Math.abs(minutes) + "M" : "");
        if (seconds != 0)
            result.append(Math.abs(seconds));
        if (nanoSeconds != 0) {
            // A duration with nanoseconds but no whole seconds still needs a leading 0 before the
            // decimal point.
            if (seconds == 0) result.append(0);
            result.append('.');
            result.append(AbstractDateTime.formatFraction(Math.abs(nanoSeconds)));
        }
        if (seconds != 0 || nanoSeconds != 0)
            result.append('S');
        return result.toString();
    }

    // helpers

    protected BigDecimal totalSeconds() {
        // Folds days into hours, then minutes, then seconds exactly, and adds the nanoseconds as a
        // nine-place fraction: 1 day, 1 hour, 1 minute, 1 second and 500000000 ns give 90061.5.
        // Mixed signs are summed correctly.
        BigDecimal total = new BigDecimal(days);
        total = total.multiply(BigDecimal.valueOf(24L));
        total = total.add(BigDecimal.valueOf(hours));
        total = total.multiply(BigDecimal.valueOf(60L));
        total = total.add(BigDecimal.valueOf(minutes));
        total = total.multiply(BigDecimal.valueOf(60L));
        total = total.add(BigDecimal.valueOf(seconds));
        BigDecimal nanos = new BigDecimal(nanoSeconds);
        nanos = nanos.movePointLeft(9);
        total = total.add(nanos);
        return total;
    }

    private AbstractDuration scaleBy(XQueryStackTraceElement info, double factor) {
        if (Double.isNaN(factor))
            throw new MinetraXQueryErrorException(info, "FOCA0005", "Multiplication of a " + getXQueryTypeName() + " with NaN");
        if (Double.isInfinite(factor))
            throw new MinetraXQueryErrorException(info, "FODT0002", "Multiplication of a " + getXQueryTypeName() + " with INF");
        // Changes this, so callers pass a copy. Whole seconds are scaled as a double; the
        // fractional part rest and the scaled nanoseconds are rounded into nanoseconds. For
        // example, PT1M30S times 1.5 gives 135.0 seconds, which is 2 minutes and 15 seconds; PT1S
        // times 0.5 gives 0 seconds and 500000000 ns.
        double dSeconds = factor * (seconds + 60 * (minutes + 60 * (hours + 24 * (days))));
        final double rest = dSeconds - (int) dSeconds;
        long lSeconds = (long) dSeconds;
        days = (int) (lSeconds / 86400);
        lSeconds = lSeconds % 86400;
        hours = (int) (lSeconds / 3600);
        lSeconds = lSeconds % 3600;
        minutes = (int) (lSeconds / 60);
        lSeconds = lSeconds % 60;
        seconds = (int) lSeconds;
        final long lNanos = Math.round(factor * nanoSeconds + rest * 1000000000);
        int carry = (int) (lNanos / 1000000000);
        nanoSeconds = (int) (lNanos % 1000000000);
        // The rounded nanoseconds can carry whole seconds, so each carry is pushed upward to keep
        // seconds and minutes below 60 and hours below 24.
        seconds += carry;
        carry = seconds / 60;
        seconds -= carry * 60;
        minutes += carry;
        carry = minutes / 60;
        minutes -= carry * 60;
        hours += carry;
        carry = hours / 24;
        hours -= carry * 24;
        days += carry;
        return this;
    }

    @Override
    public int hashCode() {
        // Hashes the raw fields, so P1D and an unnormalized PT24H hash differently.
        int result = days;
        result = 31 * result + hours;
        result = 31 * result + minutes;
        result = 31 * result + nanoSeconds;
        result = 31 * result + seconds;
        return result;
    }

    @Override
    public AbstractDuration normalize() {
        // Normalizes the receiver itself rather than a copy.
        return normalizeFields();
    }

    @Override
    public AbstractDuration negate() {
        // Negates the receiver itself rather than a copy.
        return negateInPlace();
    }

    // helpers

    @Override
    public AtomicValue2 copy() {
        return copyDayTimeDuration();
    }

    @Override
    public XQueryValue copyValue() {
        return copyDayTimeDuration();
    }

}
