/*
 * A child-list expression that differs from SequenceExpr2 only in visitor dispatch and
 * equivalence. It matches only another SequenceExpr3 and then defers to the inherited list
 * comparison; FtContainsOptimizer treats AND-typed nodes as this class.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.parser.Settings.OptionNode;

import java.util.List;
import java.util.Map;

class SequenceExpr3 extends SequenceExpr2
{
    SequenceExpr3(XQToken payload, OptionNode settings, List<AstNode> children)
    {
        super(payload, settings, children);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D parameter)
    {
        return visitor.visit(this, parameter);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if (other instanceof SequenceExpr3)
        {
            SequenceExpr3 o = (SequenceExpr3)other;
            return super.isEquivalent(o, equivalentVars);
        }
        return false;
    }
}
