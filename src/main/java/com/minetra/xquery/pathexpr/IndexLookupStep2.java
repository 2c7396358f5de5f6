/*
 * Runs an index lookup whose conditions and sort clauses are handed as a whole to the index's
 * external search, then yields the matching nodes the current session may read. Each
 * LookupExecution sets itself up on its first fetchNext call: it resolves every condition, writes
 * optional debug output, starts the search with the configured result window and parallel flag,
 * and registers the search iterator with the static context. Later calls only advance that
 * iterator. getIndexPathValues is shared with the full-text lookup to pass the configured index
 * paths to the search.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.minetra.core.index.ClosableIterator;
import com.minetra.core.index.FullTextIndexable;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.fts.QueryResultIterator;
import com.minetra.index.interfaces.PathStep;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.search.NodeResultIterator;
import com.minetra.xquery.parser.Settings;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A lookup based on an external APIs.
 * 
 */
final class IndexLookupStep2 extends IndexLookupBase {

	private final List<ExternallyOptimizableCondition> optimizableConditions;

	private final List<OrderByClauseIf> optimizableClauses;

	private final boolean matchesCompletePath;
	
	/**
	 * Taken from numRestrictionValues and passed unchanged as the window size argument of
	 * searchExternally.
	 */
	private final int resultsWindowSize;

	/**
	 * The debug object for external optimizable condition.
	 */
	private final ExternalOptimizerDebugIf executionDebug;

	/**
	 * Flag that determines whether the query should be executed in a parallel way.
	 */
	private final boolean parallelLucene;

	/**
	 * Whether the results of the lookup are ordered by score.
	 */
	private final boolean orderByScore;

	/**
	 * Receives the full-text terms of resolved conditions and provides the static context that
	 * each search iterator is registered with.
	 */
	private final QueryContext2 queryContext;

