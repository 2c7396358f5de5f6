/*
 * Loads the Lucene tuning settings once and exposes them through plain getters. The private
 * constructor assigns every field from ConfigProperties, so the defaults passed there are the ones
 * that take effect; the field initializers are always overwritten. Each setting is looked up under
 * the "xdb.lucene." prefix, and a missing or blank value falls back to its default. Numeric values
 * that fail to parse log an error and also fall back. Each create() call builds a new instance
 * that reads the configuration again.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.Loggers;
import com.minetra.xDB_10_5_11.ConfigProperties;

import org.slf4j.Logger;

/**
 * A class providing readable access to the lucene configuration. Caches the configuration at start.
 */
public final class LuceneProperties {

    private static final Logger LOGGER = Loggers.getIndexingLogger();

    private int cleaningInterval = 120; // seconds

    private int cleanMergeInterval = 300; // seconds

    /**
     * That is 14,400 seconds, or four hours.
     */
    private long finalMergingInterval = 60 * 60 * 4; // seconds

    /**
     * Kept as the raw trimmed text, with default "0". It is not parsed here.
     */
    private String finalMergingBlackout = "0";

    /**
     * Compared with the 300 MB in its comment, this is 300,000,000 bytes (decimal), not 300 * 1024
     * * 1024.
     */
    private int nonFinalMaxMergeSize = 300000000; // 300 MB

    private int fieldCacheSize = 1024 * 4;

    /**
     * 65,536 by default. AllLuceneIndexManager applies it as the JVM-wide BooleanQuery clause
     * limit.
     */
    private int maxBooleanClause = 1024 * 64;

    private int finalIndexSize = 1;

    private int ramBufferSizeMB = 3;

    private int mergeFactor = 10;
    
    private boolean parallelExecutionFinalMergeCrossNodes = true;

    private boolean searchValueForFtcontains = false;

    private int queryResultsWindowSize = 12000;

    private int maxMergeDocs = 1000000;

    private float ratioOfMaxDoc = (float) 1;

    private int termsExpandedNumber = Integer.MAX_VALUE;

    private int fuzzyQueryPrefixLength = 0;

    private int fuzzyTermsExpandedNumber = Integer.MAX_VALUE;

    private boolean useCompoundFile = false;

    private static final String DEFAULT_TEMP_PATH = null; // will be set to java.io.tmpdir later if it is null
    
    private String tempPath = DEFAULT_TEMP_PATH;

    private boolean facetPathPatternMatch = false;
    
    private boolean blacklistsKeep = false;
    
    private int cleaningBlacklistInterval = 5 * 60; // seconds
    
    private int maxSegmentsForOptimization = 5;

    private boolean ignoreValueComparisonScore = true;
    
    /**
     * Used as the core size of the scheduled pool that AllLuceneIndexManager creates.
     */
    private int mergingPolicyThreadPoolSize = 8;
    
    private boolean refreshBlacklistCacheDuringMerge = false;

    private boolean finalMergeNoLogging = true;
    
    private boolean strictIndexTypeCheck = true;

    /**
     * Instances are built only through this factory. Every call re-reads the configuration, so
     * separate instances can differ if the configuration changed in between.
     */
    public static LuceneProperties create() {
        return new LuceneProperties();
    }
    
