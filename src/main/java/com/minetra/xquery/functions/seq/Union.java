/*
 * Delegates to UnionExpr.createResult with its two argument expressions and passes the ordered
 * flag through. It is declared non-updating, with an item-star result type.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnionExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;

/**
 * @TODO Check if deterministic
 */
public class Union extends DeterministicFunction {
  public XQueryResult createResult(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
    return UnionExpr.createResult(info, context, ordered, args[0], args[1]);
  }

  /**
   * Exactly two arguments are accepted, since createResult reads args[0] and args[1] without
   * further checks.
   */
  public boolean checkNargs(int argc) {
    return argc == 2;
  }

  public SequenceType getResultType() {
    return SequenceType.ITEM_STAR;
  }

  public boolean isUpdating() {
    return false;
  }
}
