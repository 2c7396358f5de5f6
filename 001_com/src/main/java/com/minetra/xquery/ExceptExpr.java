/*
 * Computes the XQuery except of two node sequences. The right operand is read in full into a set
 * when the iterator is built, and the left operand is then streamed, dropping each node found in
 * that set. Both operands are type-checked as node sequences and are requested unordered; the
 * ordered flag is applied only by passing it to ExprIteratorFactory together with the except
 * iterator.
 */
package com.minetra.xquery;

import com.minetra.dom.DomNode;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.XQueryContext;

import java.util.HashSet;

public class ExceptExpr
    extends BinaryExpr
{
   public ExceptExpr(ExprInfo info, XQueryExpr left, XQueryExpr right)
   {
      super(info, left, right);
   }


   @Override
    public ResultSequence createIterator(XQueryContext context, boolean ordered)
   {
      ResultSequence iterator = new ExceptIterator(info, context, first, second);
      return ExprIteratorFactory.create(info, context, ordered, iterator);
   }


   @Override
    public SequenceType getSequenceType()
   {
      return SequenceType.ITEMS;
   }

   /**
    * XQuery except. Removes all nodes from the first sequence that appear in the second.
    */
   public static class ExceptIterator
       extends ResultSequence
   {
      private final ResultSequence leftIter;

      private final ResultSequence rightIter;

      private final HashSet<DomNode> excludedIds;

      private final XQueryExpr leftExpr;

      private final XQueryExpr rightExpr;


      public ExceptIterator(ExprInfo info, XQueryContext context, XQueryExpr left, XQueryExpr right)
      {
         super(info, context);
         leftExpr = left;
         rightExpr = right;
         leftIter = left.createIterator(context, false).checkType(info, "left hand value in except expression", SequenceType.NODES, false);
         rightIter = right.createIterator(context, false).checkType(info, "right hand value in except expression", SequenceType.NODES, false);
         // The right side is drained eagerly here, so its whole cost is paid before the first
         // result; for left (a, b, c) and right (b) the iterator yields a, then c. Membership uses
         // DomNode equality and hash code, so duplicates on the right count once.
         excludedIds = new HashSet<DomNode>();
         Item val;
         while ((val = rightIter.nextValue()) != null)
         {
            excludedIds.add(val.getNode());
         }
      }


      @Override
       public Item nextValue()
      {
         while (true)
         {
            Item val = leftIter.nextValue();
            if (val == null)
            {
               // release heap
               excludedIds.clear();
               return null;
            }
            // The set is only read while scanning, so a left node that repeats and is not excluded
            // is returned each time it appears.
            if (!excludedIds.contains(val.getNode()))
            {
               return val;
            }
         }
      }


      @Override
       public int getEstimatedSize()
      {
         // The left estimate is an upper bound, since except can only remove items from the left
         // sequence.
         return leftIter.getEstimatedSize();
      }

   }


   @Override
    public String getElementName()
   {
      return "except";
   }

}
