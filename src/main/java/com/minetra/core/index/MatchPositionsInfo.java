/*
 * Fills caller lists with match positions and unit lengths, and reports a match length.
 */
package com.minetra.core.index;

import java.util.List;

public interface MatchPositionsInfo {

    public void getMatchPositions(List<Integer> dest);

    public void getMatchUnitsLengths(List<Integer> dest);

    public int getMatchLength();
}
