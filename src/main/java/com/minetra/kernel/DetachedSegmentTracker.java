/*
 * Records, per session, which segment ids were detached and which are detach points, in a map from
 * state to an insertion-ordered set held by SessionLocal. The add methods create a session's map
 * on first use, with both state keys already present, so code that finds a map can call get on
 * either state without a null check. Removals and queries on a session that has no map return
 * false. All methods that read or change the maps are synchronized on the tracker, so calls for
 * different sessions also run one at a time. The two sets are independent, so one id can appear
 * under both states.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import static com.minetra.core.interfaces.MinetraSegmentIf.SegmentState.DETACHED;
import static com.minetra.core.interfaces.MinetraSegmentIf.SegmentState.DETACH_POINT;

/**
 * Keeps track, per session, of the segments that have been detached and of detach points.
 * Is thread-safe.
 */
abstract class DetachedSegmentTracker extends SessionLocal<Map<SegmentState, Collection<String>>> {

  /**
   * Adds the id under DETACH_POINT when isDetachPoint is true, otherwise under DETACHED; adding an
   * id that is already present changes nothing, since the sets are LinkedHashSets.
   */
  synchronized void addSegmentId(boolean isDetachPoint, String segmentId, final Session session) {
    Map<SegmentState, Collection<String>> segmentMap = get(session);
    if (segmentMap == null) {
      // The first add for a session builds the map and registers it, so later calls with that
      // session reach the same map.
      segmentMap = createStateMap();
      set(session, segmentMap);
    }
    final SegmentState segState = isDetachPoint ? DETACH_POINT : DETACHED;
    final Collection<String> segList = segmentMap.get(segState);
    segList.add(segmentId);
  }

  synchronized void addSegmentIds(boolean isDetachPoint, Collection<String> segmentIds, final Session session) {
    Map<SegmentState, Collection<String>> segmentMap = get(session);
    if (segmentMap == null) {
      segmentMap = createStateMap();
      set(session, segmentMap);
    }
    final SegmentState segState = isDetachPoint ? DETACH_POINT : DETACHED;
    final Collection<String> segList = segmentMap.get(segState);
    segList.addAll(segmentIds);
  }

  synchronized boolean removeSegmentId(boolean isDetachPoint, String segmentId, final Session session) {
    Map<SegmentState, Collection<String>> segmentMap = get(session);
    if (segmentMap == null) {
      return false;
    }
    final SegmentState segState = isDetachPoint ? DETACH_POINT : DETACHED;
    final Collection<String> segList = segmentMap.get(segState);
    // Returns true only if the id was in the chosen set; an entry for the same id under the other
    // state stays.
    return segList.remove(segmentId);
  }

  synchronized boolean removeSegmentIds(boolean isDetachPoint, Collection<String> segmentIds, final Session session) {
    Map<SegmentState, Collection<String>> segmentMap = get(session);
    if (segmentMap == null) {
      return false;
    }
    final SegmentState segState = isDetachPoint ? DETACH_POINT : DETACHED;
    final Collection<String> segList = segmentMap.get(segState);
    // Returns true if at least one of the given ids was removed, so a partial removal still
    // reports true.
    return segList.removeAll(segmentIds);
  }

  /**
   * Check if the segment is known to this tracker and has been detached or is a detach point.
   * 
   * @param segmentId segment id
   * @return <code>true</code> if segment is detached or is detach point.
   */
  synchronized boolean isKnown(final String segmentId, final Session session) {
    final Map<SegmentState, Collection<String>> segmentMap = get(session);
    if (segmentMap == null) {
      return false;
    }
    // True if the id is in either set; the detach-point set is checked first.
    return segmentMap.get(DETACH_POINT).contains(segmentId) || segmentMap.get(DETACHED).contains(segmentId);
  }

  synchronized boolean isDetached(final String segmentId, final Session session) {
    final Map<SegmentState, Collection<String>> segmentMap = get(session);
    if (segmentMap == null) {
      return false;
    }
    return segmentMap.get(DETACHED).contains(segmentId);
  }

  synchronized boolean isDetachPoint(final String segmentId, final Session session) {
    final Map<SegmentState, Collection<String>> segmentMap = get(session);
    if (segmentMap == null) {
      return false;
    }
    return segmentMap.get(DETACH_POINT).contains(segmentId);
  }

  // Used by tracker to initialise session map
  private Map<SegmentState, Collection<String>> createStateMap() {
    final Map<SegmentState, Collection<String>> segmentMap = new HashMap<SegmentState, Collection<String>>();
    // Both keys are always put here, which lets the other methods call get(state) without null
    // checks.
    segmentMap.put(DETACH_POINT, new LinkedHashSet<String>());
    segmentMap.put(DETACHED, new LinkedHashSet<String>());
    return segmentMap;
  }
}
