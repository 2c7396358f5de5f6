/*
 * Keeps, per session, the segment ids registered as detach points or as detached, and restores
 * them when the session's locks change. All access goes through one shared instance, and the
 * static helpers forward to the inherited registry methods. When locks are downgraded or released,
 * the session's stored map from state to ids is turned into a per-id record of the state each
 * segment held. The session is then told to set the external index state of all those segments to
 * READ_WRITE. A downgrade also drops the session's entry, while a release leaves it in place.
 */
package com.minetra.kernel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import static com.minetra.core.interfaces.MinetraSegmentIf.SegmentState.DETACHED;
import static com.minetra.core.interfaces.MinetraSegmentIf.SegmentState.DETACH_POINT;
import static com.minetra.core.interfaces.MinetraSegmentIf.SegmentState.READ_WRITE;

/**
 * Temporary replace segment states.
 */
public class DetachStateManager extends DetachRegistry {
    private static final DetachStateManager INSTANCE = new DetachStateManager();

    static DetachStateManager getInstance() {
        return INSTANCE;
    }

    public static void registerSegment(boolean isDetachPoint, String segmentId, Session session) {
        INSTANCE.addSegmentId(isDetachPoint, segmentId, session);
    }

    public static void registerSegments(boolean isDetachPoint, Collection<String> segmentIds, Session session) {
        INSTANCE.addSegmentIds(isDetachPoint, segmentIds, session);
    }

    public static boolean hasSegment(String segmentId, Session session) {
        return INSTANCE.containsSegment(segmentId, session);
    }


    /**
     * updateExternalIndexStates must run before removeValue, because it reads the very entry that
     * removeValue discards.
     */
    @Override
    protected void onLocksDowngrade(Session session, boolean downgradeLocks) {
        updateExternalIndexStates(session);
        removeValue(session);
    }

    @Override
    protected void onRelease(Session session) {
        updateExternalIndexStates(session);
    }

    /**
     * A null value means the session registered nothing, so nothing is changed. Otherwise the
     * union of both id collections is switched to READ_WRITE, and segmentsToTurnBack records each
     * id's previous state.
     */
    private void updateExternalIndexStates(Session session) {
        Map<SegmentState, Collection<String>> segmentStates = (Map) getValue(session);
        if (segmentStates == null) return;

        Map<String, SegmentState> segmentsToTurnBack = Maps.newHashMap();
        Collection<String> detachPointSegments = segmentStates.get(DETACH_POINT);
        Collection<String> detachedSegments = segmentStates.get(DETACHED);
        putState(segmentsToTurnBack, DETACH_POINT, detachPointSegments);
        // DETACHED ids are put after DETACH_POINT ids, so an id registered both ways ends up
        // recorded as DETACHED.
        putState(segmentsToTurnBack, DETACHED, detachedSegments);

        session.setExternalIndexState(Sets.union((Set) detachPointSegments, (Set) detachedSegments), READ_WRITE, segmentsToTurnBack);
    }

    /**
     * Writes the same state for every id, and a later call overwrites earlier entries for the same
     * id.
     */
    static void putState(Map<String, SegmentState> map, SegmentState state, Collection<String> segments) {
        for (String segmId : segments) {
            map.put(segmId, state);
        }
    }
}
