package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.util.Pair;

import java.util.List;
import java.util.Map;

/**
 * List of library id's which have changed for the current session.
 */

public class LibraryIdChangeList extends SessionLocal<Map<String, Long>>
{
    /**
     * A single instance; SessionLocal keeps the change map separately per session.
     */
    private static final LibraryIdChangeList INSTANCE = new LibraryIdChangeList();

    /**
     * Register library id change of a segment.
     *
     * @param segmentId
     *            segment id of root segment from library whose id has changed.
     * @param libraryId
     *            new id of library.
     * @param session
     *            current session.
     */
    synchronized void register(String segmentId, long libraryId, Session session) {
        Map<String, Long> changeList = get(session);
        if (changeList == null) {
            // A linked map keeps the order in which segments were first registered. Registering a
            // segment again replaces its id but keeps its position.
            changeList = Maps.newLinkedHashMap();
            set(session, changeList);
        }

        changeList.put(segmentId, Long.valueOf(libraryId));
    }

    /**
     * Register library id change of a segment.
     *
     * @param segmentId
     *            segment id of root segment from library whose id has changed.
     * @param libraryId
     *            new id of library.
     * @param session
     *            current session.
     */
    public static void registerLibraryPathChange(String segmentId, long libraryId, Session session) {
        INSTANCE.register(segmentId, libraryId, session);
    }

    private void changeLibraryIdForDetachableRoot(Session session) {
        Map<String, Long> changeList = get(session);

        if (changeList == null || changeList.isEmpty()) {
            return;
        }

        DatabaseImpl dbRef = session.getDatabase();

        // The changes are copied into a list of pairs in map order, the form that
        // librarySetSegmentsLibraryId takes.
        List<Pair<String, Long>> list = Lists.newArrayListWithCapacity(changeList.size());
        for (Map.Entry<String, Long> entry : changeList.entrySet()) {
            list.add(new Pair<String, Long>(entry.getKey(), entry.getValue()));
        }

        session.librarySetSegmentsLibraryId(dbRef, list);

    }

    /**
     * Checkpoint applies the changes and then clears them, so the next checkpoint or commit does
     * not apply them again. Commit applies them without clearing here.
     */
    @Override
    protected void onLocksDowngrade(Session session, boolean downgradeLocks) {
        changeLibraryIdForDetachableRoot(session);
        clear(session);
    }

    @Override
    protected void onRelease(Session session) {
        changeLibraryIdForDetachableRoot(session);
    }
}
