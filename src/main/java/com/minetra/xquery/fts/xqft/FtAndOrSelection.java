package com.minetra.xquery.fts.xqft;

import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.search.BooleanClause;
import com.minetra.xquery.fts.search.BooleanQuery;
import com.minetra.xquery.fts.search.PositionalFilterQuery;
import com.minetra.xquery.fts.search.PositionalQuery;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.search.QueryType;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

/**
 * Represents either an FtAndSelection or an FtOrSelection
 */
public class FtAndOrSelection extends FtSelection {

    private final List<FtSelection> clauses;
    private final boolean and;
    private final XqftOptions xqftOptions;

    public FtAndOrSelection(final boolean and, XqftOptions options) {
        clauses = new ArrayList<FtSelection>();
        this.and = and;
        this.xqftOptions = options;
    }

    public void addClause(FtSelection s) {
        clauses.add(s);
    }

    @Override
    public Query doGetFtQuery(XQueryContext context, Analyzer analyzer, MinetraThesaurusHandlerIf thesaurusHandler, XqftOptions options,
            boolean ignoreEmptyClauses) {

        // Clauses are required when this is an AND and optional when it is an OR.
        BooleanQuery bq = new BooleanQuery();

        // set when expression has own filter < (W2) & >
        final boolean isOwnPosFilter = xqftOptions.getPositionalFiltersOptionValue() != null;

        // merge options which were gotten from parent expressions and this only
        // if need
        final XqftOptions finalOptions = XqftOptions.mergeAndCalculateXqftOptions(this.xqftOptions, options, context);

        // If filters exists we need to reorganize query
        if (finalOptions.existsPositionalFilter()) {

            // collect queries from all FtSelections
            List<Query> lst = new ArrayList<Query>();

            for (FtSelection s : clauses) {
                // get query, passing all query options
                lst.add(s.doGetFtQuery(context, analyzer, thesaurusHandler, finalOptions, ignoreEmptyClauses));
            }

            if (and) {
                // DNF transformation of input queries
                bq = andDnfQueries(lst, finalOptions.getPositionalFiltersOptionValue(), isOwnPosFilter);
            } else {
                // OR needs no regrouping. Simple disjunctions are merged into one.
                bq = orDnfQueries(lst);
            }
        } else {

            for (FtSelection s : clauses) {
                final Query q = s.getFtQuery(context, analyzer, thesaurusHandler, finalOptions, ignoreEmptyClauses);
                if (q.getQueryType() == QueryType.BOOLEAN && ((BooleanQuery) q).containsSingleNot()) {
                    // a single negated clause is added as a prohibited clause
                    bq.add(((BooleanQuery) q).getFirstQuery(), false, true);
                    continue;
                }
                // With ignoreEmptyClauses, a clause that produced an empty boolean query is
                // dropped instead of being added as required or optional.
                if (ignoreEmptyClauses && q instanceof BooleanQuery && ((BooleanQuery) q).getClauses().size() == 0) {
                    continue;
                }

                bq.add(q, and, false);
            }

        }

        return bq.getOptimizedQuery();
    }

    /**
     * Adds all clauses to this query.
     * 
     * @param lst
     *            List of FtSelections
     */
    public void addAll(List<FtSelection> lst) {
        for (FtSelection sel : lst) {
            addClause(sel);
        }
    }

    public boolean containsNotOrCardinalityConstraint() {
        for (FtSelection s : clauses) {

            if (s.containsNotOrCardinalityConstraint()) {
                return true;
            }

        }
        return false;
    }

    public boolean containsTimesOptionWithMaxOccursOnly() {
        for (FtSelection s : clauses) {

            if (s.containsTimesOptionWithMaxOccursOnly()) {
                return true;
            }

        }
        return false;
    }

    public boolean usesThesaurus() {
        return xqftOptions.getThesaurusOption() != null;
    }

    /**
     * Makes DNF transformation for input queries. ( example: (t1|t2), (t3|t4) -: atom queries grouped by filters, filters groups united with or node )
     */
    private BooleanQuery andDnfQueries(final List<Query> lst, final XqftOptions.PositionalFiltersOption posFilter, final boolean isOwnPosFilter) {

        final List<List<BooleanClause>> inputLstBlocks = new ArrayList<List<BooleanClause>>();
        BooleanQuery bq = new BooleanQuery();

        for (final Query q : lst) {
            // Each input becomes a block of alternatives. A block with no clauses is dropped, so
            // it does not empty the whole product.
            final List<BooleanClause> blocks = new ArrayList<BooleanClause>();
            // a disjunction without AND or prohibited clauses is split into its clauses
            if (q.getQueryType() == QueryType.BOOLEAN && !((BooleanQuery) q).containsAndOrProhibited()) {

                for (final BooleanClause clause : ((BooleanQuery) q).get()) {
                    blocks.add(clause);
                }
            } else {
                blocks.add(new BooleanClause(q, false, false));
            }
            if (blocks.size() > 0) {
                inputLstBlocks.add(blocks);
            }
        }

        // The number of conjunctions is the product of the block sizes. Blocks of 2, 3 and 2
        // clauses yield 12.
        final List<List<BooleanClause>> result = getAllAndCombinationsOfBlocks(inputLstBlocks);

        for (final List<BooleanClause> andedClauses : result) {
            // Each conjunction is an optional clause, so the result matches when any one of them
            // matches.
            bq.add(andBlocks(andedClauses, posFilter, isOwnPosFilter), false, false);
        }

        return bq;
    }

