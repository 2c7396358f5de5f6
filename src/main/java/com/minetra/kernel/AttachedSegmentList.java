package com.minetra.kernel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSegmentIf;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * stores a list of segments that need to go to the attached state at commit/checkpoint.
 */
public class AttachedSegmentList extends SegmentList {

    /**
     * There is one shared list, and all the static methods delegate to this instance.
     */
    private static final AttachedSegmentList INSTANCE = new AttachedSegmentList();

    /**
     *
     * @return the singleton instance.
     */
    static AttachedSegmentList getInstance() {
        return INSTANCE;
    }

    /**
     * Register a segment that is attached during the session
     * @param isDetachPoint <code>true</code> for detach point, <code>false</code> for attached 
     * @param segmentId the segment to register
     * @param session the (auto) session where the segment was attached.
     * @see SegmentList#register(boolean, String, Session)
     */
    public static void registerSegment(final boolean isDetachPoint, final String segmentId, final Session session) {
        INSTANCE.register(isDetachPoint, segmentId, session);
    }

    /**
     * Register segments that are attached during the session
     * @param isDetachPoint <code>true</code> for detach point, <code>false</code> for attached
     * @param segmentIds the segments to register
     * @param session the (auto) session where the segment was attached.
     * @see SegmentList#register(boolean, Collection, Session)
     */
    public static void registerSegments(final boolean isDetachPoint, final Collection<String> segmentIds, final Session session) {
        INSTANCE.register(isDetachPoint, segmentIds, session);
    }

    /**
     * Whether the segment is registered for this session.
     * @param segmentId the segment id
     * @param session the (auto) session where the segment was attached. 
     * @return <code>true</code> if it is registered for the session, <code>false</code> otherwise.
     */
    public static boolean isSegmentRegistered(final String segmentId, final Session session) {
        return INSTANCE.isRegistered(segmentId, session);
    }

    /**
     * Called when checkpoint is done. This method will move all the segments that are attached to the attached state
     * and clear the registered segments of the session.
     */
    @Override
    protected void onLocksDowngrade(final Session session, final boolean downgradeLocks) {
        // Activation must run before clear, because clear drops the session's registrations that
        // activation reads.
        activateExternalIndexes(session);
        clear(session);
    }

    /**
     * Called when a commit is done. This method will move all the segments that are attached to the attached state.
     */
    @Override protected void onRelease(final Session session) {
        // Unlike checkpoint, commit keeps the registrations, so the same segments are activated
        // again at the next commit or checkpoint.
        activateExternalIndexes(session);
    }

    private void activateExternalIndexes(final Session session) {
        Map<MinetraSegmentIf.SegmentState, Collection<String>> segmentMap = get(session);

        // Null means nothing was registered for this session, so no state is changed.
        if (segmentMap == null) {
            return;
        }

        Map<String, MinetraSegmentIf.SegmentState> oldStates = Maps.newHashMap();

        Collection<String> detachPointSegments = segmentMap.get(MinetraSegmentIf.SegmentState.DETACH_POINT);
        Collection<String> detachedSegments = segmentMap.get(MinetraSegmentIf.SegmentState.DETACHED);

        // DETACHED is added last, so a segment registered under both states is recorded with
        // DETACHED as its old state.
        addSegments(oldStates, MinetraSegmentIf.SegmentState.DETACH_POINT, detachPointSegments);
        addSegments(oldStates, MinetraSegmentIf.SegmentState.DETACHED, detachedSegments);

        // The casts require the stored collections to be Sets. Segments of both groups move to
        // READ_WRITE, and each one's previous state is passed along.
        session.setExternalIndexState(Sets.union((Set<String>) detachPointSegments, (Set<String>) detachedSegments),
                MinetraSegmentIf.SegmentState.READ_WRITE, oldStates);
    }
    
    /**
     * A later call overwrites any state already stored for the same segment id.
     */
    static void addSegments(final Map<String, MinetraSegmentIf.SegmentState> map, final MinetraSegmentIf.SegmentState state, final Collection<String> segments) {
        for (String segmId : segments) {
            map.put(segmId, state);
        }
    }
}
