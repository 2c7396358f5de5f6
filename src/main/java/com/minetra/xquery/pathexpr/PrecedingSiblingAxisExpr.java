/*
 * Evaluates the preceding-sibling axis lazily: createResult wraps the operand's first value in a
 * result object, and each getNext call steps one previous sibling further back, so nodes come out
 * nearest first, in reverse document order.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

public class PrecedingSiblingAxisExpr extends UnaryExpr {

	public PrecedingSiblingAxisExpr(ExprInfo info, XQueryExpr e1) {
		super(info, e1);
	}

	public XQueryResult createResult(XQueryContext context, boolean ordered) {
		return new PrecedingSiblingAxisResult(context);
	}

	public SequenceType getType() {
		return SequenceType.NODE_STAR;
	}

	private class PrecedingSiblingAxisResult extends XQueryResult {

		public PrecedingSiblingAxisResult(XQueryContext context) {
			super(PrecedingSiblingAxisExpr.this.info, context);
			XQueryResult result = PrecedingSiblingAxisExpr.this.expr
					.createResult(context, true);
			// Only the operand's first value is used as the context node; a null value makes the
			// result empty from the start.
			XQueryValueIf value = result.getValue();
			// Starts at the context node. The first getNext already moves to its previous sibling,
			// so the context node is never returned.
			current = value;
		}

		/**
		 * Once the first sibling has been passed, current becomes null and stays null, so every
		 * later call also returns null.
		 */
		public XQueryValueIf getNext() {
			if (current != null) {
				current = current.getXQueryPreviousSibling();
			}
			return current;
		}

		public int getProperties() {
			return 5;
		}

		private XQueryValueIf current;
	}

	public String getElementName() {
		return "preceding-sibling";
	}
}
