/*
 * Same as the date-time variant, but for a time argument. The timezone offset becomes a day-time
 * duration, and the result is null when no timezone was given.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDayTimeDurationValue;
import com.minetra.xquery.datetime.XQueryTimeValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

/** timezone-from-time */
public class TimeZoneFromTime extends SimpleFunction {
  private static final SequenceType[] SIGNATURE = { SequenceType.atomicType((short) 338,
      (short) 3) };

  public boolean checkNargs(int nargs) {
    return nargs == 1;
  }

  public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
    XQueryTimeValue v = args[0].asTime();
    // Without this check the offset would be read from a value that has none. An offset of 90
    // splits into 1 and 30, and -90 into -1 and -30.
    if (v.getTimeZoneSpecified()) {
      return new XQueryDayTimeDurationValue(0, v.getTimeZoneOffset() / 60,
          v.getTimeZoneOffset() % 60, 0, 0);
    }
    return null;
  }

  public SequenceType getResultType() {
    return SequenceType.atomicType((short) 346, (short) 3);
  }

  public SequenceType[] getTypes(int argc) {
    return SIGNATURE;
  }
}
