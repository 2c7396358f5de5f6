/*
 * Implements a zero-argument function whose call always yields the boolean false value, ignoring
 * ei, ctx and params; checkNargs accepts only an argument count of zero.
 */
package com.minetra.xquery.functions.bool;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryValueIf;

public class False extends SimpleFunction {

  /**
   * Shared empty parameter list, returned by getTypes whatever nargs it is given.
   */
  private static final SequenceType[] SIGNATURE = new SequenceType[]{};

  public SequenceType getResultType() {
    return SequenceType.atomicSingleType((short) 301);
  }

  public boolean checkNargs(int nargs) {
    return nargs == 0;
  }

  public XQueryValueIf call(ExprInfo ei, XQueryContext ctx, XQueryValueIf[] params) {
    return XQueryBooleanValue.getBooleanValue(false);
  }

  public SequenceType[] getTypes(int nargs) {
    return SIGNATURE;
  }
}
