/*
 * Normalises a node result into a node set. In ordered mode, a result that is not already sorted
 * and unique is drained into an OrderSorter, which then serves the values. In unordered mode only
 * uniqueness is ensured, through DistinctNodesResult. Results that already have the needed
 * property bits are returned unchanged.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.seq.DistinctNodesResult;
import com.minetra.xquery.types.XQueryValueIf;
import com.minetra.xquery.util.OrderSorter;

/**
 * Helper Result class that removes all duplicates from the results of subresult r and, if ordered,
 * puts them in document order.
 */
public final class NodeSetResult extends XQueryResult {

    private final OrderSorter sorter;

    private final int properties;

    private final int resultSizeEstimation;

    public static XQueryResult createResult(ExprInfo info, XQueryContext context, boolean ordered, XQueryResult r) {
        int properties = r.getProperties();
        // The size estimate is taken before the input is drained.
        int countEstimation = r.getQueryResultSizeEstimation();
        if (ordered) {
            // already sorted in document order (2) and unique (1)
            if ((properties & 3) == 3) {
                return r;
            }
            XQueryValueIf value;
            OrderSorter sorter = new OrderSorter();
            // The whole input is read here, before the first value is returned.
            while ((value = r.getNext()) != null) {
                sorter.add(value);
            }
            // With zero or one value, no sorter-backed result is needed, so a constant result is
            // returned.
            if (sorter.isAtMostOne()) {
                return ConstantResult.createResult(info, context, sorter.getNext());
            }
            // The sorted output keeps the input's other bits and gains the sorted and unique bits;
            // for example, input bits 4 give 7.
            int nodeSetProperties = properties | 2 | 1;
            return new NodeSetResult(info, context, sorter, nodeSetProperties, countEstimation);
        } else {
            // not unique yet
            if ((properties & 1) == 0) {
                return new DistinctNodesResult(info, context, r);
            } else {
                return r;
            }
        }
    }

    private NodeSetResult(ExprInfo info, XQueryContext context, OrderSorter sorter, int properties,
            int countEstimation) {
        super(info, context);
        this.sorter = sorter;
        this.properties = properties;
        resultSizeEstimation = countEstimation;
    }

    public XQueryValueIf getNext() {
        return sorter.getNext();
    }

    @Override
    public int getProperties() {
        return properties;
    }

    @Override
    public int getQueryResultSizeEstimation() {
        return resultSizeEstimation;
    }

}
