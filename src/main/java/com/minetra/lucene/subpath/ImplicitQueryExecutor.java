/*
 * Turns a tree of externally optimizable XQuery conditions into one Lucene query, runs it against
 * the external index through an LIIndexSearcher, and wraps the collected hits in a
 * MinetraIndexQueryResultLuceneImpl. query() is the entry point: it converts each top-level
 * condition with convert(), which dispatches by condition type to the convert* helpers; these
 * recurse through path nodes, logical nodes and full-text query objects, building field names from
 * path steps plus a " txt" or " tkn" suffix. The finished BooleanQuery is flattened by optimize()
 * and fed to one of three collectors, chosen by whether ordering or scoring is requested. The
 * fields requiredQuery and maxDoc are reset at the start of each query() call and read by the
 * converters during that call, so one instance should not run two queries at once.
 */
package com.minetra.lucene.subpath;

import com.google.common.collect.Lists;
import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraScoreCustomizerIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.LuceneProperties;
import com.minetra.lucene.TopDocCollectorBySeg;
import com.minetra.lucene.TopDocsCollectorBase;
import com.minetra.lucene.MinetraIndexQueryResultLuceneImpl;
import com.minetra.lucene.custom.payload.PayloadSimilarity;
import com.minetra.lucene.executor.FulltextQueryHelper;
import com.minetra.lucene.executor.LIIndexSearcher;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.QueryExecutorIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf.EOElementIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.BinaryComparisonType;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.ConditionType;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.EOBetweenIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.EOPathNodeIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;
import com.minetra.lucene.store.LICompressionMapping;
import com.minetra.lucene.subpath.sort.NoSortDocsCollector;
import com.minetra.lucene.subpath.sort.NoSortDocsCollector.FullWindowSizeException;
import com.minetra.lucene.subpath.sort.SortSimilarity;
import com.minetra.lucene.subpath.sort.SortTopDocsCollector;
import com.minetra.lucene.subpath.sort.SortableFieldConf;
import com.minetra.lucene.util.MessageHelper;
import com.minetra.lucene.xqft.LuceneQueryFactory;
import com.minetra.lucene.xqft.SpanPrefixQuery;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.datetime.XQueryDateTimeValue;
import com.minetra.xquery.fts.search.AmbiguousQuery;
import com.minetra.xquery.fts.search.QueryType;
import com.minetra.xquery.pathexpr.PathStepImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.payloads.AveragePayloadFunction;
import org.apache.lucene.search.payloads.PayloadTermQuery;
import org.slf4j.Logger;

/**
 * The <code>ImplicitQueryExecutor</code> is generator which is used to convert
 * the <code>EXTERNALLY_OPTIMIZABLE</code> qualification tree to lucene query
 * objects. after converting, lucene query objects can be running against the
 * lucene external index.
 */
public class ImplicitQueryExecutor implements QueryExecutorIf {
	/**
	 * Query logger; conversion steps log at trace level and the generated query at debug level.
	 */
	private static final Logger LOGGER = Loggers.getQueryLogger();

	/**
	 * First equality, range or between query built during the current query() call. Negative
	 * constructs (not-equal, prohibited full-text clauses) reuse it as the positive MUST clause
	 * that a Lucene BooleanQuery needs to match anything, so it depends on which conditions were
	 * converted first. Reset to null at the start of each query() call.
	 */
	private Query requiredQuery;

	/**
	 * Read once from the Lucene properties; when true, value-comparison queries get boost 0 so
	 * they filter without adding to the score.
	 */
	private final boolean ignoreValueComparisonScore;

	/**
	 * Scaled document count of the reader for the current query() call, passed on to the full-text
	 * and prefix query builders.
	 */
	private int maxDoc = 0;

	private final SubpathFieldManagerImpl subpathFieldManager;

	private final LuceneExternalIndex externalIndex;

	private final TransactionSession localSession;

	/**
	 * Compression mapping of the external index for this session, handed to every result object.
	 */
	private final LICompressionMapping compressMap;

	private final LuceneProperties luceneProperties;

