/*
 * Runs a full-text search against an index as a lookup step. The constructor reads the
 * conjunction, analyzer, similarity and thesaurus settings and decides where in the lookup bounds
 * the search value sits. FullTextExecution first works out which conditions the index bounds can
 * absorb and folds the rest into a predicate used during the search. Each advanceIndex call then
 * builds a query from the next bounds, records its terms in the query context and installs the
 * resulting node iterator.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.minetra.core.index.FullTextIndexable;
import com.minetra.core.index.PathValueIndexBase;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.fts.QueryResultIterator;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.PathStep;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xDB_10_5_11.FtSelectionValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.search.FullTextSearchUtil;
import com.minetra.xquery.fts.search.FullTextTermCollector;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.xqft.XqftOptions;
import com.minetra.xquery.parser.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.similarities.Similarity;

/**
 * Full text related index lookup step.
 * 
 */
final class FullTextLookupStep extends IndexLookup {

	/**
	 *	Lucene conjunction mode.
	 */
	private final String conjunction;
	
	/**
	 * The analyzer class name.
	 */
	private final String analyzerClassName;
	
	/**
	 * The similarity class name.
	 */
	private final String similarityClassName;
	
	/**
	 * The thesaurus class name.
	 */
	private final String thesaurusClassName;
	
	/**
	 * The language that could influence the analyzer.
	 */
	private final String language;

	/**
	 * The path info that is added to the collected terms.
	 */
	private final String pathInfo;

	/**
	 * Indicates if a query object is passed as a lookup argument. Otherwise
	 * a plain text query will be passed.
	 */
	private final boolean isQueryObject;

	/**
	 * Optional filter for the conditions the index lookup does not handle.
	 */
	private Predicate<Object> filterPredicate;

	/**
	 * The index of the full text index if applies.
	 */
	private int ftiIndex;

	FullTextLookupStep(MinetraIndex index, boolean completePath ,
						int restrictionLowerTailLength,
						ValueComparisonStep ftsStep,
						Settings.OptionNode settings,
						QueryContext2 context) {
		super(index, completePath, restrictionLowerTailLength, true);
		conjunction = settings.getString(context,Settings.Type.FTS_CONJUNCTION);
		analyzerClassName = settings.getString(context, Settings.Type.FTS_ANALYZER_CLASS);
		similarityClassName = settings.getString(context, Settings.Type.FTS_SIMILARITY_CLASS);
		thesaurusClassName = settings.getString(context, Settings.Type.FTS_THESAURUS_CLASS);
		language = ftsStep.asComparisonStep().evaluateFtsQuery(context);
		pathInfo = ftsStep.getPathInfo();
		isQueryObject = ftsStep.isFtContains();

		// For pure full-text indexes ftiIndex is -1: the query is bound value 0 and no prefix keys
		// are passed. For path-value and multi-path indexes it is the position of the full-text
		// part within the key, and the bound prefix keys are passed along. Any other index type is
		// rejected.
		if (index.getType() == MinetraIndexIf.FULL_TEXT_INDEX ||
				index.getType() == MinetraIndexIf.METADATA_FULL_TEXT_INDEX) {
			this.ftiIndex = -1;
		}
		else if (index.getType() == MinetraIndexIf.PATH_VALUE_INDEX ||
						index.getType() == MinetraIndexIf.MULTI_PATH_INDEX) {
				this.ftiIndex = ((PathValueIndexBase) index).getFtiIndex();
		}
		else {
			throw new MinetraException(MinetraException.INTERNAL_ERROR,
					"Attempting full text search in non-full-text index");
		}

	}

	@Override
	StepResults createResults(IndexedPathExpr result) {
		// initialize must run before the first advanceIndex call, because it sets up
		// filterPredicate and the condition list used by the lookup.
		FullTextExecution result2 = new FullTextExecution(result);
		result2.initialize();
		return result2;
	}

	private final class FullTextExecution extends LookupIterator {

		private int resultSizeEstimation;

		private FullTextExecution(IndexedPathExpr result) {
			super(result);
		}

