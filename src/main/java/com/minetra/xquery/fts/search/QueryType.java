/*
 * Kinds of full-text query that getType implementations report.
 */
package com.minetra.xquery.fts.search;

public enum QueryType {
	TERM, PREFIX, WILDCARD, PHRASE, FUZZY, BOOLEAN, MILD_NOT, POSITIONAL_FILTER, TIMES_FILTER, AMBIGUOUS
}
