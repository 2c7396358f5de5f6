/*
 * Returns the time-of-day part of the time from ctx.getCurrentTime, evaluated in the implicit
 * timezone string the settings resolve for this context, with the date fields discarded.
 */
package com.minetra.xquery.functions.context;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryTimeValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CurrentTime extends SimpleFunction {

  private static final SequenceType[] SIGNATURE = new SequenceType[]{};

  public boolean checkNargs(int nargs) {
    return nargs == 0;
  }

  public XQueryValueIf call(ExprInfo ei, XQueryContext ctx, XQueryValueIf[] params) {
    GregorianCalendar gc = ctx.getCurrentTime(ei.getSettings().lookupImplicitTimezone(ctx));
    // Milliseconds are scaled by 1000000 to nanoseconds and ZONE_OFFSET divided by 60000 to
    // minutes, so -18000000 ms gives -300; the zone is always marked specified, and the final flag
    // is true only for offset zero.
    return new XQueryTimeValue(gc.get(Calendar.HOUR_OF_DAY),
        gc.get(Calendar.MINUTE),
        gc.get(Calendar.SECOND),
        gc.get(Calendar.MILLISECOND) * 1000000,
        gc.get(Calendar.ZONE_OFFSET) / 60000,
        true,
        gc.get(Calendar.ZONE_OFFSET) == 0);
  }

  public SequenceType getResultType() {
    return SequenceType.atomicSingleType((short) 338);
  }

  public SequenceType[] getTypes(int nargs) {
    return SIGNATURE;
  }
}
