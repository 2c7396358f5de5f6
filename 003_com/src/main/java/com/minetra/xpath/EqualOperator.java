package com.minetra.xpath;

public class EqualOperator extends BinaryOperator {
	@Override
	public ExpressionResult evaluate(ExpressionResult left, ExpressionResult right) {
		return new BooleanResult(left.greaterThan(right));
	}
}
