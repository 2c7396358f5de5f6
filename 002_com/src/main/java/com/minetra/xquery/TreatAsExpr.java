package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;

/**
 * Part of the Expr class tree: this implements the <code>treat</code>
 * expression.
 * 
 * The behaviour of this class differs for type assertion and type treatment.
 * For type treatment, an error is thrown with XPDY0050 if the type of the expression reveals that the type dynamically can not be treated as the given sequence type.
 * For type assertions, an error is thrown with XPTY0004 if the dynamic type does not match the asserted type.  
 */
public class TreatAsExpr extends UnaryExpr {
	private final SequenceType type;
	private final boolean typeAssertion;
	
	public TreatAsExpr(ExprInfo info,SequenceType type,XQueryExpr e1, boolean typeAssertion) {
		super(info,e1);
		this.type=type;
		this.typeAssertion = typeAssertion;
	}

	/**
	 * Both branches check against the same type. Only the message and error code differ: XPTY0004
	 * for a type assertion, XPDY0050 for treat as.
	 */
	public XQueryResult createResult(XQueryContext context, boolean ordered) {
		if (typeAssertion) {
			return expr.createResult(context,ordered).assertType(info,"type declaration failed",new Object[0],type,false, "XPTY0004");
		} else {
			return expr.createResult(context,ordered).assertType(info,"treat as failed",new Object[0],type,false, "XPDY0050");
		}
	}
	
	/**
	 * The static type is the declared type, whatever the operand's own type is.
	 */
	public SequenceType getType() {
		return type;
	}

	@Override
	public String getElementName() {
		return "treat-as";
	}
}
