package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraConsistencyCheckerIf;

/**
 * Consistency checker that can also corrupt a segment, for testing the checker
 * against inconsistencies.
 */
public interface DatabaseConsistencyChekerWithCorruption extends MinetraConsistencyCheckerIf {

    /**
     * Corrupts the given segment.
     *
     * @param segId the segment id
     * @param corruptionType the kind of corruption
     * @param corruptionParam parameter of the corruption, depending on the type
     */
    void corruptSegment(String segId, Segment.SegmentCorruptionType corruptionType, Object corruptionParam);

}
