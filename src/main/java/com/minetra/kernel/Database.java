package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.CopyOnWriteMap;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.ObjectFactory;
import com.minetra.kernel.schema.ServerType;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A database is a named collection of one or more segments.
 */
final class Database {

    private final LocalServer server;

    private String databaseName;

    // the "default" segment always sorts first
    private final Map<String, Segment> segments = new CopyOnWriteMap<String, Segment>(new Comparator<String>() {
        public int compare(String segmentId1, String segmentId2) {
            // The equality test comes first so that "default" compared with itself gives 0 and is
            // not ordered before itself.
            if (segmentId1.equals(segmentId2)) {
                return 0;
            }
            // getDefaultSegment relies on "default" sorting before every other id; all other ids
            // keep natural String order.
            if ("default".equals(segmentId1)) {
                return -1;
            }
            if ("default".equals(segmentId2)) {
                return 1;
            }
            return segmentId1.compareTo(segmentId2);
        }
    });

    /*
     * Number of opened sessions on this database
     * -1 if the database is being deleted
     */
    private final AtomicInteger numOpenSessions = new AtomicInteger();

    private static final String ROOT_LIBRARY_NAME = "root-library";

    Database(LocalServer srv, String name) {
        server = srv;
        databaseName = name;
    }

    void addSegment(Segment segment) {
        Segment prev = segments.put(segment.getId(), segment);
        // Segment ids must be unique; with assertions off, a duplicate silently replaces the
        // earlier segment.
        assert (prev == null);
    }

    void removeSegment(Segment segment) {
        segments.remove(segment.getId());
    }


    LocalServer getServer() {
        return server;
    }

    String getName() {
        return databaseName;
    }

    /**
     * Values come in comparator order, so "default" is first.
     */
    Collection<Segment> getSegments() {
        return segments.values();
    }


    /**
     * Gets the default segment, which is always the first one.
     */
    Segment getDefaultSegment() {
        Collection<Segment> segs = getSegments();

        assert !segs.isEmpty();

        Segment segment = segs.iterator().next();
        assert segment != null && "default".equals(segment.getId());
        return segment;
    }

    Segment getSegment(String id) {
        return segments.get(id);
    }

    void addDescription(ServerType serverDesc) {
        DatabaseType databaseDesc = new ObjectFactory().createDatabaseType();
        serverDesc.getDatabase().add(databaseDesc);
        databaseDesc.setName(databaseName);
        for (Segment segment : segments.values()) {
            segment.addDescription(databaseDesc);
        }
    }


    /**
     * The part where the index of the name/database map is updated must be
     * synchronised upon server.getConfigLock().
     */
    void renameDatabase(String newDatabaseName, boolean redo) {
        server.checkWritableFederation();

        synchronized (server.getConfigLock()) {
            if (server.hasDatabase(newDatabaseName)) {
                // On redo the rename was already applied, so an existing target name means there
                // is nothing to do.
                if (redo) {
                    return;
                } else {
                    throw new MinetraException(450, newDatabaseName);
                }
            }

            String oldDatabaseName = databaseName;
            server.renameDatabase(this, oldDatabaseName, newDatabaseName);
            databaseName = newDatabaseName;

            // Only the primary persists the change; on failure both the field and the server's
            // name map are restored before rethrowing.
            if (server.isPrimary()) {
                // During redo no new log record is built, but the bootstrap file is still
                // rewritten.
                byte[] log = redo ? null : BootstrapLogRecords.renameDatabase(oldDatabaseName, databaseName);
                MinetraException exc = server.rewriteBootstrapFile(new byte[][]{log});
                if (exc != null) {
                    // TODO: also rollback in prison case?
                    databaseName = oldDatabaseName;
                    server.renameDatabase(this, newDatabaseName, oldDatabaseName);
                    throw exc;
                }
            }
        }
    }

    /**
     * Creates a new segment.
     *
     * @param nodeName         name of the server to be responsible for the segment.
     * @param segmentId        unique name of the segment (case-sensitive).
     * @param path             OS filepath of the data file.
     * @param maxFileSize      maximim size of data file, 0 means: no limit
     * @param temporary        whether the segment is temporary
     * @param redo             if true, an already registered segment is returned as is and no
     *                         bootstrap log record is written.
     * @param segmType         type of the segment
     * @param forceCreateOnPrimary if true, the primary node writes the headers instead of the node
     *                         given by nodeName.
     */
    Segment createSegment(String nodeName, TransactionSession session, String segmentId, String path,
                          long maxFileSize, boolean temporary, boolean redo, int segmType, boolean forceCreateOnPrimary) {
        DataFile.checkMaxFileSize(maxFileSize);
        synchronized (server.getConfigLock()) {
            server.checkNodeExists(nodeName);
            Segment existing = getSegment(segmentId);
            if (existing != null) {
                if (redo) {
                    return existing;
                }
                throw new MinetraException(7006, segmentId);
            }
            Segment segment = Segment.createSegment(
                    nodeName, this, segmentId, temporary, segmType, MinetraSegmentIf.SegmentState.READ_WRITE,
                    MinetraSegmentIf.SegmentUsage.UNUSED, true, false);
            DataFile file = server.createDatafile(nodeName, redo, segment, path, 0, forceCreateOnPrimary);
            segment.addDatafile(file);

            // The segment is registered before the bootstrap rewrite; if that rewrite fails, both
            // the segment and its datafile are unregistered again.
            addSegment(segment);
            if (server.isPrimary()) {
                byte[] log = redo ? null : BootstrapLogRecords.addSegmentToDatabase(getName(), segmentId, path,
                        temporary, forceCreateOnPrimary);
                MinetraException exc = server.rewriteBootstrapFile(new byte[][]{log});
                if (exc != null) {
                    // TODO: also rollback in prison case?
                    removeSegment(segment);
                    server.removeDatafile(file, false);
                    throw exc;
                }
            }

            // Only the target node writes the file and segment headers.
            boolean isTargetNode = forceCreateOnPrimary
                    ? server.isPrimary()
                    : server.getNodeName().equals(nodeName);
            // Headers are written only after the bootstrap rewrite succeeded, and never on redo,
            // where they already exist on disk.
            if (!redo && isTargetNode) {
                file.createFileHeader(session);
                segment.createSegmentHeader(session);
                // A maxFileSize of 0 means no limit, so no header value is set.
                if (maxFileSize != 0) {
                    file.setMaxFileSize(session, maxFileSize);
                }
            }
            return segment;
        }
    }