	/**
	 * Create an ImplicitQueryExecutor with given External index configurations
	 * and given support management.
	 * 
	 * @param subpathFieldManager
	 *            a subpath manager manages all the externally optimizable paths
	 * @param externalIndex
	 *            the external index
	 * @param localSession
	 *            the local session
	 */
	public ImplicitQueryExecutor(final SubpathFieldManagerImpl subpathFieldManager,
			final LuceneExternalIndex externalIndex, final TransactionSession localSession) {
		// Properties, the score-ignore flag and the compression mapping are fetched once here, so
		// later property changes do not reach an existing executor.
		this.subpathFieldManager = subpathFieldManager;
		this.externalIndex = externalIndex;
		this.localSession = localSession;
		this.luceneProperties = localSession.getServer().getLuceneProperties();
		this.ignoreValueComparisonScore = this.luceneProperties.getIgnoreValueComparisonScore();
		this.compressMap = externalIndex.getLIContext().getExternalIndexCompressMapping(localSession);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.lucene.executor.QueryExecutorIf#query(com.minetra.lucene.interfaces
	 * .MinetraIndexQueryIf, org.apache.lucene.index.MultiReader,
	 * com.minetra.lucene.interfaces.ExternalOptimizerDebugIf)
	 */
	@Override
	public MinetraIndexQueryResultIf query(final MinetraIndexQueryIf query, final MultiReader reader,
			final ExternalOptimizerDebugIf debug) {
		// A null condition list is rejected before any state is touched; an empty list passes and
		// yields a BooleanQuery with no condition clauses.
		if (query.getConditions() == null) {
			throw new MinetraException(2, "empty query object");
		}
		// maxDoc is the reader's maxDoc scaled by the configured ratio and truncated; for example
		// 1000 documents with ratio 0.5 give 500.
		this.maxDoc = reader.maxDoc();
		this.maxDoc = (int) (this.maxDoc * this.luceneProperties.getRatioOfMaxDoc());
		// Cleared so that a required query from an earlier call cannot leak into this conversion.
		this.requiredQuery = null;
		final BooleanQuery bQuery = new BooleanQuery();
		Query optimizedQuery = null;
		// Each top-level condition becomes a MUST clause, so all of them must hold; convert() is
		// asked to extend the path with the condition's own steps.
		for (final ExternallyOptimizableConditionIf key : query.getConditions()) {
			final Query subQuery = convert(key, null, true);
			add(bQuery, subQuery, Occur.MUST);
		}
		int resultsWindowSize = query.getResultsWindowSize();
		// -1 means the caller set no window, so the configured default window size is used
		// instead.
		if (resultsWindowSize == -1) {
			resultsWindowSize = this.luceneProperties.getQueryResultsWindowSize();
		}
		LIIndexSearcher searcher = null;
		TopDocsCollectorBase<?> topDocCollector = null;
		// Ordered query: one SortableFieldConf per order-by clause, kept in clause order, drives
		// the SortTopDocsCollector.
		if (query.getOrderByClauses() != null && query.getOrderByClauses().size() > 0) {
			final List<SortableFieldConf> confForOrder = new ArrayList<>();
			for (final OrderByClauseIf clause : query.getOrderByClauses()) {
				final List<PathStep> pathSteps = clause.getPathSteps();
				assert pathSteps != null;
				// Only index fields that are both sortable and value-comparison indexed are
				// returned; a type mismatch among them raises XPTY0004.
				final List<FieldNameConfigIf> orderFields = convertToIndexFieldName(pathSteps);

				StringCollator col = null;
				if (clause.getCollator() != null) {
					// A collator is looked up only when the clause names one; otherwise col stays
					// null.
					col = XQueryUtil.getCollator(null, clause.getCollator(), null);
				}
				int type = 0;
				boolean noValueInIndex = false;
				// The sort type is taken from the first matching field; with no matching field the
				// type stays 0 and noValueInIndex tells the collector that this key has no indexed
				// values.
				if (orderFields.size() > 0) {
					type = orderFields.get(0).getPathConfig().getType();
				} else {// no sortable index field found for this path
					noValueInIndex = true;
				}
				final SortableFieldConf sortConf = new SortableFieldConf(orderFields, type, clause.isDescending(), col,
						clause.isEmptyGreatest(), noValueInIndex);
				confForOrder.add(sortConf);
			}
			// The payload term is added as a MUST clause below, so only documents carrying that
			// term match the ordered query; SortSimilarity is used both by the collector and by
			// the searcher.
			final PayloadTermQuery payloadQuery = new PayloadTermQuery(new Term("payload", "payload"),
					new AveragePayloadFunction(), false);
			final Similarity sim = new SortSimilarity();
			topDocCollector = new SortTopDocsCollector(resultsWindowSize, confForOrder, sim, this.localSession);
			// The debug element records the query before the payload clause is added, so the debug
			// output shows only the converted conditions.
			if (debug != null && debug.isEnabled()) {
				final EOElementIf topElement = debug.createTopElement("LucenePluginExecutor");
				final EOElementIf childElement = topElement.createChildEOElement("ImplicitIndexQueryExecutor");
				childElement.addAttribute("Lucene query", bQuery.toString());
			}
			try {
				try {
					searcher = new LIIndexSearcher(reader, this.localSession);
					add(bQuery, payloadQuery, Occur.MUST);
					LOGGER.debug("generated Lucene query clauses(before optimization): {}", bQuery);
					optimizedQuery = optimize(bQuery);
					LOGGER.debug("generated Lucene query clauses: {}", optimizedQuery);
					searcher.setSimilarity(sim);
					// The searcher is closed in the finally block whether or not the search fails;
					// an IOException becomes MinetraException 2006.
					searcher.search(optimizedQuery, topDocCollector);
				} finally {
					searcher.close();
				}
			} catch (final IOException e) {
				throw new MinetraException(2006, e, "exception during query");
			}
		} else {
			if (debug != null && debug.isEnabled()) {
				final EOElementIf topElement = debug.createTopElement("LucenePluginExecutor");
				final EOElementIf childElement = topElement.createChildEOElement("ImplicitIndexQueryExecutor");
				childElement.addAttribute("Lucene query", bQuery.toString());
			}
			// Scored query without ordering: TopDocCollectorBySeg collects the top hits by score.
			if (query.needScore()) {
				topDocCollector = new TopDocCollectorBySeg(resultsWindowSize, this.localSession);
				try {
					try {
						searcher = new LIIndexSearcher(reader, this.localSession);
						final MinetraScoreCustomizerIf xhScoreCustom = this.externalIndex.getScoreCustomizer();

						// A customizer that is already a Similarity is used directly; any other
						// customizer is wrapped in PayloadSimilarity.
						if (xhScoreCustom != null) {
							final Similarity similarity;
							if (xhScoreCustom instanceof Similarity) {
								similarity = (Similarity) xhScoreCustom;
							} else {
								similarity = new PayloadSimilarity(xhScoreCustom);
							}
							searcher.setSimilarity(similarity);
							// The stored-payload term is added as SHOULD, so next to the MUST
							// condition clauses it only adds to the score and does not restrict
							// which documents match.
							final PayloadTermQuery btQuery = new PayloadTermQuery(new Term(
									"_minetra_stored_payload_", "_minetra_stored_payload_"),
									new AveragePayloadFunction(), false);
							add(bQuery, btQuery, Occur.SHOULD);
						}
						LOGGER.debug("generated Lucene query clauses(before optimization): {}", bQuery);
						optimizedQuery = optimize(bQuery);
						LOGGER.debug("generated Lucene query clauses: {}", optimizedQuery);
						searcher.search(optimizedQuery, topDocCollector);
					} finally {
						searcher.close();
					}
				} catch (final IOException e) {
					throw new MinetraException(2006, e, "exception during query");
				}
			} else {
				// Neither ordering nor scoring requested: NoSortDocsCollector keeps documents in
				// the order found until the window is full.
				topDocCollector = new NoSortDocsCollector(resultsWindowSize, this.localSession);
				try {
					try {
						searcher = new LIIndexSearcher(reader, this.localSession);
						LOGGER.debug("generated Lucene query clauses(before optimization): {}", bQuery);
						optimizedQuery = optimize(bQuery);
						LOGGER.debug("generated Lucene query clauses: {}", optimizedQuery);
						searcher.search(optimizedQuery, topDocCollector);
					} finally {
						searcher.close();
					}
				} catch (final FullWindowSizeException fwse) {
					LOGGER.debug("{}", fwse.getMessage());
				} catch (final IOException e) {
					throw new MinetraException(2006, e, "exception during query");
				}
			}
		}
		// With debug enabled, the final optimized query is stored on the external index.
		if (debug != null && debug.isEnabled()) {
			this.externalIndex.tSetCurrentLuceneQuery(optimizedQuery);
		}
		final List<List<PathStep>> indexPathsValues = query.getIndexPathsValues();
		List<Object> fields = null;
		// Each requested return path is converted into an XPath string; the result gets null
		// fields when no return paths are requested.
		if (indexPathsValues != null) {
			fields = Lists.newArrayListWithCapacity(indexPathsValues.size());
			for (final List<PathStep> returns : indexPathsValues) {
				fields.add(PathUtil.convertToXPath(returns, true, false));
			}
		}
		// The result receives the searcher, the optimized query and the filled collector, which
		// hold the hits and the window size.
		final MinetraIndexQueryResultLuceneImpl resultMinetra = new MinetraIndexQueryResultLuceneImpl(searcher, optimizedQuery,
				topDocCollector, resultsWindowSize, fields, this.localSession, this.compressMap);
		final ScoreDoc[] scoreDocs = topDocCollector.getRawScoreDocs();
		// Raw hit ids and scores are listed only at trace level and only when there are hits.
		if (LOGGER.isTraceEnabled() && scoreDocs != null && scoreDocs.length != 0) {
			LOGGER.trace("total hit number is {}", scoreDocs.length);
			for (final ScoreDoc scoreDoc : scoreDocs) {
				LOGGER.trace("raw score of doc id {} is {}", scoreDoc.doc, scoreDoc.score);
			}
		}
		return resultMinetra;
	}

