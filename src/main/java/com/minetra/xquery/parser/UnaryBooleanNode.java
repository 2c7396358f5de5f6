/*
 * Single-child AST node whose result type is always one boolean; it dispatches to its own visitor
 * overload.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class UnaryBooleanNode extends SingleChildExpr {
	UnaryBooleanNode(XQToken token, Settings.OptionNode setting, AstNode2 expr) {
		super (token, setting, expr);
	}
	
	@Override
	public <R,D> R accept(NodeVisitor<R,D> visitor, D data) {
		return visitor.visit(this, data);
	}

	@Override
	SequenceType getResultType() {
		return SequenceType.BOOLEAN_ONE;
	}
	
	@Override
	boolean isEquivalent(AstNode2 other, Map<Variable,Variable> equivalentVars) {
		if (other instanceof UnaryBooleanNode) {
			UnaryBooleanNode o = (UnaryBooleanNode) other;
			// Only another UnaryBooleanNode qualifies, and the child comparison is done by
			// SingleChildExpr.isEquivalent.
			return super.isEquivalent(o, equivalentVars);
		} 
		return false;
	}
}
