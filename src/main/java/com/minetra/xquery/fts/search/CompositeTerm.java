/*
 * Groups several search tokens into one token whose equality depends on its path info and on its
 * terms in order. The hash sums the terms' hashes, so the same terms in a different order hash
 * alike yet compare unequal.
 */
package com.minetra.xquery.fts.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A compound token.
 */
public class CompositeTerm
    extends SearchToken
{
  
  private final List<SearchToken> terms = new ArrayList<SearchToken>();

  /**
   * Returns the live list, so changes made through it alter this token's equality and hash.
   */
  public List<SearchToken> getTerms() {
    return terms;
  }

  public void addTerm(SearchToken token) {
    terms.add(token);
  }

  
  @Override
  public int hashCode() {
    int hashCode = 0;
    for (SearchToken term : terms) {
      hashCode += term.hashCode();
    }
    return hashCode;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof CompositeTerm) {
      CompositeTerm phraseTerms = (CompositeTerm) obj;
      String pathInfo = getPathInfo();
      String objPathInfo = phraseTerms.getPathInfo();
      // Both path infos must be null, or both must be equal; only then are the term lists compared
      // pairwise in order.
      if ((pathInfo == null && objPathInfo != null)
          || (pathInfo != null && objPathInfo == null)) {
        return false;
      }
      if (pathInfo == null || pathInfo.equals(objPathInfo)) {
        List<SearchToken> otherTerms = ((CompositeTerm) obj).getTerms();
        if (terms.size() != otherTerms.size()) {
          return false;
        }
        Iterator<SearchToken> iterator = otherTerms.iterator();
        for (SearchToken term : terms) {
          if (!term.equals(iterator.next())) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

}
