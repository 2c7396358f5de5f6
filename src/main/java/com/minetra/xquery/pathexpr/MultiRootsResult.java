/*
 * Concatenates the results for a list of roots: each root gets its own result, built through the
 * library-child path when it is a DomBasicLibraryChild and without an index otherwise, and getNext
 * drains one result before building the next. A null current result marks the end.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class MultiRootsResult extends XQueryResult
{
    private final Iterator<? extends XQueryValueIf> roots;
    private final Predicate[] preds;
    private final boolean ordered;
    private final PathExpr pathExpr;

    private XQueryResult currentResult;
    private final PrintWriter queryPlanDebug;

    public MultiRootsResult(
        ExprInfo info,
        PathExpr pathExpr,
        XQueryContext context,
        List<? extends XQueryValueIf> libraryRoots,
        Predicate[] preds,
        boolean ordered,
        PrintWriter queryPlanDebug)
    {
        super(info, context);
        this.pathExpr = pathExpr;
        this.roots = libraryRoots.iterator();
        this.preds = preds;
        this.ordered = ordered;
        this.queryPlanDebug = queryPlanDebug;
        // next() is called without a hasNext check, so libraryRoots must hold at least one
        // element; an empty list makes the iterator throw NoSuchElementException.
        createResult(roots.next());
    }
    
    private void createResult()
    {
        if (!roots.hasNext())
        {
            currentResult = null;
            return;
        }
        createResult(roots.next());
    }

    private void createResult(XQueryValueIf firstLib)
    {
        if (firstLib instanceof  DomBasicLibraryChild)
       		currentResult = pathExpr.createLibraryChildResult(context, (DomBasicLibraryChild)firstLib, preds, ordered, null, false, queryPlanDebug);
        else
        	currentResult = pathExpr.createResultWithoutIndex(context, preds, firstLib, 0);  
    }

    public XQueryValueIf getNext()
    {
        while (currentResult != null)
        {
            XQueryValueIf result = currentResult.getNext();
            if (result != null)
                return result;
            // Builds the next root's result, or sets null when roots are exhausted, which ends the
            // loop.
            createResult();
        }
        return null;
    }

    public int getProperties()
    {
        // Reports 4 when pathExpr.onlyChildren() holds, else 0.
        return pathExpr.onlyChildren() ? 4 : 0;
    }
}
