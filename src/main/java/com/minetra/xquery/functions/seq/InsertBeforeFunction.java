/*
 * Streams a sequence with another sequence inserted before a given 1-based position, driven by a
 * small state machine. BEFORE passes source items through while counting the position down.
 * INSERTED passes the inserted items, and AFTER passes what remains of the source. EXHAUSTED
 * covers a position past the end, where the inserted items go last. The source and position are
 * evaluated up front, but the inserted expression only when its turn comes.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

public class InsertBeforeFunction extends com.minetra.xquery.functions.LazyArgsFunction {

  @Override
  public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered,
      XQueryExpr[] args) {
    return new InsertBeforeIterator(info, context, ordered, args);
  }

  @Override
  public boolean acceptsArgCount(int argc) {
    return argc == 3;
  }

  private static final class InsertBeforeIterator extends ResultSequence {

    private static final int BEFORE = 0;
    private static final int INSERTED = 1;
    private static final int AFTER = 2;
    private static final int EXHAUSTED = 3;

    private final XQueryExpr insertExpr;
    private final ResultSequence source;
    private final ResultSequence positionExpr;
    private ResultSequence insertIterator;

    private int position;
    private int state;

    InsertBeforeIterator(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] args) {
      super(info, context);

      this.insertExpr = args[2];
      source = args[0].evaluate(context, ordered);
      positionExpr = args[1].evaluate(context, true);

      // The position is read once, here; an empty position argument raises XPTY0004.
      XQueryValue positionVal = positionExpr.getSingleItem();
      if (positionVal == null) {
        throw new MinetraXQueryErrorException(info, "XPTY0004",
            "Illegal parameter #2 to function fn:insert-before - required at least one item in typed expression, but found none");
      }

      position = positionVal.asInt();
      state = BEFORE;
    }

    @Override
    public XQueryValue nextItem() {
      XQueryValue value;
      switch (state) {
      case BEFORE:
        // A position of 1 or less inserts at the very start, so 0 and -3 both put the inserted
        // items first. The recursive call serves the first inserted item, or, if the insertion is
        // empty, passes straight on to the source.
        if (position <= 1) {
          state = INSERTED;
          insertIterator = insertExpr.evaluate(context, true);
          return nextItem();
        }
        // Each source item let through lowers the countdown, so position 3 passes two source items
        // before inserting.
        --position;
        value = source.nextItem();
        if (value != null)
          return value;
        // The source ended before the position was reached; the inserted items are appended, and
        // from now on EXHAUSTED returns only them.
        state = EXHAUSTED;
        insertIterator = insertExpr.evaluate(context, true);
        return insertIterator.nextItem();
      case INSERTED:
        value = insertIterator.nextItem();
        if (value != null)
          return value;
        state = AFTER; // fall through
      case AFTER:
        // Once the insertion is drained, the rest of the source follows with no more counting.
        return source.nextItem();
      case EXHAUSTED:
        return insertIterator.nextItem();
      }
      return null;
    }

    @Override
    public int getFlags() {
      return 0;
    }
  }

  @Override
  public SequenceType getResultType() {
    return SequenceType.ITEM_STAR;
  }

  @Override
  public SequenceType[] getSignatures(int argc) {
    return new SequenceType[] { SequenceType.ITEM_STAR,
        SequenceType.atomicSingleType(MinetraXQueryValueIf.INTEGER), SequenceType.ITEM_STAR };
  }

  @Override
  public boolean isUpdating() {
    return false;
  }
}
