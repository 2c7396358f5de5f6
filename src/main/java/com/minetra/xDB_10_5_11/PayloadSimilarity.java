package com.minetra.xDB_10_5_11;

import com.minetra.index.interfaces.MinetraScoreCustomizerIf;

import java.util.Arrays;

import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.util.BytesRef;

/**
 * A specialized Similarity object for handling payloads. This object extends the DefaultSimilarity class and override
 * the scorePayload method. This customized method will pass the requests to {@link MinetraScoreCustomizerIf}.
 *
 */
public class PayloadSimilarity extends DefaultSimilarity {
    private final MinetraScoreCustomizerIf scoreCustomizer;

    /**
     * Create a new instance of this object with a reference to the {@link MinetraScoreCustomizerIf}.
     *
     * @param xhScoreCustomizer
     *            the customizer that scores the payloads
     */
    public PayloadSimilarity(final MinetraScoreCustomizerIf xhScoreCustomizer) {
        this.scoreCustomizer = xhScoreCustomizer;
    }

    /** {@inheritDoc} */
    @Override
    public float scorePayload(final int docId, final int start, final int end, final BytesRef payload) {
        // The customizer receives only the payload bytes. It gets doc id -1 and an empty field
        // name, and start and end are not passed on.
        String fieldName = "";
        // Copies exactly the payload slice, so offset 0 and length bytes.length describe it.
        byte[] bytes = Arrays.copyOfRange(payload.bytes, payload.offset, payload.offset + payload.length);
        return scoreCustomizer.scorePayload(-1, fieldName, 0, bytes.length, bytes, 0, bytes.length);
    }
}
