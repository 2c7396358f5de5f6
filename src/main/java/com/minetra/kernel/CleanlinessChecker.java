/*
 * Verifies a database's default segment by visiting each page marked used in its page bitmap. It
 * rejects any page whose owner is not a known structural object, and any object page holding an
 * object not reachable from the database. Known owners come from getOwners, reachable objects from
 * a breadth-first walk in getObjectGraph, and page ids from getUsedDatapages. check combines them
 * and finally requires the server's page owner cache to be empty; the first problem found aborts
 * the check with an exception.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.StoredObject;
import com.minetra.core.index.BaseIndex2;
import com.minetra.core.index.MinetraIndexList;
import com.minetra.core.index.LibraryIdIndex;
import com.minetra.core.index.LibraryNameIndex;
import com.minetra.core.index.ValueIndex;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.StringWriter;

import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Queue;
import java.util.Set;

/**
 * Walks every used data page of the default segment. It checks that each page belongs to a known
 * owner and holds only reachable objects, and on the first problem throws MinetraException with code
 * 2.
 */
class CleanlinessChecker {

    private final LocalServer server;
    private final TransactionSession session;

    CleanlinessChecker(TransactionSession session) {
        this.session = session;
        this.server = session.getServer();
    }

    /**
     * Always throws, so a caller never continues past a reported problem.
     */
    private void error(String message) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, message);
    }

    private void add(Set<Integer> set, StoredObject obj) {
        long owner = obj.getPageid();
        add(set, owner);
    }

    /**
     * Only the int-cast page offset of the id is stored, and check converts each page's owner the
     * same way before looking it up, so both sides must stay in step.
     */
    private void add(Set<Integer> set, long owner) {
        int localid = (int) LocalServer.getPageOffset(owner);
        set.add(localid);
    }

    /**
     * Collects offsets of pages that may own data pages: the database, root library and its name
     * base owner, catalog, id and name index bases, user document with its name base and value
     * indexes, and each persistent segment object with its list root page.
     */
    private Set<Integer> getOwners(DatabaseImpl db) {
        Set<Integer> owners = Sets.newHashSet();

        add(owners, db);

        DomLibrary root = db.getRootLibrary();
        add(owners, root);
        owners.add((int) root.getNameBase().getOwnerPageid());

        DomCatalog catalog = root.getCatalog();
        add(owners, catalog);

        // The index implementations
        MinetraIndexList indexlist = root.getIndexListInternal();
        LibraryIdIndex idindex = indexlist.getLibraryIdIndex();
        add(owners, idindex.getIndexBase());
        LibraryNameIndex nameindex = indexlist.getLibraryNameIndex();
        add(owners, nameindex.getIndexBase());

        indexlist = catalog.getIndexListInternal();
        nameindex = indexlist.getLibraryNameIndex();
        add(owners, nameindex.getIndexBase());

        DomDocument users = db.getUserDocument();
        add(owners, users);
        add(owners, users.getNameBase());

        indexlist = users.getIndexListInternal();
        for (BaseIndex2 indexBase : indexlist) {
            // Every index of the user document is cast to ValueIndex, so any other index type
            // there raises ClassCastException.
            ValueIndex index = (ValueIndex) indexBase;
            add(owners, index.getIndexBase());
        }

        for (SegmentBase segmRef : session.getPersistentSegments(db)) {
            LuceneIndexListSegment segmObjRef = session.getSegmentObjRef(segmRef);
            add(owners, segmObjRef);

            long rootpage = segmObjRef.getLIListId();
            add(owners, rootpage);
        }

        return owners;
    }

    private static final class PageSet {

        /**
         * Page id that bit 0 of pages stands for; bit i means page firstpage + i, e.g. firstpage
         * 100 and bit 3 give page 103.
         */
        long firstpage;
        BitSet pages;
    }

    private PageSet getUsedDatapages(DatabaseImpl database) {
        PageSet pageset = new PageSet();
        LocalSegment segref = (LocalSegment) database.getDefaultSegment();
        Segment segment = segref.getSegment();
        pageset.firstpage = segment.getFirstDataFile().getHeaderPageId();
        pageset.pages = segment.getPageBits(session.getContext());
        return pageset;
    }

    /**
     * Collects ids of all objects reachable from the database and from each segment that is not
     * reserved, not temporary, not detached and not at a detach point, draining a FIFO queue.
     */
    private Set<Long> getObjectGraph(DatabaseImpl database) {
        Set<Long> seen = Sets.newHashSet();
        Queue<StoredObject> objectsToProcess = Lists.newLinkedList();
        StoredObject.addReference(seen, objectsToProcess, database);

        for (SegmentBase segmRef : database.getSegments()) {
            MinetraSegmentIf.SegmentState state = segmRef.getState();
            if (!segmRef.isReserved() && !segmRef.isTemporary()
                    && state != MinetraSegmentIf.SegmentState.DETACHED
                    && state != MinetraSegmentIf.SegmentState.DETACH_POINT) {
                StoredObject.addReference(seen, objectsToProcess, session.getSegmentObjRef(segmRef));
            }
        }
        // The do-while removes before testing, so it depends on the seeding above having queued at
        // least one object; remove on an empty queue throws NoSuchElementException.
        do {
            StoredObject obj = objectsToProcess.remove();
            obj.addAllReferences(seen, objectsToProcess);
        } while (!objectsToProcess.isEmpty());
        return seen;
    }

    private String getOwnerDescription(byte[] data) {
        // Try to print owner info
        try {
            long owner = Page.getOwnerId(data);
            Page ownerpage = session.getPage(owner);
            StringWriter sw = new StringWriter();
            PrintWriter writer = new PrintWriter(sw);
            StoredObject.printObjectInfo(writer, ownerpage);
            writer.println();
            writer.flush();
            return sw.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    void check(boolean objectLevel) {
        DatabaseImpl database = session.getDatabase();
        // With objectLevel set, owners stays null and the owner test below is skipped, leaving
        // only the reachability check.
        Set<Integer> owners = objectLevel ? null : getOwners(database);
        Set<Long> objects = getObjectGraph(database);
        PageSet pageset = getUsedDatapages(database);
        long firstpage = pageset.firstpage;
        BitSet datapages = pageset.pages;
        // length is one past the highest set bit, so the loop ends at the last used page rather
        // than at the bitmap's capacity.
        int datapagesLength = datapages.length();
        for (int i = 0; i < datapagesLength; i++) {
            if (datapages.get(i)) {
                long pageid = firstpage + i;
                Page page = session.getPage(pageid);
                byte[] data = page.getDataReadOnly();
                int pagetype = Page.readPageType(data);
                if (!objectLevel) {
                    long owner = Page.getOwnerId(data);
                    int localowner = (int) LocalServer.getPageOffset(owner);
                    if (!owners.contains(localowner)) {
                        String description = getOwnerDescription(data);
                        error("Page "
                                + pageid
                                + " of type "
                                + pagetype
                                + " belongs to unknown owner "
                                + owner
                                + " maybe "
                                + description);
                    }
                }

                // page types that hold persistent objects
                if (pagetype == Session.PAGETYPE_OBJECTOWNER
                        || pagetype == Session.PAGETYPE_OBJECTS) {
                    // Only these two page types are scanned for unreachable objects; other used
                    // pages are checked only for their owner.
                    checkPresenceOfObjectsInPage(page, objects);
                }
            }
        }

        PageOwnerMap ownerCache = server.getPageAccessor();
        // After the walk no page owner entries may remain cached; a nonzero count fails the check
        // like the other problems.
        if (ownerCache.getNumEntries() != 0) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Owner cache not empty: " + ownerCache);
        }
    }

    private void checkPresenceOfObjectsInPage(Page page, Set<Long> objects) {
        // checkPresence returns -1 when the page holds no unexpected object, otherwise a slot
        // whose hex contents go into the message.
        int slot = StoredObject.checkPresence(page, objects);
        if (slot != -1) {
            byte[] data = page.getDataReadOnly();
            String description = getOwnerDescription(data);
            String content = StoredObject.getHexContents(data, slot);
            String message = "Object with page " + page.getPageId() + " slot " + slot + " unexpected: owner = " + description + " content = " + content + " ";
            error(message);
        }
    }
}
