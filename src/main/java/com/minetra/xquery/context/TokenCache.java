/*
 * Caches token lists keyed by analyzer name, query string and match options. Callers look up a key
 * before tokenizing and store the result afterwards; a lookup miss returns null.
 */
package com.minetra.xquery.context;

import com.google.common.collect.Maps;
import com.minetra.core.index.TermWithPosition;
import com.minetra.index.interfaces.MinetraXqftOptionsAnalyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TokenCache {

    private final Map<CacheKey, List<TermWithPosition>> cache;

    public TokenCache() {
        cache = Maps.newHashMap();
    }


    public List<TermWithPosition> lookup(String analyzer, String query, Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> options) {
        CacheKey key = new CacheKey(analyzer, query, options);
        // Returns the stored list itself, so a caller sees the same instance on each hit.
        return cache.get(key);
    }


    public void store(String analyzer, String query, Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> options, List<TermWithPosition> tokens) {
        CacheKey key = new CacheKey(analyzer, query, options);
        // Storing a copy keeps later changes to the caller's list out of the cache; storing again
        // under an equal key replaces the entry.
        cache.put(key, new ArrayList<TermWithPosition>(tokens));
    }

    /**
     * Value key over the three lookup inputs; any of them may be null.
     */
    private final static class CacheKey {
        private final String analyzer;
        private final String queryString;
        private final Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> options;

        public CacheKey(String analyzer, String query, Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> options) {
            this.analyzer = analyzer;
            this.queryString = query;
            this.options = options;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof CacheKey)) {
                return false;
            }
            CacheKey other = (CacheKey) obj;
            // Each field is compared with null-aware equality, so two null query strings match,
            // and options maps match when they hold equal entries.
            if (queryString == null ? other.queryString != null : !queryString.equals(other.queryString)) {
                return false;
            }
            if (analyzer == null ? other.analyzer != null : !analyzer.equals(other.analyzer)) {
                return false;
            }
            if (options == null ? other.options != null : !options.equals(other.options)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Standard 17/31 combination over the same three fields equals uses, with null
            // contributing 0, so equal keys hash alike.
            int result = 17;
            result = 31 * result + (analyzer != null ? analyzer.hashCode() : 0);
            result = 31 * result + (queryString != null ? queryString.hashCode() : 0);
            result = 31 * result + (options != null ? options.hashCode() : 0);
            return result;
        }
    }
}
