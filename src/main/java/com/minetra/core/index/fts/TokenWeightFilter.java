package com.minetra.core.index.fts;

import com.minetra.index.interfaces.MinetraWeightAttribute;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Simply put MinetraWeightAttributes on tokens; 1 for now
 */
final class TokenWeightFilter extends TokenFilter {

    // Attribute containing the current term
    private final CharTermAttribute termAttribute;

    // Attribute containing the weight of the current term
    private final MinetraWeightAttribute weightAttribute = addAttribute(MinetraWeightAttribute.class);

    
    /**
     * Wraps an analyzer chain so that every token it emits carries an MinetraWeightAttribute.
     */
    public TokenWeightFilter(TokenStream input) {
        super(input);

        // The term attribute comes from the wrapped stream, not from addAttribute, so the input
        // must already provide a CharTermAttribute. The assert only checks this when assertions
        // are enabled.
        termAttribute  = input.getAttribute(CharTermAttribute.class);
        assert(termAttribute != null);
    }
    
    @Override
    public boolean incrementToken() throws IOException {
        // The weight is written only when the input produced a token. At end of stream the
        // attribute is left as it was.
        boolean incrementToken = input.incrementToken();
        if (incrementToken){
            String term = TermAttributeUtil.getTerm(this.termAttribute);

            float weight = getWeight(term);

            this.weightAttribute.setWeight(weight);
        }
        return incrementToken;
    }

    /**
     * Returns the weight for a term
     */
    private float getWeight(String term){

        // Every term gets weight 1, whatever its text.
        return 1;

    }

}
