/*
 * Builds the "not in" query, in which matches of the search side are kept only where they do not
 * fall inside matches of the not-in operands. buildQuery first rejects any not or times option in
 * the operands. It then builds every operand with the merged options and chains the results from
 * left to right into nested MildNotQuery objects. When this node declares its own positional
 * filter, the chain is wrapped in a PositionalFilterQuery. Any operand that does not yield a
 * PositionalQuery causes a parse error.
 */
package com.minetra.xquery.fts.xqft;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.search.MildNotQuery;
import com.minetra.xquery.fts.search.PositionalFilterQuery;
import com.minetra.xquery.fts.search.PositionalQuery;
import com.minetra.xquery.fts.search.Query;

import java.util.List;

import org.apache.lucene.analysis.Analyzer;

/**
 * Represents the mild not selection: that is 'expr not in expr' logic.
 * All operands must result in positional queries.
 **/
public class MildNotSelection extends Selection {

    /** Selection for search side **/
    private final Selection searchSelection;
    /** Not in selections, the expressions whose matches are excluded from the search side. **/
    private final List<Selection> notInSelections;
    /** Options that applies to mild-not expression. **/
    private final XqftOptions options;


    public MildNotSelection(Selection searchSelection, List<Selection> notInSelections,  XqftOptions options) {
        this.searchSelection = searchSelection;
        this.notInSelections = notInSelections;
        this.options = options;
    }



    @Override
    public Query buildQuery(QueryContext2 context, Analyzer analyzer, MinetraThesaurusHandlerIf thesaurusHandler, XqftOptions options, boolean ignoreEmptyClauses) {

        XqftOptions finalOptions = XqftOptions.merge(this.options, options,context);

        // A not or a times (cardinality) option anywhere in the operands raises FTDY0017 before any
        // query is built.
        if (containsNotOrCardinalityConstraint()) {
            throw new MinetraXQueryErrorException(null, "FTDY0017", null);
        }

        // Taken from this node's options and not from the merged ones, so only a filter written on
        // this selection wraps the result. An inherited filter already reaches the operands
        // through finalOptions.
        XqftOptions.PositionalFiltersOption posFilters = this.options.getPositionalFilter();
        boolean isOwnPosFilter = posFilters != null;


        Query searchQuery = searchSelection.buildQuery(context, analyzer, thesaurusHandler, finalOptions, ignoreEmptyClauses);

        // builds up the list of not-in queries
        List<Query> notInQueries = Lists.newArrayList();
        for (Selection notInSelection : notInSelections) {
            Query notInQuery = notInSelection.buildQuery(context, analyzer, thesaurusHandler, finalOptions, ignoreEmptyClauses);
            notInQueries.add(notInQuery);
        }

        if (allPositional(searchQuery,notInQueries)) {
            // Needs at least one not-in selection; an empty list would fail on get(0). Example: "a
            // not in b not in c" becomes MildNotQuery(MildNotQuery(a, b), c).
            PositionalQuery query = new MildNotQuery((PositionalQuery)searchQuery, (PositionalQuery) notInQueries.get(0));
            for (int i = 1; i < notInQueries.size(); i++) {
                query = new MildNotQuery(query, (PositionalQuery) notInQueries.get(i));
            }

            if (isOwnPosFilter) {
                List<PositionalQuery> operands = Lists.newArrayList();
                operands.add(query);
                query = new PositionalFilterQuery(operands, posFilters, isOwnPosFilter);
            }

            return query;
        } else {
            throw new MinetraException(MinetraException.FTS_QUERY_PARSE_ERROR, "Cannot have not positional query as an operand of mild-not operation");
        }

    }

    /**
     * True only when the query and every query in the list are PositionalQuery instances; an empty
     * list with a positional query counts as true.
     */
    private boolean allPositional(Query query, List<Query> queries) {
        if (query instanceof PositionalQuery) {
            for (Query q : queries) {
                if (!(q instanceof PositionalQuery)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean containsNotOrCardinalityConstraint() {
        // Checks the search side first, then each not-in operand, and returns on the first hit.
        if (searchSelection.containsNotOrCardinalityConstraint()) return true;

        for (Selection selection : notInSelections) {
            if (selection.containsNotOrCardinalityConstraint()) return true;
        }

        return false;
    }
    @Override
    public boolean hasAtMostTimesOption() {

        if (searchSelection.hasAtMostTimesOption()) return true;

        for (Selection selection : notInSelections) {
            if (selection.hasAtMostTimesOption()) return true;
        }

        return false;
    }

    @Override
    public boolean usesThesaurus() {
        // Looks only at this node's own options.
        return options.getThesaurus() != null;
    }


    @Override
    public void visitAttributes(PlanVisitor.AttributeSink visitor) {
    }

    @Override
    public void visitChildren(PlanVisitor visitor) {
        if (searchSelection != null)
            visitor.visit(searchSelection);

        if (notInSelections != null) {
            for (Selection notInSel : notInSelections) {
                visitor.visit(notInSel);
            }
        }
    }

    @Override
    public String getElementName() {
        return "ft-mild-not-selected";
    }
}
