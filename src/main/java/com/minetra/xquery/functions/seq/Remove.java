package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Implements the <code>fn:remove()</code> function, which returns the first argument
 * without the item at the position given by the second argument.
 * Added needed TypeChecking of the arguments and made argument 2 a typed cardinality.
 *
 * @TODO Check if deterministic
 */
public class Remove extends DeterministicTypeCheckedFunction {

  /**
   * Implementation of the actual functionality of the <code>fn:remove()</code>.
   */
  private static class RemoveResult extends XQueryResult {
    private final XQueryResult result1;

    private final int position;

    private int index;

    /**
     * The position is read once here. The first argument stays lazy and is read only as getNext is
     * called.
     */
    RemoveResult(ExprInfo info, XQueryContext context, XQueryResult[] args) {
      super(info, context);
      result1 = args[0];
      position = args[1].getValue().asInt();
      index = 0;
    }

    /**
     * index counts items read, starting at 1. Only the item whose count equals position is
     * skipped, and since index keeps rising, no later item is skipped. A position below 1 or past
     * the end removes nothing. For position 2 and items a, b, c, the output is a, c.
     */
    public XQueryValueIf getNext() {
      XQueryValueIf value;
      do {
        value = result1.getNext();
        // Skip the item at the position that has to be removed
      } while (value != null && ++index == position);

      return value;
    }

    public int getProperties() { return result1.getProperties(); }
  }

  /**
   * Signature for <code>remove()</code>.
   */
  private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.ITEM_STAR, SequenceType.atomicSingleType((short) 305) };

  public SequenceType getResultType() {
    return SequenceType.ITEM_STAR;
  }

  public boolean checkNargs(int argc) {
    return argc == 2;
  }

  protected XQueryResult callTyped(ExprInfo info, XQueryContext context, boolean ordered, XQueryResult[] args) {
    return new RemoveResult(info, context, args);
  }

  public SequenceType[] getTypes(int argc) {
    return SIGNATURE;
  }
}
