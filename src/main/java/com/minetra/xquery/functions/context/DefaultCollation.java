/*
 * Reports the static context's default collation URI wrapped in an XQueryAnyUriValue; the function
 * takes no arguments and never looks at params.
 */
package com.minetra.xquery.functions.context;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryAnyUriValue;
import com.minetra.xquery.types.XQueryValueIf;

public class DefaultCollation extends SimpleFunction {

  private static final SequenceType[] SIGNATURE = new SequenceType[]{};

  public boolean checkNargs(int nargs) {
    return nargs == 0;
  }

  public XQueryValueIf call(ExprInfo ei, XQueryContext ctx, XQueryValueIf[] params) {
    // The URI is read from ctx's static context on each call rather than held in this object, and
    // a new value wraps it every time.
    return new XQueryAnyUriValue(ctx.getStaticContext().getDefaultCollationURI());
  }

  public SequenceType getResultType() {
    return SequenceType.atomicSingleType((short) 331);
  }

  public SequenceType[] getTypes(int nargs) {
    return SIGNATURE;
  }
}
