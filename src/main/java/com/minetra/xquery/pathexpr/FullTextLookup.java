/*
 * Builds a full-text query from a lookup key and runs it against a full-text capable index. The
 * constructor reads the conjunction, analyzer, similarity and thesaurus options and the step's
 * language, and chooses where the query sits in the key: position 0 with no fixed keys for index
 * types 7 and 9, the index's own position for types 10 and 11, and any other type throws.
 * createResultIterator initializes the iterator at once, pushing leading index conditions into the
 * lookup until one is refused and turning the rest into a residual filter. loadResults then builds
 * the query from a query object or a string and searches.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.minetra.core.index.AbstractPathValueIndex;
import com.minetra.core.index.FullTextSearchable;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.fts.QueryResultIterator;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xDB_10_3_0.FullTextQueryObject;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.search.FtsSearchUtil;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.search.TermCollector;
import com.minetra.xquery.fts.xqft.XqftOptions;
import com.minetra.xquery.parser.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.similarities.Similarity;

/**
 * A full text lookup obtains the list of candidates from a full text index.
 */

final class FullTextLookup extends BackupFile {
	private final boolean isQueryObject;
	private final String conjunction, analyzerClassName, similarityClassName,
			thesaurusClassName, language;
	/**
	 * Stays null when the lookup accepts every index condition; written by each iterator's
	 * initialize.
	 */
	private Predicate<Object> residualFilter;
	/**
	 * -1 means the query is key 0 and no fixed keys are passed to the search.
	 */
	private int ftiIndex;

	FullTextLookup(MinetraIndex checkedIndex, boolean matchesCompletePath,
			int numIndexValues, FtsStep ftsStep,
			Settings.OptionFrame optionFrame, XQueryContext context) {
		super(checkedIndex, matchesCompletePath, numIndexValues, true);
		conjunction = optionFrame.getStringOption(context,
				Settings.Type.FTS_CONJUNCTION);
		analyzerClassName = optionFrame.getStringOption(context,
				Settings.Type.FTS_ANALYZER_CLASS);
		similarityClassName = optionFrame.getStringOption(
				context, Settings.Type.FTS_SIMILARITY_CLASS);
		thesaurusClassName = optionFrame.getStringOption(
				context, Settings.Type.FTS_THESAURUS_CLASS);
		language = ftsStep.asStepCondition().getLanguage(context);
		isQueryObject = ftsStep.isFtContains();

		if (checkedIndex.getType() == 7
				|| checkedIndex.getType() == 9) {
			ftiIndex = -1;
		} else if (checkedIndex.getType() == 10
				|| checkedIndex.getType() == 11) {
			ftiIndex = ((AbstractPathValueIndex) checkedIndex).getFtiIndex();
		} else {
			throw new MinetraException(
					2,
					"Attempting full text search in non-full-text index");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.pathexpr.BackupFile#createResultIterator(com
	 * .minetra.xquery.pathexpr.Session2)
	 */

	@Override
	ScoredResultIterator createResultIterator(Session2 result) {
		// Initialized here, before the caller sees the iterator, so the lookup and residual filter
		// are set before any results load.
		FullTextLookupIterator iterator = new FullTextLookupIterator(result);
		iterator.initialize();
		return iterator;
	}

	private final class FullTextLookupIterator extends BackupFileIterator {

		private int resultEstimate;

		private FullTextLookupIterator(Session2 result) {
			super(result);
		}

		/*
		 * Configures the lookup with as many index conditions as it accepts;
		 * the remaining conditions become the residual filter.
		 */

		private void initialize() {			
			// Raises matchedConditions for each accepted condition and stops at the first refusal;
			// with three conditions and the second refused, one is matched and the last two become
			// the residual filter.
			for (IndexCondition condition : indexConditions) {
				matchedConditions++;
				if (!condition.configureLookup(lookup)) {
					matchedConditions--;
					break;
				}
			}
			if (matchedConditions < indexConditions.size()) {
                // Copies the sublist, so the filter does not depend on later changes to
                // indexConditions.
                ArrayList<IndexCondition> filterConditions = Lists.newArrayList(
			    		indexConditions.subList(matchedConditions, indexConditions.size()));
				residualFilter = Predicates.and(filterConditions);
			} 
			prepareLookup();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.minetra.xquery.pathexpr.BackupFile.BackupFileIterator#loadResults()
		 */

		@Override
		protected boolean loadResults() {
			// With no lookup keys no query is built and no search runs.
			if (!hasLookupKeys()) {
				return false;
			}
			
			Object ftQueryObject;
			List<Object> fixedKeys;
			if (ftiIndex == -1) {
				ftQueryObject = lookup.getKeyValue(0);
				fixedKeys = null;
			} else {
				ftQueryObject = lookup.getKeyValue(ftiIndex);
				fixedKeys = lookup.getFixedKeys();
			}

			Query query;
			XQueryContext context = queryResult.getContext();
			// A query object gets analyzer, thesaurus and similarity from the configured class
			// names, registers its terms as the context's search tokens and is highlighted only
			// when its options are enabled; a plain string is parsed with the conjunction and
			// language instead.
			if (isQueryObject) {
				FullTextQueryObject value = (FullTextQueryObject) ftQueryObject;
				Session session = context.getSession();
				Analyzer analyzer = FtsSearchUtil.createAnalyzer(null,
						analyzerClassName, (FullTextSearchable) index, session);
				MinetraThesaurusHandlerIf thesaurusHandler = FtsSearchUtil
						.getThesaurusHandler(session, thesaurusClassName);
				Similarity similarity = FtsSearchUtil.getSimilarity(
						session, similarityClassName);
				query = value.createQuery(context, analyzer,
						thesaurusHandler, XqftOptions.defaultOptions());
				TermCollector terms = new TermCollector();
				query.collectTerms(terms, 0);
				context.addFullTextSearchTokens(terms.getTerms());
				query.setRequiredScore(context.getRequiredScore());
				query.setSimilarity(similarity);
				configureQuery();
				if (value.getOptions().isEnabled()) {
					applyHighlight(query);
				}
			} else {
				String ftQuery = (String) ftQueryObject;
				query = FtsSearchUtil.createQuery((FullTextSearchable) index,
						ftQuery, conjunction, language, analyzerClassName,
						context);
				configureQuery();
			}
			
			List<List<PathStep>> indexPathsValues = IndexLookup
					.fetchIndexPaths(queryResult);
			
			QueryResultIterator nodesWithSize;
			
			// Fixed keys, ftiIndex and the residual filter go to the search together, so
			// conditions the lookup refused are still applied to the hits.
			nodesWithSize = FtsSearchUtil.search(
					(FullTextSearchable) index,
					query, fixedKeys, ftiIndex, residualFilter,
					indexPathsValues);
			resultEstimate = nodesWithSize
					.getQueryResultSizeEstimation();
			resultIterator = nodesWithSize;
			return true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.minetra.xquery.pathexpr.BackupFile.BackupFileIterator#getQueryResultSizeEstimation
		 * ()
		 */

		@Override
		int getQueryResultSizeEstimation() {
			// 0 until loadResults has run a search.
			return resultEstimate;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.xquery.ExprElement#getElementName()
	 */

	@Override
	public String getElementName() {
		return "ftlookup";
	}
}
