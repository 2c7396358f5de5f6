/*
 * Common base of the full-text selection nodes. evaluate is the public entry point and hands its
 * arguments straight to buildQuery. Each subclass implements buildQuery, usually by building its
 * children first, and reports through the three predicates what enclosing selections check.
 */
package com.minetra.xquery.fts.xqft;

import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xquery.PlanVisitable;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.search.Query;

import org.apache.lucene.analysis.Analyzer;

public abstract class Selection implements PlanVisitable {

    public Query evaluate(QueryContext2 context, Analyzer analyzer, MinetraThesaurusHandlerIf thesaurusHandler, XqftOptions options, boolean ignoreEmptyClauses) {
        return buildQuery(context, analyzer, thesaurusHandler, options, ignoreEmptyClauses);
    }

    abstract Query buildQuery(QueryContext2 context, Analyzer analyzer, MinetraThesaurusHandlerIf thesaurusHandler, XqftOptions options, boolean ignoreEmptyClauses);

    public abstract boolean containsNotOrCardinalityConstraint();

    public abstract boolean hasAtMostTimesOption();

    public abstract boolean usesThesaurus();
}
