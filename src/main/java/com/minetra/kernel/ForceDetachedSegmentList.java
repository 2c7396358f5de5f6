package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;

import java.util.Collection;
import java.util.Map;

/**
 * Maintains an in-memory list of segment IDs per session that are detached on commit and checkpoint.
 */

public class ForceDetachedSegmentList extends SegmentList {

    /**
     * Single instance; the static methods are the only access to the per-session sets.
     */
    private static final ForceDetachedSegmentList INSTANCE = new ForceDetachedSegmentList();

    /**
     * Registers an individual segment in the force detach segment list of the session that is passed in,
     * together with the state in which the segment needs to be put on commit.
     *
     * @param isDetachPoint true if segment shall be detach point
     * @param segmentId     the id of affected segment
     */
    public static void registerSegment(boolean isDetachPoint, String segmentId, Session session) {
        INSTANCE.register(isDetachPoint, segmentId, session);
    }

    /**
     * The same as the method above, but the affected segments are provided as a collection.
     *
     * @param isDetachPoint true if segment shall be detach point
     * @param allSegments   collection of segment ids
     */
    public static void registerSegments(boolean isDetachPoint, Collection<String> allSegments, Session session) {
        INSTANCE.register(isDetachPoint, allSegments, session);
    }

    static boolean unregisterSegment(boolean isDetachPoint, String segmentId, Session session) {
        return INSTANCE.unregister(isDetachPoint, segmentId, session);
    }

    public static boolean isSegmentRegistered(String segmentId, Session session) {
        return INSTANCE.isRegistered(segmentId, session);
    }

    public static boolean isSegmentRegisteredAsDetached(String segmentId, Session session) {
        return INSTANCE.isInDetachedSet(segmentId, session);
    }

    public static boolean isSegmentRegisteredAsDetachPoint(String segmentId, Session session) {
        return INSTANCE.isInDetachPointSet(segmentId, session);
    }


    private void detachSegments(Session session) {
        Map<MinetraSegmentIf.SegmentState, Collection<String>> segmentMap = get(session);
        if (segmentMap != null) {
            Collection<String> detachPointSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACH_POINT);
            Collection<String> detachedSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACHED);

            // Detach points are detached with true first, then plain detached segments with false.
            for (String detachPoint : detachPointSet) {
                session.getDatabase().getSegment(detachPoint).detach(true);
            }
            for (String detached : detachedSet) {
                session.getDatabase().getSegment(detached).detach(false);
            }
        }
    }

    @Override
    protected void onRelease(Session session) {
        // Registrations are kept after commit; only checkpoint clears them.
        detachSegments(session);
    }

    @Override
    protected void onLocksDowngrade(Session session, boolean downgradeLocks) {
        detachSegments(session);
        // Cleared after detaching, so the same segments are not detached again at the next
        // checkpoint.
        clear(session);
    }

}
