package com.minetra.xquery.pathexpr;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * expression class for the ancestor-or-self axis
 */
public class AncestorOrSelfAxisExpr extends UnaryExpr {

    public AncestorOrSelfAxisExpr(ExprInfo info, XQueryExpr expr) {
        super(info, expr);
    }

    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return new AncestorOrSelfAxisResult(context);
    }

    private class AncestorOrSelfAxisResult extends XQueryResult {

        /**
         * the next node to return
         */
        private XQueryValueIf current;

        /**
         * construct an ancestor-or-self axis result. Execution of the result is
         * done in a lazy fashion, it may not get executed completely, so no
         * execution of the children is done upfront
         * @param context the query context
         */
        public AncestorOrSelfAxisResult(XQueryContext context) {
            super(AncestorOrSelfAxisExpr.this.info, context);
            XQueryResult result = AncestorOrSelfAxisExpr.this.expr
                    .createResult(context, true);
            // Only the first item of the child result is used. If there is none, current is null
            // and the sequence is empty.
            current = result.getValue();
        }

        /**
         * {@inheritDoc}
         */
        public XQueryValueIf getNext() {
            // The node is captured before stepping up, unlike the ancestor axis. So the context
            // node comes first, followed by its parents up to the top. After that every call
            // returns null.
            XQueryValueIf retval = current;
            if (current != null)
                current = current.getXQueryParentNode();
            return retval;
        }

        /**
         * {@inheritDoc}
         */
        public int getProperties() {
            return 1;
        }
    }

    public SequenceType getType() {
        return SequenceType.NODE_STAR;
    }

    /**
     * {@inheritDoc}
     */
    public String getElementName() {
        return "ancestor-or-self";
    }
}
