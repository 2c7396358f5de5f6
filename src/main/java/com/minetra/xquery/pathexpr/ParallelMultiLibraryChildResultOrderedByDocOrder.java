package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomLibrary;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.List;

/**
 * Returns the values of the parallel sub results one sub result after
 * another, in the order the sub results were created.
 */
public class ParallelMultiLibraryChildResultOrderedByDocOrder extends
        ParallelMultiLibraryChildResult {
    private ParallelMultiLibraryChildResult.BackgroundThreadQueue currentValuesQueue;

    /**
     * Creates a new instance given by the parameters.
     * 
     * @param pathExpr
     *            The path expression being evaluated.
     * @param context
     *            The context.
     * @param parent
     *            The library whose children are searched, or null if
     *            libraryRoots is used.
     * @param libraryRoots
     *            The library children to search when parent is null.
     * @param preds
     *            The predicates applied to the query.
     * @param ordered
     *            Whether the children are iterated in order.
     * @param oi
     *            The order instruction, may be null.
     * @param queryPlanDebug
     *            Writer for query plan debug output, may be null.
     */
    public ParallelMultiLibraryChildResultOrderedByDocOrder(
            PathExpr pathExpr, XQueryContext context, DomLibrary parent,
            List<? extends XQueryValueIf> libraryRoots, Predicate[] preds,
            boolean ordered, OrderInstruction oi, PrintWriter queryPlanDebug) {
        super(pathExpr, context, parent, libraryRoots, preds, ordered, oi, queryPlanDebug);
    }

    @Override
    XQueryValueIf getNextInternal() {
        // Null means all sub results have been drained.
        if (currentValuesQueue == null) {
            return null;
        }
        ParallelMultiLibraryChildResult.CachedXQueryValue value;
        try {
            // When a queue ends, move on to the next sub result's queue in creation order until
            // none remain.
            while ((value = currentValuesQueue.take()) == null) {
                ParallelMultiLibraryChildResult.SubResult currentResult = subResults.poll();
                if (currentResult == null) {
                    currentValuesQueue = null;
                    return null;
                }
                currentValuesQueue = currentResult.getResults();
            }
        } catch (InterruptedException e) {
            // An interrupted wait ends the sequence.
            return null;
        }
        return value.getValue();
    }

    @Override
    void initializeSubResult() {
        // The first sub result's queue is consumed first; it is removed from subResults so the
        // loop above continues with the rest.
        currentValuesQueue = subResults.remove().getResults();
    }
}
