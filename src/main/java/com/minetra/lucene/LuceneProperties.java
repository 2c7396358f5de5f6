/*
 * Loads the Lucene indexing and query tuning settings from MinetraProperties once, when an
 * instance is built, and holds them for the rest of the program to read. Each setting has a
 * default constant, a short key that gets the "xdb.lucene." prefix before lookup, and an instance
 * field. The private constructor fills every field through getString, getInt, getLong, getFloat or
 * getBoolean, which fall back to the default when the value is missing, blank or, for numbers,
 * unparsable. After that the getters only return fields, and a few setters overwrite fields on
 * this instance without rereading any property.
 */
package com.minetra.lucene;

import com.minetra.constants.MinetraProperties;
import com.minetra.core.Loggers;

import org.slf4j.Logger;

/**
 * Final with a private constructor, so the only way in is createLuceneProperties, and values stay
 * as loaded apart from the explicit setters further down.
 */
public final class LuceneProperties {

	private static final Logger LOGGER = Loggers.getIndexingLogger();

	/**
	 * Prepended to every short key by the get helpers, so CLEANING_INTERVAL_KEY is looked up as
	 * "xdb.lucene.cleaningInterval" and NUM_OF_FINAL_INDEX_KEY as "xdb.lucene.finalindex.size".
	 */
	private static final String PROPERTY_PREFIX = "xdb.lucene.";
	/**
	 * Field initialisers like the one below only hold until the constructor runs; the constructor
	 * reassigns each field from its property, passing the same default constant as fallback.
	 */
	private static final int CLEANING_INTERVAL_DEFAULT = 120;
	private static final String CLEANING_INTERVAL_KEY = "cleaningInterval";
	private int cleaningInterval = CLEANING_INTERVAL_DEFAULT;

	private static final int CLEAN_MERGE_INTERVAL_DEFAULT = 300;
	private static final String CLEAN_MERGE_INTERVAL_KEY = "cleanMergeInterval";
	private int cleanMergeInterval = CLEAN_MERGE_INTERVAL_DEFAULT;

	/**
	 * Evaluates to 4 * 60 * 60 = 14400 and is a long to match getLong and setFinalMergingInterval.
	 */
	private static final long FINAL_MERGING_SCHEDULE_INTERVAL = 4 * 60 * 60;
	private static final String FINAL_MERGING_INTERVAL_KEY = "finalMergingInterval";
	private long finalMergingScheduleInterval = FINAL_MERGING_SCHEDULE_INTERVAL;

	/**
	 * Public, unlike the other defaults; the setting is read as a string, so any non-blank
	 * configured value is kept verbatim after trimming, with no parsing or range check.
	 */
	public static final String FINAL_MERGING_BLACKOUT_DEFAULT = "0";
	private static final String FINAL_MERGING_BLACKOUT_KEY = "finalMergingBlackout";
	private String finalMergingBlackout = FINAL_MERGING_BLACKOUT_DEFAULT;

	private static final int NON_FINAL_MAX_MERGE_SIZE_DEFAULT = 300000000;
	private static final String NON_FINAL_MAX_MERGE_SIZE_KEY = "nonFinalMaxMergeSize";
	private int nonFinalMaxMergeSize = NON_FINAL_MAX_MERGE_SIZE_DEFAULT;// 300M

	private static final int FIELD_CACHE_SIZE_DEFAULT = 4096;
	private static final String FIELD_CACHE_SIZE_KEY = "fieldCacheSize";
	private int fieldCacheSize = FIELD_CACHE_SIZE_DEFAULT;

	/**
	 * 64 * 1024 = 65536, read from the key maxBooleanClause even though the constant name differs.
	 */
	private static final int MAX_BOOLEAN_QUERY_DEFAULT = 64 * 1024;
	private static final String MAX_BOOLEAN_CLAUSE_KEY = "maxBooleanClause";
	private int maxBooleanClause = MAX_BOOLEAN_QUERY_DEFAULT;

