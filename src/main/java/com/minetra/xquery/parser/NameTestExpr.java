/*
 * Binary node that pairs a context expression with a name, typed as a single untyped atomic value.
 * It matches only another node of this same class whose operands pass the base-class equivalence
 * check under the shared variable mapping.
 */
package com.minetra.xquery.parser;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Binary expression that applies a name to a context expression.
 */
class NameTestExpr extends BinaryExpr {
    NameTestExpr(XQToken t, Settings.OptionNode optionNode, AstNode context, AstNode name) {
        super(t, optionNode, context, name);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> v, D data) {
        return v.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.UNTYPED_ATOMIC, (short) 1);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof NameTestExpr) {
            NameTestExpr o = (NameTestExpr) other;
            return super.isEquivalent(o, equivalentVars);
        }
        return false;
    }

}
