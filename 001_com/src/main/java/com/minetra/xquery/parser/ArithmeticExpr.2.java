package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Binary arithmetic expression.
 */
class ArithmeticExpr extends BinaryExpr {

	/**
	 * op keeps the operator's token type; two nodes are equivalent only when op matches.
	 */
	ArithmeticExpr(XQToken payload, Settings.OptionFrame settings, int op, AstNode2 lefthand, AstNode2 righthand) {
	    super(payload, settings, lefthand, righthand);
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
		if (other instanceof ArithmeticExpr) {
			ArithmeticExpr o = (ArithmeticExpr)other;
			return o.op == op && super.isEquivalentBinary(o, equivalentVars);
		} else {
			return false;
		}
	}

	int op;
}
