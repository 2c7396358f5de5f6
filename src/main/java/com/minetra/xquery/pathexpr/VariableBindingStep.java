/*
 * Abstract base for path operator steps that bind a node, a position and a score variable. The
 * three are held as final fields, exposed through getters and reported to the plan visitor. The
 * step prints as "..." and ignores ordering information.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.PlanVisitor.AttributeSink;

import java.io.PrintWriter;

abstract class VariableBindingStep extends PathOperatorNode {

	private final Variable nodeVar;
	private final Variable positionVar;
	private final Variable scoreVar;

	/**
	 * The variables are stored exactly as given, with no checks.
	 */
	VariableBindingStep(short type, boolean negated, Variable nodeVar, Variable positionVar, Variable scoreVar) {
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

	@Override
  protected void printStep(PrintWriter printStream, boolean fromStep) {
		printStream.print("...");
	}

	@Override
	protected void addVisitorProperties(AttributeSink visitor) {
		super.addVisitorProperties(visitor);
		visitor.setAttribute("nodeVar", nodeVar);
		visitor.setAttribute("positionVar", positionVar);
		visitor.setAttribute("scoreVar", scoreVar);
	}

	/**
	 * A binding step never takes ordering settings, whatever order spec is passed.
	 */
	@Override
	void collectOrderInfo(OrderInfoHolder.OrderInfo orderInfos, Pnode currentStep) {
		// do not collect anything
	}
}
