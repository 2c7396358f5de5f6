package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryDecimalValue;

/** Expression for decimal constants.
 */
public class DecimalExpr extends XQueryExpr
{
	private XQueryDecimalValue value;

	/** Create a new decimal expression for value v.
	 */
	public DecimalExpr(ExprInfo info, String v) {
		super(info);
		// The literal text is parsed once here. Every evaluation hands the same value object to
		// ConstantResult.
		this.value = new XQueryDecimalValue(v);
	}

	@Override
	public SequenceType getType() {
		return SequenceType.atomicSingleType((short) 304);
	}

	/** create a result without ever evaluating the expression using the given context
	 */
	@Override
	public XQueryResult createResult(XQueryContext context, boolean ordered) {
		// The context is never read, so the result is the same in every evaluation.
		return ConstantResult.createResult(info, context, value);
	}


	@Override
	public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
		super.addAttributes(visitor);
		visitor.addAttribute("value", value);
	}

	@Override public String getElementName()
	{
		return "decimal";
	}
}
