/*
 * Represents a phrase as an ordered list of positional sub-queries, each paired with an offset
 * inside the phrase, plus a slop value. Sub-queries are added with add(), which hands each one
 * this query's current score flag and similarity; later calls to setSimilarity and
 * setCalculateScore are forwarded to every sub-query as well. At evaluation, createWeight and
 * createIterator open one cursor per sub-query and pass them, with their offsets, to a phrase
 * scorer: exact when slop is 0, sloppy otherwise. An empty phrase yields null, and a single-term
 * phrase delegates to its only sub-query.
 */
package com.minetra.xquery.fts.search;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.minetra.core.index.IndexCursor;
import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.ScoredValueIterator;
import com.minetra.core.index.SimilarityScorer;
import com.minetra.error.xquery.MinetraXQueryUnsupportedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.similarities.Similarity;

public final class PhraseQuery extends PositionalQuery {

  private static final long serialVersionUID = 6563710696152419918L;

  /**
   * Keeps insertion order, which is the order in which cursors and offsets are handed to the
   * scorers.
   */
  private final List<PositionalQueryWithOffset> terms = new ArrayList<PositionalQueryWithOffset>();

  /**
   * Zero, the default, selects the exact phrase scorer; any positive value selects the sloppy one.
   */
  private int slop;

  public void setSlop(int s) {
    assert s >= 0;
    slop = s;
  }

  /**
   * Settings are copied now because the sub-query is not otherwise updated until the next setter
   * call on this phrase.
   */
  public void add(PositionalQuery q, int offset) {
    q.setCalculateScore(isCalculateScore());
    q.setSimilarity(getSimilarity());
    terms.add(new PositionalQueryWithOffset(q, offset));
  }

  public PositionalQuery copy() {
    // Settings are copied before the terms are added so that add() passes the copied score flag
    // and similarity to each copied sub-query; the slop is set last.
    PhraseQuery query = new PhraseQuery();
    QueryUtils.copySettings(query, this);
    for (PositionalQueryWithOffset q : terms) {
      query.add(q.query.copy(), q.offset);
    }
    query.setSlop(slop);
    return query;
  }

  public void setSimilarity(Similarity similarity) {
    super.setSimilarity(similarity);
    for (PositionalQueryWithOffset q : terms) {
      q.query.setSimilarity(similarity);
    }
  }

  @Override
  public SimilarityScorer createWeight(IndexFactory index) {
    // A phrase with no terms cannot match, so no scorer is built.
    if (terms.size() == 0)
      return null;
    else if (terms.size() == 1) // single term: delegate to it
    {
      PositionalQuery term = terms.get(0).query;
      return term.createWeight(index);
    } else {
      IndexCursor[] tps = new IndexCursor[terms.size()];
      int[] offsets = new int[terms.size()];
      int[] queryPositions = new int[terms.size()];
      for (int i = 0; i < terms.size(); i++) {
        PositionalQueryWithOffset term = terms.get(i);
        PositionalQuery q = term.query;
        IndexCursor p = q.createIterator(index);
        // If any one term has no cursor or no entries, the whole phrase cannot match, so null is
        // returned before any scorer is built.
        if (p == null || !p.hasNextValue())
          return null;
        tps[i] = p;
        offsets[i] = term.offset;
        // Every sub-query is given query position 1.
        queryPositions[i] = 1;
      }

      // For example, slop 0 builds a PositionalPhraseScorer, and slop 2 builds a
      // SloppyPhraseScorer that receives the slop.
      if (slop == 0) // optimize exact case
        return new PositionalPhraseScorer(tps, offsets, queryPositions, isCalculateScore(), getSimilarity());
      else
        return new SloppyPhraseScorer(tps, offsets, queryPositions, slop, isCalculateScore(), getSimilarity());
    }
  }

  public void collectTerms(IndexFactory index, Set<String> terms) {
    for (PositionalQueryWithOffset q : this.terms) {
      q.query.collectTerms(index, terms);
    }
  }

  public void collectTokens(Set<String> terms) {
    for (PositionalQueryWithOffset q : this.terms) {
      q.query.collectTokens(terms);
    }
  }

