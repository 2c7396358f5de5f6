/*
 * Wraps fixed text from a constructor's content as one constant value typed LITERAL_CONTENT, built
 * once in the constructor and handed to ConstantResult on each evaluation. That type lets
 * AttributeConstructor join literal parts without inserting separator spaces.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.types.XQueryValueIf;

public class LiteralContent extends XQueryExpr {

	private final StringValue value;

	public LiteralContent(ExprInfo exprInfo, String text) {
		super(exprInfo);
		this.value = new StringValue(text, XQueryValueIf.LITERAL_CONTENT);
	}

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.atomicSingleType(XQueryValueIf.LITERAL_CONTENT);
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
		return ConstantResult.create(exprInfo, context, value);
	}

	@Override
	public void visitAttributes(PlanVisitor.AttributeSink sink) {
		super.visitAttributes(sink);
		sink.setAttribute("value", value);
	}

	@Override
	public String getElementName() {
		return "literal-content";
	}
}
