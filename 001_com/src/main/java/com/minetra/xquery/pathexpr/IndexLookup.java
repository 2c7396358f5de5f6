/*
 * Supplies a path step's candidate nodes by running one search against an index with a fixed list
 * of conditions and sort clauses. createResultIterator hands out a lazy iterator per session. Its
 * first nextCandidate call optimizes each condition for that session, copies the sort clauses,
 * runs the index search and wraps the hits in a NodeResultIterator; later calls only drain that
 * iterator. Hits that fail ConditionExpr.isReadable2 are skipped, and when sort clauses exist the
 * session is given the sorted field values of each returned hit. createDomElement and accept
 * describe the lookup for plan output.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.FullTextSearchable;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.fts.QueryResultIterator;
import com.minetra.index.interfaces.PathStep;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.fts.search.NodeResultIterator;
import com.minetra.xquery.parser.Settings;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An index lookup obtains the list of candidates from an index, using the
 * optimizable conditions and the {@link OrderByClauseIf orderByClauses} of
 * this lookup.
 */

final class IndexLookup extends DatafileRef {
	private final List<ExternallyOptimizableCondition> optimizableConditions;
	private final List<OrderByClauseIf> orderByClauses;
	private final boolean matchesCompletePath;
	/**
	 * Handed unchanged to index.search as the size of the result window.
	 */
	private final int resultsWindowSize;
	private final ExternalOptimizerDebugIf executionDebug;
	/**
	 * Only has effect when the static context also carries full-text options; see the search call
	 * below.
	 */
	private final boolean parallelLucene;
	private final boolean orderByScore;