	/*
	 * Final Number of index
	 */
	private static final int NUM_OF_FINAL_INDEX_DEFAULT = 1;
	private static final String NUM_OF_FINAL_INDEX_KEY = "finalindex.size";
	private int numOfFinalIndex = NUM_OF_FINAL_INDEX_DEFAULT;

	/**
	 * define ram buffer size
	 */
	private static final int RAM_BUFFER_SIZE_MB_DEFAULT = 3;// mb
	private static final String RAM_BUFFER_SIZE_MB_KEY = "ramBufferSizeMB";
	private int ramBufferSizeMB = RAM_BUFFER_SIZE_MB_DEFAULT;

	/**
	 * define merge factor
	 */
	private static final int MERGE_FACTOR_DEFAULT = 10;
	private static final String MERGE_FACTOR_KEY = "mergeFactor";
	private int mergeFactor = MERGE_FACTOR_DEFAULT;

	/**
	 * define parallel execution of the final merge across nodes
	 */
	private static final boolean PARALLEL_EXECUTION_FOR_FINAL_MERGE_CROSS_NODES_DEFAULT = true;
	private static final String PARALLEL_EXECUTION_FOR_FINAL_MERGE_CROSS_NODES_KEY = "parallelExecutionFinalMergeCrossNodes";
	private boolean parallelFinalMergeCrossNodes = PARALLEL_EXECUTION_FOR_FINAL_MERGE_CROSS_NODES_DEFAULT;

	/**
	 * ft:contains(node,"key") search on ftedata or search on field "key"
	 */
	private static final boolean SEACH_VALUE_FOR_FTCONTAINS_DEFAULT = false;
	private static final String SEACH_VALUE_FOR_FTCONTAINS_KEY = "searchValueForFtcontains";
	private boolean searchValueForFtcontains = SEACH_VALUE_FOR_FTCONTAINS_DEFAULT;

	/**
	 * define query result window size
	 */
	private static final int QUERY_RESULTS_WINDOW_SIZE_DEFAULT = 12000;
	private static final String QUERY_RESULTS_WINDOW_SIZE_KEY = "queryResultsWindowSize";
	private int queryResultsWindowSize = QUERY_RESULTS_WINDOW_SIZE_DEFAULT;

	/**
	 * define maximum document in a segment
	 */
	private static final int MAX_MERGE_DOC_DEFAULT = 1000000;
	private static final String MAX_MERGE_DOC_KEY = "maxMergeDoc";
	private int maxMergeDoc = MAX_MERGE_DOC_DEFAULT;

	/*
	 * maxMergeMB = (deleted documents + new added documents in the past
	 * interval)/ maxDocument * index_size
	 */
	private static final float RATIO_OF_MAX_DOCUMENT_DEFAULT = 1;
	private static final String RATIO_OF_MAX_DOCUMENT_DEFAULT_KEY = "ratioOfMaxDoc";
	private float ratioOfWholeDoc = RATIO_OF_MAX_DOCUMENT_DEFAULT;

	/**
	 * Also 65536; the key constant is named like a default but holds the key text
	 * "termsExpandedNumber".
	 */
	private static final int MAX_TERMS_EXPANDED_DEFAULT = 64 * 1024;
	private static final String MAX_TERMS_EXPANDED_DEFAULT_KEY = "termsExpandedNumber";
	private int termsExpandedNumber = MAX_TERMS_EXPANDED_DEFAULT;

	/*
	 * fuzzyQueryPreifxLength by default is 0 , positive number means N
	 * characters of fuzzy query terms must match, negative number means query
	 * term specifies the number of errors.
	 */
	private static final int FUZZY_QUERY_PREFIX_LENGTH_DEFAULT = 0;
	private static final String FUZZY_QUERY_PREFIX_LENGTH_DEFAULT_KEY = "fuzzyQueryPrefixLength";
	private int fuzzyQueryPrefixLength = FUZZY_QUERY_PREFIX_LENGTH_DEFAULT;

