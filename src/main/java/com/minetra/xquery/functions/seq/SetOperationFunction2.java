/*
 * Defines a non-updating two-argument function that returns an intersect iterator over its two
 * argument expressions, declaring node-sequence arguments and an item-sequence result.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.IntersectExpr;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

/**
 * Two-argument node function whose result comes from IntersectExpr's intersect iterator. Both
 * argument expressions are passed to it unevaluated.
 */
public class SetOperationFunction2 extends LazyArgsFunction {
  @Override
  public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered,
      XQueryExpr[] args) {
    // acceptsArgCount admits only two arguments, so args[0] and args[1] are expected to exist; the
    // ordered flag is not passed to the iterator.
    return new IntersectExpr.IntersectIterator(info, context, args[0], args[1]);
  }

  @Override
  public boolean acceptsArgCount(int argc) {
    return argc == 2;
  }

  @Override
  public SequenceType getResultType() {
    // The declared result is any sequence of items, wider than the node-only argument types.
    return SequenceType.ITEM_STAR;
  }

  @Override
  public SequenceType[] getSignatures(int argc) {
    // One entry per argument; argc is ignored because only two arguments are accepted.
    return new SequenceType[] { SequenceType.NODE_STAR, SequenceType.NODE_STAR };
  }

  @Override
  public boolean isUpdating() {
    return false;
  }
}
