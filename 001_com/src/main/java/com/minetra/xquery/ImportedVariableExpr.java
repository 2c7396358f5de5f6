/*
 * Reads a variable declared in an imported module by looking up, in the sub-context for that
 * module's namespace, the lazy binding at a fixed index. The returned iterator walks that binding
 * position by position.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.LazyBinding;
import com.minetra.xquery.context.XQueryContext;

public class ImportedVariableExpr
    extends XQueryExpr
{
   final int  varIndex;
   final String namespace;


   public ImportedVariableExpr(ExprInfo info, String importedNS, int varAddr)
   {
      super(info);
      this.varIndex = varAddr;
      this.namespace = importedNS;
   }


   @Override
    public ResultSequence createIterator(XQueryContext context, boolean ordered)
   {
      return new VariableIterator(context);
   }


   @Override
    public SequenceType getSequenceType()
   {
      return SequenceType.ITEMS;
   }

   class VariableIterator
       extends ResultSequence
   {
      private final LazyBinding declaredVar;
      private int position;

      VariableIterator(XQueryContext context)
      {
         super(ImportedVariableExpr.this.info, context);
         // The binding is looked up once per iterator, so every iterator made from this expression
         // starts reading at position 0.
         declaredVar = context.getSubContext(namespace).getDeclaredVar(varIndex);
      }


      @Override
       public Item nextValue()
      {
         // Positions run 0, 1, 2 and so on; the binding decides what is returned past its last
         // item.
         return declaredVar.getItem(position++);
      }


      @Override
       public int getEstimatedSize()
      {
        return declaredVar.getSizeEstimate();
      }
   }


   @Override
    public String getElementName()
   {
      return "imported-variable-access";
   }
}