	/**
	 * The largest int; a configured number beyond the int range fails in getInt and also ends at
	 * this default.
	 */
	private static final int FUZZY_TERMS_EXPANDED_DEFAULT = Integer.MAX_VALUE;
	private static final String FUZZY_TERMS_EXPANDED_DEFAULT_KEY = "fuzzyTermsExpandedNumber";
	private int fuzzyTermsExpandedNumber = FUZZY_TERMS_EXPANDED_DEFAULT;

	private static final boolean USE_COMPOUND_FILE_DEFAULT = false;
	private static final String USE_COMPOUND_FILE_KEY = "useCompoundFile";
	private boolean luceneUsesCompoundFile = USE_COMPOUND_FILE_DEFAULT;

	/*
	 * tmpDir for merge; when no path is set, java.io.tmpdir is used
	 */
	private static final String LUCENE_TMPDIR_FOR_MERGE_DEFAULT = null;
	/**
	 * A null default: getString returns it when the key is missing or blank, and the constructor
	 * then substitutes the java.io.tmpdir system property.
	 */
	private static final String LUCENE_TMPDIR_FOR_MERGE_KEY = "temp.path";
	private String luceneTmpDirForMerge = LUCENE_TMPDIR_FOR_MERGE_DEFAULT;

	/*
	 * set to true if a storedPath should allow pattern matching, set to false
	 * if a storePath does not allow pattern matching
	 */
	private static final boolean FACET_PATTERN_MATCH_DEFAULT = false;
	private static final String FACET_PATTERN_MATCH_KEY = "facetPathPatternMatch";
	private boolean facetPatternMatch = FACET_PATTERN_MATCH_DEFAULT;

	/*
	 * set to true if Multi-Path index type do not want to remove blacklist
	 * after every commit set to false if Multi-Path index type want to remove
	 * blacklist after every commit
	 */
	private static final boolean KEEP_BLACKLISTS_DEFAULT = false;
	private static final String KEEP_BLACKLISTS_DEFAULT_KEY = "blacklistsKeep";
	private boolean keepBlacklists = KEEP_BLACKLISTS_DEFAULT;

	/*
	 * cleaning blacklist interval
	 */
	private static final int CLEANING_BLACKLIST_INTERVAL_DEFAULT = 300;
	private static final String CLEANING_BLACKLIST_INTERVAL_KEY = "cleaningBlacklistInterval";
	private int cleanBlackListsInterval = CLEANING_BLACKLIST_INTERVAL_DEFAULT;

	private static final int MAX_SEGMENTS_FOR_OPTIMIZATION_DEFAULT = 5;
	private static final String MAX_SEGMENTS_FOR_OPTIMIZATION_KEY = "maxSegmentsForOptimization";
	private int maxSegmentsForOptimization = MAX_SEGMENTS_FOR_OPTIMIZATION_DEFAULT;

	private static final boolean IGNORE_VALUE_COMPARISON_SCORE_DEFAULT = true;
	private static final String IGNORE_VALUE_COMPARISON_SCORE_DEFAULT_KEY = "ignoreValueComparisonScore";
	private boolean ignoreValueComparisonScore = IGNORE_VALUE_COMPARISON_SCORE_DEFAULT;
	/* thread Pool for merge schedule */
	private static final int MERGING_POLICY_THREAD_POOL_SIZE_DEFAULT = 4 * 2;
	/**
	 * The default above evaluates to 4 * 2 = 8.
	 */
	private static final String MERGING_POLICY_THREAD_POOL_SIZE_KEY = "mergingPolicyThreadPoolSize";
	private int mergingPolicyThreadPoolSize = MERGING_POLICY_THREAD_POOL_SIZE_DEFAULT;

	/**
	 * Whether the blacklist cache is refreshed during merge.
	 */
	private static final String REFRESH_CACHE_DURING_MERGE_DEFAULT_KEY = "refreshBlacklistCacheDuringMerge";
	private static final boolean REFRESH_CACHE_DURING_MERGE_DEFAULT = false;
	private boolean refreshBlacklistCacheDuringMerge = REFRESH_CACHE_DURING_MERGE_DEFAULT;