    void deleteSegment(Segment segment, boolean reserve, boolean skipDataFiles, boolean redo) {
        server.checkWritableFederation();
        synchronized (server.getConfigLock()) {
            segment.isReserved();
            // With reserve the segment stays registered and is only marked reserved; without it,
            // it is removed from the map.
            if (!reserve) {
                removeSegment(segment);
            } else {
                segment.setReserved(reserve);
            }
            if (server.isPrimary()) {
                byte[] log = redo ? null :
                        BootstrapLogRecords.deleteSegment(getName(), segment.getId(),
                                skipDataFiles, reserve);
                MinetraException exc = server.rewriteBootstrapFile(new byte[][]{log});
                // Rollback undoes exactly the branch taken above, so the in-memory state matches
                // the unchanged bootstrap file.
                if (exc != null) {
                    if (!reserve) {
                        addSegment(segment);
                    } else {
                        // rollback: set reserved value
                        segment.setReserved(!reserve); //NOPMD
                    }
                    throw exc;
                }
            }
            // Datafiles are unregistered only after the bootstrap change is persisted.
            for (DataFile file : segment.getFiles()) {
                server.removeDatafile(file, reserve);
            }
        }
        // Files are deleted from disk outside the config lock, only on the node the segment is
        // bound to, and not for detached segments.
        if (!skipDataFiles &&
                segment.getState() != MinetraSegmentIf.SegmentState.DETACHED
                && segment.getState() != MinetraSegmentIf.SegmentState.DETACH_POINT
                && segment.isBoundTo(server.getNodeName())) {
            for (DataFile file : segment.getFiles()) {
                server.deleteFromFilesystem(file);
            }
        }
    }

    /**
     * Returns the database page id, the page following the first page of the default file.
     */
    long getDatabasePage() {
        // For example, a first page id of 5 gives a database page id of 6.
        long pageid = getDefaultSegment().getDefaultFile().getFirstPageid() + 1;
        return pageid;
    }

    /**
     * Initializes a database: creates the administrator user, the root library with its
     * library indexes and its local catalog.
     */
    void initialize(TransactionSession session, String adminPassword, Set<MinetraFederationIf.DatabaseOption> options) {
        LocalSegment segment = new LocalSegment(getDefaultSegment(), session);
        DatabaseImpl db = DatabaseImpl.createDatabaseRef(segment);
        db.setTemporaryDataSegment("temporary");
        db.createUserList().addUser("Administrator", adminPassword);

        boolean concurrentRoot = options != null && options.contains(MinetraFederationIf.DatabaseOption.CONCURRENT_ROOT);
        DomLibrary root = DomLibrary.createDomLibrary(segment, db, null, 0, concurrentRoot ? 128 : 0);
        db.setRootLibrary(root);
        root.setName(ROOT_LIBRARY_NAME);
        // Both library indexes get the same option; the id index also ORs in 2, e.g. 16 | 2 = 18
        // for a concurrent root.
        int idxOpt = concurrentRoot ? 16 : 0;
        root.getIndexList().addLibraryNameIndex("Library Name Index", idxOpt);
        root.getIndexList().addLibraryIdIndex("Library Id Index", idxOpt | 2);
        root.addLocalCatalog();
    }

    void beginTransaction() {
        // CAS loop to increment value, unless -1
        int oldValue;
        // A CAS loop rather than incrementAndGet, so a count of -1 (deletion mark) is never raised
        // to 0, which would reopen a database being deleted.
        do {
            oldValue = numOpenSessions.get();
            if (oldValue == -1) {
                throw new MinetraException(451, databaseName);
            }
        } while (!numOpenSessions.compareAndSet(oldValue, oldValue + 1));
    }

    void endTransaction() {
        // just decrement
        final int oldValue = numOpenSessions.getAndDecrement();
        // Each call must pair with an earlier successful beginTransaction, so the count never
        // drops below 0 or onto the -1 mark.
        assert oldValue > 0;
    }

    /**
     * If no transaction is open on this database, this method marks it as being deleted
     * so that no new transactions can begin.
     * If the database is still used, a {@link MinetraException} occurs.
     */
    void checkDeletionAllowed() {
        // CAS 0 to -1
        if (!numOpenSessions.compareAndSet(0, -1)) {
            throw new MinetraException(8004, databaseName);
        }
    }

    void removeSegmentsFromCleaner() {
        // Callers must hold the server's config lock.
        assert Thread.holdsLock(server.getConfigLock());
        for (Segment segment : segments.values()) {
            segment.removeFromCleaner();
        }
    }

}
