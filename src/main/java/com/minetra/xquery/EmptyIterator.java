/*
 * Represents the empty sequence: a count and size estimate of 0 and a null empty value.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.XQueryContext;

public final class EmptyIterator
    extends BaseIterator
{
   public EmptyIterator(ExprInfo info, XQueryContext context)
   {
      super(info, context);
   }

   
   @Override
    public Item getEmptyValue()
   {
      return null;
   }


   @Override
    public long getCount()
   {
      return 0;
   }


   @Override
    public int getQueryResultSizeEstimation()
   {
      return 0;
   }


}
