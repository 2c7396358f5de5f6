/*
 * Maps an analyzer name, query string and option map to the token list produced for them. A
 * ConcurrentHashMap backs the map, so lookups and stores may run from several threads.
 */
package com.minetra.xquery.context;

import com.minetra.core.index.TermWithPosition;
import com.minetra.index.interfaces.MinetraXqftOptionsAnalyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A simple thread-safe memory cache of tokenized terms. The key of the cache consists of the
 * query-string, analyzer and options.
 */
public class FunctionCallCache {
	private final Map<CacheKey, List<TermWithPosition>> cache;

	public FunctionCallCache() {
		cache = new ConcurrentHashMap<CacheKey, List<TermWithPosition>>();
	}

	public List<TermWithPosition> lookup(String analyzer, String query,
			Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> options) {
		// A new key is built for each call, so a hit depends on CacheKey equality: the options
		// maps must compare equal by content. A miss returns null.
		CacheKey key = new CacheKey(analyzer, query, options);
		return cache.get(key);
	}
	
	public void store(String analyzer, String query, Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> options,
			List<TermWithPosition> tokens) {
		CacheKey key = new CacheKey(analyzer, query, options);
		// The token list is copied on store, so later changes to the caller's list do not alter
		// the cached entry; lookup, however, returns the stored list itself.
		cache.put(key, new ArrayList<TermWithPosition>(tokens));
	}

	private static final class CacheKey {
		private final String analyzer;
		private final String queryString;
		private final Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> options;
		
		public CacheKey(String analyzer, String query, Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> options) {
			this.analyzer = analyzer;
			this.queryString = query;
			this.options = options;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof CacheKey))
				return false;
			CacheKey other = (CacheKey) obj;
			if (queryString == null ? other.queryString != null : !queryString.equals(other.queryString))
				return false;
			if (analyzer == null ? other.analyzer != null : !analyzer.equals(other.analyzer))
				return false;
			if (options == null ? other.options != null : !options.equals(other.options))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			// Starts from 527 (17 times 31) and folds in each field by multiplying by 31. A null
			// field adds zero, which matches the null handling in equals.
			int result = 527 + (analyzer != null ? analyzer.hashCode(): 0);

			result = 31 *result + (queryString != null ? queryString.hashCode(): 0);

			result = 31 *result + (options != null ? options.hashCode(): 0);

			return result;
		}
	}
}
