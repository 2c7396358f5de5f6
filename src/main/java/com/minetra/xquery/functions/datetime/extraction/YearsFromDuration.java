/*
 * Returns the year component of a year-month duration argument as an integer value. The signature
 * declares one argument, and checkNargs accepts exactly one.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryYearMonthDurationValue;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

/** years-from-duration */
public class YearsFromDuration extends DatetimeExtractionFunction {
  private static final SequenceType[] SIGNATURE = { SequenceType.atomicType(
      (short) 336, (short) 3) };

  public boolean checkNargs(int nargs) {
    return nargs == 1;
  }

  public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
    // asYearMonthDuration is called directly on args[0], so the argument is expected to convert to
    // that duration type.
    XQueryYearMonthDurationValue v = args[0].asYearMonthDuration();
    return XQueryIntegerValue.create(v.getYear());
  }

  public SequenceType[] getTypes(int argc) {
    return SIGNATURE;
  }
}
