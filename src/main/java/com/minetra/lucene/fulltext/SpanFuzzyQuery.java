/*
 * Makes a fuzzy match usable inside span queries by expanding it into span term queries at rewrite
 * time. rewrite runs a SlowFuzzyQuery against the reader, using the stored similarity, prefix
 * length and term limit, and converts its result. One matched term becomes a SpanTermQuery,
 * several become a SpanOrQuery of SpanTermQuery clauses, and an empty expansion falls back to a
 * SpanTermQuery on the original term. getSpans cannot be used directly, so the query must be
 * rewritten before searching.
 */
package com.minetra.lucene.fulltext;

import com.minetra.core.Loggers;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.sandbox.queries.SlowFuzzyQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spans.SpanOrQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.ToStringUtils;
import org.slf4j.Logger;

public class SpanFuzzyQuery extends SpanQuery {

    private static final Logger LOGGER = Loggers.getQueryLogger();

    private final Term term;

    /**
     * The defaults are similarity 0.8, prefixLength 0 and no limit on matched terms. Each longer
     * constructor chains through the shorter one and replaces one more default.
     */
    private float similarity = 0.8f;

    private int prefixLength;

    private int maxMatchTerm = Integer.MAX_VALUE;

    public SpanFuzzyQuery(final Term term) {
        this.term = term;
    }

    public SpanFuzzyQuery(final Term term, final float similarity) {
        this(term);
        this.similarity = similarity;
    }

    public SpanFuzzyQuery(final Term term, final float similarity, final int prefixLength) {
        this(term, similarity);
        this.prefixLength = prefixLength;
    }

    public SpanFuzzyQuery(final Term term, final float similarity, final int prefixLength, final int maxMatchTerm) {
        this(term, similarity, prefixLength);
        this.maxMatchTerm = maxMatchTerm;
    }

    public Term getTerm() {
        return term;
    }

    public float getSimilarity() {
        return similarity;
    }

    @Override
    public Query rewrite(final IndexReader reader) throws IOException {
        final SlowFuzzyQuery slowFuzzyQuery = new SlowFuzzyQuery(term, similarity, prefixLength, maxMatchTerm);
        final Query rewrittenFuzzyQuery = slowFuzzyQuery.rewrite(reader);
        // A single match comes back as a TermQuery. Its boost is multiplied by this query's boost
        // because the span term query replaces both.
        if (rewrittenFuzzyQuery instanceof TermQuery) {
            LOGGER.debug("FUZZY: term {} was rewrote to term query ", rewrittenFuzzyQuery);
            final SpanTermQuery single = new SpanTermQuery(((TermQuery) rewrittenFuzzyQuery).getTerm());
            single.setBoost(getBoost() * rewrittenFuzzyQuery.getBoost());
            return single;
        }
        // Any other result is cast to BooleanQuery, and each of its clauses to TermQuery; any
        // other shape throws ClassCastException.
        final BooleanQuery bq = (BooleanQuery) rewrittenFuzzyQuery;
        // With zero clauses, the original term is searched as a plain span term.
        if (bq.clauses().size() < 1) {
            LOGGER.debug("FUZZY: term {} wasn't expanded", term);
            return new SpanTermQuery(term);
        }
        LOGGER.debug("FUZZY: term {} matches {} terms with prefix length={},maxMatchTerm={}", term, bq.clauses().size(), prefixLength, maxMatchTerm);
        final BooleanClause[] clauses = bq.getClauses();
        final SpanQuery[] sqs = new SpanQuery[clauses.length];
        for (int i = 0; i < clauses.length; i++) {
            final BooleanClause clause = clauses[i];
            final TermQuery tq = (TermQuery) clause.getQuery();
            sqs[i] = new SpanTermQuery(tq.getTerm());
            // Each span clause keeps the boost SlowFuzzyQuery gave its term, while this query's
            // boost is set on the enclosing SpanOrQuery.
            sqs[i].setBoost(tq.getBoost());
        }
        final SpanOrQuery query = new SpanOrQuery(sqs);
        query.setBoost(getBoost());
        return query;
    }

    @Override
    public Spans getSpans(final AtomicReaderContext context, final Bits acceptDocs, final Map<Term,TermContext> termContexts) throws IOException {
        // This always throws, because searching is expected to use the span query that rewrite
        // returns.
        throw new UnsupportedOperationException("Query should have been rewritten");
    }

    @Override
    public String getField() {
        return term.field();
    }

    @Override
    public void extractTerms(final Set<Term> terms) {
        // Only the original term is reported, not the terms found by expansion.
        terms.add(term);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (! (o instanceof SpanFuzzyQuery)) {
            return false;
        }

        SpanFuzzyQuery sq = (SpanFuzzyQuery) o;
        if (!term.equals(sq.term)) {
            return false;
        }
        // Similarity is compared exactly as a float. Boost is compared too, so queries differing
        // only in boost are unequal.
        if (similarity != sq.similarity) {
            return false;
        }
        if (prefixLength != sq.prefixLength) {
            return false;
        }
        if (maxMatchTerm != sq.maxMatchTerm) {
            return false;
        }
        if (getBoost() != sq.getBoost()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 13 * result + term.hashCode();
        // The similarity is added in float arithmetic and truncated back to int. Equal fields
        // still give equal hashes, which keeps the hash consistent with equals.
        result = (int) (13 * result + similarity);
        result = 13 * result + prefixLength;
        result = 13 * result + maxMatchTerm;
        return result;
    }

    @Override
    public String toString(final String field) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("spanFuzzyQuery(");
        // The output shows the term, similarity and boost but not prefixLength or maxMatchTerm.
        buffer.append(term);
        buffer.append('~');
        buffer.append(Float.toString(similarity));
        buffer.append(ToStringUtils.boost(getBoost()));
        buffer.append(")");
        return buffer.toString();

    }
}
