package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicTypeCheckedFunction;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Returns the subsequence of values \u2013 copied no matter what type of QueryResult - starting at the
 * i-th value of the sequence (value&lt;sub&lt;j&gt;) where i equals the given startingLoc-argument,
 * or all values after the startingLoc-th item if no length-argument is given, or length number of
 * values if length&gt;=0, or no values if length&lt;0, if no length-argument is given.
 *
 * @TODO Check if deterministic
 */
public class Subsequence extends DeterministicTypeCheckedFunction {

  /**
   * Signature for <code>subsequence()</code>.
   */
  private static final SequenceType[] SIGNATURE = new SequenceType[] {

    // First argument is a any type
    SequenceType.ITEM_STAR,

    // Second argument is the numeric start position
    SequenceType.atomicSingleType((short) 303),

    // Last argument, length is of the same numeric type
    SequenceType.atomicSingleType((short) 303)
  };

  /**
   * Arity 2 takes everything from the start position on. Arity 3 also limits the count.
   */
  @Override
  protected XQueryResult callTyped(ExprInfo info, XQueryContext context, boolean ordered, XQueryResult[] args) {
    if (args.length == 2) {

      /*
       * The position is an integer, go skip as many items as possible, which might be
       * more thaN an integer...
       */
      final XQueryResult res = args[0];
      // The start is read with asLong and passed as a long, so it is not limited to int range.
      final long index = args[1].getValue().asNumber().round().asLong();
      return res.getSubsequence(index);
    }
    else {
      /*
       * Check if the start index is adjusted. A start index below 1 is changed to 1,
       * and the length of the sequence for such index is decreased instead for the
       * length that has been requested.
       */
      final XQueryResult res = args[0];
      // Start and length are rounded before conversion to long.
      XQueryValueIf startVal = args[1].getNext();
      long start = startVal.asNumber().round().asLong();
      final XQueryValueIf lengthVal = args[2].getNext();
      long length = lengthVal.asNumber().round().asLong();
      // A start below 1 is moved to 1, and the length shrinks by the positions cut off. Start -1
      // with length 4 covers positions -1 to 2, so it becomes start 1 with length 2.
      if (start <= 0) {
        length += (start - 1);
        start = 1;
      }
      return res.getSubsequence(start, length);
    }
  }

  public boolean checkNargs(int argc) {
    return argc == 2 || argc == 3;
  }

  public SequenceType getResultType() {
    return SequenceType.ITEM_STAR;
  }

  public SequenceType[] getTypes(int argc) {
    return SIGNATURE;
  }
}