	/**
	 * Central dispatcher. With useConditionSpecificPath true the prefix is first extended by the
	 * steps the condition itself carries; callers that have already resolved a concrete indexed
	 * path pass false so those steps are not appended twice. Unknown condition types raise
	 * MinetraException 2.
	 */
	private Query convert(final ExternallyOptimizableConditionIf query, final Iterable<PathStep> prefix,
			final boolean useConditionSpecificPath) {
		LOGGER.trace("Minetra query: {}", query);
		final Iterable<PathStep> usePrefix = useConditionSpecificPath ? PathUtil.getConditionSpecificPathSteps(query, prefix)
				: prefix;
		switch (query.getConditionType()) {
		case PATH:
			return convertPathNode(query, usePrefix);
		case BINARY_COMPARISON:
			return convertBinaryCondition(query, usePrefix);
		case AND:
			return convertLogicalCondition(query, usePrefix, Occur.MUST);
		case OR:
			return convertLogicalCondition(query, usePrefix, Occur.SHOULD);
		case NOT:
			return convertNotCondition(query, usePrefix);
		// Full-text conditions are resolved against every index field configured for the prefix
		// path.
		case FTCONTAINS:
			return convertFTConditionQueryObject(query.asEOFtcontainsIf().getMinetraFullTextQueryIf(), usePrefix,
					this.subpathFieldManager.getFields(usePrefix));
		case BETWEEN:
			return convertBtwCondition(query, usePrefix);
		case STARTS_WITH:
			return convertStartWithCondition(query, usePrefix);
		case ENDS_WITH:
		// ENDS_WITH and CONTAINS share one converter, which only changes the wildcard pattern.
		case CONTAINS:
			return convertEndsOrContainsCondition(query, usePrefix);
		case EXISTS:
			return convertExistsCondition(usePrefix);
		// A position condition on its own is converted like an exists condition: any indexed value
		// or token at the path.
		case POSITION:
			return convertPositionCondition(usePrefix);
		default:
			throw new MinetraException(2, "the condition "
					+ query.getConditionType() + " is not supported");
		}
	}

	/**
	 * Walks a path-node chain. The current step gets a zero-based position if the node's condition
	 * has a position predicate. With both a condition and a child node, both must hold (two MUST
	 * clauses); with only one of them, that one alone is returned. A node with neither is
	 * rejected.
	 */
	private Query convertPathNode(final ExternallyOptimizableConditionIf query, final Iterable<PathStep> prefix) {
		LOGGER.trace("EOPathNodeIf : {}", query);
		PathStep queryStep = query.asEOPathNodeIf().getPathStep();
		final int position = getEOPathNodePosition(query.asEOPathNodeIf());
		// A new PathStepImpl carries the position so the positional field name can be built;
		// without a position predicate the step is used unchanged.
		queryStep = position == -1 ? queryStep : new PathStepImpl(queryStep.getQName(), queryStep.getPathNodeType(), position);
		final Iterable<PathStep> nestedSteps = new PathUtil.CompositeIterable<PathStep>(prefix, queryStep);
		final ExternallyOptimizableConditionIf condition = query.asEOPathNodeIf().getCondition();
		final EOPathNodeIf child = query.asEOPathNodeIf().getChildNode();
		if (condition != null && child != null) {
			final BooleanQuery bQuery = new BooleanQuery();
			add(bQuery, convertPathNodeCondition(condition, nestedSteps), Occur.MUST);
			add(bQuery, convertPathNode(child, nestedSteps), Occur.MUST);
			return bQuery;
		}
		if (child != null) {
			return convertPathNode(child, nestedSteps);
		}
		if (condition != null) {
			return convertPathNodeCondition(condition, nestedSteps);
		}
		throw new MinetraException(2, "the query " + query + " is not valid");
	}

	/**
	 * Returns the zero-based position found in the node's condition, or -1 when it has none.
	 */
	private static int getEOPathNodePosition(final EOPathNodeIf pathNode) {
		final ExternallyOptimizableConditionIf cond = pathNode.getCondition();
		return getNodePosition(cond);
	}

	/**
	 * Searches a position predicate directly or inside AND nodes, left child first; OR, NOT and
	 * other conditions give -1. The predicate value is one-based, so [3] gives 2.
	 */
	private static int getNodePosition(final ExternallyOptimizableConditionIf cond) {
		if (cond != null) {
			if (cond.isEOPositionIf()) {
				final int pos = cond.asEOPositionIf().getExecutionPredicateValue();
				assert pos > 0;
				return pos - 1;
			}
			if (cond.isEOAndIf()) {
				int left = getNodePosition(cond.asEOAndIf().getLeftChild());
				if (left > -1) {
					return left;
				}
				final int right = getNodePosition(cond.asEOAndIf().getRightChild());
				if (right > -1) {
					return right;
				}
			}
		}
		return -1;
	}

	/**
	 * AND maps both children to MUST clauses and OR maps both to SHOULD clauses; each child is
	 * converted with its own condition-specific path.
	 */
	private Query convertLogicalCondition(final ExternallyOptimizableConditionIf query, final Iterable<PathStep> prefix,
			final Occur occur) {
		assert occur == Occur.MUST || occur == Occur.SHOULD;
		LOGGER.trace(occur == Occur.SHOULD ? "OrCondition :" : "AndCondition :");
		final Query leftQ = convert(query.asEOLogicalConditionIf().getLeftChild(), prefix, true);
		final Query rightQ = convert(query.asEOLogicalConditionIf().getRightChild(), prefix, true);
		final BooleanQuery bQuery = new BooleanQuery();
		add(bQuery, leftQ, occur);
		add(bQuery, rightQ, occur);
		return bQuery;
	}

