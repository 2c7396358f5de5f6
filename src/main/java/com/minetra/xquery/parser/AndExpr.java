/*
 * An AST node for a logical and over a list of operands, dispatched to the visitor's AndExpr
 * overload; it is equivalent to another node only if that node is also an AndExpr and the
 * inherited check passes.
 */
package com.minetra.xquery.parser;

import java.util.List;
import java.util.Map;

/**
 * Logical and over any number of operands; the result type is inherited.
 */
class AndExpr extends ArgsExpr {

	AndExpr(XQToken payload, Settings.OptionNode settings, List<AstNode2> children) {
	    super(payload, settings, children);
	}

	@Override
	public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
		return visitor.visit(this, data);
	}

	@Override
	boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
		// A node of another type, such as an OrExpr over the same operands, is never equivalent.
		if (other instanceof AndExpr) {
			AndExpr o = (AndExpr)other;
			return super.isEquivalent(o, equivalentVars);
		
		} else {
			return false;
		}
	}
}
