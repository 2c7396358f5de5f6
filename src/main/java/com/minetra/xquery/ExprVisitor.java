package com.minetra.xquery;

public interface ExprVisitor
{
   void visit(Visitable expr);

   /**
    *
    * Used to generate a QueryPlan
    *
    */
   public interface AttributeWriter
   {
      /**
       * Callers may pass null; QueryPlanSerializer skips the attribute in that case.
       */
      void writeAttribute(String name, Object value);

   }
}
