/*
 * Evaluates "instance of" by streaming the operand and checking each item against the sequence
 * type, stopping at the first item that does not match or at the second item when the type allows
 * only one.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.XQueryContext;

/**
 * This class implements the instance of op in an XQuery.
 *
 */
public class InstanceOfExpr
    extends UnaryExpr
{
   private final SequenceType sequenceType;


   public InstanceOfExpr(ExprInfo pos, SequenceType seqType, XQueryExpr arg)
   {
      super(pos, arg);
      sequenceType = seqType;
   }


   @Override
    public SequenceType getSequenceType()
   {
      return SequenceType.BOOLEAN_ONE;
   }


   @Override
    public ResultSequence createIterator(XQueryContext context, boolean ordered)
   {
      return new InstanceOfIterator(context, ordered);
   }


   private class InstanceOfIterator
       extends BooleanValue
   {
      private final ResultSequence operandIter;


      public InstanceOfIterator(XQueryContext context, boolean ordered)
      {
         super(InstanceOfExpr.this.info, context);
         operandIter = operand.createIterator(context, ordered);
      }


      @Override
       public boolean getBooleanValue()
      {
         Item val = operandIter.nextValue();
         // An empty operand depends only on the occurrence indicator, for example true for item()*
         // and false for item().
         if (val == null)
            return sequenceType.allowsEmpty();
         // When the sequence type's item type code is 4, any non-empty operand answers false.
         if (sequenceType.getItemType() == 4)
            return false;
         while (val != null)
         {
            if (!sequenceType.matches(val))
               return false;
            val = operandIter.nextValue();
            // The second item is read before deciding, so an operand of (1, 2) against xs:integer
            // fails here after 1 matched.
            if (val != null && !sequenceType.allowsMany())
               return false;
         }
         return true;
      }

   }


   @Override
    public void accept(ExprVisitor.AttributeWriter visitor)
   {
      super.accept(visitor);
      visitor.writeAttribute("type", sequenceType);
   }


   @Override
    public String getElementName()
   {
      return "instance-of";
   }

}