	/**
	 * For each field config: a full-text indexed path is searched in its token field; otherwise,
	 * if the path is value indexed and the searchValueForFtcontains property is on, its value
	 * field is searched. Per-field queries are combined with SHOULD. If no field qualifies, the
	 * BooleanQuery stays empty, and Lucene matches no document for an empty BooleanQuery.
	 */
	private Query convertFTConditionNonLogical(final com.minetra.xquery.fts.search.Query query,
			final Iterable<FieldNameConfigIf> fieldConfig, final boolean forSpan) {
		LOGGER.trace("convert non-logical FTCondition");
		final BooleanQuery bQuery = new BooleanQuery();
		if (fieldConfig != null) {
			for (final FieldNameConfigIf fieldName : fieldConfig) {
				if (fieldName != null && fieldName.getPathConfig() != null) {
					final MinetraSubPathIf sp = fieldName.getPathConfig();
					if (isFullTextIndexed(sp)) {
						add(bQuery,
								LuceneQueryFactory.convertQueryObject(query, fieldName.getTokenFieldName(), isStartEnd(sp),
										isLeadingWildcard(sp), this.externalIndex, this.maxDoc, forSpan),
								Occur.SHOULD);
					} else {
						if (isValueIndexed(sp) && this.luceneProperties.getSearchValueForFtcontains()) {
							add(bQuery,
									LuceneQueryFactory.convertQueryObject(query, fieldName.getValueFieldName(), isStartEnd(sp),
											false, this.externalIndex, this.maxDoc, forSpan),
									Occur.SHOULD);
						}
					}
				}
			}
		}
		return bQuery;
	}

	/**
	 * Builds one range query from a between condition. The lower bound is the smallest converted
	 * lower value and the upper bound is the largest converted upper value; GE/GE1 and LE/LE1 make
	 * the matching end inclusive. An unknown index path or an incompatible value type gives an
	 * always-failing query.
	 */
	private Query convertBtwCondition(final ExternallyOptimizableConditionIf query, final Iterable<PathStep> prefix) {
		final EOBetweenIf between = query.asEOBetweenIf();
		final BinaryComparisonType lowerType = between.getLowerBoundBinaryComparison().getComparisonType();
		final BinaryComparisonType upperType = between.getUpperBoundBinaryComparison().getComparisonType();
		final List<Object> lowerValues = between.getLowerBoundBinaryComparison().getExecutionValues();
		final List<Object> upperValues = between.getUpperBoundBinaryComparison().getExecutionValues();
		final short valueType = between.getLowerBoundBinaryComparison().getValueType();
		LOGGER.trace(
				"BetweenCondition : lower type is: {} lower values: {} " + "upper type is: {} upper values: {} valueType is: {}",
				lowerType, lowerValues, upperType, upperValues, valueType);
		final String queryPath = PathUtil.toPositionalFieldName(prefix);
		final Integer indexType = getIndexType(queryPath);
		final Query q;
		// With strict index type checking turned off, checkValueType is asked to be lenient.
		if (indexType == null
				|| !ImplicitKeyQueryOptimizer.checkValueType(valueType, indexType,
						!this.luceneProperties.getStrictIndexTypeCheck())) {
			q = alwaysFailQuery();
		} else {
			final Iterable<Object> convertedLowValues = convertToIndexedValue(lowerValues, valueType, indexType);
			final Iterable<Object> convertedUpperValues = convertToIndexedValue(upperValues, valueType, indexType);
			// For index types 1280 and 1536 the bounds are encoded with the index code mapped from
			// the value type rather than with the index type itself; type 1280 also goes through
			// the date range helper instead of TermRangeQuery.
			if (indexType.intValue() == 1280) {
				q = FulltextQueryHelper.convertDateRangeQuery(
						appendValue(queryPath),
						smallest(convertedLowValues, convertXQueryToIndexCode(valueType)),
						largest(convertedUpperValues, convertXQueryToIndexCode(valueType)),
						isGE(lowerType), isLE(upperType));
			} else if (indexType.intValue() == 1536) {
				q = new TermRangeQuery(appendValue(queryPath), smallest(convertedLowValues, convertXQueryToIndexCode(valueType)),
						largest(convertedUpperValues, convertXQueryToIndexCode(valueType)), isGE(lowerType), isLE(upperType));
			} else {
				q = new TermRangeQuery(appendValue(queryPath), smallest(convertedLowValues, indexType),
						largest(convertedUpperValues, indexType), isGE(lowerType), isLE(upperType));
			}
		}

		// The first range built becomes the positive companion for later negative clauses.
		if (this.requiredQuery == null) {
			this.requiredQuery = q;
		}
		if (this.ignoreValueComparisonScore) {
			q.setBoost(0);
		}
		return q;
	}

	/**
	 * Both GE variants make the lower bound inclusive.
	 */
	private boolean isGE(final BinaryComparisonType lowerType) {
		return lowerType == BinaryComparisonType.GE || lowerType == BinaryComparisonType.GE1;
	}

	/**
	 * Both LE variants make the upper bound inclusive.
	 */
	private boolean isLE(final BinaryComparisonType upperType) {
		return upperType == BinaryComparisonType.LE || upperType == BinaryComparisonType.LE1;
	}

	/**
	 * Value field name: the positional path, a space and "txt", for example "a/b" becomes "a/b
	 * txt".
	 */
	private String appendValue(final String path) {
		return new StringBuilder().append(path).append(' ')
				.append("txt").toString();
	}

	/**
	 * Token field name for full-text search: the positional path, a space and "tkn".
	 */
	private String appendToken(final String path) {
		return new StringBuilder().append(path).append(' ')
				.append("tkn").toString();
	}

	/**
	 * Each value becomes a SpanPrefixQuery on the value field, ORed together so any prefix may
	 * match. The term expansion limit comes from the server's Lucene properties and the scaled
	 * maxDoc.
	 */
	private Query convertStartWithCondition(final ExternallyOptimizableConditionIf query, final Iterable<PathStep> prefix) {
		final List<Object> values = query.asEOStartsWithIf().getExecutionValues();
		final short valueType = query.asEOStartsWithIf().getValueType();
		LOGGER.trace("StartsWithCondition : valueType is: {} values are: {}", valueType, values);
		final String queryPath = PathUtil.toPositionalFieldName(prefix);
		final BooleanQuery bQuery = new BooleanQuery();
		for (final Object value : values) {
			add(bQuery,
					new SpanPrefixQuery(new Term(appendValue(queryPath), String.valueOf(value)), this.externalIndex.getServer()
							.getLuceneProperties().getMaxTermExpanded(), this.maxDoc), Occur.SHOULD);
		}
		if (this.ignoreValueComparisonScore) {
			bQuery.setBoost(0);
		}
		return bQuery;
	}

