package com.minetra.xquery.pathexpr;

import com.minetra.dom.namebase.Namebase;
import com.minetra.xquery.QNameMatcher;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import javax.xml.namespace.QName;

/**
 * Base for path expression results. It keeps one QNameMatcher per QName of the path, in the same
 * order as getAllQNames(), so a QName id is also an index into the matchers.
 */
abstract class PathExprResult extends XQueryResult {
	private final PathExpr pathExpr;
	private final Predicate[] preds;

	private final QNameMatcher[] matchers;
	private Namebase currentNamebase;
	private boolean matchersAllowSomething = true;

	private final StringCollator collator;

	PathExprResult(final XQueryContext context, final PathExpr pathExpr, final Predicate[] preds) {
		super(pathExpr.getInfo(), context);
		this.pathExpr = pathExpr;
		this.preds = preds;

		final QName[] allQNames = pathExpr.getAllQNames();
		matchers = new QNameMatcher[allQNames.length];
		for (int i = 0; i < matchers.length; i++) {
			matchers[i] = new QNameMatcher(allQNames[i]);
		}
		// The collator is looked up once, with a null collation argument, and shared by every
		// predicate evaluated through this result.
		collator = XQueryUtil.getCollator(pathExpr.getInfo(), (String) null, context);
	}

	PathExpr getPathExpr() {
		return pathExpr;
	}

	XQueryContext getContext() {
		return context;
	}

	StringCollator getCollator() {
		return collator;
	}

	/**
	 * Initialize the QNameMatchers.
	 *
	 * @return <code>true</code> if and only if the QNameMatchers actually do something, <code>false</code> otherwise.
	 */
	private boolean initializeMatchers(final XQueryValueIf node) {
		boolean result = true;
		// Matchers are set up only for node inputs. A non-node input leaves the result true.
		if (node.isNode()) {
			for (int i = 0; i < matchers.length; i++) {
				if (!matchers[i].initmatch(node)) {
					result = false;
				}
			}
		}
		//why return the disjunction and not just "false"?
		return result || pathExpr.usesNotOrOr();
	}

	/**
	 * Evaluate a predicate for possible floating point values such as the position() < 3 case.
	 */
	double predicateMatches(final Pnode prednode, final XQueryValueIf node, final Inode step, final int contextPosition) {
		double score = prednode.predicateMatches(this, node, step, contextPosition);
		// A score of -1 means no match. Negation turns -1 into 1 and any other score into -1, so a
		// negated predicate never keeps a fractional score. For example, 0.5 becomes -1.
		if (prednode.isNegated()) {
			if (score == -1) {
				score = 1;
			} else {
				score = -1;
			}
		}
		return score;
	}

	/**
	 * When a node from a different Namebase is returned, create new QNameMatchers.
	 * @return <code>true</code> if and only if the QNameMatchers actually do something,
	 * <code>false</code> otherwise.
	 */
	boolean maybeDifferentNamebase(final XQueryValueIf node) {
		final Namebase newNamebase = node.getNameBase();
		// A null Namebase keeps the current matchers and the cached answer. The matchers are
		// rebuilt only when the Namebase changes, so nodes that share one reuse them.
		if (newNamebase != null && !newNamebase.equals(currentNamebase)) {
			currentNamebase = newNamebase;
			matchersAllowSomething = initializeMatchers(node);
		}
		return matchersAllowSomething;
	}

	/**
	 * QNameMatchers are needed to linearly resolve QNames
	 * The matchers are identified by an int unique to the query.
	 * That id is an index to the matcher in the array.
	 */
	QNameMatcher getMatcher(final int qnameId) {
		// There is no bounds check. qnameId must be below the number of QNames in the path.
		return matchers[qnameId];
	}

	Predicate getPredicate(final int exprId) {
		return preds[exprId];
	}
}
