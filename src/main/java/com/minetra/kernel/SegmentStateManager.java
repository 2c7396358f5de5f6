package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;

import java.util.Collection;
import java.util.Map;

/**
 * Manages the detach state critical sections of segments in a session.
 */
public class SegmentStateManager extends DetachRegistry {	
	/** Singleton instance of this manager */
	private static final SegmentStateManager INSTANCE = new SegmentStateManager();
	
	/**
	 * Marks a segment critical section as being/having been a detach point.
	 * 
	 * @param isDetachPoint Whether the segment critical section is/was a detach point.
	 * @param segment The id of a segment that has been (or currently is) a detach point.
	 * @param session The session registering this critical section.
	 */
	public static void setDetachState(boolean isDetachPoint, String segment, Session session) {
		// All static methods delegate to this one shared instance, so every caller shares the same
		// registry.
		INSTANCE.addSegmentId(isDetachPoint, segment, session);
	}

	public static void setDetachStates(boolean isDetachPoint, Collection<String> allSegments, Session session) {
		INSTANCE.addSegmentIds(isDetachPoint, allSegments, session);
	}

	/**
	 * Returns whatever removeSegmentId reports.
	 */
	static boolean removeDetachState(boolean isDetachPoint, String segmentId, Session session) {
		return INSTANCE.removeSegmentId(isDetachPoint, segmentId, session);
	}

	/**
	 * Tests whether a segment is registered with the session.
	 * 
	 * @param segment A segment id.
	 * @param session The session to test against.
	 * @return Whether the segment is registered with the session.
	 */
	public static boolean isSegmentRegistered(String segment, Session session) {
		return INSTANCE.containsSegment(segment, session);
	}

	/**
	 * Tests whether a segment had been detached by a previous operation.
	 * 
	 * @param segmentId An id of a segment.
	 * @param session The current session.
	 * @return Whether the segment critical section has been detached
	 */
	public static boolean isSegmentDetached(String segmentId, Session session) {
		return INSTANCE.isDetached(segmentId, session);
	}
	
	/**
	 * Tests whether a segment has been recorded as a detach point.
	 * 
	 * @param segmentId A segment id.
	 * 
	 * @param session The session
	 * @return Whether the segment is a detach point.
	 */
	public static boolean isSegmentDetachPoint(String segmentId, Session session) {
		return INSTANCE.isDetachPoint(segmentId, session);
	}
	
	/**
	 * Applies the various detach state changes registered with the specified session to the segment objects registered
	 * with the session's database.
	 * 
	 * @param session The session of interest.
	 */
	private void applyDetachStates(Session session) {
		Map<MinetraSegmentIf.SegmentState, Collection<String>> segmentMap = getValue(session);
		
		// Nothing to apply if the session registered no segment states.
		if (segmentMap != null) {
			// Both entries are read without null checks, so once a session has a map it must hold
			// both states.
			Collection<String> detachPointSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACH_POINT);
			Collection<String> detachedSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACHED);
			
			// Detach-points first.
			for (String detachPoint : detachPointSet) {
				session.getDatabase().getSegment(detachPoint).detach(true);
			}
			// Detached next.
			for (String detached : detachedSet) {
				session.getDatabase().getSegment(detached).detach(false);
			}
		}
	}

	/**
	 * Event override (on lock downgrade).
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void onLocksDowngrade(Session session, boolean downgradeLocks) {
		// Applies the states, then drops the session's registrations with removeValue. onRelease
		// applies them but leaves the registrations in place.
		applyDetachStates(session);
		removeValue(session);
	}

	/**
	 * Event override (on session release).
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void onRelease(Session session) {
		applyDetachStates(session);
	}
}
