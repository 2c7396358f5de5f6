package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores the segments registered within a session as detached or as detach point.
 * @see AttachedSegmentList
 */
public class DetachedSegmentList extends SegmentList {
	
	/**
	 * One shared instance. The registrations it holds are looked up per session.
	 */
	private static final DetachedSegmentList INSTANCE = new DetachedSegmentList();

    /**
     * Registers the segment as detached or detach point.
     * @param isDetachPoint If false a detached segment otherwise a detach point.
     * @param segmentId The name of the segment to be registered.
     * @param session The session.
     */
	public static void registerSegment(final boolean isDetachPoint, String segmentId, final Session session) {
        INSTANCE.register(isDetachPoint, segmentId, session);
    }

	/**
	 * Registers the segments as detached or detach point.
	 * @param isDetachPoint If false a detached segment otherwise a detach point.
	 * @param segmentIds The names of the segments to be registered.
     * @param session The session.
	 */
	public static void registerSegments(final boolean isDetachPoint, final Collection<String> segmentIds, final Session session) {
        INSTANCE.register(isDetachPoint, segmentIds, session);
    }

	/**
	 * Deregisters the segment as detached or detach point.
	 * @param isDetachPoint If false a detached segment otherwise a detach point.
	 * @param segmentId The name of the segment to be deregistered.
	 * @param session The session.
	 * @return If the segment was registered as indicated as detached point or detached it returns true otherwise
	 * false.
	 */
	public static boolean unregisterSegment(final boolean isDetachPoint, String segmentId, final Session session) {
        return INSTANCE.unregister(isDetachPoint, segmentId, session);
    }

	/**
	 * Deregisters the segments as detached or detach point.
	 * @param isDetachPoint If false a detached segment otherwise a detach point.
	 * @param segmentIds The names of the segments to be deregistered.
	 * @param session The session.
	 * @return If all segments were registered as indicated as detached point or detached it returns true otherwise
	 * false.
	 */
	public static boolean unregisterSegments(final boolean isDetachPoint, final Collection<String> segmentIds, final Session session) {
        return INSTANCE.unregister(isDetachPoint, segmentIds, session);
    }

    /**
     * @see SegmentList#isRegistered
     */
	public static boolean isSegmentRegistered(String segmentId, final Session session) {
        return INSTANCE.isRegistered(segmentId, session);
    }

    /**
     * @see SegmentList#isInDetachedSet
     */
	public static boolean isSegmentRegisteredAsDetached(String segmentId, final Session session) {
        return INSTANCE.isInDetachedSet(segmentId, session);
    }

	/**
	 * Tests if a segment is registered as detach point.
	 * @param segmentId The name of the segment.
	 * @return True if the segment is registered as detach point, false oterwise.
	 */
	public static boolean isSegmentRegisteredAsDetachPoint(String segmentId, final Session session) {
        return INSTANCE.isInDetachPointSet(segmentId, session);
    }

    /**
     * Detaches every segment registered in the session: detach points are paired with true and
     * detached segments with false. Both map entries are cast to Set, so both must be present and
     * be sets.
     */
    private void detachSegments(final Session session) {
    	@SuppressWarnings("unchecked")

		final Map<MinetraSegmentIf.SegmentState, Collection<String>> segmentMap = get(session);

    	if (segmentMap != null) {

            final Collection<String> detachPointSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACH_POINT);
            final Collection<String> detachedSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACHED);

            // Every segment is recorded as previously READ_ONLY before the external index state is
            // switched to DETACHED.
            final Map<String, MinetraSegmentIf.SegmentState> oldStates = Maps.newHashMap();
			AttachedSegmentList.addSegments(oldStates, MinetraSegmentIf.SegmentState.READ_ONLY, detachPointSet);
			AttachedSegmentList.addSegments(oldStates, MinetraSegmentIf.SegmentState.READ_ONLY, detachedSet);

            final Set<String> union = Sets.union((Set<String>) detachPointSet, (Set<String>) detachedSet);
            // Nothing is changed when both sets are empty.
            if (!union.isEmpty()) {

                session.setExternalIndexState(union, MinetraSegmentIf.SegmentState.DETACHED, oldStates);

                final List<Pair<String, Boolean>> list = Lists.newArrayList();
        		for (final String detachPoint : detachPointSet) list.add(new Pair<String, Boolean>(detachPoint, true));
        		for (final String detached : detachedSet) list.add(new Pair<String, Boolean>(detached, false));

                final DatabaseImpl dbRef = session.getDatabase();
                session.detachSegments(dbRef, list);
            }
    	}
    }

    /**
     * A checkpoint detaches and then drops the session's registrations, while commit detaches but
     * keeps them.
     */
    @Override
    protected void onLocksDowngrade(final Session session, final boolean downgradeLocks) {
        detachSegments(session);
        clear(session);
    }

    @Override
    protected void onRelease(final Session session) {
    	detachSegments(session);
    }
}
