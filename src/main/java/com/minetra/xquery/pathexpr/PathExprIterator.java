/*
 * Evaluates the path expression on each root in turn and concatenates the results, so it yields
 * all results of one root before any of the next. Library children get a path iterator and other
 * items an item iterator. The constructor opens the first root at once, so libraryRoots must not
 * be empty.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class PathExprIterator extends ResultSequence{
	
	private final Iterator<? extends Item> rootIterator;
	private final PredicateValue[] predicates;
	private final boolean ordered;
	private final PathExpr pathExpr;
	private com.minetra.xquery.ResultSequence currentIterator;
	private final PrintWriter debugWriter;

	public PathExprIterator(
			final ExprInfo info, final PathExpr pathExpr, final com.minetra.xquery.context.XQueryContext context, final List<? extends Item> libraryRoots,
			final PredicateValue[] preds, final boolean ordered,
			final PrintWriter queryPlanDebug) {
		super(info, context);
		this.pathExpr = pathExpr;
		this.rootIterator = libraryRoots.iterator();
		this.predicates = preds;
		this.ordered = ordered;
		this.debugWriter = queryPlanDebug;
		openRoot(rootIterator.next());
	}

	/**
	 * Clearing currentIterator once the roots are exhausted is what ends nextItem's loop.
	 */
	private void advanceRoot() {
		if(!rootIterator.hasNext()){
			currentIterator = null;
			return;
		}
		openRoot(rootIterator.next());
	}

	private void openRoot(final Item firstLib) {
		if(firstLib instanceof DomBasicLibraryChild){
			this.currentIterator = pathExpr.createIterator(queryContext, (DomBasicLibraryChild) firstLib, predicates, ordered, null, false, debugWriter);
		}else{
			this.currentIterator = pathExpr.createItemIterator(queryContext, predicates, firstLib, 0);
		}
	}

	@Override
	public Item nextItem() {
		// A root with no results is skipped by moving to the next root and trying again.
		while(currentIterator != null){
			final Item result = currentIterator.nextItem();
			if(result != null){
				return result;
			}
			advanceRoot();
		}
		return null;
	}

	@Override
	public int getOrdering() {
		return pathExpr.isDocumentOrdered() ? 4 : 0;
	}

}