	/**
	 * Both conditions become WildcardQuery terms on the value field, one per value, ORed. For
	 * value abc, ends-with gives the pattern *abc and contains gives *abc*.
	 */
	private Query convertEndsOrContainsCondition(final ExternallyOptimizableConditionIf query, final Iterable<PathStep> prefix) {
		final ConditionType type = query.getConditionType();
		assert (type == ConditionType.CONTAINS || type == ConditionType.ENDS_WITH);

		final List<Object> values = query.asEOValueTypedConditionIf().getExecutionValues();
		final boolean isContains = type == ConditionType.CONTAINS;
		LOGGER.trace((isContains ? "ContainsCondition :" : "EndsWithCondition :") + " valueType is: {} values are: {}", query
				.asEOValueTypedConditionIf().getValueType(), values);
		final String queryPath = PathUtil.toPositionalFieldName(prefix);
		final String suffix = isContains ? "*" : "";
		final BooleanQuery bQuery = new BooleanQuery();
		for (final Object value : values) {
			final WildcardQuery q = new WildcardQuery(new Term(appendValue(queryPath), "*" + value + suffix));
			add(bQuery, q, Occur.SHOULD);
		}
		if (this.ignoreValueComparisonScore) {
			bQuery.setBoost(0);
		}
		return bQuery;
	}

	/**
	 * Returns null when no index field is configured for the path; callers turn that into an
	 * always-failing query.
	 */
	private Integer getIndexType(final String path) {
		final MinetraSubPathIf sp = this.subpathFieldManager.getFieldConfig(path);
		return sp == null ? null : sp.getType();
	}

	/**
	 * Converts =, <, >, <=, >= and != on a value field. The query fails fast only if the value
	 * type is rejected both by the plain type check and by the integer exact-match check. Values
	 * are widened by convertToIndexedValue and encoded with convert2SortableStr so that string
	 * order matches value order.
	 */
	private Query convertBinaryCondition(final ExternallyOptimizableConditionIf query, final Iterable<PathStep> prefix) {
		final BinaryComparisonType type = query.asEOBinaryComparisonIf().getComparisonType();
		final Iterable<Object> queryValues = query.asEOBinaryComparisonIf().getExecutionValues();
		final short valueType = query.asEOBinaryComparisonIf().getValueType();
		LOGGER.trace("BinaryCondition : type is: {}  values are: {} valueType is: {} ", type, queryValues, valueType);
		final String queryPath = PathUtil.toPositionalFieldName(prefix);
		final Integer indexType = getIndexType(queryPath);
		if (indexType == null) {
			return alwaysFailQuery();
		}
		if (!ImplicitKeyQueryOptimizer.checkValueType(valueType, indexType, !this.luceneProperties.getStrictIndexTypeCheck())
				&& !ImplicitKeyQueryOptimizer.checkIntegerExactMatchAcceptation(valueType, indexType, query,
						!this.luceneProperties.getStrictIndexTypeCheck())) {
			return alwaysFailQuery();
		}
		final Iterable<Object> values = convertToIndexedValue(queryValues, valueType, indexType);
		final String fieldName = appendValue(queryPath);
		switch (type) {
		// Equality: one TermQuery per value, ORed, so matching any of the values is enough.
		case EQ:
		case EQ1: {
			final BooleanQuery bQuery = new BooleanQuery();
			for (final Object singleValue : values) {
				add(bQuery,
						new TermQuery(new Term(fieldName, FulltextQueryHelper.convert2SortableStr(singleValue, indexType, true))),
						Occur.SHOULD);
			}
			if (this.requiredQuery == null) {
				this.requiredQuery = bQuery;
			}
			if (this.ignoreValueComparisonScore) {
				bQuery.setBoost(0);
			}
			return bQuery;
		}
		// Strict less-than uses only an upper bound, the largest value, with both ends exclusive;
		// the missing lower bound leaves the range open below.
		case LT:
		case LT1:
			return getTermOrDateRangeQuery(indexType, fieldName, null, largest(values, indexType), false, false);
		case GT:
		case GT1:
			// Greater-than uses the smallest value as an exclusive lower bound and leaves the
			// range open above.
			return getTermOrDateRangeQuery(indexType, fieldName, smallest(values, indexType), null, false, false);
		case LE:
		case LE1:
			return getTermOrDateRangeQuery(indexType, fieldName, null, largest(values, indexType), true, true);
		case GE:
		case GE1:
			return getTermOrDateRangeQuery(indexType, fieldName, smallest(values, indexType), null, true, true);
		// Not-equal: for each value, a sub-query that prohibits the term and requires a positive
		// clause, because a Lucene BooleanQuery with only prohibited clauses matches nothing. That
		// positive clause is requiredQuery if one exists, or else an exists query on the same
		// path. The per-value sub-queries are ORed.
		case NE:
		case NE1: {
			final BooleanQuery bQuery = new BooleanQuery();
			for (final Object singleValue : values) {
				final BooleanQuery q = new BooleanQuery();
				if (this.requiredQuery != null) {
					add(q, this.requiredQuery, Occur.MUST);
					add(q,
							new TermQuery(new Term(fieldName, FulltextQueryHelper.convert2SortableStr(singleValue, indexType, true))),
							Occur.MUST_NOT);
				} else {
					add(q,
							new TermQuery(new Term(fieldName, FulltextQueryHelper.convert2SortableStr(singleValue, indexType, true))),
							Occur.MUST_NOT);
					final Query existsQuery = convertExistsCondition(prefix);
					add(q, existsQuery, Occur.MUST);
				}
				add(bQuery, q, Occur.SHOULD);
			}
			if (this.ignoreValueComparisonScore) {
				bQuery.setBoost(0);
			}
			return bQuery;
		}
		default:
			throw new MinetraException(2, "the condition " + query.getConditionType()
					+ " is not supported");
		}
	}

	/**
	 * Range helper shared by the one-sided comparisons. Index type 1280 goes through the date
	 * range helper; any other type becomes a TermRangeQuery. A null bound leaves that side open,
	 * and b and c make the lower and upper bound inclusive.
	 */
	private Query getTermOrDateRangeQuery(final int indexType, final String fieldName, final String smallest, final String upper,
			final boolean b, final boolean c) {
		final Query q;
		if (indexType == 1280) {
			q = FulltextQueryHelper.convertDateRangeQuery(fieldName, smallest, upper, b, c);
		} else {
			q = new TermRangeQuery(fieldName, smallest, upper, b, c);
		}
		if (this.requiredQuery == null) {
			this.requiredQuery = q;
		}
		if (this.ignoreValueComparisonScore) {
			q.setBoost(0);
		}
		return q;
	}

