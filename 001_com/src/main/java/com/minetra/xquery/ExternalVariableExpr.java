/*
 * Reads an external variable from the values the caller bound in the context, falling back to a
 * default expression when no value is bound. Bound values come as a plain Java iterator of objects
 * that ObjectSequenceIterator converts to items. A default expression's pull-style result sequence
 * is wrapped in IteratorAdapter so both sources look the same. Context timers are paused around
 * each fetch.
 */
package com.minetra.xquery;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.XQueryContext;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class ExternalVariableExpr
    extends XQueryExpr
{
   private final QName qname;

   private final XQueryExpr defaultExpr;


   public ExternalVariableExpr(ExprInfo info, QName qName, XQueryExpr defaultValue)
   {
      super(info);
      this.qname = qName;
      this.defaultExpr = defaultValue;
   }


   @Override
    public ResultSequence createIterator(XQueryContext context, boolean ordered)
   {
      return new ExternalVariableIterator(context, ordered);
   }


   @Override
    public SequenceType getSequenceType()
   {
      return SequenceType.ITEMS;
   }

   private class ExternalVariableIterator
       extends ObjectSequenceIterator
   {
      private Iterator<?> valueIterator;


      public ExternalVariableIterator(XQueryContext context, boolean ordered)
      {
         // The format gets the offending class name as {0} from ObjectSequenceIterator and the
         // variable name as {1}.
         super(ExternalVariableExpr.this.info, context, "class \"{0}\" is not a legal value for external variable {1}", qname);
         valueIterator = context.getParam(ExternalVariableExpr.this.qname);

         // A bound parameter always wins over the default; XPDY0002 is raised only when neither
         // exists.
         if (valueIterator == null)
         {
            // fall back to the default value expression
            if (defaultExpr != null)
            {
               valueIterator = new IteratorAdapter(defaultExpr.createIterator(context, ordered));
            }
            if (valueIterator == null)
               throw new MinetraXQueryErrorException(ExternalVariableExpr.this.info, "XPDY0002", "External variable " + qname + " not set");
         }
      }


      @Override
       public Item nextValue()
      {
         // timers are paused while the value is fetched
         context.pauseAllTimers(-1);
         Item result = super.nextValue();
         context.resumeAllTimers(-1);
         return result;
      }


      @Override
       public int getEstimatedSize()
      {
         // No size is known for caller-supplied values, so 0 is reported.
         return 0;
      }


      @Override
       protected Iterator<?> getSequence()
      {
         return valueIterator;
      }

   }


   @Override
    public void accept(ExprVisitor.AttributeWriter visitor)
   {
      super.accept(visitor);
      visitor.writeAttribute("qname", qname);
   }


   @Override
    public String getElementName()
   {
      return "external-variable-access";
   }

   /**
    * Adapts a ResultSequence, which signals its end by returning null, to java.util.Iterator.
    * hasNext reads one item ahead and keeps it until next hands it out.
    */
   private static class IteratorAdapter
       implements Iterator<Item>
   {
      private final ResultSequence source;

      private Item pending;

      private boolean hasPending = false;

      private boolean atEnd = false;


      IteratorAdapter(ResultSequence source)
      {
         this.source = source;
         pending = null;
      }


      @Override
       public boolean hasNext()
      {
         if (atEnd)
            return false;
         if (hasPending)
            return pending != null;
         // Reading ahead is needed because ResultSequence has no separate end test; the item is
         // held in pending until next is called.
         pending = source.nextValue();
         hasPending = true;
         atEnd = pending == null;
         return pending != null;
      }


      @Override
       public Item next()
      {
         // Past the end, next returns null rather than throwing NoSuchElementException.
         if (atEnd)
         {
            return null;
         }
         if (hasPending)
         {
            hasPending = false;
            return pending;
         }
         Item value = source.nextValue();
         if (value == null)
            atEnd = true;
         return value;
      }


      @Override
       public void remove()
      {
         throw new UnsupportedOperationException();
      }

   }
}
