/*
 * Loads Lucene indexing, merging and query tuning values from ConfigProperties when an instance is
 * made through create(), looking up each key with the "xdb.lucene." prefix. Every setting follows
 * one pattern: a default constant, a key suffix and an instance field. The constructor replaces
 * each field with the configured value when the property is present and not blank, and otherwise
 * keeps the default. Numeric values that fail to parse are logged and replaced by the default
 * instead of failing construction. Values are held per instance, and the few setters change only
 * that instance.
 */
package com.minetra.xDB_10_5_11;

import org.slf4j.Logger;

import com.minetra.core.Loggers;

final public class LuceneSettings {
    /**
     * Used by the parse helpers to report a value that could not be parsed, together with the full
     * key and the default used instead.
     */
    private static final Logger LOGGER = Loggers.getIndexingLogger();
    /**
     * Prepended to each key suffix below, so cleaningIntervalKey is looked up as
     * xdb.lucene.cleaningInterval.
     */
    private static final String propertyPrefix = "xdb.lucene.";

    private static final int defaultCleaningInterval = 120;
    private static final String cleaningIntervalKey = "cleaningInterval";
    /**
     * Each setting below uses the same three members: the default, the key suffix added to the
     * prefix, and the field that the constructor overwrites from configuration.
     */
    private int cleaningInterval = defaultCleaningInterval;

    private static final int defaultCleanMergeInterval = 300;
    private static final String cleanMergeIntervalKey = "cleanMergeInterval";
    private int cleanMergeInterval = defaultCleanMergeInterval;

    /**
     * Written as 4 * 60 * 60, which evaluates to 14400. This is the only setting read with
     * getLong, so it accepts values beyond the int range.
     */
    private static final long defaultFinalMergingInterval = 4 * 60 * 60;
    private static final String finalMergingIntervalKey = "finalMergingInterval";
    private long finalMergingInterval = defaultFinalMergingInterval;

    /**
     * Public so that callers can compare the configured blackout with the default. The blackout is
     * read with getString, so its content is not checked here.
     */
    public static final String noBlackout = "0";
    private static final String finalMergingBlackoutKey = "finalMergingBlackout";
    private String finalMergingBlackout = noBlackout;

    /**
     * 300000000 is under the int limit of 2147483647. A configured value above that limit fails to
     * parse and reverts to this default.
     */
    private static final int defaultNonFinalMaxMergeSize = 300000000;
    private static final String nonFinalMaxMergeSizeKey = "nonFinalMaxMergeSize";
    private int nonFinalMaxMergeSize = defaultNonFinalMaxMergeSize;

    private static final int defaultIndexReaderCacheSize = 2000;
    private static final String indexReaderCacheSizeKey = "indexReaderCacheSize";
    private int indexReaderCacheSize = defaultIndexReaderCacheSize;

    private static final int defaultMaxBooleanClause = 65536;
    private static final String maxBooleanClauseKey = "maxBooleanClause";
    private int maxBooleanClause = defaultMaxBooleanClause;

    private static final int defaultFinalIndexSize = 1;
    /**
     * Unlike the other keys, this one contains a dot, giving the full key
     * xdb.lucene.finalindex.size.
     */
    private static final String finalIndexSizeKey = "finalindex.size";
    private int finalIndexSize = defaultFinalIndexSize;

    private static final int defaultRamBufferSizeMB = 3;
    private static final String ramBufferSizeMBKey = "ramBufferSizeMB";
    private int ramBufferSizeMB = defaultRamBufferSizeMB;

    private static final int defaultMergeFactor = 10;
    private static final String mergeFactorKey = "mergeFactor";
    private int mergeFactor = defaultMergeFactor;

    private static final boolean defaultParallelExecutionFinalMergeCrossNodes = true;
    private static final String parallelExecutionFinalMergeCrossNodesKey = "parallelExecutionFinalMergeCrossNodes";
    private boolean parallelExecutionFinalMergeCrossNodes = defaultParallelExecutionFinalMergeCrossNodes;