  public void addTokens(FullTextTermCollector tokens, int offset) {
    tokens.startGroup();
    for (PositionalQueryWithOffset q : this.terms) {
      q.query.addTokens(tokens, q.offset);
    }
    tokens.endGroup();
  }

  public void setCalculateScore(boolean needScore) {
    super.setCalculateScore(needScore);
    for (PositionalQueryWithOffset q : terms) {
      q.query.setCalculateScore(needScore);
    }
  }

  public boolean requiresSeveralTerms() {
    return terms.size() > 1;
  }

  /**
   * Index entries for a phrase are the same scorer that createWeight builds.
   */
  @Override
  public ScoredValueIterator indexEntryFor(IndexFactory index) {
    return createWeight(index);
  }

  @Override
  IndexCursor createIterator(IndexFactory index) {
    if (terms.size() == 0)
      return null;
    else if (terms.size() == 1) // single term: delegate to it
    {
      PositionalQuery term = terms.get(0).query;
      return term.createIterator(index);
    } else {
      IndexCursor[] tps = new IndexCursor[terms.size()];
      int[] offsets = new int[terms.size()];
      int[] queryPositions = new int[terms.size()];
      for (int i = 0; i < terms.size(); i++) {
        PositionalQueryWithOffset term = terms.get(i);
        PositionalQuery q = term.query;
        IndexCursor p = q.createIterator(index);
        if (p == null || !p.hasNextValue())
          return null;
        tps[i] = p;
        offsets[i] = term.offset;
        queryPositions[i] = 1;
      }

      // Unlike createWeight, a positive slop here throws MinetraXQueryUnsupportedException instead
      // of building a sloppy scorer.
      if (slop == 0) // optimize exact case
        return new PositionalPhraseScorer(tps, offsets, queryPositions, isCalculateScore(), getSimilarity());
      else
        throw new MinetraXQueryUnsupportedException(null, "sloppy scorer does not contain position info yet");
    }
  }

  @Override
  protected int getTermCount() {
    // Returns the offset of the last added term rather than the size of the list; on an empty
    // phrase the get call throws IndexOutOfBoundsException.
    return terms.get(terms.size() - 1).offset;
  }

  public String toString() {
    return terms.toString();
  }

  @Override
  public QueryType getQueryType() {
    return QueryType.PHRASE;
  }

  /**
   * @return slop value see: {@link #setSlop(int)}
   */
  public int getSlop() {
    return slop;
  }

  /**
   * returns a modifiable list of terms, modifying the returned list does not modify the query
   * 
   * @return List of OffsetQuery with terms in the phrase
   */
  public List<OffsetQuery> getTerms() {
    // Each sub-query is cast to QueryTermInfo, so a term that does not implement it raises
    // ClassCastException. Copying into a new ArrayList means that changes to the result do not
    // reach the terms list.
    List<OffsetQuery> resultTerms = Lists.transform(terms, new Function<PositionalQueryWithOffset, OffsetQuery>() {

      public OffsetQuery apply(PositionalQueryWithOffset pterm) {
        return new OffsetQuery((QueryTermInfo) pterm.query, pterm.getOffset());
      }
    });

    return new ArrayList<OffsetQuery>(resultTerms);
  }

  /**
   * Returns the live internal list, so changes made through it alter this phrase directly.
   */
  public List<PositionalQueryWithOffset> getTermQueries() {
    return terms;
  }

  /**
   * An immutable pairing of a sub-query and its offset; only the enclosing class can create one.
   */
  public static final class PositionalQueryWithOffset implements Serializable {
    private static final long serialVersionUID = 2043685946953603165L;

    private final PositionalQuery query;

    private final int offset;

    private PositionalQueryWithOffset(PositionalQuery query, int offset) {
      this.query = query;
      this.offset = offset;
    }

    public String toString() {
      return query + " - offset " + offset;
    }

    public QueryTermInfo getQuery() {
      return (QueryTermInfo) query;
    }

    public int getOffset() {
      return offset;
    }
  }

  public Query copyAsQuery() {
    return copy();
  }
}