	/**
	 * Whether the final merge skips logging
	 */

	private static final boolean FINAL_MERGE_NO_LOGGING_DEFAULT = true;
	private static final String FINAL_MERGE_NO_LOGGING_KEY = "finalMergeNoLogging";
	private boolean finalMergeNoLogging = FINAL_MERGE_NO_LOGGING_DEFAULT;

	/**
	 * strict index type check,which index types are checked.
	 */
	private static final boolean STRICT_INDEX_TYPE_CHECK_DEFAULT = true;
	private static final String STRICT_INDEX_TYPE_CHECK_KEY = "strictIndexTypeCheck";
	private boolean strictIndexTypeCheck = STRICT_INDEX_TYPE_CHECK_DEFAULT;

	/**
	 * Each call builds a new instance and rereads every property, so values changed through
	 * setters on an earlier instance are not carried over.
	 */
	public static LuceneProperties createLuceneProperties() {
		return new LuceneProperties();
	}

	/**
	 * Each assignment depends only on its own key and default, so their order does not matter,
	 * except that the temp path fallback must run after the temp path read.
	 */
	private LuceneProperties() {

		this.finalMergingBlackout = this.getString(FINAL_MERGING_BLACKOUT_KEY,
				FINAL_MERGING_BLACKOUT_DEFAULT);

		this.nonFinalMaxMergeSize = this.getInt(NON_FINAL_MAX_MERGE_SIZE_KEY,
				NON_FINAL_MAX_MERGE_SIZE_DEFAULT);

		this.cleanMergeInterval = this.getInt(CLEAN_MERGE_INTERVAL_KEY,
				CLEAN_MERGE_INTERVAL_DEFAULT);

		this.finalMergingScheduleInterval = this.getLong(
				FINAL_MERGING_INTERVAL_KEY, FINAL_MERGING_SCHEDULE_INTERVAL);

		this.cleaningInterval = this.getInt(CLEANING_INTERVAL_KEY,
				CLEANING_INTERVAL_DEFAULT);

		this.fieldCacheSize = this.getInt(FIELD_CACHE_SIZE_KEY,
				FIELD_CACHE_SIZE_DEFAULT);

		this.maxBooleanClause = this.getInt(MAX_BOOLEAN_CLAUSE_KEY,
				MAX_BOOLEAN_QUERY_DEFAULT);

		this.numOfFinalIndex = this.getInt(NUM_OF_FINAL_INDEX_KEY,
				NUM_OF_FINAL_INDEX_DEFAULT);

		this.ramBufferSizeMB = this.getInt(RAM_BUFFER_SIZE_MB_KEY,
				RAM_BUFFER_SIZE_MB_DEFAULT);

		this.mergeFactor = this.getInt(MERGE_FACTOR_KEY, MERGE_FACTOR_DEFAULT);
		this.maxMergeDoc = this.getInt(MAX_MERGE_DOC_KEY, MAX_MERGE_DOC_DEFAULT);

		// The float default 1 becomes 1.0f; a configured "0.5" is parsed by Float.parseFloat into
		// 0.5f.
		this.ratioOfWholeDoc = this.getFloat(RATIO_OF_MAX_DOCUMENT_DEFAULT_KEY,
				RATIO_OF_MAX_DOCUMENT_DEFAULT);

		this.queryResultsWindowSize = this.getInt(
				QUERY_RESULTS_WINDOW_SIZE_KEY, QUERY_RESULTS_WINDOW_SIZE_DEFAULT);

		this.termsExpandedNumber = this.getInt(MAX_TERMS_EXPANDED_DEFAULT_KEY,
				MAX_TERMS_EXPANDED_DEFAULT);

		this.luceneUsesCompoundFile = this.getBoolean(USE_COMPOUND_FILE_KEY,
				USE_COMPOUND_FILE_DEFAULT);

		this.luceneTmpDirForMerge = this.getString(LUCENE_TMPDIR_FOR_MERGE_KEY,
				LUCENE_TMPDIR_FOR_MERGE_DEFAULT);
		// Runs only when xdb.lucene.temp.path is absent or whitespace, because getString returns
		// the null default in exactly those cases.
		if (luceneTmpDirForMerge == null) {
			luceneTmpDirForMerge = System.getProperty("java.io.tmpdir");
		}

		this.facetPatternMatch = this.getBoolean(FACET_PATTERN_MATCH_KEY,
				FACET_PATTERN_MATCH_DEFAULT);

		this.keepBlacklists = this.getBoolean(KEEP_BLACKLISTS_DEFAULT_KEY,
				KEEP_BLACKLISTS_DEFAULT);

		this.cleanBlackListsInterval = this.getInt(
				CLEANING_BLACKLIST_INTERVAL_KEY,
				CLEANING_BLACKLIST_INTERVAL_DEFAULT);

		// Read with getBoolean, so only "true" in any letter case turns this off-default on; note
		// the default here is true, so any other non-blank text switches it to false.
		this.parallelFinalMergeCrossNodes = this
				.getBoolean(PARALLEL_EXECUTION_FOR_FINAL_MERGE_CROSS_NODES_KEY,
						PARALLEL_EXECUTION_FOR_FINAL_MERGE_CROSS_NODES_DEFAULT);

		searchValueForFtcontains = this.getBoolean(
				SEACH_VALUE_FOR_FTCONTAINS_KEY,
				SEACH_VALUE_FOR_FTCONTAINS_DEFAULT);

		this.maxSegmentsForOptimization = this.getInt(
				MAX_SEGMENTS_FOR_OPTIMIZATION_KEY,
				MAX_SEGMENTS_FOR_OPTIMIZATION_DEFAULT);

		this.ignoreValueComparisonScore = this.getBoolean(
				IGNORE_VALUE_COMPARISON_SCORE_DEFAULT_KEY,
				IGNORE_VALUE_COMPARISON_SCORE_DEFAULT);

		this.mergingPolicyThreadPoolSize = this.getInt(
				MERGING_POLICY_THREAD_POOL_SIZE_KEY,
				MERGING_POLICY_THREAD_POOL_SIZE_DEFAULT);

		this.refreshBlacklistCacheDuringMerge = this.getBoolean(
				REFRESH_CACHE_DURING_MERGE_DEFAULT_KEY,
				REFRESH_CACHE_DURING_MERGE_DEFAULT);

		this.finalMergeNoLogging = this.getBoolean(
				FINAL_MERGE_NO_LOGGING_KEY, FINAL_MERGE_NO_LOGGING_DEFAULT);
		this.strictIndexTypeCheck = this.getBoolean(
				STRICT_INDEX_TYPE_CHECK_KEY, STRICT_INDEX_TYPE_CHECK_DEFAULT);

		this.fuzzyQueryPrefixLength = this.getInt(
				FUZZY_QUERY_PREFIX_LENGTH_DEFAULT_KEY,
				FUZZY_QUERY_PREFIX_LENGTH_DEFAULT);

		this.fuzzyTermsExpandedNumber = this.getInt(
				FUZZY_TERMS_EXPANDED_DEFAULT_KEY,
				FUZZY_TERMS_EXPANDED_DEFAULT);

	}

