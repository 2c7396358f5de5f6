package com.minetra.xquery;

import com.minetra.xquery.context.QueryContext2;

/**
 * If expression in xquery language
 */
public class IfExpr extends XQueryExpr {
	private final XQueryExpr condition, thenExpr, elseExpr;

	/**
     * Constructor
     *
     * @param exprInfo expression information
	 * @param condition: the if condition expression
	 * @param thenExpr: the then part expression
	 * @param elseExpr: the else part expression
	 **/
	public IfExpr(ExprInfo exprInfo, XQueryExpr condition, XQueryExpr thenExpr, XQueryExpr elseExpr) {
		super(exprInfo);
		this.condition = condition;
		this.thenExpr = thenExpr;
		this.elseExpr = elseExpr;
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
		// Only the effective boolean value is needed, so the condition is evaluated unordered.
		ResultSequence result = condition.evaluate(context, false);
		return result.getBooleanValue() ? thenExpr.evaluate(context, ordered) : elseExpr.evaluate(context, ordered);
	}

	@Override
	public long getCount(QueryContext2 context) {
		// The condition is evaluated again here, and counting is delegated to whichever branch it
		// selects.
		ResultSequence result = condition.evaluate(context, false);
		return result.getBooleanValue() ? thenExpr.getCount(context) : elseExpr.getCount(context);
	}

	@Override
	public SequenceType getSequenceType() {
		final SequenceType thenSequenceType = thenExpr.getSequenceType(); 
		final SequenceType elseSequenceType = elseExpr.getSequenceType(); 
		
		// Either branch may be taken at run time, so the cardinality is merged from both.
		return thenSequenceType.withSchemaType(elseSequenceType.getSchemaType())
					.withCardinalityMerged(elseSequenceType.getCardinality());
	}
	@Override
	public String getElementName() {
		return "if";
	}
}