		private void initialize() {
			// Each condition accepted by applyLookupRest adds one to matchedConditions. The first
			// rejected condition is taken back out and ends the loop, so later conditions are
			// never offered to the bounds even if they would fit.
			for (IndexCondition indexCondition : conditions) {
				matchedConditions++;
				if (!indexCondition.applyLookupRest(bounds)) {
					matchedConditions--;
					break;
				}
			}

			// apply filter when not all conditions match index
			if (matchedConditions < conditions.size()) {
				// For example, with three conditions where the second is rejected, the second and
				// third are joined into filterPredicate and checked during the search instead of
				// through the bounds. When every condition fits, filterPredicate is not set here.
				ArrayList<IndexCondition> otherConditions =
					Lists.newArrayList(conditions.subList(
							matchedConditions, conditions.size()));
				filterPredicate = Predicates.and(otherConditions);
			}
			buildConditionList();
		}

		@Override
		protected boolean advanceIndex() {
			// A false result from advanceBounds means there are no further bound values, which
			// ends the lookup.
			if (!advanceBounds())
				return false;
			Object ftQueryAsPassedByXQuery;
			List<Object> prefixKeyValues = null;
			if (ftiIndex == -1) {
				ftQueryAsPassedByXQuery = bounds.getValue(0);
			}
			else {
				ftQueryAsPassedByXQuery = bounds.getValue(ftiIndex);
				prefixKeyValues = bounds.getPrefixKeys();
			}
			QueryContext2 queryContext = context.getQueryContext();
			final Query query;
			// When the step came from an ft-contains expression, the bound value is a selection
			// compiled with the resolved analyzer and thesaurus. Otherwise it is a string parsed
			// with the configured conjunction mode, language and analyzer.
			if (isQueryObject) {
				FtSelectionValue ftQuery = (FtSelectionValue) ftQueryAsPassedByXQuery;
				Session session = queryContext.getSession();
				final Analyzer analyzer = FullTextSearchUtil.resolveAnalyzer(null, analyzerClassName, (FullTextIndexable) index, session);
				MinetraThesaurusHandlerIf thesaurus = FullTextSearchUtil.resolveThesaurus(session, thesaurusClassName);
				Similarity similarity = FullTextSearchUtil.resolveSimilarity(session, similarityClassName);
				query = ftQuery.buildQuery(queryContext, analyzer, thesaurus, XqftOptions.createEmpty());
				// add terms to context for thesaurus or scoring purpose
				final FullTextTermCollector ftCollector = new FullTextTermCollector();
				// The query's tokens, tagged with pathInfo, are added to the query context for
				// scoring and thesaurus use. Score calculation follows whatever the context
				// requires.
				query.addTokens(ftCollector, 0);
				ftCollector.setPathInfo(pathInfo);
				queryContext.addFullTextSearchTokens(ftCollector.getTerms());
				query.setCalculateScore(queryContext.getRequiredScore());
				query.setSimilarity(similarity);
				logIndexLookup();
				if (ftQuery.getSelection().usesThesaurus()) {
					logThesaurusTerms(query);
				}
			}
			else {
				String ftQuery = (String) ftQueryAsPassedByXQuery;
				query = FullTextSearchUtil.createQuery((FullTextIndexable) index, ftQuery, conjunction, language,
						analyzerClassName, queryContext);
				// add terms to contst for scoring purpose
				final FullTextTermCollector ftCollector = new FullTextTermCollector();
				query.addTokens(ftCollector, 0);
				ftCollector.setPathInfo(pathInfo);
				queryContext.addFullTextSearchTokens(ftCollector.getTerms());
				logIndexLookup();
			}
			final List<List<PathStep>> pathIndexPathValues =
										IndexLookupStep2.getIndexPathValues(context);
			// The search receives the prefix keys, ftiIndex and filterPredicate together, so
			// conditions the bounds did not absorb are applied to the index results. The size
			// estimate is stored for getQueryResultSizeEstimation, which returns 0 until the first
			// successful advance.
			final QueryResultIterator nodes = FullTextSearchUtil.searchIndex((FullTextIndexable) index, query,
							prefixKeyValues, ftiIndex, filterPredicate, pathIndexPathValues);
			resultSizeEstimation = nodes.getQueryResultSizeEstimation();
			this.nodeIterator = nodes;
			return true;
		}

		@Override
		int getQueryResultSizeEstimation() {
			return resultSizeEstimation;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getElementName() {
		return "ftlookup";
	}
}
