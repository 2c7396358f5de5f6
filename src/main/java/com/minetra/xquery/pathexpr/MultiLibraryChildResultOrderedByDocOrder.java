/*
 * Streams the results of each eligible child in turn: a per-child result is built for the current
 * child, drained, then replaced by one for the next child until the children run out. No order
 * instruction is passed to the per-child results.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.List;

final class MultiLibraryChildResultOrderedByDocOrder extends MultiLibraryChildResult
{
    private XQueryResult result;

    MultiLibraryChildResultOrderedByDocOrder(PathExpr pathExpr, XQueryContext context, DomLibrary parent, List<? extends XQueryValueIf> libraryRoots, Predicate[] preds,
            boolean ordered, OrderInstruction oi, PrintWriter queryPlanDebug)
    {
        super(pathExpr, context, parent, libraryRoots, preds, ordered, oi, queryPlanDebug);
    }

    @Override
    public XQueryValueIf getNext()
    {
        // Null only when no eligible child existed at construction.
        if (result == null)
            return null;
        while (true)
        {
            XQueryValueIf value = result.getNext();
            if (value != null)
                return value;
            // Current result is exhausted; advance to the next child and build its result, or stop
            // when none is left.
            next();
            if (getCurrent() == null)
                return null;
            createSubResult ();
        }
    }

    private void createSubResult ()
    {
        DomBasicLibraryChild current = getCurrent ();
        if(current != null)
        {
            result = pathExpr.createLibraryChildResult(context, current, preds, ordered, null, false, queryPlanDebug);
        }
        else
            result = null;
    }

    @Override
    void initializeSubResult()
    {
        createSubResult();
    }

}
