/*
 * Holds the shared state and arithmetic for XQuery date, time and partial-date values: calendar
 * fields plus a time-zone offset in minutes and two zone flags. Subtypes parse text through parse,
 * which runs the grammar rule for their base type and hands back the filled parser for them to
 * read fields from. Durations are added field by field from nanoseconds upward, carrying with
 * floor division so negative amounts borrow correctly, and then days are rolled across month and
 * year boundaries. normalize, compare and getTime all shift to UTC the same way. normalize and the
 * add and adjust methods change this object in place and return it, so callers that must keep the
 * original work on copy().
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

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import org.antlr.runtime.RecognitionException;
import org.w3c.dom.TypeInfo;

public abstract class XQueryAbstractDateTimeValue extends XQueryValue {
    protected int year;
    protected int month;
    protected int day;
    protected int hour;
    protected int minute;
    protected int second;
    /**
     * Fraction of the second in nanoseconds; the day-time addDuration keeps it in 0..999,999,999
     * by carrying whole seconds.
     */
    protected int nanoSecond;
    /**
     * Offset in minutes, with local time equal to UTC plus this offset; normalize splits it by 60
     * into hours and minutes and subtracts it.
     */
    protected int timeZoneOffset;
    /**
     * When false there is no zone: getTimeZone prints nothing and normalize applies no shift.
     */
    protected boolean timeZoneSpecified;
    /**
     * Makes getTimeZone print Z; parse, setTimeZoneOffset, normalize and adjustToTimezone set it
     * exactly when the offset becomes zero.
     */
    protected boolean timeZoneZ;

    public XQueryAbstractDateTimeValue(TypeInfo schemaTypeInfo) {
        super(schemaTypeInfo);
    }

    public XQueryAbstractDateTimeValue() {
    }

    @Override
    public abstract XQueryAbstractDateTimeValue copy();

    /**
     * Trims the input, then runs the grammar rule picked by subtype. The parser is returned so the
     * caller can read the parsed parts. Blank input and grammar errors both raise FORG0001. Also
     * sets timeZoneZ, true only for a specified zero offset, since every string constructor takes
     * its time zone from the returned parser.
     */
    final DateParser parse(int subtype, String s, ExprInfo info) {
        final String trimmed = s.trim();
        if (trimmed.length() == 0) {
            throw new MinetraXQueryTypeException(info, "FORG0001", "Error in " + this.getXQueryTypeName() + " - the empty string is not a valid value for this data type");
        }

        // The parser is built on the trimmed text, so leading or trailing whitespace never reaches
        // the grammar.
        DateParser dp = DateParser.getDateParser(info, trimmed, this.getXQueryTypeName());
        try {
            // subtype is the base type code of the date/time type being parsed
            switch (subtype) {
            case MinetraXQueryValueIf.DATE_TIME:
                dp.dateTime();
                break;
            case MinetraXQueryValueIf.DATE:
                dp.date();
                break;
            case MinetraXQueryValueIf.G_DAY:
                dp.gDay();
                break;
            case MinetraXQueryValueIf.G_MONTH:
                dp.gMonth();
                break;
            case MinetraXQueryValueIf.G_MONTH_DAY:
                dp.gMonthDay();
                break;
            case MinetraXQueryValueIf.G_YEAR:
                dp.gYear();
                break;
            case MinetraXQueryValueIf.G_YEAR_MONTH:
                dp.gYearMonth();
                break;
            case MinetraXQueryValueIf.TIME:
                dp.time();
                break;
            default:
                // A subtype code with no grammar rule is a programming error rather than bad
                // input, so it is an internal exception instead of FORG0001.
                throw new MinetraXQueryInternalException("Unexpected subtype in date time parsing: " + subtype);
            }
        } catch (RecognitionException e) {
            throw new MinetraXQueryTypeException((ExprInfo)null, "FORG0001", "Error in " + this.getXQueryTypeName() + ": " + dp.getErrorMessage(e, DateParser.tokenNames));
        }

        // The Z flag needs a zone to have been parsed, so an unzoned value keeps it false.
        timeZoneZ = dp.timeZoneSpecified && dp.timeZoneOffset == 0;
        return dp;
    }

    public int getYear() {
        return this.year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return this.month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return this.day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return this.hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return this.minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return this.second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getNanoSecond() { return nanoSecond; }

    public void setNanoSecond(int nanoSecond) {
        this.nanoSecond = nanoSecond;
    }

    public int getTimeZoneOffset() {
        return this.timeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        // Only the Z flag follows the new offset; timeZoneSpecified is left as it was and must be
        // set separately.
        this.setTimeZoneZ(timeZoneOffset == 0);
        this.timeZoneOffset = timeZoneOffset;
    }

    public boolean getTimeZoneSpecified() {
        return this.timeZoneSpecified;
    }

    public void setTimeZoneSpecified(boolean timeZoneSpecified) {
        this.timeZoneSpecified = timeZoneSpecified;
    }

    public boolean getTimeZoneZ() {
        return this.timeZoneZ;
    }

    public void setTimeZoneZ(boolean timeZoneZ) {
        this.timeZoneZ = timeZoneZ;
    }

    /**
     * The lexical form is the key, with no UTC shift, so two values share a key only when they
     * print alike.
     */
    public String getIndexKey() {
        return toString();
    }

    /**
     * Moves the value to UTC in place. For example, 05:10 at offset +90 gives hour 1 and minute 30
     * with mult -1. The minute becomes 10-30=-20, which is carry -1 and minute 40. The hour
     * becomes 5-1-1=3, so the result is 03:40Z.
     */
    public XQueryAbstractDateTimeValue normalize() {
        int timeZoneHour = 0, timeZoneMinute = 0, mult = 0;
        if(timeZoneSpecified) {
            timeZoneHour = Math.abs(this.timeZoneOffset) / 60;
            timeZoneMinute = Math.abs(this.timeZoneOffset) % 60;
            mult = this.timeZoneOffset > 0 ? -1 : 1;
            this.timeZoneOffset = 0;
            this.timeZoneZ = true;
        }
        // Without a zone, mult stays 0, so the steps below only fold minute and hour back into
        // range.
        int tmp = this.minute + mult * timeZoneMinute;
        // fQuotient floors, so -20 minutes gives carry -1 and the mod below yields 40.
        int carry = fQuotient(tmp, 60);
        this.minute = mod(tmp, 60, carry);
        tmp = this.hour + mult * timeZoneHour + carry;
        carry = fQuotient(tmp, 24);
        this.hour = mod(tmp, 24, carry);
        // Time-only and partial values have a zero year, month or day, so the day carry from
        // crossing midnight is dropped for them.
        if(this.year == 0 || this.month == 0 || this.day == 0) {
            return this;
        }
        this.day += carry;
        // Each pass fixes one month. A day below 1 borrows the previous month's length, and a day
        // above the current month's length has that length taken off. Month and year then move one
        // step, so day 32 in January becomes February 1.
        while (true) {
            tmp = DateParser.daysInMonth(this.year, this.month);
            if (this.day < 1) {
                this.day += DateParser.daysInMonth(this.year, this.month-1);
                carry = -1;
            } else if (this.day > tmp) {
                this.day = this.day - tmp;
                carry = 1;
            } else {
                break;
            }
            tmp = this.month + carry;
            // modulo wraps 13 to 1 and 0 to 12, and fQuotient gives the matching year step of +1
            // or -1.
            this.month = modulo(tmp, 1, 13);
            this.year += fQuotient(tmp, 1, 13);
        }
        return this;
    }

    /**
     * tzOffsetN is in minutes. Java's truncating division keeps both parts the same sign, so -90
     * becomes -1 hour and -30 minutes.
     */
    public XQueryAbstractDateTimeValue adjustToTimezone(int tzOffsetN) {
        XQueryDayTimeDurationValue tzOffset = new XQueryDayTimeDurationValue(0, tzOffsetN / 60, tzOffsetN % 60, 0, 0);
        return adjustToTimezone(tzOffset);
    }

    /**
     * Shifts the clock by the difference between the new and current offsets, so the instant stays
     * the same. For example, 10:00 at +01:00 moved to +02:00 gains 60 minutes and becomes
     * 11:00+02:00. Only the hour and minute of tzNew are read.
     */
    public XQueryAbstractDateTimeValue adjustToTimezone(XQueryDayTimeDurationValue tzNew) {
        int newOffset = tzNew.getHour()*60 + tzNew.getMinute();
        int diffOffset = newOffset - this.timeZoneOffset;
        this.addDuration(new XQueryDayTimeDurationValue(0, diffOffset / 60, diffOffset % 60, 0, 0));
        this.timeZoneOffset = newOffset;
        this.timeZoneSpecified = true;
        this.timeZoneZ = (this.timeZoneOffset == 0);
        return this;
    }

    /**
     * Months are added first and carry whole years. The day is then clamped down to the new
     * month's length, so January 31 plus one month gives the last day of February.
     */
    public XQueryAbstractDateTimeValue addDuration(XQueryYearMonthDurationValue d) {
        int tmp = this.month + d.getMonth();
        this.month = modulo(tmp, 1, 13);
        int carry = fQuotient(tmp, 1, 13);
        // Year zero is skipped. Going from a positive year to zero or below takes one extra step
        // back, and going from a negative year to zero or above takes one step forward, so year 1
        // minus one year gives -1.
        if(this.year + d.getYear() + carry <= 0 && this.year > 0) {
            this.year = this.year + d.getYear() + carry - 1;
        } else if(this.year + d.getYear() + carry >= 0 && this.year < 0) {
            this.year = this.year + d.getYear() + carry + 1;
        }
        else this.year = this.year + d.getYear() + carry;
        int maxNumberOfDaysInMonth = DateParser.daysInMonth(this.year, this.month);
        if(this.day > maxNumberOfDaysInMonth) this.day = maxNumberOfDaysInMonth;
        return this;
    }

    /**
     * Carries from nanoseconds through seconds, minutes and hours into days. For example, 23:30
     * plus 45 minutes gives minute 75, which is carry 1 and minute 15. The hour becomes 24, which
     * is carry 1 and hour 0, and the day advances by one.
     */
    public XQueryAbstractDateTimeValue addDuration(XQueryDayTimeDurationValue d) {
        int tmp = this.nanoSecond + d.getNanoSecond();
        int carry = fQuotient(tmp, 1000000000);
        this.nanoSecond = mod(tmp, 1000000000, carry);
        tmp = this.second + d.getSecond() + carry;
        carry = fQuotient(tmp, 60);
        this.second = mod(tmp, 60, carry);
        tmp = this.minute + d.getMinute() + carry;
        carry = fQuotient(tmp, 60);
        this.minute = mod(tmp, 60, carry);
        tmp = this.hour + d.getHour() + carry;
        carry = fQuotient(tmp, 24);
        // 339 is the base type code of xs:date, which keeps its hour
        if(this.getBaseType() != MinetraXQueryValueIf.DATE) this.hour = mod(tmp, 24, carry);
        // The hour carry reaches the day even when the hour itself is kept, so 24 hours of
        // duration still move a date forward one day.
        this.day = this.day + d.getDay() + carry;
        // Rolls months the same way as normalize but applies the year-zero skip from the
        // year-month addition.
        while (true) {
            tmp = DateParser.daysInMonth(this.year, this.month);
            if (this.day < 1) {
                this.day += DateParser.daysInMonth(this.year, this.month-1);
                carry = -1;
            } else if (this.day > tmp) {
                this.day = this.day-tmp;
                carry = 1;
            } else {
                break;
            }
            tmp = this.month + carry;
            this.month = modulo(tmp, 1, 13);
            tmp = fQuotient(tmp, 1, 13);
            if(this.year + tmp <= 0 && this.year > 0) {
                this.year = this.year + tmp - 1;
            } else if(this.year + tmp >= 0 && this.year < 0) {
                this.year = this.year + tmp + 1;
            }
            else this.year = this.year + tmp;
        }
        return this;
    }

    /**
     * The year-month part goes first, so month-end clamping happens before days are added: January
     * 31 plus one month and one day in a common year gives February 28, then March 1.
     */
    public XQueryAbstractDateTimeValue addDuration(XQueryDurationValue d) {
        this.addDuration(d.getYearMonthDurationValue());
        this.addDuration(d.getDayTimeDurationValue());
        return this;
    }

    /**
     * Normalizes a copy, so the value itself is not changed. The result is in milliseconds;
     * nanoSecond is dropped.
     */
    public long getTime() {
        XQueryAbstractDateTimeValue dt = this.copy().normalize();
        // The calendar starts at the current moment, but every field from year to millisecond is
        // overwritten, and the UTC zone matches the normalized fields.
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeZone(new SimpleTimeZone(0, "UTC"));
        gc.set(GregorianCalendar.YEAR, dt.getYear());
        // Calendar months are zero-based, so one is subtracted.
        gc.set(java.util.GregorianCalendar.MONTH, dt.getMonth()-1);
        gc.set(java.util.GregorianCalendar.DAY_OF_MONTH, dt.getDay());
        gc.set(java.util.GregorianCalendar.HOUR_OF_DAY, dt.getHour());
        gc.set(java.util.GregorianCalendar.MINUTE, dt.getMinute());
        gc.set(java.util.GregorianCalendar.SECOND, dt.getSecond());
        gc.set(java.util.GregorianCalendar.MILLISECOND, 0);
        return gc.getTime().getTime();
    }

    @Override
    public boolean isComparableTo(ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType, short otherType) {
        // Only values of the same base type can be ordered against each other.
        return otherType == getBaseType();
    }

    @Override
    public int compare(XQueryValueIf other, StringCollator coll) {
        short type = other.getBaseType();
        if (type == getBaseType()) {
            final XQueryAbstractDateTimeValue dt = other.asAbstractDateValue();
            return compare(dt);
        }
        // Values of another base type go to the superclass comparison.
        return super.compare(other, coll);
    }

    /**
     * Shifts to UTC only when the two offsets differ, and only the side whose offset is nonzero,
     * working on copies. Fields are then compared from year down to nanosecond. For example,
     * 10:00+01:00 against 09:30Z becomes 09:00 against 09:30, which gives -1.
     */
    int compare(final XQueryAbstractDateTimeValue dt) {
        XQueryAbstractDateTimeValue v1 = this;
        XQueryAbstractDateTimeValue v2 = dt;
        if (this.timeZoneOffset != dt.getTimeZoneOffset()) {
            if (this.timeZoneOffset != 0) {
                v1 = this.copy().normalize();
            }
            if (dt.getTimeZoneOffset() != 0) {
                v2 = dt.copy().normalize();
            }
        }
        if (v1.getYear() < v2.getYear())
            return -1;
        if (v1.getYear() > v2.getYear())
            return 1;
        if (v1.getMonth() < v2.getMonth())
            return -1;
        if (v1.getMonth() > v2.getMonth())
            return 1;
        if (v1.getDay() < v2.getDay())
            return -1;
        if (v1.getDay() > v2.getDay())
            return 1;
        if (v1.getHour() < v2.getHour())
            return -1;
        if (v1.getHour() > v2.getHour())
            return 1;
        if (v1.getMinute() < v2.getMinute())
            return -1;
        if (v1.getMinute() > v2.getMinute())
            return 1;
        if (v1.getSecond() < v2.getSecond())
            return -1;
        if (v1.getSecond() > v2.getSecond())
            return 1;
        if (v1.getNanoSecond() < v2.getNanoSecond())
            return -1;
        if (v1.getNanoSecond() > v2.getNanoSecond())
            return 1;
        return 0;
    }

    /**
     * Gives the mod function used when adding durations to dateTimes.
     */
    private static int mod(int a, int b, int c) {
        // With c = fQuotient(a, b) the result lies in 0..b-1 even for negative a: mod(-1, 60, -1)
        // is 59.
        return a - c*b;
    }

    /**
     * Gives the fQuotient(a, b) function used when adding durations to dateTimes.
     */
    private static int fQuotient(int a, int b) {
        // Floors instead of truncating: -1/60 gives -1, not 0.
        return (int)Math.floor((double)a / b);
    }

    /**
     * Modulo within the range [low, high). Works in conjunction with the
     * fQuotient(int, int, int) function.
     */
    private static int modulo(int temp, int low, int high) {
        // Shifts into a zero-based range before taking the remainder: modulo(13, 1, 13) is 1 and
        // modulo(0, 1, 13) is 12.
        int a = temp - low;
        int b = high - low;
        return mod(a, b, fQuotient(a, b)) + low;
    }

    /**
     * Quotient within the range [low, high).
     */
    private static int fQuotient(int temp, int low, int high) {
        return fQuotient(temp - low, high - low);
    }

    String getYearString(int value) {
        // Pads to four digits before adding the sign: -5 gives -0005, and 12345 stays as it is.
        String result = Math.abs(value) + "";
        while (result.length() < 4)
            result = "0" + result;
        if (value < 0)
            result = "-" + result;
        return result;
    }

    static String getFracString(int value) {
        if (value == 0)
            return "";
        // Writes nine digits, then strips trailing zeros: 500000000 gives 5 and 1234 gives
        // 000001234.
        String result = value + "";
        while (result.length() < 9)
            result = "0" + result;
        while (result.charAt(result.length() - 1) == '0')
            result = result.substring(0, result.length() - 1);
        return result;
    }

    static String getString(int value) {
        // Pads single digits with a leading zero: 5 gives 05.
        if (value >= 10)
            return value + "";
        return "0" + value;
    }

    public String getTimeZone() {
        // With no zone the result is empty, and a zero offset gives Z. Any other offset gives a
        // sign plus hh:mm, so -330 gives -05:30.
        if (!this.timeZoneSpecified)
            return "";
        if (this.timeZoneZ || this.timeZoneOffset == 0)
            return "Z";
        final int hourOffset = Math.abs(this.timeZoneOffset) / 60;
        final int minuteOffset = Math.abs(this.timeZoneOffset) % 60;
        return (this.timeZoneOffset < 0 ? "-" : "+") + getString(hourOffset) + ":" + getString(minuteOffset);
    }

    @Override
    public boolean isDate() {
        return true;
    }

    @Override
    public XQueryAbstractDateTimeValue asAbstractDateValue() {
        return this;
    }

    @Override
    public Calendar asCalendar() {
        // Built in the default zone with a zero-based month. When a zone is set, the zone offset
        // is then forced to the stored one in milliseconds, with no daylight shift.
        final GregorianCalendar calendar = new GregorianCalendar(this.year, this.month - 1, this.day, this.hour, this.minute, this.second);
        // Nanoseconds are rounded to the nearest millisecond: 1,500,000 gives 2.
        calendar.set(GregorianCalendar.MILLISECOND, (int)Math.round(((double)this.nanoSecond) / 1000 / 1000));
        if (timeZoneSpecified) {
            calendar.set(GregorianCalendar.DST_OFFSET, 0);
            calendar.set(GregorianCalendar.ZONE_OFFSET, this.timeZoneOffset * 60 * 1000);
        }
        return calendar;
    }

    @Override
    public double asDouble() {
        // No date or time value converts to a number, so this always throws.
        throw new MinetraXQueryTypeException("Atomic value \"" + this.toString() + "\" ("
                + getXQueryTypeName() + ")" + " can not be represented as a double");
    }

    void print(XQueryAbstractDateTimeValue dt) {
        // Prints one field per line to standard output; the zone fields are not printed.
        System.out.println("Y " + dt.getYear());
        System.out.println("M " + dt.getMonth());
        System.out.println("D " + dt.getDay());
        System.out.println("H " + dt.getHour());
        System.out.println("m " + dt.getMinute());
        System.out.println("s " + dt.getSecond());
        System.out.println("n " + dt.getNanoSecond());
    }

    @Override
    public int hashCode() {
        // Every stored field feeds the hash, zone flags included; the booleans use the 1231/1237
        // values that Boolean.hashCode uses.
        final int prime = 31;
        int result = day;
        result = prime * result + hour;
        result = prime * result + minute;
        result = prime * result + month;
        result = prime * result + nanoSecond;
        result = prime * result + second;
        result = prime * result + timeZoneOffset;
        result = prime * result + (timeZoneSpecified ? 1231 : 1237);
        result = prime * result + (timeZoneZ ? 1231 : 1237);
        result = prime * result + year;
        return result;
    }
}
