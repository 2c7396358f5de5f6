/*
 * Writes human-readable query-plan debug text to a PrintWriter, prefixing each line with the
 * expression info. A planner reports plan creation first, then either the chosen plan or that no
 * index plan was found. When optimization produced a different plan object, the chosen plan is
 * followed by its initial version. The query text is read once in the constructor, and only when
 * usesQueryText returns true.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.IndexListView;
import com.minetra.dom.DomLibraryChild;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.AbstractPathStep;
import com.minetra.xquery.pathexpr.PathExpr2;
import com.minetra.xquery.pathexpr.PathExprStep;
import com.minetra.xquery.pathexpr.PathStepNode;
import com.minetra.xquery.pathexpr.Pnode;

import java.io.PrintWriter;

public abstract class AbstractPlanDebug
{
    final PrintWriter printWriter;
    protected final ExprInfo exprInfo;
    protected final PathExpr2 pathExpr;
    protected final String queryText;
    protected final QueryContext2 queryContext;

    protected AbstractPlanDebug(PrintWriter printWriter, ExprInfo exprInfo, PathExpr2 pathExpr, QueryContext2 queryContext)
    {
        this.printWriter = printWriter;
        this.exprInfo = exprInfo;
        this.pathExpr = pathExpr;
        this.queryContext = queryContext;
        // usesQueryText is overridable and runs during construction, so a subclass override runs
        // before that subclass's own fields are set; when it returns false, queryText stays null
        // and printCreatingPlan skips the query-text line.
        this.queryText = usesQueryText() ? queryContext.getStaticContext().getQueryText() : null;
    }

    public void printCreatingPlan(DomLibraryChild node, IndexListView indexlist)
    {
        printWriter.println(exprInfo + "Creating query plan on node " + node.getFullPath());
        if ( queryText != null )
            printWriter.println(exprInfo + "Query text (trimmed): " + queryText.trim());
        printWriter.print(exprInfo + "for expression ");
        pathExpr.getRoot().printTree(printWriter, false);
        printWriter.println();
        // A null index list and a list with no XQuery-usable index both lead to the same
        // descendant-walk message.
        if ( indexlist == null || !indexlist.hasXQueryUsableIndexes() )
            printWriter.println(exprInfo + "No indexes, walking descendants");
    }

    public boolean usesQueryText()
    {
        return true;
    }

    public void printUsingPlan(AbstractPathStep initialIndexPlan, AbstractPathStep optimizedIndexPlan, PathStepNode walkRoot)
    {
        printWriter.println(exprInfo + "Using query plan:");
        printPlan(optimizedIndexPlan, walkRoot);
        // This is a reference comparison, so the initial plan is printed only when the optimizer
        // returned a different object, even if the two plans print the same.
        if ( initialIndexPlan != optimizedIndexPlan )
        {
            printWriter.println(exprInfo + "Initial version of plan was:");
            printPlan(initialIndexPlan, walkRoot);
        }
    }
    
    public void printNoPlan(XQueryValue top, boolean topLevel)
    {
        printWriter.println(exprInfo + "No query plan with indexes found, walking descendants");
    }

    public ExprInfo getExprInfo()
    {
        return exprInfo;
    }

    public PrintWriter getPrintWriter()
    {
        return printWriter;
    }

    /**
     * Prints the index plan and then, on the same line, the walk tree below walkRoot; walkRoot
     * itself is skipped and only its child subtree is printed.
     */
    private void printPlan(PathExprStep indexplan, Pnode walkRoot)
    {
        printWriter.print(exprInfo);
        indexplan.print(printWriter);
        Pnode next = walkRoot.asPathStep().getChild();
        if ( next != null )
            next.printTree(printWriter, true);
        printWriter.println();
    }

}
