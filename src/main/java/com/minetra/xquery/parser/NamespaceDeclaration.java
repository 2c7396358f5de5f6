package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Declaration whose namespace is kept in {@link #label}.
 */
class NamespaceDeclaration extends ModuleExpr {
    NamespaceDeclaration(XQToken t, Settings.OptionNode optionNode, String moduleNamespace) {
        super(t, optionNode);
        // The namespace is kept in label.
        this.label = moduleNamespace;
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> v, D data) {
        return v.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        // Declares the most general type, any sequence of items.
        return SequenceType.ITEM_STAR;
    }

    /**
     * Two declarations of the same namespace still compare as different.
     */
    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        // Only the same instance counts as equivalent.
        return other == this;
    }
}
