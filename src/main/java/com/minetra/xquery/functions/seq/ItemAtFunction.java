/*
 * Returns the single item at a 1-based position of a sequence. A position that is zero, negative
 * or past the end raises XPTY0004. The sequence is read from the start until the position is
 * reached, and the item found is wrapped as a constant result.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

public class ItemAtFunction extends ArgumentCheckedFunction {

  private static final SequenceType[] argTypes = {
      SequenceType.ITEM_STAR,
      SequenceType.atomicSingleType(MinetraXQueryValueIf.INTEGER) };

  @Override
  public boolean acceptsArgCount(int argc) {
    return argc == 2;
  }

  @Override
  public SequenceType getResultType() {
    return SequenceType.atomicSingleType(MinetraXQueryValueIf.ANY_TYPE);
  }

  @Override
  protected ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean ordered,
      ResultSequence[] args) {
    int index = 1;
    int pos = args[1].getSingleItem().asInt();
    // Positions below 1 are rejected before the sequence is read at all.
    if (pos <= 0) {
      throw new MinetraXQueryErrorException(info, "XPTY0004",
          "Invalid position in second argument to function item-at");
    }

    XQueryValue value = args[0].nextItem();
    // index is the position of value; the loop stops when the two agree or the source runs out.
    // E.g. pos 3 over (a,b,c,d) stops on c; over (a,b) it stops on null.
    for (; value != null && pos != index; ++index, value = args[0].nextItem()) {
      continue;
    }

    // Null here means the sequence had fewer than pos items.
    if (value != null) {
      return ConstantResult.create(info, context, value);
    }
    throw new MinetraXQueryErrorException(info, "XPTY0004",
        "Invalid position in second argument to function item-at");
  }

  @Override
  public SequenceType[] getSignatures(int argc) {
    return argTypes;
  }

}
