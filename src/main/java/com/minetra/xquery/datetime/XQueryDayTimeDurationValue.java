package com.minetra.xquery.datetime;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.types.XQueryDecimalValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.math.BigDecimal;

import org.w3c.dom.TypeInfo;

/**
 * A value of the xs:dayTimeDuration type.
 */
public class XQueryDayTimeDurationValue extends XQueryAbstractDurationValue {

	private int nanoSecond;

	private int second;

	private int minute;

	private int hour;

	private int day;

	/**
	 * Constructs a dayTimeDuration value.
	 * 
	 * @param value The value as a string.
	 */
	public XQueryDayTimeDurationValue(final String value) {
		this(null, value, null);
	}

	/**
	 * Constructs a dayTimeDuration value.
	 * 
	 * @param day The number of days in the duration.
	 * @param hour The number of hours in the duration.
	 * @param minute The number of minutes in the duration.
	 * @param second The number of seconds in the duration.
	 * @param fraction The number of nanoseconds in the duration.
	 */
	public XQueryDayTimeDurationValue(final int day, final int hour, final int minute, final int second, final int fraction) {
		super();
		// Every constructor ends in normalize(), so a new value has its carries resolved and every
		// field shares one sign.
		this.nanoSecond = fraction;
		this.second = second;
		this.minute = minute;
		this.hour = hour;
		this.day = day;
		normalize();
	}

	/**
	 * Constructs a dayTimeDuration value.
	 * 
	 * @param typeInfo Schema type information.
	 * @param value The value as a string.
	 * @param info Information for debugging etc.
	 */
	public XQueryDayTimeDurationValue(final TypeInfo typeInfo, final String value, final ExprInfo info) {
		super(typeInfo);
		final DateParser dateParser = parse(value, info);
		this.nanoSecond = dateParser.nanoSecond;
		this.second = dateParser.second;
		this.minute = dateParser.minute;
		this.hour = dateParser.hour;
		this.day = dateParser.day;
		// The parser returns magnitudes. The sign is applied to every field before normalizing, so
		// "-P1DT2H" gives day -1 and hour -2.
		if (dateParser.negate) {
			negate();
		}
		normalize();
	}

	/**
	 * Constructs a dayTimeDuration value.
	 * 
	 * @param seconds The number of seconds in the duration.
	 * @param nanoSeconds The number of nanoseconds in the duration.
	 * @return The dayTimeDuration value.
	 */
	public static XQueryDayTimeDurationValue epoch(final long seconds, final int nanoSeconds) {
		// Java's '/' and '%' keep the sign of the dividend, so all fields share the sign of
		// seconds: 90061 gives 1 day, 1 hour, 1 minute and 1 second, and -90061 gives -1, -1, -1
		// and -1.
		final int day = (int) (seconds / (3600 * 24));
		long seconds2 = seconds % (3600 * 24);
		final int hour = (int) (seconds2 / 3600);
		seconds2 = seconds2 % 3600;
		final int minute = (int) (seconds2 / 60);
		seconds2 = seconds2 % 60;
		final int second = (int) seconds2;
		return new XQueryDayTimeDurationValue(day, hour, minute, second, nanoSeconds);
	}

	@Override
	public short getNodeType() {
		return MinetraXQueryValueIf.DAY_TIME_DURATION;
	}

	@Override
	public String getXQueryTypeName() {
		return "xs:dayTimeDuration";
	}

	public int getDay() {
		return day;
	}

