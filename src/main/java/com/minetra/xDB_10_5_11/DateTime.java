/*
 * Implements xs:dateTime on the shared AbstractDateTime fields. Values come from explicit fields,
 * a Calendar, or a string parsed by parseValue. toString prints the value with its zone, while
 * getIndexKey prints a normalized UTC copy without one. Conversions to the other date and time
 * types pass on the matching fields and the zone. Arithmetic with durations always runs on a copy,
 * so add and subtract leave this value unchanged.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.TypeInfo;

public class DateTime extends AbstractDateTime {

	public DateTime(int anYear, int aMonth, int aDay, int anHour, int aMinute,
			int aSecond, int aNanoSecond, int aTimeZoneOffset,
			boolean isTimeZoneSpecified, boolean hasTimeZoneZ) {
		
		// Only year 0 is rejected; the other fields are stored unchecked, and copyDateTime goes
		// through this constructor too.
		if(anYear==0) throw new MinetraXQueryTypeException(null, "FORG0001", "Invalid year value: the year 0 is prohibited.");
		year = anYear;
		month = aMonth;
		day = aDay;
		hour = anHour;
		minute = aMinute;
		second = aSecond;
		nanoSecond = aNanoSecond;
		timeZoneOffset = aTimeZoneOffset;
		timeZoneSpecified = isTimeZoneSpecified;
		timeZoneZ = hasTimeZoneZ;
	}

	public DateTime(java.util.Calendar c) {
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		second = c.get(Calendar.SECOND);
		// Calendar holds only milliseconds, so the nanoseconds are a multiple of 1,000,000.
		nanoSecond = c.get(Calendar.MILLISECOND) * 1000 * 1000;
		timeZoneSpecified = true;
		// Sums the zone and daylight offsets in milliseconds and turns them into minutes, so
		// 3,600,000 plus 3,600,000 gives 120.
		int zoneOffset = c.get(Calendar.ZONE_OFFSET);
		int dstOffset = c.get(Calendar.DST_OFFSET);
		timeZoneOffset = (zoneOffset + dstOffset) / 1000 / 60;
		timeZoneZ = timeZoneOffset == 0;
	}

	public DateTime(String s) {
		this(null, s, null);
	}

	public DateTime(TypeInfo schemaTypeInfo, String value, ExprInfo exprInfo) {
		super(schemaTypeInfo);
		DateTimeParser parser = parseValue(337, value, exprInfo);
		// The parser keeps the year unsigned with a separate sign flag; timeZoneZ needs no
		// assignment here because parseValue already set it.
		year = (parser.negative ? -1 : 1) * parser.year;
		month = parser.month;
		day = parser.day;
		hour = parser.hour;
		minute = parser.minute;
		second = parser.second;
		nanoSecond = parser.nanos;
		timeZoneSpecified = parser.hasTimeZone;
		timeZoneOffset = parser.timeZoneMinutes;
	}


	@Override
	public short getNodeType() {
		return MinetraXQueryValueIf.DATE_TIME;
	}

	@Override
	public short getDataModelType() {
		return MinetraXQueryValueIf.DATE_TIME;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(30);
		DateTime dt = copyDateTime();
		String f = formatFraction(dt.getNanoSecond());
		result.append(formatYear(dt.getYear())).append('-');
		result.append(getString(dt.getMonth())).append('-');
		result.append(getString(dt.getDay())).append('T');
		result.append(getString(dt.getHour())).append(':');
		result.append(getString(dt.getMinute())).append(':');
		result.append(getString(dt.getSecond()));
		if (!f.equals(""))
			result.append('.').append(f);
		if (timeZoneSpecified) {
			result.append(formatTimeZone());
		}
		return result.toString();
	}

	@Override
	public String getIndexKey() {
		StringBuilder result = new StringBuilder(30);
		DateTime dt = this.copyDateTime();
		// Normalizing shifts the copy to UTC and no zone is appended, so 10:00 at +01:00 and 09:00
		// at Z give the same key, as does 09:00 with no zone.
		dt.normalize();
		String f = formatFraction(dt.getNanoSecond());
		result.append(formatYear(dt.getYear())).append('-');
		result.append(getString(dt.getMonth())).append('-');
		result.append(getString(dt.getDay())).append('T');
		result.append(getString(dt.getHour())).append(':');
		result.append(getString(dt.getMinute())).append(':');
		result.append(getString(dt.getSecond()));
		if (!f.equals(""))
			result.append('.').append(f);
		return result.toString();
	}

	@Override
	public DateTime toDateTimeValue() {
		return this;
	}

	@Override
	public DateValue toDateValue() {
		return new DateValue(year, month, day, timeZoneOffset,
				timeZoneSpecified, timeZoneZ);
	}

	@Override
	public TimeValue toTimeValue() {
		return new TimeValue(hour, minute, second, nanoSecond,
				timeZoneOffset, timeZoneSpecified, timeZoneZ);
	}

	@Override
	public GDayValue toGDayValue() {
		return new GDayValue(day, timeZoneOffset, timeZoneSpecified,
				timeZoneZ);
	}

	@Override
	public GMonthDayValue toGMonthDayValue() {
		return new GMonthDayValue(month, day, timeZoneOffset, timeZoneSpecified,
				timeZoneZ);
	}

	@Override
	public GMonthValue toGMonthValue() {
		return new GMonthValue(month, timeZoneOffset, timeZoneSpecified,
				timeZoneZ);
	}

	@Override
	public GYearMonthValue toGYearMonthValue() {
		return new GYearMonthValue(year, month, timeZoneOffset, timeZoneSpecified,
				timeZoneZ);
	}

	@Override
	public GYearValue toGYearValue() {
		return new GYearValue(year,  timeZoneOffset, timeZoneSpecified,
				timeZoneZ);
	}

	@Override
	public XQueryValue add(XQueryStackTraceElement info, XQueryValue other) {
		switch (other.getDataModelType()) {
		case MinetraXQueryValueIf.DAY_TIME_DURATION: {
			DayTimeDuration dtd = other.toDayTimeDuration();
			// The duration is added to a copy, so this value is not changed.
			return copyDateTime().addDayTimeDuration(dtd);
		}
		case MinetraXQueryValueIf.YEAR_MONTH_DURATION: {
			YearMonthDurationValue ymd = other.toYearMonthDurationValue();
			return copyDateTime().addYearMonthDuration(ymd);
		}
		default:
			return super.add(info, other);
		}
	}

	
	@Override
	public XQueryValue subtract(XQueryStackTraceElement info, XQueryValue other) {
		switch (other.getDataModelType()) {
		case MinetraXQueryValueIf.DATE_TIME:
			// getTime reads a UTC copy, so this value is left as it is.
			long t1 = getTime();
			AbstractDateTime dt = other.toDateTimeValue();
			long t2 = dt.getTime();
			// Both instants are epoch milliseconds in UTC, and dividing by 1000 truncates toward
			// zero.
			long resultSeconds = (t1 - t2) / 1000;
			int resultNanoSeconds = nanoSecond - dt.getNanoSecond();
			// One second is borrowed so that the nanoseconds share the sign of the seconds, e.g. 2
			// seconds and -300 nanoseconds become 1 second and 999,999,700.
			if (resultSeconds > 0 && resultNanoSeconds < 0) {
				resultSeconds -= 1;
				resultNanoSeconds = 1000000000 + resultNanoSeconds;
			} else if (resultSeconds < 0 && resultNanoSeconds > 0) {
				resultSeconds += 1;
				resultNanoSeconds -= 1000000000;
			}
			return DayTimeDuration.fromSeconds(resultSeconds,
					resultNanoSeconds);
		// Subtracting a duration adds a negated copy of it, so the argument keeps its sign.
		case MinetraXQueryValueIf.DAY_TIME_DURATION: {
			DayTimeDuration dtd = other.toDayTimeDuration();
			return copyDateTime()
					.addDayTimeDuration(dtd.copyDayTimeDuration().negateInPlace());
		}
		case MinetraXQueryValueIf.YEAR_MONTH_DURATION: {
			YearMonthDurationValue ymd = other.toYearMonthDurationValue();
			return copyDateTime().addYearMonthDuration(ymd.copyYearMonthDuration().negateYearMonth());
		}
		default:
			return super.subtract(info, other);
		}
	}

	public DateTime copyDateTime() {
		return new DateTime(year, month, day, hour, minute,
				second, nanoSecond, timeZoneOffset, timeZoneSpecified, timeZoneZ);
	}

	@Override
	public String getXQueryTypeName() {
		return "xs:dateTime";
	}

	/**
	 * Parses with no schema type or expression info; without a zone in the string, getTime reads
	 * the fields as UTC.
	 */
	public static Date toJavaDate(String value) {
		return new Date(new DateTime(value).getTime());
	}

	@Override
	public AbstractDateTime copyAsDateTime() {
		return copyDateTime();
	}

	@Override
	public AtomicValue2 copy() {
		return copyDateTime();
	}

	@Override
	public XQueryValue copyValue() {
		return copyDateTime();
	}
}