	/**
	 * Read from the key finalindex.size; default 1.
	 */
	public int getNumOfFinalIndex() {
		return this.numOfFinalIndex;
	}

	/**
	 * Value is in megabytes as read from ramBufferSizeMB; default 3.
	 */
	public int getRamBufferSize() {
		return this.ramBufferSizeMB;
	}

	public int getMergeFactor() {
		return this.mergeFactor;
	}

	public int getMaxMergeDoc() {
		return this.maxMergeDoc;
	}

	/**
	 * Backed by the useCompoundFile key; the matching setter is setUseLuceneUseCompoundFile.
	 */
	public boolean isLuceneIsUseCompoundFile() {
		return this.luceneUsesCompoundFile;
	}

	/**
	 * After construction this holds either the trimmed configured path or the java.io.tmpdir
	 * system property.
	 */
	public String getLuceneTmpDirForMerge() {
		return this.luceneTmpDirForMerge;
	}

	/**
	 * @return Returns the cleanMergeInterval.
	 */
	public int getCleanMergeInterval() {
		return this.cleanMergeInterval;
	}

	/**
	 * @return Returns the finalMergingInterval.
	 */
	public long getFinalMergingInterval() {
		return this.finalMergingScheduleInterval;
	}

	public int getQueryResultsWindowSize() {
		return this.queryResultsWindowSize;
	}

