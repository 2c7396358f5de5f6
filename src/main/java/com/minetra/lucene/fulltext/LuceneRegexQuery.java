/*
 * Builds a regular-expression query that is always rewritten into a scoring boolean query, with
 * its term expansion capped by a count of accepted terms and by document frequency. getTermsEnum
 * wraps the inherited term enumeration in a filter: terms in too many documents are skipped, and
 * once the count is reached the enumeration ends with a warning. The two limits also take part in
 * toString, equality and hashing.
 */
package com.minetra.lucene.fulltext;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;

import java.io.IOException;

import org.apache.lucene.index.FilteredTermsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.RegexpQuery;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.ToStringUtils;
import org.slf4j.Logger;

public class LuceneRegexQuery extends RegexpQuery {

    private static final Logger LOGGER = Loggers.getQueryLogger();

    private final int maxTermCount;

    private final int maxDocFreq;

    /**
     * With no limits given, both are Integer.MAX_VALUE, so in practice every matching term passes.
     * The scoring boolean rewrite is still set.
     */
    public LuceneRegexQuery(final Term term) {
        this(term, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public LuceneRegexQuery(final Term term,final int maxTermCount, final int maxDocFreq) {
        super(term);
        this.maxTermCount = maxTermCount;
        this.maxDocFreq = maxDocFreq;
        setRewriteMethod(SCORING_BOOLEAN_QUERY_REWRITE);
    }

    @Override
    /**
     * this method controls how the matched terms is accepted.
     * if the number of matched terms is > the threshold, it is cut off
     */
    protected FilteredTermsEnum getTermsEnum(final Terms terms, final AttributeSource atts) throws IOException {
        TermsEnum termEnum = super.getTermsEnum(terms, atts);
        // Each call builds a new filter with termCount at zero, so the limits apply to each Terms
        // instance passed in, not across them.
        return new FilteredTermsEnum(termEnum, false) {

            private StringBuilder traceBuffer;
            private int termCount;

            // Inside this method, term is the query's own term field, used only for messages; the
            // candidate being judged is t.
            @Override
            protected AcceptStatus accept(final BytesRef t) {
                try {
                    // Terms above maxDocFreq get NO and are not counted. With maxTermCount 2, two
                    // qualifying terms are accepted and the third ends the enumeration.
                    if (docFreq() <= maxDocFreq) {
                        if (termCount++ < maxTermCount) {
                            if (LOGGER.isTraceEnabled()) {
                                if (traceBuffer == null) {
                                    traceBuffer = new StringBuilder();
                                    traceBuffer.append("field: " + term.field() + " regex: " + term.text() + " candidates: ");
                                }
                                traceBuffer.append(t.utf8ToString() + ",");
                            }
                            return AcceptStatus.YES;
                        } else {
                            // The trace is logged only at the cutoff. It reads "no candidates"
                            // when nothing was accepted before it, for instance when maxTermCount
                            // is 0.
                            if (LOGGER.isTraceEnabled()) {
                                if (traceBuffer == null) {
                                    traceBuffer = new StringBuilder();
                                    traceBuffer.append("field: " + term.field() + " regex: " + term.text() + " candidates: no candidates");
                                }
                                LOGGER.trace(traceBuffer.toString());
                            }
                            // SLF4J calls this toString only when WARN is enabled, so the message
                            // costs nothing otherwise.
                            LOGGER.warn("{}",new Object() {
                                @Override
                                public String toString() {
                                    return "field:" + term.field() + " regex:" + term.text() + " has been expanded into " + maxTermCount + " terms, and has been cut off";
                                }
                            });
                            return AcceptStatus.END;
                        }
                    }
                    return AcceptStatus.NO;
                } catch (IOException e) {
                    // An IO failure from docFreq() surfaces as an MinetraException with code 2006.
                    throw new MinetraException(MinetraException.IO_ERROR, "lucene internal IO error");
                }
            }
        };
    }

    /**
     * This overrides Query.toString(String) although it carries no annotation. fld is ignored.
     */
    public String toString(final String fld) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("LuceneRegexQuery(");
        buffer.append(term.field());
        buffer.append(":");
        buffer.append(term.text());
        buffer.append(" ");
        buffer.append(maxTermCount);
        buffer.append(" ");
        buffer.append(maxDocFreq);
        buffer.append(" ");
        buffer.append(ToStringUtils.boost(getBoost()));
        buffer.append(")");
        return buffer.toString();
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + maxTermCount;
        result = 31 * result + maxDocFreq;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // The getClass check keeps subclass instances unequal even when their limits match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        LuceneRegexQuery other = (LuceneRegexQuery) obj;
        if (other.maxTermCount != maxTermCount) {
            return false;
        }
        if (other.maxDocFreq != maxDocFreq) {
            return false;
        }
        return true;
    }
}
