/*
 * Verifies a database at page level. verifyPages visits every allocated page of the default
 * segment. Unless objectLevel is set, it requires each page's owner local id to be one of the
 * owners gathered from the database, the root library, the catalog, their indexes, the users
 * document and its indexes, and the non-temporary segments. Pages of type 3 or 4 are also checked
 * against the set of objects reachable from the database and its active segments. The first
 * mismatch, or a non-empty owner cache at the end, throws a MinetraException with code 2.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.StoredObject;
import com.minetra.core.index.BaseIndex;
import com.minetra.core.index.IndexCollection;
import com.minetra.core.index.LibraryIdIndex;
import com.minetra.core.index.LibraryNameIndex;
import com.minetra.core.index.ValueIndex;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomCatalog;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.StringWriter;

import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Queue;
import java.util.Set;

/**
 * Check database consistency on page level
 *
 */
class DatabaseVerifier {
    /** kernel session */
    private final TransactionSession session;


    /** server */
    private final FederationServer server;

    DatabaseVerifier(TransactionSession session) {
        this.session = session;
        this.server = session.getServer();
    }

    /**
     * Every failure goes through here, and it throws instead of returning, so no caller goes on
     * past the first reported problem.
     */
    private void error(String message) {
        throw new MinetraException(2, message);
    }

    private void addNodePage(Set<Integer> s, StoredObject obj) {
        long owner = obj.getPageid();
        addOwnerLocalId(s, owner);
    }

    /**
     * Owners are compared by local id only, narrowed to int, so entries added here match the int
     * that verifyPages computes from each page header.
     */
    private void addOwnerLocalId(Set<Integer> s, long owner) {
        int localid = (int) FederationServer.toLocalId(owner);
        s.add(localid);
    }

    private Set<Integer> collectOwners(Database db) {
        Set<Integer> owners = Sets.newHashSet();

        // database
        addNodePage(owners, db);

        DomLibrary root = db.getRootLibrary();

        // root node
        addNodePage(owners, root);
        // The root library adds two owners: its own page and its storage object's owner id, which
        // is added as is without passing through toLocalId.
        owners.add((int) root.getStorageObject().getLocalOwnerId());

        // catalog
        DomCatalog catalog = root.getCatalog();
        addNodePage(owners, catalog);

        IndexCollection indexlist;
        LibraryIdIndex idindex;
        LibraryNameIndex nameindex;

        // indexes of root and catalog
        indexlist = root.getIndexList();

        idindex = indexlist.getLibraryIdIndex();
        addNodePage(owners, idindex.getIndexBase());

        nameindex = indexlist.getLibraryNameIndex();
        addNodePage(owners, nameindex.getIndexBase());

        indexlist = catalog.getIndexList();

        nameindex = indexlist.getLibraryNameIndex();
        addNodePage(owners, nameindex.getIndexBase());

        // users document
        DomDocument users = db.getUsersDocument();
        addNodePage(owners, users);
        addNodePage(owners, users.getStorageObject());

        // indexes of users document
        indexlist = users.getIndexList();
        // Each index of the users document is cast to ValueIndex, so an index of any other kind
        // would throw ClassCastException here.
        for (BaseIndex indexBase : indexlist) {
            ValueIndex index = (ValueIndex) indexBase;
            addNodePage(owners, index.getIndexBase());
        }

        // segments
        for (SegmentBase segmRef : session.getNonTemporarySegments(db)) {
            SegmentObject segmObjRef = session.getSegmentObjectRef(segmRef);
            addNodePage(owners, segmObjRef);

            // segment root page
            long rootpage = segmObjRef.getFirstLong();
            addOwnerLocalId(owners, rootpage);
        }

        return owners;
    }

    /**
     * Bit i of dataPages stands for page firstPage + i.
     */
    private static final class PageSetInfo {
        /** first page */
        long firstPage;

        /** data pages */
        BitSet dataPages;
    }

