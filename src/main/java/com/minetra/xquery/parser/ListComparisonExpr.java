/*
 * Composite node over a list of full-text selection nodes, dispatching visitors to
 * visitListComparison; all child handling is left to CompositeNode.
 */
package com.minetra.xquery.parser;

import java.util.List;
import java.util.Map;

class ListComparisonExpr extends CompositeNode {
    ListComparisonExpr(XQToken p,
                       Settings.OptionNode s,
                       List<FtSelectionNode> a) {
        super(p, s, a);
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) { return visitor.visitListComparison(this, data); }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        // Any ListComparisonExpr passes this check; the children are then compared by
        // CompositeNode.
        if (other instanceof ListComparisonExpr) {
            ListComparisonExpr o = (ListComparisonExpr)other;
            return super.isEquivalent(o, equivalentVars);
        }
        return false;
    }
}
