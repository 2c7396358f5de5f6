/*
 * Records, per session, which segment ids are to become detach points and which are to become
 * detached, through a shared singleton. It then applies them to the session's database: detach
 * points get detach(true) and detached segments get detach(false). onLocksDowngrade applies the
 * states and then clears the session's record. onRelease applies them but keeps the record.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;

import java.util.Collection;
import java.util.Map;

public class DetachStateSync extends DetachedSegmentTracker {

    private static final DetachStateSync instance = new DetachStateSync();

    public static void setDetachState(boolean isDetachPoint, String segment, Session session) {
        instance.addSegmentId(isDetachPoint, segment, session);
    }

    public static void setDetachState(boolean isDetachPoint, Collection<String> allSegments, Session session) {
        instance.addSegmentIds(isDetachPoint, allSegments, session);
    }

    private void applyDetachStates(Session session) {

        // Null when nothing was recorded for this session, and in that case nothing is applied.
        Map<MinetraSegmentIf.SegmentState, Collection<String>> segmentMap = get(session);
        if (segmentMap != null) {
            Collection<String> detachPointSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACH_POINT);
            Collection<String> detachedSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACHED);

            //mark detach point segments as deleted
            for (String detachPoint : detachPointSet) {
                session.getDatabase().getSegment(detachPoint).detach(true);

            }
            //mark detached segments as not deleted
            for (String detached : detachedSet) {
                session.getDatabase().getSegment(detached).detach(false);
            }
        }
    }

    @Override
    protected void onLocksDowngrade(Session session,
            @SuppressWarnings("unused") boolean downgradeLocks) {

        applyDetachStates(session);
        clear(session);

    }

    @Override
    protected void onRelease(Session session) {
        applyDetachStates(session);

    }
}