    private static final boolean defaultSearchValueForFtcontains = false;
    private static final String searchValueForFtcontainsKey = "searchValueForFtcontains";
    private boolean searchValueForFtcontains = defaultSearchValueForFtcontains;

    private static final int defaultQueryResultsWindowSize = 12000;
    private static final String queryResultsWindowSizeKey = "queryResultsWindowSize";
    private int queryResultsWindowSize = defaultQueryResultsWindowSize;

    private static final int defaultMaxMergeDoc = 1000000;
    private static final String maxMergeDocKey = "maxMergeDoc";
    private int maxMergeDoc = defaultMaxMergeDoc;

    /**
     * The only setting read with getFloat, so decimal text such as 0.75 is accepted.
     */
    private static final float defaultRatioOfMaxDoc = 1.0f;
    private static final String ratioOfMaxDocKey = "ratioOfMaxDoc";
    private float ratioOfMaxDoc = defaultRatioOfMaxDoc;

    private static final int defaultTermsExpandedNumber = 65536;
	private static final String termsExpandedNumberKey = "termsExpandedNumber";
    private int termsExpandedNumber = defaultTermsExpandedNumber;

    protected static final boolean defaultPrefixQueryCutoff = true;
    /**
     * Package-private, unlike the other keys, so classes in this package can refer to it. The
     * field and the constructor use the literal true, which equals defaultPrefixQueryCutoff.
     */
    final static String prefixQueryCutoffKey = "prefixQueryCutoff";
    private boolean prefixQueryCutoff = true;

    private static final int defaultFuzzyQueryPrefixLength = 0;
    private static final String fuzzyQueryPrefixLengthKey = "fuzzyQueryPrefixLength";
    private int fuzzyQueryPrefixLength = defaultFuzzyQueryPrefixLength;

    /**
     * Defaults to Integer.MAX_VALUE, the largest int. Any configured value beyond it fails to
     * parse and returns to this default.
     */
    private static final int defaultFuzzyTermsExpandedNumber = Integer.MAX_VALUE;
	private static final String fuzzyTermsExpandedNumberKey = "fuzzyTermsExpandedNumber";
    private int fuzzyTermsExpandedNumber = defaultFuzzyTermsExpandedNumber;

    private static final boolean defaultUseCompoundFile = false;
    private static final String useCompoundFileKey = "useCompoundFile";
    private boolean useCompoundFile = defaultUseCompoundFile;

    /**
     * A null default makes the constructor fall back to the JVM's java.io.tmpdir property.
     */
    private static final String defaultTempPath = null;
    private static final String tempPathKey = "temp.path";

    private String tempPath = defaultTempPath;

    private static final boolean defaultFacetPathPatternMatch = false;
    private static final String facetPathPatternMatchKey = "facetPathPatternMatch";
    private boolean facetPathPatternMatch = defaultFacetPathPatternMatch;

    private static final boolean defaultBlacklistsKeep = false;
    private static final String blacklistsKeepKey = "blacklistsKeep";
    private boolean blacklistsKeep = defaultBlacklistsKeep;

    private static final int defaultCleaningBlacklistInterval = 300;
    private static final String cleaningBlacklistIntervalKey = "cleaningBlacklistInterval";
    private int cleaningBlacklistInterval = defaultCleaningBlacklistInterval;

    private static final int defaultMaxSegmentsForOptimization = 5;
    private static final String maxSegmentsForOptimizationKey = "maxSegmentsForOptimization";
    private int maxSegmentsForOptimization = defaultMaxSegmentsForOptimization;

    private static final boolean defaultIgnoreValueComparisonScore = true;
    private static final String ignoreValueComparisonScoreKey = "ignoreValueComparisonScore";
    private boolean ignoreValueComparisonScore = defaultIgnoreValueComparisonScore;

    private static final int defaultMergingPolicyThreadPoolSize = 8;
    private static final String mergingPolicyThreadPoolSizeKey = "mergingPolicyThreadPoolSize";
    private int mergingPolicyThreadPoolSize = defaultMergingPolicyThreadPoolSize;

