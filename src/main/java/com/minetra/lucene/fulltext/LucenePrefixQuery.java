/*
 * Builds a prefix query whose term expansion can be capped by a count of accepted terms and by
 * document frequency. The constructor stores the limits and the cutoff flag, then picks a rewrite
 * method through the overridden setRewriteMethod, which wraps it when cutoff is on. During
 * rewrite, getTermsEnum wraps the prefix term enumeration in a filter that skips frequent terms
 * and ends the enumeration once the count is reached. Equality and hashing add the two limits to
 * the inherited comparison.
 */
package com.minetra.lucene.fulltext;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.lucene.xqft.LucenePrefixQuery.WholeIndexRewrite;

import java.io.IOException;

import org.apache.lucene.index.FilteredTermsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.ToStringUtils;
import org.slf4j.Logger;

public class LucenePrefixQuery extends PrefixQuery {

    private static final Logger LOGGER = Loggers.getQueryLogger();

    /**
     * candidates from the prefix beyond this number are cut off (Integer.MAX_VALUE when no cutoff is applied)
     */
    private final int maxExpandTermNumber;

    /**
     * terms that appear in more than this number of documents are ignored (Integer.MAX_VALUE when no cutoff is applied)
     */
    private final int maxFreq;

    /**
     * whether do the cutoff
     */
    private final boolean cutoff;

    public LucenePrefixQuery(final Term term, final int maxExpandTermNumber, final int maxFreq, final boolean cutoff) {
        super(term);
        // This must stay before the setRewriteMethod calls below, because the override reads
        // cutoff; a final field read before assignment is still false, and the method would then
        // go unwrapped.
        this.cutoff = cutoff;
        if (cutoff) {
            this.maxExpandTermNumber = maxExpandTermNumber;
            this.maxFreq = maxFreq;
            setRewriteMethod(SCORING_BOOLEAN_QUERY_REWRITE);
        } else {
            // Without cutoff, both limits are Integer.MAX_VALUE, so in practice every prefix term
            // passes the checks in accept.
            this.maxExpandTermNumber = Integer.MAX_VALUE;
            this.maxFreq = Integer.MAX_VALUE;
            setRewriteMethod(CONSTANT_SCORE_AUTO_REWRITE_DEFAULT);
            LOGGER.warn("No cutoff logic applied for LucenePrefixQuery");
        }
    }

    /**
     * With cutoff, every rewrite method runs on the whole index as one segment, so the term limit
     * and the document frequency check below hold for the whole index, not for each segment.
     */
    @Override
    public void setRewriteMethod(final RewriteMethod method) {
        super.setRewriteMethod(cutoff ? new WholeIndexRewrite(method) : method);
    }

    @Override
    /**
     * this method controls how the matched prefix is accepted.
     * if a prefix matches > the threshold, it is cut off
     */
    protected FilteredTermsEnum getTermsEnum(final Terms terms, final AttributeSource atts) throws IOException {
        // The inherited enumeration already yields only terms with the prefix. Passing false reads
        // it from its start without an initial seek.
        TermsEnum termEnum = super.getTermsEnum(terms, atts);
        return new FilteredTermsEnum(termEnum, false) {

            private StringBuilder traceBuffer;
            // termCount belongs to this enumeration instance, so each getTermsEnum call starts
            // counting from zero.
            private int termCount;

            @Override
            protected AcceptStatus accept(final BytesRef term) {
                try {
                    // A term found in more than maxFreq documents gets NO. It is skipped and is
                    // not counted toward the term limit.
                    if (docFreq() <= maxFreq) {
                        // The post-increment compares the count from before this term. With
                        // maxExpandTermNumber 3, the first three qualifying terms see 0, 1 and 2
                        // and are accepted; the fourth sees 3 and stops.
                        if (termCount++ < maxExpandTermNumber) {
                            if (LOGGER.isTraceEnabled()) {
                                if (traceBuffer == null) {
                                    traceBuffer = new StringBuilder();
                                    traceBuffer.append("field: " + getPrefix().field() + " prefix: " + getPrefix().text() + " candidates: ");
                                }
                                traceBuffer.append(term.utf8ToString() + ",");
                            }
                            return AcceptStatus.YES;
                        } else {
                            // END stops the whole enumeration, so no later term is examined. The
                            // collected trace is logged only here. A buffer that is still null
                            // means nothing was accepted, as when maxExpandTermNumber is 0.
                            if (LOGGER.isTraceEnabled()) {
                                if (traceBuffer == null) {
                                    traceBuffer = new StringBuilder();
                                    traceBuffer.append("field: " + getPrefix().field() + " prefix: " + getPrefix().text() + " candidates: no candidate");
                                }
                                LOGGER.trace(traceBuffer.toString());
                            }
                            // The message is built in an anonymous object's toString, which SLF4J
                            // calls only when WARN is enabled.
                            LOGGER.warn("{}",new Object() {
                                @Override
                                public String toString() {
                                    return "field:" + getPrefix().field() + " prefix:" + getPrefix().text() + " has been expanded into " + maxExpandTermNumber + " terms, and has been cut off";
                                }
                            });
                            return AcceptStatus.END;
                        }
                    }
                    return AcceptStatus.NO;
                } catch (IOException e) {
                    // An IO failure from docFreq() reaches callers as an MinetraException with code
                    // 2006.
                    throw new MinetraException(MinetraException.IO_ERROR, "lucene internal IO error");
                }
            }
        };
    }

    @Override
    public String toString(final String fld) {
        // fld is ignored; the output carries the field, prefix, both limits, boost and the cutoff
        // flag.
        StringBuilder buffer = new StringBuilder();
        buffer.append("LucenePrefixQuery(");
        buffer.append(getPrefix().field());
        buffer.append(":");
        buffer.append(getPrefix().text());
        buffer.append(" ");
        buffer.append(maxExpandTermNumber);
        buffer.append(" ");
        buffer.append(maxFreq);
        buffer.append(" ");
        buffer.append(ToStringUtils.boost(getBoost()));
        buffer.append(" ");
        buffer.append("cutoff:"+cutoff);
        buffer.append(")");
        return buffer.toString();
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + maxExpandTermNumber;
        result = 31 * result + maxFreq;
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
        // The getClass check keeps subclass instances unequal. Beyond the inherited state, only
        // the two limits are compared.
        if (getClass() != obj.getClass()) {
            return false;
        }
        LucenePrefixQuery other = (LucenePrefixQuery) obj;
        if (other.maxExpandTermNumber != maxExpandTermNumber) {
            return false;
        }
        if (other.maxFreq != maxFreq) {
            return false;
        }
        return true;
    }
}
