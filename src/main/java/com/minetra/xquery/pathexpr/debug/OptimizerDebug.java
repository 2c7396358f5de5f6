package com.minetra.xquery.pathexpr.debug;

import com.minetra.kernel.Session;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.IndexPlanDescription;
import com.minetra.xquery.pathexpr.PathExpr;

import java.io.PrintWriter;

/**
 * Interface for debug support for the optimizer.
 */
public interface OptimizerDebug {

	/**
	 * @return <code>true</code> if there is any information recorded in this debug instance
	 */
	public boolean isNonempty();

	/**
	 * Produces output to the specified <code>PrintWriter</code>, describing the index-related
	 * aspects of the compiled query, along with the optimizer's runtime decisions (what indexes were considered, and
	 * why they were kept or eliminated). 
	 * 
	 * @param out
	 *            The <code>PrintWriter</code> on which to write the debug output.
	 * @param sess
	 *            the session in which to execute this query 
	 * @param xqc
	 *            the context in which to set up this XQuery	 */
	public void emitText(PrintWriter out, Session sess, XQueryContext xqc);

	/**
	 * Gets the debug class that can be used for logging the optimization steps for the specified <code>PathExpr</code>.
	 * 
	 * @param pe
	 *            the path expression for the desired instance of <code>PathExpressionDebug</code>
	 * @param indexPlanDescription
	 *            describes details of how the optimization is being done
	 * @return a debug class instance for logging Path Expression optimizations
	 */
	public PathExpressionDebug getPathExpressionDebug(PathExpr pe, IndexPlanDescription indexPlanDescription);
}