    private static final String refreshBlacklistCacheDuringMergeKey = "refreshBlacklistCacheDuringMerge";
    private static final boolean defaultRefreshBlacklistCacheDuringMerge = false;
    private boolean refreshBlacklistCacheDuringMerge = defaultRefreshBlacklistCacheDuringMerge;

    private static final boolean defaultFinalMergeNoLogging = true;
    private static final String finalMergeNoLoggingKey = "finalMergeNoLogging";
    private boolean finalMergeNoLogging = defaultFinalMergeNoLogging;

    private static final boolean defaultStrictIndexTypeCheck = true;
    private static final String strictIndexTypeCheckKey = "strictIndexTypeCheck";
    private boolean strictIndexTypeCheck = defaultStrictIndexTypeCheck;

    /**
     * Each call builds a new instance and repeats all the lookups. Setter changes made on one
     * instance are not seen by another.
     */
    public static LuceneSettings create() {
        return new LuceneSettings();
    }

    /**
     * Private, so instances come only from create(). Each line reads one key and falls back to
     * that setting's default.
     */
    private LuceneSettings() {
        finalMergingBlackout = getString(finalMergingBlackoutKey, noBlackout);
        nonFinalMaxMergeSize = getInt(nonFinalMaxMergeSizeKey, defaultNonFinalMaxMergeSize);
        // Numbers are not range-checked: a configured 0 or a negative interval is stored as given.
        cleanMergeInterval = getInt(cleanMergeIntervalKey, defaultCleanMergeInterval);
        finalMergingInterval = getLong(finalMergingIntervalKey, defaultFinalMergingInterval);
        cleaningInterval = getInt(cleaningIntervalKey, defaultCleaningInterval);
        indexReaderCacheSize = getInt(indexReaderCacheSizeKey, defaultIndexReaderCacheSize);
        maxBooleanClause = getInt(maxBooleanClauseKey, defaultMaxBooleanClause);
        finalIndexSize = getInt(finalIndexSizeKey, defaultFinalIndexSize);
        ramBufferSizeMB = getInt(ramBufferSizeMBKey, defaultRamBufferSizeMB);
        // Each unparseable value logs its own error line, so a configuration with several bad
        // numbers logs several lines during a single create().
        mergeFactor = getInt(mergeFactorKey, defaultMergeFactor);
        maxMergeDoc = getInt(maxMergeDocKey, defaultMaxMergeDoc);
        ratioOfMaxDoc = getFloat(ratioOfMaxDocKey, defaultRatioOfMaxDoc);
        queryResultsWindowSize = getInt(queryResultsWindowSizeKey, defaultQueryResultsWindowSize);
		termsExpandedNumber = getInt(termsExpandedNumberKey, defaultTermsExpandedNumber);
		prefixQueryCutoff = getBoolean(prefixQueryCutoffKey, true);
		useCompoundFile = getBoolean(useCompoundFileKey, defaultUseCompoundFile);
        // getString also turns a whitespace-only value into the null default, so both absent and
        // blank settings end up in the JVM temp directory.
        tempPath = getString(tempPathKey, defaultTempPath);
        if (tempPath == null) {
            // uses system provided temp file directory
            tempPath = System.getProperty("java.io.tmpdir");
        }
        facetPathPatternMatch = getBoolean(facetPathPatternMatchKey, defaultFacetPathPatternMatch);
        blacklistsKeep = getBoolean(blacklistsKeepKey, defaultBlacklistsKeep);
        cleaningBlacklistInterval = getInt(cleaningBlacklistIntervalKey, defaultCleaningBlacklistInterval);
        parallelExecutionFinalMergeCrossNodes = getBoolean(parallelExecutionFinalMergeCrossNodesKey, defaultParallelExecutionFinalMergeCrossNodes);
        searchValueForFtcontains = getBoolean(searchValueForFtcontainsKey, defaultSearchValueForFtcontains);
        maxSegmentsForOptimization = getInt(maxSegmentsForOptimizationKey, defaultMaxSegmentsForOptimization);
        ignoreValueComparisonScore = getBoolean(ignoreValueComparisonScoreKey, defaultIgnoreValueComparisonScore);
        mergingPolicyThreadPoolSize = getInt(mergingPolicyThreadPoolSizeKey, defaultMergingPolicyThreadPoolSize);
        refreshBlacklistCacheDuringMerge = getBoolean(refreshBlacklistCacheDuringMergeKey, defaultRefreshBlacklistCacheDuringMerge);
        finalMergeNoLogging = getBoolean(finalMergeNoLoggingKey, defaultFinalMergeNoLogging);
        strictIndexTypeCheck = getBoolean(strictIndexTypeCheckKey, defaultStrictIndexTypeCheck);
        fuzzyQueryPrefixLength = getInt(fuzzyQueryPrefixLengthKey, defaultFuzzyQueryPrefixLength);
		fuzzyTermsExpandedNumber = getInt(fuzzyTermsExpandedNumberKey, defaultFuzzyTermsExpandedNumber);

    }

