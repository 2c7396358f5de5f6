package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

/**This class implements an empty XQueryResult
 */
public final class EmptyResult extends SimpleResult
{

   public EmptyResult(ExprInfo info, XQueryContext context)
   {
      super(info, context);
   }

   /**
    * A null value signals that there is no item. The count and the estimate are both fixed at 0.
    */
   @Override
   public XQueryValueIf getValue()
   {
       return null;
   }

   @Override public long getCount()
   {
      return 0;
   }

    /**
     * Get the number of results of this expression.<br>
     * This method may do an estimation.
     */
    @Override public int getQueryResultSizeEstimation()
    {
        return 0;
    }
}
