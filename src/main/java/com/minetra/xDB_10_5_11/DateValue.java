package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.w3c.dom.TypeInfo;

/**
 * A wrapper class for xs:date nodes that hold a date value.
 */
@SuppressWarnings("serial")
public class DateValue extends AbstractDateTime {

    /**
     * Creates a new date from year, month, day and time zone information.
     * Seconds and milliseconds will be set to 0.
     *
     * @param year              Year, may not be 0
     * @param month             Month (valid values: 1 through 12)
     * @param day               Day (valid values: 1 through the maximum number of days in a certain month)
     * @param timeZoneOffset    Time zone in minutes
     * @param timeZoneSpecified True when the time zone has been set
     * @param timeZoneZ         True when the time zone has been set to Z (Zulu, UTC)
     */
    public DateValue(int year, int month, int day, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ) {
        // Year 0 is the only value rejected here, with FORG0001. Month and day are stored as
        // given, with no range check.
        if (year == 0)
            throw new MinetraXQueryTypeException(null, "FORG0001", "Invalid year value: the year 0 is prohibited.");
        this.year = year;
        this.month = month;
        this.day = day;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    /**
     * Creates a new date from a string representation.
     * Seconds and milliseconds will be set to 0.
     *
     * @param text String representation, must be in ISO8601 format (YYYY-MM-DD)
     */
    public DateValue(String text) {
        this(null, text, null);
    }

    /**
     * Creates a new date from a string representation.
     * Seconds and milliseconds will be set to 0.
     *
     * @param schemaTypeInfo Schema type information
     * @param text           String representation, must be in ISO8601 format (YYYY-MM-DD)
     * @param info           location information of the data creation for error reporting (may be null)
     */
    public DateValue(TypeInfo schemaTypeInfo, String text, ExprInfo info) {
        super(schemaTypeInfo);
        // The type code passed to the parser is the same one getNodeType returns for this class.
        DateTimeParser parser = parseValue(339, text, info);
        // The parser keeps the magnitude and the sign apart. A negative flag with year 44 becomes
        // year -44.
        year = (parser.negative ? -1 : 1) * parser.year;
        month = parser.month;
        day = parser.day;
        timeZoneSpecified = parser.hasTimeZone;
        timeZoneOffset = parser.timeZoneMinutes;
    }

    /**
     * Creates a new date from a GregorianCalendar instance.
     *
     * @param calendar Calendar to use for initialization
     */
    public DateValue(GregorianCalendar calendar) {
        // Calendar months are 0-based, hence the +1. The offset is zone plus DST in milliseconds,
        // turned into minutes: 3,600,000 + 3,600,000 ms gives 120. Z is set only when that
        // combined offset is exactly 0.
        this(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 1000 / 60,
                true,
                (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) == 0
        );
    }

    /**
     * A date has no time of day, so minute, second and nanosecond always read as 0.
     */
    @Override
    public int getMinute() {
        return 0;
    }

    @Override
    public int getSecond() {
        return 0;
    }

    @Override
    public int getNanoSecond() {
        return 0;
    }

    /**
     * getNodeType and getDataModelType both return 339. The switch in subtract matches another
     * date on this same value.
     */
    @Override
    public short getNodeType() {
        return MinetraXQueryValueIf.DATE;
    }

    @Override
    public short getDataModelType() {
        return MinetraXQueryValueIf.DATE;
    }

    /**
     * Returns the string representation of a date in the format YYYY-MM-DD.
     *
     * @return Date as string
     */
    @Override
    public String toString() {
        // The time zone suffix is appended only when one was given. Without it the output is plain
        // YYYY-MM-DD.
        final StringBuilder result = new StringBuilder(30);
        final DateValue date = copyDate();
        result.append(formatYear(date.getYear())).append('-').append(getString(date.getMonth())).append('-').append(getString(date.getDay()));
        if (timeZoneSpecified) result.append(formatTimeZone());
        return result.toString();
    }

    /**
     * Returns the index key for this date, normalized, in the format YYYY-MM-DD.
     *
     * @return Index key
     */
    @Override
    public String getIndexKey() {
        // normalize() runs on a copy, so building a key leaves this value's fields and time zone
        // unchanged. The key itself carries no time zone suffix.
        final DateValue date = copyDate();
        date.normalize();
        String result = "";
        result += formatYear(date.getYear()) + "-" + getString(date.getMonth()) + "-" + getString(date.getDay());
        return result;
    }

    @Override
    public DateTime toDateTimeValue() {
        // All time fields are zero, and the time zone information is carried over unchanged.
        return new DateTime(year, month, day, 0, 0, 0, 0, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public DateValue toDateValue() {
        // Returns this instance, not a copy. A caller that mutates the result mutates this date.
        return this;
    }

    @Override
    public GDayValue toGDayValue() {
        // Each g-type conversion keeps only its own fields plus the same time zone information.
        return new GDayValue(day, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public GMonthDayValue toGMonthDayValue() {
        return new GMonthDayValue(month, day, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public GMonthValue toGMonthValue() {
        return new GMonthValue(month, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public GYearMonthValue toGYearMonthValue() {
        return new GYearMonthValue(year, month, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public GYearValue toGYearValue() {
        return new GYearValue(year, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    /**
     * Both duration branches work on a copy, so this date is never changed by addition.
     */
    @Override
    public XQueryValue add(XQueryStackTraceElement info, XQueryValue v) {
        switch (v.getDataModelType()) {
            case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
                final YearMonthDurationValue yearMonthDuration = v.toYearMonthDurationValue();
                return copyDate().addYearMonthDuration(yearMonthDuration);
            case MinetraXQueryValueIf.DAY_TIME_DURATION:
                final DayTimeDuration dayTimeDuration = v.toDayTimeDuration();
                return copyDate().addDayTimeDuration(dayTimeDuration);
            default:
                return super.add(info, v);
        }
    }

    @Override
    public XQueryValue subtract(XQueryStackTraceElement info, XQueryValue v) {
        switch (v.getDataModelType()) {
            case MinetraXQueryValueIf.DATE:
                long thisTime = getTime();
                AbstractDateTime other = v.toDateValue();
                long otherTime = other.getTime();
                long resultSeconds = (thisTime - otherTime) / 1000;
                int resultNanoSeconds = nanoSecond - other.getNanoSecond();
                // Borrows so that seconds and nanoseconds share one sign. 5 s with -200,000,000 ns
                // becomes 4 s with 800,000,000 ns, and the mirror case goes the other way.
                if (resultSeconds > 0 && resultNanoSeconds < 0) {
                    --resultSeconds;
                    resultNanoSeconds = 1000000000 + resultNanoSeconds;
                } else if (resultSeconds < 0 && resultNanoSeconds > 0) {
                    ++resultSeconds;
                    resultNanoSeconds = -1000000000 + resultNanoSeconds;
                }
                return DayTimeDuration.fromSeconds(resultSeconds, resultNanoSeconds);
            case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
                YearMonthDurationValue yearMonthDuration = v.toYearMonthDurationValue();
                // Subtraction is addition of a negated copy. The negation acts in place, so
                // copying keeps the operand v unchanged.
                return copyDate().addYearMonthDuration(yearMonthDuration.copyYearMonthDuration().negateYearMonth());
            case MinetraXQueryValueIf.DAY_TIME_DURATION:
                DayTimeDuration dayTimeDuration = v.toDayTimeDuration();
                return copyDate().addDayTimeDuration(dayTimeDuration.copyDayTimeDuration().negateInPlace());
            default:
                return super.subtract(info, v);
        }
    }

    // helpers

    public DateValue copyDate() {
        // The copy is built with the field constructor, so no schema type info is passed on. The
        // copy, copyValue and copyAsDateTime methods all return this.
        return new DateValue(year, month, day, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public String getXQueryTypeName() {
        return "xs:date";
    }

    @Override
    public AbstractDateTime copyAsDateTime() {
        return copyDate();
    }

    @Override
    public AtomicValue2 copy() {
        return copyDate();
    }

    @Override
    public XQueryValue copyValue() {
        return copyDate();
    }

}
