package com.minetra.xquery.datetime;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Calendar;

import org.w3c.dom.TypeInfo;

/**
 * A value of the xs:dateTime type.
 */
public class XQueryDateTimeValue extends XQueryAbstractDateTimeValue {

	/**
	 * Constructs a dateTime.
	 * 
	 * @param year The year of the date.
	 * @param month The month of the date.
	 * @param day The day of the date.
	 * @param hour The hour of the date.
	 * @param minute The minute of the date.
	 * @param second The second of the date.
	 * @param fraction The fraction of a second (in nanoseconds).
	 * @param timeZoneOffset The time zone offset in minutes. The time zone offset can be 0. 
	 * @param timeZoneSpecified A flag that specifies whether a time zone offset is specified.
	 * @param timeZoneZ A flag that indicates whether a time zone offset was specified by a 'Z'.
	 * The time zone offset must be specified if {@code timeZoneSpecified} is true.
	 */
	public XQueryDateTimeValue(final int year, final int month, final int day, final int hour, final int minute, final int second,
			final int fraction, final int timeZoneOffset, final boolean timeZoneSpecified, final boolean timeZoneZ) {
		// The year 0 is rejected here with FORG0001, before any field is set; all other fields are
		// stored as given, without range checks.
		super();
		if (year == 0) {
			throw new MinetraXQueryTypeException(null, "FORG0001", "Invalid year value: the year 0 is prohibited.");
		}
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.nanoSecond = fraction;
		this.timeZoneOffset = timeZoneOffset;
		this.timeZoneSpecified = timeZoneSpecified;
		this.timeZoneZ = timeZoneZ;
	}

	/**
	 * Constructs a dateTime.
	 * 
	 * @param calendar The calendar.
	 */
	public XQueryDateTimeValue(final Calendar calendar) {
		super();
		this.year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so January (0) becomes month 1.
		this.month = calendar.get(Calendar.MONTH) + 1;
		this.day = calendar.get(Calendar.DAY_OF_MONTH);
		this.hour = calendar.get(Calendar.HOUR_OF_DAY);
		this.minute = calendar.get(Calendar.MINUTE);
		this.second = calendar.get(Calendar.SECOND);
		// Milliseconds become nanoseconds, so 250 ms gives 250000000; the calendar has no finer
		// precision.
		this.nanoSecond = calendar.get(Calendar.MILLISECOND) * 1000 * 1000;
		this.timeZoneSpecified = true;
		final int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
		final int dstOffset = calendar.get(Calendar.DST_OFFSET);
		// The raw zone and daylight offsets are in milliseconds and are summed into minutes:
		// 3600000 + 3600000 gives 120.
		this.timeZoneOffset = (zoneOffset + dstOffset) / 1000 / 60;
		// A calendar always carries a zone, so the zone counts as specified, and a zero total
		// offset is written as 'Z'.
		this.timeZoneZ = timeZoneOffset == 0;
	}

	/**
	 * Constructs a dateTime.
	 * 
	 * @param value A string representation of the dateTime.
	 */
	public XQueryDateTimeValue(final String value) {
		this(null, value, null);
	}

	/**
	 * Constructs a dateTime.
	 * 
	 * @param typeInfo Schema type information.
	 * @param value A string representation of the value.
	 * @param info Debug info.
	 */
	public XQueryDateTimeValue(final TypeInfo typeInfo, final String value, final ExprInfo info) {
		super(typeInfo);
		// 337 is the xs:dateTime type code
		final DateParser dateParser = parse(337, value, info);
		// The parser keeps the year as a magnitude with a separate sign flag, so "-0044-..." gives
		// year -44.
		this.year = (dateParser.negate ? -1 : 1) * dateParser.year;
		this.month = dateParser.month;
		this.day = dateParser.day;
		this.hour = dateParser.hour;
		this.minute = dateParser.minute;
		this.second = dateParser.second;
		this.nanoSecond = dateParser.nanoSecond;
		this.timeZoneSpecified = dateParser.timeZoneSpecified;
		this.timeZoneOffset = dateParser.timeZoneOffset;
	}

