/*
 * Combines full-text queries into required, optional and prohibited clauses and builds one scorer
 * from them. Each clause query receives the current score flag and similarity when it is added,
 * and again whenever those settings change, so clause and parent stay in step. createWeight
 * collapses a lone non-prohibited clause to its own scorer. Otherwise it picks a plain or
 * occurrence-count boolean scorer and feeds it a non-normalized scorer per clause. Term and token
 * collection skip prohibited clauses, and validation rejects a query whose clauses are all
 * prohibited.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.ScoredValueIterator;
import com.minetra.core.index.SimilarityScorer;
import com.minetra.error.MinetraException;
import com.minetra.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.similarities.Similarity;

public final class BooleanQuery extends Query {

    private static final long serialVersionUID = 4566956952295303164L;

    private final List<BooleanClause> clauses = new ArrayList<BooleanClause>();

    public void addClause(Query query, boolean required, boolean prohibited) {
        query.setCalculateScore(isCalculateScore());
        query.setSimilarity(getSimilarity());
        // A clause cannot be both required and prohibited; the BooleanClause overload of addClause
        // does not check this.
        if (required && prohibited) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Query cannot be both required and prohibited");
        }
        clauses.add(new BooleanClause(query, required, prohibited));
    }

    public void addClause(BooleanClause clause) {
        Query query = clause.getQuery();
        query.setCalculateScore(isCalculateScore());
        query.setSimilarity(getSimilarity());
        clauses.add(clause);
    }

    public List<BooleanClause> getClauses() {
        // Returns the live list, so clauses added through it skip the settings propagation that
        // addClause performs.
        return clauses;
    }

    @Override
    public Query copyAsQuery() {
        BooleanQuery query = new BooleanQuery();
        // Settings are copied before any clause is added, so each copied clause picks up the
        // copied score flag and similarity through addClause.
        QueryUtils.copySettings(query, this);
        for (BooleanClause clause : clauses) {
            query.addClause(new BooleanClause(clause.getQuery().copyAsQuery(), clause.isRequired(), clause.isProhibited()));
        }
        return query;
    }

    @Override
    public void setCalculateScore(boolean needScore) {
        super.setCalculateScore(needScore);
        for (final BooleanClause clause : clauses) {
            clause.getQuery().setCalculateScore(needScore);
        }
    }

    @Override
    public void setSimilarity(Similarity similarity) {
        super.setSimilarity(similarity);
        for (BooleanClause clause : clauses) {
            Query query = clause.getQuery();
            query.setSimilarity(similarity);
        }
    }

    @Override
    SimilarityScorer createWeight(IndexFactory index) {
        if (clauses.isEmpty()) {
            return null;
        }
        // A single non-prohibited clause, required or not, is returned as its own scorer and keeps
        // its normalization. A single prohibited clause falls through to the general path, where
        // checkNotAllProhibited rejects it.
        if (clauses.size() == 1) {
            BooleanClause c1 = clauses.get(0);
            if (!c1.isProhibited()) {
                SimilarityScorer iter = c1.getQuery().createWeight(index);
                if (iter != null) {
                    iter.setSimilarity(getSimilarity());
                }
                return iter;
            }
        }
        BooleanClauseScorer result = chooseScorer(isCalculateScore(), getSimilarity());
        boolean allProhibited = true;
        for (BooleanClause c1 : clauses) {
            SimilarityScorer subScorer = c1.getQuery().createWeight(index);
            allProhibited &= c1.isProhibited();
            if (subScorer != null) {
                subScorer.setNormalize(false);
                result.addClause(subScorer, c1.isRequired(), c1.isProhibited());
            }
            else if (c1.isRequired()) {
                return null;
            }
        }
        checkNotAllProhibited(allProhibited);
        return result;
    }

    // An occurrence count scorer is used only when all clauses share the same times filter
    private BooleanClauseScorer chooseScorer(boolean needScore, Similarity similarity) {
        int first = -1;
        int second = -1;
        boolean required = false;
        Iterator<BooleanClause> iterator = clauses.iterator();
        // The labeled block lets a mismatch jump straight to the plain scorer. Example: two
        // required clauses with times filters (2,5) and (2,5) give TimesBooleanScorer(2, 5,
        // required=true). If the second were (2,6), optional, or not a TimesFilterQuery, a plain
        // BooleanClauseScorer is used instead.
        loop: {
            while (iterator.hasNext()) {
                BooleanClause c1 = iterator.next();
                if (c1.getQuery() instanceof TimesFilterQuery) {
                    Pair<Integer, Integer> tf = ((TimesFilterQuery) c1.getQuery()).getTimesFilter();
                    // A first of -1 marks that no filter has been seen yet; the first clause's
                    // bounds and required flag become the ones all others must equal.
                    if (first == -1) {
                        first = tf.first;
                        second = tf.second;
                        required = c1.isRequired();
                    }
                    else if (tf.first != first || tf.second != second || c1.isRequired() != required) {
                        break loop;
                    }
                }
                else {
                    break loop;
                }
            }
            if (first != -1) {
                return new TimesBooleanScorer(needScore, similarity, first, second, required);
            }
        }
        return new BooleanClauseScorer(needScore, similarity);
    }

    private void checkNotAllProhibited(boolean allProhibited) {
        // The size guard lets an empty query pass, even though allProhibited starts out true.
        if (allProhibited && clauses.size() > 0) {
            throw new MinetraException(MinetraException.FTS_QUERY_PARSE_ERROR, "Cannot have only prohibited clauses");
        }
    }

    @Override
    public void collectTerms(IndexFactory index, Set<String> terms) {
        for (BooleanClause clause : clauses) {
            if (!clause.isProhibited()) {
                clause.getQuery().collectTerms(index, terms);
            }
        }
    }

    @Override
    public void collectTokens(Set<String> terms) {
        for (BooleanClause clause : clauses) {
            if (!clause.isProhibited()) {
                clause.getQuery().collectTokens(terms);
            }
        }
    }

    @Override
    public void addTokens(FullTextTermCollector terms, int offset) {
        for (BooleanClause clause : clauses) {
            clause.getQuery().addTokens(terms, offset);
        }
    }

    @Override
    public boolean requiresSeveralTerms() {
        // Counts only required clauses: two required clauses give true, while one required clause
        // plus any number of optional or prohibited ones gives false.
        int count = 0;
        for (BooleanClause clause : clauses) {
            if (clause.isRequired()) {
                count++;
            }
        }
        return count > 1;
    }

    public boolean hasOnlyRequiredOrProhibited() {
        // An empty clause list returns true.
        for (BooleanClause clause : clauses) {
            if (!(clause.isProhibited() || clause.isRequired())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when some clause is required or prohibited: the clauses are then not plain
     * alternatives, and the query is not taken apart into them.
     */
    public boolean isAtomic() {
        for (BooleanClause clause : clauses) {
            if (clause.isProhibited() || clause.isRequired()) {
                return true;
            }
        }
        return false;
    }

    public boolean isSingleProhibited() {
        return (clauses.size() == 1 && clauses.get(0).isProhibited());
    }

    /**
     * Reads the first clause without a size check, so it is meant for the single-clause case that
     * isSingleProhibited or isSingleRequired confirms.
     */
    public Query getSingleQuery() {
        return clauses.get(0).getQuery();
    }

    public Query simplify() {
        Query optimized = this;
        // Unwraps nested single-clause boolean queries: a BooleanQuery holding a BooleanQuery
        // holding a term query yields the term query. It stops at the first query that is not
        // boolean or does not have exactly one non-prohibited clause.
        while (optimized.getQueryType() == QueryType.BOOLEAN && ((BooleanQuery) optimized).isSingleRequired()) {
            optimized = ((BooleanQuery) optimized).getSingleQuery();
        }
        return optimized;
    }

    public boolean isSingleRequired() {
        // True for one clause that is not prohibited, whether or not it is marked required.
        return (clauses.size() == 1 && !clauses.get(0).isProhibited());
    }

    @Override
    public void validate() {
        boolean allProhibited = true;
        for (BooleanClause clause : clauses) {
            allProhibited &= clause.isProhibited();
        }
        checkNotAllProhibited(allProhibited);
    }

    @Override
    public QueryType getQueryType() {
        return QueryType.BOOLEAN;
    }

    @Override
    public ScoredValueIterator indexEntryFor(IndexFactory index) {
        // May return null, as createWeight does for no clauses or for an unmatched required
        // clause.
        return createWeight(index);
    }

    @Override
    public String toString() {
        return "Clauses: " + clauses.toString();
    }

    public List<BooleanClause> getClauseList() {
        return clauses;
    }

}
