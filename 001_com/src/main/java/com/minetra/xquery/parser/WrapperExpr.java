/*
 * Wraps one child expression with no behavior of its own: visitors get their WrapperExpr case, and
 * two wrappers are equivalent only when their children are.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Wraps a single expression; its result type is that of the wrapped expression.
 */
class WrapperExpr extends SingleChildExpr {

	WrapperExpr(XQToken payload, Settings.OptionNode settings, AstNode2 expr) {
		super(payload, settings, expr);
	}

	@Override
	public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
		return visitor.visit(this, data);
	}

	@Override
	SequenceType getResultType() {
		return getChild().getResultType();
	}

	@Override
	boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof WrapperExpr) {
			WrapperExpr o = (WrapperExpr) other;
			return super.isEquivalentChild(o, equivalentVars);
		} else {
			return false;
		}
	}
}
