/*
 * A sequence of argument expressions held by ArgsExpr, whose result type is ITEM_STAR whatever the
 * arguments are.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.List;
import java.util.Map;

class SequenceExpr extends ArgsExpr {

    SequenceExpr(XQToken t, Settings.OptionNode options, List<AstNode2> args) {
        super(t, options, args);
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D visitDetails) {
        return visitor.visit(this, visitDetails);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        // The type check keeps a different ArgsExpr subclass with equal arguments from being
        // treated as equivalent.
        if (other instanceof SequenceExpr) {
            SequenceExpr o = (SequenceExpr) other;
            return super.isEquivalent(o, equivalentVars);
        } else {
            return false;
        }
    }

}
