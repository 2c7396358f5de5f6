package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/***************************************************************************
 *                                                                         *
 *  Session local list of segments. An instance of this class is typically *
 *  used to keep track of segments that are in detached or detach-point    *
 *  state.                                                                 *
 *                                                                         *
 **************************************************************************/
abstract class SegmentList extends SessionLocal<Map<SegmentState, Collection<String>>> {

	
	
	/***************************************************************************
	 *                                                                         *
	 *  Adds a segment to the list for the given session.                      *
	 *                                                                         *
	 **************************************************************************/
	synchronized void register(boolean isDPP, String segmentid, Session session) {
		// The map is created on first register. unregister and the queries return false, or true
		// for isEmpty, without creating it.
		Map<SegmentState, Collection<String>> segmentMap = get(session);
		if (segmentMap==null) {
			segmentMap = createSegmentMap();
			set(session, segmentMap);
		}
		// isDPP selects one of the two sets. The sets are independent, so one id can be in both.
		// Adding an id already present changes nothing.
		segmentMap.get(isDPP? SegmentState.DETACH_POINT : SegmentState.DETACHED).add(segmentid);
	}
	
	
	
	/***************************************************************************
	 *                                                                         *
	 *  Adds segments to the given list of segments of the given session.      *
	 *  Typically only efficient when many segments are added.                 *
	 *                                                                         *
	 **************************************************************************/
	synchronized void register(boolean isDPP, Collection<String> segmentids, Session session) {
		Map<SegmentState, Collection<String>> segmentMap = get(session);
		if (segmentMap==null) {
			segmentMap = createSegmentMap();
			set(session, segmentMap);
		}
		// An empty collection still creates the session map.
		segmentMap.get(isDPP? SegmentState.DETACH_POINT : SegmentState.DETACHED).addAll(segmentids);
	}
	
	
	
	/***************************************************************************
	 *                                                                         *
	 *  Removes a segment from the list for the given session.                 *
	 *                                                                         *
	 **************************************************************************/
	synchronized boolean unregister(boolean isDPP, String segmentid, Session session) {
		Map<SegmentState, Collection<String>> segmentMap = get(session);
		if (segmentMap==null) {
			return false;
		}
		// Returns true only if the id was present in the selected set.
		return segmentMap.get(isDPP? SegmentState.DETACH_POINT : SegmentState.DETACHED).remove(segmentid);
	}
	
	
	
	/***************************************************************************
	 *                                                                         *
	 *  Removes segments from the given list of segments for the given session.*
	 *  Typically only efficient when many segments are removed.               *
	 *                                                                         *
	 **************************************************************************/
	synchronized boolean unregister(boolean isDPP, Collection<String> segmentids, Session session) {
		Map<SegmentState, Collection<String>> segmentMap = get(session);
		if (segmentMap==null) {
			return false;
		}
		// Returns true if at least one id was removed. An emptied map stays attached to the
		// session.
		return segmentMap.get(isDPP? SegmentState.DETACH_POINT : SegmentState.DETACHED).removeAll(segmentids);
	}
	
	
	
	/***************************************************************************
	 *                                                                         *
	 *  Returns whether the session local segment list is empty.               *
	 *                                                                         *
	 **************************************************************************/
	synchronized boolean isEmpty(Session session) {
		Map<SegmentState, Collection<String>> segmentMap = get(session);
		if (segmentMap==null) {
			return true;
		}
		// A session whose map exists but whose two sets are empty also counts as empty.
		if (segmentMap.get(SegmentState.DETACH_POINT).isEmpty() && segmentMap.get(SegmentState.DETACHED).isEmpty()) {
			return true;
		}
		return false;
	}
	
	
	
	/***************************************************************************
	 *                                                                         *
	 *  Returns whether the given segment is in the session local segment list *
	 *  for the given session.                                                  *
	 *                                                                         *
	 **************************************************************************/
	synchronized boolean isRegistered(String segmentid, Session session) {
		Map<SegmentState, Collection<String>> segmentMap = get(session);
		if (segmentMap==null) {
			return false;
		}
		// Matches an id in either the detach-point set or the detached set.
		if (segmentMap.get(SegmentState.DETACH_POINT).contains(segmentid) || segmentMap.get(SegmentState.DETACHED).contains(segmentid)) {
			return true;
		}
		return false;
	}
	
	
	
	/***************************************************************************
	 *                                                                         *
	 *  Returns whether a detached segment with the given id is in the list of *
	 *  detached segments of the given session.                                *
	 *                                                                         *
	 **************************************************************************/
	synchronized boolean isInDetachedSet(String segmentid, Session session) {
		Map<SegmentState, Collection<String>> segmentMap = get(session);
		if (segmentMap==null) {
			return false;
		}
		return segmentMap.get(SegmentState.DETACHED).contains(segmentid);
	}
	
	
	
	/***************************************************************************
	 *                                                                         *
	 *  Returns whether a detach-point segment with the given id is in the list*
	 *  of detach-point segments of the given session.                         *
	 *                                                                         *
	 **************************************************************************/
	synchronized boolean isInDetachPointSet(String segmentid, Session session) {
		Map<SegmentState, Collection<String>> segmentMap = get(session);
		if (segmentMap==null) {
			return false;
		}
		return segmentMap.get(SegmentState.DETACH_POINT).contains(segmentid);
	}
	
	
	
	/***************************************************************************
	 *                                                                         *
	 *  Creates the session local map of segments.                             *
	 *                                                                         *
	 **************************************************************************/
	private Map<SegmentState, Collection<String>> createSegmentMap() {
		// Both states are always present as keys, so get() for DETACH_POINT or DETACHED never
		// returns null. LinkedHashSet ignores duplicate ids and keeps insertion order.
		Map<SegmentState, Collection<String>> result = new HashMap<SegmentState, Collection<String>>();
		result.put(SegmentState.DETACH_POINT, new LinkedHashSet<String>());
		result.put(SegmentState.DETACHED, new LinkedHashSet<String>());
		return result;
	}



	
}
