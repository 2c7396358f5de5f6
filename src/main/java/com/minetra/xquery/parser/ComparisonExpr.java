/*
 * Binary AST node for a comparison whose kind is kept in the comparison field. Its static result
 * type is always a single boolean, whatever the operands are.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.NodeCompExpr;
import com.minetra.xquery.SequenceType;

import java.util.Map;

class ComparisonExpr extends BinaryExpr {

    NodeCompExpr.Comparison comparison;

    ComparisonExpr(XQToken token, Settings.OptionNode setting, NodeCompExpr.Comparison comparisonType, AstNode lefthand, AstNode righthand) {
        super(token, setting, lefthand, righthand);
        comparison = comparisonType;
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ComparisonExpr) {
            ComparisonExpr o = (ComparisonExpr) other;
            // Equivalent only when the comparison kind is the same value by == and the operands
            // pass the inherited BinaryExpr check.
            return comparison == o.comparison && super.isEquivalent(o, equivalentVars);
        }
        return false;
    }
}
