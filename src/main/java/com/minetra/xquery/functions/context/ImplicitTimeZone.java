/*
 * Exposes the implicit timezone as a day-time duration: the timezone string that ei's settings
 * resolve for this context is parsed by the XQueryDayTimeDurationValue constructor.
 */
package com.minetra.xquery.functions.context;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDayTimeDurationValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class ImplicitTimeZone extends SimpleFunction {
  private static final SequenceType[] SIGNATURE = new SequenceType[]{};

  public boolean checkNargs(int nargs) {
    return nargs == 0;
  }

  public SequenceType getResultType() {
    // Unlike the other zero-argument functions here, which use atomicSingleType, this result type
    // is built with atomicType and the extra code 3, as StaticBaseUri does.
    return SequenceType.atomicType((short) 346, (short) 3);
  }

  public XQueryValueIf call(ExprInfo ei, XQueryContext ctx, XQueryValueIf[] params) {
    String s = ei.getSettings().lookupImplicitTimezone(ctx);
    return new XQueryDayTimeDurationValue(s);
  }

  public SequenceType[] getTypes(int nargs) {
    return SIGNATURE;
  }
}
