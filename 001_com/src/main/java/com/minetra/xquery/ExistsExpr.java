/*
 * Implements both fn:exists and fn:empty as one expression, chosen by the flag, and decides the
 * answer by pulling at most one item from the operand.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.XQueryContext;

public class ExistsExpr
    extends UnaryExpr
{
   private final boolean isExists;


   public ExistsExpr(ExprInfo info, XQueryExpr arg, boolean exists)
   {
      super(info, arg);
      isExists = exists;
   }


   @Override
    public ResultSequence createIterator(XQueryContext context, boolean ordered)
   {
      return new ExistsTestIterator(context);
   }


   @Override
    public SequenceType getSequenceType()
   {
      return SequenceType.BOOLEAN_ONE;
   }

   private class ExistsTestIterator
       extends BooleanValue
   {
      private ResultSequence source;

      public ExistsTestIterator(XQueryContext context)
      {
         super(ExistsExpr.this.info, context);
      }


      @Override
       public boolean getBooleanValue()
      {
         source = operand.createIterator(context, false);
         Item val = source.nextValue();
         // A fresh operand iterator is built on every call and only its first item is read. For
         // exists, an empty operand gives (true != true) = false; for empty, it gives (true !=
         // false) = true.
         return val == null != isExists;
      }

   }


   @Override
    public String getElementName()
   {
      return isExists ? "exists" : "empty";
   }

}
