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
     * Removes the positions of the matches from the given container.
     */
    void removePositions(List<Integer> container);

}
