package com.minetra.xquery.functions.seq;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Implements the <code>item-at</code> function, which returns the i-th item in the first
 * argument where the value of the second arguments determines the i.
 *
 * @TODO Check if deterministic
 */
public class ItemAt extends DeterministicTypeCheckedFunction {

  /**
   * Signature for <code>item-at()</code>.
   */
  private static final SequenceType[] SIGNATURE = new SequenceType[] {

    // First argument is an any, can be node or atomic value
    SequenceType.ITEM_STAR,

    // Second argument is a integer, it being the index of the item to return
    SequenceType.atomicSingleType((short) 305)
  };

  /**
   * Positions are 1-based. Anything below 1, and anything past the end of the first argument,
   * raises XPTY0004.
   */
  @Override
  protected XQueryResult callTyped(ExprInfo info, XQueryContext context, boolean ordered, XQueryResult[] args) {

    // Retrieve the i from the given value
    final int pos = args[1].getValue().asInt();

    // Check has to be equal to or greater then 1.
    if (pos <= 0) {
      throw new MinetraXQueryErrorException(info, "XPTY0004", "Invalid position in second argument to function item-at");
    }

    /*
     * Go over the first result set, profiting from lazy evaluation, until
     * the position is reached or we run out of items.
     */
    int index = 1;
    // Reads only up to the requested item, so the rest of the first argument is never pulled. For
    // pos 3 the loop reads item 1 at index 1, item 2 at index 2, and stops on item 3.
    XQueryValueIf value = args[0].getNext();
    for (; value != null && pos != index; index++, value = args[0].getNext()) {
      // Intentionally empty
    }

    /*
     * When we exited the loop and value is not null, we can safely return the found type,
     * otherwise it means we have an invalid position.
     */
    if (value != null) {
      // Reaching here means the loop stopped on a matching position rather than on an exhausted
      // input.
      return ConstantResult.createResult(info, context, value);
    }
    else {
      throw new MinetraXQueryErrorException(info, "XPTY0004", "Invalid position in second argument to function item-at");
    }
  }

  public boolean checkNargs(int argc) {
    // requires two arguments
    return argc == 2;
  }

  public SequenceType getResultType() {
    return SequenceType.atomicSingleType((short) 350);
  }

  public SequenceType[] getTypes(int argc) {
    return SIGNATURE;
  }
}
