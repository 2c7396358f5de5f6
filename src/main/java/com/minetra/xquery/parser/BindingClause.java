/*
 * Empty marker interface that declares no members to implement.
 */
package com.minetra.xquery.parser;

interface BindingClause {
}
