/*
 * Returns the argument sequence in reverse order. The first getNext call drains the input into a
 * linked stack, and each call then pops one item. Each input item is pushed on top, so the last
 * input item comes out first. The initialized flag keeps the drain to a single pass.
 */
package com.minetra.xquery.functions.seq;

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
public class Reverse extends DeterministicFunction {

  public XQueryResult createResult(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
    final XQueryResult res = new ReverseResult(info, context, ordered, args);
    return res;
  }

  public boolean checkNargs(int argc) {
    return argc == 1;
  }

  private static class ReverseResult extends XQueryResult {
    private final XQueryResult result;

    private boolean initialized;

    /**
     * Top of the stack of pending items; it is null when all items are popped, when the input was
     * empty, or before initialization.
     */
    private StackElt stack;

    ReverseResult(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
      super(info, context);
      this.result = args[0].createResult(context, ordered);
    }

    public XQueryValueIf getNext() {
      if (!initialized) {
        initialize();
      }
      if (stack == null) {
        return null;
      }
      else {
        final XQueryValueIf retval = stack.value;
        stack = stack.next;
        return retval;
      }
    }

    private void initialize() {
      XQueryValueIf value;
      while ((value = result.getNext()) != null) {
        // Pushing (a, b, c) leaves c on top with b and then a below it, so getNext yields c, b, a.
        stack = new StackElt(value, stack);
      }
      // Set after the loop, so an empty input still counts as drained and later calls return null
      // without reading the input again.
      initialized = true;
    }

    public long getCount() {
      // Reversal keeps the length, so the input's count is returned; the assertion requires that
      // initialize has not yet consumed the input.
      assert !initialized;
      return result.getCount();
    }

    public int getProperties() {
      // Passes on the input's property flags with the bit of value 2 cleared.
      return result.getProperties() & ~2;
    }
  }

  private static final class StackElt {
    private final XQueryValueIf value;

    private final StackElt next;

    private StackElt(XQueryValueIf value, StackElt next) {
      this.value = value;
      this.next = next;
    }
  }

  public SequenceType getResultType() {
    return SequenceType.ITEM_STAR;
  }

  public boolean isUpdating() {
    return false;
  }
}
