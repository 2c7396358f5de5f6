/*
 * Evaluates the preceding axis lazily: the first value of the operand is the start node, and each
 * getNext call moves back one node in reverse document order while skipping the start node's
 * ancestors. A start node without a parent yields an empty result.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

public class PrecedingAxisExpr extends UnaryExpr {

	public PrecedingAxisExpr(ExprInfo info, XQueryExpr e1) {
		super(info, e1);
	}

	public XQueryResult createResult(XQueryContext context, boolean ordered) {
		return new PrecedingAxisResult(context);
	}

	public SequenceType getType() {
		return SequenceType.NODE_STAR;
	}

	private class PrecedingAxisResult extends XQueryResult {

		public PrecedingAxisResult(XQueryContext context) {
			super(PrecedingAxisExpr.this.info, context);
			XQueryResult result = PrecedingAxisExpr.this.expr.createResult(context, true);
			current = result.getValue();
			// top tracks the nearest ancestor that has not been skipped yet, because ancestors are
			// not part of the preceding axis.
			top = current == null ? null : current.getXQueryParentNode();
			if (top == null) {
				current = null;
			}
		}

		public XQueryValueIf getNext() {
			if (current == null)
				return null;
			// With a previous sibling, the walk descends to that sibling's deepest last child.
			// Without one, it climbs to the parent, which is skipped if it is top. Starting at c
			// under b, with b's sibling a before it, the parent b is skipped and the walk descends
			// into a; the walk stops when the climb reaches a top that has no parent.
			for (;;) {
				XQueryValueIf next = current.getXQueryPreviousSibling();
				if (next == null) {
					current = current.getXQueryParentNode();
					if (top.equals(current)) {
						top = current.getXQueryParentNode();
						if (top == null) {
							current = null;
							break;
						}
					} else {
						break;
					}
				} else {
					do {
						current = next;
						next = current.getXQueryLastChild();
					} while (next != null);
					break;
				}
			}
			return current;
		}

		public int getProperties() {
			return 1;

		}

		private XQueryValueIf current;
		private XQueryValueIf top;
	}

	public String getElementName() {
		return "preceding";
	}
}
