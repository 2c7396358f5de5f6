package com.minetra.xquery.datetime;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.w3c.dom.TypeInfo;

/**
 * A value of the xs:date type.
 */
public class XQueryDateValue extends XQueryAbstractDateTimeValue {

	/**
	 * Constructs a date.
	 * 
	 * @param year The year of the date.
	 * @param month The month of the date.
	 * @param day The day of the date.
	 * @param timeZoneOffset The time zone offset in minutes. The time zone offset can be 0.
	 * @param timeZoneSpecified A flag that specifies whether a time zone offset is specified.
	 * @param timeZoneZ A flag that indicates whether a time zone offset was specified by a 'Z'.
	 * The time zone offset must be specified if {@code timeZoneSpecified} is true.
	 */
	public XQueryDateValue(final int year, final int month, final int day, final int timeZoneOffset,
			final boolean timeZoneSpecified, final boolean timeZoneZ) {
		// Year 0 is rejected here. The calendar constructor also passes through this check.
		super();
		if (year == 0) {
			throw new MinetraXQueryTypeException(null, "FORG0001", "Invalid year value: the year 0 is prohibited.");
		}
		this.year = year;
		this.month = month;
		this.day = day;
		this.timeZoneOffset = timeZoneOffset;
		this.timeZoneSpecified = timeZoneSpecified;
		this.timeZoneZ = timeZoneZ;
	}

	/**
	 * Constructs a date.
	 * 
	 * @param value A string representation of the date.
	 */
	public XQueryDateValue(final String value) {
		this(null, value, null);
	}

	/**
	 * Constructs a date.
	 * 
	 * @param typeInfo Schema type information.
	 * @param value A string representation of the date.
	 * @param info Information for debugging etc.
	 */
	public XQueryDateValue(final TypeInfo typeInfo, final String value, final ExprInfo info) {
		super(typeInfo);
		// 339 is the xs:date type code
		final DateParser dateParser = parse(339, value, info);
		// The parser returns the year as a magnitude with a separate sign flag.
		this.year = (dateParser.negate ? -1 : 1) * dateParser.year;
		this.month = dateParser.month;
		this.day = dateParser.day;
		this.timeZoneSpecified = dateParser.timeZoneSpecified;
		this.timeZoneOffset = dateParser.timeZoneOffset;
	}

	/**
	 * Constructs a date.
	 * 
	 * @param calendar The calendar.
	 */
	public XQueryDateValue(final GregorianCalendar calendar) {
		// Calendar.MONTH counts from 0, hence the +1. The zone and daylight offsets in
		// milliseconds are summed into minutes, and a zero sum is flagged as 'Z'.
		this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
				(calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 1000 / 60, true, calendar
						.get(Calendar.ZONE_OFFSET)
						+ calendar.get(Calendar.DST_OFFSET) == 0);
	}