    /**
     * Converts a list of AND clause blocks, e.g. (a|b),(c|d), to all combinations taking one clause from each block:
     * (a,c),(a,d),(b,c),(b,d). See: DNF queries
     * 
     * @param inputLstBlocks
     * @return combined blocks
     */
    private List<List<BooleanClause>> getAllAndCombinationsOfBlocks(List<List<BooleanClause>> inputLstBlocks) {
        final List<List<BooleanClause>> result = new ArrayList<List<BooleanClause>>();

        // No blocks give no combinations, so andDnfQueries then returns an empty BooleanQuery.
        if (inputLstBlocks.size() == 0) {
            return result;
        }

        if (inputLstBlocks.size() == 1) {
            for (final BooleanClause clause : inputLstBlocks.get(0)) {
                final List<BooleanClause> subResult = new ArrayList<BooleanClause>();
                subResult.add(clause);
                result.add(subResult);
            }
        } else {
            // This removes from the caller's list, so inputLstBlocks is consumed by the recursion.
            // Each combination lists its clauses in block order.
            final List<BooleanClause> first = inputLstBlocks.remove(0);
            final List<List<BooleanClause>> restResult = getAllAndCombinationsOfBlocks(inputLstBlocks);

            for (final BooleanClause clause : first) {
                for (final List<BooleanClause> lstAndQueries : restResult) {
                    final List<BooleanClause> subResult = new ArrayList<BooleanClause>();
                    subResult.add(clause);
                    subResult.addAll(lstAndQueries);
                    result.add(subResult);
                }
            }

        }
        return result;
    }

    /**
     * Combines the non-prohibited clauses of one AND combination into a single positional filter query, which is
     * required, and keeps the prohibited clauses next to it.
     * 
     * @param paramClauses
     * @return query combining the clauses under the positional filter
     */
    private BooleanQuery andBlocks(final List<BooleanClause> paramClauses, final XqftOptions.PositionalFiltersOption posFilter, final boolean isOwnPosFilter) {

        final BooleanQuery bq = new BooleanQuery();
        final List<PositionalQuery> newPqs = new ArrayList<PositionalQuery>();

        for (final BooleanClause clause : paramClauses) {
            if (clause.isProhibited()) {
                bq.add(clause);
            } else {
                final Query q = clause.getQuery();

                if (q.getQueryType() == QueryType.POSITIONAL_FILTER) {
                    newPqs.add((PositionalFilterQuery) q);
                } else if (q.getQueryType() == QueryType.BOOLEAN) {
                    for (final BooleanClause innerClause : ((BooleanQuery) q).get()) {
                        final Query innerQ = innerClause.getQuery();

                        // A nested boolean is expected to hold only prohibited clauses or
                        // positional filter queries.
                        assert (innerClause.isProhibited() || innerQ.getQueryType() == QueryType.POSITIONAL_FILTER);

                        if (innerClause.isProhibited()) {
                            bq.add(innerClause);
                        } else {
                            newPqs.add((PositionalFilterQuery) innerQ);
                        }
                    }
                }
            }
        }

        // All positive parts form one required filter query, and prohibited parts stay beside it:
        // (a, not b) becomes +filter(a) -b.
        final PositionalFilterQuery pq = new PositionalFilterQuery(newPqs, posFilter, isOwnPosFilter);
        bq.add(pq, true, false);

        return bq;
    }

    /**
     * Converts lst of atom queries to resulting boolean query, no need filter groups to reorange and united by Or.
     * 
     */
    private BooleanQuery orDnfQueries(final List<Query> lst) {
        final BooleanQuery bq = new BooleanQuery();

        for (final Query q : lst) {
            // a disjunction without AND or prohibited clauses is flattened into this one
            if (q.getQueryType() == QueryType.BOOLEAN && !((BooleanQuery) q).containsAndOrProhibited()) {
                final List<BooleanClause> cls = ((BooleanQuery) q).get();
                for (final BooleanClause c : cls) {
                    bq.add(c);
                }
            } else {
                bq.add(q, false, false);
            }
        }

        return bq;
    }

    @Override
    public String toString() {
        return clauses.toString();
    }

}
