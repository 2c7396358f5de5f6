package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraConsistencyCheckerIf;

/** Callbacks called by kernel while performing a consistency check. */
public interface KernelConsistencyChecker extends MinetraConsistencyCheckerIf
{
    /**
     * Report a corrupted object.
     */
    void corruptSegment( String errorMessage, Segment.SegmentCorruptionType type, Object context );
}
