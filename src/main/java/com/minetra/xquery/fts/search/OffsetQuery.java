/*
 * Wraps a query term and adds an offset; type and token calls go straight to the wrapped term, and
 * toString appends the offset to the wrapped term's text.
 */
package com.minetra.xquery.fts.search;

/**
 * An <code>OffsetQuery</code> wraps a search token and associates an offset
 * with it.
 */
public class OffsetQuery
    implements QueryTermInfo
{
  private final QueryTermInfo innerQuery;
  private final int offset;

  OffsetQuery(QueryTermInfo query, int offset) {
    this.innerQuery = query;
    this.offset = offset;
  }

  @Override
  public QueryType getQueryType() {
    return innerQuery.getQueryType();
  }
  @Override
  public String getToken() {
    return innerQuery.getToken();
  }
  public int getOffset() {
    return offset;
  }
  public QueryTermInfo getInnerQuery() {
    return innerQuery;
  }

  @Override
  public String toString() {
    return innerQuery + ", offset=" + offset;
  }
}
