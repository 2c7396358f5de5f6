/*
 * Checks the rules BooleanQuery enforces as clauses are added and validated. It also checks how
 * simplify unwraps single required clauses and what isAtomic reports. The score setting reaches
 * every clause, including those added later. Per-clause times ranges are checked by running the
 * query over MultiTermQueryTest's in-memory term index.
 */
package com.minetra.xquery.fts.search;

import static com.minetra.xquery.fts.search.TestPostings.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.error.MinetraException;
import com.minetra.util.Pair;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The rules a full-text boolean query keeps while it is built: a clause is required, prohibited
 * or optional, never both required and prohibited, and a query of prohibited clauses alone is
 * refused.
 */
class BooleanQueryTest {

    @Test
    void aClauseCannotBeRequiredAndProhibited() {
        BooleanQuery query = new BooleanQuery();
        assertThrows(MinetraException.class, () -> query.addClause(new TermQuery("a"), true, true));
        // The refused clause leaves nothing behind.
        assertTrue(query.getClauses().isEmpty());
    }

    @Test
    void onlyProhibitedClausesAreRefused() {
        BooleanQuery query = new BooleanQuery();
        query.addClause(new TermQuery("a"), false, true);
        query.addClause(new TermQuery("b"), false, true);
        MinetraException e = assertThrows(MinetraException.class, query::validate);
        // The refusal is reported with error code 4001.
        assertEquals(4001, e.getErrorCode());
        query.addClause(new TermQuery("c"), false, false);
        // One optional clause is enough for validate to return normally.
        query.validate();
    }

    @Test
    void aSingleRequiredClauseSimplifiesToItsQuery() {
        TermQuery term = new TermQuery("a");
        BooleanQuery inner = new BooleanQuery();
        inner.addClause(term, true, false);
        BooleanQuery outer = new BooleanQuery();
        outer.addClause(inner, false, false);
        // The only clause of outer is inner, and inner's only clause is a required term, so
        // simplify unwraps both levels and returns that same TermQuery instance.
        assertSame(term, outer.simplify());

        BooleanQuery two = new BooleanQuery();
        two.addClause(new TermQuery("a"), true, false);
        two.addClause(new TermQuery("b"), true, false);
        // Two required clauses cannot be reduced, so simplify returns the query itself.
        assertSame(two, two.simplify());
        assertTrue(two.requiresSeveralTerms());
    }

    @Test
    void plainAlternativesAreNotAtomic() {
        BooleanQuery or = new BooleanQuery();
        or.addClause(new TermQuery("a"), false, false);
        or.addClause(new TermQuery("b"), false, false);
        assertFalse(or.isAtomic());
        assertFalse(or.requiresSeveralTerms());

        BooleanQuery not = new BooleanQuery();
        not.addClause(new TermQuery("a"), false, true);
        assertTrue(not.isAtomic());
        // A single prohibited clause counts as atomic, and getSingleQuery hands back the
        // prohibited term.
        assertTrue(not.isSingleProhibited());
        assertEquals("a", ((TermQuery) not.getSingleQuery()).getToken());
    }

    @Test
    void theScoreSettingReachesEveryClause() {
        TermQuery a = new TermQuery("a");
        BooleanQuery query = new BooleanQuery();
        query.addClause(a, true, false);
        query.setCalculateScore(true);
        assertTrue(a.isCalculateScore());
        TermQuery b = new TermQuery("b");
        // Added after setCalculateScore, so the query must keep the setting and pass it on to new
        // clauses.
        query.addClause(b, false, false);
        assertTrue(b.isCalculateScore());
    }

    @Test
    void requiredClausesWithDifferentTimesRangesEachKeepTheirOwnRange() {
        // a occurs twice in node 1 and once in node 2; b once in each
        MultiTermQueryTest.TestTermIndex index = new MultiTermQueryTest.TestTermIndex()
                .add("a", 1, at(1, 2), 2, at(1))
                .add("b", 1, at(3), 2, at(3));
        BooleanQuery query = new BooleanQuery();
        query.addClause(new TimesFilterQuery(new TermQuery("a"), Pair.of(2, 2)), true, false);
        query.addClause(new TimesFilterQuery(new TermQuery("b"), Pair.of(1, 1)), true, false);
        // Only node 1 holds a exactly twice, while b passes both nodes once each; the intersection
        // is node 1. Applying [2,2] to b as well would pass nothing.
        assertEquals(Arrays.asList(1L), MultiTermQueryTest.values(query.indexEntryFor(index)));
    }
}
