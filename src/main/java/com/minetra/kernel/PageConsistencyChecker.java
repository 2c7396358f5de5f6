/*
 * checkPages first gathers the local ids of the top-level owners, unless it runs at object level.
 * It then collects every object reachable from the database and its live segments. Next it walks
 * the default data segment's page bitset, checking each page's owner and that pages of type 3 or 4
 * hold none of those objects. Finally it requires the server's page owner map to be empty.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.StoredObject;
import com.minetra.core.index.BaseIndex2;
import com.minetra.core.index.LibraryIdIndex;
import com.minetra.core.index.MinetraIndexList;
import com.minetra.core.index.LibraryNameIndex;
import com.minetra.core.index.StoredIndex;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.StringWriter;

import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;

/**
 * Checks the pages of the default data segment: each page must belong to a known owner, and pages
 * of type 3 or 4 must hold no reachable object. The first problem found is thrown as an
 * MinetraException with code 2.
 */
class PageConsistencyChecker {

    /**
     * Holds the first page id of the default data segment and a bitset in which bit i stands for
     * page firstPage + i.
     */
    private static final class DataPageRange {
        long firstPage;
        BitSet dataPages;
    }

    private final TransactionSession session;
    private final LocalServer server;

    PageConsistencyChecker(final TransactionSession session) {
        this.session = session;
        this.server = session.getServer();
    }

    private void error(final String message) {
        throw new MinetraException(2, message);
    }


    private void addObjectOwner(final Set<Integer> owners, final StoredObject object) {
        final long owner = object.getPageid();
        addOwnerLocalId(owners, owner);
    }

    /**
     * Owners are compared by local id, the int taken from LocalServer.getLocalId, because
     * checkPages reduces each page's owner id the same way.
     */
    private void addOwnerLocalId(final Set<Integer> owners, final long owner) {
        final int localid=(int) LocalServer.getLocalId(owner);
        owners.add(localid);
    }

    private Set<Integer> collectOwners(final DatabaseImpl database) {
        final Set<Integer> owners = Sets.newHashSet();

        // Store the owners of the top level objects in set owners.
        addObjectOwner(owners, database);

        final DomLibrary root = database.getRootLibrary();

        addObjectOwner(owners, root);

        // The root library's node storage owner is a raw id rather than an object, so it goes
        // straight into the set.
        final long initialLibraryId = root.getNodeStorage().getOwnerId();
        // This id is added through getLocalId like the others.
        addOwnerLocalId(owners, initialLibraryId);

        final DomCatalog catalog = root.getCatalog();
        addObjectOwner(owners, catalog);

        MinetraIndexList indexlist = root.getIndexList();
        final LibraryIdIndex idindex = indexlist.getLibraryIdIndex();
        addObjectOwner(owners, idindex.getIndexBase());

        final LibraryNameIndex nameindex = indexlist.getLibraryNameIndex();
        addObjectOwner(owners, nameindex.getIndexBase());

        indexlist = catalog.getIndexList();
        final LibraryNameIndex nameindex2 = indexlist.getLibraryNameIndex();
        addObjectOwner(owners, nameindex2.getIndexBase());

        final DomDocument users = database.getUsersDocument();
        addObjectOwner(owners, users);

        addObjectOwner(owners, users.getNodeStorage());

        indexlist = users.getIndexList();
        // Each index of the users document contributes the owner of its index base. Every element
        // is cast to StoredIndex, so an element of another type throws ClassCastException.
        for (final Iterator<?> iterator = indexlist.iterator(); iterator.hasNext();) {
            final BaseIndex2 indexBase = (BaseIndex2) iterator.next();
            final StoredIndex index = (StoredIndex) indexBase;
            addObjectOwner(owners, index.getIndexBase());
        }

        // These segments come from the session without the state filtering used in
        // collectReachableObjects. Only segments with a non-null object reference add that object
        // and its list root page.
        for (final SegmentBase segmRef: session.getSegments(database)) {
            final LuceneIndexListSegment segmObjRef=session.getSegmentObjRef(segmRef);
            if (segmObjRef != null) {
                addObjectOwner(owners, segmObjRef);
                final long rootpage = segmObjRef.getLIListId();
                addOwnerLocalId(owners, rootpage);
            }
        }
        return owners;
    }

    private DataPageRange getDataPageRange(final DatabaseImpl database) {
        final DataPageRange pageset = new DataPageRange();
        final LocalSegment segref=(LocalSegment) database.getDefaultDataSegment();
        final Segment segment = segref.getSegment();
        pageset.firstPage = segment.getFirstDataFile().getFirstPage();
        pageset.dataPages = segment.getPageBits(session.getContext());
        return pageset;
    }

