/*
 * Represents an xs:time value whose year, month and day always read as 0. It can be built from raw
 * fields, parsed text or a GregorianCalendar. It provides display and index-key strings,
 * conversion to a dateTime, and arithmetic with day-time durations and other times, deferring
 * every other operand type to the base class.
 */
package com.minetra.xquery.datetime;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import org.w3c.dom.TypeInfo;

public class XQueryTimeValue extends XQueryAbstractDateTimeValue {

    public XQueryTimeValue(int hour, int minute, int second, int nanoSecond, int timeZoneOffset,
            boolean timeZoneSpecified, boolean timeZoneZ)
    {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.nanoSecond = nanoSecond;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    public XQueryTimeValue(String s)
    {
        this(null, s, null);
    }

    public XQueryTimeValue(TypeInfo schemaTypeInfo, String s, ExprInfo info)
    {
        super(schemaTypeInfo);
        DateParser dp = parse(338, s, info);
        hour = dp.hour;
        minute = dp.minute;
        second = dp.second;
        nanoSecond = dp.nanoSecond;
        timeZoneSpecified = dp.timeZoneSpecified;
        timeZoneOffset = dp.timeZoneOffset;
    }

    public XQueryTimeValue(GregorianCalendar calendar)
    {
        // Converts the calendar's fields: milliseconds become nanoseconds by multiplying by one
        // million, and zone plus daylight offsets become minutes; for example, 3600000 ms plus 0
        // gives 60 minutes. The zone is flagged as Z when the total offset is 0.
        this(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar
                .get(Calendar.MILLISECOND)
                * 1000 * 1000, (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 1000 / 60,
                true, calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET) == 0);
    }

    @Override
    public int getDay()
    {
        return 0;
    }

    @Override
    public int getMonth()
    {
        return 0;
    }

    @Override
    public int getYear()
    {
        return 0;
    }

    @Override
    public short getNodeType()
    {
        return MinetraXQueryValueIf.TIME;
    }

    @Override
    public short getBaseType()
    {
        return MinetraXQueryValueIf.TIME;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(30);
        XQueryTimeValue t = this.copy();
        // Works on an unnormalized copy, so the text keeps the stored clock time. The fraction and
        // dot are left out when the fractional string is empty, and the zone is appended only when
        // one was specified.
        String f = getFracString(t.getNanoSecond());
        result.append(getString(t.getHour())).append(':').append(getString(t.getMinute())).append(':').append(
                getString(t.getSecond()));
        if(!f.equals("")) result.append('.').append(f);
        if(timeZoneSpecified) result.append(getTimeZone());
        return result.toString();
    }

    @Override
    public String getIndexKey()
    {
        StringBuilder result = new StringBuilder(30);
        XQueryTimeValue t = this.copy();
        // Unlike toString, the key is built from a normalized copy and never includes the time
        // zone.
        t.normalize();
        String f = getFracString(t.getNanoSecond());
        result.append(getString(t.getHour())).append(':').append(getString(t.getMinute())).append(':').append(
                getString(t.getSecond()));
        if(!f.equals("")) result.append('.').append(f);
        return result.toString();
    }

    @Override
    public XQueryDateTimeValue asDateTime()
    {
        // Uses the current date in UTC for the date fields; Calendar.MONTH is zero-based, hence
        // the +1.
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return new XQueryDateTimeValue(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH) + 1, gc.get(Calendar.DAY_OF_MONTH),
                hour, minute, second, nanoSecond, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public XQueryTimeValue asTime()
    {
        return this;
    }

    /**
     * +Time +DayTimeDuration *
     */
    @Override
    public XQueryValueIf plus(XQueryStackTraceElement info, XQueryValueIf v)
    {
        switch(v.getBaseType()) {
        case MinetraXQueryValueIf.DAY_TIME_DURATION:
            XQueryDayTimeDurationValue dtd = v.asDayTimeDuration();
            // Adds the duration to a copy, so this time value is left unchanged.
            return copy().addDuration(dtd);
        default:
            return super.plus(info, v);
        }
    }

    /**
     * -Time -Time *, -Time +DayTimeDuration *
     */
    @Override
    public XQueryValueIf minus(XQueryStackTraceElement info, XQueryValueIf v)
    {
        switch(v.getBaseType()) {
        case MinetraXQueryValueIf.TIME:
            // Whole seconds between both times, with the nanosecond part kept at the same sign
            long t1 = getTime();
            XQueryAbstractDateTimeValue dt = v.asTime();
            long t2 = dt.getTime();
            // Integer division truncates toward zero, and the adjustment below keeps the
            // nanoseconds at the same sign; for example, 5 s and -200000000 ns become 4 s and
            // 800000000 ns.
            long resultSeconds = (t1 - t2) / 1000;
            int resultNanoSeconds = nanoSecond - dt.getNanoSecond();
            if((resultSeconds > 0) && (resultNanoSeconds < 0)) {
                resultSeconds--;
                resultNanoSeconds = 1000000000 + resultNanoSeconds;
            }
            else if((resultSeconds < 0) && (resultNanoSeconds > 0)) {
                resultSeconds++;
                resultNanoSeconds -= 1000000000;
            }
            return XQueryDayTimeDurationValue.epoch(resultSeconds, resultNanoSeconds);
        case MinetraXQueryValueIf.DAY_TIME_DURATION:
            XQueryDayTimeDurationValue dtd = v.asDayTimeDuration();
            // Subtraction is done as addition of a negated copy, so neither the argument duration
            // nor this time is modified.
            return copy().addDuration(dtd.copy().negate());
        default:
            return super.minus(info, v);
        }
    }

    @Override
    public XQueryTimeValue copy()
    {
        return new XQueryTimeValue(hour, minute, second, nanoSecond, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public String getXQueryTypeName()
    {
        return "xs:time";
    }
}
