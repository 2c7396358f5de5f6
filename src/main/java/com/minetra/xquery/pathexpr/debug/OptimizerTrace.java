package com.minetra.xquery.pathexpr.debug;

import com.minetra.kernel.Session;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.IndexPlanKey;
import com.minetra.xquery.pathexpr.PathExpr2;

import java.io.PrintWriter;

/**
 * Interface for a class which posts debug information to the DebugXmlLogger.
 */
public interface OptimizerTrace {
    /**
     * @return true if path expressions have been recorded.
     */
    boolean hasPathExpressions();

    /**
     * Called to print the recorded path expressions.
     * 
     * @param printWriter
     *            The writer to print to.
     * @param session
     *            The session connected to the QueryContext2.
     * @param queryContext
     *            The QueryContext2.
     */
    void print(PrintWriter printWriter, Session session, QueryContext2 queryContext);

    /**
     * Called when optimizing a path expression.
     * 
     * @param pathExpr
     *            The path expression being optimized.
     * @return the IndexPlanDebug to use.
     */
    IndexPlanDebug startPathExpression(PathExpr2 pathExpr, IndexPlanKey indexPlanDescription);
}
