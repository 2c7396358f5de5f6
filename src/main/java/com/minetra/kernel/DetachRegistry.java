/*
 * Tracks, per session, two sets of segment ids: those marked as detach points and those marked as
 * detached. The map holding both sets is created lazily on the first add and stored through the
 * inherited session-local value. The add methods pick the set from the isDetachPoint flag, and the
 * query and remove methods treat a session with no map yet as holding nothing. Every operation is
 * synchronized on the registry itself, so all sessions share one lock around the map lookup and
 * the set update.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import static com.minetra.core.interfaces.MinetraSegmentIf.SegmentState.DETACHED;
import static com.minetra.core.interfaces.MinetraSegmentIf.SegmentState.DETACH_POINT;

abstract class DetachRegistry extends SessionLocal<Map<SegmentState, Collection<String>>> {

    /**
     * Creates the session's map on first use, so the later get on either state key never returns
     * null; adding an id already present in the chosen set has no effect.
     */
    synchronized void addSegmentId(boolean isDetachPoint, String segmentId, Session session) {
        Map<SegmentState, Collection<String>> segmentMap = getValue(session);
        if (segmentMap == null) {
            segmentMap = createSegmentMap();
            setValue(session, segmentMap);
        }
        segmentMap.get(isDetachPoint ? DETACH_POINT : DETACHED).add(segmentId);
    }

    synchronized void addSegmentIds(boolean isDetachPoint, Collection<String> segmentIds, Session session) {
        Map<SegmentState, Collection<String>> segmentMap = getValue(session);
        if (segmentMap == null) {
            segmentMap = createSegmentMap();
            setValue(session, segmentMap);
        }
        segmentMap.get(isDetachPoint ? DETACH_POINT : DETACHED).addAll(segmentIds);
    }

    /**
     * Returns false both when the session has never added anything and when the id was not in the
     * chosen set; the id is left untouched in the other set.
     */
    synchronized boolean removeSegmentId(boolean isDetachPoint, String segmentId, Session session) {
        Map<SegmentState, Collection<String>> segmentMap = getValue(session);
        if (segmentMap == null) return false;
        return segmentMap.get(isDetachPoint ? DETACH_POINT : DETACHED).remove(segmentId);
    }

    /**
     * Returns true if at least one of the given ids was in the chosen set and was removed.
     */
    synchronized boolean removeSegmentIds(boolean isDetachPoint, Collection<String> segmentIds, Session session) {
        Map<SegmentState, Collection<String>> segmentMap = getValue(session);
        if (segmentMap == null) return false;
        return segmentMap.get(isDetachPoint ? DETACH_POINT : DETACHED).removeAll(segmentIds);
    }

    synchronized boolean hasNoSegments(Session session) {
        Map<SegmentState, Collection<String>> segmentMap = getValue(session);
        if (segmentMap == null) {
            return true;
        }
        if (segmentMap.get(DETACH_POINT).isEmpty() && segmentMap.get(DETACHED).isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * An id added once as a detach point and once as detached sits in both sets, since adding to
     * one set never removes it from the other; this check matches either.
     */
    synchronized boolean containsSegment(String segmentId, Session session) {
        Map<SegmentState, Collection<String>> segmentMap = getValue(session);
        if (segmentMap == null) return false;
        if (segmentMap.get(DETACH_POINT).contains(segmentId) || segmentMap.get(DETACHED).contains(segmentId)) return true;
        return false;
    }

    synchronized boolean isDetached(String segmentId, Session session) {
        Map<SegmentState, Collection<String>> segmentMap = getValue(session);
        if (segmentMap == null) return false;
        return segmentMap.get(DETACHED).contains(segmentId);
    }

    synchronized boolean isDetachPoint(String segmentId, Session session) {
        Map<SegmentState, Collection<String>> segmentMap = getValue(session);
        if (segmentMap == null) return false;
        return segmentMap.get(DETACH_POINT).contains(segmentId);
    }

    /**
     * Both sets are LinkedHashSets, so duplicate ids are dropped and iteration follows insertion
     * order.
     */
    private Map<SegmentState, Collection<String>> createSegmentMap() {
        Map<SegmentState, Collection<String>> segmentMap = new HashMap<SegmentState, Collection<String>>();
        segmentMap.put(DETACH_POINT, new LinkedHashSet<String>());
        segmentMap.put(DETACHED, new LinkedHashSet<String>());
        return segmentMap;
    }
}
