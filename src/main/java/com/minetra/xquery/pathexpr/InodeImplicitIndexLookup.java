package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.minetra.core.index.OidWithScoreIterator;
import com.minetra.core.index.MinetraFullTextIndexIf;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.fts.IteratorWithSizeEstimation;
import com.minetra.index.interfaces.PathStep;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.fts.search.OidWithScoreToSizeEstimationIterator;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class that models an access to an Index that can be useful both for full text
 * search and for normal query. This Inode has no children. It uses all the
 * other conditions to determine the possible index lookup.
 * 
 */
final class InodeImplicitIndexLookup extends InodeIndexProbeWithPlan {
	/**
	 * The optimizable conditions.
	 */
    private final List<ExternallyOptimizableCondition> optimizableConditions;
	/**
	 * The optimizable order by clause.
	 */
    private final List<OrderByClauseIf> optimizableClauses;
	/**
	 * Does it match the complete path.
	 */
	private final boolean matchesCompletePath;
	/**
	 * The window size of the result set.
	 */
	private final int resultsWindowSize;
	/**
	 * The execution debugger holder.
	 */
	private final ExternalOptimizerDebugIf executionDebug;
	/**
	 * Does execution runs in parallel.
	 */
	private final boolean parallelLucene;
	/**
	 * Ordering by score.
	 */
	private final boolean orderByScore;

	/**
	 * Constructor.
	 * 
	 * @param index
	 * @param optimizableConditions
	 * @param optimizableClauses
	 * @param matchesCompletePath
	 * @param resultsWindowSize
	 * @param parallelLucene
	 * @param executionDebug
	 * @param orderByScore
	 */
	InodeImplicitIndexLookup(MinetraIndex index,
            List<ExternallyOptimizableCondition> optimizableConditions, List<OrderByClauseIf> optimizableClauses,
			boolean matchesCompletePath, int resultsWindowSize, boolean parallelLucene,
			ExternalOptimizerDebugIf executionDebug, boolean orderByScore) {
		super(index);
		this.optimizableConditions = optimizableConditions;
		this.optimizableClauses = optimizableClauses;
		this.matchesCompletePath = matchesCompletePath;
		this.resultsWindowSize = resultsWindowSize;
		this.parallelLucene = parallelLucene;
		this.executionDebug = executionDebug;
		this.orderByScore = orderByScore;

	}

	@Override
	boolean matchesCompletePath() {
		return this.matchesCompletePath;
	}

	@Override
	InodeResult createInodeResult(PathExprResultWithIndex result) {
		return new InodeImplicitIndexLookupResult(result);
	}

	/**
	 * The result of a {@link InodeImplicitIndexLookup}
	 */
	private final class InodeImplicitIndexLookupResult extends InodeResult {
		/**
		 * The result.
		 */
		private final PathExprResultWithIndex result;
		/**
		 * Initialized flag.
		 */
		private boolean initialized;
		/**
		 * The iterator of the index.
		 */
		private OidWithScoreIterator resultIterator;
		/**
		 * The Iterator with estimation.
		 */
		private IteratorWithSizeEstimation nodeIteratorWithScore;
		/**
		 * The result count estimation.
		 */
		private int resultCountEstimation;
        /**
         * The optimizable externally optimizable conditions.
         */
		private List<ExternallyOptimizableConditionIf> resultOptimizableConditions;

		/**
         * The optimizable externally optimizable clauses.
         */
        private List<OrderByClauseIf> resultOptimizableClauses;

		/**
		 * Constructor.
		 * 
		 * @param result
		 */
		private InodeImplicitIndexLookupResult(PathExprResultWithIndex result) {
			super(result);
			this.result = result;
		}

        @Override
        int getQueryResultSizeEstimation() {
            return resultCountEstimation;
        }

