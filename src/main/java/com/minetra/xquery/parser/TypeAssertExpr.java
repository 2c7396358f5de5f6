package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Expression node holding a sequence type for its child expression
 */
class TypeAssertExpr extends SingleChildExpr {

    /**
     * type to assert, may be null
     */
    SequenceType type;

    /**
     * True where the check asserts a declared type (a binding's "as" type), false for treat as.
     */
    boolean typeAssertion;

    /**
     * type may be null (see the field).
     */
    TypeAssertExpr(XQToken payload, Settings.OptionNode settings, SequenceType type, AstNode expr, boolean typeAssertion) {
        super(payload, settings, expr);
        this.type = type;
        this.typeAssertion = typeAssertion;
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        // Reports any sequence, whatever type is asserted.
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof TypeAssertExpr) {
            TypeAssertExpr o = (TypeAssertExpr) other;
            // A null type on this side matches only a null type on the other side. A
            // non-null type must be equal.
            return (type == null ? o.type == null : type.equals(o.type)) && isEquivalentChild(o, equivalentVars);
        }
        return false;
    }
}
