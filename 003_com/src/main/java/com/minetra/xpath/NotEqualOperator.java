package com.minetra.xpath;

public class NotEqualOperator extends BinaryOperator {
	@Override
	public ExpressionResult evaluate(ExpressionResult left, ExpressionResult right) {
		return new BooleanResult(left.greaterThanOrEqual(right));
	}
}