	/**
	 * Largest encoded value by String.compareTo; for encoded strings "a", "c", "b" the result is
	 * "c". Returns null for no values, which leaves the range open at that end.
	 */
	private static String largest(final Iterable<Object> values, final int type) {
		String max = null;
		for (final Object value : values) {
			final String val = FulltextQueryHelper.convert2SortableStr(value, type, true);
			if (max != null && max.compareTo(val) >= 0) {
				continue;
			}
			max = val;
		}
		return max;
	}

	/**
	 * Smallest encoded value by String.compareTo; for "b", "a", "c" the result is "a". Returns
	 * null when there are no values.
	 */
	private static String smallest(final Iterable<Object> values, final int type) {
		String min = null;
		for (final Object value : values) {
			final String val = FulltextQueryHelper.convert2SortableStr(value, type, true);
			if (min != null && min.compareTo(val) <= 0) {
				continue;
			}
			min = val;
		}
		return min;
	}

	/**
	 * Matches any document that has some term in either the value field or the token field of the
	 * path; the two wildcard queries are SHOULD clauses, so either one is enough.
	 */
	private Query convertExistsCondition(final Iterable<PathStep> prefix) {
		final BooleanQuery bQuery = new BooleanQuery();
		LOGGER.trace("Exists/PositionCondition :");
		final String queryPath = PathUtil.toPositionalFieldName(prefix);
		final WildcardQuery valueQuery = new WildcardQuery(new Term(appendValue(queryPath), "*"));
		final WildcardQuery tokenQuery = new WildcardQuery(new Term(appendToken(queryPath), "*"));
		add(bQuery, valueQuery, Occur.SHOULD);
		add(bQuery, tokenQuery, Occur.SHOULD);
		return bQuery;
	}

	private Query convertPositionCondition(final Iterable<PathStep> prefix) {
		return convertExistsCondition(prefix);
	}

	/**
	 * Converts the predicate of a path node. Nested path nodes go back through convert().
	 * Otherwise the condition's path is matched against the fields trie, which can contain
	 * wildcard and positional steps, giving the concrete indexed paths the condition applies to.
	 */
	private Query convertPathNodeCondition(final ExternallyOptimizableConditionIf condition, final Iterable<PathStep> prefix) {
		if (condition.isEOPathNodeIf()) {
			return convert(condition, prefix, true);
		}
		final Iterable<PathStep> conditionPrefix = PathUtil.getConditionSpecificPathSteps(condition, prefix);
		final Iterable<Iterable<PathStep>> listPath = PathMatcher.match(conditionPrefix,
				this.subpathFieldManager.getFieldsTrie(), PathMatcher.COMPARATOR_WILDCARD_POSITIONAL,
				PathMatcher.SERIALIZER_PATH_STEPS, false);
		final BooleanQuery orQuery = new BooleanQuery();
		if (condition.isEOFtcontainsIf()) {
			final Iterable<FieldNameConfigIf> fieldList = this.subpathFieldManager.getFields(conditionPrefix);
			// When all candidate fields share one XPath, that field's start/end marker and
			// leading-wildcard flags are used for every matched path, and the token-field queries
			// are ORed.
			if (isSinglePath(fieldList)) {
				final FieldNameConfigIf first = fieldList.iterator().next();
				final MinetraSubPathIf sp = first.getPathConfig();
				final boolean isStartEnd = isStartEnd(sp);
				final boolean isLeadingWildcard = isLeadingWildcard(sp);
				for (final Iterable<PathStep> path : listPath) {
					final Query q = convertFtcondition(condition, path, isStartEnd, isLeadingWildcard);
					add(orQuery, q, Occur.SHOULD);
				}
				return orQuery;
			}
			// this branch, convertFTConditionQueryObject will be recalled recursively
			final com.minetra.xquery.fts.search.Query minetraQuery = condition.asEOFtcontainsIf().getMinetraFullTextQueryIf();

			add(orQuery, convertFTConditionQueryObject(minetraQuery, conditionPrefix, fieldList), Occur.SHOULD);
		} else {
			for (final Iterable<PathStep> path : listPath) {
				// A not-equal comparison must hold on every matched path (MUST); any other
				// condition needs only one matching path (SHOULD). The paths are already concrete,
				// so convert() is told not to append the condition's steps again.
				final Occur occur = condition.isEOBinaryComparisonIf()
						&& (condition.asEOBinaryComparisonIf().getComparisonType() == BinaryComparisonType.NE || condition
								.asEOBinaryComparisonIf().getComparisonType() == BinaryComparisonType.NE1) ? Occur.MUST : Occur.SHOULD;
				final Query subQuery = convert(condition, path, false);
				add(orQuery, subQuery, occur);
			}
		}
		return orQuery;
	}

	private boolean isSinglePath(final Iterable<FieldNameConfigIf> fields) {
		final Iterator<FieldNameConfigIf> it = fields.iterator();
		String first = null;
		while (it.hasNext()) {
			final FieldNameConfigIf config = it.next();
			final String path = config.getXPath();
			if (first != null) {
				if (!path.equals(first)) {
					return false;
				}
				continue;
			}
			first = path;
			if ("//*".equals(path)) {
				break;
			}
		}
		return first != null && !it.hasNext();
	}

	/**
	 * Null sub-queries are skipped, so a converter that returns null adds no clause.
	 */
	private void add(final BooleanQuery parent, final Query query, final Occur occur) {
		if (query != null) {
			parent.add(query, occur);
		}
	}

	private void add(final BooleanQuery parent, final BooleanClause clause) {
		if (clause != null) {
			parent.add(clause);
		}
	}

	/**
	 * Builds a full-text query on the token field of one concrete path with the flags of its field
	 * config; non-span mode.
	 */
	private Query convertFtcondition(final ExternallyOptimizableConditionIf query, final Iterable<PathStep> path,
			final boolean includeStartEndFlags, final boolean leadingWildcard) {
		final String fieldName = PathUtil.toPositionalFieldName(path);
		return LuceneQueryFactory.convertQueryObject(query.asEOFtcontainsIf().getMinetraFullTextQueryIf(), appendToken(fieldName),
				includeStartEndFlags, leadingWildcard, this.externalIndex, this.maxDoc, false);
	}

