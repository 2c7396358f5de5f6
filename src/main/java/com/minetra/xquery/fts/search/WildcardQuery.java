package com.minetra.xquery.fts.search;

import com.minetra.core.index.FullTextIndex;
import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.TypedRangeIterator;
import com.minetra.util.Pair;

import java.util.List;
import java.util.Set;

/**
 * Query to select sub-terms from a wildcard expression.
 */
public final class WildcardQuery extends MultiTermQuery {
  private static final long serialVersionUID = -7985301940545557984L;
  private final String wildcardTerm;

  public WildcardQuery(final String t) {
    this.wildcardTerm = t;
  }

  @Override
  public PositionalQuery copy() {
    WildcardQuery query = new WildcardQuery('\0' + wildcardTerm);
    QueryUtils.copySettings(query, this);
    return query;
  }

  public PositionalQuery rewrite() {
    final List<String> rotatedTermList = FullTextIndex.rotations(wildcardTerm);

    // Choose best rotation

    String bestTerm = rotatedTermList.get(0);
    int bestEval = scoreTerm(bestTerm);
    for (int i = 1; i < rotatedTermList.size(); i++) {
      final String term = rotatedTermList.get(i);
      final int eval = scoreTerm(term);
      if (eval > bestEval) {
        bestTerm = term;
        bestEval = eval;
      }
    }

    final boolean noCharWildcard = bestTerm
        .indexOf('\ufffe') == -1;
    final boolean noRangeWildcard = bestTerm
        .indexOf('\u0002') == -1;
    final boolean noNoneEmptyStringWildcard = bestTerm
        .indexOf('\u0001') == -1;
    final boolean noOptionalCharWildcard = bestTerm
        .indexOf('\u0004') == -1;

    // Only '*' may be left here; such terms become term or prefix queries.
    if (noCharWildcard && noRangeWildcard && noNoneEmptyStringWildcard
        && noOptionalCharWildcard) {
      final int star = bestTerm.indexOf('\uffff');
      // If no '*', use a TermQuery
      if (star == -1) {
        return new TermQuery(bestTerm);
      }
      final int last = bestTerm.length() - 1;
      // If '*' at end of string, use a PrefixQuery.
      if (star == last) {
        return new PrefixQuery(bestTerm.substring(0, last));
      }
    }

    // Accurate match on middle '*' / ranges / other wildcards
    return new WildcardQuery(bestTerm);
  }

  private int scoreTerm(final String term) {
    int eval = 0;
    for (int i = 0; i < term.length(); i++) {
      final int ch = term.charAt(i);
      if (ch == 0) {
        eval++;
      } else if (ch == '\ufffe'
          || ch == '\uffff') {
        return eval;
      } else {
        eval += 2;
      }
    }
    return eval;
  }

  @Override
  TypedRangeIterator getTermEnum(final IndexFactory index) {
    return new WildcardMatcher(index, wildcardTerm);
  }

  @Override
  public int hashCode() {
    return wildcardTerm.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    final WildcardQuery other = (WildcardQuery) obj;
    return wildcardTerm.equals(other.wildcardTerm);
  }

  @Override
  public QueryType getQueryType() {
    return QueryType.WILDCARD;
  }

  /**
   * Adds the wildcard term itself.
   */
  @Override
  public void addTokens(final FullTextTermCollector terms, final int offset) {
    terms.addToken(wildcardTerm, offset);
  }

  @Override
  public void collectTokens(final Set<String> terms) {
    terms.add(wildcardTerm);
  }

  @Override
  public String toString() {
    final Pair<String, Boolean> pair = com.minetra.lucene.xqft.WildcardSyntax.toDisplayForm(wildcardTerm);
    return "(WildcardQuery: \"" + pair.first + "\"" + " )";
  }


  public String getToken() {
    return wildcardTerm;
  }

}
