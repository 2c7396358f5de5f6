/*
 * Evaluates a let whose variable is bound to an AverageScoreBinding over the first operand. The
 * second operand is then evaluated with that variable in scope, and its result sequence is
 * returned directly.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.AverageScoreBinding;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Variable;

public class LetCopyExpr extends BinaryExpr {

	private final Variable variable;

	public LetCopyExpr(ExprInfo info, Variable variable, XQueryExpr e1, XQueryExpr e2) {
		super(info, e1, e2);
		this.variable = variable;
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
		// The binding gets its own clone of the outer context, taken before the variable is set,
		// so the bound expression cannot see the variable it defines.
		AverageScoreBinding binding = new AverageScoreBinding(firstOperand, context.clone(true));
		QueryContext2 newContext = context.getVarClone();
		newContext.setVar(variable, binding);
		return secondOperand.evaluate(newContext, ordered);
	}

	@Override
	public SequenceType getSequenceType() {
		// The result is exactly the second operand's sequence, so its type is reused unchanged.
		return secondOperand.getSequenceType();
	}

	@Override
	public void visitAttributes(PlanVisitor.AttributeSink visitor) {
		super.visitAttributes(visitor);
		visitor.setAttribute("variable", variable);
	}

	@Override
	public String getElementName() {
		return "let";
	}
}
