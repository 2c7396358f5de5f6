/*
 * Extracts the timezone of a date-time argument as a day-time duration, or returns null when the
 * value has no timezone. The offset is split by 60 into two parts for the duration constructor.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDateTimeValue;
import com.minetra.xquery.datetime.XQueryDayTimeDurationValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

/** timezone-from-dateTime */
public class TimeZoneFromDateTime extends SimpleFunction {
  private static final SequenceType[] SIGNATURE = { SequenceType.atomicType(
      (short) 337, (short) 3) };

  public boolean checkNargs(int nargs) {
    return nargs == 1;
  }

  public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
    XQueryDateTimeValue v = args[0].asDateTime();
    // Example: an offset of -330 gives -330 / 60 = -5 and -330 % 60 = -30. Java integer division
    // truncates toward zero, so both parts keep the offset's sign.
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