	IndexLookupStep2(MinetraIndex index, List<ExternallyOptimizableCondition> optimizableConditions,
			List<OrderByClauseIf> optimizableClauses, boolean matchesCompletePath,
			int numRestrictionValues, boolean parallelLucene,
			ExternalOptimizerDebugIf executionDebug, boolean orderByScore, QueryContext2 queryContext) {
		super(index);
		this.optimizableConditions = optimizableConditions;
		this.optimizableClauses = optimizableClauses;
		this.matchesCompletePath = matchesCompletePath;
		this.resultsWindowSize = numRestrictionValues;
		this.parallelLucene = parallelLucene;
		this.executionDebug = executionDebug;
		this.orderByScore = orderByScore;
		this.queryContext = queryContext;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean matchesCompletePath() {
		return this.matchesCompletePath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	StepResults createResults(IndexedPathExpr result) {
		return new LookupExecution(result);
	}
	
	private final class LookupExecution extends StepResults {

		private final IndexedPathExpr resultContext;

		private boolean initialized;

		private ClosableIterator searchResults;

		private QueryResultIterator queryResults;

		private int resultSizeEstimation;

		private List<ExternallyOptimizableConditionIf> executionConditions;

		private List<OrderByClauseIf> sortClauses;

		private LookupExecution(IndexedPathExpr result) {
			super(result);
			this.resultContext = result;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		int getQueryResultSizeEstimation() {
			return this.resultSizeEstimation;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		XQueryValue fetchNext(boolean needsNamebase) {
			// initialize runs first, because both the debug text and the search read
			// executionConditions and sortClauses.
			if (!this.initialized) {
				this.initialize();
				List<List<PathStep>> indexPathsValues = IndexLookupStep2.getIndexPathValues(this.resultContext);
				final PathExpr2 pathExpr = this.resultContext.getPathExpr();
				this.resultContext.getQueryContext().getSession().getServer().getQueryMonitor().recordIndexUsed(
			   		this.resultContext.getQueryContext().getSession().getContext(), index.getName());
				PrintWriter indexDebugOut = pathExpr.getSettings().
							getWriter(this.resultContext.getQueryContext(), Settings.Type.INDEX_DEBUG);
				if (indexDebugOut != null) {
					StringBuilder sb = new StringBuilder();
					// Several conditions are wrapped in parentheses and separated by commas. For
					// example, conditions described as a and b print as "(a, b)", while a single
					// condition prints bare. The opening check reads optimizableConditions and the
					// closing one reads executionConditions; their sizes match because initialize
					// adds one resolved condition per original.
					if (optimizableConditions.size() > 1) {
						sb.append("(");
					}
					boolean firstCond = true;
					for (ExternallyOptimizableConditionIf optimizableCondition : this.executionConditions) {
						if (!firstCond) {
							sb.append(", ");
						}
						firstCond = false;
						sb.append(((ExternallyOptimizableCondition) optimizableCondition).describeValue());
					}
					if (this.executionConditions.size() > 1) {
						sb.append(")");
					}
					indexDebugOut.println(this.resultContext.getExprInfo() + "Looking up \"" + sb.toString() + "\" in index \"" + index.getName() + "\""
						 										+ (index.isVersioned() ? " with date restriction: " + index.getDateRestriction() : ""));
					if (parallelLucene) {
						indexDebugOut.println(this.resultContext.getExprInfo() + "Parallelizing lucene query over subIndexes" + " in index \"" + index.getName() + "\"");
					}
				}
				this.searchResults = index.searchExternally(this.executionConditions, this.sortClauses, indexPathsValues,
												resultsWindowSize, executionDebug, parallelLucene, this.resultContext.getRequiredScore(), orderByScore);
				// The results are read through a NodeResultIterator using the required score. The
				// size estimate is taken here, so it is 0 before the first fetchNext.
				IndexLookupStep2.this.queryContext.getStaticContext().addIndexIterator(this.searchResults);
				this.queryResults = new NodeResultIterator(
						this.searchResults, this.resultContext.getRequiredScore(), (FullTextIndexable) index);
				this.resultSizeEstimation = this.queryResults.getQueryResultSizeEstimation();
			}
			XQueryValue value;
			// Values the session may not read, or that lie in an unusable segment, are skipped.
			// Null is returned once the results run out, so a search where nothing is readable
			// yields null.
			do {
				if (!this.queryResults.hasNext()) {
					return null;
				}
				value = this.queryResults.next();
			} while (!FilterStep.isAccessible(value));
		
			// only execute if there are order by fields
			if (sortClauses != null && sortClauses.size() > 0) {
				this.resultContext.notifyListener(((NodeResultIterator) this.queryResults).getSortedFieldsValues());
			}
			return value;
		}

		/**
		 * Resolves the conditions and collects the sort clauses for this execution.
		 */
		private void initialize() {
			this.executionConditions = Lists.newArrayListWithExpectedSize(optimizableConditions.size());
			for (ExternallyOptimizableCondition condition : optimizableConditions) {
				// Each condition is resolved against this execution's context and index, giving an
				// object for this execution only. Its full-text terms are added to the query
				// context under the index's path-index path.
				final ExternallyOptimizableCondition executionObject = condition.resolve(this.resultContext, index);
				executionObject.addFullTextTerms(queryContext, index.getPathIndexPath());
				this.executionConditions.add(executionObject);
			}

			this.sortClauses = Lists.newArrayListWithExpectedSize(optimizableClauses.size());
			for (OrderByClauseIf clause : optimizableClauses) {
				this.sortClauses.add(clause);
			}
			this.initialized = true;
		}
	}

	/**
	 * Reads the configured index paths from the path expression's settings for this query context.
	 * FullTextLookupStep uses it as well.
	 */
	static List<List<PathStep>> getIndexPathValues(IndexedPathExpr result) {
		final PathExpr2 pathExpr = result.getPathExpr();
		return pathExpr.getSettings().getIndexPathsValues(result.getQueryContext());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	Element buildElement(Document doc, Element parent) {
		// The lookup element is attached to parent. It holds the index name, ordering and text
		// form, the user description only when one is set, one element per condition and, if
		// present, the step's condition.
		final Element xindex = doc.createElement("inodelookup");
		parent.appendChild(xindex);
		final Element indexElem = doc.createElement("index");
		xindex.appendChild(indexElem);
		indexElem.setAttribute("name", index.getName());
		indexElem.setAttribute("ordering", index.getOrderingName());
		indexElem.setTextContent(index.toString());

		String userDescription = index.getDescription();
		if (userDescription != null) {
			final Element describeElem = doc.createElement("userdescription");
			xindex.appendChild(describeElem);
			describeElem.setTextContent(userDescription);
		}
		for (ExternallyOptimizableConditionIf optimizableCondition : this.optimizableConditions) {
			((ExternallyOptimizableCondition) optimizableCondition).toElement(doc, xindex);
		}
		if (getCondition() != null) {
			getCondition().appendXml(doc, xindex);
		}
		return xindex;
	}

	@Override
	public void visitAttributes(PlanVisitor.AttributeSink visitor) {
		super.visitAttributes(visitor);
		// Adds the number of conditions to the inherited attributes.
		visitor.setAttribute("conditions", optimizableConditions.size());
	}
}
