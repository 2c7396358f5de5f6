/*
 * Returns the static context's base URI as an XQueryAnyUriValue, or null when the static context
 * has none; no arguments are accepted.
 */
package com.minetra.xquery.functions.context;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryAnyUriValue;
import com.minetra.xquery.types.XQueryValueIf;

public class StaticBaseUri extends SimpleFunction {

  private static final SequenceType[] SIGNATURE = new SequenceType[]{};

  public XQueryValueIf call(ExprInfo ei, XQueryContext ctx, XQueryValueIf[] params) {
    String baseURI = ctx.getStaticContext().getBaseURI();
    // An unset base URI yields null rather than an XQueryAnyUriValue built from a null string.
    if (baseURI == null) {
      return null;
    }
    return new XQueryAnyUriValue(baseURI);
  }

  public boolean checkNargs(int nargs) {
    return nargs == 0;
  }

  public SequenceType getResultType() {
    return SequenceType.atomicType((short) 331, (short) 3);
  }

  public SequenceType[] getTypes(int nargs) {
    return SIGNATURE;
  }
}
