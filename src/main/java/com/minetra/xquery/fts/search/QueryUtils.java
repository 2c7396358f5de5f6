package com.minetra.xquery.fts.search;

/**
 * Utility methods shared by query implementations.
 */
final class QueryUtils {

  private QueryUtils(){}

  /**
   * Strip the <code>\0</code> prefix off <code>term</code> to get the
   * original term value.
   */
  static String stripPrefix(String term){
    if(term.length()>= 1 && term.charAt(0)=='\u0000'){
      return term.substring(1);
    }
    return term;
  }

  static void copySettings(Query newQuery, Query origQuery){
    newQuery.setBoost(origQuery.getBoost());
    newQuery.setSimilarity(origQuery.getSimilarity());
  }
}
