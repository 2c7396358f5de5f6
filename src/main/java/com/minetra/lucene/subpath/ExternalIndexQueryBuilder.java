/*
 * Turns an optimizer query object into a Lucene query, runs it against one index snapshot and
 * wraps the hits in a LuceneQueryResult. execute converts each condition through convertCondition,
 * which dispatches on the condition type and resolves path steps to field names through the
 * SubPathManager. It may then add version-date clauses and picks an ordered, score-ordered or
 * unsorted collector. runSearch flattens the boolean tree with optimize before searching. One
 * builder holds per-query state (lastConditionQuery, maxDoc, optimizerDebug) that execute resets
 * or overwrites, so calls on one instance must not overlap.
 */
package com.minetra.lucene.subpath;

import com.google.common.collect.Lists;
import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraScoreCustomizerIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.index.interfaces.MinetraSubPathIf.SubPathOptions;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.executor.FulltextQueryHelper;
import com.minetra.lucene.executor.IndexSnapshotManager;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneParallelSearcher;
import com.minetra.lucene.fulltext.FullTextQueryConverter;
import com.minetra.lucene.fulltext.LucenePrefixQuery;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf.EOElementIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.BinaryComparisonType;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.ConditionType;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.EOBetweenIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;
import com.minetra.lucene.store.CompressionMapping;
import com.minetra.lucene.subpath.sort.SortConfig;
import com.minetra.lucene.subpath.sort.SortingCollector;
import com.minetra.lucene.subpath.sort.NoSortDocsCollector;
import com.minetra.lucene.subpath.sort.NoSortDocsCollector.FullWindowSizeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.ComparableRange;
import com.minetra.xDB_10_5_11.AbstractSessionCollector;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xDB_10_5_11.DateTime;
import com.minetra.xDB_10_5_11.LuceneQueryResult;
import com.minetra.xDB_10_5_11.LuceneSettings;
import com.minetra.xDB_10_5_11.MessageLocalizer;
import com.minetra.xDB_10_5_11.PayloadSimilarity;
import com.minetra.xDB_10_5_11.SortableCodec;
import com.minetra.xDB_10_5_11.TopHitsCollector;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.fts.search.AmbiguousQuery;
import com.minetra.xquery.fts.search.QueryType;
import com.minetra.xquery.pathexpr.PathStepImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.payloads.AveragePayloadFunction;
import org.apache.lucene.search.payloads.PayloadTermQuery;
import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;

/**
 * Responsible for doing search on external index.
 */
public class ExternalIndexQueryBuilder
{
	private static final Logger LOGGER = Loggers.getQueryLogger();
	/**
	 * First range, equality or between query built during the current execute call. Later
	 * negations (!= and prohibited full-text clauses) reuse it as the positive part they subtract
	 * from. Without it they fall back to an exists query. execute resets it to null.
	 */
	private Query lastConditionQuery;
	/**
	 * When set, value-comparison queries get boost 0 so they filter hits without adding to the
	 * score.
	 */
	private final boolean ignoreScore;
	/**
	 * Cap handed to prefix and full-text conversion. execute sets it to the reader's maxDoc scaled
	 * by the configured ratio.
	 */
	private int maxDoc = 0;

	private final SubPathManager subPathIndex;
	private final LuceneExternalIndex externalIndex;
	private final TransactionSession session;
	private final CompressionMapping store;
	private final LuceneSettings indexConfig;

	/**
	 * Index version string; searchOrdered compares it with "4.0" and it is passed into every
	 * LuceneQueryResult.
	 */
	private final String version;
	/**
	 * When true, execute adds clauses on the versioning start and end date fields.
	 */
	private final boolean storeVersionInfo;
	/**
	 * Label used in log lines and error messages: the session name, or the transaction id when the
	 * session has no name.
	 */
	private final String queryId;
	/**
	 * Set on each execute call, before runSearch reads it; null or disabled means no debug output.
	 */
	private ExternalOptimizerDebugIf optimizerDebug;

	/**
	 * Reads settings, compression map, version and versioning flag once from the session and
	 * index, so every query run through this builder uses these values.
	 */
	public ExternalIndexQueryBuilder(SubPathManager subPathManager, LuceneExternalIndex externalIndex, TransactionSession localSession)
	{
		this.subPathIndex = subPathManager;
		this.externalIndex = externalIndex;
		this.session = localSession;
		this.indexConfig = localSession.getServer().getLuceneSettings();
		this.ignoreScore = indexConfig.isIgnoreValueComparisonScore();
		this.store = externalIndex.getIndexContext().getCompressMap(localSession);
		this.version = externalIndex.getVersion();
		this.storeVersionInfo = externalIndex.getIndexContext().isStoreVersionInfo();
		this.queryId = localSession.getSessionName() == null ? Long.toString(localSession.getTransactionId()) : localSession.getSessionName();
	}

	/**
	 * Executes the query object on the external index and returns its result.
	 */
	public MinetraIndexQueryResultIf execute(MinetraIndexQueryIf query, IndexSnapshotManager.IndexSnapshot liSnapshot, ExternalOptimizerDebugIf debug)
	{
		// A null condition list is rejected; an empty list is accepted and yields a boolean query
		// with no condition clauses.
		if (query.getConditions() == null)
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "empty query object");
		this.maxDoc = liSnapshot.getReader().maxDoc();
		// The cast truncates, e.g. maxDoc 10000 with ratio 0.25 gives 2500, and 7 with ratio 0.5
		// gives 3.
		this.maxDoc = (int) (maxDoc * indexConfig.getRatioOfMaxDoc());
		// Must be cleared before conversion so a != or a prohibited clause never reuses a query
		// from an earlier call.
		lastConditionQuery = null;
		BooleanQuery bQuery = new BooleanQuery();
		for (ExternallyOptimizableConditionIf key : query.getConditions())
		{
			// Top-level conditions start with a null prefix and may append their own attribute
			// step; each result is a required clause, and null results are skipped.
			Query subQuery = convertCondition(key, null, true);
			addIfPresent(bQuery, subQuery, BooleanClause.Occur.MUST);
		}

		// Stored in the field because runSearch checks it too. The attribute written below holds
		// the query before the version clauses and before optimize.
		this.optimizerDebug = debug;
		if (optimizerDebug != null && optimizerDebug.isEnabled())
		{
			EOElementIf topElement = optimizerDebug.createTopElement("LucenePluginExecutor");
			EOElementIf childElement = topElement.createChildEOElement("ImplicitIndexQueryExecutor");
			childElement.addAttribute("Lucene query", bQuery.toString());
		}