	/**
	 * Returns the field filled from the ratioOfMaxDoc key, default 1.0f.
	 */
	public float getRatioOfMaxDoc() {
		return this.ratioOfWholeDoc;
	}

	/**
	 * Backed by the termsExpandedNumber key, default 65536.
	 */
	public int getMaxTermExpanded() {
		return this.termsExpandedNumber;
	}

	public int getFieldCacheSize() {
		return this.fieldCacheSize;
	}

	public int getNonFinalMaxMergeSize() {
		return this.nonFinalMaxMergeSize;
	}

	public boolean getKeepBlackLists() {
		return this.keepBlacklists;
	}

	public int getCleanBlackListsInterval() {
		return this.cleanBlackListsInterval;
	}

	/**
	 * Returns the value of the cleaningInterval key, not cleanMergeInterval or
	 * cleanBlackListsInterval; setCleanIndexInterval writes the same field.
	 */
	public int getCleanIndexInterval() {
		return this.cleaningInterval;
	}

	public String getFinalMergingBlackout() {
		return finalMergingBlackout;
	}

	/**
	 * Replaces the loaded blackout string on this instance only; the value is stored as given,
	 * without trimming or checks.
	 */
	public void setFinalMergingBlackout(String blackout) {
		finalMergingBlackout = blackout;
	}

	public boolean getParallelExecutionFinalMergeCrossNodes() {
		return this.parallelFinalMergeCrossNodes;
	}

	public boolean getFacetPatternMatch() {
		return this.facetPatternMatch;
	}

	public boolean getSearchValueForFtcontains() {
		return this.searchValueForFtcontains;
	}

	public int getMaxBooleanClause() {
		return this.maxBooleanClause;
	}

	public int getMaxSegmentsForOptimization() {
		return this.maxSegmentsForOptimization;
	}

	public boolean getIgnoreValueComparisonScore() {
		return this.ignoreValueComparisonScore;
	}

	public int getMergingPolicyThreadPoolSize() {
		return mergingPolicyThreadPoolSize;
	}

	/**
	 * Backed by the refreshBlacklistCacheDuringMerge key, default false;
	 * setNeedCacheRefreshDuringMerge below changes it at runtime.
	 */
	public boolean needCacheRefreshDuringMerge() {
		return refreshBlacklistCacheDuringMerge;
	}

	public void setNeedCacheRefreshDuringMerge(boolean value) {
		refreshBlacklistCacheDuringMerge = value;
	}

	public boolean getFinalMergeNoLogging() {
		return this.finalMergeNoLogging;
	}

	public boolean getStrictIndexTypeCheck() {
		return this.strictIndexTypeCheck;
	}

	public int getFuzzyQueryPrefixLength(){
		return this.fuzzyQueryPrefixLength;
	}
	
	public int getFuzzyTermsExpandedNumber(){
		return this.fuzzyTermsExpandedNumber;
	}
	
	/**
	 * Looks up the prefixed key and returns the trimmed value, or def when the value is null or
	 * only whitespace; "  abc " becomes "abc", while "   " gives def, which may itself be null as
	 * for temp.path.
	 */
	private String getString(String name, String def) {
		final String effectiveName = PROPERTY_PREFIX + name;
		final String value = MinetraProperties.getOptional(effectiveName);

		if (value == null || "".equals(value.trim())) {
			return def;
		}

		return value.trim();
	}

