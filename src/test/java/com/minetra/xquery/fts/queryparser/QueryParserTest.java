/*
 * Query strings are parsed with QueryParser.parse using a whitespace analyzer, and the tests
 * inspect the resulting Query objects. Multi-term input yields a BooleanQuery whose clauses carry
 * required or prohibited flags. Single terms, prefixes and phrases come back as their own Query
 * types. The third argument selects the default operator; with null, unmarked terms are optional.
 * Malformed input throws ParseException.
 */
package com.minetra.xquery.fts.queryparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.error.MinetraException;
import com.minetra.xquery.fts.search.BooleanClause;
import com.minetra.xquery.fts.search.BooleanQuery;
import com.minetra.xquery.fts.search.PhraseQuery;
import com.minetra.xquery.fts.search.PrefixQuery;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.search.TermQuery;

import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.Test;

/**
 * A full-text query string parsed into its Query tree: modifiers and conjunctions under either
 * default operator, phrases with slop, prefixes, and malformed input reported as ParseException.
 */
class QueryParserTest {

    /**
     * WhitespaceAnalyzer splits only on whitespace and does not lower-case, so the expected
     * TermQuery texts match the input exactly.
     */
    private final Analyzer analyzer = new WhitespaceAnalyzer(Version.LUCENE_45);

    private List<BooleanClause> clauses(String query, String defaultOperator) throws ParseException {
        // Fails with the query's string form as the message when the parse does not give a
        // BooleanQuery, and otherwise returns its clauses in input order.
        Query q = QueryParser.parse(query, analyzer, defaultOperator, false, null);
        assertTrue(q instanceof BooleanQuery, q.toString());
        return ((BooleanQuery) q).getClauses();
    }

    @Test
    void requiredAndOptionalTermsBecomeBooleanClauses() throws ParseException {
        // '+' makes a clause required, '-' makes it prohibited, and a bare term under the null
        // default operator is neither.
        List<BooleanClause> clauses = clauses("+cat dog -bird", null);
        assertEquals(3, clauses.size());
        assertEquals(new TermQuery("cat"), clauses.get(0).getQuery());
        assertTrue(clauses.get(0).isRequired());
        assertEquals(new TermQuery("dog"), clauses.get(1).getQuery());
        assertFalse(clauses.get(1).isRequired());
        assertFalse(clauses.get(1).isProhibited());
        assertTrue(clauses.get(2).isProhibited());
    }

    @Test
    void conjunctionsFollowTheDefaultOperator() throws ParseException {
        // AND marks both sides required even when the default operator is OR.
        List<BooleanClause> or = clauses("cat AND dog", "OR");
        assertTrue(or.get(0).isRequired());
        assertTrue(or.get(1).isRequired());

        // With default AND, adjacent bare terms are both required.
        List<BooleanClause> and = clauses("cat dog", "AND");
        assertTrue(and.get(0).isRequired());
        assertTrue(and.get(1).isRequired());

        // '||' makes both sides optional even under default AND.
        List<BooleanClause> alternatives = clauses("cat || dog", "AND");
        assertFalse(alternatives.get(0).isRequired());
        assertFalse(alternatives.get(1).isRequired());

        // The operator name must be upper case; lower-case "and" throws instead of falling back to
        // a default.
        assertThrows(MinetraException.class, () -> QueryParser.parse("cat", analyzer, "and", false, null));
    }

    @Test
    void singleTermsPhrasesAndPrefixes() throws ParseException {
        // A boosted single term parses to a query equal to the bare TermQuery, and a trailing star
        // gives a PrefixQuery on the text before it.
        assertEquals(new TermQuery("cat"), QueryParser.parse("cat^2", analyzer, null, false, null));
        assertEquals(new PrefixQuery("ca"), QueryParser.parse("ca*", analyzer, null, false, null));

        // ~3 after the closing quote sets the phrase slop, and the three words become three terms.
        Query phrase = QueryParser.parse("\"big black cat\"~3", analyzer, null, false, null);
        assertTrue(phrase instanceof PhraseQuery, phrase.toString());
        assertEquals(3, ((PhraseQuery) phrase).getSlop());
        assertEquals(3, ((PhraseQuery) phrase).getTerms().size());
    }

    @Test
    void malformedQueriesAreParseExceptions() {
        ParseException unclosed = assertThrows(ParseException.class,
                () -> QueryParser.parse("(cat dog", analyzer, null, false, null));
        // The message for an unclosed group names the ")" token it expected.
        assertTrue(unclosed.getMessage().contains("\")\""), unclosed.getMessage());
        // A boost must be numeric, a lone operator is not a query, and a phrase quote must be
        // closed.
        assertThrows(ParseException.class, () -> QueryParser.parse("cat^high", analyzer, null, false, null));
        assertThrows(ParseException.class, () -> QueryParser.parse("AND", analyzer, null, false, null));
        assertThrows(ParseException.class, () -> QueryParser.parse("\"open phrase", analyzer, null, false, null));
    }
}
