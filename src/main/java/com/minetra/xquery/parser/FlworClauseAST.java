/*
 * Marker interface with no members, implemented by FLWOR clause nodes such as ForClauseAST.
 */
package com.minetra.xquery.parser;

interface FlworClauseAST {
}