	/**
	 * Same lookup and blank rule as getString, then Integer.parseInt on the trimmed text: " 20 "
	 * yields 20, while "abc" or an out-of-range "3000000000" throws NumberFormatException, which
	 * is logged with the full key and the default, and def is returned.
	 */
	private int getInt(String name, int def) {
		final String effectiveName = PROPERTY_PREFIX + name;

		final String value = MinetraProperties.getOptional(effectiveName);
		try {
			if (value == null || "".equals(value.trim())) {
				return def;
			}
			return Integer.parseInt(value.trim());
		} catch (final NumberFormatException nfe) {
			LOGGER
					.error(
							"Incorrect value for {}: expected a number, falling back to default value of {}",
							effectiveName, def);
			return def;
		}
	}

	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case, so a non-blank value
	 * such as "yes" or "1" yields false rather than def, with nothing logged.
	 */
	private boolean getBoolean(String name, boolean def) {
		final String effectiveName = PROPERTY_PREFIX + name;

		final String value = MinetraProperties.getOptional(effectiveName);

		try {
			if (value == null || "".equals(value.trim())) {
				return def;
			}
			return Boolean.parseBoolean(value.trim());
		} catch (final NumberFormatException nfe) {
			LOGGER
					.error(
							"Incorrect value for {}: expected a number, falling back to default value of {}",
							effectiveName, def);
			return def;
		}
	}

	/**
	 * Same pattern as getInt but with Long.parseLong, so numbers above the int range such as
	 * "86400000000" are accepted; text that is non-numeric or beyond the long range falls back to
	 * def.
	 */
	private long getLong(String name, long def) {
		final String effectiveName = PROPERTY_PREFIX + name;

		final String value = MinetraProperties.getOptional(effectiveName);
		try {
			if (value == null || "".equals(value.trim())) {
				return def;
			}
			return Long.parseLong(value.trim());
		} catch (final NumberFormatException nfe) {
			LOGGER
					.error(
							"Incorrect value for {}: expected a number, falling back to default value of {}",
							effectiveName, def);
			return def;
		}
	}

	/**
	 * Float.parseFloat accepts forms such as "0.5", "2" or "1e-1"; text it rejects is logged with
	 * the full key and replaced by def.
	 */
	private float getFloat(String name, float def) {
		final String effectiveName = PROPERTY_PREFIX + name;

		final String value = MinetraProperties.getOptional(effectiveName);
		try {
			if (value == null || "".equals(value.trim())) {
				return def;
			}
			return Float.parseFloat(value.trim());
		} catch (final NumberFormatException nfe) {
			LOGGER
					.error(
							"Incorrect value for {}: expected a number, falling back to default value of {}",
							effectiveName, def);
			return def;
		}
	}

	/**
	 * These setters change only the in-memory field of this instance; no property is written, and
	 * a later createLuceneProperties call reads the configured keys again.
	 */
	public void setCleanMergeInterval(int val) {
		this.cleanMergeInterval = val;
	}

	public void setFinalMergingInterval(long val) {
		this.finalMergingScheduleInterval = val;
	}

	public void setNonFinalMaxMergeSize(int val) {
		this.nonFinalMaxMergeSize = val;
	}

	public void setFinalMergeNoLogging(boolean finalMergeNoLogging) {
		this.finalMergeNoLogging = finalMergeNoLogging;
	}

	/**
	 * Writes the field read from cleaningInterval, the same one getCleanIndexInterval returns.
	 */
	public void setCleanIndexInterval(int val) {
		this.cleaningInterval = val;
	}

	public void setUseLuceneUseCompoundFile(boolean value) {
		this.luceneUsesCompoundFile = value;
	}

	public void setKeepBlacklists(boolean keepBlacklists) {
		this.keepBlacklists = keepBlacklists;
	}

	public void setStrictIndexTypeCheck(boolean strictIndexType) {
		this.strictIndexTypeCheck = strictIndexType;

	}

}
