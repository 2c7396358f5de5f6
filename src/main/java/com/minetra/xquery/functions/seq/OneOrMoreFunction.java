/*
 * Passes a sequence through unchanged but raises FORG0004 when it is empty. The iterator reads the
 * first item in its constructor, so the error surfaces when the function is evaluated rather than
 * on first read. After that it keeps one item of look-ahead: each nextItem returns the buffered
 * item and fetches the next one.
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
import com.minetra.xquery.types.XQueryValueIf;

public class OneOrMoreFunction extends com.minetra.xquery.functions.LazyArgsFunction {

   @Override
   public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] args) {
      return new OneOrMoreIterator(info, context, ordered, args);
   }

   @Override
   public boolean acceptsArgCount(int argc) {
      return argc == 1;
   }

   private static class OneOrMoreIterator extends ResultSequence {

      private final ResultSequence inputIterator;
      private XQueryValue current;

      OneOrMoreIterator(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] args) {
         super(info, context);
         inputIterator = args[0].evaluate(context, ordered);
         // This eager read is what makes an empty input fail here rather than on first use.
         current = inputIterator.nextItem();
         if (current == null) {
            throw new MinetraXQueryErrorException(info, "FORG0004",
                  "fn:one-or-more called with a sequence containing zero items");
         }
      }

      @Override
      public XQueryValue nextItem() {
         XQueryValue resultValue = current;
         // Once the buffer is null the source is not read again, so calls after the end keep
         // returning null.
         if (current != null) {
            current = inputIterator.nextItem();
         }
         return resultValue;
      }

      @Override
      public int getFlags() {
         // Items pass through unchanged and in order, so the source's flags are reported as they
         // are.
         return inputIterator.getFlags();
      }
   }

   @Override
   public SequenceType getResultType() {
      return SequenceType.create(XQueryValueIf.ITEM, null, MinetraXQueryValueIf.ANY_TYPE, (short) 2);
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
