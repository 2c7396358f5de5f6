/*
 * Binary comparison node: BinaryExpr holds both operands, visitors go to visitComparison, and its
 * type is always ITEM_STAR.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class ComparisonExpr extends BinaryExpr {
    ComparisonExpr(XQToken p,
                   Settings.OptionNode s,
                   AstNode2 a,
                   AstNode2 b) {
        super(p, s, a, b);
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) { return visitor.visitComparison(this, data); }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        // A subclass instance also passes this check; the operand comparison is then left to
        // BinaryExpr.
        if (other instanceof ComparisonExpr) {
            ComparisonExpr o = (ComparisonExpr)other;
            return super.isEquivalent(o, equivalentVars);
        }
        return false;
    }
}
