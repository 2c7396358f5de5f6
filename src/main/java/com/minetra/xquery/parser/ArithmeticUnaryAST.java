/*
 * Syntax-tree node for a one-operand arithmetic expression that keeps an operator code and always
 * reports a single numeric result.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class ArithmeticUnaryAST extends UnaryAST {

	int operation;

	ArithmeticUnaryAST(XQToken payload, Settings.OptionNode settings, int operation, XQueryAST expr) {
		super(payload, settings, expr);
		this.operation = operation;
	}

	@Override
	public <R, D> R accept(ASTVisitor<R, D> visitor, D env) {
		return visitor.visitArithmeticUnary(this, env);
	}

	@Override
	SequenceType getResultType() {
		return SequenceType.NUMERIC_ONE;
	}

	/**
	 * A match requires an equal operation code and a matching operand. Any other node type,
	 * including a two-sided ArithmeticAST, gives false.
	 */
	@Override
	boolean matches(XQueryAST o, Map<Variable, Variable> equivalentVars) {
		if (o instanceof ArithmeticUnaryAST) {
			ArithmeticUnaryAST other = (ArithmeticUnaryAST) o;
			return operation == other.operation && super.exprMatches(other, equivalentVars);
		}
		else {
			return false;
		}
	}

}
