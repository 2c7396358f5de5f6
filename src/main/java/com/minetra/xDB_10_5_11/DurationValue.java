package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import org.w3c.dom.TypeInfo;

/**
 * A wrapper class for xs:duration nodes that hold a duration value.
 */
@SuppressWarnings("serial")
public class DurationValue extends AbstractDuration {

    /**
     * Year-month duration part.
     */
    private final YearMonthDurationValue yearMonth;

    /**
     * Day-time duration part.
     */
    private final DayTimeDuration dayTime;

    /**
     * Creates a new duration value from a string.
     *
     * @param text String representation
     */
    public DurationValue(String text) {
        this(null, text, null);
    }

    /**
     * Creates a new duration value from separate field values.
     *
     * @param year        Year field of the duration
     * @param month       Month field of the duration
     * @param day         Day field of the duration
     * @param hour        Hour field of the duration
     * @param minute      Minute field of the duration
     * @param second      Second field of the duration
     * @param nanoSecond  Nanosecond field of the duration
     */
    public DurationValue(int year, int month, int day, int hour, int minute, int second, int nanoSecond) {
        // The day-time part is normalized by its own constructor. The year-month part is passed as
        // given.
        dayTime = new DayTimeDuration(day, hour, minute, second, nanoSecond);
        yearMonth = new YearMonthDurationValue(year, month);
    }

    /**
     * Creates a new duration value instance from a string representation.
     *
     * @param schemaTypeInfo Schema type information
     * @param text          String representation
     * @param info          location information of the data creation for error reporting (may be null)
     */
    public DurationValue(TypeInfo schemaTypeInfo, String text, ExprInfo info) {
        super(schemaTypeInfo);
        DateTimeParser parser = parseString(text, info);
        // The parser gives unsigned fields plus one flag, and the flag is applied to every field
        // of both parts.
        if (parser.negative) {
            dayTime = new DayTimeDuration(-parser.day, -parser.hour, -parser.minute, -parser.second, -parser.nanos);
            yearMonth = new YearMonthDurationValue(-parser.year, -parser.month);
        } else {
            dayTime = new DayTimeDuration(parser.day, parser.hour, parser.minute, parser.second, parser.nanos);
            yearMonth = new YearMonthDurationValue(parser.year, parser.month);
        }
    }

    /**
     * Returns the live part, not a copy. Changes made through it change this duration.
     */
    protected YearMonthDurationValue getYearMonth() {
        return yearMonth;
    }

    protected DayTimeDuration getDayTime() {
        return dayTime;
    }

    @Override
    public short getNodeType() {
        return MinetraXQueryValueIf.DURATION;
    }

    @Override
    public String getXQueryTypeName() {
        return "xs:duration";
    }

    /**
     * Gets the year field of the duration.
     *
     * @return Year
     */
    public int getYear() {
        return yearMonth.getYear();
    }

    /**
     * Sets the year field of the duration.
     *
     * @param year Year
     */
    public void setYear(int year) {
        yearMonth.setYear(year);
    }

    /**
     * Gets the month field of the duration.
     *
     * @return Month
     */
    public int getMonth() {
        return yearMonth.getMonth();
    }

    /**
     * Sets the month field of the duration.
     *
     * @param month Month
     */
    public void setMonth(int month) {
        yearMonth.setMonth(month);
    }

    /**
     * Gets the day field of the duration.
     *
     * @return Day
     */
    public int getDay() {
        return dayTime.getDay();
    }

    /**
     * Sets the day field of the duration.
     *
     * @param day Day
     */
    public void setDay(int day) {
        dayTime.setDay(day);
    }

    /**
     * Gets the hour field of the duration.
     *
     * @return Hour
     */
    public int getHour() {
        return dayTime.getHour();
    }

    /**
     * Sets the hour field of the duration.
     *
     * @param hour Hour
     */
    public void setHour(int hour) {
        dayTime.setHour(hour);
    }

    /**
     * Gets the minute field of the duration.
     *
     * @return Minute
     */
    public int getMinute() {
        return dayTime.getMinute();
    }

    /**
     * Sets the minute field of the duration.
     *
     * @param minute Minute
     */
    public void setMinute(int minute) {
        dayTime.setMinute(minute);
    }

    /**
     * Gets the second field of the duration.
     *
     * @return Second
     */
    public int getSecond() {
        return dayTime.getSecond();
    }

