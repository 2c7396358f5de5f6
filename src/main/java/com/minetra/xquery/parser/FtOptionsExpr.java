/*
 * Holds one positional filter: a fixed filter type plus an optional expression and an optional
 * range. Both parts are made children of this node when set. Equivalence needs the same type and
 * both parts to match, where two nulls count as a match. The child listing in ChildrenVisitor
 * reports no children for this node, so the expression and range are reached through getExpr and
 * getRange.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;
import com.minetra.xquery.fts.xqft.XqftOptions;

import java.util.Map;

class FtOptionsExpr extends AstNode {
    /**
     * Fixed at construction; replaceChild can swap the range and expression but never the type.
     */
    private final XqftOptions.GeneralXqftOptions type;
    private RangeSpec range;
    private AstNode expr;

    FtOptionsExpr(XQToken token, Settings.OptionNode setting, XqftOptions.GeneralXqftOptions type, AstNode expr, RangeSpec range) {
        super(token, setting);
        this.type = type;
        this.setExpr(expr);
        this.setRange(range);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    void setRange(RangeSpec range) {
        this.range = range;
        if (range != null) range.setParent(this);
    }

    AstNode getExpr() {
        return expr;
    }

    void setExpr(AstNode expr) {
        this.expr = expr;
        if (expr != null) expr.setParent(this);
    }

    RangeSpec getRange() {
        return range;
    }

    XqftOptions.GeneralXqftOptions getFilterType() {
        return type;
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        if (this.range == oldChild) {
            // The replacement must be a RangeSpec, or the cast throws ClassCastException.
            this.setRange((RangeSpec) newChild);
        } else if (this.expr == oldChild) {
            this.setExpr(newChild);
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
        if (other instanceof FtOptionsExpr) {
            final FtOptionsExpr o = (FtOptionsExpr) other;

            boolean res = type == o.type;
            // The compound assignment does not short-circuit, so range and expression are still
            // compared after a type mismatch.
            res &= range == null ? o.range == null : range.isEquivalent(o.range, equivalentVars);
            res &= expr == null ? o.expr == null : expr.isEquivalent(o.expr, equivalentVars);
            return res;
        }
        return false;
    }
}
