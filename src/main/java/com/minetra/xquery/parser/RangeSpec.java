/*
 * Holds a range with optional from and to bounds and an exactly flag fixed at construction. Each
 * bound, when present, is made a child of this node. Equivalence requires both bounds to match,
 * with null matching only null, and the same flag. ChildrenVisitor raises an internal error for
 * this type, so the bounds are reached through getFrom and getTo.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class RangeSpec extends AstNode {
    private AstNode from;
    private AstNode to;
    private final boolean exactly;

    RangeSpec(XQToken token, Settings.OptionNode setting, AstNode from, AstNode to, boolean exactly) {
        super(token, setting);
        this.exactly = exactly;
        // The flag is assigned first, but none of the setters read it, so the order does not
        // affect the result.
        this.setFrom(from);
        this.setTo(to);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    void setFrom(AstNode from) {
        this.from = from;
        if (from != null) from.setParent(this);
    }

    AstNode getFrom() {
        return this.from;
    }

    void setTo(AstNode to) {
        this.to = to;
        if (to != null) to.setParent(this);
    }

    AstNode getTo() {
        return this.to;
    }

    boolean isExactly() {
        return this.exactly;
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        // The from bound is checked before the to bound, and the first identity match is replaced.
        if (this.from == oldChild) {
            this.setFrom(newChild);
        } else if (this.to == oldChild) {
            this.setTo(newChild);
        } else {
            return false;
        }
        return true;
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof RangeSpec) {
            final RangeSpec o = (RangeSpec) other;
            boolean res = this.from == null ? o.from == null : this.from.isEquivalent(o.from, equivalentVars);
            res &= this.to == null ? o.to == null : this.to.isEquivalent(o.to, equivalentVars);
            // A difference in the exactly flag alone, for example with identical bounds, still
            // makes the ranges unequal.
            return res && this.exactly == o.exactly;
        }
        return false;
    }
}
