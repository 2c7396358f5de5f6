/*
 * Query-plan debug output that writes plain text lines to the shared PrintWriter and leaves the
 * query text out. The class reuses the header and plan printing of QueryDebugImpl, and adds a
 * factory for per-comparison debug objects. Each such object prints a "Found index"/"No index
 * found" line when it is created. Its append methods then print lines that begin with "but ...",
 * so they read as the reason why that index could not be used for the comparison. Every line
 * starts with the ExprInfo text of the owning debug object. This variant produces no XML.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.DomDocument;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.PathExpr;
import com.minetra.xquery.pathexpr.PnodeComparison;
import com.minetra.xquery.types.XQueryValue;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Implementation of query plan debug output
 */
public class QueryPlanDebugImpl extends QueryDebugImpl implements QueryPlanDebug {
    /**  constructor */
    public QueryPlanDebugImpl(PrintWriter printStream, ExprInfo exprInfo, PathExpr pathExpr,XQueryContext queryContext ) {
        super(printStream,exprInfo,pathExpr,queryContext);
    }

    /** The query text is not included in this debug output */
    @Override
    public boolean includeQueryText(){
        // QueryDebugImpl's constructor calls this override, so queryText stays null and
        // printTopLevelDebug skips the "Query text (trimmed)" line. The call runs before this
        // subclass's own fields are initialised, which is harmless here only because the method
        // returns a constant.
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.minetra.xquery.pathexpr.debug.QueryPlanDebug#getValueComparisonMatchesDebug(com.minetra.core.index.MinetraIndex, boolean)
     */
    public ValueComparisonMatchesDebug getValueComparisonMatchesDebug(MinetraIndex xi, boolean usedIndex) {
      // A new object is made on every call, and making it already prints the header line. A call
      // whose result is discarded still writes output.
      return new QueryPlanVDMDImpl(this, xi,usedIndex);
    }

    /** Value comparison debug that writes to the print writer of a QueryPlanDebugImpl */
    private static class QueryPlanVDMDImpl implements ValueComparisonMatchesDebug {

        /** The related QueryPlanDebugImpl */
        private final QueryPlanDebugImpl queryPlanDebug;

        /** Constructor */
        public QueryPlanVDMDImpl(QueryPlanDebugImpl queryPlanDebug, MinetraIndex index, boolean usedIndex) {
           this.queryPlanDebug = queryPlanDebug;
           PrintWriter printStream = queryPlanDebug.getPrintWriter();
           XQueryStackTraceElement exprInfo = queryPlanDebug.getExprInfo();
           // The header is written once, at construction. For example, an index named idx with
           // usedIndex true prints the ExprInfo followed by: Found index "idx".
           printStream.println(exprInfo + (usedIndex?
                        "Found index \"" + index.getName() + '"':
                         "No index found" ));
        }

        /* (non-Javadoc)
         * @see com.minetra.xquery.pathexpr.debug.ValueComparisonMatchesDebug#appendInfoForIndexAndCannotUseAllText()
         */
        public void appendInfoForIndexAndCannotUseAllText() {
            PrintWriter printStream = queryPlanDebug.getPrintWriter();
            XQueryStackTraceElement exprInfo = queryPlanDebug.getExprInfo();
            // This follows the constructor's header line, so the output reads as "Found index ...
            // but cannot use ...".
            printStream.println(exprInfo + "but cannot use index with FTI_GET_ALL_TEXT on text() condition.");
        }

        /* (non-Javadoc)
         * @see com.minetra.xquery.pathexpr.debug.ValueComparisonMatchesDebug#appendInfoForIndexAndFTIIncludeAttributes(int)
         */
        public void appendInfoForIndexAndFTIIncludeAttributes(int ftiIncludeAttributesNeeded) {
            PrintWriter printStream = queryPlanDebug.getPrintWriter();
            ExprInfo exprInfo = queryPlanDebug.getExprInfo();
            StringBuilder sb = new StringBuilder();
            sb.append(exprInfo);
            sb.append("but cannot use index ");
            // Only 0 selects "with"; any other value, negative ones included, selects "without".
            // For example, 0 yields "but cannot use index with FTI_INCLUDE_ATTRIBUTES".
            if ( ftiIncludeAttributesNeeded == 0){
                sb.append("with");
            }
            else {
                sb.append("without");
            }
            sb.append(" FTI_INCLUDE_ATTRIBUTES");
            printStream.println(sb.toString());
        }

        /* (non-Javadoc)
         * @see com.minetra.xquery.pathexpr.debug.ValueComparisonMatchesDebug#appendInfoForIndexTypeMismatch(short, int)
         */
        public void appendInfoForIndexTypeMismatch(short valueType, int indexValueType) {
            PrintWriter printStream = queryPlanDebug.getPrintWriter();
            XQueryStackTraceElement exprInfo = queryPlanDebug.getExprInfo();
            // The two type codes are resolved by different tables: the lookup value through
            // XQueryValue and the index through MinetraIndex.
            printStream.println(exprInfo + "but type of lookup value ("+
                          XQueryValue.nameFromType(valueType)+
                          ") doesn't match type of index ("+
                          MinetraIndex.nameFromType(indexValueType) +
                          ") ");
        }

        /* (non-Javadoc)
         * @see com.minetra.xquery.pathexpr.debug.ValueComparisonMatchesDebug#appendInfoForNonEqualityComparison(com.minetra.xquery.pathexpr.PnodeComparison)
         */
        public void appendInfoForNonEqualityComparison(PnodeComparison comparison) {
            PrintWriter printStream = queryPlanDebug.getPrintWriter();
            XQueryStackTraceElement exprInfo = queryPlanDebug.getExprInfo();
            // The comparison's toString is quoted in single quotes so it stands apart from the
            // explanation text.
            printStream.println(exprInfo + "but cannot optimize comparison '" +
                                  comparison.toString() + "' because of non-equality comparison");
        }

        /* (non-Javadoc)
         * @see com.minetra.xquery.pathexpr.debug.ValueComparisonMatchesDebug#appendInfoForTimesOptionWithMaxOccursOnly(com.minetra.xquery.pathexpr.PnodeComparison)
         */
        public void appendInfoForTimesOptionWithMaxOccursOnly(PnodeComparison comparison) {
            PrintWriter printStream = queryPlanDebug.getPrintWriter();
            XQueryStackTraceElement exprInfo = queryPlanDebug.getExprInfo();
            printStream.println(exprInfo + "but cannot optimize comparison '" + comparison.toString()
                  + "' because of times option with max occurs only");
        }

        /* (non-Javadoc)
         * @see com.minetra.xquery.pathexpr.debug.ValueComparisonMatchesDebug#appendInfoForStartsWithAndNonStringIndexes()
         */
        public void appendInfoForStartsWithAndNonStringIndexes() {
            PrintWriter printStream = queryPlanDebug.getPrintWriter();
            XQueryStackTraceElement exprInfo = queryPlanDebug.getExprInfo();
            printStream.println(exprInfo + "but can only use starts-with with string indexes");
        }

        /** Returns null; this debug emits no XML */
        @Override
        public Element emitXMLFragment(DomDocument owner) {
          // There is no XML form; callers that collect fragments receive null from this
          // implementation and must handle it.
          return null;
        }

    }

}
