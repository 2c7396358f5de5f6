package com.minetra.xpath;

/**
 * Index lookup whose left operand's string value names the index and whose right operand's string
 * value is the key.
 */
public class IndexedKeyExpression extends Expression {

	Expression leftOperand, rightOperand;

	public IndexedKeyExpression(Expression left, Expression right) {
		leftOperand = left;
		rightOperand = right;
	}

	@Override
	public ExpressionResult evaluate() {
		// Both operands, and the resulting node set, get the same context as this expression.
		leftOperand.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
		rightOperand.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
		ExpressionResult leftResult = leftOperand.evaluate();
		ExpressionResult rightResult = rightOperand.evaluate();
		String leftString = leftResult.getStringValue();
		String rightString = rightResult.getStringValue();
		NodeSetIterator nodeset = new IndexLookupAxis(leftString, rightString);
		nodeset.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
		return new NodeSetResult(nodeset);
	}
}
