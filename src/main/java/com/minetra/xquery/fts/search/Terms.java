/*
 * Empty base type, so SingleTermWithPosition can be handled as Terms.
 */
package com.minetra.xquery.fts.search;

public class Terms {

}
