package com.minetra.xquery.functions.seq;

import com.minetra.xquery.BooleanResult;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Tests if two sequences of nodes are equal node for node and yields "true" if this is the case,
 * or "false" if the sequences differ in length or corresponding items are not equal,
 * or the empty sequence if either argument is the empty sequence.
 *
 * @TODO Check if deterministic
 */
public class SequenceNodeEqual extends DeterministicFunction {

  boolean mustBeOptionalBoolean() {
    return true;
  }

  /**
   * Both inputs are evaluated ordered whatever the ordered flag says. The answer is computed here,
   * not when the result is read.
   */
  public XQueryResult createResult(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {

    /*
     * This is tricky, we want to use lazy evaluation as much as possible
     * as the result determination is done special. First we evaluate the first value of each sequence.
     */
    final XQueryResult result1 = args[0].createResult(context, true);
    XQueryValueIf value1 = result1.getNext();
    if (value1 == null) {
      return new EmptyResult(info, context);
    }
    else {

      /*
       * Only test the nodes if the given argument was not de empty sequence.
       */
      final XQueryResult result2 = args[1].createResult(context, true);
      // The second argument is created only when the first is non-empty. Either being empty yields
      // the empty sequence, not false.
      XQueryValueIf value2 = result2.getNext();
      if (value2 == null) {
        return new EmptyResult(info, context);
      }
      else {

        /*
         * If all items from the first sequence are equal to the items in the second sequence
         * and both sequence have been completely exhausted, the result will be true, false otherwise.
         */
        for (; value1 != null && value1.equals(value2); value1 = result1.getNext(), value2 = result2.getNext()) {
          // Intentionally empty
        }
        // True needs both inputs exhausted together. If the second input is shorter, equals
        // receives null and the loop ends with value1 set, giving false.
        final boolean result = value1 == null && value2 == null;
        return new BooleanResult(info, context) {
          public boolean getBooleanValue() {
            return result;
          }
        };
      }
    }
  }

  public boolean checkNargs(int argc) {
    return argc == 2;
  }

  public SequenceType getResultType() {
    return SequenceType.atomicSingleType((short) 301);
  }

  public boolean isUpdating() {
    return false;
  }
}
