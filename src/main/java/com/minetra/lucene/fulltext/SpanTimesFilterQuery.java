/*
 * Wraps another span query and, when spans are requested, passes the wrapped query's spans and
 * both integers of a pair to CombinationSpans. Field, terms and rewriting go to the wrapped query,
 * and rewrite builds a new wrapper only when that query comes back as a different instance.
 * Equality and hashing combine the wrapped query, the pair and the base Query state.
 */
package com.minetra.lucene.fulltext;

import com.minetra.util.Pair;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.ToStringUtils;

public class SpanTimesFilterQuery extends SpanQuery{

    /**
     * Field, terms and rewriting all delegate to this wrapped query.
     */
    private final SpanQuery query;
    /**
     * getSpans unboxes both members, while hashCode accepts either member being null.
     */
    private final Pair<Integer, Integer> timesFilter;

    /**
     * Both arguments are stored as given without copying or checks, and later methods dereference
     * them, so neither may be null.
     */
    public SpanTimesFilterQuery(SpanQuery q, Pair<Integer, Integer> timesFilter){
        this.query = q;
        this.timesFilter = timesFilter;
    }

    @Override
    public String getField(){
        return query.getField();
    }

    @Override
    public Spans getSpans(AtomicReaderContext context, Bits acceptDocs, Map<Term, TermContext> termContexts)
            throws IOException{
        // Both bounds are unboxed here, so neither member of the pair may be null by the time
        // spans are requested.
        return new CombinationSpans(query
                .getSpans(context, acceptDocs, termContexts), timesFilter.first
                .intValue(), timesFilter.second.intValue());
    }

    @Override
    public void extractTerms(Set<Term> terms){
        query.extractTerms(terms);
    }

    @Override
    public String toString(String field){
        final StringBuilder buffer = new StringBuilder();
        buffer.append("spanTimesFilter("); //$NON-NLS-1$
        buffer.append(query.toString(field));
        buffer.append(", "); //$NON-NLS-1$
        // A null member is appended as the text null.
        buffer.append(timesFilter.first);
        buffer.append(", "); //$NON-NLS-1$
        buffer.append(timesFilter.second);
        buffer.append(")"); //$NON-NLS-1$
        buffer.append(ToStringUtils.boost(getBoost()));
        return buffer.toString();
    }

    @Override
    public Query rewrite(IndexReader reader) throws IOException{
        // A new query is built only when the wrapped query changed identity. The times pair is
        // shared with the new instance.
        final SpanQuery rewritten = (SpanQuery) query
                .rewrite(reader);
        if (rewritten != query)
            return new SpanTimesFilterQuery(rewritten, timesFilter);
        return this;
    }

    @Override
    public boolean equals(Object o){
        // Lucene's Query.equals returns true only for objects of the same class with the same
        // boost, so the cast below cannot fail.
        if (!super.equals(o))
            return false;
        final SpanTimesFilterQuery other = (SpanTimesFilterQuery) o;
        return query.equals(other.query) && timesFilter.equals(other.timesFilter);
    }

    @Override
    public int hashCode(){
        int h = super.hashCode();
        h = 31 * h + query.hashCode();
        // Null members hash as 0, which matches how Pair members are compared only when they are
        // present.
        h = 31 * h + (timesFilter.first == null ? 0 : timesFilter.first.hashCode());
        h = 31 * h + (timesFilter.second == null ? 0 : timesFilter.second.hashCode());
        return h;
    }

}
