package com.minetra.util.interfaces;

import org.apache.lucene.analysis.Analyzer;

/**
 * Full text helpers: the terms of a text that match a full text query, query validation and term
 * patterns.
 */
public interface MinetraFtsUtilIf {

    /**
     * A compiled term pattern.
     */
    public interface Pattern {

        /**
         * Whether a term matches the pattern.
         */
        public boolean match(String term);
    }

    /**
     * Splits text into the terms that match queryString and the text between them and passes them
     * to handler. A null analyzer means the standard analyzer.
     */
    public void getTextAndTerms(String text, String queryString, Analyzer analyzer, MinetraFtsTextHandlerIf handler);

    /**
     * As {@link #getTextAndTerms(String, String, Analyzer, MinetraFtsTextHandlerIf)}, with wildcards
     * analyzed when analyzeWildcards is set.
     */
    public void getTextAndTerms(String text, String queryString, Analyzer analyzer, MinetraFtsTextHandlerIf handler,
            boolean analyzeWildcards);

    /**
     * Parses and validates a full text query; an invalid query throws.
     */
    public void validateQuery(String queryString, Analyzer analyzer, boolean analyzeWildcards);

    /**
     * Compiles a term pattern.
     */
    public Pattern compilePattern(String pattern);
}
