package com.minetra.xquery.pathexpr;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Following axis: the nodes after the context node in document order, excluding its descendants
 * and ancestors.
 */
public class FollowingAxisExpr extends UnaryExpr {

    public FollowingAxisExpr(ExprInfo info, XQueryExpr expr) {
        super(info, expr);
    }

    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return new FollowingAxisResult(context);
    }

    private class FollowingAxisResult extends XQueryResult {

        private XQueryValueIf current;

        /**
         * Skips the subtree of the current node: moves to the next sibling of
         * the current node or of its nearest ancestor that has one. The current
         * node becomes null when a document node (node type 9) is reached or
         * when there are no more parent nodes.
         */
        private void next() {
            while (current != null) {
                // The walk stops at a document node, so it never moves past the document
                // containing the context node.
                if (current.getNodeType() == 9) {
                    current = null;
                    return;
                } else {
                    XQueryValueIf next = current.getXQueryNextSibling();
                    if (next != null) {
                        current = next;
                        return;
                    } else {
                        current = current.getXQueryParentNode();
                    }
                }
            }
        }

        public FollowingAxisResult(XQueryContext context) {
            super(FollowingAxisExpr.this.info, context);
            XQueryResult result = FollowingAxisExpr.this.expr.createResult(context, true);
            current = result.getValue();
            // next() runs once before any result, so the context node and its subtree are skipped.
            // The first result is the next sibling of the context node or of its nearest ancestor
            // that has one.
            next();
        }

        public XQueryValueIf getNext() {
            XQueryValueIf retval = current;
            if (retval == null) {
                return null;
            }
            // Children are visited before moving on, so following nodes come with their
            // descendants in document order.
            XQueryValueIf next = current.getXQueryFirstChild();
            if (next == null) {
                next();
            } else {
                current = next;
            }
            return retval;
        }

        public int getProperties() {
            return 3;
        }
    }

    public SequenceType getType() {
        return SequenceType.NODE_STAR;
    }

    /**
     * {@inheritDoc}
     */
    public String getElementName() {
        return "following";
    }
}
