/*
 * Chains the path's results over a sequence of roots lazily: it evaluates one root, drains its
 * result sequence, and only then evaluates the next root. The constructor opens the first root at
 * once, so the iterable must yield at least one value; by the Iterator contract, an empty one
 * throws NoSuchElementException.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.NodeItem;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.QueryContext2;

import java.io.PrintWriter;
import java.util.Iterator;

public class LazyPathExpr extends ResultSequence {
	private final Iterator<? extends XQueryValue> rootIterator;
	private final PredicateHolder[] preds;
	private final boolean ordered;
	private final PathExpr2 pathExpr;
	private ResultSequence current;
	private final PrintWriter debugWriter;

	public LazyPathExpr(final ExprInfo info, final PathExpr2 pathExpr, final QueryContext2 context, final Iterable<? extends XQueryValue> libraryRoots, final PredicateHolder[] preds, final boolean ordered, final PrintWriter queryPlanDebug) {
		super(info, context);
		this.pathExpr = pathExpr;
		this.rootIterator = libraryRoots.iterator();
		this.preds = preds;
		this.ordered = ordered;
		this.debugWriter = queryPlanDebug;
		openRoot(rootIterator.next());
	}

	private void advanceRoot() {
		if (!rootIterator.hasNext()) {
			// A null current is what makes nextItem return null for good.
			current = null;
			return;
		}		
		openRoot(rootIterator.next());
	}

	private void openRoot(final XQueryValue firstLib) {
		// Node roots become the path's context node; any other value goes to evalSingleRoot at
		// position 0.
		if (firstLib instanceof NodeItem) {
			// No order settings are passed, so sub-results carry no sort keys.
			current = pathExpr.evalLibraryRootNode(context, (NodeItem) firstLib, preds, ordered, null, false, debugWriter);
		} else {
			current = pathExpr.evalSingleRoot(context, preds, firstLib, 0);
		}
	}

	@Override
	public XQueryValue nextItem() {
		// Looping rather than checking once lets roots with empty results be passed over until a
		// root yields an item or the roots run out.
		while (current != null) {
			final XQueryValue result = current.nextItem();
			if (result != null) {
				return result;
			} 
			advanceRoot();
		}			
		return null;
	}

	@Override
	public int getFlags() {
		// Reports flag value 4 when the path is ordered descending and no flags otherwise.
		return pathExpr.isOrderDescending() ? 4 : 0;
	}

}
