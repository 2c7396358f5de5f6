package com.minetra.core.index;

import java.util.List;

/**
 * Exposes match positions and the length of matched text for highlighting.
 */
public interface PositionedIndex 
{
    
    /**
     * Length of the matched text.
     */
    int getMatchLength();

    /**
     * Adds the positions of the matches to the given container.
     */
    void addPositions(List<Integer> container);
    
    /**
     * Replaces the contents of the given container with the lengths of the matches.
     */
    void collectMatchLengths(List<Integer> container);

}
