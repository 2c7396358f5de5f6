/*
 * Keeps, per session, the segment ids that are to become detach points or detached segments, and
 * applies them when the session's locks are downgraded or released. All static entry points
 * forward to one shared instance, whose per-session storage comes from DetachRegistry. When
 * applied, every recorded segment moves from read-only to detached in the external index state,
 * and then the session detaches it from its database.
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

public class SegmentDetacher extends DetachRegistry {

    /**
     * One registry shared by all sessions; entries are kept apart by the session passed to each
     * call.
     */
    private static final SegmentDetacher instance = new SegmentDetacher();

    /**
     * Static entry points that delegate to the shared registry instance.
     */
    public static void setSegmentDetached(boolean isDetachPoint, String segment, Session session) {
        instance.addSegmentId(isDetachPoint, segment, session);
    }

    public static void setSegmentsDetached(boolean isDetachPoint, Collection<String> segments, Session session) {
        instance.addSegmentIds(isDetachPoint, segments, session);
    }

    public static boolean unregisterSegment(boolean isDetachPoint, String segmentId, Session session) {
        return instance.removeSegmentId(isDetachPoint, segmentId, session);
    }

    public static boolean unregisterSegments(boolean isDetachPoint, Collection<String> segmentIds, Session session) {
        return instance.removeSegmentIds(isDetachPoint, segmentIds, session);
    }

    public static boolean isSegmentRegistered(String segmentId, Session session) {
        return instance.containsSegment(segmentId, session);
    }

    public static boolean isSegmentDetached(String segmentId, Session session) {
        return instance.isDetached(segmentId, session);
    }

    public static boolean isSegmentDetachPoint(String segmentId, Session session) {
        return instance.isDetachPoint(segmentId, session);
    }

    private void applyDetach(Session session) {
        // The stored value is cast without a check to a map from segment state to id collections;
        // only the DETACH_POINT and DETACHED keys are read, and both must hold Sets for the union
        // cast.
        Map<MinetraSegmentIf.SegmentState, Collection<String>> segmentMap = (Map) getValue(session);
        if (segmentMap != null) {
            Collection<String> detachPointSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACH_POINT);
            Collection<String> detachedSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACHED);
            // Each recorded segment gets READ_ONLY as its previous state, and that map goes along
            // with the new DETACHED state.
            Map<String, MinetraSegmentIf.SegmentState> oldStates = Maps.newHashMap();
            DetachStateManager.putState(oldStates, MinetraSegmentIf.SegmentState.READ_ONLY, detachPointSet);
            DetachStateManager.putState(oldStates, MinetraSegmentIf.SegmentState.READ_ONLY, detachedSet);
            // Sets.union is a view, so an id present in both sets is counted once here. An empty
            // union skips both the index update and the detach call.
            Set<String> union = Sets.union((Set<String>) detachPointSet, (Set<String>) detachedSet);
            if (!union.isEmpty()) {
                session.setExternalIndexState(union, MinetraSegmentIf.SegmentState.DETACHED, oldStates);

                // The flag marks which ids were detach points. For example, detach points {"s1"}
                // and detached {"s2"} give [("s1", true), ("s2", false)], with all detach points
                // listed before the detached ids.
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

    /**
     * Applies the pending detach and then removes the session's entry from the registry.
     */
    @Override
    protected void onLocksDowngrade(Session session, boolean downgradeLocks) {
        applyDetach(session);
        removeValue(session);
    }

    /**
     * Applies the pending detach without removing the session's entry.
     */
    @Override
    protected void onRelease(Session session) {
        applyDetach(session);
    }
}