	public void setDay(final int day) {
		this.day = day;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(final int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(final int minute) {
		this.minute = minute;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(final int second) {
		this.second = second;
	}

	public int getNanoSecond() {
		return nanoSecond;
	}

	public void setNanoSecond(final int nanoSecond) {
		this.nanoSecond = nanoSecond;
	}

	@Override
	public boolean isNegative() {
		// This relies on the shared sign that normalize() sets up; any one negative field marks
		// the whole duration negative.
		return day < 0 || hour < 0 || minute < 0 || second < 0 || nanoSecond < 0;
	}

	@Override
	public boolean isZero() {
		return day == 0 && hour == 0 && minute == 0 && second == 0 && nanoSecond == 0;
	}

	/**
	 * Converts the dayTimeDuration to a duration.
	 * 
	 * @return The duration.
	 */
	@Override
	public XQueryDurationValue asDuration() {
		return new XQueryDurationValue(0, 0, day, hour, minute, second, nanoSecond);
	}

	@Override
	public XQueryDayTimeDurationValue asDayTimeDuration() {
		return this;
	}

	@Override
	public XQueryYearMonthDurationValue asYearMonthDuration() {
		return new XQueryDurationValue(0, 0, day, hour, minute, second, nanoSecond).asYearMonthDuration();
	}

	/**
	 * Adds a dayTimeDuration to the duration.
	 * 
	 * @param d The dayTimeDuration.
	 * @return The new duration.
	 */
	public XQueryDayTimeDurationValue addDuration(final XQueryDayTimeDurationValue d) {
		// The sum is written into this instance, not a new one; callers pass a copy when the
		// original must stay unchanged.
		this.day += d.day;
		this.hour += d.hour;
		this.minute += d.minute;
		this.second += d.second;
		this.nanoSecond += d.nanoSecond;
		normalize();
		return this;
	}

	@Override
	public XQueryValueIf div(final XQueryStackTraceElement info, final XQueryValueIf v) {
		switch (v.getBaseType()) {
		// numeric types
		case MinetraXQueryValueIf.FLOAT:
		case MinetraXQueryValueIf.DOUBLE:
		case MinetraXQueryValueIf.DECIMAL:
		case MinetraXQueryValueIf.INTEGER:
		case MinetraXQueryValueIf.UNTYPED_ATOMIC:
		case MinetraXQueryValueIf.ANY_SIMPLE_TYPE: {
			// Zero is checked before NaN, so a zero divisor always fails with FODT0002. Dividing
			// by INF passes, because 1.0 / INF is 0.
			if (v.asNumber().isZero()) {
				throw new MinetraXQueryErrorException(info, "FODT0002", "Division by zero");
			}
			final double doubleValue = v.asDouble();
			if (Double.isNaN(doubleValue)) {
				throw new MinetraXQueryErrorException(info, "FOCA0005", "Division of a " + getXQueryTypeName() + " by NaN");
			}
			return copy().multiply(info, 1.0 / doubleValue);
		}
		case MinetraXQueryValueIf.DAY_TIME_DURATION: {
			// xs:dayTimeDuration
			final XQueryDayTimeDurationValue dayTimeDuration = v.asDayTimeDuration();
			if (dayTimeDuration.isZero()) {
				throw new MinetraXQueryErrorException(info, "FODT0002", "Division by zero");
			}
			// The quotient is a decimal with scale 100, rounded half up, so the result of dividing
			// PT1H by PT3H ends in 3...3.
			return new XQueryDecimalValue(asSeconds().divide(v.asDayTimeDuration().asSeconds(), 100, BigDecimal.ROUND_HALF_UP));
		}

		default:
			return super.div(info, v);
		}
	}

	@Override
	public XQueryValueIf plus(final XQueryStackTraceElement info, final XQueryValueIf v) {
		switch (v.getBaseType()) {
		// date/time types handle the addition themselves
		case MinetraXQueryValueIf.DATE_TIME:
		case MinetraXQueryValueIf.TIME:
		case MinetraXQueryValueIf.DATE:
			// For the date/time types listed here, the operands are swapped so the date/time value
			// does the addition.
			return v.plus(info, this);
		case MinetraXQueryValueIf.DAY_TIME_DURATION: {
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
		case MinetraXQueryValueIf.DAY_TIME_DURATION: {
			final XQueryDayTimeDurationValue dtd = v.asDayTimeDuration();
			return copy().addDuration(dtd.copy().negate());
		}
		default:
			return super.minus(info, v);
		}
	}

	@Override
	public XQueryValueIf multiply(final XQueryStackTraceElement info, final XQueryValueIf v) {
		switch (v.getBaseType()) {
		// numeric types
		case MinetraXQueryValueIf.FLOAT:
		case MinetraXQueryValueIf.DOUBLE:
		case MinetraXQueryValueIf.DECIMAL:
		case MinetraXQueryValueIf.INTEGER:
		case MinetraXQueryValueIf.UNTYPED_ATOMIC:
		case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
			return copy().multiply(info, v.asDouble());
		default:
			return super.multiply(info, v);
		}
	}

	@Override
	public XQueryDayTimeDurationValue negate() {
		this.day = -day;
		this.hour = -hour;
		this.minute = -minute;
		this.second = -second;
		this.nanoSecond = -nanoSecond;
		return this;
	}

	@Override
	public XQueryDayTimeDurationValue normalize() {
		BigDecimal seconds = asSeconds();
		// The remainder keeps the sign of the total, so -90000 seconds gives day -1 and then hour
		// -1. intValue() drops the fraction, which is then taken into nanoSecond with the same sign.
		BigDecimal[] divideAndRemainder = seconds.divideAndRemainder(BigDecimal.valueOf(3600 * 24));
		day = divideAndRemainder[0].intValue();
		int secondsInt = divideAndRemainder[1].intValue();

		hour = secondsInt / 3600;
		secondsInt %= 3600;
		minute = secondsInt / 60;
		secondsInt %= 60;
		second = secondsInt;

		nanoSecond = divideAndRemainder[1].remainder(BigDecimal.ONE).movePointRight(9).intValue();
		return this;
	}

	/**
	 * Compares the duration to another dayTimeDuration.
	 * 
	 * @param d The dayTimeDuration to compare with this value.
	 * @return -1 if this duration is less than the argument,
	 * 0 if they are equal and 1 if this value is greater than the argument.
	 */
	public int compare(final XQueryDayTimeDurationValue d) {
		// This compares field by field. It is correct only for normalized values whose fields
		// share one sign; the setters skip normalize().
		if (day < d.day) {
			return -1;
		}
		if (day > d.day) {
			return 1;
		}
		if (hour < d.hour) {
			return -1;
		}
		if (hour > d.hour) {
			return 1;
		}
		if (minute < d.minute) {
			return -1;
		}
		if (minute > d.minute) {
			return 1;
		}
		if (second < d.second) {
			return -1;
		}
		if (second > d.second) {
			return 1;
		}
		if (nanoSecond < d.nanoSecond) {
			return -1;
		}
		if (nanoSecond > d.nanoSecond) {
			return 1;
		}
		return 0;
	}

	@Override
	public XQueryDayTimeDurationValue copy() {
		return new XQueryDayTimeDurationValue(day, hour, minute, second, nanoSecond);
	}

	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder(30);
		// The sign is printed once and the fields as absolute values, which depends on all fields
		// sharing one sign.
		if (isNegative()) {
			result.append('-');
		}

		result.append('P');
		// A zero duration prints "PT0S", and a duration of whole days prints only the days, such
		// as "P2D".
		if (hour == 0 && minute == 0 && second == 0 && nanoSecond == 0) {
			if (day != 0) {
				result.append(Math.abs(day) + "D");
			} else {
				result.append("T0S");
			}
			return result.toString();
		}

		result.append(day != 0 ? Math.abs(day) + "D" : "").append('T').append(hour != 0 ? Math.abs(hour) + "H" : "")
				.append(minute != 0 ? Math.abs(minute) + "M" : "");
		if (second != 0) {
			result.append(Math.abs(second));
		}
		if (nanoSecond != 0) {
			// A bare fraction is given a leading zero, so half a second prints "PT0.5S".
			if (second == 0) {
				result.append(0);
			}
			result.append('.');
			result.append(XQueryAbstractDateTimeValue.getFracString(Math.abs(nanoSecond)));
		}
		if (second != 0 || nanoSecond != 0) {
			result.append('S');
		}
		return result.toString();
	}

	protected BigDecimal asSeconds() {
		// The total is exact in BigDecimal: P1DT1H gives ((1 * 24 + 1) * 60 + 0) * 60 + 0 = 90000.
		BigDecimal seconds = new BigDecimal(day);
		seconds = seconds.multiply(BigDecimal.valueOf(24));
		seconds = seconds.add(BigDecimal.valueOf(hour));
		seconds = seconds.multiply(BigDecimal.valueOf(60));
		seconds = seconds.add(BigDecimal.valueOf(minute));
		seconds = seconds.multiply(BigDecimal.valueOf(60));
		seconds = seconds.add(BigDecimal.valueOf(second));

		BigDecimal nanoSeconds = new BigDecimal(this.nanoSecond);
		nanoSeconds = nanoSeconds.movePointLeft(9);

		seconds = seconds.add(nanoSeconds);

		return seconds;
	}

	/**
	 * Multiplies a dayTimeDuration with a double.
	 * 
	 * @param info Debug info.
	 * @param val The double to multiply this duration with.
	 * @return The new duration.
	 */
	private XQueryAbstractDurationValue multiply(final XQueryStackTraceElement info, final double val) {
		// NaN fails with FOCA0005 and an infinite factor with FODT0002, before any field changes.
		if (Double.isNaN(val)) {
			throw new MinetraXQueryErrorException(info, "FOCA0005", "Multiplication of a " + getXQueryTypeName() + " with NaN");
		}
		if (Double.isInfinite(val)) {
			throw new MinetraXQueryErrorException(info, "FODT0002", "Multiplication of a " + getXQueryTypeName() + " with INF");
		}

		// Whole seconds are scaled here, and the fractional rest is moved into nanoseconds:
		// PT1M30S times 1.5 gives 135 s, which is 2 minutes and 15 seconds.
		double dSeconds = val * (second + 60 * (minute + 60 * (hour + 24 * day)));
		double rest = dSeconds - (int) dSeconds;
		long lSeconds = (long) dSeconds;
		day = (int) (lSeconds / (3600 * 24));
		lSeconds = lSeconds % (3600 * 24);
		hour = (int) (lSeconds / 3600);
		lSeconds = lSeconds % 3600;
		minute = (int) (lSeconds / 60);
		second = (int) (lSeconds % 60);

		long lNanos = Math.round((val) * (nanoSecond) + rest * (1000 * 1000 * 1000));
		second += (int) (lNanos / (1000 * 1000 * 1000));
		nanoSecond = (int) (lNanos % (1000 * 1000 * 1000));

		// Carries run upward from nanoseconds to days, so rounding that reaches a full second is
		// pushed up into the larger units.
		int secInc = second / 60;
		second -= secInc * 60;
		minute += secInc;

		int minInc = minute / 60;
		minute -= minInc * 60;
		hour += minInc;
		int hourInc = hour / 24;
		hour -= hourInc * 24;
		day += hourInc;

		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = day;
		result = prime * result + hour;
		result = prime * result + minute;
		result = prime * result + nanoSecond;
		result = prime * result + second;
		return result;
	}

}