    public int getFinalIndexSize() {
        return finalIndexSize;
    }

    public int getRamBufferSizeMB() {
        return ramBufferSizeMB;
    }

    public int getMergeFactor() {
        return mergeFactor;
    }

    public int getMaxMergeDoc() {
        return maxMergeDoc;
    }

    public boolean isUseCompoundFile() {
        return useCompoundFile;
    }

    /**
     * Returns the configured path or, when none was configured, the java.io.tmpdir value read at
     * construction.
     */
    public String getTempPath() {
        return tempPath;
    }

    public int getCleanMergeInterval() {
        return cleanMergeInterval;
    }

    public long getFinalMergingInterval() {
        return finalMergingInterval;
    }

    public int getQueryResultsWindowSize() {
        return queryResultsWindowSize;
    }

    public float getRatioOfMaxDoc() {
        return ratioOfMaxDoc;
    }

    public int getTermsExpandedNumber() {
        return termsExpandedNumber;
    }

    public boolean isPrefixQueryCutoff() {
        return prefixQueryCutoff;
    }
    /**
     * Changes only this instance; the configured property is not rewritten.
     */
    public void setPrefixQueryCutoff(boolean value) {
    	prefixQueryCutoff = value;
    }

    public int getIndexReaderCacheSize() {
        return indexReaderCacheSize;
    }

    public int getNonFinalMaxMergeSize() {
        return nonFinalMaxMergeSize;
    }

    public boolean isBlacklistsKeep() {
        return blacklistsKeep;
    }

    public int getCleaningBlacklistInterval() {
        return cleaningBlacklistInterval;
    }

    public int getCleaningInterval() {
        return cleaningInterval;
    }

    public String getFinalMergingBlackout() {
        return finalMergingBlackout;
    }

    /**
     * Accepts any string, including null, without checking its form.
     */
    public void setFinalMergingBlackout(String blackout) {
        finalMergingBlackout = blackout;
    }

    public boolean isParallelExecutionFinalMergeCrossNodes() {
        return parallelExecutionFinalMergeCrossNodes;
    }

    public boolean isFacetPathPatternMatch() {
        return facetPathPatternMatch;
    }

    public boolean isSearchValueForFtcontains() {
        return searchValueForFtcontains;
    }

    public int getMaxBooleanClause() {
        return maxBooleanClause;
    }

    public int getMaxSegmentsForOptimization() {
        return maxSegmentsForOptimization;
    }

    public boolean isIgnoreValueComparisonScore() {
        return ignoreValueComparisonScore;
    }

    public int getMergingPolicyThreadPoolSize() {
        return mergingPolicyThreadPoolSize;
    }

    public boolean isRefreshBlacklistCacheDuringMerge() {
        return refreshBlacklistCacheDuringMerge;
    }
    public void setRefreshBlacklistCacheDuringMerge(boolean value) {
        refreshBlacklistCacheDuringMerge = value;
    }

    public boolean isFinalMergeNoLogging() {
        return finalMergeNoLogging;
    }

    public boolean isStrictIndexTypeCheck() {
        return strictIndexTypeCheck;
    }

