/*
 * Leaf AST node for the context item. It has no state of its own, reports the context item result
 * type, and is equivalent to any other node of the same class.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class ContextItemExpr extends LeafNode {
    ContextItemExpr(XQToken token, Settings.OptionNode setting) {
        super(token, setting);
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.CONTEXT_ITEM;
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        // Nothing else to compare, so the class check alone decides, and equivalentVars is left
        // untouched.
        return other instanceof ContextItemExpr;
    }
}
