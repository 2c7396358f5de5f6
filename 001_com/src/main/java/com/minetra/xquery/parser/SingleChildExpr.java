package com.minetra.xquery.parser;

import java.util.Map;

/**
 * Abstract base class for internal AST nodes built around one child expression.
 *  
 */
abstract class SingleChildExpr extends AstNode2 {

	/**
	 * The child must be non-null, because setChild calls setParent on it.
	 */
	SingleChildExpr(XQToken payload, Settings.OptionFrame settings, AstNode2 expr) {
		super(payload, settings);
		setChild(expr);
	}

	void setChild(AstNode2 expr) {
		child = expr;
		expr.setParent(this);
	}

	AstNode2 getChild() {
		return child;
	}

	@Override
	boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
		// Matches by identity, not equals.
		if (child == oldChild) {
			setChild(newChild);
			return true;
		}
		return false;
	}

	boolean isEquivalentChild(SingleChildExpr other, Map<Variable, Variable> equivalentVars) {
		return child.isEquivalent(other.child, equivalentVars);
	}

	private AstNode2 child;
}
