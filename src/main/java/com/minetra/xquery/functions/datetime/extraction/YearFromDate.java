/*
 * Returns the year of a date argument as an integer value, built with XQueryIntegerValue.create.
 * The single-entry signature gives the expected argument type, and the result type comes from
 * DatetimeExtractionFunction.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDateValue;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

/** year-from-date */
public class YearFromDate extends DatetimeExtractionFunction {
  private static final SequenceType[] SIGNATURE = { SequenceType.atomicType((short) 339,
      (short) 3) };

  public boolean checkNargs(int nargs) {
    return nargs == 1;
  }

  public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
    // asDate is applied to args[0] with no null check, so this relies on the argument being
    // present.
    XQueryDateValue v = args[0].asDate();
    return XQueryIntegerValue.create(v.getYear());
  }

  public SequenceType[] getTypes(int argc) {
    return SIGNATURE;
  }
}
