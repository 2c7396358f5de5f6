/*
 * Base class that gives every search token a mutable pathInfo slot; this class only stores and
 * returns the value, without reading it.
 */
package com.minetra.xquery.fts.search;

/**
 * Base type of terms in a query or query fragment.
 */
public class SearchToken {

    /**
     * The path (for example a local name) of the full-text lookup that found the token; null
     * until a lookup sets it.
     */
    private String pathInfo;

    public String getPathInfo() {
        return pathInfo;
    }

    public void setPathInfo(String pathInfo) {
        this.pathInfo = pathInfo;
    }
}
