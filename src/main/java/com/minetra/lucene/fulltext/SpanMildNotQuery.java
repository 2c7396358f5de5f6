/*
 * Replaces the span enumeration of SpanNotQuery with a milder rule. getSpans walks the include
 * spans and a shared exclude cursor together, document by document. When the cursor's span does
 * not contain the current include span, a fresh exclude enumeration checks the other exclude
 * spans. rewrite rewrites both clauses and builds a new query only when one of them changed.
 * Document, positions and payloads all come from the include spans.
 */
package com.minetra.lucene.fulltext;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spans.SpanNotQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.ToStringUtils;

/**
 * Span NOT that drops an include span only when an exclude span in the same document fully
 * contains it. Include spans that merely overlap exclude spans are kept.
 */
public class SpanMildNotQuery extends SpanNotQuery {

    public SpanMildNotQuery(final SpanQuery include, final SpanQuery exclude) {
        super(include, exclude);
    }

    @Override
    public String toString(final String field) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("spanMildNot(");
        buffer.append(getInclude().toString(field));
        buffer.append(", ");
        buffer.append(getExclude().toString(field));
        buffer.append(")");
        buffer.append(ToStringUtils.boost(getBoost()));
        return buffer.toString();
    }

    @Override
    public Spans getSpans(final AtomicReaderContext context, final Bits acceptDocs, final Map<Term,TermContext> termContexts) throws IOException {
        return new Spans() {

            // Field initializers run in order. Include stays unpositioned until the first next or
            // skipTo, while exclude moves to its first span at once, so excludeMore starts false
            // when the exclude clause has no match in this segment.
            private final Spans includeSpans = getInclude().getSpans(context, acceptDocs, termContexts);
            private boolean includeMore = true;

            private final Spans excludeSpans = getExclude().getSpans(context, acceptDocs, termContexts);
            private boolean excludeMore = excludeSpans.next();

            @Override
            public boolean next() throws IOException {
                // This guard keeps next from being called on an include enumeration that is
                // already exhausted.
                if (includeMore) {
                    includeMore = includeSpans.next();
                }

                while (includeMore && excludeMore) {

                    // Exclude only ever moves forward to the include document; an include document
                    // below it leaves exclude in place.
                    if (includeSpans.doc() > excludeSpans.doc()) {
                        excludeMore = excludeSpans.skipTo(includeSpans.doc());
                    }

                    // Exclude spans ending at or before the include start cannot contain this
                    // include span or any later one, since include spans arrive in start order, so
                    // they can be passed for good.
                    while (excludeMore && includeSpans.doc() == excludeSpans.doc() && excludeSpans.end() <= includeSpans.start()) {
                        excludeMore = excludeSpans.next();
                    }

                    // Keep the include span when no exclude span is left, the cursor is in a later
                    // document, or neither the cursor's span nor any other exclude span contains
                    // it; otherwise drop it and advance. Example: include [3,5) with exclude [2,6)
                    // gives notWithin false, so it is dropped.
                    if (!excludeMore || includeSpans.doc() != excludeSpans.doc() || (notWithin(includeSpans.start(), includeSpans.end(), excludeSpans.start(), excludeSpans.end()) && !coveredByAnother())) {
                        break;
                    }
                    includeMore = includeSpans.next();
                }

                return includeMore;
            }

            private boolean notWithin(final int startIncl, final int endIncl, final int startExcl, final int endExcl) {
                // True when the include span reaches outside the exclude span on either side. For
                // include [3,7) and exclude [2,6), 7 > 6 gives true.
                return startIncl < startExcl || endIncl > endExcl;
            }

            private boolean coveredByAnother() throws IOException {
                // A new enumeration is opened so the shared cursor stays where it is. Only spans
                // starting at or before the include start can contain it. Example: with exclude
                // [1,4) and [2,9) and include [3,7), the cursor rests on [1,4), which fails, and
                // this scan finds [2,9).
                Spans others = getExclude().getSpans(context, acceptDocs, termContexts);
                if (!others.skipTo(includeSpans.doc())) {
                    return false;
                }
                while (others.doc() == includeSpans.doc() && others.start() <= includeSpans.start()) {
                    if (!notWithin(includeSpans.start(), includeSpans.end(), others.start(), others.end())) {
                        return true;
                    }
                    if (!others.next()) {
                        return false;
                    }
                }
                return false;
            }

            @Override
            public boolean skipTo(final int target) throws IOException {
                // This uses the same positioning as next, but only for the span skipTo lands on.
                // If that span is dropped, next() finds the following kept one.
                if(includeMore) {
                    includeMore = includeSpans.skipTo(target);
                }

                if(!includeMore) {
                    return false;
                } else {
                    // excludeMore is tested here because, unlike in next, this step is not inside
                    // a loop condition that checks it.
                    if (excludeMore && includeSpans.doc() > excludeSpans.doc()) {
                        excludeMore = excludeSpans.skipTo(includeSpans.doc());
                    }

                    while (excludeMore && includeSpans.doc() == excludeSpans.doc() && excludeSpans.end() <= includeSpans.start()) {
                        excludeMore = excludeSpans.next();
                    }

                    return !excludeMore || includeSpans.doc() != excludeSpans.doc() || (notWithin(includeSpans.start(), includeSpans.end(), excludeSpans.start(), excludeSpans.end()) && !coveredByAnother())? true: next();
                }
            }


            @Override
            public int doc() {
                return includeSpans.doc();
            }

            @Override
            public int start() {
                return includeSpans.start();
            }

            @Override
            public int end() {
                return includeSpans.end();
            }

            @Override
            public String toString() {
                return "spans(" + SpanMildNotQuery.this.toString() + ")";
            }

            @Override
            public Collection<byte[]> getPayload() throws IOException {

                // The include payloads are copied into a new list; null is returned when none are
                // available.
                if (includeSpans.isPayloadAvailable()) {
                    return new ArrayList<byte[]>(includeSpans.getPayload());
                }

                return null;

            }

            @Override
            public boolean isPayloadAvailable() {
                try {
                    return includeSpans.isPayloadAvailable();
                } catch (IOException e) {
                    // isPayloadAvailable() cannot throw IOException, so the failure becomes
                    // MinetraException code 2006.
                    throw new MinetraException(MinetraException.IO_ERROR, "io error when getting payload");
                }
            }

            @Override
            public long cost() {
                // The cost is reported as 0 whatever the sizes of the underlying spans.
                return 0;
            }
        };

    }

    @Override
    public Query rewrite(IndexReader reader) throws IOException {
        Query include = getInclude();
        Query includeRewrote = include.rewrite(reader);

        Query exclude = getExclude();
        Query excludeRewrote = exclude.rewrite(reader);

        // Returning the same instance when nothing changed lets the searcher's rewrite loop, which
        // repeats until the query stays the same, end.
        if ( include == includeRewrote && exclude == excludeRewrote) {
            return this;
        } else if ( includeRewrote instanceof SpanQuery && excludeRewrote instanceof SpanQuery) {
            return new SpanMildNotQuery((SpanQuery) includeRewrote, (SpanQuery) excludeRewrote);
        } else {
            // A clause that does not rewrite to a SpanQuery fails with the internal-error code.
            throw new MinetraException(MinetraException.INTERNAL_ERROR,"internal clause of MildNot query should be an instance of SpanQuery");
        }
    }
}
