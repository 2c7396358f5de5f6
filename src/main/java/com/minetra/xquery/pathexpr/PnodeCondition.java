package com.minetra.xquery.pathexpr;

import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.parser.Variable;

import java.io.PrintWriter;

/**
 * Leaf for predicates evaluated as expressions. The node, its position and optionally its score
 * are bound to the variables given, so the predicate body can refer to them.
 */
abstract class PnodeCondition extends PnodeLeaf {
	/*
	 * The nodeVar, positionVar and (optionally) scoreVar
	 * are used to provide 'local' variables for a predicate.
	 */
	private final Variable nodeVar;
	private final Variable positionVar;
	private final Variable scoreVar;

	/**
	 * Creates a new PnodeCondition of the given type
	 *
	 * @param type
	 *            TypeNumber for this node
	 * @param negated
	 *            whether this condition is negated
	 * @param nodeVar
	 *            variable used to store the node
	 * @param positionVar
	 *            variable used to store position
	 * @param scoreVar
	 *            variable used to store score
	 */
	PnodeCondition(short type, boolean negated, Variable nodeVar, Variable positionVar, Variable scoreVar) {
		super(type, negated);
		this.nodeVar = nodeVar;
		this.positionVar = positionVar;
		this.scoreVar = scoreVar;
	}

	final Variable getNodeVar() {
		return nodeVar;
	}

	final Variable getPositionVar() {
		return positionVar;
	}

	final Variable getScoreVar() {
		return scoreVar;
	}

	/**
	 * prints this condition as part of the path plan
	 */
	@Override
	protected void printPathCore(PrintWriter printStream, boolean fromStep) {
		// Only a placeholder is printed, since the condition is not rendered into the path plan.
		printStream.print("...");
	}

	/**
	 * used to provide info for optimizer
	 */
	@Override
	void handleOrderInfo(OrderInstruction.OrderInfo orderInfos, Pnode currentStep) {
		//no order info can be provided
	}

	@Override
	protected void addSubclassAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
		super.addSubclassAttributes(visitor);
		// The variables are reported as given, including a null scoreVar.
		visitor.addAttribute("nodeVar", nodeVar);
		visitor.addAttribute("positionVar", positionVar);
		visitor.addAttribute("scoreVar", scoreVar);
	}
}
