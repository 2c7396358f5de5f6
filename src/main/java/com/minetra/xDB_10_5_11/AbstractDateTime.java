/*
 * Holds the calendar fields shared by the XQuery date and time value types and implements their
 * arithmetic, time zone handling, ordering and text form. Strings reach the fields through
 * parseValue, which picks a DateTimeParser rule by subtype. normalize, convertToTimeZone and the
 * add methods change the fields in place and return this, so callers that must keep the original
 * work on a copy from copyAsDateTime. Carries between fields use floor-division helpers, so a
 * negative intermediate value borrows from the next larger field. Comparison and getTime both read
 * normalized copies when a time zone shifts the fields.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import org.antlr.runtime.RecognitionException;
import org.w3c.dom.TypeInfo;

public abstract class AbstractDateTime extends com.minetra.xDB_10_5_11.AtomicValue2 {
	public AbstractDateTime() {
	}

	public AbstractDateTime(TypeInfo schemaTypeInfo) {
		super(schemaTypeInfo);
	}

	/**
	 * Fields are stored as given. The year can be negative, and the add methods step over year
	 * zero; normalize skips its day and month carries when year, month or day is zero.
	 */
	protected int year;
	protected int month;
	protected int day;
	protected int hour;
	protected int minute;
	protected int second;
	protected int nanoSecond;
	/**
	 * Offset in minutes, with positive meaning ahead of UTC, since normalize subtracts it;
	 * formatTimeZone prints it as +hh:mm or -hh:mm.
	 */
	protected int timeZoneOffset;
	protected boolean timeZoneSpecified;
	protected boolean timeZoneZ;

	/**
	 * @return the year
	 */
	public int getYear() {
		return year;
	}

	/**
	 * @param aYear
	 *            the year to set
	 */
	public void setYear(int aYear) {
		year = aYear;
	}

	/**
	 * @return the month
	 */
	public int getMonth() {
		return month;
	}

	/**
	 * @param aMonth
	 *            the month to set
	 */
	public void setMonth(int aMonth) {
		month = aMonth;
	}

	/**
	 * @return the day
	 */
	public int getDay() {
		return day;
	}

	/**
	 * @param aDay
	 *            the day to set
	 */
	public void setDay(int aDay) {
		day = aDay;
	}

	/**
	 * @return the hour
	 */
	public int getHour() {
		return hour;
	}

	/**
	 * @param aHour
	 *            the hour to set
	 */
	public void setHour(int aHour) {
		hour = aHour;
	}

	/**
	 * @return the minute
	 */
	public int getMinute() {
		return minute;
	}

	/**
	 * @param aMinute
	 *            the minute to set
	 */
	public void setMinute(int aMinute) {
		minute = aMinute;
	}

	/**
	 * @return the second
	 */
	public int getSecond() {
		return second;
	}

	/**
	 * @param aSecond
	 *            the second to set
	 */
	public void setSecond(int aSecond) {
		second = aSecond;
	}

	/**
	 * @return the nanoSecond
	 */
	public int getNanoSecond() {
		return nanoSecond;
	}

	/**
	 * @param aNanoSecond
	 *            the nanoSecond to set
	 */
	public void setNanoSecond(int aNanoSecond) {
		nanoSecond = aNanoSecond;
	}

	/**
	 * @return timezone in minutes
	 */
	public int getTimeZoneOffset() {
		return timeZoneOffset;
	}

	/**
	 * @param aTimeZoneOffset
	 *            the timezone offset in minutes
	 */
	public void setTimeZoneOffset(int aTimeZoneOffset) {
		// timeZoneZ follows the new offset, so 0 makes a specified zone print as "Z";
		// timeZoneSpecified is left unchanged.
		setTimeZoneZ(aTimeZoneOffset == 0);
		timeZoneOffset = aTimeZoneOffset;
	}

	/**
	 * @return the isTimeZoneSpecified
	 */
	public boolean isTimeZoneSpecified() {
		return timeZoneSpecified;
	}

	/**
	 * @param anIsTimeZoneSpecified
	 *            the isTimeZoneSpecified to set
	 */
	public void setTimeZoneSpecified(boolean anIsTimeZoneSpecified) {
		timeZoneSpecified = anIsTimeZoneSpecified;
	}

	/**
	 * @return the hasTimeZoneZ
	 */
	public boolean isTimeZoneZ() {
		return timeZoneZ;
	}

	/**
	 * @param aHasTimeZoneZ
	 *            the hasTimeZoneZ to set
	 */
	public void setTimeZoneZ(boolean aHasTimeZoneZ) {
		timeZoneZ = aHasTimeZoneZ;
	}

	/**
	 * Uses the text form, so equal instants with different offsets give different keys here;
	 * DateTime overrides this with a normalized form.
	 */
	public String getIndexKey() {
		return toString();
	}

	/**
	 * Parses a string value. Also sets timeZoneZ, true only for a specified zero offset, since
	 * every string constructor takes its time zone from the returned parser.
	 * 
	 * @param subType
	 *            the subtype
	 * @param value
	 *            the string to parse
	 */
	final DateTimeParser parseValue(int subType, java.lang.String value,
			ExprInfo exprInfo) {
		// Trimming comes before the empty check, so a string of blanks also fails with FORG0001.
		value = value.trim();
		if (value.length() == 0)
			throw new MinetraXQueryTypeException(exprInfo, "FORG0001", "Error in "
					+ getXQueryTypeName()
					+ " - the empty string is not a valid value for "
					+ "this data type");
		DateTimeParser parser = DateTimeParser
				.create(exprInfo, value, getXQueryTypeName());
		try {
			// The subtype picks the grammar rule; an unknown subtype is an internal error, not a
			// type error.
			switch (subType) {
			case MinetraXQueryValueIf.DATE_TIME:
				parser.parseDateTime();
				break;
			case MinetraXQueryValueIf.TIME:
				parser.parseTime();
				break;
			case MinetraXQueryValueIf.DATE:
				parser.parseDate();
				break;
			case MinetraXQueryValueIf.G_YEAR_MONTH:
				parser.parseGYearMonth();
				break;
			case MinetraXQueryValueIf.G_YEAR:
				parser.parseGYear();
				break;
			case MinetraXQueryValueIf.G_MONTH_DAY:
				parser.parseGMonthDay();
				break;
			case MinetraXQueryValueIf.G_DAY:
				parser.parseGDay();
				break;
			case MinetraXQueryValueIf.G_MONTH:
				parser.parseGMonth();
				break;
			default:
				throw new MinetraXQueryInternalException(
						"Unexpected subtype in date time parsing: " + subType);
			}
		} catch (RecognitionException e) {
			// Parser syntax errors become FORG0001 with the parser's own message; exprInfo is not
			// passed on here.
			throw new MinetraXQueryTypeException(null, "FORG0001", "Error in "
					+ getXQueryTypeName()
					+ ": "
					+ parser.getErrorMessage(e, DateTimeParser.tokenNames));
		}
		timeZoneZ = parser.hasTimeZone && parser.timeZoneMinutes == 0;
		return parser;
	}

	/**
	 * Shifts the fields to UTC by subtracting the offset, then clears the offset and marks the
	 * zone as "Z"; without a specified zone sgn stays 0 and only the carry passes run. For example
	 * 00:45 on day 1 of month 3 at +90 minutes gives tzHr 1, tzMn 30 and sgn -1. Minute 45 - 30 =
	 * 15 with no carry. Hour 0 - 1 = -1 becomes 23 with carry -1. Day 1 drops to 0, which the loop
	 * below turns into daysInMonth(year, 2) in month 2.
	 */
	public AbstractDateTime normalize() {
		int tzHr = 0, tzMn = 0, sgn = 0;
		if (timeZoneSpecified) {
			tzHr = java.lang.Math.abs(timeZoneOffset) / 60;
			tzMn = java.lang.Math.abs(timeZoneOffset) % 60;
			sgn = timeZoneOffset > 0 ? -1 : 1;
			timeZoneOffset = 0;
			timeZoneZ = true;
		}
		int carry, temp;
		temp = minute + sgn * tzMn;
		carry = fQuotient(temp, 60);
		minute = mod(temp, 60, carry);
		temp = hour + sgn * tzHr + carry;
		carry = fQuotient(temp, 24);
		hour = mod(temp, 24, carry);
		// The original day decides whether there is a day at all, so a stored day 0 stays 0 and
		// the hour carry is dropped.
		int initialDay = day;
		if (day != 0)
			day = day + carry;
		// Without a year, month and day there is no calendar to roll over, so the month and year
		// carries stop here.
		if (year == 0 || month == 0 || initialDay == 0)
			return this;
		// Each pass moves the day by one whole month until it fits. Below 1 it borrows the length
		// of the previous month; above the month length it subtracts that length. Month and year
		// are then carried.
		while (true) {
			temp = DateTimeParser.daysInMonth(year, month);
			if (day < 1) {
				day = day + DateTimeParser.daysInMonth(year, month - 1);
				carry = -1;
			} else if (day > temp) {
				day = day - temp;
				carry = 1;
			} else
				break;
			// Bounds 1 and 13 keep month in 1..12 and carry into the year: month 13 becomes 1 with
			// year + 1, and month 0 becomes 12 with year - 1.
			temp = month + carry;
			month = modulo(temp, 1, 13);
			year = year + fQuotient(temp, 1, 13);
		}
		return this;
	}

	/**
	 * Truncating division keeps the sign on both parts, so -330 becomes -5 hours and -30 minutes.
	 */
	public AbstractDateTime convertToTimeZoneMinutes(int tzOffsetN) {
		DayTimeDuration tzOffset = new DayTimeDuration(0, tzOffsetN / 60,
				tzOffsetN % 60, 0, 0);
		return convertToTimeZone(tzOffset);
	}

	/**
	 * Moves the wall-clock fields by the difference between the new and the current offset, so the
	 * instant stays the same. For example 10:00 at +60 going to +120 adds 60 minutes and gives
	 * 11:00 at +120. An unspecified zone counts as its stored offset here, and afterwards the zone
	 * is specified.
	 */
	public AbstractDateTime convertToTimeZone(DayTimeDuration tzNew) {
		// Only the hours and minutes of the duration are read; any day or second part is ignored.
		int newOffset = tzNew.getHour() * 60 + tzNew.getMinute();
		int diffOffset = newOffset - timeZoneOffset;
		DayTimeDuration tzDiff = new DayTimeDuration(0, diffOffset / 60,
				diffOffset % 60, 0, 0);
		addDayTimeDuration(tzDiff);
		timeZoneOffset = newOffset;
		timeZoneSpecified = true;
		timeZoneZ = timeZoneOffset == 0;
		return this;
	}

	/**
	 * Adds months first and carries whole years, then adds years while stepping over year zero,
	 * and finally clamps the day to the new month's length.
	 */
	public AbstractDateTime addYearMonthDuration(
			YearMonthDurationValue duration) {
		int carry;

		int temp = this.month + duration.getMonth();
		this.month = modulo(temp, 1, 13);
		carry = fQuotient(temp, 1, 13);

		// A positive year that would land on 0 or below goes one further down, and a negative year
		// that would reach 0 or above goes one further up. For example year 1 plus -1 year gives
		// -1, and year -1 plus 1 year gives 1.
		if (year + duration.getYear() + carry <= 0 && year > 0)
			this.year = year + duration.getYear() + carry - 1;
		else if (year + duration.getYear() + carry >= 0 && year < 0)
			this.year = year + duration.getYear() + carry + 1;
		else
			this.year = year + duration.getYear() + carry;

		// Uses the already updated year and month, so day 31 of month 1 plus one month ends on the
		// last day of month 2 instead of rolling on.
		int maxNumberOfDaysInMonth = DateTimeParser.daysInMonth(year, month);

		if (day > maxNumberOfDaysInMonth)
			day = maxNumberOfDaysInMonth;

		return this;
	}

	/**
	 * Adds from nanoseconds upward, each field passing its floored carry to the next, then adds
	 * days and rolls them over months with the same loop as normalize. For example second 59 plus
	 * 2 seconds gives temp 61, which yields second 1 and carry 1 into the minutes.
	 */
	public AbstractDateTime addDayTimeDuration(
			DayTimeDuration duration) {
		int carry, temp;

		temp = this.nanoSecond + duration.getNanoSecond();
		carry = fQuotient(temp, 1000000000);
		this.nanoSecond = mod(temp, 1000000000, carry);

		temp = this.second + duration.getSecond() + carry;
		carry = fQuotient(temp, 60);
		this.second = mod(temp, 60, carry);

		temp = minute + duration.getMinute() + carry;
		carry = fQuotient(temp, 60);
		this.minute = mod(temp, 60, carry);

		temp = hour + duration.getHour() + carry;
		carry = fQuotient(temp, 24);

		// values of data model type 339 keep their hour; the carry still goes to the day
		if (getDataModelType() != MinetraXQueryValueIf.DATE) {
			this.hour = mod(temp, 24, carry);
		}

		// The day is added even when the stored day is zero, unlike in normalize.
		this.day = day + duration.getDay() + carry;

		while (true) {
			temp = DateTimeParser.daysInMonth(year, month);
			if (day < 1) {
				day = day + DateTimeParser.daysInMonth(year, month - 1);
				carry = -1;
			} else if (day > temp) {
				day = day - temp;
				carry = 1;
			} else
				break;
			temp = month + carry;
			month = modulo(temp, 1, 13);
			temp = fQuotient(temp, 1, 13);
			// Same year-zero rule as in addYearMonthDuration, applied to each month carry.
			if (year + temp <= 0 && year > 0)
				this.year = year + temp - 1;
			else if (year + temp >= 0 && year < 0)
				this.year = year + temp + 1;
			else
				this.year = year + temp;
		}
		return this;
	}

	/**
	 * The year-month part goes first, so its day clamping happens before days are added; the other
	 * order could give a different day.
	 */
	public AbstractDateTime addDuration(
	DurationValue duration) {
		addYearMonthDuration(duration.getYearMonth());
		addDayTimeDuration(duration.getDayTime());

		return this;
	}
	
	public long getTime() {
		// A copy is converted to UTC, so this value itself is not changed. Without a
		// time zone the fields are read as UTC.
		AbstractDateTime dt = copyAsDateTime().normalize();
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeZone(new SimpleTimeZone(0, "UTC"));
		gc.set(Calendar.YEAR, dt.getYear());
		gc.set(Calendar.MONTH, dt.getMonth() - 1);
		gc.set(Calendar.DAY_OF_MONTH, dt.getDay());
		gc.set(Calendar.HOUR_OF_DAY, dt.getHour());
		gc.set(Calendar.MINUTE, dt.getMinute());
		gc.set(Calendar.SECOND, dt.getSecond());
		// Nanoseconds are cut down to whole milliseconds, so 1,999,999 counts as 1 millisecond.
		gc.set(Calendar.MILLISECOND, dt.getNanoSecond() / 1000000);
		return gc.getTime().getTime();
	}

	@Override
	public boolean supportsComparison(
			ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType,
			short otherType) {
		return (otherType == getDataModelType());
	}

	@Override
	public int compareValues(XQueryValue other, Collation coll) {
		short type = other.getDataModelType();
		// Only values of the same data model type use the field comparison; others go to the
		// superclass.
		if (type == getDataModelType()) {
			AbstractDateTime dt = other.toAbstractDateTime();
			return compareDateTime(dt);
		} else
			return super.compareValues(other, coll);
	}

	int compareDateTime(AbstractDateTime dt) {
		// fields are compared from year down to nanoseconds, after normalizing differing time zones

		AbstractDateTime v1 = this;
		AbstractDateTime v2 = dt;

		// With equal offsets the fields are compared as stored. When the offsets differ, each side
		// with a nonzero offset is compared through a normalized copy, so neither argument
		// changes.
		if (this.timeZoneOffset != dt.getTimeZoneOffset()) {
			if (this.timeZoneOffset != 0)
				v1 = copyAsDateTime().normalize();
			if (dt.getTimeZoneOffset() != 0)
				v2 = dt.copyAsDateTime().normalize();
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

	// static functions
	private static int mod(int a, int n, int q) {
		// Remainder for a given quotient; with q from fQuotient the result lies in 0..n-1 for
		// positive n, e.g. mod(-1, 24, -1) is 23.
		return a - q * n;
	}

	private static int fQuotient(int a, int n) {
		// Floor division through double, so -1 / 60 gives -1 where integer division would give 0.
		return (int) Math.floor((double) a / n);
	}

	private static int modulo(int temp, int low, int high) {
		// Wraps temp into low..high-1: modulo(13, 1, 13) is 1 and modulo(0, 1, 13) is 12.
		return mod(temp - low, high - low, fQuotient(temp - low, high - low))
				+ low;
	}

	/**
	 * Carry that matches modulo: fQuotient(13, 1, 13) is 1 and fQuotient(0, 1, 13) is -1.
	 */
	private static int fQuotient(int temp, int low, int high) {
		return fQuotient(temp - low, high - low);
	}

	public abstract AbstractDateTime copyAsDateTime();

	/**
	 * Pads the absolute year to at least four digits before adding the sign, so -5 becomes "-0005"
	 * and 12345 stays "12345".
	 */
	String formatYear(int year) {
		String s = java.lang.Math.abs(year) + "";
		while (s.length() < 4)
			s = "0" + s;
		if (year < 0)
			s = "-" + s;
		return s;
	}

	/**
	 * Pads to nine digits, then drops trailing zeros, so 500000000 gives "5" and 1200 gives
	 * "0000012"; zero gives "", and the caller then writes no point.
	 */
	static String formatFraction(int nanoS) {
		if (nanoS == 0)
			return "";

		String s = nanoS + "";
		while (s.length() < 9)
			s = "0" + s;
		while (s.charAt(s.length() - 1) == '0')
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * Two-digit form for 0 to 9, e.g. 7 gives "07"; larger values print as they are.
	 */
	static String getString(int n) {
		if (n >= 10)
			return n + "";
		else
			return "0" + n;
	}

	/**
	 * Returns "" without a zone, "Z" when timeZoneZ is set or the offset is 0, and otherwise a
	 * signed hours:minutes form, e.g. -330 gives "-05:30".
	 */
	public String formatTimeZone() {
		if (!timeZoneSpecified)
			return "";
		else if (timeZoneZ == false && timeZoneOffset != 0) {
			int timeZoneHour = java.lang.Math.abs(timeZoneOffset) / 60;
			int timeZoneMinute = java.lang.Math.abs(timeZoneOffset) % 60;
			return (timeZoneOffset < 0 ? "-" : "+") + getString(timeZoneHour)
					+ ":" + getString(timeZoneMinute);
		} else
			return "Z";
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public AbstractDateTime toAbstractDateTime() {
		return this;
	}

	@Override
	public Calendar asCalendar() {
		// Built in the JVM default time zone from the raw fields, with the month shifted to
		// Calendar's zero-based numbering.
		GregorianCalendar calendar = new GregorianCalendar(year,
				month - 1,
				day, hour, minute, second);
		// Rounds to milliseconds, so 1,500,000 nanoseconds give 2, whereas getTime truncates.
		calendar.set(Calendar.MILLISECOND, (int)Math.round(nanoSecond / 1000.0 / 1000.0));
		if (timeZoneSpecified) {
			// The zone offset goes in as milliseconds, e.g. 60 minutes gives 3,600,000, with DST
			// cleared so the fields are read in exactly that offset.
			calendar.set(Calendar.DST_OFFSET, 0);
			calendar.set(Calendar.ZONE_OFFSET, timeZoneOffset * 60 * 1000);
		}
		return calendar;
	}

	@Override
	public double asDouble() {
		throw new MinetraXQueryTypeException("Atomic value \"" + toString()
				+ "\" (" + getXQueryTypeName() + ")"
				+ " can not be represented as a double");
	}

	void printFields(AbstractDateTime dt) {
		System.out.println("Y " + dt.getYear());
		System.out.println("M " + dt.getMonth());
		System.out.println("D " + dt.getDay());
		System.out.println("H " + dt.getHour());
		System.out.println("m " + dt.getMinute());
		System.out.println("s " + dt.getSecond());
		System.out.println("n " + dt.getNanoSecond());
	}

	/**
	 * Hashes each stored field without normalizing, including both zone flags; 1231 and 1237
	 * encode true and false.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 0;
		result = prime * result + day;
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

	@Override
	public AtomicValue2 copy() {
		// Both copy methods return a fresh value of the concrete subtype through copyAsDateTime.
		return copyAsDateTime();
	}

	@Override
	public XQueryValue copyValue() {
		return copyAsDateTime();
	}

}