	/**
	 * Flattens nested BooleanQuery trees. A query with exactly one non-prohibited clause is
	 * replaced by that clause's optimized query. Non-prohibited BooleanQuery clauses are optimized
	 * recursively and keep their occur. Every other clause keeps its BooleanClause object, and its
	 * query's boost is multiplied in place by the parent's boost, so a boost of 0 set on a
	 * value-comparison group carries down to its leaves.
	 */
	private Query optimize(final Query bQuery) {
		if (bQuery instanceof BooleanQuery) {
			final BooleanQuery optimizableQuery = (BooleanQuery) bQuery;
			final BooleanQuery optimizedQuery = new BooleanQuery();
			if (optimizableQuery.clauses().size() == 1 && !optimizableQuery.getClauses()[0].isProhibited()) {
				return optimize(optimizableQuery.getClauses()[0].getQuery());
			}
			for (final BooleanClause bClause : optimizableQuery.getClauses()) {
				if (!bClause.isProhibited() && bClause.getQuery() instanceof BooleanQuery) {
					add(optimizedQuery, optimize(bClause.getQuery()), bClause.getOccur());
				} else {
					bClause.getQuery().setBoost(bClause.getQuery().getBoost() * bQuery.getBoost());
					add(optimizedQuery, bClause);
				}
			}
			return optimizedQuery;
		}
		return bQuery;
	}

	/**
	 * Groups the field configs into runs: a run starts with a field name and takes each following
	 * name that starts with it. Names x, x1, y give groups [x, x1] and [y]. Each group is
	 * converted separately and the groups are ORed, so a document matches if one field group
	 * satisfies the whole boolean query. The order of the configs therefore decides the grouping.
	 */
	private Query convertFTConditionBoolean(final com.minetra.xquery.fts.search.BooleanQuery inputQuery,
			final Iterable<PathStep> prefix, final Iterable<FieldNameConfigIf> fieldConfig) {
		LOGGER.trace("convert Boolean FTCondition");
		final BooleanQuery mainQuery = new BooleanQuery();
		String rootFieldName = null;
		final List<FieldNameConfigIf> fieldConfigGroup = Lists.newArrayList();
		for (final FieldNameConfigIf config : fieldConfig) {
			if (rootFieldName == null) {
				rootFieldName = config.getFieldName();
			}
			if (config.getFieldName().startsWith(rootFieldName)) {
				fieldConfigGroup.add(config);
				continue;
			}
			final Query disjunctionPart = convertFTConditionBooleanInternal(inputQuery, prefix, fieldConfigGroup);
			add(mainQuery, disjunctionPart, Occur.SHOULD);
			fieldConfigGroup.clear();
			rootFieldName = config.getFieldName();
			fieldConfigGroup.add(config);
		}
		if (!fieldConfigGroup.isEmpty()) {
			final Query disjunctionPart = convertFTConditionBooleanInternal(inputQuery, prefix, fieldConfigGroup);
			add(mainQuery, disjunctionPart, Occur.SHOULD);
		}
		return mainQuery;
	}

	/**
	 * Maps full-text boolean clauses onto Lucene occurs. A prohibited clause after a positive one
	 * is simply MUST_NOT. A prohibited clause before any positive one also gets a positive MUST
	 * companion, requiredQuery or else an exists query on the prefix, because a pure negative
	 * BooleanQuery matches nothing. A required clause becomes MUST, and any other non-prohibited
	 * clause becomes SHOULD.
	 */
	private Query convertFTConditionBooleanInternal(final com.minetra.xquery.fts.search.BooleanQuery inputQuery,
			final Iterable<PathStep> prefix, final Iterable<FieldNameConfigIf> fieldConfig) {
		final BooleanQuery bQuery = new BooleanQuery();
		boolean positive = false;
		final List<com.minetra.xquery.fts.search.BooleanClause> clauses = inputQuery.getClauses();
		for (final com.minetra.xquery.fts.search.BooleanClause c : clauses) {
			final Query q = convertFTConditionQueryObject(c.getQuery(), prefix, fieldConfig);
			if (c.isProhibited()) {
				if (positive) {
					add(bQuery, q, Occur.MUST_NOT);
					continue;
				}
				if (this.requiredQuery != null) {
					add(bQuery, q, Occur.MUST_NOT);
					add(bQuery, this.requiredQuery, Occur.MUST);
					continue;
				}
				add(bQuery, q, Occur.MUST_NOT);
				final Query existsQuery = convertExistsCondition(prefix);
				add(bQuery, existsQuery, Occur.MUST);
				continue;
			} else {
				positive = true;
				if (c.isRequired()) {
					add(bQuery, q, Occur.MUST);
					continue;
				}
			}
			add(bQuery, q, Occur.SHOULD);
		}
		return bQuery;
	}

	/**
	 * Dispatches a full-text query object by type. Term, fuzzy, wildcard and prefix queries are
	 * built in non-span form; phrase, mild-not, positional and times filters need span queries so
	 * that positions can be checked. Boolean and ambiguous queries recurse. Null or unknown types
	 * raise MinetraException 2.
	 */
	private Query convertFTConditionQueryObject(final com.minetra.xquery.fts.search.Query minetraQuery,
			final Iterable<PathStep> prefix, final Iterable<FieldNameConfigIf> fieldConfig) {
		if (minetraQuery == null) {
			throw new MinetraException(2, "the full text query object is null ");
		}
		final QueryType queryType = minetraQuery.getQueryType();
		LOGGER.trace("FTCondition : queryType is: {} query is: {}", queryType, minetraQuery);
		final Query luceneQuery;
		switch (queryType) {
		case TERM:
		case FUZZY:
		case WILDCARD:
		case PREFIX:
			luceneQuery = convertFTConditionNonLogical(minetraQuery, fieldConfig, false);
			break;
		case PHRASE:
		case MILD_NOT:
		case POSITIONAL_FILTER:
		case TIMES_FILTER:
			luceneQuery = convertFTConditionNonLogical(minetraQuery, fieldConfig, true);
			break;
		case BOOLEAN:
			luceneQuery = convertFTConditionBoolean((com.minetra.xquery.fts.search.BooleanQuery) minetraQuery, prefix, fieldConfig);
			break;
		case AMBIGUOUS:
			luceneQuery = convertAmbiguousQuery((AmbiguousQuery) minetraQuery, prefix, fieldConfig);
			break;
		default:
			throw new MinetraException(2, MessageHelper.getFullMessage("UNKNOWN_QUERY",
					"unexpected query type " + queryType));
		}
		return luceneQuery;
	}

	/**
	 * Chooses fields by the same rule as convertFTConditionNonLogical (token field if full-text
	 * indexed, else value field when enabled) and ORs one ambiguous query per chosen field. No
	 * chosen field leaves the query empty.
	 */
	private Query convertAmbiguousQuery(final AmbiguousQuery minetraQuery, final Iterable<PathStep> prefix,
			final Iterable<FieldNameConfigIf> fieldConfig) {
		final BooleanQuery bq = new BooleanQuery();
		if (fieldConfig != null) {
			for (final FieldNameConfigIf fieldName : fieldConfig) {
				if (fieldName != null && fieldName.getPathConfig() != null) {
					final MinetraSubPathIf sp = fieldName.getPathConfig();
					if (isFullTextIndexed(sp)) {
						bq.add(
								LuceneQueryFactory.convertAmbiguousQuery(minetraQuery, fieldName.getTokenFieldName(),
										this.externalIndex, false), Occur.SHOULD);
					} else if (isValueIndexed(sp) && this.luceneProperties.getSearchValueForFtcontains()) {
						bq.add(
								LuceneQueryFactory.convertAmbiguousQuery(minetraQuery, fieldName.getValueFieldName(),
										this.externalIndex, false), Occur.SHOULD);
					}
				}
			}
		}
		return bq;
	}

