package com.minetra.xquery.fts.search;

/**
 * Base type of terms in a query or query fragment.
 */
public class TermBase {

}
