/*
 * Evaluates a path expression below one given top node without using an index. The constructor
 * checks the name matchers, applies the root step's predicate to the top at topPosition, and then
 * either builds a PathMatcher for the child steps or stores the top itself as the single result.
 * getNext hands out the stored value once or delegates to the matcher; when the constructor
 * returned early, both stay null and the result is empty.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

final class PathExprResultWithoutIndex extends PathExprResult {
	public PathExprResultWithoutIndex(final XQueryContext context, final PathExpr pathExpr, final Predicate[] preds, XQueryValueIf top, final int topPosition) {
		super(context, pathExpr, preds);

		if (!maybeDifferentNamebase(top)) {
			//the matchers cannot match anything, so the result stays empty
			return;
		}
		final Pnode prednode = pathExpr.getRoot().getPred();
	    XQueryValueIf newTop = top;
		if (top.isNode()){
		    newTop = top.asNode();
		}
		double score = 1;
		if (prednode != null) {
			// No step is passed, so the predicate sees topPosition as its context position.
			score = predicateMatches(prednode, newTop, null, topPosition);
			// A score of -1 means the predicate failed for the top, so the result stays empty.
			if (score == -1.0) {
				return;
			}
		}
		if (pathExpr.getRoot().hasChild()) {
			// With scores required, a root predicate score of 0.5 and a top score of 0.8 start the
			// walk at 0.4.
			pathMatcher = new PathMatcher(this,
							 			  pathExpr.getRoot().getChild(),
										  newTop,
										  context.getRequiredScore() ? newTop.getScore().doubleValue() * score: 1);
		}
		else {
			precalculatedValue = newTop.setScore(context.getRequiredScore() ? newTop.getScore().doubleValue() * score : 1);
		}
	}

	private PathMatcher pathMatcher;	//either the PathMatcher is null

	private XQueryValueIf precalculatedValue;	//or a precalculated result if the path consists of only a predicate.

	public XQueryValueIf getNext() {
		if (precalculatedValue != null) {
			final XQueryValueIf returnValue = precalculatedValue;
			// Cleared so the single value is returned only once and the next call yields null.
			precalculatedValue = null;
			return (returnValue);
		} else if (pathMatcher != null) {
			return pathMatcher.nextUsedNode();
		} else {
			return null;
		}
	}

	public int getProperties() {
		// Bits 1 and 2 are always set; 8 is added only when the root has no child step and 4 only
		// when onlyChildren holds.
		int properties = 3;
		if (!getPathExpr().getRoot().hasChild()) {
			properties |= 8;
		}
		if (getPathExpr().onlyChildren()) {
			properties |= 4;
		}
		return properties;
	}

}
