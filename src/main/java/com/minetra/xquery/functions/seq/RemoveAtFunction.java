/*
 * Lazily yields a sequence without the item at one 1-based position. The position is read once in
 * the constructor. Each nextItem counts the items read from the source and skips only the one
 * whose count equals that position.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

public class RemoveAtFunction extends ArgumentCheckedFunction {

  private static final SequenceType[] argTypes = {
      SequenceType.ITEM_STAR,
      SequenceType.atomicSingleType(MinetraXQueryValueIf.INTEGER) };

  @Override
  public boolean acceptsArgCount(int argc) {
    return argc == 2;
  }

  private static class RemoveAtIterator extends ResultSequence {
    private final ResultSequence source;
    private final int position;
    private int index;

    RemoveAtIterator(ExprInfo info, QueryContext2 context, ResultSequence[] args) {
      super(info, context);
      source = args[0];
      position = args[1].getSingleItem().asInt();
      index = 0;
    }

    @Override
    public XQueryValue nextItem() {
      XQueryValue value;
      while (true) {
        value = source.nextItem();
        if (value == null)
          return null;
        ++index;
        // At most one item is skipped; a position of zero, a negative one, or one past the end
        // removes nothing. E.g. position 2 over (a,b,c) yields a, then c.
        if (index != position)
          return value;
      }
    }

    @Override
    public int getFlags() {
      // Flags come straight from the source.
      return source.getFlags();
    }
  }

  @Override
  public SequenceType getResultType() {
    return SequenceType.ITEM_STAR;
  }

  @Override
  protected ResultSequence invoke(ExprInfo info, QueryContext2 context, boolean ordered,
      ResultSequence[] args) {
    return new RemoveAtIterator(info, context, args);
  }

  @Override
  public SequenceType[] getSignatures(int argc) {
    return argTypes;
  }

}
