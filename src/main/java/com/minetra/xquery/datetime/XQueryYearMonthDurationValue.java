/*
 * Represents an xs:yearMonthDuration as a whole-year count and a month count. After normalize()
 * the two counts share one sign and the month part stays within -11..11. The string constructor
 * parses the text through the inherited parse, applies the parsed sign with negate() and then
 * normalizes. The duration-producing operators work on a copy(), so the receiver is left
 * unchanged. They fold results back through addDuration or the private multiply, both of which
 * work from the total month count. Dividing by another such duration compares the two through
 * asSeconds, which counts every month as 30 days.
 */
package com.minetra.xquery.datetime;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.types.XQueryDecimalValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.math.BigDecimal;

import org.w3c.dom.TypeInfo;

public class XQueryYearMonthDurationValue extends XQueryAbstractDurationValue {
  private int year;

  private int month;

  public XQueryYearMonthDurationValue(String value) {
    this(null, value, null);
  }

  /**
   * Stores the parts as given; unlike the parsing constructor it does not call normalize().
   */
  public XQueryYearMonthDurationValue(int year, int month) {
    this.year = year;
    this.month = month;
  }

  public XQueryYearMonthDurationValue(TypeInfo assertType, String value, ExprInfo info) {
    super(assertType);
    DateParser dp = parse(value, info);
    this.year = dp.year;
    this.month = dp.month;
    // The parser reports the sign separately, so both parts are flipped here before normalize()
    // sees them.
    if (dp.negate) {
      negate();
    }
    normalize();
  }

  @Override
  public short getNodeType() {
    return MinetraXQueryValueIf.YEAR_MONTH_DURATION;
  }

  @Override
  public String getXQueryTypeName() {
    return "xs:yearMonthDuration";
  }

  public int getYear() {
    return year;
  }

  public void setYear(int year) {
    this.year = year;
  }

  public int getMonth() {
    return month;
  }

  public void setMonth(int month) {
    this.month = month;
    // Re-normalizes so an out-of-range month carries into the year, e.g. year 1 with setMonth(14)
    // becomes year 2, month 2; setYear does not do this.
    normalize();
  }

  @Override
  public boolean isNegative() {
    // Checking either part is enough once normalize() has given both parts the same sign.
    return year < 0 || month < 0;
  }

  @Override
  public boolean isZero() {
    return year == 0 && month == 0;
  }

  @Override
  public XQueryDayTimeDurationValue asDayTimeDuration() {
    // Converts through a general duration that holds only the year and month parts.
    return new XQueryDurationValue(year, month, 0, 0, 0, 0, 0).asDayTimeDuration();
  }

  @Override
  public XQueryDurationValue asDuration() {
    return new XQueryDurationValue(year, month, 0, 0, 0, 0, 0);
  }

  @Override
  public XQueryYearMonthDurationValue asYearMonthDuration() {
    return this;
  }

  @Override
  public XQueryValueIf plus(XQueryStackTraceElement info, XQueryValueIf v) {
    switch (v.getBaseType()) {
    case MinetraXQueryValueIf.DATE_TIME:
    case MinetraXQueryValueIf.DATE:
      // Adding a duration to a date or dateTime is handed to that value, so the date type does the
      // calendar arithmetic.
      return v.plus(info, this);
    case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
      // Works on a copy so neither operand is modified; addDuration normalizes the sum.
      return copy().addDuration(v.asYearMonthDuration());
    default:
      return super.plus(info, v);
    }
  }

  @Override
  public XQueryValueIf minus(XQueryStackTraceElement info, XQueryValueIf v) {
    switch (v.getBaseType()) {
    case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
      // The operand is copied before negate(), which flips in place, so the caller's value keeps
      // its sign; e.g. P1Y minus P3M adds -3 months to 12 and gives P9M.
      return copy().addDuration(v.asYearMonthDuration().copy().negate());
    default:
      return super.minus(info, v);
    }
  }

  @Override
  public XQueryValueIf multiply(XQueryStackTraceElement info, XQueryValueIf v) {
    switch (v.getBaseType()) {
    case MinetraXQueryValueIf.FLOAT:
    case MinetraXQueryValueIf.DOUBLE:
    case MinetraXQueryValueIf.DECIMAL:
    case MinetraXQueryValueIf.INTEGER:
    case MinetraXQueryValueIf.UNTYPED_ATOMIC:
    case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
      // Numeric operands are converted to double and applied to a copy by the private multiply,
      // which rounds to whole months.
      XQueryYearMonthDurationValue copy = copy();
      copy.multiply(info, v.asDouble());
      return copy;
    default:
      return super.multiply(info, v);
    }
  }

