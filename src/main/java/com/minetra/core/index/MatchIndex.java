package com.minetra.core.index;

import java.util.List;

/**
 * A {@link MatchIndex} reports the match length and the group values of the current match.
 */
public interface MatchIndex {

    /**
     * @return the length of the match.
     */
    int getMatchLength();

    /**
     * @param groups A list of Integers to which the values are added.
     */
    void addStartPositions(List<Integer> groups);

    /**
     * @param groups A list of Integers to which the values are added.
     */
    void addEndPositions(List<Integer> groups);
}
