/*
 * Node with one child expression and an int op, whose type is always BOOLEAN_ONE and whose
 * visitors go to the generic visit method.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class UnaryExpr extends SingleChildExpr {
    UnaryExpr(XQToken p, Settings.OptionNode s, AstNode2 a) {
        // op stays 0 with this constructor.
        super(p, s, a);
    }

    UnaryExpr(XQToken payload, Settings.OptionNode settings, int op, AstNode2 expr) {
        super(payload, settings, expr);
        this.op = op;
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) { return visitor.visit(this, data); }

    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof UnaryExpr) {
            UnaryExpr o = (UnaryExpr)other;
            // Two nodes match when op is equal and isEquivalentChild finds their children
            // equivalent.
            return op == o.op && super.isEquivalentChild(o, equivalentVars);
        }
        return false;
    }

    int op;
}