        @Override
        XQueryValueIf nextWalkTopFromThisInode(boolean topMost) {
			XQueryValueIf value;
			// On the first call the conditions are turned into execution objects and the index is
			// queried once. Later calls only advance the same iterator.
			if (!initialized) {
				initialize();

				List<List<PathStep>> indexPathsValues = InodeImplicitIndexLookup.getIndexPathsValues(this.result);

				PathExpr pe = result.getPathExpr();

				PrintWriter logStream = pe.getSettings().getDebugStream(this.result.getContext(), Settings.Type.INDEX_DEBUG);
				if (logStream != null) {
					StringBuilder sb = new StringBuilder();
					boolean first = true;
					// Both lists have the same size, because initialize() adds one entry per
					// condition, so the opening and closing parentheses always match.
					if (InodeImplicitIndexLookup.this.optimizableConditions.size() > 1) {
						sb.append("(");
					}
					for (ExternallyOptimizableConditionIf c : resultOptimizableConditions) {
						if (!first) {
							sb.append(", ");
						}
						first = false;
						sb.append(((ExternallyOptimizableCondition) c).getIndexDebugValue());
					}
					if (resultOptimizableConditions.size() > 1) {
						sb.append(")");
					}
					logStream.println(this.result.getInfo() + "Looking up \"" + sb.toString() + "\" in index \""
							+ InodeImplicitIndexLookup.this.index.getName() + "\"");
				}

				// Lucene runs in parallel only when the static context has a parallel executor and
				// this node was built with parallelLucene set.
				this.resultIterator = InodeImplicitIndexLookup.this.index.executeExternally(this.resultOptimizableConditions,
				        this.resultOptimizableClauses, indexPathsValues, InodeImplicitIndexLookup.this.resultsWindowSize,
				        InodeImplicitIndexLookup.this.executionDebug,
						this.result.getContext().getStaticContext().getParallelExecutor() != null
								&& InodeImplicitIndexLookup.this.parallelLucene,
						InodeImplicitIndexLookup.this.orderByScore);

				// The oid iterator is wrapped so that scoring follows the result's required score
				// and a size estimate becomes available.
				nodeIteratorWithScore = new OidWithScoreToSizeEstimationIterator(resultIterator,
						this.result.getRequiredScore(), 
						(MinetraFullTextIndexIf) InodeImplicitIndexLookup.this.index);

				this.resultCountEstimation = nodeIteratorWithScore.getQueryResultSizeEstimation();
			}

			// Unreadable values are skipped rather than returned. Null marks the end of the
			// result.
			do {
				if (!nodeIteratorWithScore.hasNext()) { return null; }
				value = nodeIteratorWithScore.next();
			} while (!InodeCondition.isReadable(value));
            // Sorted field values are recorded for each returned value, but only when order-by
            // clauses were passed to the index.
            if (this.resultOptimizableClauses != null && this.resultOptimizableClauses.size() > 0) {
              result.setKeyInOrderInstruction(((OidWithScoreToSizeEstimationIterator)nodeIteratorWithScore).getSortedFieldsValues());              
            }
			return value;
		}

		/**
		 * Initialized the conditions of the Inode.
		 */
		private void initialize() {
		    // Every result builds its own execution objects and its own clause list, while the
		    // node's condition and clause lists stay shared and unchanged.
		    resultOptimizableConditions = Lists.newArrayListWithExpectedSize(optimizableConditions.size());
			for(ExternallyOptimizableCondition c: optimizableConditions){
				resultOptimizableConditions.add(c.createExecutionObjects(this.result, InodeImplicitIndexLookup.this.index));				
			}
			this.resultOptimizableClauses = Lists.newArrayListWithExpectedSize(optimizableClauses.size());
			for (OrderByClauseIf clause: optimizableClauses) {
                resultOptimizableClauses.add(clause);
            }
			this.initialized = true;
		}
	}

	/**
	 * Get the IndexPathsValues.
	 * 
	 * @param result
	 * @return the index paths values.
	 */
	static List<List<PathStep>> getIndexPathsValues(PathExprResultWithIndex result) {
		// Also used by InodeFTLookup, so both lookup kinds pass the same index path values to the
		// search.
		return result.getPathExpr().getSettings().getIndexPathsValues(result.getContext()); 								
	}


	/**
	 * Add the a plan for this Inode.
	 * 
	 * @param doc
	 * @param parent
	 * @return the Element added.
	 */
	@Override
	Element addIndexPlanCore(Document doc, Element parent) {
		Element probe = doc.createElement("inodelookup");
		parent.appendChild(probe);
		Element indexElement = doc.createElement("index");
		probe.appendChild(indexElement);
		indexElement.setAttribute("name", index.getName());
		indexElement.setAttribute("ordering", index.getOrderingAsString());
		indexElement.setTextContent(this.index.toString());

		String userDescription = index.getDescription();
		if (userDescription != null) {
			Element userDescriptionElement = doc.createElement("userdescription");
			probe.appendChild(userDescriptionElement);
			userDescriptionElement.setTextContent(userDescription);
		}
		for(ExternallyOptimizableConditionIf c: this.optimizableConditions){
			((ExternallyOptimizableCondition)c).addIndexPlan(doc, probe);			
		}

		// The node's own condition appears in the plan only when one is set.
		if (getCond() != null) {
			getCond().addIndexPlan(doc, probe);
		}

		return probe;
	}
	
	@Override
	public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget target) {
		super.addAttributes(target);
		target.addAttribute("conditions", optimizableConditions.size());
	}
	
	

}
