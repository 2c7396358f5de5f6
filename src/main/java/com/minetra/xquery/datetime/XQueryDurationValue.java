/*
 * Represents an xs:duration as two parts, a year-month duration and a day-time duration, and
 * forwards field access, sign and zero checks to whichever part owns each field. Both parts are
 * filled by the constructors and then changed in place by the setters, negate and normalize, so
 * their results are visible through this object and through asDuration. Comparison, printing and
 * hashing combine the two parts: year-month first, then day-time.
 */
package com.minetra.xquery.datetime;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import org.w3c.dom.TypeInfo;

public class XQueryDurationValue extends XQueryAbstractDurationValue {

    private final XQueryYearMonthDurationValue yearMonthDurationValue;

    private final XQueryDayTimeDurationValue dayTimeDurationValue;

    public XQueryDurationValue(String s)
    {
        this(null, s, null);
    }

    /**
     * Splits the fields between the two parts and stores them unchanged; no sign handling or
     * normalization happens here.
     */
    public XQueryDurationValue(int year, int month, int day, int hour, int minute, int second, int nanoSecond)
    {
        dayTimeDurationValue = new XQueryDayTimeDurationValue(day, hour, minute, second, nanoSecond);
        yearMonthDurationValue = new XQueryYearMonthDurationValue(year, month);
    }

    public XQueryDurationValue(TypeInfo schemaTypeInfo, String s, ExprInfo info)
    {
        super(schemaTypeInfo);
        DateParser dp = parse(s, info);
        // The parsed fields are magnitudes with a separate sign flag, so the flag is pushed into
        // every field; for example, a negated parse with year 1 and day 2 stores year -1 and day
        // -2.
        if(dp.negate) {
            dayTimeDurationValue = new XQueryDayTimeDurationValue(-dp.day, -dp.hour, -dp.minute, -dp.second,
                    -dp.nanoSecond);
            yearMonthDurationValue = new XQueryYearMonthDurationValue(-dp.year, -dp.month);
        }
        else {
            dayTimeDurationValue = new XQueryDayTimeDurationValue(dp.day, dp.hour, dp.minute, dp.second, dp.nanoSecond);
            yearMonthDurationValue = new XQueryYearMonthDurationValue(dp.year, dp.month);
        }
    }

    protected XQueryYearMonthDurationValue getYearMonthDurationValue()
    {
        return yearMonthDurationValue;
    }

    protected XQueryDayTimeDurationValue getDayTimeDurationValue()
    {
        return dayTimeDurationValue;
    }

    @Override
    public short getNodeType()
    {
        return MinetraXQueryValueIf.DURATION;
    }

    @Override
    public String getXQueryTypeName()
    {
        return "xs:duration";
    }

    public int getYear()
    {
        return yearMonthDurationValue.getYear();
    }

    public void setYear(int year)
    {
        yearMonthDurationValue.setYear(year);
    }

    public int getMonth()
    {
        return yearMonthDurationValue.getMonth();
    }

    public void setMonth(int month)
    {
        yearMonthDurationValue.setMonth(month);
    }

    public int getDay()
    {
        return dayTimeDurationValue.getDay();
    }

    public void setDay(int day)
    {
        dayTimeDurationValue.setDay(day);
    }

    public int getHour()
    {
        return dayTimeDurationValue.getHour();
    }

    public void setHour(int hour)
    {
        dayTimeDurationValue.setHour(hour);
    }

    public int getMinute()
    {
        return dayTimeDurationValue.getMinute();
    }

    public void setMinute(int minute)
    {
        dayTimeDurationValue.setMinute(minute);
    }

    public int getSecond()
    {
        return dayTimeDurationValue.getSecond();
    }

    public void setSecond(int second)
    {
        dayTimeDurationValue.setSecond(second);
    }

    public int getNanoSecond()
    {
        return dayTimeDurationValue.getNanoSecond();
    }

    public void setNanoSecond(int nanoSecond)
    {
        dayTimeDurationValue.setNanoSecond(nanoSecond);
    }

    @Override
    public boolean isNegative()
    {
        // A duration counts as negative when either part is negative, and as zero only when both
        // parts are zero.
        return yearMonthDurationValue.isNegative() || dayTimeDurationValue.isNegative();
    }

    @Override
    public boolean isZero()
    {
        return yearMonthDurationValue.isZero() && dayTimeDurationValue.isZero();
    }

    @Override
    public XQueryDayTimeDurationValue asDayTimeDuration()
    {
        // Builds a new day-time value from the current fields and drops the year and month, so
        // changing the result does not affect this object.
        return new XQueryDayTimeDurationValue(getDay(), getHour(), getMinute(), getSecond(), getNanoSecond());
    }

    @Override
    public XQueryDurationValue asDuration()
    {
        // Returns this same instance rather than a copy, so mutating the result also mutates this
        // duration.
        return this;
    }

    @Override
    public XQueryYearMonthDurationValue asYearMonthDuration()
    {
        return new XQueryYearMonthDurationValue(getYear(), getMonth()).normalize();
    }

    public int compare(XQueryDurationValue o)
    {
        // Normalizes copies so that neither stored year-month part changes. The day-time parts are
        // compared, without normalizing, only when the year-month parts tie.
        XQueryYearMonthDurationValue yearMonth1 = yearMonthDurationValue.copy().normalize();
        XQueryYearMonthDurationValue yearMonth2 = o.yearMonthDurationValue.copy().normalize();
        int result = yearMonth1.compare(yearMonth2);
        if(result == 0) return dayTimeDurationValue.compare(o.dayTimeDurationValue);
        return result;
    }

    @Override
    public XQueryDurationValue copy()
    {
        return new XQueryDurationValue(getYear(), getMonth(), getDay(), getHour(), getMinute(), getSecond(),
                getNanoSecond());
    }

    @Override
    public XQueryDurationValue negate()
    {
        // Mutates both parts in place and returns this; call copy() first if the original value is
        // still needed.
        yearMonthDurationValue.negate();
        dayTimeDurationValue.negate();
        return this;
    }

    @Override
    public XQueryDurationValue normalize()
    {
        dayTimeDurationValue.normalize();
        // Days beyond 30 are carried over into months
        int overflow = dayTimeDurationValue.getDay() / 30;
        if(overflow != 0) dayTimeDurationValue.setDay(dayTimeDurationValue.getDay() % 30);
        int month = yearMonthDurationValue.getMonth() + overflow;
        yearMonthDurationValue.setMonth(month);
        return this;
    }

    @Override
    public String asString()
    {
        // Normalizes each part of a copy on its own, without the day-to-month carry done by
        // normalize(), and leaves this value untouched.
        XQueryDurationValue copy = copy();
        copy.dayTimeDurationValue.normalize();
        copy.yearMonthDurationValue.normalize();
        return copy.toString();
    }

    @Override
    public String toString()
    {
        if(yearMonthDurationValue.isZero()) return dayTimeDurationValue.toString();
        StringBuilder result = new StringBuilder(30);
        result.append(yearMonthDurationValue.toString());
        if(!dayTimeDurationValue.isZero()) {
            // Drops the day-time string's leading character, or two characters when it is
            // negative, so the prefix already written by the year-month part is not repeated.
            result.append(dayTimeDurationValue.toString().substring(dayTimeDurationValue.isNegative() ? 2 : 1));
        }
        return result.toString();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = dayTimeDurationValue.hashCode();
        result = prime * result + yearMonthDurationValue.hashCode();
        return result;
    }
}
