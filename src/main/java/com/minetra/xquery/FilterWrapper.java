/*
 * Wraps a query result so that its items pass through the document filter of the static context
 * before being returned. Items are pulled from the source in batches, each batch is handed to the
 * filter, and the filter's output is drained before the next batch is read. When no filter is set,
 * wrap returns the result unchanged, so the wrapper adds no cost in that case.
 */
package com.minetra.xquery;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.LibraryChildNode;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.DynamicContext;
import com.minetra.xquery.context.XQueryContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class FilterWrapper
    extends ResultSequence
{
   private final ResultSequence source;

   /**
    * Starts as an empty iterator so the first nextValue call goes straight to fillBuffer.
    */
   private Iterator<FilterItem> filteredIter = Collections.<FilterItem>emptySet().iterator();

   private boolean atEnd;


   private FilterWrapper(ExprInfo info, XQueryContext context, ResultSequence source)
   {
      super(info, context);
      this.source = source;
   }


   public static ResultSequence wrap(ResultSequence result, XQueryContext context, ExprInfo info)
   {
      DynamicContext sc = context.getStaticContext();
      // The filter is checked once when wrapping; a filter set later does not affect an
      // already-unwrapped result.
      if (sc.hasDocumentFilter())
         return new FilterWrapper(info, context, result);
      else
         return result;
   }


   @Override
    public Item nextValue()
   {
      for (; ; )
      {
         if (filteredIter.hasNext())
         {
            FilterItem next = filteredIter.next();
            // Null entries and entries with null values from the filter are skipped, so only
            // non-null items reach the caller.
            Item value = next == null ? null : next.value;
            if (value != null)
               return value;
         }
         else if (atEnd)
         {
            return null;
         }
         else
         {
            fillBuffer();
         }
      }
   }


   private void fillBuffer()
   {
      DynamicContext sc = context.getStaticContext();
      int batchSize = sc.getDocumentFilterSizeHint();
      List<FilterItem> sequence = new ArrayList<FilterItem>();
      // A hint of 0 or less reads the whole source in one batch. With a hint of 100 and 250 items
      // the batches are 100, 100 and 50; the third sets atEnd. With exactly 200 items a third,
      // empty batch is read and passed to the filter before atEnd is set.
      for (int i = 0; batchSize <= 0 || i < batchSize; ++i)
      {
         Item value = source.nextValue();
         if (value == null)
         {
            atEnd = true;
            break;
         }
         sequence.add(new FilterItem(value));
      }
      // The filter may drop or reorder items within a batch but never sees items from two batches
      // together.
      filteredIter = sc.applyDocumentFilter(sequence).iterator();
   }


   @Override
    public int getEstimatedSize()
   {
      return source.getEstimatedSize();
   }

   private static final class FilterItem
       implements MinetraXQueryFilterIf.Item
   {
      private final com.minetra.xDB_10_3_0.Item value;


      private FilterItem(com.minetra.xDB_10_3_0.Item value)
      {
         this.value = value;
      }


      @Override
       public MinetraXQueryValueIf getFilterValue()
      {
         return value;
      }


      @Override
       public MinetraLibraryChildIf getLibraryChild()
      {
         DomNode node = value.getNode();
         DomDocument doc = node.getOwnerDomDocument();
         // A node without an owner document is treated as a library child itself; for a node
         // inside a document, the document is reported instead.
         return doc == null ? (LibraryChildNode) node : doc;
      }

   }
}
