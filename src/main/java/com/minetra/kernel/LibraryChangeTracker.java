/*
 * Buffers new library ids for segments per session and hands them to the session in one batch.
 * trackLibraryChange records into a singleton. onLocksDowngrade applies the buffered changes and
 * then clears them, while onRelease applies them and keeps them.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.util.Pair;

import java.util.List;
import java.util.Map;

public class LibraryChangeTracker extends SessionLocal<Map<String, Long>> {

    private static final LibraryChangeTracker instance = new LibraryChangeTracker();

    /**
     * Synchronized on the singleton, so two concurrent calls cannot both find no map and each set
     * a new one. The map keeps first-insertion order, and recording a segment again replaces its
     * id but keeps its place.
     */
    synchronized void recordLibraryId(String segmentId, long libraryId, Session session) {
        Map<String,Long> changeList = get(session);
        if (changeList == null) {
            changeList = Maps.newLinkedHashMap();
            set(session, changeList);
        }
        changeList.put(segmentId, libraryId);
    }

     /**
    * Track a change in library id in the specified session.
    * @param segmentId the id of the segment to be modified
    * @param libraryId the new library id
    * @param session the session
    */
    public static void trackLibraryChange(String segmentId, long libraryId, Session session) {
        instance.recordLibraryId(segmentId, libraryId, session);
    }
  

   
    /**
     * Copies the map, in recorded order, into a list of segment id and library id pairs and passes
     * it to librarySetSegmentsLibraryId. Does nothing when no change was recorded.
     */
    private void flushLibraryChanges(Session session) {
        Map<String, Long> changeList = get(session);
        if (changeList != null && !changeList.isEmpty()) {
            DatabaseImpl dbRef = session.getDatabase();
            List<Pair<String, Long>> list = Lists.newArrayListWithCapacity(changeList.size());
            for (Map.Entry<String, Long> entry : changeList.entrySet()) {
                list.add(new Pair<String, Long>(entry.getKey(), entry.getValue()));
            }

            // Perform library id changes
            session.librarySetSegmentsLibraryId(dbRef, list);
        }
    }

    @Override
    protected void onLocksDowngrade(Session session,
            @SuppressWarnings("unused") boolean downgradeLocks) {

        flushLibraryChanges(session);

        clear(session);

    }

    @Override
    protected void onRelease(Session session) {
        flushLibraryChanges(session);

    }
    
}
