package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.TypedRangeIterator;

import java.util.Set;

/**
 * <p>
 * Implements the prefix query. It matches any word beginning with the given prefix.
 * </p>
 * 
 * @see MultiTermQuery
 */
public final class PrefixQuery extends MultiTermQuery {

  private static final long serialVersionUID = 916595536928684165L;

  private final String prefix;

  /** Constructs a query for terms starting with prefix. */
  public PrefixQuery(String prefix) {
    // A null prefix is stored as the empty string, so hashCode, equals and getToken never see
    // null.
    if (prefix == null)
      prefix = ""; // empty prefix: all terms

    this.prefix = prefix;
  }

  @Override
  public PositionalQuery copy() {
    // The copy is built from '\0' plus the prefix, not from the prefix unchanged.
    PrefixQuery query = new PrefixQuery('\0' + prefix);
    QueryUtils.copySettings(query, this);
    return query;
  }

  @Override
  TypedRangeIterator getTermEnum(IndexFactory index) {
    return index.getKeyIteratorStartingWith(prefix);
  }

  @Override
  public int hashCode() {
    return prefix.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Unlike TermQuery, equality does not compare the score flag or the similarity, and the class
    // must match exactly.
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PrefixQuery other = (PrefixQuery) obj;
    return prefix.equals(other.prefix);
  }

  /**
   * Shared by addTokens, collectTokens and getToken, so all three report the same token string.
   */
  private String getPrefixToken() {
    return prefix + '\uffff';
  }

  @Override
  public QueryType getQueryType() {
    return QueryType.PREFIX;
  }

  @Override
  public void addTokens(FullTextTermCollector terms, int offset) {
    terms.addToken(getPrefixToken(), offset);
  }

  @Override
  public void collectTokens(Set<String> terms) {
    terms.add(getPrefixToken());
  }

  public String toString() {
    return "(PrefixQuery:" + QueryUtils.stripPrefix(prefix) + ")";
  }

  /**
   * @return returns the query token
   */
  public String getToken() {
    return getPrefixToken();
  }

  public boolean isCaseSensitive() {
    return true;
  }

  public Query copyAsQuery() {
    return copy();
  }
}