	IndexLookup(MinetraIndex indexRef,
			List<ExternallyOptimizableCondition> optimizableConditions,
			List<OrderByClauseIf> optimizableClauses, boolean matchesCompletePath,
			int resultsWindowSize, boolean parallelLucene,
			ExternalOptimizerDebugIf executionDebug, boolean orderByScore) {
		super(indexRef);
		this.optimizableConditions = optimizableConditions;
		this.orderByClauses = optimizableClauses;
		this.matchesCompletePath = matchesCompletePath;
		this.resultsWindowSize = resultsWindowSize;
		this.parallelLucene = parallelLucene;
		this.executionDebug = executionDebug;
		this.orderByScore = orderByScore;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.pathexpr.DatafileRef#matchesCompletePath()
	 */

	@Override
	boolean matchesCompletePath() {
		return matchesCompletePath;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.pathexpr.DatafileRef#createResultIterator(com.
	 * minetra.xquery.pathexpr.Session2)
	 */

	@Override
	ScoredResultIterator createResultIterator(Session2 result) {
		return new IndexLookupIterator(result);
	}

	/**
	 * Per-session iterator whose search state is filled lazily on the first nextCandidate call,
	 * not in the constructor.
	 */
	private final class IndexLookupIterator extends ScoredResultIterator {
		private final Session2 queryResult;
		private boolean initialized;
		private FullTextResults searchHits;
		private QueryResultIterator resultIterator;
		private int resultEstimate;
		private List<ExternallyOptimizableConditionIf> conditions;
		private List<OrderByClauseIf> sortClauses;

		private IndexLookupIterator(Session2 result) {
			super(result);
			this.queryResult = result;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.minetra.xquery.pathexpr.ScoredResultIterator#getQueryResultSizeEstimation
		 * ()
		 */

		@Override
		int getQueryResultSizeEstimation() {

			// Stays 0 until the first nextCandidate call has run the search, because
			// resultEstimate is assigned only there.
			return resultEstimate;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.minetra.xquery.pathexpr.ScoredResultIterator#nextCandidate
		 * (boolean)
		 */

		@Override
		Item nextCandidate(boolean needsNamebase) {
			// The search runs once per iterator; initialize sets initialized, so later calls go
			// straight to draining resultIterator.
			if (!initialized) {
				// Must come before the debug text and the search, since both read conditions and
				// sortClauses, which initialize fills.
				initialize();

				List<List<PathStep>> indexPathsValues = fetchIndexPaths(queryResult);

				PathExpr expr = queryResult.getPathExpr();
				PrintWriter indexDebugOut = expr.getOptionFrame()
						.getDebugWriter(queryResult.getContext(),
								Settings.Type.INDEX_DEBUG);
				// The debug text joins condition value strings with ", " and adds parentheses only
				// for more than one, e.g. conditions "a" and "b" print Looking up "(a, b)".
				if (indexDebugOut != null) {
					StringBuilder sb = new StringBuilder();
					if (optimizableConditions.size() > 1)
						sb.append("(");
					boolean firstCond = true;
					for (ExternallyOptimizableConditionIf optimizableCondition : conditions) {
						if (!firstCond)
							sb.append(", ");
						firstCond = false;
						sb
								.append(((ExternallyOptimizableCondition) optimizableCondition)
										.getValueString());
					}
					if (conditions.size() > 1)
						sb.append(")");

					indexDebugOut.println(queryResult.getIndentation()
							+ "Looking up \"" + sb.toString()
							+ "\" in index \"" + index.getName() + "\"");
				}

				// The parallel flag is true only when full-text options are set and parallelLucene
				// is true; with no full-text options the search runs with it off.
				searchHits = index.search(conditions, sortClauses,
						indexPathsValues, resultsWindowSize,
						executionDebug, queryResult.getContext()
								.getStaticContext().getFullTextOptions() != null
                                && parallelLucene, orderByScore);

				// The index must implement FullTextSearchable here, otherwise the cast throws
				// ClassCastException.
				resultIterator = new NodeResultIterator(searchHits,
						queryResult.getRequiredScore(),
						(FullTextSearchable) index);
				resultEstimate = resultIterator.getQueryResultSizeEstimation();
			}
			Item value;
			// Skips unreadable hits; null is returned once the hits run out, which ends the
			// candidate stream.
			do {
				if (resultIterator.hasNext()) {
					value = resultIterator.next();
				} else {
					return null;
				}
			} while (!ConditionExpr.isReadable2(value));
			// The cast below holds because resultIterator is always the NodeResultIterator built
			// above; the values refer to the hit just returned.
			if (sortClauses != null && sortClauses.size() > 0) {
				queryResult
						.setSortedFieldsValues(((NodeResultIterator) resultIterator)
								.getSortedFieldsValues());
			}
			return value;
		}

		/**
		 * Optimizes every condition against this session and index, keeping their order, and
		 * copies the sort clauses into a list owned by this iterator.
		 */
		private void initialize() {
			conditions = Lists
					.newArrayListWithExpectedSize(optimizableConditions.size());
			for (ExternallyOptimizableCondition condition : optimizableConditions) {
				conditions.add(condition.optimize(queryResult, index));
			}
			sortClauses = Lists
					.newArrayListWithExpectedSize(orderByClauses.size());
			for (OrderByClauseIf clause : orderByClauses) {
				sortClauses.add(clause);
			}
			initialized = true;
		}
	}

	/**
	 * Static so FullTextLookup can fetch the same index path values for its own search.
	 */
	static List<List<PathStep>> fetchIndexPaths(Session2 result) {
		return result.getPathExpr().getOptionFrame()
				.getIndexPathValues(result.getContext());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.pathexpr.DatafileRef#createDomElement(org.w3c.dom
	 * .Document, org.w3c.dom.Element)
	 */

	@Override
	Element createDomElement(Document document, Element parent) {
		// Builds an inodelookup element under parent holding an index element (name, ordering,
		// toString text), an optional userdescription, one element per condition, and the step
		// condition if present.
		Element element = document.createElement("inodelookup");
		parent.appendChild(element);

		Element indexElement = document.createElement("index");
		element.appendChild(indexElement);
		indexElement.setAttribute("name", index.getName());
		indexElement.setAttribute("ordering", index.getOrderingName());
		indexElement.setTextContent(index.toString());
		/*
		 * User description of the index
		 */

		String userDescription = index.getDescription();
		if (userDescription != null) {
			Element descriptionElement = document.createElement("userdescription");
			element.appendChild(descriptionElement);
			descriptionElement.setTextContent(userDescription);
		}
		
		for (ExternallyOptimizableConditionIf optimizableCondition : optimizableConditions) {
			((ExternallyOptimizableCondition) optimizableCondition).toElement(document,
					element);
		}
		if (getCondition() != null) {
			getCondition().appendToDom(document, element);
		}
		return element;
	}

	@Override
	public void accept(ExprVisitor.AttributeWriter visitor) {
		super.accept(visitor);
		// Reports how many optimizable conditions the lookup carries, after the base class
		// attributes.
		visitor.writeAttribute("conditions", optimizableConditions.size());
	}
}
