/*
 * Implements a one-argument function that reads its whole input sequence into a list when it is
 * evaluated, and then returns the items from that list. Because the input is drained in the
 * constructor, later changes to the source cannot alter what nextItem returns, and the flags of
 * the input sequence are reported unchanged.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

import java.util.ArrayList;

/**
 * Function to turn lazy sequence into non-lazy
 * This is useful when the source of the lazy sequence is updated while iterating the results.
 * <br>
 * Signature:
 * <pre><code>
 * (: minetra:materialize($input:item*) :) as item*
 * </code></pre>
 */
public class MaterializeFunction extends LazyArgsFunction {
	

	@Override
	public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] args) {
		// The argument is passed unevaluated and is evaluated inside the iterator using the
		// caller's ordered flag.
		return new MaterializedIterator(info, context, ordered, args);
	}

	@Override
	public boolean acceptsArgCount(int argc) {
		return argc == 1;
	}

	private static class MaterializedIterator extends ResultSequence {

		private final ResultSequence inputSeq;
		private ArrayList<XQueryValue> items;
		private int index;

		MaterializedIterator(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] args) {
			super(info, context);
			inputSeq = args[0].evaluate(context, ordered);
			if (items == null) {
				items = new ArrayList<XQueryValue>();
			}
			items.clear();
			XQueryValue value;
			// Every input item is copied before the constructor returns. An empty input leaves the
			// list empty, so the first nextItem already returns null.
			while( ( value=inputSeq.nextItem() ) != null ) {
				items.add( value );
			}
			index = 0;
		}

		@Override
		public XQueryValue nextItem() {
			// The index only moves forward, so each item is returned once, in input order.
			if( index<items.size() )
				return items.get( index++ );
			return null;
		}

		@Override
		public int getFlags() {
			// The items keep the input's order, so the input's flags still describe them.
			return inputSeq.getFlags();
		}
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.ITEM_STAR;
	}

	@Override
	public SequenceType[] getSignatures(int argc) {
		// A single item* parameter, whatever the count, since only a count of one is accepted.
		return new SequenceType[] {SequenceType.ITEM_STAR};
	}

	@Override
	public boolean isUpdating() {
		return false;
	}

}
