/*
 * Yields a sequence in reverse order. On the first nextItem the whole source is read into a singly
 * linked stack of ReverseNode cells, each new item pushed on top, so the head holds the last
 * source item. Later calls pop from the head. The source is evaluated when the iterator is built
 * but read only on first demand.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

public class ReverseFunction extends com.minetra.xquery.functions.LazyArgsFunction {

  @Override
  public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered,
      XQueryExpr[] args) {
    return new ReverseIterator2(info, context, ordered, args);
  }

  @Override
  public boolean acceptsArgCount(int argc) {
    return argc == 1;
  }

  private static class ReverseIterator2 extends ResultSequence {

    private final ResultSequence source;
    private boolean initialized;
    private ReverseNode head;

    ReverseIterator2(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] a1) {
      super(info, context);
      this.source = a1[0].evaluate(context, ordered);
    }

    @Override
    public XQueryValue nextItem() {
      // Buffering waits for the first call; an empty source leaves head null, so every call
      // returns null.
      if (!initialized)
        initialize();
      if (head == null)
        return null;
      XQueryValue retval = head.value;
      head = head.next;
      return retval;
    }

    private void initialize() {
      XQueryValue value;
      while ((value = source.nextItem()) != null) {
        // Pushing onto the head reverses the order: source (a,b,c) gives the chain c, b, a.
        head = new ReverseNode(value, head);
      }
      initialized = true;
    }

    @Override
    public long getCount() {
      // The count comes from the source, which has the same number of items. With assertions on,
      // this must be called before the first nextItem, since buffering consumes the source.
      assert !initialized;
      return source.getCount();
    }

    @Override
    public int getFlags() {
      return source.getFlags() & ~2;
    }

  }

  /**
   * Immutable stack cell holding one item and the cell pushed before it.
   */
  private static final class ReverseNode {

    private final XQueryValue value;
    private final ReverseNode next;

    private ReverseNode(XQueryValue value, ReverseNode next) {
      this.value = value;
      this.next = next;
    }
  }

  @Override
  public SequenceType getResultType() {
    return SequenceType.ITEM_STAR;
  }

  @Override
  public SequenceType[] getSignatures(int argc) {
    return new SequenceType[] { SequenceType.ITEM_STAR };
  }

  @Override
  public boolean isUpdating() {
    return false;
  }

}
