/*
 * Text-only plan debugging: inherits the line-based plan reports of AbstractPlanDebug with the
 * query-text line turned off, and supplies per-index listeners. Each listener prints "Found index"
 * or "No index found" when it is created. Every rejection reason it reports afterwards is printed
 * as a follow-up line starting with "but", so the lines read as one explanation. The listeners
 * produce no XML.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.DomDocument;
import com.minetra.xDB_10_5_11.AtomicValue2;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.PathExpr2;
import com.minetra.xquery.pathexpr.ValueComparisonStep;

import java.io.PrintWriter;

import org.w3c.dom.Element;

public class QueryPlanDebug extends AbstractPlanDebug implements IndexPlanDebug2
{
    public QueryPlanDebug(PrintWriter printStream, ExprInfo exprInfo, PathExpr2 pathExpr, QueryContext2 queryContext)
    {
        super(printStream, exprInfo, pathExpr, queryContext);
    }

    /**
     * Called from the superclass constructor, so it must not depend on this class's fields;
     * returning false leaves queryText null.
     */
    @Override
    public boolean usesQueryText()
    {
        return false;
    }

    /**
     * Reads the writer and expression info from the owning QueryPlanDebug on each call rather than
     * caching them.
     */
    private static class IndexResultDebug implements IndexDebugListener
    {
        private final QueryPlanDebug queryPlanDebug;

        public IndexResultDebug(QueryPlanDebug queryPlanDebug, MinetraIndex index, boolean usable)
        {
            this.queryPlanDebug = queryPlanDebug;
            final PrintWriter printStream = queryPlanDebug.getPrintWriter();
            final ExprInfo exprInfo = queryPlanDebug.getExprInfo();
            // Printed at construction so the "but …" lines from later callbacks follow it. For
            // example, a usable index named X gives: Found index "X".
            printStream.println(exprInfo + (usable ? "Found index \"" + index.getName() + '"' : "No index found"));
        }

        @Override
        public void reportGetAllTextUnsupported()
        {
            final PrintWriter printStream = queryPlanDebug.getPrintWriter(); 
            final ExprInfo exprInfo = queryPlanDebug.getExprInfo(); 
            printStream.println(exprInfo + "but cannot use index with FTI_GET_ALL_TEXT on text() condition.");
        }

        @Override
        public void reportAttributesFlagMismatch(int ftiIncludeAttributesNeeded)
        {
            final PrintWriter printStream = queryPlanDebug.getPrintWriter(); 
            final ExprInfo exprInfo = queryPlanDebug.getExprInfo(); 
            StringBuilder sb = new StringBuilder();
            sb.append(exprInfo).append("but cannot use index ");
            // A needed value of 0 prints "with" and any other value, for example 1, prints
            // "without", naming the flag setting that rules the index out.
            if ( ftiIncludeAttributesNeeded == 0)
                sb.append("with");
            else
                sb.append("without");
            sb.append(" FTI_INCLUDE_ATTRIBUTES");
            printStream.println(sb.toString());
        }

        @Override
        public void reportValueTypeMismatch(short valueType, int indexValueType)
        {
            final PrintWriter printStream = queryPlanDebug.getPrintWriter(); 
            final ExprInfo exprInfo = queryPlanDebug.getExprInfo(); 
            // Both type codes are turned into readable names through static lookups, one on
            // AtomicValue2 and one on MinetraIndex.
            printStream.println(exprInfo + "but type of lookup value (" + AtomicValue2.nameOfTypeCode(valueType) + ") doesn't match type of index (" + MinetraIndex.nameFromType(indexValueType) + ") ");
        }

        @Override
        public void reportNonEqualityComparison(ValueComparisonStep comparison)
        {
            final PrintWriter printStream = queryPlanDebug.getPrintWriter(); 
            final ExprInfo exprInfo = queryPlanDebug.getExprInfo(); 
            printStream.println(exprInfo + "but cannot optimize comparison '" + comparison.toString() + "' because of non-equality comparison");
        }

        @Override
        public void reportTimesOptionComparison(ValueComparisonStep comparison)
        {
            final PrintWriter printStream = queryPlanDebug.getPrintWriter(); 
            final ExprInfo exprInfo = queryPlanDebug.getExprInfo(); 
            printStream.println(exprInfo + "but cannot optimize comparison '" + comparison.toString() + "' because of times option with max occurs only");
        }

        @Override
        public void reportStartsWithUnsupported()
        {
            final PrintWriter printStream = queryPlanDebug.getPrintWriter(); 
            final ExprInfo exprInfo = queryPlanDebug.getExprInfo(); 
            printStream.println(exprInfo + "but can only use starts-with with string indexes");
        }

        @Override
        public Element toElement(DomDocument document)
        {
            // This listener writes only text, so it has no XML element to return.
            return null;
        }
    }
    
    @Override
    public IndexDebugListener createIndexDebug(MinetraIndex index, boolean usable)
    {
        // A new listener is made per examined index, and its constructor prints the found or
        // not-found line at once.
        return new IndexResultDebug(this, index, usable);
    }
}
