/*
 * Checks that the single argument sequence holds at most one item by reading no more than two
 * items from it. It raises FORG0003 when a second item exists. Otherwise it wraps the item in a
 * constant result, or passes null when the input is empty.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * @TODO Check if deterministic
 */
public class ZeroOrOne extends DeterministicFunction {

  public XQueryResult createResult(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
    final XQueryResult result = args[0].createResult(context, false);

    /*
     * We must have zero or one value, more is wrong..
     */
    final XQueryValueIf value;
    // The second getNext runs only when a first item exists, because && short-circuits; for (a, b)
    // both reads succeed and the error is thrown, while for () only one read happens.
    if ((value = result.getNext()) != null && result.getNext() != null) {
      throw new MinetraXQueryErrorException(info, "FORG0003", "fn:zero-or-one called with a sequence containing more than one item");
    }
    return ConstantResult.createResult(info, context, value);
  }

  public boolean checkNargs(int argc) {
    return argc == 1;
  }

  public SequenceType getResultType() {
    return SequenceType.create((short) 507, null, (short) 350, (short) 3);
  }

  public boolean isUpdating() {
    return false;
  }
}
