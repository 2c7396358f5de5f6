/*
 * Models a node with an ordered list of selection children; visiting dispatches to the visitor's
 * overload for this type, and equivalence is a type check followed by the inherited child
 * comparison.
 */
package com.minetra.xquery.parser;

import java.util.List;
import java.util.Map;

/**
 * Equivalent only to another ChildListExpr, with the children then compared by the
 * CompositeSelection superclass.
 */
class ChildListExpr extends CompositeSelection {

    ChildListExpr(XQToken token, Settings.OptionNode setting, List<BaseSelection> children) {
        super(token, setting, children);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        // Because instanceof also matches subclasses, a subclass instance can pass this check.
        if (other instanceof ChildListExpr) {
            ChildListExpr o = (ChildListExpr) other;
            return isEquivalentChildren(o, equivalentVars);
        }
        return false;
    }
}