		// Read before the version clauses are added; the window size becomes the collector's
		// capacity in every search branch.
		int resultsWindowSize = resultsWindowSizeOf(query);
		List<Object> fields = collectReturnFields(query);
		if (storeVersionInfo )
		{
			ComparableRange<Date> dateRestriction = query.getDateRestriction();
			if ( dateRestriction == null ) 
			{
				// No date restriction: only documents whose end-date term is exactly the encoded
				// Long.MAX_VALUE match. Boost 0 keeps this filter out of the score.
				TermRangeQuery rangeEnd = new TermRangeQuery(
						"_minetra_versioning_date_end_", 
						new BytesRef(SortableCodec.longToString(Long.MAX_VALUE)), 
						new BytesRef(SortableCodec.longToString(Long.MAX_VALUE)), 
						true, 
						true);
				rangeEnd.setBoost(0);
				bQuery.add(rangeEnd, BooleanClause.Occur.MUST);
			} 
			else
			{
				// An end of Long.MAX_VALUE means no upper limit, so the start-date clause (start
				// from 0 up to the restriction end) is only added for a real end.
				if ( dateRestriction.getEnd().getTime() != Long.MAX_VALUE ) 
				{
					TermRangeQuery rangeStart = new TermRangeQuery(
							"_minetra_versioning_date_start_",
							new BytesRef(SortableCodec.longToString(0L)),
							new BytesRef(SortableCodec.longToString(dateRestriction.getEnd().getTime())),
							true,
							true);
					rangeStart.setBoost(0);
					bQuery.add(rangeStart, BooleanClause.Occur.MUST);
				}
				// A begin of 0 means no lower limit; otherwise the end date must lie at or after
				// the begin time.
				if ( dateRestriction.getBegin().getTime() != 0L ) 
				{
					TermRangeQuery rangeEnd = new TermRangeQuery(
							"_minetra_versioning_date_end_",
							new BytesRef(SortableCodec.longToString(dateRestriction.getBegin().getTime())),
							new BytesRef(SortableCodec.longToString(Long.MAX_VALUE)),
							true,
							true);
					rangeEnd.setBoost(0);
					bQuery.add(rangeEnd, BooleanClause.Occur.MUST);
				}
			}
		}

		LuceneQueryResult resultMinetra;
		// The searcher may be given a similarity below, so it is created per call and not shared.
		LuceneParallelSearcher searcher = LuceneParallelSearcher.create(liSnapshot, session, query.needParallelism());
		// Order-by clauses take priority over score ordering; without either, documents are
		// collected unsorted.
		if (query.getOrderByClauses() != null && query.getOrderByClauses().size() > 0)
		{
			resultMinetra = searchOrdered(searcher, resultsWindowSize, bQuery, fields, query.getOrderByClauses());
		}
		else if ( query.orderByScore() )
		{
			resultMinetra = searchScored(searcher, resultsWindowSize, bQuery, fields);
		}
		else
		{
			resultMinetra = searchUnsorted(searcher, resultsWindowSize, bQuery, fields);
		}

