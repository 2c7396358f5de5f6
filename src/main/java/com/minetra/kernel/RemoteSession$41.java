/*
 * Packages a full-text search over a concurrent index. The constructor captures the root page, key
 * type list, query, fixed keys, ftiIndex, filter predicate, number of indexed values, lockData and
 * date range. execute calls fullTextSearch, which forwards all nine in that same order to
 * requestConcurrentIndexFullTextSearch and returns the ScoredValueIterator.
 */
package com.minetra.kernel;

import com.google.common.base.Predicate;
import com.minetra.core.index.ScoredValueIterator;
import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.util.ComparableRange;

import java.io.IOException;
import java.util.List;

class RemoteSession$41
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long rootpage;
  /**
   * keyTypeList and fixedKeys are raw Lists kept by reference. Their element types are not checked
   * here, and later changes to them show up in the request.
   */
  private final List keyTypeList;
  private final FtsIndexAccess query;
  private final List fixedKeys;
  private final int ftiIndex;
  /**
   * filter is a raw Guava Predicate, stored as given and only handed on to the session.
   */
  private final Predicate filter;
  private final long numberOfIndexedValues;
  private final boolean lockData;
  private final ComparableRange dateRange;
  
  RemoteSession$41(RemoteSession session, long rootpage, List keyTypeList, FtsIndexAccess query, List fixedKeys, int ftiIndex, Predicate filter, long numberOfIndexedValues, boolean lockData, ComparableRange dateRange)
  {
    session.super();
    this.session = session;
    this.rootpage = rootpage;
    this.keyTypeList = keyTypeList;
    this.query = query;
    this.fixedKeys = fixedKeys;
    this.ftiIndex = ftiIndex;
    this.filter = filter;
    this.numberOfIndexedValues = numberOfIndexedValues;
    this.lockData = lockData;
    this.dateRange = dateRange;
  }
  
  ScoredValueIterator fullTextSearch()
    throws IOException
  {
    // Constructor order and forwarding order match exactly. Several arguments share a type (two
    // Lists, two longs), so a swap here would still compile.
    return this.session.requestConcurrentIndexFullTextSearch(this.rootpage, this.keyTypeList, this.query, this.fixedKeys, this.ftiIndex, this.filter, this.numberOfIndexedValues, this.lockData, this.dateRange);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return fullTextSearch();
  }
}
