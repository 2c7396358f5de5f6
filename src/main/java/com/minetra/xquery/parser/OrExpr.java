/*
 * An AST node for a binary or, dispatched to the visitor's OrExpr overload; it is equivalent to
 * another node only if that node is also an OrExpr and the inherited binary check passes.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Logical or over two operands, each evaluated to a boolean.
 */
class OrExpr extends BinaryExpr {

	OrExpr(XQToken payload, Settings.OptionNode settings, AstNode2 lefthand, AstNode2 righthand) {
	    super(payload, settings, lefthand, righthand);
	}

	@Override
	public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
		return visitor.visit(this, data);
	}

	@Override
	SequenceType getResultType() {
		// Declares the broad item-star type rather than a boolean type.
		return SequenceType.ITEM_STAR;
	}

	@Override
	boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof OrExpr) {
			OrExpr o = (OrExpr)other;
			return super.isEquivalentBinary(o, equivalentVars);
		}
		return false;
	}
}
