/*
 * Compares two sequences item by item with equals and yields one boolean, true only when both
 * sequences end at the same step with every pair equal. Both arguments are evaluated from their
 * expressions here, not beforehand. If the first argument yields no item, the call returns an
 * empty result and the second argument is never evaluated; an empty second argument also gives an
 * empty result.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.BooleanIterator;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

public class DeepEqualFunction extends com.minetra.xquery.functions.LazyArgsFunction {

  boolean isTrivial() {
    return true;
  }

  @Override
  public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered,
      XQueryExpr[] args) {
    ResultSequence result1 = args[0].evaluate(context, true);
    XQueryValue value1 = result1.nextItem();
    if (value1 == null) {
      return new EmptyResult(info, context);
    }
    ResultSequence result2 = args[1].evaluate(context, true);
    XQueryValue value2 = result2.nextItem();
    if (value2 == null) {
      return new EmptyResult(info, context);
    }
    // Advances both sequences in lockstep while the pairs match, stopping at the first unequal
    // pair or when the first sequence ends. E.g. (a,b) against (a,b,c): after b, value1 is null
    // but value2 is c, so the result below is false.
    for (; value1 != null && value1.equals(value2); value1 = result1.nextItem(), value2 = result2
        .nextItem()) {
    }
    final boolean result = value1 == null && value2 == null;

    // The answer is settled before this iterator is built; the iterator only reports the stored
    // value.
    return new BooleanIterator(info, context) {

      @Override
      public boolean getBooleanValue() {
        return result;
      }
    };
  }

  @Override
  public boolean acceptsArgCount(int argc) {
    return argc == 2;
  }

  @Override
  public SequenceType getResultType() {
    return SequenceType.atomicSingleType(MinetraXQueryValueIf.BOOLEAN);
  }

  @Override
  public SequenceType[] getSignatures(int argc) {
    return new SequenceType[] { SequenceType.NODE_STAR, SequenceType.NODE_STAR };
  }

  @Override
  public boolean isUpdating() {
    return false;
  }
}