    /**
     * Sets the second field of the duration.
     *
     * @param second Second
     */
    public void setSecond(int second) {
        dayTime.setSecond(second);
    }

    public int getNanoSecond() {
        return dayTime.getNanoSecond();
    }

    public void setNanoSecond(int nanoSecond) {
        dayTime.setNanoSecond(nanoSecond);
    }

    /**
     * Checks if the duration should be considered a negative duration.
     *
     * @return true iff the duration is negative
     */
    @Override
    public boolean isNegative() {
        return yearMonth.isNegative() || dayTime.isNegative();
    }

    /**
     * Checks if the duration should be considered a zero duration.
     *
     * @return true iff the duration is zero
     */
    @Override
    public boolean isZero() {
        return yearMonth.isZero() && dayTime.isZero();
    }

    @Override
    public DayTimeDuration toDayTimeDuration() {
        // Keeps only days through nanoseconds; year and month are dropped.
        return new DayTimeDuration(getDay(), getHour(), getMinute(), getSecond(), getNanoSecond());
    }

    @Override
    public DurationValue toDurationValue() {
        return this;
    }

    @Override
    public YearMonthDurationValue toYearMonthDurationValue() {
        // Keeps only year and month, on a new normalized value.
        return new YearMonthDurationValue(getYear(), getMonth()).normalizeYearMonth();
    }

    /**
     * Compares this duration with another duration.
     *
     * @param other Duration to compare to
     * @return < 0 if <code>this</code> is smaller, > 0 if <code>this</code> is larger, 0 if both durations
     *         are equal.
     */
    public int compare(DurationValue other) {
        // Only copies are normalized, so this duration and the other keep their stored fields. The
        // day-time parts are compared as stored.
        YearMonthDurationValue yearMonth1 = this.yearMonth.copyYearMonthDuration().normalizeYearMonth();
        YearMonthDurationValue yearMonth2 = other.yearMonth.copyYearMonthDuration().normalizeYearMonth();
        int result = yearMonth1.compareTo(yearMonth2);
        if (result == 0) return dayTime.compareTo(other.dayTime);
        else return result;
    }

    public DurationValue copyDuration() {
        // Copies go through the field constructor, so schema type info is not carried over.
        return new DurationValue(getYear(), getMonth(), getDay(), getHour(), getMinute(), getSecond(), getNanoSecond());
    }

    public DurationValue negateInPlace() {
        yearMonth.negateYearMonth();
        dayTime.negateInPlace();
        return this;
    }

    /**
     * Days fold into months at 30 days per month. 65 days becomes 2 months and 5 days.
     */
    public DurationValue normalizeInPlace() {
        dayTime.normalizeFields();
        final int overflow = dayTime.getDay() / 30;
        if (overflow != 0)
            dayTime.setDay(dayTime.getDay() % 30);
        int month = yearMonth.getMonth() + overflow;
        yearMonth.setMonth(month);
        return this;
    }

    /**
     * Returns the XML Schema representation of a duration.
     *
     * @return Duration as string
     */
    @Override
    public String asString() {
        // Normalizes a copy before formatting. toString prints the fields as stored.
        DurationValue copy = copyDuration();
        copy.dayTime.normalizeFields();
        copy.yearMonth.normalizeYearMonth();
        return copy.toString();
    }

    @Override
    public String toString() {
        // With no year-month part, the day-time form is used as is. Otherwise the day-time string
        // is appended without its leading "P" or "-P": "P1Y2M" with "P3DT4H" gives "P1Y2M3DT4H".
        // The sign comes only from the year-month string.
        if (yearMonth.isZero()) return dayTime.toString();
        StringBuilder result = new StringBuilder(30);
        result.append(yearMonth.toString());
        if (!dayTime.isZero()) result.append(dayTime.toString().substring(dayTime.isNegative() ? 2 : 1));
        return result.toString();
    }

    @Override
    public int hashCode() {
        // Combines the hashes of both parts, so the same normalization caveat as for the parts
        // applies.
        int result = dayTime.hashCode();
        result = 31 * result + yearMonth.hashCode();
        return result;
    }

    @Override
    public AbstractDuration normalize() {
        return normalizeInPlace();
    }

    @Override
    public AbstractDuration negate() {
        return negateInPlace();
    }

    // helpers

    @Override
    public AtomicValue2 copy() {
        return copyDuration();
    }

    @Override
    public XQueryValue copyValue() {
        return copyDuration();
    }

}
