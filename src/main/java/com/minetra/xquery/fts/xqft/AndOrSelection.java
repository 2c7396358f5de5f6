/*
 * Builds the full-text query for an "and" or "or" combination of child selections, which must be
 * added through addClause or addClauses before a query is built. buildQuery merges this node's
 * options with the inherited ones and picks one of two paths. With a positional filter, each child
 * query is built; a conjunction is expanded by distributeAnd, crossProduct and
 * buildPositionalBlock into an "or" of positional blocks, and a disjunction is flattened by
 * buildDisjunction. Without one, the children's queries go into a single BooleanQuery as required
 * or optional clauses. Either way the result passes through simplify before it is returned.
 */
package com.minetra.xquery.fts.xqft;

import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.search.BooleanClause;
import com.minetra.xquery.fts.search.BooleanQuery;
import com.minetra.xquery.fts.search.PositionalFilterQuery;
import com.minetra.xquery.fts.search.PositionalQuery;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.search.QueryType;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

public class AndOrSelection extends Selection {
    /**
     * True makes every plain child a required clause ("and"); false makes it optional ("or").
     */
    private final boolean conjunctive;
    private final XqftOptions options;
    private final List<Selection> clauses = new ArrayList<Selection>();

    public AndOrSelection(boolean and, XqftOptions options) {
        this.conjunctive = and;
        this.options = options;

    }

    public void addClause(Selection selection) {
        clauses.add(selection);
    }

    @Override
    public Query buildQuery(QueryContext2 context, Analyzer analyzer, MinetraThesaurusHandlerIf thesaurusHandler, XqftOptions options, boolean ignoreEmptyClauses) {
        BooleanQuery bq = new BooleanQuery();
        // Read from this node's own options before the merge, so it is true only when this
        // selection declares the positional filter itself, not when it is only inherited; the flag
        // is passed on to the PositionalFilterQuery objects built below.
        boolean isOwnPosFilter = this.options.getPositionalFilter() != null;
        XqftOptions finalOptions = XqftOptions.merge(this.options, options,context);
        if (finalOptions.hasPositionalFilter()) {
            List<Query> lst = new ArrayList<Query>();
            for (Selection selection : clauses) {
                // Children get the merged options, so an inherited positional filter also reaches
                // nested selections.
                lst.add(selection.buildQuery(context, analyzer, thesaurusHandler, finalOptions, ignoreEmptyClauses));
            }
            if (conjunctive)
                bq = distributeAnd(lst, finalOptions.getPositionalFilter(), isOwnPosFilter);
            else
                bq = buildDisjunction(lst, isOwnPosFilter);

        } else {
            for (Selection selection : clauses) {
                Query q = selection.evaluate(context, analyzer, thesaurusHandler, finalOptions, ignoreEmptyClauses);
                /* check if the clause contains ranked/unranked part;
                 * if it does, treat it as hybrid query,
                 * otherwise merge everything as usual. */
                if (q.getQueryType() == QueryType.BOOLEAN && ((BooleanQuery) q).isSingleProhibited()) {
                    // A child that is a lone prohibited clause is unwrapped and added as a
                    // prohibited clause here, whatever the conjunctive flag. For example, "a and
                    // not b" gives one flat query with a required a and a prohibited b, not a
                    // nested boolean query.
                    bq.addClause(((BooleanQuery) q).getSingleQuery(), false, true);
                } else if (ignoreEmptyClauses && q instanceof BooleanQuery && ((BooleanQuery) q).getClauses().size() == 0) {
                    // Empty boolean queries are dropped only when ignoreEmptyClauses is set;
                    // otherwise they are added like any other clause.
                    continue;
                } else {
                    bq.addClause(q, conjunctive, false);
                }
            }
        }
        return bq.simplify();
    }

    public void addClauses(List<Selection> selections) {
        for (Selection selection : selections) {
            addClause(selection);
        }
    }

    @Override
    public boolean containsNotOrCardinalityConstraint() {
        for (Selection selection : clauses) {
            if (selection.containsNotOrCardinalityConstraint()) return true;
        }
        return false;
    }