    private LuceneProperties() {
        finalMergingBlackout = getString("finalMergingBlackout", "0");
        nonFinalMaxMergeSize = getInt("nonFinalMaxMergeSize", 300000000);
        cleanMergeInterval = getInt("cleanMergeInterval", 5 * 60);
        finalMergingInterval = getLong("finalMergingInterval", 60 * 60 * 4);
        cleaningInterval = getInt("cleaningInterval", 120);
        fieldCacheSize = getInt("fieldCacheSize", 1024 * 4);
        maxBooleanClause = getInt("maxBooleanClause", 1024 * 64);
        // Some keys differ from the field names: "finalindex.size" here, "maxMergeDoc" (singular)
        // for maxMergeDocs and "temp.path" for tempPath. For example, the full key for this
        // setting is xdb.lucene.finalindex.size.
        finalIndexSize = getInt("finalindex.size", 1);
        ramBufferSizeMB = getInt("ramBufferSizeMB", 3);
        mergeFactor = getInt("mergeFactor", 10);
        maxMergeDocs = getInt("maxMergeDoc", 1000000);
        ratioOfMaxDoc = getFloat("ratioOfMaxDoc", 1);
        queryResultsWindowSize = getInt("queryResultsWindowSize", 12000);
        termsExpandedNumber = getInt("termsExpandedNumber", Integer.MAX_VALUE);
        useCompoundFile = getBoolean("useCompoundFile", false);
        tempPath = getString("temp.path", DEFAULT_TEMP_PATH);
        // The default for temp.path is null, so an absent or blank setting falls through to the
        // JVM's java.io.tmpdir.
        if (tempPath == null) {
            tempPath = System.getProperty("java.io.tmpdir");
        }
        facetPathPatternMatch = getBoolean("facetPathPatternMatch", false);
        blacklistsKeep = getBoolean("blacklistsKeep", false);
        cleaningBlacklistInterval = getInt("cleaningBlacklistInterval", 5 * 60);
        parallelExecutionFinalMergeCrossNodes = getBoolean("parallelExecutionFinalMergeCrossNodes", true);
        searchValueForFtcontains = getBoolean("searchValueForFtcontains", false);
        maxSegmentsForOptimization = getInt("maxSegmentsForOptimization", 5);
        ignoreValueComparisonScore = getBoolean("ignoreValueComparisonScore", true);
        mergingPolicyThreadPoolSize = getInt("mergingPolicyThreadPoolSize", 8);
        refreshBlacklistCacheDuringMerge = getBoolean("refreshBlacklistCacheDuringMerge", false);
        finalMergeNoLogging = getBoolean("finalMergeNoLogging", true);
        strictIndexTypeCheck = getBoolean("strictIndexTypeCheck", true);

        fuzzyQueryPrefixLength = getInt("fuzzyQueryPrefixLength", 0);
        fuzzyTermsExpandedNumber = getInt("fuzzyTermsExpandedNumber", Integer.MAX_VALUE);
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

    public int getMaxMergeDocs() {
        return maxMergeDocs;
    }

    public boolean isUseCompoundFile() {
        return useCompoundFile;
    }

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

    public int getFieldCacheSize() {
        return fieldCacheSize;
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

    private String getString(String name, String def) {
        String effectiveName = "xdb.lucene." + name; //$NON-NLS-1$
        String value = ConfigProperties.getOptional(effectiveName);
        // Values are trimmed, so "  /tmp/x " yields "/tmp/x". A value made only of spaces counts
        // as unset.
        if (value == null || "".equals(value.trim())) {
            return def;
        } else {
            return value.trim();
        }
    }

    private int getInt(String name, int def) {
        String effectiveName = "xdb.lucene." + name; //$NON-NLS-1$
        String value = ConfigProperties.getOptional(effectiveName);
        try {
            if (value == null || "".equals(value.trim())) {
                return def;
            } else {
                // A value such as "3000000000" overflows an int and throws NumberFormatException.
                // The catch below then logs the error and returns the default.
                return Integer.parseInt(value.trim());
            }
        } catch (NumberFormatException nfe) {
            LOGGER.error("Incorrect value for {}: expected a number, falling back to default value of {}", //$NON-NLS-1$
                         effectiveName, def);
            return def;
        }
    }

    private boolean getBoolean(String name, boolean def) {
        String effectiveName = "xdb.lucene." + name; //$NON-NLS-1$
        String value = ConfigProperties.getOptional(effectiveName);
        try {
            if (value == null || "".equals(value.trim())) {
                return def;
            } else {
                // Boolean.parseBoolean returns true only for "true" in any letter case. Any other
                // non-blank value, such as "yes" or "1", yields false, not the default.
                return Boolean.parseBoolean(value.trim());
            }
        } catch (NumberFormatException nfe) {
            LOGGER.error("Incorrect value for {}: expected a number, falling back to default value of {}", //$NON-NLS-1$
                         effectiveName, def);
            return def;
        }
    }

    private long getLong(String name, long def) {
        String effectiveName = "xdb.lucene." + name; //$NON-NLS-1$
        String value = ConfigProperties.getOptional(effectiveName);
        try {
            if (value == null || "".equals(value.trim())) {
                return def;
            } else {
                // Parsed as a long, so finalMergingInterval accepts values beyond the int range,
                // for example "5000000000".
                return Long.parseLong(value.trim());
            }
        } catch (NumberFormatException nfe) {
            LOGGER.error("Incorrect value for {}: expected a number, falling back to default value of {}", //$NON-NLS-1$
                         effectiveName, def);
            return def;
        }
    }

    private float getFloat(String name, float def) {
        String effectiveName = "xdb.lucene." + name; //$NON-NLS-1$
        String value = ConfigProperties.getOptional(effectiveName);
        try {
            if (value == null || "".equals(value.trim())) {
                return def;
            } else {
                // Accepts Java float syntax, for example "0.5" or "1e-1". Anything else logs an
                // error and returns the default.
                return Float.parseFloat(value.trim());
            }
        } catch (NumberFormatException nfe) {
            LOGGER.error("Incorrect value for {}: expected a number, falling back to default value of {}", //$NON-NLS-1$
                         effectiveName, def);
            return def;
        }
    }

}
