/*
 * Syntax-tree node for a two-operand arithmetic expression. It dispatches to visitArithmetic,
 * always reports a single numeric result, and matches another node by operator code and both
 * operands.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class ArithmeticAST extends BinaryAST {

	int operation;

	ArithmeticAST(XQToken payload, Settings.OptionNode settings, int operation,
		      XQueryAST lefthand, XQueryAST righthand)
	{
		super(payload, settings, lefthand, righthand);
		this.operation = operation;
	}

	@Override
	public <R, D> R accept(ASTVisitor<R, D> visitor, D env) {
		return visitor.visitArithmetic(this, env);
	}

	@Override
	SequenceType getResultType() {
		return SequenceType.NUMERIC_ONE;
	}

	/**
	 * Operands are compared left with left and right with right and are never swapped, so a+b does
	 * not match b+a.
	 */
	@Override
	boolean matches(XQueryAST o, Map<Variable, Variable> equivalentVars) {
		if (o instanceof ArithmeticAST) {
			ArithmeticAST other = (ArithmeticAST) o;
			return other.operation == operation && super.sidesMatch(other, equivalentVars);
		}
		else {
			return false;
		}
	}

}
