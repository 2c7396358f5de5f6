/*
 * Keeps one child expression for subclasses along with its parent link: each assignment through
 * setChild points the child back at this node, so replaceChild keeps the tree consistent.
 */
package com.minetra.xquery.parser;

import java.util.Map;

/**
 * Abstract base class for internal AST nodes built around one child expression.
 *  
 */
abstract class SingleChildExpr extends AstNode {

	SingleChildExpr(XQToken payload, Settings.OptionNode settings, AstNode expr) {
		super(payload, settings);
		setChild(expr);
	}

	void setChild(AstNode expr) {
		child = expr;
		// expr must not be null, so the child is set once constructed.
		expr.setParent(this);
	}

	AstNode getChild() {
		return child;
	}

	@Override
	boolean replaceChild(AstNode oldChild, AstNode newChild) {
		if (child == oldChild) {
			setChild(newChild);
			return true;
		}
		return false;
	}

	boolean isEquivalentChild(SingleChildExpr other, Map<Variable, Variable> equivalentVars) {
		return child.isEquivalent(other.child, equivalentVars);
	}

	private AstNode child;
}
