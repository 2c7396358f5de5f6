/*
 * Common root of the full-text queries: it holds the state every query shares (boost, score flag,
 * similarity) and declares the operations each query implements. Composite subclasses override
 * setCalculateScore and setSimilarity to push the values down to their children.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.ScoredValueIterator;
import com.minetra.core.index.SimilarityScorer;
import com.minetra.core.index.fts.FtsIndexAccess;

import java.io.Serializable;
import java.util.Set;

import org.apache.lucene.search.similarities.Similarity;

public abstract class Query implements FtsIndexAccess, Serializable {

  /**
   * Defaults to 1.0; nothing in this class reads it apart from getBoost.
   */
  private float boost = 1.0f;

  /**
   * False until setCalculateScore is called.
   */
  private boolean calculateScore;

  /**
   * Each query starts with its own MinetraDefaultSimilarity instance.
   */
  private Similarity similarity = new MinetraDefaultSimilarity();

  abstract public Query copyAsQuery();

  abstract public ScoredValueIterator indexEntryFor(IndexFactory index);

  abstract SimilarityScorer createWeight(IndexFactory index);

  abstract public void collectTerms(IndexFactory index, Set<String> terms);

  abstract public void collectTokens(Set<String> terms);

  abstract public void addTokens(FullTextTermCollector tokens, int offset);

  abstract public boolean requiresSeveralTerms();

  abstract public QueryType getQueryType();

  /**
   * Does nothing by default; subclasses may override it.
   */
  public void validate() {
  }

  public void setBoost(float boost) {
    this.boost = boost;
  }

  public float getBoost() {
    return boost;
  }

  public void setCalculateScore(boolean calculate) {
    this.calculateScore = calculate;
  }

  public final boolean isCalculateScore() {
    return calculateScore;
  }

  public Similarity getSimilarity() {
    return similarity;
  }

  public void setSimilarity(Similarity similarity) {
    this.similarity = similarity;
  }

  public String describe() {
    return toString();
  }

  /**
   * True, as the term and prefix queries answer; queries built from them answer the same.
   */
  public boolean isCaseSensitive() {
    return true;
  }
}
