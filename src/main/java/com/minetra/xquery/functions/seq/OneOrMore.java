/*
 * Wraps the argument's result in a lazy result that fails with FORG0004 when it is created on an
 * empty input, and otherwise passes the items through one at a time. The constructor prefetches
 * the first item, so the emptiness check happens eagerly while the rest stays lazy. getNext hands
 * out the buffered item and then refills the buffer from the input.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.error.xquery.MinetraXQueryErrorException;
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
public class OneOrMore extends DeterministicFunction {

  public XQueryResult createResult(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
    final XQueryResult res = new OneOrMoreResult(info, context, ordered, args);
    return res;
  }

  public boolean checkNargs(int argc) {
    return argc == 1;
  }

  private static class OneOrMoreResult extends XQueryResult {
    private final XQueryResult result;

    /**
     * Buffered next item, read one step ahead of the caller; it is null once the input is
     * exhausted.
     */
    private XQueryValueIf value;

    OneOrMoreResult(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
      super(info, context);

      result = args[0].createResult(context, ordered);

      // Any input left?
      value = result.getNext();
      if (value == null) {
        throw new MinetraXQueryErrorException(info, "FORG0004", "fn:one-or-more called with a sequence containing zero items");
      }
    }

    public XQueryValueIf getNext() {
      final XQueryValueIf resultValue = value;
      // Once the buffer is null the input is not read again, so calls past the end keep returning
      // null.
      if (value != null) {
        value = result.getNext();
      }
      return resultValue;
    }

    public int getProperties() {
      return result.getProperties();
    }
  }

  public SequenceType getResultType() {
    return SequenceType.create((short) 507, null, (short) 350, (short) 2);
  }

  public boolean isUpdating() {
    return false;
  }
}
