/*
 * Returns the year of a date-time argument as an integer value. It matches YearFromDate except for
 * the argument conversion and the declared argument type.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDateTimeValue;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

/** year-from-dateTime */
public class YearFromDateTime extends DatetimeExtractionFunction {
  private static final SequenceType[] SIGNATURE = { SequenceType.atomicType(
      (short) 337, (short) 3) };

  public boolean checkNargs(int nargs) {
    return nargs == 1;
  }

  public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
    // args[0] is converted with asDateTime and not checked for null, so the argument must be
    // present here.
    XQueryDateTimeValue v = args[0].asDateTime();
    return XQueryIntegerValue.create(v.getYear());
  }

  public SequenceType[] getTypes(int argc) {
    return SIGNATURE;
  }
}