  @Override
  public XQueryValueIf div(XQueryStackTraceElement info, XQueryValueIf v) {
    switch (v.getBaseType()) {
    case MinetraXQueryValueIf.FLOAT:
    case MinetraXQueryValueIf.DOUBLE:
    case MinetraXQueryValueIf.DECIMAL:
    case MinetraXQueryValueIf.INTEGER:
    case MinetraXQueryValueIf.UNTYPED_ATOMIC:
    case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
      // A zero divisor is rejected before the reciprocal is taken; an infinite divisor gets past
      // both checks and gives a reciprocal of 0, so the result is P0M.
      if (v.asNumber().isZero()) {
        throw new MinetraXQueryErrorException(info, "FODT0002", "Division by zero");
      } else {
        XQueryYearMonthDurationValue copy = copy();
        double d = v.asDouble();
        if (Double.isNaN(d)) {
          throw new MinetraXQueryErrorException(info, "FOCA0005",
              "Division of a " + getXQueryTypeName() + " by NaN");
        } else {
          copy.multiply(info, 1 / d);
        }
        return copy;
      }
    case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
      XQueryYearMonthDurationValue yearMonthDuration = v.asYearMonthDuration();
      // Both operands are scaled by the same per-month factor, so the quotient equals the ratio of
      // total months, e.g. P1Y div P6M gives 12/6 = 2, carried to 100 decimal places with half-up
      // rounding.
      if (yearMonthDuration.asSeconds().signum() == 0) {
        throw new MinetraXQueryErrorException(info, "FODT0002", "Division by zero");
      }
      return new XQueryDecimalValue(asSeconds().divide(yearMonthDuration.asSeconds(), 100,
          BigDecimal.ROUND_HALF_UP));
    default:
      return super.div(info, v);
    }
  }

  public XQueryYearMonthDurationValue addDuration(XQueryYearMonthDurationValue d) {
    year += d.getYear();
    month += d.getMonth();
    normalize();
    return this;
  }

  @Override
  public XQueryYearMonthDurationValue negate() {
    year = -year;
    month = -month;
    return this;
  }

  @Override
  public XQueryYearMonthDurationValue normalize() {
    // Java integer division and remainder truncate toward zero, so year and month end with the
    // same sign: year 1, month -3 is 9 months, giving year 0, month 9, while -9 months gives year
    // 0, month -9.
    int months = year * 12 + month;
    year = months / 12;
    month = months % 12;
    return this;
  }

  @Override
  public XQueryYearMonthDurationValue copy() {
    return new XQueryYearMonthDurationValue(year, month);
  }

  /**
   * Compares year first and month second, which orders by total months when both values are
   * normalized, since the parts then share a sign and the month part stays within -11..11.
   */
  public int compare(XQueryYearMonthDurationValue other) {
    if (year < other.year) {
      return -1;
    } else if (year > other.year) {
      return 1;
    } else if (month < other.month) {
      return -1;
    } else if (month > other.month) {
      return 1;
    }
    return 0;
  }

  public String toString() {
    if (year == 0 && month == 0) {
      return "P0M";
    }
    StringBuilder result = new StringBuilder(12);
    // The sign is written once and both parts as absolute values, e.g. year -1, month -2 prints
    // -P1Y2M.
    if (isNegative()) {
      result.append('-');
    }
    result.append('P');
    if (year != 0) {
      result.append(Math.abs(year)).append('Y');
    }
    if (month != 0) {
      result.append(Math.abs(month)).append('M');
    }
    return result.toString();
  }

  protected BigDecimal asSeconds() {
    // Folds the value into a total month count before scaling; 2592000 is 30 times 86400 seconds.
    BigDecimal seconds = BigDecimal.valueOf(year * 12);
    seconds = seconds.add(BigDecimal.valueOf(month));
    // a month counts as 30 days
    seconds = seconds.multiply(BigDecimal.valueOf(2592000L));
    return seconds;
  }

  private void multiply(XQueryStackTraceElement info, double d) {
    // Rejects NaN and infinite factors before rounding; div also routes its reciprocal through
    // here.
    if (Double.isNaN(d)) {
      throw new MinetraXQueryErrorException(info, "FOCA0005", "Multiplication of a "
          + getXQueryTypeName() + " with NaN");
    }
    if (Double.isInfinite(d)) {
      throw new MinetraXQueryErrorException(info, "FODT0002", "Multiplication of a "
          + getXQueryTypeName() + " with INF");
    }

    long lMonths = year * 12 + month;
    // Rounds the scaled total to the nearest whole month, e.g. P1Y5M is 17 months, times 1.5 is
    // 25.5, which rounds to 26 and is stored as year 2, month 2.
    lMonths = Math.round(lMonths * d);

    // Splitting with / and % gives both parts the sign of the total, the same result normalize()
    // produces.
    year = (int) (lMonths / 12);
    month = (int) (lMonths % 12);

  }

  public int hashCode() {
    return 31 * month + year;
  }

}
