package com.minetra.kernel;

import com.minetra.util.Pair;

import java.util.LinkedList;
import java.util.List;

/**
 * List of libraries whose library path have changed for the current session.
 */

public class LibraryPathChangeList extends SessionLocal<List<Pair<String, String>>>
{
    private static final LibraryPathChangeList INSTANCE = new LibraryPathChangeList();

    /**
     * Register library path change.
     *
     * @param oldPathOrSegmentId
     *            either the old path or
     *            the segmentId of the root segment whose library path has been changed
     * @param newPathOrRootSegmentId
     *            either the new path or
     *            the id of the root segment whose library path has been changed
     * @param session
     *            current session.
     */
    synchronized void register(String oldPathOrSegmentId, String newPathOrRootSegmentId, Session session) {
        // Unlike the library id list, every registration is kept in arrival order, duplicates
        // included.
        List<Pair<String, String>> changeList = get(session);
        if (changeList == null) {
            changeList = new LinkedList<Pair<String, String>>();
            set(session, changeList);
        }

        // Each pair is either (old path, new path) or (segment id, root segment id), and both
        // forms share one list.
        changeList.add(new Pair<String, String>(oldPathOrSegmentId, newPathOrRootSegmentId));
    }

    /**
     * Register library path change.
     *
     * @param oldPathOrSegmentId
     *            either the old path or
     *            the segmentId of the root segment whose library path has been changed
     * @param newPathOrRootSegmentId
     *            either the new path or
     *            the id of the root segment whose library path has been changed
     * @param session
     *            current session.
     */
    public static void registerLibraryPathChange(String oldPathOrSegmentId, String newPathOrRootSegmentId, Session session) {
        INSTANCE.register(oldPathOrSegmentId, newPathOrRootSegmentId, session);
    }

    private void changeLibraryPath(Session session) {
        List<Pair<String, String>> changeList = get(session);

        // A session that registered nothing, or whose list was cleared, makes no library call.
        if (changeList == null || changeList.isEmpty()) {
            return;
        }

        DatabaseImpl dbRef = session.getDatabase();

        session.libraryChangeSegmentsLibraryPath(dbRef, changeList);
    }

    /**
     * The changes are applied before clearing, so a checkpoint never drops changes that were
     * registered but not yet applied. Commit applies them without clearing here.
     */
    @Override
    protected void onLocksDowngrade(Session session, boolean downgradeLocks) {
        changeLibraryPath(session);
        clear(session);
    }

    @Override
    protected void onRelease(Session session) {
        changeLibraryPath(session);
    }
}