		return resultMinetra;
	}

	/**
	 * Converts each requested index path to an XPath string, keeping order. It returns null, not
	 * an empty list, when the query asks for no return paths.
	 */
	private List<Object> collectReturnFields(MinetraIndexQueryIf query)
	{
		List<List<PathStep>> indexPathsValues = query.getIndexPathsValues();
		List<Object> fields = null;
		if (indexPathsValues != null)
		{
			fields = Lists.newArrayListWithCapacity(indexPathsValues.size());
			for (List<PathStep> returns : indexPathsValues)
				fields.add(SubPathUtils.toXPath(returns, true, false));
		}
		return fields;
	}

	/**
	 * -1 means the query left the window size open, so the server setting is used; any other
	 * value, including 0, is kept.
	 */
	private int resultsWindowSizeOf(MinetraIndexQueryIf query)
	{
		int resultsWindowSize = query.getResultsWindowSize();
		if (resultsWindowSize == -1)  // unspecified value
		{
			resultsWindowSize = indexConfig.getQueryResultsWindowSize();
		}
		return resultsWindowSize;
	}

	/**
	 * Builds one SortConfig per order-by clause and searches with a SortingCollector. Clauses are
	 * taken in order, so the first clause is the primary sort key.
	 */
	private LuceneQueryResult searchOrdered(LuceneParallelSearcher searcher, int resultsWindowSize, BooleanQuery bQuery, List<Object> returnFieldConf, List<OrderByClauseIf> orderByClauses)
	{
		List<SortConfig> confForOrder = new ArrayList<SortConfig>();
		for (OrderByClauseIf clause : orderByClauses)
		{
			List<PathStep> pathSteps = clause.getPathSteps();
			assert pathSteps != null;
			List<FieldConfig> orderFields = collectSortFields(pathSteps);
			Collation col = null;
			if (clause.getCollator() != null)
				col = TypeConverter.getCollationByName(null, clause.getCollator(), null);
			// The sort type comes from the first sortable field. When no field matches, type stays
			// 0 and noValueInIndex is set, so the collector has no index value for that key.
			int type = 0;
			boolean noValueInIndex = false;
			if (orderFields.size() > 0)
			{
				type = orderFields.get(0).getSubPath().getType();
			}
			else
			{
				noValueInIndex = true;
			}
			SortConfig sortConf = new SortConfig(orderFields, type, clause.isDescending(), col, clause.isEmptyGreatest(), noValueInIndex);
			confForOrder.add(sortConf);
		}

		Similarity sim = null;
		// For version "4.0" an empty boolean query would match nothing, so a match-all clause is
		// added to let every document reach the sorting collector.
		if ( version.equals("4.0") )
		{
			if ( bQuery.getClauses().length == 0 ) 
			{
				bQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
			}
		}
		else 
		{
			// require the payload term and use the similarity handed to the sorting collector
			PayloadTermQuery payloadQuery = new PayloadTermQuery(new Term("payload", "payload"), new AveragePayloadFunction(), false);
			addIfPresent(bQuery, payloadQuery, BooleanClause.Occur.MUST);
			sim = new com.minetra.lucene.subpath.sort.PayloadSimilarity();
			searcher.setSimilarity(sim);
		}
		// sim is null for version "4.0" and the payload similarity otherwise; the same object was
		// set on the searcher.
		AbstractSessionCollector<?> topDocCollector = new SortingCollector(resultsWindowSize, confForOrder, sim, session);
		return runSearch(searcher, bQuery, topDocCollector, resultsWindowSize, returnFieldConf);
	}

	/**
	 * Default: score ordered
	 */
	private LuceneQueryResult searchScored(LuceneParallelSearcher searcher, int resultsWindowSize, BooleanQuery bQuery, List<Object> returnFieldConf)
	{
		// Collects the top resultsWindowSize hits by score.
		final AbstractSessionCollector<?> topDocCollector = new TopHitsCollector(resultsWindowSize, session);
		final MinetraScoreCustomizerIf xhScoreCustom = externalIndex.getScoreCustomizer();
		// Without a score customizer the searcher keeps its default similarity and no payload
		// clause is added.
		if (xhScoreCustom != null)
		{ 
			// A customizer that already is a DefaultSimilarity is used as is; any other is wrapped
			// in a PayloadSimilarity.
			searcher.setSimilarity(xhScoreCustom instanceof DefaultSimilarity ? (Similarity) xhScoreCustom : new PayloadSimilarity(xhScoreCustom));
			
			// Added as SHOULD, so the stored payload can raise a document's score but is not
			// required for a match.
			final PayloadTermQuery btQuery = new PayloadTermQuery(new Term("_minetra_stored_payload_", "_minetra_stored_payload_"), new AveragePayloadFunction(), false);
			addIfPresent(bQuery, btQuery, BooleanClause.Occur.SHOULD);
		}
		return runSearch(searcher, bQuery, topDocCollector, resultsWindowSize, returnFieldConf);
	}

	/**
	 * Collects hits in the order the searcher delivers them, up to resultsWindowSize.
	 */
	private LuceneQueryResult searchUnsorted(LuceneParallelSearcher searcher, int resultsWindowSize, BooleanQuery bQuery, List<Object> returnFieldConf)
	{
		final AbstractSessionCollector<?> topDocCollector = new NoSortDocsCollector(resultsWindowSize, session);
		return runSearch(searcher, bQuery, topDocCollector, resultsWindowSize, returnFieldConf);
	}

	/**
	 * Shared tail of the three search branches: optimize, search, then wrap the collector's hits.
	 * An IOException becomes a MinetraException with IO_ERROR.
	 */
	private LuceneQueryResult runSearch(LuceneParallelSearcher searcher, BooleanQuery bQuery, final AbstractSessionCollector<?> topDocCollector, int resultsWindowSize, List<Object> returnFieldConf)
	{
		LOGGER.debug("QueryID={}, generated Lucene query clauses(before optimization): {}", queryId, bQuery);
		// The boolean tree is flattened and boosts pushed down before searching; the unoptimized
		// form is only logged.
		Query optimizedQuery = optimize(bQuery, 1.0f);

		// The optimized query is handed to the index only while debugging is on.
		if (optimizerDebug != null && optimizerDebug.isEnabled())
		{
			externalIndex.setCurrentQuery(optimizedQuery);
		}
		LOGGER.debug("QueryID={}, generated Lucene query clauses: {}", queryId, optimizedQuery);
		try
		{
			searcher.search(optimizedQuery, topDocCollector);
		}
		catch (FullWindowSizeException fwse)
		{
			// The collector stops the search with this exception once its window is full. Catching
			// it here keeps the hits gathered so far, and the result below is still built from
			// them.
			LOGGER.debug("QueryID={}, {}", queryId, fwse.getMessage());
		}
		catch (IOException e1)
		{
			throw new MinetraException(MinetraException.IO_ERROR, e1, "QueryID=" + queryId + ",exception during query");
		}
		// The result keeps the searcher, query and collector so return fields can be read from the
		// hits later.
		final LuceneQueryResult resultMinetra = new LuceneQueryResult(searcher, optimizedQuery, topDocCollector, resultsWindowSize, returnFieldConf, session, store, version);
		logTopHits(topDocCollector);
		return resultMinetra;
	}

	/**
	 * Only reads the collector's hits when trace logging is on, so the usual path costs one level
	 * check.
	 */
	private void logTopHits(final AbstractSessionCollector<?> topDocCollector)
	{
		if (LOGGER.isTraceEnabled())
		{
			ScoreDoc[] scoreDocs = topDocCollector.getScoreDocs();
			if (scoreDocs != null && scoreDocs.length != 0)
			{
				LOGGER.trace("total hit number is {}", scoreDocs.length);
				for (ScoreDoc scoreDoc : scoreDocs)
				{
					LOGGER.trace("raw score of doc id {} is {}", scoreDoc.doc, scoreDoc.score);
				}
			}
		}
	}

	/**
	 * Central dispatcher from condition type to a Lucene query. useConditionSpecificPath is false
	 * when the caller passes a path already resolved by matchingPaths, so no attribute step is
	 * appended twice. Any unsupported type throws INTERNAL_ERROR.
	 */
	private Query convertCondition(ExternallyOptimizableConditionIf query, Iterable<PathStep> prefix, boolean useConditionSpecificPath)
	{
		LOGGER.trace("Minetra query: {}", query);
		// e.g. a condition on an attribute extends the prefix by that attribute step before field
		// names are derived from it.
		Iterable<PathStep> usePrefix = useConditionSpecificPath ? SubPathUtils.appendAttributeStep(query, prefix) : prefix;
		switch (query.getConditionType())
		{
			case PATH:
			{
				return convertPathNode(query, usePrefix);
			}
			case BINARY_COMPARISON:
			{
				return convertBinaryComparison(query, usePrefix);
			}
			case AND:
			{
				return convertLogical(query, usePrefix, BooleanClause.Occur.MUST);
			}
			case OR:
			{
				return convertLogical(query, usePrefix, BooleanClause.Occur.SHOULD);
			}
			case NOT:
			{
				return convertNot(query, usePrefix);
			}
			case FTCONTAINS:
			{
				return convertFullTextQuery(query.asEOFtcontainsIf().getMinetraFullTextQueryIf(), usePrefix, subPathIndex.matchingFieldConfigs(usePrefix));
			}
			case BETWEEN:
			{
				return convertBetween(query, usePrefix);
			}
			case STARTS_WITH:
			{
				return convertStartsWith(query, usePrefix);
			}
			case ENDS_WITH:
			case CONTAINS:
			{
				return convertContainsOrEndsWith(query, usePrefix);
			}
			case EXISTS:
			{
				return existsQuery(usePrefix);
			}
			case POSITION:
			{
				return positionQuery(usePrefix);
			}
			default:
				throw new MinetraException(MinetraException.INTERNAL_ERROR, "the condition " + query.getConditionType() + " is not supported");
		}
	}

	/**
	 * Extends the prefix by this node's step and recurses into the child node and/or converts the
	 * node's condition. When both exist both are required. When neither exists the node is invalid
	 * and an exception is thrown.
	 */
	private Query convertPathNode(ExternallyOptimizableConditionIf query, Iterable<PathStep> prefix)
	{
		LOGGER.trace("EOPathNodeIf : {}", query);
		PathStep queryStep = query.asEOPathNodeIf().getPathStep();

		int queryPosition = positionOfNode(query.asEOPathNodeIf());
		// A position predicate found in the condition replaces the step with one carrying the
		// 0-based position, e.g. [3] gives 2.
		queryStep = queryPosition == -1 ? queryStep : new PathStepImpl(queryStep.getQName(), queryStep.getPathNodeType(), queryPosition);

		Iterable<PathStep> nestedSteps = new SubPathUtils.ConcatIterable<PathStep>(prefix, queryStep);
		ExternallyOptimizableConditionIf condition = query.asEOPathNodeIf().getCondition();
		ExternallyOptimizableConditionIf.EOPathNodeIf child = query.asEOPathNodeIf().getChildNode();
		if (condition != null && child != null)
		{
			BooleanQuery bQuery = new BooleanQuery();
			addIfPresent(bQuery, convertAnyCondition(condition, nestedSteps), BooleanClause.Occur.MUST);
			addIfPresent(bQuery, convertPathNode(child, nestedSteps), BooleanClause.Occur.MUST);
			return bQuery;
		}
		if (child != null)
		{
			return convertPathNode(child, nestedSteps);
		}
		if (condition != null)
		{
			return convertAnyCondition(condition, nestedSteps);
		}
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "the query "
			+ query
			+ " is not valid");
	}

	/**
	 * Returns the 0-based position from the node's condition, or -1 when there is none.
	 */
	private static int positionOfNode(ExternallyOptimizableConditionIf.EOPathNodeIf pathNode)
	{
		ExternallyOptimizableConditionIf cond = pathNode.getCondition();
		return positionOfCondition(cond);
	}

	/**
	 * Looks for a position predicate either as the condition itself or inside AND trees, left
	 * child first. OR and other condition types are not searched, so a position under OR yields
	 * -1.
	 */
	private static int positionOfCondition(ExternallyOptimizableConditionIf cond)
	{

		if (cond != null)
		{
			if (cond.isEOPositionIf())
			{
				// Predicate positions are 1-based and must be positive; pos - 1 turns them into
				// the 0-based index used by PathStepImpl.
				int pos = cond.asEOPositionIf().getExecutionPredicateValue();
				assert pos > 0;
				return pos - 1;
			}
			if (cond.isEOAndIf())
			{
				int left = positionOfCondition(cond.asEOAndIf().getLeftChild());
				if (left > -1)
					return left;
				int right = positionOfCondition(cond.asEOAndIf().getRightChild());
				if (right > -1)
					return right;
			}
		}
		return -1;
	}

	/**
	 * AND maps to MUST and OR to SHOULD for both children. Each child converts with the same
	 * prefix and may append its own attribute step. A null child result is left out, so the other
	 * child stands alone.
	 */
	private Query convertLogical(ExternallyOptimizableConditionIf query, Iterable<PathStep> prefix, BooleanClause.Occur occur)
	{
		assert occur == BooleanClause.Occur.MUST || occur == BooleanClause.Occur.SHOULD;
		LOGGER.trace(occur == BooleanClause.Occur.SHOULD ? "OrCondition :" : "AndCondition :");
		Query leftQ = convertCondition(query.asEOLogicalConditionIf().getLeftChild(), prefix, true);
		Query rightQ = convertCondition(query.asEOLogicalConditionIf().getRightChild(), prefix, true);
		BooleanQuery bQuery = new BooleanQuery();
		addIfPresent(bQuery, leftQ, occur);
		addIfPresent(bQuery, rightQ, occur);
		return bQuery;
	}

	/**
	 * Converts any full text expression which is not boolean.
	 */
	private Query convertFullText(com.minetra.xquery.fts.search.Query query, Iterable<FieldConfig> fieldConfig, boolean forSpan)
	{
		LOGGER.trace("convert non-logical FTCondition");
		// One SHOULD clause per usable field. If no field qualifies the boolean query stays empty
		// and matches no document.
		BooleanQuery bQuery = new BooleanQuery();
		if (fieldConfig != null)
		{
			for (FieldConfig fieldName : fieldConfig)
			{
				if (fieldName != null && fieldName.getSubPath() != null)
				{
					MinetraSubPathIf sp = fieldName.getSubPath();
					// Full-text fields are searched on their token field with the subpath's
					// start/end-marker and leading-wildcard options.
					if (hasFullTextSearch(sp))
					{
						addIfPresent(bQuery, FullTextQueryConverter.toLuceneQuery(query, fieldName.getTokenFieldName(), hasStartEndMarkers(sp), hasLeadingWildcard(sp), externalIndex, maxDoc, forSpan), BooleanClause.Occur.SHOULD);
					}
					else if (hasValueComparison(sp) && indexConfig.isSearchValueForFtcontains())
					{
						// A value-only field is searched on its value field, only when the setting
						// allows it and without leading wildcards.
						addIfPresent(bQuery, FullTextQueryConverter.toLuceneQuery(query, fieldName.getValueFieldName(), hasStartEndMarkers(sp), false, externalIndex, maxDoc, forSpan), BooleanClause.Occur.SHOULD);
					}
				}
			}
		}
		return bQuery;
	}

	/**
	 * Builds one range query from the lower and upper comparisons of a between. The smallest lower
	 * value and the largest upper value are used, e.g. lower values 3 and 5 with upper values 8
	 * and 10 give the range 3 to 10. An unknown path or incompatible types produce a query that
	 * matches nothing.
	 */
	private Query convertBetween(ExternallyOptimizableConditionIf query, Iterable<PathStep> prefix)
	{
		EOBetweenIf between = query.asEOBetweenIf();
		BinaryComparisonType lowerType = between.getLowerBoundBinaryComparison().getComparisonType();
		BinaryComparisonType upperType = between.getUpperBoundBinaryComparison().getComparisonType();
		List<Object> lowerValues = between.getLowerBoundBinaryComparison().getExecutionValues();
		List<Object> upperValues = between.getUpperBoundBinaryComparison().getExecutionValues();
		short valueType = between.getLowerBoundBinaryComparison().getValueType();

		LOGGER.trace("BetweenCondition : lower type is: {} lower values: {} upper type is: {} upper values: {} valueType is: {}", new Object[]{
			lowerType, lowerValues, upperType, upperValues, valueType});

		final Query q;
		// The index type of the path decides both the compatibility check and how values are
		// formatted.
		Integer indexType = indexTypeOf(prefix);
		// With strict type checking off, isTypeCompatible is called in its lenient mode.
		if (indexType != null && SubPathOptimizer.isTypeCompatible(valueType, indexType.intValue(), !indexConfig.isStrictIndexTypeCheck()))
		{
			final Iterable<Object> convertedLowValues = convertValues(lowerValues, valueType, indexType.intValue());
			final Iterable<Object> convertedUpperValues = convertValues(upperValues, valueType, indexType.intValue());
			final String queryPath = SubPathUtils.toFieldPath(prefix);
			// For index type 1280 the bounds are formatted using the value's own type and the
			// range is built by FulltextQueryHelper.
			if (indexType.intValue() == 1280)
			{
				q = FulltextQueryHelper.rangeQuery(textFieldName(queryPath), minValue(convertedLowValues, indexTypeForValueType(valueType)), maxValue(convertedUpperValues,
					indexTypeForValueType(valueType)), isLowerBound(lowerType), isUpperBound(upperType));
			}
			else if (indexType.intValue() == 1536)
			{
				// For index type 1536 the bounds are also formatted by value type, but a plain
				// string term range is used.
				q = TermRangeQuery.newStringRange(textFieldName(queryPath), minValue(convertedLowValues, indexTypeForValueType(valueType)), maxValue(convertedUpperValues,
					indexTypeForValueType(valueType)), isLowerBound(lowerType), isUpperBound(upperType));
			}
			else
			{
				// All other index types format the bounds with the index type itself.
				q = TermRangeQuery.newStringRange(textFieldName(queryPath), minValue(convertedLowValues, indexType.intValue()), maxValue(convertedUpperValues, indexType.intValue()), isLowerBound(lowerType), isUpperBound(upperType));
			}
		}
		else
		{
			// Also recorded as lastConditionQuery below when none was set, so a later != can end
			// up based on an empty match.
			q = matchNothingQuery();
		}

		if (lastConditionQuery == null)
			lastConditionQuery = q;
		// Note that q is recorded as lastConditionQuery before its boost may be zeroed, so any
		// reuse also carries boost 0.
		if (ignoreScore)
			q.setBoost(0F);
		return q;
	}

	/**
	 * GE and GE1 make the lower bound inclusive; GT and anything else make it exclusive.
	 */
	private boolean isLowerBound(BinaryComparisonType lowerType)
	{
		return lowerType == BinaryComparisonType.GE || lowerType == BinaryComparisonType.GE1;
	}

	private boolean isUpperBound(BinaryComparisonType upperType)
	{
		return upperType == BinaryComparisonType.LE || upperType == BinaryComparisonType.LE1;
	}

	/**
	 * Value field name: the field path, a space, then "txt"; e.g. path "a/b" gives "a/b txt".
	 */
	private String textFieldName(String path)
	{
		return new StringBuilder()
		.append(path)
		.append(' ')
		.append("txt").toString();
	}

	/**
	 * Token field name: the field path, a space, then "tkn".
	 */
	private String tokenFieldName(String path)
	{
		return new StringBuilder()
		.append(path)
		.append(' ')
		.append("tkn").toString();
	}

	/**
	 * Each value becomes a prefix query on the path's value field, and any one of them may match.
	 * No type compatibility check is made here; the value's string form is used directly.
	 */
	private Query convertStartsWith(ExternallyOptimizableConditionIf query, Iterable<PathStep> prefix)
	{
		List<Object> values = query.asEOStartsWithIf().getExecutionValues();
		short valueType = query.asEOStartsWithIf().getValueType();

		LOGGER.trace("StartsWithCondition : valueType is: {} values are: {}", valueType, values);

		String queryPath = SubPathUtils.toFieldPath(prefix);
		BooleanQuery bQuery = new BooleanQuery();
		for (Object value : values)
		{
			// The expansion limit, cutoff flag and maxDoc come from the server's Lucene settings
			// and bound how many terms the prefix may expand to.
			addIfPresent(bQuery, new LucenePrefixQuery(new Term(textFieldName(queryPath), String.valueOf(value)), externalIndex.getServer().getLuceneSettings().getTermsExpandedNumber(), maxDoc, externalIndex
				.getServer().getLuceneSettings().isPrefixQueryCutoff()), BooleanClause.Occur.SHOULD);
		}
		if (ignoreScore)
			bQuery.setBoost(0F);
		return bQuery;
	}

	/**
	 * CONTAINS and ENDS_WITH both map to wildcard queries on the value field, one SHOULD clause
	 * per value.
	 */
	private Query convertContainsOrEndsWith(ExternallyOptimizableConditionIf query, Iterable<PathStep> prefix)
	{
		ConditionType type = query.getConditionType();
		assert type == ConditionType.CONTAINS
			|| type == ConditionType.ENDS_WITH;
		List<Object> values = query.asEOValueTypedConditionIf().getExecutionValues();
		boolean isContains = type == ConditionType.CONTAINS;

		LOGGER.trace((isContains ? "ContainsCondition :" : "EndsWithCondition :") + " valueType is: {} values are: {}", query.asEOValueTypedConditionIf().getValueType(), values);

		String queryPath = SubPathUtils.toFieldPath(prefix);
		// e.g. value "abc" becomes "*abc*" for contains and "*abc" for ends-with.
		String suffix = isContains ? "*" : "";
		BooleanQuery bQuery = new BooleanQuery();
		for (Object value : values)
		{
			WildcardQuery q = new WildcardQuery(new Term(textFieldName(queryPath), "*" + value + suffix));
			addIfPresent(bQuery, q, BooleanClause.Occur.SHOULD);
		}
		if (ignoreScore)
			bQuery.setBoost(0F);
		return bQuery;
	}

	/**
	 * A null path is looked up as an empty step list; null is returned when no subpath is indexed
	 * for it.
	 */
	private Integer indexTypeOf(Iterable<PathStep> path)
	{
		MinetraSubPathIf sp = subPathIndex.findSubPath(path != null ? path : Collections.<PathStep>emptyList());
		return sp != null ? Integer.valueOf(sp.getType()) : null;
	}

	/**
	 * Converts =, <, >, <=, >= and != into term, range or negated term queries on the path's value
	 * field. The path must be indexed and its type must match the value type, leniently or by the
	 * strict-equality rule. Otherwise the result matches nothing.
	 */
	private Query convertBinaryComparison(ExternallyOptimizableConditionIf query, Iterable<PathStep> prefix)
	{
		BinaryComparisonType type = query.asEOBinaryComparisonIf().getComparisonType();
		Iterable<Object> queryValues = query.asEOBinaryComparisonIf().getExecutionValues();
		short valueType = query.asEOBinaryComparisonIf().getValueType();

		LOGGER.trace("BinaryCondition : type is: {}  values are: {} valueType is: {} ", new Object[]{type, queryValues, valueType});

		Integer indexType = indexTypeOf(prefix);
		if (indexType == null)
		{
			return matchNothingQuery();
		}
		// Either check passing is enough; matchesStrictEqualityType also sees the comparison
		// itself.
		if (!SubPathOptimizer.isTypeCompatible(valueType, indexType.intValue(), !indexConfig.isStrictIndexTypeCheck())
			&& !SubPathOptimizer.matchesStrictEqualityType(valueType, indexType.intValue(), query, !indexConfig.isStrictIndexTypeCheck()))
		{
			return matchNothingQuery();
		}

		// Values are first brought to the indexed representation, e.g. an integer compared with a
		// double-typed index also contributes its double form.
		Iterable<Object> values = convertValues(queryValues, valueType, indexType.intValue());

		String queryPath = SubPathUtils.toFieldPath(prefix);
		String fieldName = textFieldName(queryPath);
		switch (type)
		{
			case EQ:
			case EQ1:
			{
				// General equality: a document matches if its field holds any of the values.
				BooleanQuery bQuery = new BooleanQuery();
				for (Object singleValue : values)
				{
					addIfPresent(bQuery, new TermQuery(new Term(fieldName, FulltextQueryHelper.formatValue(singleValue, indexType.intValue(), true))), BooleanClause.Occur.SHOULD);
				}
				if (lastConditionQuery == null)
					lastConditionQuery = bQuery;
				if (ignoreScore)
					bQuery.setBoost(0F);
				return bQuery;
			}
			case LT:
			case LT1:
			{
				// For < only the largest value matters, so the range is open below up to
				// max(values), exclusive; e.g. values 3 and 7 give everything below 7.
				return rangeQuery(indexType.intValue(), fieldName, null, maxValue(values, indexType.intValue()), false, false);
			}
			case GT:
			case GT1:
			{
				// For > only the smallest value matters; the range runs from min(values),
				// exclusive, with no upper end.
				return rangeQuery(indexType.intValue(), fieldName, minValue(values, indexType.intValue()), null, false, false);
			}
			case LE:
			case LE1:
			{
				return rangeQuery(indexType.intValue(), fieldName, null, maxValue(values, indexType.intValue()), true, true);
			}
			case GE:
			case GE1:
			{
				return rangeQuery(indexType.intValue(), fieldName, minValue(values, indexType.intValue()), null, true, true);
			}
			case NE:
			case NE1:
			{
				// For each value, one clause requiring a positive base and forbidding the value.
				// The clauses are OR'ed, so a document matches if it differs from at least one
				// value.
				BooleanQuery bQuery = new BooleanQuery();
				for (Object singleValue : values)
				{
					BooleanQuery q = new BooleanQuery();
					// An earlier condition in this query serves as the positive base. Lucene
					// cannot match a pure MUST_NOT clause, so some required part is needed.
					if (lastConditionQuery != null)
					{
						addIfPresent(q, lastConditionQuery, BooleanClause.Occur.MUST);
						addIfPresent(q, new TermQuery(
							new Term(fieldName, FulltextQueryHelper.formatValue(singleValue, indexType.intValue(), true))),
								BooleanClause.Occur.MUST_NOT);
					}
					else
					{
						// Without an earlier condition, the base is that the path has any value or
						// token at all; e.g. x != 5 becomes "x exists and x is not 5".
						addIfPresent(q, new TermQuery(
							new Term(fieldName, FulltextQueryHelper.formatValue(singleValue, indexType.intValue(), true))),
								BooleanClause.Occur.MUST_NOT);
						Query existsQuery = existsQuery(prefix);
						addIfPresent(q, existsQuery, BooleanClause.Occur.MUST);
					}
					addIfPresent(bQuery, q, BooleanClause.Occur.SHOULD);
				}
				if (ignoreScore)
					bQuery.setBoost(0F);
				return bQuery;
			}
			default:
				throw new MinetraException(MinetraException.INTERNAL_ERROR, "the condition " + query.getConditionType() + " is not supported");
		}
	}

	/**
	 * Builds a range on fieldName; b and c are the lower and upper inclusive flags, and a null
	 * bound leaves that side open. Date-time index types go through FulltextQueryHelper, all
	 * others use a string term range.
	 */
	private Query rangeQuery(final int indexType, final String fieldName, final String smallest, final String upper, final boolean b, final boolean c)
	{
		Query q;
		if (indexType == MinetraIndexIf.TYPE_DATE_TIME)
		{
			q = FulltextQueryHelper.rangeQuery(fieldName, smallest, upper, b, c);
		}
		else
		{
			q = TermRangeQuery.newStringRange(fieldName, smallest, upper, b, c);
		}
		// Records the first range built in this query as the base for later negations.
		if (lastConditionQuery == null)
			lastConditionQuery = q;
		if (ignoreScore)
			q.setBoost(0F);
		return q;
	}

	/**
	 * Compares formatted values as strings, so ordering relies on formatValue producing sortable
	 * text. Empty input returns null, which leaves that side of a range open.
	 */
	private static String maxValue(Iterable<Object> values, int type)
	{
		String max = null;
		for (Object value : values)
		{
			String val = FulltextQueryHelper.formatValue(value, type, true);
			if (max == null || max.compareTo(val) < 0)
				max = val;
		}
		return max;
	}

	/**
	 * Mirror of maxValue: the lexicographically smallest formatted value, or null for no values.
	 */
	private static String minValue(Iterable<Object> values, int type)
	{
		String min = null;
		for (Object value : values)
		{
			String val = FulltextQueryHelper.formatValue(value, type, true);
			if (min == null || min.compareTo(val) > 0)
				min = val;
		}
		return min;
	}


	/**
	 * Matches documents with any term in either the value or the token field of the path. This is
	 * why it can stand in as a positive base for negations.
	 */
	private Query existsQuery(Iterable<PathStep> prefix)
	{
		BooleanQuery bQuery = new BooleanQuery();
		LOGGER.trace("Exists/PositionCondition :");
		String queryPath = SubPathUtils.toFieldPath(prefix);
		WildcardQuery valueQuery = new WildcardQuery(new Term(textFieldName(queryPath), "*"));
		WildcardQuery tokenQuery = new WildcardQuery(new Term(tokenFieldName(queryPath), "*"));
		addIfPresent(bQuery, valueQuery, BooleanClause.Occur.SHOULD);
		addIfPresent(bQuery, tokenQuery, BooleanClause.Occur.SHOULD);
		return bQuery;
	}

	private Query positionQuery(Iterable<PathStep> prefix)
	{
		return existsQuery(prefix);  // this may return too many results, as the position does not play any role that would be detected afterwards.
	}

	/**
	 * Applies a node's condition to every indexed path that matches the prefix, for example paths
	 * a wildcard prefix expands to. Path-node conditions go back to convertCondition. A prefix
	 * with no matching paths gives an empty query that matches nothing.
	 */
	private Query convertAnyCondition(ExternallyOptimizableConditionIf condition, Iterable<PathStep> prefix)
	{
		if (condition.isEOPathNodeIf())
		{
			return convertCondition(condition, prefix, true);
		}

		// Computed once here; the per-path calls below pass false so the attribute step is not
		// appended again.
		Iterable<PathStep> conditionPrefix = SubPathUtils.appendAttributeStep(condition, prefix);

		BooleanQuery orQuery = new BooleanQuery();
		if (condition.isEOFtcontainsIf())
		{
			Iterable<FieldConfig> fieldList = subPathIndex.matchingFieldConfigs(conditionPrefix);
			// When all matching fields share one XPath, each concrete path is queried on its token
			// field directly.
			if (isSingleXPath(fieldList))
			{
				com.minetra.xquery.fts.search.Query xq = condition.asEOFtcontainsIf().getMinetraFullTextQueryIf();
				// True only for a boolean full-text query whose clauses are all prohibited. Any
				// positive clause, or a non-boolean query, makes it false.
				boolean allProhibited = true;
				if ( xq instanceof com.minetra.xquery.fts.search.BooleanQuery) 
				{
					com.minetra.xquery.fts.search.BooleanQuery bq= (com.minetra.xquery.fts.search.BooleanQuery) xq;
					for( com.minetra.xquery.fts.search.BooleanClause clause: bq.getClauses() ) 
					{
						if ( !clause.isProhibited() ) 
						{	
							allProhibited = false;
							break;
						}
					}
				}
				else
				{
					allProhibited = false;
				}
				// The options of the first field decide start/end markers and leading wildcards
				// for all paths; isSingleXPath returned true, so the list is not empty.
				FieldConfig first = fieldList.iterator().next();
				MinetraSubPathIf sp = first.getSubPath();
				boolean isStartEnd = hasStartEndMarkers(sp);
				boolean isLeadingWildcard = hasLeadingWildcard(sp);
				Iterator<Iterable<PathStep>> listPath = subPathIndex.matchingPaths(conditionPrefix);
				while (listPath.hasNext())
				{
					Iterable<PathStep> path = listPath.next();
					Query q = convertFullTextPath(condition, path, isStartEnd, isLeadingWildcard);
					// An all-negative query must hold on every path, so it is required; otherwise
					// a match on any path is enough.
					addIfPresent(orQuery, q, allProhibited ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD);
				}
				return orQuery;
			}
			else
			{
				// Fields with different XPaths go through the general full-text conversion with
				// the whole field list.
				com.minetra.xquery.fts.search.Query minetraQuery = condition.asEOFtcontainsIf().getMinetraFullTextQueryIf();
				addIfPresent(orQuery, convertFullTextQuery(minetraQuery, conditionPrefix, fieldList), BooleanClause.Occur.SHOULD);
			}
		}
		else
		{
			// a != condition is required on every matching path, other conditions on any of them
			BooleanClause.Occur occur = condition.isEOBinaryComparisonIf()
					&& (condition.asEOBinaryComparisonIf().getComparisonType() == ExternallyOptimizableConditionIf.BinaryComparisonType.NE || condition.asEOBinaryComparisonIf().getComparisonType() == BinaryComparisonType.NE1) ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD;
			// Each matching path is already complete, so convertCondition is told not to add the
			// attribute step.
			Iterator<Iterable<PathStep>> listPath = subPathIndex.matchingPaths(conditionPrefix);
			while (listPath.hasNext())
			{
				Iterable<PathStep> path = listPath.next();
				Query subQuery = convertCondition(condition, path, false);
				addIfPresent(orQuery, subQuery, occur);
			}
			// Zero boost makes the combined path query a pure filter when value-comparison scores
			// are ignored.
			if (ignoreScore)
				orQuery.setBoost(0F);
		}
		return orQuery;
	}

	private boolean isSingleXPath(Iterable<FieldConfig> fields)
	{
		Iterator<FieldConfig> it = fields.iterator();
		String first = null;
		while (it.hasNext())
		{
			FieldConfig config = it.next();
			String path = config.getXPath();
			if (first != null)
			{
				if (!path.equals(first))
					return false;
			}
			else
			{
				first = path;
				if ("//*".equals(path))
					break;
			}
		}
		// A mismatch returns false early, so reaching here with no remaining element means all
		// paths were equal.
		return first != null && !it.hasNext();
	}

	/**
	 * Null sub-queries are skipped, so callers can pass converter results straight in.
	 */
	private void addIfPresent(BooleanQuery parent, Query query, BooleanClause.Occur occur)
	{
		if (query != null)
			parent.add(query, occur);
	}

	/**
	 * Same null-skipping rule for a whole clause; the clause keeps its own occur.
	 */
	private void addClauseIfPresent(BooleanQuery parent, BooleanClause clause)
	{
		if (clause != null)
			parent.add(clause);
	}

	/**
	 * Full-text search on one concrete path always uses its token field, without span queries.
	 */
	private Query convertFullTextPath(ExternallyOptimizableConditionIf query, Iterable<PathStep> path, boolean includeStartEndFlags, boolean leadingWildcard)
	{
		String fieldName = SubPathUtils.toFieldPath(path);
		return FullTextQueryConverter.toLuceneQuery(query.asEOFtcontainsIf().getMinetraFullTextQueryIf(), tokenFieldName(fieldName), includeStartEndFlags, leadingWildcard, externalIndex, maxDoc, false);
	}

	/**
	 * Flattens nested boolean queries and pushes boosts down to the leaves. A boolean with a
	 * single non-prohibited clause collapses into that clause, with boosts multiplied. e.g. outer
	 * boost 2 around a term with boost 3 gives the term boost 6. Leaf queries are changed in place
	 * through setBoost.
	 */
	private Query optimize(Query bQuery, float topLevelBoost)
	{
		if (bQuery instanceof BooleanQuery)
		{
			BooleanQuery optimizableQuery = (BooleanQuery) bQuery;
			BooleanQuery optimizedQuery = new BooleanQuery();
			// A lone MUST_NOT clause is kept wrapped, since it cannot match on its own.
			if (optimizableQuery.clauses().size() == 1 && !optimizableQuery.getClauses()[0].isProhibited())
			{
				return optimize(optimizableQuery.getClauses()[0].getQuery(), topLevelBoost * bQuery.getBoost());
			}
			for (BooleanClause bClause : optimizableQuery.getClauses())
			{
				// Non-prohibited boolean children are flattened recursively and get the parent's
				// boost through topLevelBoost; the rebuilt boolean keeps boost 1.
				if (!bClause.isProhibited() && bClause.getQuery() instanceof BooleanQuery)
				{
					addIfPresent(optimizedQuery, optimize(bClause.getQuery(), bQuery.getBoost() * topLevelBoost), bClause.getOccur());
				}
				else
				{
					// Other clauses, including prohibited booleans, are reused with their query's
					// boost multiplied by this level's boost and the inherited one.
					bClause.getQuery().setBoost(bClause.getQuery().getBoost() * bQuery.getBoost() * topLevelBoost);
					addClauseIfPresent(optimizedQuery, bClause);
				}
			}
			return optimizedQuery;
		}
		else
		{
			bQuery.setBoost(topLevelBoost * bQuery.getBoost());
			return bQuery;
		}

	}

	/**
	 * Converts a boolean full-text query once per group of fields and OR's the groups. A group is
	 * a run of consecutive configs whose field names start with the first name in the run; e.g.
	 * names "a", "a/b", "c" form the groups [a, a/b] and [c]. Only adjacent configs are grouped,
	 * so the iteration order of fieldConfig matters.
	 */
	private Query convertBooleanFullText(com.minetra.xquery.fts.search.BooleanQuery inputQuery, Iterable<PathStep> prefix, Iterable<FieldConfig> fieldConfig)
	{
		LOGGER.trace("convert Boolean FTCondition");

		BooleanQuery mainQuery = new BooleanQuery();

		// Merge disjunction conditions with field names with same prefix before 
		// passing to convertBooleanClauses
		String rootFieldName = null;
		List<FieldConfig> fieldConfigGroup = Lists.newArrayList();
		for (FieldConfig config : fieldConfig)
		{
			if (rootFieldName == null)
			{
				rootFieldName = config.getFieldName();
			}

			// A name that does not extend the current root closes the group and starts a new one
			// with itself as root.
			if (config.getFieldName().startsWith(rootFieldName))
			{
				fieldConfigGroup.add(config);
			}
			else
			{
				// Convert clauses for previous root field name
				Query disjunctionPart = convertBooleanClauses(inputQuery, prefix, fieldConfigGroup);
				addIfPresent(mainQuery, disjunctionPart, BooleanClause.Occur.SHOULD);

				fieldConfigGroup.clear();
				rootFieldName = config.getFieldName();
				fieldConfigGroup.add(config);
			}
		}

		// The last group is never closed inside the loop, so it is converted here.
		if (!fieldConfigGroup.isEmpty())
		{
			Query disjunctionPart = convertBooleanClauses(inputQuery, prefix, fieldConfigGroup);
			addIfPresent(mainQuery, disjunctionPart, BooleanClause.Occur.SHOULD);
		}

		return mainQuery;
	}

	/**
	 * Converts each full-text clause against the given fields. Required clauses become MUST,
	 * optional ones SHOULD and prohibited ones MUST_NOT. Clause order matters: a prohibited clause
	 * that comes before any positive clause also gets a positive base.
	 */
	private Query convertBooleanClauses(com.minetra.xquery.fts.search.BooleanQuery inputQuery, Iterable<PathStep> prefix, Iterable<FieldConfig> fieldConfig)
	{
		BooleanQuery bQuery = new BooleanQuery();
		boolean positive = false;
		List<com.minetra.xquery.fts.search.BooleanClause> clauses = inputQuery.getClauses();
		for (com.minetra.xquery.fts.search.BooleanClause c : clauses)
		{
			Query q = convertFullTextQuery(c.getQuery(), prefix, fieldConfig);

			// Negations that FullTextQueryConverter cannot express make the whole query fail with
			// NOT_SUPPORTED.
			if (c.isProhibited())
			{
				String msg;
				if ((msg = FullTextQueryConverter.getUnsupportedMessage(q, externalIndex)) != null)
				{
					throw new MinetraException(MinetraException.NOT_SUPPORTED, msg);
				}
				// A positive clause already in this boolean gives the MUST_NOT something to
				// subtract from.
				if (positive)
				{
					addIfPresent(bQuery, q, BooleanClause.Occur.MUST_NOT);
				}
				else
				{
					// Otherwise the base is the earliest value condition of this query or, failing
					// that, the path's exists query. The base may be added once per leading
					// prohibited clause.
					if (lastConditionQuery != null)
					{
						addIfPresent(bQuery, q, BooleanClause.Occur.MUST_NOT);
						addIfPresent(bQuery, lastConditionQuery, BooleanClause.Occur.MUST);
					}
					else
					{
						addIfPresent(bQuery, q, BooleanClause.Occur.MUST_NOT);
						Query existsQuery = existsQuery(prefix);
						addIfPresent(bQuery, existsQuery, BooleanClause.Occur.MUST);
					}
				}
			}
			else
			{
				positive = true;
				if (c.isRequired())
				{
					addIfPresent(bQuery, q, BooleanClause.Occur.MUST);
				}
				else
				{
					addIfPresent(bQuery, q, BooleanClause.Occur.SHOULD);
				}

			}
		}
		return bQuery;
	}

	/**
	 * Dispatches a full-text query by its type; a null query or an unknown type throws
	 * INTERNAL_ERROR. Boolean queries recurse back here through convertBooleanClauses.
	 */
	private Query convertFullTextQuery(com.minetra.xquery.fts.search.Query minetraQuery, Iterable<PathStep> prefix, Iterable<FieldConfig> fieldConfig)
	{
		if (minetraQuery == null)
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "the full text query object is null ");

		QueryType queryType = minetraQuery.getQueryType();

		LOGGER.trace("FTCondition : queryType is: {} query is: {}", queryType, minetraQuery);
		Query luceneQuery;
		// Single-term types are converted without span queries; phrase and positional types need
		// spans so positions can be checked.
		switch (queryType)
		{
			case TERM:
			case FUZZY:
			case WILDCARD:
			case PREFIX:
			{ // currently span = not needed
				luceneQuery = convertFullText(minetraQuery, fieldConfig, false);
				break;
			}
			case PHRASE:
			case MILD_NOT:
			case POSITIONAL_FILTER:
			case TIMES_FILTER:
			{
				luceneQuery = convertFullText(minetraQuery, fieldConfig, true);
				break;
			}
			case BOOLEAN:
			{
				luceneQuery = convertBooleanFullText((com.minetra.xquery.fts.search.BooleanQuery) minetraQuery, prefix, fieldConfig);
				break;
			}
			case AMBIGUOUS:
			{
				luceneQuery = convertAmbiguousQuery((AmbiguousQuery) minetraQuery, fieldConfig);
				break;
			}
			default:
				throw new MinetraException(MinetraException.INTERNAL_ERROR, MessageLocalizer.localize("UNKNOWN_QUERY", "unexpected query type " + queryType));
		}
		return luceneQuery;
	}

	/**
	 * Same field selection as convertFullText: the token field for full-text fields, and the value
	 * field for value-only fields when the setting allows it. The alternatives are OR'ed across
	 * fields; no qualifying field leaves an empty query that matches nothing.
	 */
	private Query convertAmbiguousQuery(AmbiguousQuery minetraQuery, Iterable<FieldConfig> fieldConfig)
	{
		BooleanQuery bq = new BooleanQuery();
		if (fieldConfig != null)
		{
			for (FieldConfig fieldName : fieldConfig)
			{
				if (fieldName != null && fieldName.getSubPath() != null)
				{
					MinetraSubPathIf sp = fieldName.getSubPath();
					if (hasFullTextSearch(sp))
					{
						bq.add(FullTextQueryConverter.ambiguousToLuceneQuery(minetraQuery, fieldName.getTokenFieldName(), externalIndex, false), BooleanClause.Occur.SHOULD);
					}
					else if (hasValueComparison(sp) && indexConfig.isSearchValueForFtcontains())
					{
						bq.add(FullTextQueryConverter.ambiguousToLuceneQuery(minetraQuery, fieldName.getValueFieldName(), externalIndex, false), BooleanClause.Occur.SHOULD);
					}
				}
			}
		}
		return bq;
	}

	/**
	 * Lucene cannot match a query made only of MUST_NOT, so the negated condition is subtracted
	 * from a match-all clause.
	 */
	private Query convertNot(ExternallyOptimizableConditionIf query, Iterable<PathStep> prefix)
	{
		LOGGER.trace("NotCondition :");
		BooleanQuery bQuery = new BooleanQuery();
		addIfPresent(bQuery, convertCondition(query.asEONotIf().getNegatedCondition(), prefix, true), BooleanClause.Occur.MUST_NOT);
		addIfPresent(bQuery, new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		return bQuery;
	}

	/**
	 * Converts the query values to the representation used by the indexed type.
	 */
	private static Iterable<Object> convertValues(Iterable<Object> values, short optimizerType, int indexedType)
	{
		// Stays null unless a conversion applies; the original values are then used unchanged.
		List<Object> convertedValues = null;
		switch (optimizerType)
		{
			case MinetraXQueryValueIf.FLOAT:
			case MinetraXQueryValueIf.DECIMAL:
			case MinetraXQueryValueIf.INTEGER:
			{
				// Numeric values compared with a double- or float-typed index are also given in
				// that type.
				if (indexedType == MinetraIndexIf.TYPE_DOUBLE)
				{
					for (Object v : values)
					{
						if (convertedValues == null)
						{
							convertedValues = Lists.newArrayList();
						}
						convertedValues.add(Double.valueOf(((Number) v).doubleValue()));
					}
				}
				else if (indexedType == MinetraIndexIf.TYPE_FLOAT)
				{
					for (Object v : values)
					{
						if (convertedValues == null)
						{
							convertedValues = Lists.newArrayList();
						}
						convertedValues.add(Float.valueOf(((Number) v).floatValue()));
					}
				}
				else if (indexedType == 0)
				{
					// An index type of 0 also receives each numeric value's string form.
					for (Object v : values)
					{
						if (convertedValues == null)
						{
							convertedValues = Lists.newArrayList();
						}
						convertedValues.add(String.valueOf(v));
					}
				}
				break;
			}
			case MinetraXQueryValueIf.DATE_TIME:
			{
				// A date-time index keeps the original values.
				if (indexedType == MinetraIndexIf.TYPE_DATE_TIME)
				{
					break;
				}
				if (indexedType == 0)
				{
					for (Object v : values)
					{
						if (convertedValues == null)
						{
							convertedValues = Lists.newArrayList();
						}
						// Date-time values against an index type of 0 become the first 19
						// characters of the normalized date-time string.
						convertedValues.add(new DateTime(String.valueOf(v)).normalize().toDateTimeValue().toString().substring(0, 19));
					}
				}
				// In this case only the converted strings are returned, not the originals.
				if (convertedValues != null)
					return convertedValues;
				break;
			}
			default:
				break;
		}
		// Both the original values and the converted list, null when nothing was converted, are
		// handed to SubPathUtils.ConcatIterable.
		return new SubPathUtils.ConcatIterable<Object>(values, convertedValues);
	}

	/**
	 * Maps a query value type to an index type code used to format between bounds; DECIMAL and
	 * INTEGER share one code, and STRING and unknown types give 0.
	 */
	private static int indexTypeForValueType(short valueType)
	{
		switch (valueType)
		{
			case MinetraXQueryValueIf.FLOAT:
				return 768;
			case MinetraXQueryValueIf.DOUBLE:
				return 1024;
			case MinetraXQueryValueIf.DECIMAL:
			case MinetraXQueryValueIf.INTEGER:
				return 256;
			case MinetraXQueryValueIf.LONG:
				return 512;
			case MinetraXQueryValueIf.STRING:
				return 0;
			case MinetraXQueryValueIf.DATE_TIME:
				return 1280;
			case MinetraXQueryValueIf.TIME:
				return 1792;
			case MinetraXQueryValueIf.DATE:
				return 1536;
			default:
				return 0;
		}
	}

	/**
	 * Each option check reads the subpath's option set; the subpath must not be null.
	 */
	private boolean hasValueComparison(MinetraSubPathIf sp)
	{
		return sp.getOptions().contains(SubPathOptions.VALUE_COMPARISON);
	}

	private boolean hasFullTextSearch(MinetraSubPathIf sp)
	{
		return sp.getOptions().contains(SubPathOptions.FULL_TEXT_SEARCH);
	}

	private boolean hasLeadingWildcard(MinetraSubPathIf sp)
	{
		return sp.getOptions().contains(SubPathOptions.LEADING_WILDCARD);
	}

	private boolean hasStartEndMarkers(MinetraSubPathIf sp)
	{
		return sp.getOptions().contains(SubPathOptions.START_END_MARKERS);
	}

	/**
	 * Collects the sortable value-comparison field configs matching the path steps;
	 * all of them must share the data type of the first matching config.
	 */
	private List<FieldConfig> collectSortFields(List<PathStep> pathSteps)
	{

		List<FieldConfig> fieldList = new ArrayList<FieldConfig>();
		Iterable<FieldConfig> availableConfs = subPathIndex.matchingFieldConfigs(pathSteps);

		Iterator<FieldConfig> it = availableConfs.iterator();
		// The data type is taken from the first matching config even if that config is not
		// sortable, and every sortable config must match it.
		boolean firstVisit = true;
		int dataType = 0;
		while (it.hasNext())
		{
			FieldConfig config = it.next();
			if (firstVisit)
			{
				firstVisit = false;
				dataType = config.getSubPath().getType();
			}
			Set<SubPathOptions> options = config.getSubPath().getOptions();
			// Only configs that are both sortable and value-comparison can act as sort fields;
			// others are skipped quietly.
			if (options.contains(SubPathOptions.SORTABLE) && options.contains(SubPathOptions.VALUE_COMPARISON))
			{
				if (dataType == config.getSubPath().getType())
				{
					fieldList.add(config);
				}
				else
				{
					// Mixed types under one order-by path raise the XQuery type error XPTY0004.
					throw new MinetraXQueryErrorException(null, "XPTY0004", "data type is different on sorting elements.");
				}

			}
		}
		return fieldList;
	}

	/**
	 * A MUST_NOT on match-all excludes every document. It is used for unknown paths and
	 * incompatible value types, so a condition matches nothing instead of failing.
	 */
	private static Query matchNothingQuery()
	{
		BooleanQuery bq = new BooleanQuery();
		bq.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST_NOT);
		return bq;
	}
}