    public int getFuzzyQueryPrefixLength() {
        return fuzzyQueryPrefixLength;
    }

    public int getFuzzyTermsExpandedNumber() {
    	return fuzzyTermsExpandedNumber;
    }

    /**
     * Returns the trimmed value, so " /data/tmp " is stored as "/data/tmp". An absent or blank
     * value returns def unchanged, which may be null.
     */
    private String getString(String name, String def) {
        String effectiveName = propertyPrefix + name;
        String value = ConfigProperties.getOptional(effectiveName);
        if (value == null || "".equals(value.trim())) {
            return def;
        }
        return value.trim();
    }

    /**
     * Example: xdb.lucene.mergeFactor set to " 20 " yields 20 after trimming. "ten" or
     * "3000000000" throws NumberFormatException, which is logged with the key, and the default 10
     * is returned.
     */
    private int getInt(String name, int def) {
        String effectiveName = propertyPrefix + name;
        String value = ConfigProperties.getOptional(effectiveName);
        try {
            if (value == null || "".equals(value.trim())) {
                return def;
            }

            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e) {
            LOGGER.error("Incorrect value for {}: expected a number, falling back to default value of {}", effectiveName, def);
            return def;
        }
    }

    /**
     * Boolean.parseBoolean does not throw. It returns true only for "true" in any letter case, so
     * "yes" or "1" gives false even when def is true, and nothing is logged.
     */
    private boolean getBoolean(String name, boolean def) {
        String effectiveName = propertyPrefix + name;
        String value = ConfigProperties.getOptional(effectiveName);
        try {
            if (value == null || "".equals(value.trim())) {
                return def;
            }

            return Boolean.parseBoolean(value.trim());
        }
        catch (NumberFormatException e) {
            LOGGER.error("Incorrect value for {}: expected a number, falling back to default value of {}", effectiveName, def);
            return def;
        }
    }

    /**
     * Same handling as getInt but over the long range; a value such as "4h" fails to parse and
     * returns def.
     */
    private long getLong(String name, long def) {
        String effectiveName = propertyPrefix + name;
        String value = ConfigProperties.getOptional(effectiveName);
        try {
            if (value == null || "".equals(value.trim())) {
                return def;
            }

            return Long.parseLong(value.trim());
        }
        catch (NumberFormatException e) {
            LOGGER.error("Incorrect value for {}: expected a number, falling back to default value of {}", effectiveName, def);
            return def;
        }
    }

    /**
     * Float.parseFloat accepts forms such as "0.5", "1e-1" and "NaN", so these pass through
     * without a fallback. Text like "half" is logged and returns def.
     */
    private float getFloat(String name, float def) {
        String effectiveName = propertyPrefix + name;
        String value = ConfigProperties.getOptional(effectiveName);
        try {
            if (value == null || "".equals(value.trim())) {
                return def;
            }

            return Float.parseFloat(value.trim());
        }
        catch (NumberFormatException e) {
            LOGGER.error("Incorrect value for {}: expected a number, falling back to default value of {}", effectiveName, def);
            return def;
        }
    }

    /**
     * Like the setters above, these change values on this instance only, with no range or sign
     * check.
     */
    public void setCleanMergeInterval(int val) {
        cleanMergeInterval = val;
    }

    public void setFinalMergingInterval(long val) {
        finalMergingInterval = val;
    }

    public void setNonFinalMaxMergeSize(int val) {
        nonFinalMaxMergeSize = val;
    }

    public void setFinalMergeNoLogging(boolean finalMergeNoLogging) {
        this.finalMergeNoLogging = finalMergeNoLogging;
    }

    public void setCleaningInterval(int val) {
        cleaningInterval = val;
    }

    public void setUseCompoundFile(boolean value) {
        useCompoundFile = value;
    }

    public void setBlacklistsKeep(boolean keepBlacklists) {
        blacklistsKeep = keepBlacklists;
    }

    public void setStrictIndexTypeCheck(boolean strictIndexType) {
        strictIndexTypeCheck = strictIndexType;
    }

}
