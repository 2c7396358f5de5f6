package com.minetra.xquery.pathexpr;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * expression class for the ancestor axis
 */
public class AncestorAxisExpr extends UnaryExpr {

    public AncestorAxisExpr(ExprInfo info, XQueryExpr expr) {
        super(info, expr);
    }

    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return new AncestorAxisResult(context);
    }

    private class AncestorAxisResult extends XQueryResult {

        /**
         * the current ancestor
         */
        private XQueryValueIf current;

        /**
         * construct an ancestor axis result. Execution of the result is done in
         * a lazy fashion, it may not get executed completely, so no execution
         * of the children is done upfront
         * @param context the query context
         */
        AncestorAxisResult(XQueryContext context) {
            super(AncestorAxisExpr.this.info, context);
            XQueryResult result = AncestorAxisExpr.this.expr
                    .createResult(context, true);
            // Only the first item of the child result is used, so the axis climbs from one context
            // node. An empty child result leaves current null and the sequence empty.
            current = result.getValue();
        }

        /**
         * {@inheritDoc}
         */
        public XQueryValueIf getNext() {
            // The context node itself is never returned. The first call already steps to its
            // parent. Once the top of the chain is passed, current stays null and every later call
            // returns null.
            if (current != null)
                current = current.getXQueryParentNode();
            return current;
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
        return "ancestor";
    }
}
