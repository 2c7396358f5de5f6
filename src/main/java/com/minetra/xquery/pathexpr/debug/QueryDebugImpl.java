package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.MinetraIndexList;
import com.minetra.dom.DomLibraryChild;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.Inode;
import com.minetra.xquery.pathexpr.InodeWithPlan;
import com.minetra.xquery.pathexpr.PathExpr;
import com.minetra.xquery.pathexpr.Pnode;
import com.minetra.xquery.pathexpr.PnodePath;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;

/**
 * Common functionality of query plan debug output
 */
public abstract class QueryDebugImpl {

    /** Used to write debug info for a path expression */
    final PrintWriter printWriter;
    /** ExprInfo of level of query this debug pertains to */
    protected final ExprInfo exprInfo;
    /** PathExpr this debug is about */
    protected final PathExpr pathExpr;
    /** The query text */
    protected final String queryText;
    /** The X-Hive query context*/
    protected final XQueryContext queryContext;

    protected QueryDebugImpl(PrintWriter printWriter, ExprInfo exprInfo, PathExpr pathExpr,XQueryContext queryContext ) {
        this.printWriter = printWriter;
        this.exprInfo = exprInfo;
        this.pathExpr = pathExpr;
        this.queryContext = queryContext;
        // The constructor calls includeQueryText(), so an override runs before the subclass's own
        // fields are set and must not depend on them. When it returns false, queryText stays null
        // and the query text line is never printed.
        this.queryText= includeQueryText()? queryContext.getStaticContext().getQueryText() : null;
    }

    /** Prints debug info that must be done at beginning of TopInode level */
    public void printTopLevelDebug(DomLibraryChild lc, MinetraIndexList indexlist) {
      printWriter.println(exprInfo + "Creating query plan on node " + lc.getFullPath());
      if (queryText != null) printWriter.println(exprInfo + "Query text (trimmed): " + queryText.trim());
      printWriter.print(exprInfo + "for expression ");
      pathExpr.getRoot().printPath(printWriter, false);
      printWriter.println();
      // A null index list and a list without XQuery-usable indexes print the same message.
      if ( indexlist == null || !indexlist.hasDuplicates()) {
          printWriter.println(exprInfo + "No indexes, walking descendants");
      }
    }
    
    /** Whether the query text is included in the debug output */
    public boolean includeQueryText(){
        return true;
    }

    /** Print selected query plan in debug */
    public
    void printSelectedPlan(InodeWithPlan initialIndexPlan, final InodeWithPlan optimizedIndexPlan, PnodePath walkRoot) {
      printWriter.println(exprInfo + "Using query plan:");
      printIndexPlan(optimizedIndexPlan, walkRoot);
      // This is a reference comparison. The initial plan is printed only when optimization
      // returned a different object, even if the two plans would print the same.
      if (initialIndexPlan != optimizedIndexPlan ) {
        printWriter.println(exprInfo + "Initial version of plan was:");
        printIndexPlan(initialIndexPlan, walkRoot);
      }
    }

    /** Debug where no plan with indexes found */
    public void printNoQueryPlanWithIndexesFound(XQueryValueIf top, boolean topLevel) {
      printWriter.println(exprInfo + "No query plan with indexes found, walking descendants");
    }

    /** Return ExprInfo */
    public ExprInfo getExprInfo() {
      return exprInfo;
    }

    /** Return PrintWriter */
    public PrintWriter getPrintWriter() {
      return printWriter;
    }

    /** Print an index plan */
    private void printIndexPlan(Inode indexplan, Pnode walkRoot) {
      printWriter.print(exprInfo);
      indexplan.printIndexPlan(printWriter);
      // The walk root's child path is appended after the plan. When it has no child, the line
      // holds only the plan.
      PnodePath root = walkRoot.asPnodePath();
      Pnode next = root.getChild();
      if (next != null) {
          next.printPath(printWriter, true);
      }
      printWriter.println();
    }
}
