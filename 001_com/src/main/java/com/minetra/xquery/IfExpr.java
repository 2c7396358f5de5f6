/*
 * Evaluates an XQuery if/then/else by evaluating the condition once, when the iterator or count
 * estimate is requested, and delegating wholly to the chosen branch. The static type is the union
 * of both branches, because either may run.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;

public class IfExpr
    extends XQueryExpr
{
   private final XQueryExpr condition;

   private final XQueryExpr thenExpr;

   private final XQueryExpr elseExpr;


   public IfExpr(ExprInfo info, XQueryExpr condition, XQueryExpr thenExpr, XQueryExpr elseExpr)
   {
      super(info);
      this.condition = condition;
      this.thenExpr = thenExpr;
      this.elseExpr = elseExpr;
   }


   @Override
    public ResultSequence createIterator(XQueryContext context, boolean ordered)
   {
      // The condition is evaluated at iterator creation, not lazily, so the returned iterator is
      // the branch's own and carries no reference to the if expression.
      ResultSequence conditional = condition.createIterator(context, false);
      if (conditional.getBooleanValue())
         return thenExpr.createIterator(context, ordered);
      else
         return elseExpr.createIterator(context, ordered);
   }


   @Override
    public long getCountEstimate(XQueryContext context)
   {
      // The condition is evaluated again here, separately from createIterator, so an estimate
      // costs one full condition evaluation.
      ResultSequence conditional = condition.createIterator(context, false);
      if (conditional.getBooleanValue())
         return thenExpr.getCountEstimate(context);
      else
         return elseExpr.getCountEstimate(context);
   }


   @Override
    public SequenceType getSequenceType()
   {
      SequenceType thenType = thenExpr.getSequenceType();
      SequenceType elseType = elseExpr.getSequenceType();
      // Occurrence and item type are combined in two steps, so a branch that may be empty makes
      // the whole result possibly empty.
      thenType = thenType.combineOccurrence(elseType.getOccurrence());
      thenType = thenType.combineItemType(elseType.getItemType());
      return thenType;
   }


   @Override
    public String getElementName()
   {
      return "if";
   }

}