    private PageSetInfo getDataPageRange(Database database) {
        PageSetInfo pageset = new PageSetInfo();

        LocalSegment segref = (LocalSegment) database.getDefaultSegment();
        Segment segment = segref.getSegment();

        pageset.firstPage = segment.getFirstDataFile().getFirstPageId();
        pageset.dataPages = segment.getPageBitSet();

        return pageset;
    }

    /**
     * Breadth-first walk: seen holds the ids of all objects found so far, and the queue holds
     * those whose references are not yet expanded. The walk starts from the database and from each
     * segment that is not reserved, temporary, detached or at its detach point.
     */
    private Set<Long> collectObjects(Database database) {
        Set<Long> seen = Sets.newHashSet();
        Queue<StoredObject> objectsToProcess = Lists.newLinkedList();

        StoredObject.addReference(seen, objectsToProcess, database);

        for (SegmentBase segmRef : database.getSegments()) {
            MinetraSegmentIf.SegmentState state = segmRef.getState();
            if (!segmRef.isReserved() && !segmRef.isTemporary() && state != MinetraSegmentIf.SegmentState.DETACHED && state != MinetraSegmentIf.SegmentState.DETACH_POINT) {
                StoredObject.addReference(seen, objectsToProcess, session.getSegmentObjectRef(segmRef));
            }
        }

        // The queue is tested only after a removal, so this relies on the seeding having queued at
        // least one object; remove() on an empty queue throws NoSuchElementException.
        for (;;) {
            StoredObject obj = objectsToProcess.remove();
            obj.addAllReferences(seen, objectsToProcess);
            if (objectsToProcess.isEmpty()) {
                break;
            }
        }

        return seen;
    }


    /**
     * Reads the owner id from the page header and prints that owner page's object info. Any
     * failure yields null, which string concatenation in the error messages shows as the text
     * null.
     */
    private String describePage(byte[] data) {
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

    void verifyPages(boolean objectLevel) {
        Database database = session.getDatabase();
        // With objectLevel set, owners stays null. The owner check below is guarded by the same
        // flag, so the null set is never read.
        Set<Integer> owners = objectLevel ? null : collectOwners(database);
        Set<Long> objects = collectObjects(database);
        PageSetInfo pageset = getDataPageRange(database);
        long firstpage = pageset.firstPage;
        BitSet datapages = pageset.dataPages;
        // BitSet.length() is one past the highest set bit, so the loop reaches every allocated
        // page; clear bits are skipped inside.
        int datapagesLength = datapages.length();

        for (int i=0; i<datapagesLength; i++) {
            if (datapages.get(i)) {
                long pageid = firstpage + i;

                Page page = session.getPage(pageid);
                byte[] data = page.getDataReadOnly();
                int pagetype = Page.readPageType(data);

                if (!objectLevel) {
                    long owner = Page.getOwnerId(data);
                    int localowner = (int) FederationServer.toLocalId(owner);
                    if (!owners.contains(localowner)) {
                        String description = describePage(data);
                        error("Page " + pageid + " of type " + pagetype + " belongs to unknown owner " + owner + " maybe " + description);
                    }
                }

                // Only pages of type 3 or 4 get the object check.
                if (pagetype == 3 || pagetype == 4) {
                    checkPageObjects(page, objects);
                }
            }
        }

        // check cache size
        OwnerCache ownerCache = server.getMetrics();
        // After the walk the server's owner cache must hold no entries; any left over raises the
        // same error code.
        if (ownerCache.getNumEntries() != 0) {
            throw new MinetraException(2,
                                     "Owner cache not empty: " + ownerCache);
        }
    }

    private void checkPageObjects(Page page, Set<Long> objects) {
        // checkPresence returns -1 when the page passes. Any other value is the slot of the
        // unexpected object, which is reported together with its hex contents.
        int slot = StoredObject.checkPresence(page, objects);
        if (slot != -1) {
            byte[] data = page.getDataReadOnly();
            String description = describePage(data);
            String content = StoredObject.getHexContents(data, slot);
            long pageid = page.getPageId();
            String message = "Object with page " + pageid + " slot " + slot
                    + " unexpected: owner = " + description
                    + " content = " + content + " ";
            error(message);
        }
    }
}
