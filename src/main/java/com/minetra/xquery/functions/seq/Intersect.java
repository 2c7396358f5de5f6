/*
 * Exposes sequence intersection as a two-argument function; the result is built by handing both
 * argument expressions to IntersectExpr.IntersectResult, so this class adds only arity, type and
 * updating metadata.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.IntersectExpr;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;

public class Intersect extends DeterministicFunction {
  public XQueryResult createResult(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
    // Both argument expressions are passed unevaluated to IntersectExpr.IntersectResult.
    // checkNargs guarantees that args[1] exists.
    final XQueryResult res = new IntersectExpr.IntersectResult(info, context, args[0], args[1]);
    return res;
  }

  /**
   * Declares zero or more items of any kind, so no narrower static type is given for the
   * intersection.
   */
  public SequenceType getResultType() {
    return SequenceType.ITEM_STAR;
  }

  public boolean checkNargs(int argc) {
    return argc == 2;
  }

  /**
   * Reports the call as non-updating.
   */
  public boolean isUpdating() {
    return false;
  }
}
