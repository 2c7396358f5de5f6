/*
 * Pairs a query with its required and prohibited flags for use inside BooleanQuery.
 */
package com.minetra.xquery.fts.search;

import java.io.Serializable;

public class BooleanClause implements Serializable {

    private static final long serialVersionUID = -3757730776816174109L;

    private final Query query;

    /**
     * Unlike prohibited this flag is not final, so setRequired can change it after construction.
     */
    private boolean required;

    private final boolean prohibited;

    /**
     * Creates a BooleanClause
     * 
     * @param query
     *            the query for the clause
     * @param required
     *            true if this clause must match documents
     * @param prohibited
     *            true if this clause must not match documents
     */
    public BooleanClause(Query query, boolean required, boolean prohibited) {
        // Both flags may be true here; only BooleanQuery's three-argument addClause rejects that
        // combination.
        this.query = query;
        this.required = required;
        this.prohibited = prohibited;
    }

    /**
     * @return the query for this clause
     */
    public Query getQuery() {
        return query;
    }

    /**
     * @return true if the clause must match documents
     */
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * @return true if the clause must not match documents
     */
    public boolean isProhibited() {
        return prohibited;
    }

    @Override
    public String toString() {
        return "(" + query.toString() + ", required=" + required + ", prohibited=" + prohibited + ")";
    }

}
