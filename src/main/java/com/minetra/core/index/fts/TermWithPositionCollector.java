/*
 * Reads a token stream through PositionGroupFilter and reports each token's text, position,
 * weight, compound flag and group start and end flags to a callback. collectTerms adds one
 * TermWithPosition per token to a collection, and forEachTerm does the walk and returns the
 * position counter, so callers can continue numbering from it. The stream is reset, ended and
 * closed here, and IO errors surface as MinetraAnalyzerIOException.
 */
package com.minetra.core.index.fts;

import com.minetra.core.index.TermWithPosition;
import com.minetra.error.MinetraAnalyzerIOException;
import com.minetra.index.interfaces.TokenMetadata;
import com.minetra.index.interfaces.MinetraCompoundAttribute;
import com.minetra.index.interfaces.MinetraWeightAttribute;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.BytesRef;

public final class TermWithPositionCollector {

    private TermWithPositionCollector() {
    }

    /**
     * @param includeStartEndFlagsInPosition
     *            If true, the first and last token flags are stored in each collected term
     */
    public static int collectTerms(TokenStream ts, final Collection<TermWithPosition> terms, boolean hasLegacyPositions, int origPosition, final boolean includeStartEndFlagsInPosition ) {

        return forEachTerm(ts, hasLegacyPositions, origPosition, new TermCallback() {
            @Override
            public void accept(String term, int position, float weight, boolean isComponent, boolean firstToken, boolean lastToken) {
                // Without the flag, the shorter constructor is used and the group start and end
                // flags are dropped.
                if (includeStartEndFlagsInPosition) {
                    terms.add(new TermWithPosition(term, position, weight, isComponent, firstToken, lastToken));
                }
                else {
                    terms.add(new TermWithPosition(term, position, weight, isComponent));
                }
            }
        });
    }

    public static int forEachTerm(TokenStream ts, boolean hasLegacyPositions, int position, TermCallback action) {
        PositionGroupFilter tsWithSE = null;
        try {
            tsWithSE = new PositionGroupFilter(ts);
            // Resetting the wrapper resets the wrapped stream as well and starts group tracking
            // afresh.
            tsWithSE.reset();
            int tokenPos = position;
            if (tsWithSE.incrementToken()) {
                CharTermAttribute termAtt = tsWithSE.getAttribute(CharTermAttribute.class);
                // A stream without a term attribute, like an empty stream, returns the start
                // position unchanged.
                if (termAtt == null)
                    return position;

                // In legacy mode increments are ignored and positions come only from the count
                // after each token.
                PositionIncrementAttribute posIncrAtt = !hasLegacyPositions && tsWithSE.hasAttribute(PositionIncrementAttribute.class) ? tsWithSE
                        .getAttribute(PositionIncrementAttribute.class) : null;
                MinetraWeightAttribute weightAtt = tsWithSE.hasAttribute(MinetraWeightAttribute.class) ? tsWithSE.getAttribute(MinetraWeightAttribute.class) : null;
                MinetraCompoundAttribute comAtt = tsWithSE.hasAttribute(MinetraCompoundAttribute.class) ? tsWithSE
                        .getAttribute(MinetraCompoundAttribute.class) : null;
                // Payload weights are read only when there is no weight attribute; with neither,
                // the weight is 1.
                PayloadAttribute payloadAtt = (weightAtt == null) && tsWithSE.hasAttribute(PayloadAttribute.class) ? tsWithSE
                        .getAttribute(PayloadAttribute.class) : null;
                boolean hasNext;
                do {
                    String term = TermAttributeUtil.getTerm(termAtt);
                    // Non-legacy positions add the increment before use, so starting at 0 with
                    // increments 1, 0, 1 gives 1, 1, 2, and 2 is returned.
                    if (!hasLegacyPositions)
                        tokenPos += (posIncrAtt == null) ? 1 : posIncrAtt.getPositionIncrement();
                    float weight = (weightAtt != null) ? weightAtt.getWeight() : payloadWeight(payloadAtt, 1f);
                    boolean isComponent = (comAtt != null) ? comAtt.getIsComponent() : false;
                    action.accept(term, tokenPos, weight, isComponent, tsWithSE.isGroupStart(), tsWithSE.isGroupComplete());
                    hasNext = tsWithSE.incrementToken();
                    // Legacy positions count up after use, so starting at 0 three tokens get 0, 1,
                    // 2 and the method returns 3.
                    if (hasLegacyPositions)
                        ++tokenPos;
                } while (hasNext);
            }
            tsWithSE.end();
            return tokenPos;
        } catch (IOException e) {
            throw new MinetraAnalyzerIOException();
        } finally {
            try {
                if (tsWithSE != null)
                    tsWithSE.close();
            } catch (IOException e) {
                throw new MinetraAnalyzerIOException();
            }
        }
    }

    private static float payloadWeight(PayloadAttribute payloadAtt, float def) {
        // When there is no payload, or it decodes to null metadata, def is returned.
        final BytesRef payload = (payloadAtt == null) ? null : payloadAtt.getPayload();
        if (payload != null) {
            final byte [] data = payload.bytes;
            TokenMetadata metadata = TokenMetadata.decode(data);
            if (metadata != null) {
                return metadata.getWeight();
            }
        }
        return def;
    }

    /**
     * Receives one call per token, in stream order.
     */
    public interface TermCallback {
        void accept(String term, int position, float weight, boolean isComponent, boolean firstToken, boolean lastToken);
    }
}
