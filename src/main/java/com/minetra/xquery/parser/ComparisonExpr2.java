/*
 * AST node for a binary comparison: two operands plus the comparison kind taken from the
 * externally optimizable condition interface. It dispatches itself through ExprVisitor.
 * Equivalence requires the same comparison kind and equivalent operands.
 */
package com.minetra.xquery.parser;

import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.SequenceType;

import java.util.Map;

class ComparisonExpr2 extends BinaryExpr {
    /**
     * Compared with == in isEquivalent, so two nodes match only when they hold the same constant.
     */
    ExternallyOptimizableConditionIf.BinaryComparisonType comparisonType;

    ComparisonExpr2(XQToken token, Settings.OptionNode setting, ExternallyOptimizableConditionIf.BinaryComparisonType comparisonType, AstNode lefthand, AstNode righthand) {
        super(token, setting, lefthand, righthand);
        this.comparisonType = comparisonType;
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        // the node stands for a range (TO), which yields xs:integer*
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.INTEGER).coerced(true);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ComparisonExpr2) {
            ComparisonExpr2 o = (ComparisonExpr2)other;
            // The kind is checked first, so the operands are compared only when the kinds already
            // match.
            return comparisonType == o.comparisonType && super.isEquivalent(o, equivalentVars);
        } else {
            return false;
        }
    }
}