	@Override
	public short getNodeType() {
		return MinetraXQueryValueIf.DATE_TIME;
	}

	@Override
	public short getBaseType() {
		return MinetraXQueryValueIf.DATE_TIME;
	}

	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder(30);
		// This works on a copy, and the fields are printed as stored, with no normalization, so
		// the original zone offset is kept in the text.
		final XQueryDateTimeValue dt = copy();
		final String f = getFracString(dt.getNanoSecond());

		result.append(getYearString(dt.getYear())).append('-').append(getString(dt.getMonth())).append('-')
				.append(getString(dt.getDay())).append('T').append(getString(dt.getHour())).append(':')
				.append(getString(dt.getMinute())).append(':').append(getString(dt.getSecond()));
		// The fraction is added only when the nanoseconds give a non-empty string, so whole
		// seconds never get a trailing '.'.
		if (!f.equals("")) {
			result.append('.').append(f);
		}
		if (timeZoneSpecified) {
			result.append(getTimeZone());
		}
		return result.toString();
	}

	@Override
	public String getIndexKey() {
		final StringBuilder result = new StringBuilder(30);
		// The key is built from a normalized copy, so this value is left unchanged. The zone is
		// not part of the key, so only values whose normalized fields match share a key.
		final XQueryDateTimeValue dt = copy();
		dt.normalize();
		final String f = getFracString(dt.getNanoSecond());

		result.append(getYearString(dt.getYear())).append('-').append(getString(dt.getMonth())).append('-')
				.append(getString(dt.getDay())).append('T').append(getString(dt.getHour())).append(':')
				.append(getString(dt.getMinute())).append(':').append(getString(dt.getSecond()));
		if (!f.equals("")) {
			result.append('.').append(f);
		}

		return result.toString();
	}

	@Override
	public XQueryDateTimeValue asDateTime() {
		// This instance is returned, not a copy; callers that change it must copy it first.
		return this;
	}

	@Override
	public XQueryDateValue asDate() {
		// Each projection keeps the fields as stored and carries the zone data over unchanged,
		// with no normalization.
		return new XQueryDateValue(year, month, day, timeZoneOffset, timeZoneSpecified, timeZoneZ);
	}

	@Override
	public XQueryTimeValue asTime() {
		return new XQueryTimeValue(hour, minute, second, nanoSecond, timeZoneOffset, timeZoneSpecified, timeZoneZ);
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
			// The addition works on a copy, so this value is never changed by '+'.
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
		case MinetraXQueryValueIf.DATE_TIME: {
			// xs:dateTime
			final long t1 = getTime();
			final XQueryAbstractDateTimeValue dt = v.asDateTime();
			final long t2 = dt.getTime();
			// getTime() is treated as milliseconds, and the integer division drops the sub-second
			// part. That part is rebuilt from the nanosecond fields, so both parts must end up
			// with the same sign.
			long resultSeconds = (t1 - t2) / 1000;
			int resultNanoSeconds = nanoSecond - dt.getNanoSecond();
			// Borrow so the seconds and nanoseconds agree in sign: 5 s and -200000000 ns become 4
			// s and 800000000 ns.
			if (resultSeconds > 0 && resultNanoSeconds < 0) {
				resultSeconds--;
				resultNanoSeconds = 1000 * 1000 * 1000 + resultNanoSeconds;
			} else if (resultSeconds < 0 && resultNanoSeconds > 0) {
				resultSeconds++;
				resultNanoSeconds -= 1000 * 1000 * 1000;
			}

			return XQueryDayTimeDurationValue.epoch(resultSeconds, resultNanoSeconds);
		}
		case MinetraXQueryValueIf.YEAR_MONTH_DURATION: {
			final XQueryYearMonthDurationValue ymd = v.asYearMonthDuration();
			// The duration is negated on a copy, because negate() changes its target in place.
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
	public XQueryDateTimeValue copy() {
		return new XQueryDateTimeValue(year, month, day, hour, minute, second, nanoSecond, timeZoneOffset, timeZoneSpecified,
				timeZoneZ);
	}

	@Override
	public String getXQueryTypeName() {
		return "xs:dateTime";
	}
}
