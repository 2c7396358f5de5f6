package com.minetra.xquery.pathexpr;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.minetra.core.index.MinetraFullTextIndexIf;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.MinetraPathIndexBase;
import com.minetra.core.index.fts.IteratorWithSizeEstimation;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.search.FullTextTerms;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.search.MinetraFts;
import com.minetra.xquery.fts.xqft.XqftOptions;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryXqftSelectionValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.similarities.Similarity;

/**
 * Class that models a FullText Look up. Similar to {@link InodeIndexLookup}
 * 
 */
final class InodeFTLookup extends InodeIndexLookup {

	/**
	 * Is this an xqft query.
	 */
	private final boolean xqft;
	/**
	 * Which conjunction to use for non-xqft queries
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
	 * The full text options for non-xqft queries.
	 */
	private final String ftsOptions;
	/**
	 * The filter of the index condition.
	 */
	private Predicate<Object> filter;
	/**
	 * The position of the full text key in the index key, or -1 for a plain full text index.
	 */
	private int ftiIndex;

	/**
	 * Constructor.
	 * 
	 * @param index
	 * @param matchesCompletePath
	 * @param numIndexValues
	 * @param condition
	 * @param settings
	 * @param context
	 */
	InodeFTLookup(MinetraIndex index, boolean matchesCompletePath, int numIndexValues, PnodeComparison condition, Settings.Setting settings, XQueryContext context) {
		// Full-text settings are read once, when the plan node is built, and reused for every
		// lookup the node makes.
		super(index, matchesCompletePath, numIndexValues, true);
		this.conjunction = settings.lookup(context, Settings.Type.FTS_CONJUNCTION);
		this.analyzerClassName = settings.lookup(context, Settings.Type.FTS_ANALYZER_CLASS);
        this.similarityClassName = settings.lookup(context, Settings.Type.FTS_SIMILARITY_CLASS);
        this.thesaurusClassName = settings.lookup(context, Settings.Type.FTS_THESAURUS_CLASS);
		this.ftsOptions = condition.asPnodeComparison().getFtsOptionsStr(context);
		this.xqft = condition.isXQFTSNode();
		// 7 and 9 are plain full text indexes, 10 and 11 path indexes with a full text key
		if (index.getType() == 7 || index.getType() == 9) {
		    // -1 means the whole index key is the full-text query, so lookups read key slot 0 and
		    // pass no fixed keys.
		    ftiIndex = -1;
		} else if (index.getType() == 10 || index.getType() == 11) {
			ftiIndex = ((MinetraPathIndexBase) index).getFtiIndex();
		} else {
			// Any other index type is refused here, so the cast to the full-text index interface
			// during lookup is never reached for it.
			throw new MinetraException(2, "Attempting full text search in non-full-text index");
		}

	}

	@Override
	InodeResult createInodeResult(PathExprResultWithIndex result) {
		InodeFTLookupResult inodeResult = new InodeFTLookupResult(result);
		inodeResult.initialize();
		return inodeResult;
	}

	/**
	 * The result of the {@link InodeFTLookup}
	 */
	private final class InodeFTLookupResult extends InodeIndexLookupResult {
		/**
		 * The resultCountEstimation.
		 */
		private int resultCountEstimation;

		/**
		 * Constructor.
		 * 
		 * @param result
		 */
		private InodeFTLookupResult(PathExprResultWithIndex result) {
			super(result);
		}

		/**
		 * Initialize the Inode to perform a lookup in the
		 * Index. 
		 */
		private void initialize() {

			// Each condition the lookup accepts adds one key. The first one it refuses is taken
			// back and ends the loop, so later conditions are never tried. Starting from 0 with
			// three conditions where the second refuses, supportedKeys ends at 1.
			for (IndexCondition condition : conditions) {
				supportedKeys++;
				if (!condition.initializeLookup(lookup)) {
					supportedKeys--;
					break;
				}
			}

			// Conditions from the first refused one onward are and-ed into the filter that the
			// search applies to its hits. When every condition fits the index, filter stays null.
			if (supportedKeys < conditions.size()) {
				// part of condition not in index
                ArrayList<IndexCondition> filterConditions = Lists.newArrayList(conditions.subList(supportedKeys, conditions.size()));
                filter = Predicates.and(filterConditions);
			}

			createResultConditions();

		}

		@Override
		protected boolean nextNodeIteratorFromIndexLookup() {
			if (!updateLookup()) {
				return false;
			}

			List<Object> fixedKeys;
            Object ftQueryObject;
			// A plain full-text index holds only the query. A path index passes its full start key
			// together with the full-text position, so the other key parts are matched as fixed
			// values.
			if (ftiIndex == -1) {
			    ftQueryObject = lookup.getStartKeyAt(0);
			    fixedKeys = null;
			} else {
                ftQueryObject = lookup.getStartKeyAt(ftiIndex);
                fixedKeys = lookup.getStartKey();
			}

			XQueryContext context = result.getContext();
			Query query;
			if (xqft) {
				XQueryXqftSelectionValue value = (XQueryXqftSelectionValue) ftQueryObject;
				Session session = context.getSession();

				Analyzer analyzer = MinetraFts.getAnalyzer(null, analyzerClassName, 
														 (MinetraFullTextIndexIf) index, session);
                MinetraThesaurusHandlerIf thesaurusHandler = MinetraFts.getThesaurusHandler(session, thesaurusClassName); 
                Similarity similarity = MinetraFts.getSimilarity(session, similarityClassName);
				
				query = value.getFtQuery(context, analyzer, thesaurusHandler, XqftOptions.getEmptySetOptions());
				// The query's terms are handed to the context before the search runs.
				FullTextTerms terms = new FullTextTerms();
				query.getTerms(terms, 0);
				context.addFullTextSearchTokens(terms.getTerms());
				// A score is computed only to the extent the context requires.
				query.setNeedScore(context.getRequiredScore());
				query.setSimilarity(similarity);
				printLookingUpInIndex();
				if (value.getSelection().usesThesaurus()) {
					printThesaurusAndTerms(query);
				}
			} else {
				String ftQuery = (String) ftQueryObject;
				query = MinetraFts.parseFTQuery((MinetraFullTextIndexIf) index, ftQuery, conjunction,
											  ftsOptions, analyzerClassName, context); 				
				printLookingUpInIndex();
			}

			List<List<PathStep>> indexPathsValues = InodeImplicitIndexLookup.getIndexPathsValues(result);
			IteratorWithSizeEstimation nodesWithSize = MinetraFts.executeFTSOnQuery((MinetraFullTextIndexIf) index, query, 
																				  fixedKeys, 
																				  ftiIndex, filter, indexPathsValues);
			// Both fields are overwritten on each lookup, so the estimate always belongs to the
			// current iterator.
			this.resultCountEstimation = nodesWithSize.getQueryResultSizeEstimation();
			this.nodeIterator = nodesWithSize;
			return true;
		}

		@Override
		int getQueryResultSizeEstimation() {
			return resultCountEstimation;
		}
	}

	@Override
	public String getElementName() {		
		return "ftlookup";
	}
}