    @Override
    public boolean hasAtMostTimesOption() {
        // True as soon as any child reports it; with no clauses the result is false.
        for (Selection selection : clauses) {
            if (selection.hasAtMostTimesOption()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean usesThesaurus() {
        // Looks only at this node's own options, not at the children's.
        return options.getThesaurus() != null;
    }

    /**
     * Splits each child query into its clauses when it is a non-atomic BooleanQuery, and otherwise
     * wraps it as one optional clause. Each combination that takes one clause from every child
     * becomes a positional block, and the blocks are joined by "or". Example: children (a or b)
     * and c give the blocks [a, c] and [b, c], so the result is block(a, c) or block(b, c).
     */
    private BooleanQuery distributeAnd(List<Query> lst, XqftOptions.PositionalFiltersOption posFilter, boolean isOwnPosFilter) {
        List<List<BooleanClause>> inputLstBlocks = new ArrayList<>();
        BooleanQuery bq = new BooleanQuery();

        for (Query q : lst) {
            List<BooleanClause> blocks = new ArrayList<>();
            if (q.getQueryType() == QueryType.BOOLEAN && !((BooleanQuery) q).isAtomic()) {
                for (BooleanClause bqq : ((BooleanQuery) q).getClauses()) {
                    blocks.add(bqq);
                }
            } else {
                blocks.add(new BooleanClause(q, false, false));
            }
            // We might have prohibited nested PositionalFilter query as clause
            if (blocks.size() > 0)
                inputLstBlocks.add(blocks);
        }

        List<List<BooleanClause>> result = crossProduct(inputLstBlocks);


        for (List<BooleanClause> andedClauses : result) {
            bq.addClause(buildPositionalBlock(andedClauses, posFilter, isOwnPosFilter), false, false); //disjunction of the blocks
        }

        return bq;
    }

    /**
     * Builds the combinations recursively. The head list is taken off, the rest is expanded, and
     * each head clause is prefixed to every combination of the rest, so clauses stay in child
     * order and the counts multiply: 2 and 3 clauses give 6 lists. An empty input gives an empty
     * result, and a single list gives one single-clause list per clause.
     */
    private List<List<BooleanClause>> crossProduct(List<List<BooleanClause>> inputLstBlocks) {
        List<List<BooleanClause>> result = new ArrayList<>();
        if (inputLstBlocks.size() == 0)
            return result;
        else if (inputLstBlocks.size() == 1) {
            for (BooleanClause bq : inputLstBlocks.get(0)) {
                List<BooleanClause> subResult = new ArrayList<>();
                subResult.add(bq);
                result.add(subResult);
            }
            return result;
        }
        // remove(0) changes the caller's list; distributeAnd does not use it again after this
        // call.
        List<BooleanClause> first = inputLstBlocks.remove(0);
        List<List<BooleanClause>> restResult = crossProduct(inputLstBlocks);

        for (BooleanClause bq : first) {
            for (List<BooleanClause> lstAndQueries : restResult) {
                List<BooleanClause> subResult = new ArrayList<>();
                subResult.add(bq);
                subResult.addAll(lstAndQueries);
                result.add(subResult);
            }
        }

        return result;
    }

    /**
     * Prohibited clauses go straight into the returned query. Positional filter queries are
     * gathered, and a boolean clause is opened one level so that its prohibited clauses are kept
     * and its other clauses are gathered as positional queries. All gathered queries are combined
     * into one PositionalFilterQuery carrying the filter.
     */
    private BooleanQuery buildPositionalBlock(List<BooleanClause> paramClauses, XqftOptions.PositionalFiltersOption posFilter, boolean isOwnPosFilter) {
        BooleanQuery bq = new BooleanQuery();
        List<PositionalQuery> newPqs = new ArrayList<>();
        for (BooleanClause clause : paramClauses) {
            if (clause.isProhibited()) {
                bq.addClause(clause);
                continue;
            }
            Query q = clause.getQuery();
            if (q.getQueryType() == QueryType.POSITIONAL_FILTER)
                newPqs.add((PositionalFilterQuery) q);
            else if (q.getQueryType() == QueryType.BOOLEAN) {
                for (BooleanClause bqq : ((BooleanQuery) q).getClauses()) {
                    Query innerQ = bqq.getQuery();
                    // Inside a nested boolean query, only prohibited clauses or positional filter
                    // queries are expected.
                    assert bqq.isProhibited() || innerQ.getQueryType() == QueryType.POSITIONAL_FILTER;
                    if (bqq.isProhibited()) {
                        bq.addClause(bqq);
                        continue;
                    }
                    newPqs.add((PositionalFilterQuery) bqq.getQuery());
                }
            }
        }
        PositionalFilterQuery pq = new PositionalFilterQuery(newPqs, posFilter, isOwnPosFilter);
        bq.addClause(pq, true, false); //conjunction of each list
        return bq;


    }

    /**
     * Flattens one level. The clauses of a non-atomic boolean child are copied with their own
     * required and prohibited flags, and any other child is added as an optional clause.
     */
    private BooleanQuery buildDisjunction(List<Query> lst, boolean isOwnPosFilter) {
        BooleanQuery bq = new BooleanQuery();
        for (Query q : lst) { // flatten nested BooleanQueries into one flat boolean query
            if (q.getQueryType() == QueryType.BOOLEAN && !((BooleanQuery) q).isAtomic()) {
                List<BooleanClause> cls = ((BooleanQuery) q).getClauses();
                for (BooleanClause cl : cls) {
                    applyPositionalFilter(cl.getQuery(), isOwnPosFilter);
                    bq.addClause(cl);
                }

            } else {
                applyPositionalFilter(q, isOwnPosFilter);
                bq.addClause(q, false, false);
            }
        }
        return bq;
    }

    /**
     * The flag is only ever set to true here, so an inherited filter never clears a flag that a
     * query already carries.
     */
    private void applyPositionalFilter(Query q, boolean isOwnPosFilter) {
        if (q instanceof PositionalFilterQuery && isOwnPosFilter)
            ((PositionalFilterQuery) q).setOwnPosFilter(isOwnPosFilter);
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink visitor) {
    }

    @Override
    public void visitChildren(PlanVisitor visitor) {
        for (Selection selection : clauses) {
            visitor.visit(selection);
        }
    }

    @Override
    public String getElementName() {
        return "ft-and-or-selection";
    }

    @Override
    public String toString() {
        return clauses.toString();
    }


}
