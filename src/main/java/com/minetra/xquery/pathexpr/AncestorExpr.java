/*
 * Lazily yields the ancestors of the first item of its operand, through an iterator that moves one
 * parent up on each call.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleOperandExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

public class AncestorExpr extends SingleOperandExpr {

	public AncestorExpr(final ExprInfo exprInfo, final XQueryExpr e1) {
		super(exprInfo, e1);
	}

	@Override
	public ResultSequence evaluate(final QueryContext2 context, final boolean orderNeeded) {
		return this.new AncestorIterator(context);
	}

	/**
	 * Holds only the current node. The first call returns the parent of the operand's first item,
	 * so that item itself is never returned and later operand items are never read.
	 */
	private class AncestorIterator extends ResultSequence {

		private XQueryValue currentItem;

		AncestorIterator(final QueryContext2 context) {
			super(AncestorExpr.this.exprInfo, context);
			// The operand is evaluated in order, so nextItem takes the first item in that
			// order.
			final ResultSequence sourceSequence = operand.evaluate(context, true);
			currentItem = sourceSequence.nextItem();
		}

		@Override
		public XQueryValue nextItem() {
			// Once parentNode yields null, every later call returns null.
			if (currentItem != null) {
				currentItem = currentItem.parentNode();
			}
			return currentItem;
		}

		@Override
		public int getFlags() {
			return 1;
		}

	}

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.ITEM_STAR;
	}

	@Override
	public String getElementName() {
		return "ancestor";
	}
}
