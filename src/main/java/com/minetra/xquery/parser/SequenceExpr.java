/*
 * A SequenceExpr2 variant that dispatches to its own visitor method, reports a single boolean as
 * its result type, and counts as equivalent only to another SequenceExpr whose inherited parts
 * match.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.List;
import java.util.Map;

class SequenceExpr extends SequenceExpr2 {

	SequenceExpr(XQToken xqToken, Settings.OptionNode options, List<AstNode> children) {
		super(xqToken, options, children);
	}

    @Override
    public <R, D> R accept(ExprVisitor<R, D> v, D d) {
        return v.visit(this, d);
	}

	@Override
	SequenceType getResultType() {
		return SequenceType.BOOLEAN_ONE;
	}


    @Override
    boolean isEquivalent(AstNode o, Map<Variable, Variable> equivalentVars) {
        if (o instanceof SequenceExpr)  {
            SequenceExpr se = (SequenceExpr) o;
            return super.isEquivalent(se, equivalentVars);
        }
        return false;
    }


}
