package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import org.w3c.dom.TypeInfo;

/**
 * Implements the xs:time data type.
 */
public class TimeValue extends AbstractDateTime {

    /**
     * Constructs a TimeValue with the specified data
     */
    public TimeValue(int hour, int minute, int second, int nanoSeconds, int timeZoneOffset, boolean hasTimeZone, boolean isZ) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.nanoSecond = nanoSeconds;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneSpecified = hasTimeZone;
        this.timeZoneZ = isZ;
    }

    /**
     * Constructs a TimeValue by parsing its string representation.
     *
     * @param dateTimeStr a string representation of the time to be constructed
     */
    public TimeValue(String dateTimeStr) {
        this(null, dateTimeStr, null);
    }

    public TimeValue(TypeInfo InXQueryType, String dateTimeStr, ExprInfo exprInfo) {
        super(InXQueryType);
        DateTimeParser p = parseValue(338, dateTimeStr, exprInfo);

        this.hour = p.hour;
        this.minute = p.minute;
        this.second = p.second;
        this.nanoSecond = p.nanos;

        timeZoneSpecified = p.hasTimeZone;
        timeZoneOffset = p.timeZoneMinutes;
    }

    /**
     * Creates a TimeValue from the supplied Calendar.
     * Only the time fields are used in the creation of this TimeValue.
     */
    public TimeValue(GregorianCalendar cal) {
        // Milliseconds become nanoseconds (250 ms gives 250,000,000 ns). The zone plus daylight
        // offset in milliseconds becomes minutes (3,600,000 + 3,600,000 gives 120). The zone
        // always counts as specified, and Z is set only when that total offset is zero.
        this(cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND) * 1000 * 1000,
                (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000 / 60, true, (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) == 0);
    }

    @Override
    public short getNodeType() {
        return MinetraXQueryValueIf.TIME;
    }

    @Override
    public short getDataModelType() {
        return MinetraXQueryValueIf.TIME;
    }

    @Override
    public String getXQueryTypeName() {
        return "xs:time";
    }

    /**
     * Returns a DateTime with day set to 1972-12-31,
     * and with all other fields equal to the fields in this TimeValue.
     */
    public DateTime toDateTime() {
        // The date is fixed, so the result depends only on this value's fields.
        return new DateTime(1972, 12, 31, hour, minute, second, nanoSecond, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    /**
     * String representation of the time as in xs:time format
     *
     * @return string representation of the time
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(30);
        TimeValue time = copyTime();
        String df = formatFraction(time.getNanoSecond());
        result.append(getString(time.getHour())).append(':').append(getString(time.getMinute())).append(':').append(getString(time.getSecond()));
        // An empty fraction means no fractional seconds, so the dot is left out as well.
        if (!df.equals("")) {
            result.append('.').append(df);
        }
        if (timeZoneSpecified)
            result.append(formatTimeZone());
        return result.toString();
    }

    @Override
    public String getIndexKey() {
        StringBuilder result = new StringBuilder(30);
        TimeValue time = copyTime();
        // Normalization works on a copy so this value is untouched; unlike toString, the key
        // carries no zone suffix.
        time.normalize();
        String df = formatFraction(time.getNanoSecond());
        result.append(getString(time.getHour())).append(':').append(getString(time.getMinute())).append(':').append(getString(time.getSecond()));
        if (!df.equals("")) {
            result.append('.').append(df);
        }
        return result.toString();
    }

    @Override
    public DateTime toDateTimeValue() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeZone(new SimpleTimeZone(0, "UTC"));
        // The date part is today's date in UTC from the system clock, so the result depends on the
        // day of the call. Calendar months are zero-based, hence the +1.
        return new DateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), hour, minute, second, nanoSecond, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public TimeValue toTimeValue() {
        return this;
    }

    /**
     * Adds a dayTimeDuration to this time.
     *
     * @param InXQueryType the InXQueryType
     * @param v            the other value to add
     * @return the resulting time
     */
    @Override
    public XQueryValue add(XQueryStackTraceElement InXQueryType, XQueryValue v) {
        switch (v.getDataModelType()) {
            case MinetraXQueryValueIf.DAY_TIME_DURATION: {
                DayTimeDuration duration = v.toDayTimeDuration();
                // addDuration runs on a copy, leaving this time unchanged.
                TimeValue result = copyTime();
                return result.addDayTimeDuration(duration);
            }
            default:
                return super.add(InXQueryType, v);
        }
    }

    /**
     * Subtracts another time or a dayTimeDuration from this time.
     *
     * @param InXQueryType the InXQueryType
     * @param v            the other value to subtract
     * @return the difference of this time and the other time (or duration)
     */
    @Override
    public XQueryValue subtract(XQueryStackTraceElement InXQueryType, XQueryValue v) {
        switch (v.getDataModelType()) {
            // handle 'time subtraction'
            case MinetraXQueryValueIf.TIME: {
                long ms1 = this.getTime();
                AbstractDateTime d2 = v.toTimeValue();
                long ms2 = d2.getTime();
                // Whole seconds come from the millisecond difference, truncated toward zero, while
                // the fraction comes from the nanosecond fields.
                long seconds = (ms1 - ms2) / 1000;
                int nanoSeconds = this.nanoSecond - d2.getNanoSecond();
                // Give the fraction the same sign as the seconds: 5 s and -300,000,000 ns becomes
                // 4 s and 700,000,000 ns; -5 s and 300,000,000 ns becomes -4 s and -700,000,000
                // ns.
                if (seconds > 0 && nanoSeconds < 0) {
                    seconds -= 1;
                    nanoSeconds = 1000000000 + nanoSeconds;
                } else if (seconds < 0 && nanoSeconds > 0) {
                    seconds += 1;
                    nanoSeconds = nanoSeconds - 1000000000;
                }
                return DayTimeDuration.fromSeconds(seconds, nanoSeconds);
            }
            // handle 'time - duration = time'
            case MinetraXQueryValueIf.DAY_TIME_DURATION: {
                DayTimeDuration duration = v.toDayTimeDuration();
                TimeValue result = copyTime();
                // The duration is copied before negation so the caller's operand keeps its sign.
                return result.addDayTimeDuration(duration.copyDayTimeDuration().negateInPlace());
            }
        }
        return super.subtract(InXQueryType, v);
    }

    /**
     * Returns a copy of this TimeValue
     *
     * @return a copy of this time
     */
    public TimeValue copyTime() {
        return new TimeValue(hour, minute, second, nanoSecond, timeZoneOffset, timeZoneSpecified, timeZoneZ);
    }

    @Override
    public int getYear() {
        return 0;
    }

    @Override
    public int getMonth() {
        return 0;
    }

    @Override
    public int getDay() {
        return 0;
    }

    @Override
    public AbstractDateTime copyAsDateTime() {
        return copyTime();
    }

    @Override
    public AtomicValue2 copy() {
        return copyTime();
    }

    @Override
    public XQueryValue copyValue() {
        return copyTime();
    }
}
