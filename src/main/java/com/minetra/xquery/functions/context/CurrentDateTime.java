/*
 * Returns the current date and time, taken from ctx.getCurrentTime in the implicit timezone looked
 * up through ei's settings, as a date-time value whose zone offset is marked as specified.
 */
package com.minetra.xquery.functions.context;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDateTimeValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CurrentDateTime extends SimpleFunction {

  private static final SequenceType[] SIGNATURE = new SequenceType[]{};

  public boolean checkNargs(int nargs) {
    return nargs == 0;
  }

  public XQueryValueIf call(ExprInfo ei, XQueryContext ctx, XQueryValueIf[] params) {
    GregorianCalendar gc = ctx.getCurrentTime(ei.getSettings().lookupImplicitTimezone(ctx));
    // Month is shifted from zero-based to one-based; milliseconds become nanoseconds, so 250 ms
    // gives 250000000; the offset is converted from milliseconds to minutes and the final flag is
    // true only when it is zero.
    return new XQueryDateTimeValue(gc.get(Calendar.YEAR),
        gc.get(Calendar.MONTH) + 1,
        gc.get(Calendar.DAY_OF_MONTH),
        gc.get(Calendar.HOUR_OF_DAY),
        gc.get(Calendar.MINUTE),
        gc.get(Calendar.SECOND),
        gc.get(Calendar.MILLISECOND) * 1000000,
        gc.get(Calendar.ZONE_OFFSET) / 60000,
        true,
        gc.get(Calendar.ZONE_OFFSET) == 0);
  }

  public SequenceType getResultType() {
    return SequenceType.atomicSingleType((short) 337);
  }

  public SequenceType[] getTypes(int nargs) {
    return SIGNATURE;
  }
}
