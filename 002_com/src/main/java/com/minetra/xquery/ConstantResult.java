package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

/**This class implements a XQueryResult for wrapped values.<BR>
 */
public final class ConstantResult extends SimpleResult
{
    /**
     * create a result for a constant.
     */
    public static XQueryResult createResult(ExprInfo info, final XQueryContext context, final XQueryValueIf c)
    {
        // A null value becomes an empty result. This means a ConstantResult always holds exactly
        // one item, which is why getCount and the estimate both return 1.
        if (c == null) {
            return new EmptyResult(info, context);
        }
        return new ConstantResult(info, context, c);
    }

    /** Construct a new ConstantResult for the object c.
     */
    private ConstantResult(ExprInfo info, final XQueryContext context, final XQueryValueIf c)
    {
        super(info, context);
        // The constructor is reachable only through createResult, which has already filtered out
        // null. toString relies on this.
        assert c!=null;
        constant=c;
    }

    /** Pointer to the constant result of this expression
     */
    private XQueryValueIf constant;

    /** Get the result of this expression.
     * @return XQueryValueIf with the constant result.
     */
    @Override
    public final XQueryValueIf getValue()
    {
        return constant;
    }

    /** Get the size of the result of this expression.<br>
     */
    @Override
    public long getCount()
    {
        return 1;
    }

    @Override
    public String toString()
    {
        return "ConstantResult ["+constant.toString()+"]";
    }

      /** Get the number of results of this expression.<br>
        */
      @Override public int getQueryResultSizeEstimation()
      {
          return 1;
      }
}
