package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_13.ItemValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ExprContext;

/**
 * Yields the ancestors of the operand's first item only, nearest first, without the item itself.
 */
public class AncestorExpr extends UnaryExpr {

	public AncestorExpr(final ExprInfo exprInfo, final XQueryExpr e1) {
		super(exprInfo, e1);
	}

	@Override
	public ResultSequence evaluate(final ExprContext context, final boolean orderNeeded) {
		return this.new AncestorIterator(context);
	}

	private class AncestorIterator extends ResultSequence {

		private ItemValue currentItem;

		AncestorIterator(final ExprContext context) {
			super(AncestorExpr.this.info, context);
			// The operand is evaluated in order, so getFirstItem takes the first item in that
			// order.
			final ResultSequence sourceSequence = operand.evaluate(context, true);
			currentItem = sourceSequence.getFirstItem();
		}

		@Override
		public ItemValue next() {
			// Once getParent yields null, every later call returns null.
			if (currentItem != null) {
				currentItem = currentItem.getParent();
			}
			return currentItem;
		}

		@Override
		public int getOrdering() {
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
