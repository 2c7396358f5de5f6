package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryDoubleValue;

/** Expression for double constants.
 */
public class DoubleExpr extends XQueryExpr
{
	private double value;

	/** Create a new double expression for value v.
	 */
	public DoubleExpr(ExprInfo info, String v) {
		super(info);
		// The literal is parsed once. Each evaluation wraps the stored double in a new
		// XQueryDoubleValue.
		this.value = XQueryUtil.parseDouble(v);
	}

	@Override
	public SequenceType getType() {
		return SequenceType.atomicSingleType((short) 303);
	}

	/** create a result without ever evaluating the expression using the given context
	 */
	@Override
	public XQueryResult createResult(XQueryContext context, boolean ordered) {
		return ConstantResult.createResult(info, context, new XQueryDoubleValue(value));
	}


	@Override
	public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
		super.addAttributes(visitor);
		visitor.addAttribute("value", value);
	}

	@Override public String getElementName()
	{
		return "double";
	}
}
