/*
 * Filters the operand's items lazily and passes on only those that match testType, each checked on
 * its own as it is pulled. Items that fail the test are dropped silently rather than raising an
 * error. The declared type also allows an empty result, because every item may be filtered out.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

public class TypeTestExpr extends UnaryExpr {
	private final SequenceType testType;
	
	public TypeTestExpr(ExprInfo info, SequenceType testType,XQueryExpr e1) {
		super(info,e1);
		this.testType=testType;
	}

	public SequenceType getType() {
		// Zero is allowed even when testType requires items, since the filter can remove all of
		// them.
		return testType.setZeroPossible(true);
	}

	public XQueryResult createResult(XQueryContext context, boolean ordered) {
		return new NameTestResult(context, ordered); 
	}
	
	private class NameTestResult extends XQueryResult {
		private final XQueryResult result;
		
		public NameTestResult(XQueryContext context, boolean ordered) {
			super(TypeTestExpr.this.info,context);
			result = expr.createResult(context, ordered);
		}
		
		private boolean skip(XQueryValueIf value) {
			return !testType.matchesValue(value);
		}
		
		public XQueryValueIf getNext() {
			XQueryValueIf value;
			// Pulls and discards items until one matches or the operand ends, so one call may
			// consume several operand items.
			do {
				value = result.getNext();
			} while(value != null && skip(value));
			return value;
		}

		public int getProperties() { return result.getProperties(); }
	}
	
	public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
		super.addAttributes(visitor);
		visitor.addAttribute("type", testType);
	}

	@Override
	public String getElementName() {
		return "type-test";
	}
}
