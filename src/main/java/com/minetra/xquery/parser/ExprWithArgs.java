/*
 * AST node that pairs an expression with the argument list kept by ArgsExpr; the expression is
 * attached through setExpression so that its parent link points back to this node.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.List;
import java.util.Map;

class ExprWithArgs extends ArgsExpr {
    private AstNode2 expression;

    ExprWithArgs(XQToken payload, Settings.OptionNode settings, AstNode2 expression, List<AstNode2> arguments) {
        super(payload, settings, arguments);
        setExpression(expression);
    }

    AstNode2 getExpression() {
        return expression;
    }

    void setExpression(AstNode2 expression) {
        this.expression = expression;
        // Null is accepted, and then there is no parent link to set.
        if (expression != null) {
            this.expression.setParentNode(this);
        }
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ExprWithArgs) {
            // The expression is compared by identity, so two distinct but structurally equal
            // expressions make the nodes unequal; the arguments are compared by the superclass.
            return ((ExprWithArgs) other).expression == expression &&
                    super.isEquivalent(other, equivalentVars);
        }
        return false;
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }
}
