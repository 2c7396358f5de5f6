/*
 * A composite selection whose children and base state come entirely from CompositeSelection; this
 * class adds only visitor dispatch and a type check for equivalence.
 */
package com.minetra.xquery.parser;

import java.util.List;
import java.util.Map;

class SequenceSelection extends CompositeSelection {
    SequenceSelection(XQToken token, Settings.OptionNode setting, List<BaseSelection> children) {
        super(token, setting, children);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof SequenceSelection) {
            SequenceSelection o = (SequenceSelection) other;
            // Only another SequenceSelection can match, and it must have equivalent children in
            // order and the same base state.
            return super.isEquivalentChildren(o, equivalentVars);
        }
        return false;
    }
}
