/*
 * Records, per session, which segment ids were set to DETACH_POINT or DETACHED, and turns them
 * into an external index state update on that session. The static methods all work on one shared
 * instance. When a session's locks are downgraded, the update is made and the session's entries
 * are cleared; on release, the update is made but the entries are kept.
 */
package com.minetra.kernel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSegmentIf;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Tracks, per session, the segments that were switched to the
 * {@link MinetraSegmentIf.SegmentState#DETACH_POINT} or {@link MinetraSegmentIf.SegmentState#DETACHED} state.
 * On commit or downgrade the external index state of these segments is
 * updated through the session.
 *
 */
public class SegmentDetachHandler extends DetachedSegmentTracker {

    private static final SegmentDetachHandler sharedInstance = new SegmentDetachHandler();

    public static void setDetachState(boolean isDetachPoint, String segmentId, Session session) {
        sharedInstance.addSegmentId(isDetachPoint, segmentId, session);
    }

    public static void setDetachState(boolean isDetachPoint, Collection<String> segmentIds, Session session) {
        sharedInstance.addSegmentIds(isDetachPoint, segmentIds, session);
    }

    public static boolean isSegmentRegistered(String segmentId, Session session) {
        return sharedInstance.isKnown(segmentId, session);
    }

    @Override
    protected void onLocksDowngrade(Session session, boolean downgradeLocks) {
        updateSegmentStates(session);
        clear(session);
    }

    @Override
    protected void onRelease(Session session) {
        updateSegmentStates(session);
    }

    private void updateSegmentStates(Session session) {
        // A session with nothing recorded causes no update.
        Map<MinetraSegmentIf.SegmentState, Collection<String>> transaction = get(session);
        if (transaction == null) {
            return;
        }
        Map<String, MinetraSegmentIf.SegmentState> subIndexesToUpdate = Maps.newHashMap();

        Collection<String> detachPoints = transaction.get(MinetraSegmentIf.SegmentState.DETACH_POINT);
        Collection<String> detached = transaction.get(MinetraSegmentIf.SegmentState.DETACHED);

        // DETACHED ids are written after DETACH_POINT ids, so an id recorded under both ends up as
        // DETACHED in the map.
        putSegmentStates(subIndexesToUpdate, MinetraSegmentIf.SegmentState.DETACH_POINT, detachPoints);
        putSegmentStates(subIndexesToUpdate, MinetraSegmentIf.SegmentState.DETACHED, detached);

        // Passes the union of both id sets, READ_WRITE, and the per-id state map to the session.
        session.setExternalIndexState(
            Sets.union((Set<String>) detachPoints, (Set<String>) detached), MinetraSegmentIf.SegmentState.READ_WRITE, subIndexesToUpdate);
    }

    static void putSegmentStates(Map<String, MinetraSegmentIf.SegmentState> map, MinetraSegmentIf.SegmentState state, Collection<String> ids) {
        for (String segmId : ids) {
            map.put(segmId, state);
        }
    }

}
