/*
 * Builds a date value from the context's current time, read in the implicit timezone that the
 * settings look up for this context; the time of day is dropped and only year, month, day and zone
 * offset are kept.
 */
package com.minetra.xquery.functions.context;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDateValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CurrentDate extends SimpleFunction {

  private static final SequenceType[] SIGNATURE = new SequenceType[]{};

  public boolean checkNargs(int nargs) {
    return nargs == 0;
  }

  public XQueryValueIf call(ExprInfo ei, XQueryContext ctx, XQueryValueIf[] params) {
    GregorianCalendar gc = ctx.getCurrentTime(ei.getSettings().lookupImplicitTimezone(ctx));
    // Calendar months count from zero, hence the +1; ZONE_OFFSET is in milliseconds, so 3600000
    // becomes 60 minutes, and the final flag is true only for a zero offset.
    return new XQueryDateValue(gc.get(Calendar.YEAR),
        gc.get(Calendar.MONTH) + 1,
        gc.get(Calendar.DAY_OF_MONTH),
        gc.get(Calendar.ZONE_OFFSET) / 60000,
        true,
        gc.get(Calendar.ZONE_OFFSET) == 0);
  }

  public SequenceType getResultType() {
    return SequenceType.atomicSingleType((short) 339);
  }

  public SequenceType[] getTypes(int nargs) {
    return SIGNATURE;
  }
}
