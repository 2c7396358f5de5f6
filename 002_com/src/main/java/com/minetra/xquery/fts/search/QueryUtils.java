package com.minetra.xquery.fts.search;

final class QueryUtils {
    private QueryUtils() {
    }

    /**
     * A leading NUL char is dropped for display. The length check keeps charAt from throwing, so
     * an empty term comes back unchanged.
     */
    static String getPrintableTerm(String term) {
        if (term.length() >= 1 && term.charAt(0) == 0) {
            return term.substring(1);
        }
        return term;
    }

    /**
     * Copies score-related settings from the original query to a query created from it.
     *
     * @param newQuery - newly created query
     * @param origQuery - orig query
     */
    static void setQueryValues(Query newQuery, Query origQuery) {
        // set needs score if needs
        newQuery.setNeedScore(origQuery.hasScore());
        newQuery.setSimilarity(origQuery.getSimilarity());
    }
}
