/*
 * Holds one ordering key for a path: the steps to sort by, the direction, the order-greatest flag
 * and a collator name. A null step list marks score order.
 */
package com.minetra.xquery.parser;

import java.util.List;

class PathOrderInfo
{
    final List<PathPartAST> steps;
    final boolean ascending;
    final boolean orderGreatest;
    final String collator;
    
    public PathOrderInfo(List<PathPartAST> steps, boolean ascending, boolean orderGreatest, String collator)
    {
        this.steps = steps;
        this.ascending = ascending;
        this.orderGreatest = orderGreatest;
        this.collator = collator;
    }
    
    boolean isScoreOrder()
    {
        return steps == null;
    }
    
    static PathOrderInfo scoreOrder(boolean ascending)
    {
        return new PathOrderInfo(null, ascending, false, null);
    }

    public static PathOrderInfo pathOrder(List<PathPartAST> steps, boolean ascending, boolean orderGreatest, String collator)
    {
        return new PathOrderInfo(steps, ascending, orderGreatest, collator);
    }
}
