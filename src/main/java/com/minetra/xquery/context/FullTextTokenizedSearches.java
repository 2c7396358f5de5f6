/*
 * Caches token lists per analyzer, query string and full-text match options, so the same search
 * text is not analysed twice. Callers look up with getTokens and, on a null result, tokenize and
 * store with addTokens; both build a QueryText key from the same three values.
 */
package com.minetra.xquery.context;

import com.google.common.collect.Maps;
import com.minetra.core.index.TermWithPosition;
import com.minetra.index.interfaces.MinetraXqftOptionsAnalyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class that manages already tokenized Strings in the context of a single XQuery Statement. Whenever a full text search is being done,
 * the query string is passed through the appropriate analyzer depending on language, options etc.
 *
 */
public class FullTextTokenizedSearches
{
  /**
   * Keys compare by value, so a new QueryText with equal fields finds an earlier entry.
   */
  private final Map<QueryText, List<TermWithPosition>> tokenized = Maps.newHashMap();

  public FullTextTokenizedSearches()
  {
  }

  /**
   * Returns null when this combination has not been added; the returned list is the cached one
   * itself.
   */
  public List<TermWithPosition> getTokens(String analyzer, String query, Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> options)
  {
    QueryText qa = new QueryText(analyzer, query, options);
    return tokenized.get(qa);
  }

  public void addTokens(String analyzer, String query, Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> options, List<TermWithPosition> tokens)
  {
    QueryText qa = new QueryText(analyzer, query, options);
    // Stores a copy, so later changes to the caller's list do not reach the cache.
    tokenized.put(qa, new ArrayList<TermWithPosition>(tokens));
  }

  /**
   * Hash key made of the three lookup values; any of them may be null.
   */
  private final static class QueryText
  {
    private final String analyzer;

    private final String queryString;

    private final Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> xqftOptions;

    public QueryText(String analyzer, String query, Map<MinetraXqftOptionsAnalyzer.XqftMatchOptions, ?> xqftOptions)
    {
      this.analyzer = analyzer;
      this.queryString = query;
      this.xqftOptions = xqftOptions;
    }

    /**
     * Each field must be null in both keys or equal; the options map is compared with Map.equals,
     * that is by its entries.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (!(obj instanceof QueryText))
      {
        return false;
      }
      QueryText qt = (QueryText) obj;
      if (queryString == null ? qt.queryString != null : !queryString.equals(qt.queryString))
      {
        return false;
      }
      if (analyzer == null ? qt.analyzer != null : !analyzer.equals(qt.analyzer))
      {
        return false;
      }
      if (xqftOptions == null ? qt.xqftOptions != null : !xqftOptions.equals(qt.xqftOptions))
      {
        return false;
      }
      return true;
    }

    /**
     * Combines the same three fields as equals, with 0 for null, so equal keys hash alike.
     */
    @Override
    public int hashCode()
    {
      int result = 17;
      result = 31 * result + (analyzer != null ? analyzer.hashCode() : 0);
      result = 31 * result + (queryString != null ? queryString.hashCode() : 0);
      result = 31 * result + (xqftOptions != null ? xqftOptions.hashCode() : 0);
      return result;
    }

  }
}
