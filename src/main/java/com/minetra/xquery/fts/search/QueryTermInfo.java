package com.minetra.xquery.fts.search;

/**
 * Token and query type of a term of a full text query.
 */
public interface QueryTermInfo {

    /**
     * Get the query type of this term
     *
     * @return QueryType
     */
    QueryType getQueryType();

    /**
     * Get the token of this term
     *
     * @return String
     */
    String getToken();

}
