/*
 * Turns the items of an XQuery expression into full-text search terms and builds the query for
 * them. Its own options are merged with those the caller passes down. The merged wildcard, fuzzy,
 * any/all, times and positional-filter values are then handed, with the terms, to
 * QueryBuilder.parseQuery. The constraint and thesaurus checks read only this node's own options,
 * not the merged ones.
 */
package com.minetra.xquery.fts.xqft;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.util.Pair;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.queryparser.QueryBuilder;
import com.minetra.xquery.fts.search.Query;

import java.util.List;

import org.apache.lucene.analysis.Analyzer;

public final class PrimarySelection extends Selection {
    private final XQueryExpr expr;
    private final XqftOptions options;


    public PrimarySelection(XQueryExpr expr, XqftOptions options) {
        this.expr = expr;
        this.options = options;
    }

    /**
     * Each item of the expression becomes one term string. An empty sequence passes an empty list
     * to parseQuery.
     */
    @Override
    public Query buildQuery(QueryContext2 context, Analyzer analyzer, MinetraThesaurusHandlerIf thesaurusHandler, XqftOptions options, boolean ignoreEmptyClauses) {
        // The expression is evaluated again on every call, so each build uses the current context.
        ResultSequence result = expr.evaluate(context, false);

        XqftOptions finalXqftOptions = XqftOptions.merge(this.options, options,context);
        // Uses this node's options only, so a filter inherited from the caller is not counted as
        // its own.
        boolean isOwnPosFilter = this.options.getPositionalFilter() != null;
        // These values are read once before the loop, so every item is handled with the same
        // merged settings.
        int wildcardOptionValue = finalXqftOptions.getWildcard();
        float fuzzySimilarityOptionValue = finalXqftOptions.getFuzzySimilarity();
        XqftOptions.XQFT_ANY_ALL anyAllOptionValue = finalXqftOptions.getAnyAll();
        Pair<Integer, Integer> timesOptionValue = finalXqftOptions.getTimes();
        // This filter may come from the caller's options; isOwnPosFilter tells parseQuery whether
        // it belongs to this node.
        XqftOptions.PositionalFiltersOption posFilters = finalXqftOptions.getPositionalFilter();

        List<String> queries = Lists.newArrayList();
        XQueryValue item;

        while ((item = result.nextItem()) != null) {
            // Numeric items are rejected with XPTY0004 before their string value is taken.
            if (item.isNumber()) {
                throw new MinetraXQueryTypeException(null, "XPTY0004", "Bad term type: " + item.asString() + " is not a string");
            }
            String termImage = item.asString();
            // Terms are passed through toInternalPattern only when the merged wildcard value
            // equals ZERO; otherwise they are kept as given.
            if (wildcardOptionValue == XqftOptions.ZERO.intValue()) {
                termImage = QueryBuilder.toInternalPattern(termImage);
            }
            queries.add(termImage);
        }

        // The merged options are also passed whole, next to the values already read from them.
        return QueryBuilder.parseQuery(context, analyzer, thesaurusHandler,queries, anyAllOptionValue, posFilters,
                timesOptionValue, fuzzySimilarityOptionValue, isOwnPosFilter, finalXqftOptions);
    }


    @Override
    public boolean containsNotOrCardinalityConstraint() {
        // Only this node's own options are read, so a times option inherited through merging is
        // not seen here. MildNotSelection relies on this result to raise FTDY0017.
        return options.hasOccursTimes();
    }

    @Override
    public boolean hasAtMostTimesOption() {
        // This check also reads only this node's own options.
        return options.isAtMostTimes();
    }


    @Override
    public boolean usesThesaurus() {
        // Only this node's own thesaurus setting counts, not one merged in from the caller.
        return options.getThesaurus() != null;
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink visitor) {
    }

    @Override
    public void visitChildren(PlanVisitor visitor) {
        if (expr != null) {
            visitor.visit(expr);
        }
    }

    @Override
    public String getElementName() {
        return "ft-primary-selection";
    }

    @Override
    public String toString() {
        return expr.toString();
    }

}
