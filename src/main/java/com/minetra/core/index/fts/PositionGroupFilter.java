/*
 * Passes input tokens through unchanged while tracking groups: a token plus any following tokens
 * with position increment zero. Each refill reads a whole group into bufferedStates via fillGroup,
 * parking the first token of the next group in pendingState, and later calls restore the buffered
 * states one at a time. isGroupStart holds for tokens of the first group, and isGroupComplete for
 * tokens of the last one.
 */
package com.minetra.core.index.fts;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;

/**
 * Filter that buffers groups of tokens sharing the same position (position
 * increment zero) and tells whether the current token belongs to the first
 * or the last group of the stream.
 */
public final class PositionGroupFilter extends TokenFilter {

    /**
     * Null when the input has no increment attribute; then every token counts as a new position,
     * so each group holds a single token.
     */
    private final PositionIncrementAttribute posIncrAtt;
    
    // Buffered attribute states
    private final LinkedList<AttributeSource.State> bufferedStates = Lists.newLinkedList();
    /**
     * First token of the next group, read while looking for the end of the current one; it seeds
     * the next refill.
     */
    private AttributeSource.State pendingState;
    
    /**
     * Set by each refill: true when the input ran out during that refill, so the buffered group is
     * the last.
     */
    private boolean groupEnded;
    /**
     * pendingStart stays true until the first group has been fully handed out; currentStart copies
     * it for the token just returned.
     */
    private boolean pendingStart = true;
    private boolean currentStart = true;

    public PositionGroupFilter(TokenStream input) {
        super(input);
        this.posIncrAtt = hasAttribute(PositionIncrementAttribute.class) ? getAttribute(PositionIncrementAttribute.class) : null;
    }

    @Override
    public boolean incrementToken() throws IOException {
        AttributeSource.State currentState;
        if (bufferedStates.isEmpty()) {
            if (pendingState == null) {
                if (!input.incrementToken()) {
                    return false;
                }
                // captureState keeps this token's attributes before fillGroup reads on and
                // overwrites them.
                bufferedStates.add(input.captureState());
                groupEnded = fillGroup();
            } 
            else {
                bufferedStates.add(pendingState);
                pendingState = null;
                groupEnded = fillGroup();
            }
        }
        
        // Restoring writes the buffered token's attributes back into the shared attribute source,
        // which consumers read once this call returns.
        currentState = bufferedStates.removeFirst();
        input.restoreState(currentState);
		
        currentStart = pendingStart;

        if (bufferedStates.isEmpty()) {
            // Cleared only after a group's last token is handed out, so that token still reports a
            // start. Tokens a, b (increment 0), c give start flags true, true, false and complete
            // flags false, false, true.
            pendingStart = false;
        }

        return true;
    }

    /**
     * 
     * @return Returns <code>true</code> if the current token belongs to the
     * first group of tokens of the stream.
     */
    public boolean isGroupStart() {
        return currentStart;
    }
    
    /**
     * 
     * @return Returns <code>true</code> if the current token belongs to the
     * last group of tokens of the stream.
     */
    public boolean isGroupComplete() {
        return groupEnded;
    }
    
    private boolean fillGroup() throws IOException {
        while (input.incrementToken()) {
            if (!isSamePosition()) {
                pendingState = input.captureState();
                return false;
            }
            bufferedStates.add(input.captureState());
        }
        return true;
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        bufferedStates.clear();
        pendingState = null;
        groupEnded = false;
        pendingStart = true;
        currentStart = true;
    }

    private boolean isSamePosition() {
        // A zero increment means the token stacks on the previous position.
        int increment = (this.posIncrAtt == null) ? 1 : this.posIncrAtt.getPositionIncrement();
        return increment == 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (this.pendingStart ? 1231 : 1237);
        result = prime * result + (this.currentStart ? 1231 : 1237);
        result = prime * result + (this.groupEnded ? 1231 : 1237);
        result = prime * result + ((this.bufferedStates == null) ? 0 : this.bufferedStates.hashCode());
        result = prime * result + ((this.pendingState == null) ? 0 : this.pendingState.hashCode());
        result = prime * result + ((this.posIncrAtt == null) ? 0 : this.posIncrAtt.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (!(obj instanceof PositionGroupFilter)) return false;
        PositionGroupFilter other = (PositionGroupFilter) obj;
        if (this.pendingStart != other.pendingStart) return false;
        if (this.currentStart != other.currentStart) return false;
        if (this.groupEnded != other.groupEnded) return false;
        if (this.bufferedStates == null) {
            if (other.bufferedStates != null) return false;
        }
        else if (!this.bufferedStates.equals(other.bufferedStates)) return false;
        if (this.pendingState == null) {
            if (other.pendingState != null) return false;
        }
        else if (!this.pendingState.equals(other.pendingState)) return false;
        if (this.posIncrAtt == null) {
            if (other.posIncrAtt != null) return false;
        }
        else if (!this.posIncrAtt.equals(other.posIncrAtt)) return false;
        return true;
    }

}
