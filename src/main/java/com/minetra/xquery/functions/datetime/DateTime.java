/*
 * Combines a date and a time into one date-time value, taking year, month and day from the first
 * argument and the clock fields from the second, and reconciling their timezones.
 */
package com.minetra.xquery.functions.datetime;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDateTimeValue;
import com.minetra.xquery.datetime.XQueryDateValue;
import com.minetra.xquery.datetime.XQueryTimeValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class DateTime extends SimpleFunction {

  /**
   * The first entry uses the type code CurrentDate returns and the second uses CurrentTime's,
   * matching call's asDate on params[0] and asTime on params[1].
   */
  private static final SequenceType[] SIGNATURE = {
      SequenceType.atomicType((short) 339, (short) 3),
      SequenceType.atomicType((short) 338, (short) 3)
  };

  public XQueryValueIf call(ExprInfo ei, XQueryContext ctx, XQueryValueIf[] params) {
    XQueryDateValue dv = params[0].asDate();
    XQueryTimeValue tv = params[1].asTime();

    int offset = 0;
    boolean tzSpecified = false;

    int offsetDate = dv.getTimeZoneOffset();
    int offsetTime = tv.getTimeZoneOffset();

    // If both zones are set they must match, else FORG0008 is thrown; if one is set it wins, so a
    // date at +120 with a zoneless time gives +120; if neither is set the offset stays 0 and
    // unspecified.
    if (dv.getTimeZoneSpecified() && tv.getTimeZoneSpecified()) {
      if (offsetDate != offsetTime) {
        throw new MinetraXQueryTypeException(ei, "FORG0008",
            "The timezones of the arguments to fn:dateTime() do not match: " + offsetDate + " vs. "
                + offsetTime);
      } else {
        offset = offsetDate;
        tzSpecified = true;
      }
    } else {
      if (dv.getTimeZoneSpecified()) {
        offset = offsetDate;
        tzSpecified = true;
      } else if (tv.getTimeZoneSpecified()) {
        offset = offsetTime;
        tzSpecified = true;
      }
    }

    // The final flag is true only when a zone is actually specified, so a zoneless result with
    // offset 0 does not get it.
    boolean isTimeZoneZ = offset == 0 && tzSpecified;
    return new XQueryDateTimeValue(dv.getYear(),
        dv.getMonth(),
        dv.getDay(),
        tv.getHour(),
        tv.getMinute(),
        tv.getSecond(),
        tv.getNanoSecond(),
        offset,
        tzSpecified,
        isTimeZoneZ);
  }

  public boolean checkNargs(int nargs) {
    return nargs == 2;
  }

  public SequenceType getResultType() {
    return SequenceType.atomicSingleType((short) 337);
  }

  public SequenceType[] getTypes(int nargs) {
    return SIGNATURE;
  }
}
