package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Unary arithmetic expression.
 */
class UnaryExpr extends SingleChildExpr {

	/**
	 * op is the unary operator's token type; equivalence requires the same op.
	 */
	UnaryExpr(XQToken payload, Settings.OptionFrame settings, int op, AstNode2 expr) {
	    super(payload, settings, expr);
	    this.op = op;
	}

	@Override
	public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
		return visitor.visit(this, data);
	}

	@Override
	SequenceType getResultType() {
		return SequenceType.NUMERIC;
	}

	@Override
	boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
		if (other instanceof UnaryExpr) {
			UnaryExpr o = (UnaryExpr)other;
			return op == o.op && super.isEquivalentChild(o, equivalentVars);
		} else {
			return false;
		}
	}

	int op;
}
