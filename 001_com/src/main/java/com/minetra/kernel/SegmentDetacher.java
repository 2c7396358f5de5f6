/*
 * Records, per session, which segment IDs have been detached, split into detach points and plain
 * detached segments, and applies them when the session commits or downgrades. Every static method
 * forwards to one shared instance, so callers never create this class. On commit or downgrade,
 * both pending sets are marked DETACHED in the session's external index state, then passed to the
 * session for detaching. Only a downgrade also clears the session's recorded IDs afterwards.
 */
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
 * This utility class keeps track of which segment IDs have been detached
 * in a session, and detaches them when the session commits or downgrades.
 */
public class SegmentDetacher extends DetachedSegmentTracker {

    /**
     * The single tracker shared by all sessions; the inherited get(session) and clear(session)
     * keep the data for each session apart.
     */
    private static final SegmentDetacher INSTANCE = new SegmentDetacher();

    /**
     * Register a segment ID that has been detached in this transaction.
     *
     * @param segment the segment that has been detached.
     * @param session The session in which the segment was detached.
     */
    public static void detach(boolean isDetachPoint, String segment, Session session) {
        INSTANCE.addSegmentId(isDetachPoint, segment, session);
    }

    public static void detach(boolean isDetachPoint, Collection<String> segments,
                              Session session) {
        INSTANCE.addSegmentIds(isDetachPoint, segments, session);
    }

    public static boolean isDetached(boolean isDetachPoint, String segmentId,
                                     Session session) {
        return INSTANCE.removeSegmentId(isDetachPoint, segmentId, session);
    }

    public static boolean isDetached(boolean isDetachPoint,
                                     Collection<String> segmentIds, Session session) {
        return INSTANCE.removeSegmentIds(isDetachPoint, segmentIds, session);
    }

    public static boolean isDetachPoint2(String segmentId, Session session) {
        return INSTANCE.isKnown(segmentId, session);
    }

    public static boolean isDetachedSegment(String segmentId, Session session) {
        return INSTANCE.isDetached(segmentId, session);
    }

    public static boolean isAttached(String segmentId, Session session) {
        return INSTANCE.isDetachPoint(segmentId, session);
    }

    /**
     * Detach all segment IDs in this transaction.
     *
     * @param session The session that contains the set of segments to detach.
     */
    @SuppressWarnings("unchecked")
    private void detachPendingSegments(Session session) {
        // The tracker's value for a session is a map from segment state to IDs; it is null when
        // nothing was recorded for that session, and then nothing happens.
        Map<MinetraSegmentIf.SegmentState, Collection<String>> segmentMap =
                (Map<MinetraSegmentIf.SegmentState, Collection<String>>) get(session);
        if (segmentMap != null) {
            Collection<String> detachPointSet =
                    segmentMap.get(MinetraSegmentIf.SegmentState.DETACH_POINT);
            Collection<String> detachedSet =
                    segmentMap.get(MinetraSegmentIf.SegmentState.DETACHED);
            Map<String, MinetraSegmentIf.SegmentState> oldStates = Maps.newHashMap();
            // Each pending ID, from either set, is given READ_ONLY as its old state in the map
            // passed with the state change below.
            SegmentStateUtils.putSegmentStates(oldStates, MinetraSegmentIf.SegmentState.READ_ONLY, detachPointSet);
            SegmentStateUtils.putSegmentStates(oldStates, MinetraSegmentIf.SegmentState.READ_ONLY, detachedSet);
            // Sets.union is a view over both sets, so an ID in both counts once here; the casts
            // require both map values to be Sets.
            Set<String> union = Sets.union((Set<String>) detachPointSet, (Set<String>) detachedSet);
            if (!union.isEmpty()) {
                session.setExternalIndexState(union, MinetraSegmentIf.SegmentState.DETACHED, oldStates);
                // Each pair carries the ID and true for a detach point or false for a detached
                // segment; an ID in both sets is added twice, once with each flag.
                List<Pair<String, Boolean>> list = Lists.newArrayList();
                for (String detachPoint : detachPointSet) {
                    list.add(new Pair<String, Boolean>(detachPoint, true));
                }
                for (String detached : detachedSet) {
                    list.add(new Pair<String, Boolean>(detached, false));
                }
                DatabaseImpl dbRef = session.getDatabase();
                session.detachSegments(dbRef, list);
            }
        }
    }

    @Override
    protected void onDowngrade(Session session, boolean downgradeLocks) {
        detachPendingSegments(session);
        // Runs after detaching so the pending IDs are still readable; onCommit leaves them in
        // place.
        clear(session);
    }

    @Override
    protected void onCommit(Session session) {
        detachPendingSegments(session);
    }
}