	/**
	 * The negated condition is prohibited and MatchAllDocsQuery is required, because Lucene needs
	 * a positive clause; the result matches every document that does not satisfy the condition.
	 */
	private Query convertNotCondition(final ExternallyOptimizableConditionIf query, final Iterable<PathStep> prefix) {
		LOGGER.trace("NotCondition :");
		final BooleanQuery bQuery = new BooleanQuery();
		add(bQuery, convert(query.asEONotIf().getNegatedCondition(), prefix, true), Occur.MUST_NOT);
		add(bQuery, new MatchAllDocsQuery(), Occur.MUST);
		return bQuery;
	}

	/**
	 * Adds forms of the query values that match how the path is indexed. For value types 302 and
	 * 305 the numbers are added as double, float or string, depending on the index type. For value
	 * type 337 on index type 0 the values are replaced by the first 19 characters of their
	 * normalized date-time string. Otherwise the input is returned unchanged, or the originals are
	 * followed by the converted list.
	 */
	private static Iterable<Object> convertToIndexedValue(final Iterable<Object> values, final short optimizerType,
			final int indexedType) {
		List<Object> convertedValues = null;
		switch (optimizerType) {
		case 302:
		case 305:

			// The converted list is seeded with a copy of the input on the first value, then one
			// converted number is appended for each value.
			if (indexedType == 1024) {
				for (final Object v : values) {
					if (convertedValues == null) {
						convertedValues = Lists.newArrayList(values);
					}
					convertedValues.add(((Number) v).doubleValue());
				}
			}
			if (indexedType == 768) {
				for (final Object v : values) {
					if (convertedValues == null) {
						convertedValues = Lists.newArrayList(values);
					}
					convertedValues.add(((Number) v).floatValue());
				}
			}
			// query on type numbers which are indexed as string, should also be added to the cases.
			if (indexedType == 0) {
				for (final Object v : values) {
					if (convertedValues == null) {
						convertedValues = Lists.newArrayList(values);
					}
					convertedValues.add(String.valueOf(v));
				}
			}
			break;
		case 337:
			// Index type 1280 is the code that value type 337 maps to in convertXQueryToIndexCode,
			// so no conversion is needed.
			if (indexedType == 1280) {
				break;
			}
			// query on data, which is indexed as string, should also be added to the cases.
			if (indexedType == 0) {
				for (final Object v : values) {
					if (convertedValues == null) {
						convertedValues = Lists.newArrayList();
					}
					convertedValues.add(new XQueryDateTimeValue(String.valueOf(v)).normalize().asDateTime().toString()
							.substring(0, 19));
				}
			}
			// For this value type the converted strings replace the original values instead of
			// being added to them.
			if (convertedValues != null) {
				return convertedValues;
			}
			break;
		default:
			break;
		}
		return convertedValues == null ? values : new PathUtil.CompositeIterable<Object>(values, convertedValues);
	}

	// maps an XQuery value type code to the corresponding index type code
	private static int convertXQueryToIndexCode(final short valueType) {
		// For example, 304 and 305 both give 256; 318 and any code not listed give 0.
		switch (valueType) {
		case 302:
			return 768;
		case 303:
			return 1024;
		case 304:
		case 305:
			return 256;
		case 306:
			return 512;
		case 318:
			return 0;
		case 337:
			return 1280;
		case 338:
			return 1792;
		case 339:
			return 1536;
		default:
			return 0;
		}
	}

	/**
	 * Value comparison on the path enables its value field for equality, range and (if enabled)
	 * full-text fallback searches.
	 */
	private boolean isValueIndexed(final MinetraSubPathIf sp) {
		return sp.getOptions().contains(MinetraSubPathIf.SubPathOptions.VALUE_COMPARISON);
	}

	private boolean isFullTextIndexed(final MinetraSubPathIf sp) {
		return sp.getOptions().contains(MinetraSubPathIf.SubPathOptions.FULL_TEXT_SEARCH);
	}

	private boolean isLeadingWildcard(final MinetraSubPathIf sp) {
		return sp.getOptions().contains(MinetraSubPathIf.SubPathOptions.LEADING_WILDCARD);
	}

	private boolean isStartEnd(final MinetraSubPathIf sp) {
		return sp.getOptions().contains(MinetraSubPathIf.SubPathOptions.START_END_MARKERS);
	}

	/**
	 * Collects the sortable, value-comparison fields for an order-by path. The reference data type
	 * is taken from the first field visited, even if that field is not itself sortable. Any
	 * qualifying field with a different type raises XPTY0004, so all sort fields of one clause
	 * share one type.
	 */
	private List<FieldNameConfigIf> convertToIndexFieldName(final List<PathStep> pathSteps) {
		final List<FieldNameConfigIf> fieldList = new ArrayList<>();
		final Iterable<FieldNameConfigIf> availableConfs = this.subpathFieldManager.getFields(pathSteps);
		final Iterator<FieldNameConfigIf> it = availableConfs.iterator();
		FieldNameConfigIf config = null;
		boolean firstVisit = true;
		int dataType = -1;
		while (it.hasNext()) {
			config = it.next();
			if (firstVisit) {
				firstVisit = false;
				dataType = config.getPathConfig().getType();
			}
			final Set<MinetraSubPathIf.SubPathOptions> options = config.getPathConfig().getOptions();
			if (options.contains(MinetraSubPathIf.SubPathOptions.SORTABLE)
					&& options.contains(MinetraSubPathIf.SubPathOptions.VALUE_COMPARISON)) {

				if (dataType != config.getPathConfig().getType()) {
					throw new MinetraXQueryErrorException(null, "XPTY0004", "data type is different on sorting elements.");
				}
				fieldList.add(config);
			}
		}
		return fieldList;
	}

	/**
	 * A prohibited MatchAllDocsQuery with no positive clause matches no document; it stands for
	 * conditions on paths that are not indexed or have incompatible types.
	 */
	private static Query alwaysFailQuery() {
		final BooleanQuery bq = new BooleanQuery();
		bq.add(new MatchAllDocsQuery(), Occur.MUST_NOT);
		return bq;
	}
}
