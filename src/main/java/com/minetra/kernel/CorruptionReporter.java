/*
 * Extends the consistency-checker contract with a callback that reports a segment's corruption
 * type and arguments, given the segment id.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraConsistencyCheckerIf;

public interface CorruptionReporter extends MinetraConsistencyCheckerIf {
	
	void reportCorruption(String segmentId,
		Segment.SegmentCorruptionType type, Object args);
}
