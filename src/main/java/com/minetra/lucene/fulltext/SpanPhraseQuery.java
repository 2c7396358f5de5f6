/*
 * Builds an ordered span-near query that carries an offset for each clause. getSpans picks the
 * span enumeration by slop and hands it the clauses and offsets. rewrite and clone carry the
 * offsets over to the rewritten clauses, and equality and hashing include them.
 */
package com.minetra.lucene.fulltext;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.ToStringUtils;

public class SpanPhraseQuery extends SpanNearQuery {

    private final int[] offsets;

    /**
     * Offsets pair with clauses by index. toString needs an offset for every clause, and clone
     * copies them into an array sized by the clause count, so both work only when the lengths are
     * equal.
     */
    public SpanPhraseQuery(final SpanQuery[] clauses, final int[] offsets, final int slop) {
        super(clauses, slop, true);
        this.offsets = offsets;
    }

    public String toString(final String field) {
        StringBuilder builder = new StringBuilder();
        builder.append("spanPhraseQuery([");
        Iterator<SpanQuery> i = clauses.iterator();
        int offsetIdx=0;
        while (i.hasNext()) {
            final SpanQuery clause = i.next();
            builder.append("(");
            builder.append(clause.toString(field));
            builder.append(",offset=");
            builder.append(offsets[offsetIdx]).append(")");
            if (i.hasNext()) {
                builder.append(", ");
            }
            offsetIdx++;
        }
        builder.append("])");
        builder.append(ToStringUtils.boost(getBoost()));
        return builder.toString();
    }

    @Override
    public Query rewrite(final IndexReader reader) throws IOException {
        // super.rewrite returns this when no clause changed; otherwise it returns a SpanNearQuery
        // copy holding the rewritten clauses.
        final SpanNearQuery q = (SpanNearQuery) super.rewrite(reader);
        if (q == this) {
            return this;
        }
        // The clone keeps offsets, slop and boost, and its clauses are then replaced by position
        // with the rewritten ones.
        final SpanPhraseQuery clone = clone();
        final SpanQuery[] clauses1 = q.getClauses();
        for (int i = 0; i < clauses1.length; i++) {
            clone.clauses.set(i, clauses1[i]);
        }
        return clone;
    }

    @Override
    public SpanPhraseQuery clone() {
        SpanNearQuery snClone = super.clone();
        final int sz = clauses.size();
        int[] newOffsets = new int[sz];
        // If offsets is shorter than the clause list, the extra entries stay zero.
        System.arraycopy(this.offsets, 0, newOffsets, 0, offsets.length);
        SpanPhraseQuery spanPhraseQuery = new SpanPhraseQuery(snClone.getClauses(), newOffsets, slop);
        spanPhraseQuery.setBoost(getBoost());
        return spanPhraseQuery;
    }

    @Override
    public Spans getSpans(final AtomicReaderContext context, final Bits acceptDocs, final Map<Term,TermContext> termContexts) throws IOException {
        // Zero slop selects PhraseSpans; any other slop goes to SloppySpans together with the slop
        // value.
        if (getSlop() == 0) {
            return new PhraseSpans(getClauses(), offsets, context, acceptDocs, termContexts);
        }
        return new SloppySpans(getClauses(), offsets, context, acceptDocs, termContexts, slop);
    }

    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SpanPhraseQuery)) {
            return false;
        }

        SpanPhraseQuery spq = (SpanPhraseQuery) o;
        // Offsets are compared first; clauses, slop and boost are left to SpanNearQuery.equals.
        if (!Arrays.equals(offsets, spq.offsets)) {
            return false;
        }

        return super.equals(o);
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 13 * result + Arrays.hashCode(offsets);
        return result;
    }
}