	/**
	 * A date has no time of day, so the minute, second and nanosecond getters always report 0,
	 * whatever the fields hold.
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

	@Override
	public short getNodeType() {
		return MinetraXQueryValueIf.DATE;
	}

	@Override
	public short getBaseType() {
		return MinetraXQueryValueIf.DATE;
	}

	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder(30);
		// The fields are printed from an unnormalized copy, so the original zone stays in the
		// text.
		final XQueryDateValue d = copy();
		result.append(getYearString(d.getYear())).append('-').append(getString(d.getMonth())).append('-').append(
				getString(d.getDay()));
		if (timeZoneSpecified) {
			result.append(getTimeZone());
		}
		return result.toString();
	}

	@Override
	public String getIndexKey() {
		final XQueryDateValue d = copy();
		// The key comes from a normalized copy and leaves out the zone, so this value is left
		// unchanged.
		d.normalize();
		String result = "";

		result = result + getYearString(d.getYear()) + "-" + getString(d.getMonth()) + "-" + getString(d.getDay());

		return result;
	}

	@Override
	public XQueryDateTimeValue asDateTime() {
		// The time of day is set to midnight and the date's zone data is kept.
		return new XQueryDateTimeValue(year, month, day, 0, 0, 0, 0, timeZoneOffset, timeZoneSpecified, timeZoneZ);
	}

	@Override
	public XQueryDateValue asDate() {
		// This instance is returned, not a copy.
		return this;
	}

	@Override
	public XQueryGDayValue asGDay() {
		return new XQueryGDayValue(day, timeZoneOffset, timeZoneSpecified, timeZoneZ);
	}

	@Override
	public XQueryGMonthDayValue asGMonthDay() {
		return new XQueryGMonthDayValue(month, day, timeZoneOffset, timeZoneSpecified, timeZoneZ);
	}

	@Override
	public XQueryGMonthValue asGMonth() {
		return new XQueryGMonthValue(month, timeZoneOffset, timeZoneSpecified, timeZoneZ);
	}

	@Override
	public XQueryGYearMonthValue asGYearMonth() {
		return new XQueryGYearMonthValue(year, month, timeZoneOffset, timeZoneSpecified, timeZoneZ);
	}

	@Override
	public XQueryGYearValue asGYear() {
		return new XQueryGYearValue(year, timeZoneOffset, timeZoneSpecified, timeZoneZ);
	}

	@Override
	public XQueryValueIf plus(final XQueryStackTraceElement info, final XQueryValueIf v) {
		switch (v.getBaseType()) {
		case MinetraXQueryValueIf.YEAR_MONTH_DURATION: {
			// xs:yearMonthDuration
			final XQueryYearMonthDurationValue ymd = v.asYearMonthDuration();
			// Durations are added to a copy, so '+' leaves this date unchanged.
			return copy().addDuration(ymd);
		}
		case MinetraXQueryValueIf.DAY_TIME_DURATION: {
			// xs:dayTimeDuration
			final XQueryDayTimeDurationValue dtd = v.asDayTimeDuration();
			return copy().addDuration(dtd);
		}
		default:
			return super.plus(info, v);
		}
	}

	@Override
	public XQueryValueIf minus(final XQueryStackTraceElement info, final XQueryValueIf v) {
		switch (v.getBaseType()) {
		case MinetraXQueryValueIf.DATE: {
			// xs:date
			final long t1 = getTime();
			final XQueryAbstractDateTimeValue dt = v.asDate();
			final long t2 = dt.getTime();
			// The millisecond difference is cut to whole seconds, then any sign mismatch with the
			// nanosecond difference is resolved by borrowing one second.
			long resultSeconds = (t1 - t2) / 1000;
			int resultNanoSeconds = nanoSecond - dt.getNanoSecond();
			if (resultSeconds > 0 && resultNanoSeconds < 0) {
				resultSeconds--;
				resultNanoSeconds = 1000 * 1000 * 1000 + resultNanoSeconds;
			} else if (resultSeconds < 0 && resultNanoSeconds > 0) {
				resultSeconds++;
				resultNanoSeconds = resultNanoSeconds - 1000 * 1000 * 1000;
			}

			return XQueryDayTimeDurationValue.epoch(resultSeconds, resultNanoSeconds);
		}
		case MinetraXQueryValueIf.YEAR_MONTH_DURATION: {
			final XQueryYearMonthDurationValue ymd = v.asYearMonthDuration();
			// The argument is negated on a copy, because negate() changes its target in place.
			return copy().addDuration(ymd.copy().negate());
		}
		case MinetraXQueryValueIf.DAY_TIME_DURATION: {
			final XQueryDayTimeDurationValue dtd = v.asDayTimeDuration();
			return copy().addDuration(dtd.copy().negate());
		}
		default:
			return super.minus(info, v);
		}
	}

	@Override
	public XQueryDateValue copy() {
		return new XQueryDateValue(year, month, day, timeZoneOffset, timeZoneSpecified, timeZoneZ);
	}

	@Override
	public String getXQueryTypeName() {
		return "xs:date";
	}
}