    /**
     * Breadth-first walk. The database and the objects of live segments seed the queue. Then each
     * removed object queues its references through addAllReferences, and seen collects every
     * object met, which is the result.
     */
    private Set<Long> collectReachableObjects(final DatabaseImpl database) {
        final Set<Long> seen = Sets.newHashSet();
        final Queue<StoredObject> objectsToProcess = Lists.newLinkedList();
        StoredObject.addReference(seen, objectsToProcess, database);
        for (final SegmentBase segmRef: database.getSegments()) {
            final MinetraSegmentIf.SegmentState state = segmRef.getState();
            // Reserved, temporary, detached and detach-point segments are not used as roots, so
            // objects reachable only from them are not counted as reachable.
            if (segmRef.isReserved() || segmRef.isTemporary() || state==MinetraSegmentIf.SegmentState.DETACHED || state==MinetraSegmentIf.SegmentState.DETACH_POINT) {
                continue;
            }
            final LuceneIndexListSegment objRef=session.getSegmentObjRef(segmRef);
            if (objRef != null) {
                StoredObject.addReference(seen, objectsToProcess, objRef);
            }
        }
        // Queue.remove throws on an empty queue, and the loop tests for emptiness only after the
        // first pass. The seeding above must therefore have queued at least one object.
        do {
            final StoredObject obj = objectsToProcess.remove();
            obj.addAllReferences(seen, objectsToProcess);
        } while(!objectsToProcess.isEmpty());
        return seen;
    }


    /**
     * Resolves the page's owner id to that owner's page and prints its object information into a
     * string. Any Throwable yields null, which then appears as "null" in the error text.
     */
    private String describePage(final byte[] data) {
        try {
            final long owner = Page.getOwnerId(data);
            final Page ownerpage = session.getPage(owner);
            final StringWriter sw = new StringWriter();
            final PrintWriter writer = new PrintWriter(sw);
            StoredObject.printObjectInfo(writer, ownerpage);
            writer.println();
            writer.flush();
            return sw.toString();
        } catch (final Throwable e) {
            return null;
        }
    }

    void checkPages(final boolean objectLevel) {
        final DatabaseImpl database = session.getDatabase();

        // At object level owners stays null and the owner test below is skipped, so the null is
        // never read.
        final Set<Integer> owners = objectLevel ?
            null :                  // Owners are not checked at object level.
            collectOwners(database);

        final Set<Long> objects = collectReachableObjects(database);

        final DataPageRange pageset = getDataPageRange(database);

        final long firstpage = pageset.firstPage;
        final BitSet datapages = pageset.dataPages;

        // BitSet.length is one past the highest set bit, so every set bit is visited. For example,
        // with firstPage 1000, bit 7 stands for page 1007.
        final int datapagesLength = datapages.length();
        for(int i = 0; i<datapagesLength; ++i) {
            if (datapages.get(i)) {
                final long pageid = firstpage + i;
                final Page page = session.getPage(pageid);
                final byte[] data = page.getDataReadOnly();
                final int pagetype = Page.readPageType(data);

                if (!objectLevel) {
                    final long owner = Page.getOwnerId(data);
                    final int localowner = (int) LocalServer.getLocalId(owner);
                    if (!owners.contains(localowner)) {
                        final String description = describePage(data);
                        error("Page " + pageid + " of type " + pagetype + " belongs to unknown owner " + owner + " maybe " + description);
                    }
                }
                if(pagetype==3 || pagetype==4) {
                    checkNoObjectsOnPage(page, objects);
                }
            }
        }

        // The page owner map must hold no entries after all pages pass. A non-empty map fails with
        // the same code 2.
        final PageOwnerMap ownerCache = server.getPageAccessor();
        if (ownerCache.getNumEntries() != 0) {
            throw new MinetraException(2, "Owner cache not empty: " + ownerCache);
        }
    }

    private void checkNoObjectsOnPage(final Page page, final Set<Long> objects) {
        // checkPresence returns the slot of a reachable object found on the page, or -1 if there
        // is none. That slot selects which content is dumped in hex for the message.
        final int slot = StoredObject.checkPresence(page, objects);
        if (slot != -1) {
            final byte[] data = page.getDataReadOnly();
            final String description = describePage(data);
            final String content = StoredObject.getHexContents(data, slot);
            final String message = "Object with page " + page.getPageId() + " slot " + slot + " unexpected: owner = " + description + " content = " + content + " ";
            error(message);
        }
    }
}
