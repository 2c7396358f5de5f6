package com.minetra.kernel;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Connection.ConnectionAction;
import com.minetra.kernel.Connection.ConnectionStream;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.util.interfaces.IterableIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;

/**
 * A Session implementation which sends a request to the server when it cannot find what it needs in the local
 * buffer pool.
 */
public final class RemoteSession extends Session implements LineProtocol {
    /**
     * Turns an IOException into an MinetraException with code 2006. The retry and refresh paths
     * treat that code as a connection failure.
     */
    abstract class CheckedCall<T> {
        T call() {
            try {
                return execute();
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }

        abstract T execute() throws IOException;
    }

    /**
     * Runs one request/response exchange for a protocol and keeps the result. The pending count
     * starts at 2 for read-only protocols and at 0 otherwise. It drops by one once the request is
     * sent, even if sending fails, and returns to 0 once the response is read or fails.
     */
    private final class ProtocolExecutor<T> implements ConnectionAction {
        private int pendingCount;

        private final Protocol<T> protocol;

        private T result;

        private ProtocolExecutor(Protocol<T> protocol) {
            this.protocol = protocol;
            pendingCount = protocol.isReadOnly2() ? 2 : 0;
        }

        private boolean isPending() {
            if (pendingCount > 0) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void perform2(ConnectionStream io) throws IOException {
            try {
                sendRequest(io, protocol.getRequestCode());
                if (protocol != null) {
                    protocol.writeRequest(io);
                }
                status(io);
            } finally {
                --pendingCount;
            }

            try {
                result = protocol.readResponse(io);
            } finally {
                pendingCount = 0;
            }
        }
    }

    abstract static class WriteProtocol<T> extends Protocol<T> {
        @Override
        final boolean isReadOnly2() {
            return false;
        }

        protected WriteProtocol(int requestCode) {
            super(requestCode);
        }
    }

    private class NameIterator extends BaseIterator {
        private final DatabaseImpl database;

        /**
         * Only the first num names are returned, even if the array is longer.
         */
        private final int num;

        private final String[] names;

        private int index;

        public NameIterator(DatabaseImpl database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            if (index < num) {
                return true;
            } else {
                return false;
            }
        }

        public RemoteSegment nextSession() {
            if (index == num) {
                throw new NoSuchElementException();
            }

            String name = names[index++];

            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {

            return nextSession();
        }
    }

    @RPCMethod("REQUEST_RELEASE")
    final void requestRelease(final long id) throws IOException {
        perform(new WriteProtocol<Void>(9) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(id);
            }
        });
    }

    CachedPage findReadOnlyPageImplInternal(long pageid, int lockType) {
        try {
            CachedPage p = getBufferPool().findPage(pageid, getContext());
            // Runs after the local buffer lookup but before any request is sent, so a cached page
            // is also checked.
            checkPotentialDistributedDeadLock(pageid, lockType);
            return findReadOnlyPageImplInternal(p, pageid, lockType);
        } catch (IOException e) {
            // Marks the connection as failed before the IOException reaches the caller as error
            // 2006.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    private CachedPage findReadOnlyPageImplInternal(CachedPage p, long pageid, int lockType) throws IOException {
        if (p == null) {
            return requestReadPage(pageid, lockType);
        } else {
            return requestCheckPage(p, pageid, lockType);
        }
    }

    @RPCMethod("REQUEST_READPAGE")
    private CachedPage requestReadPage(final long pageid, final int lockType) throws IOException {
        return perform(new WriteProtocol<CachedPage>(11) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(pageid);
                io.writeInt(lockType);
            }

            CachedPage readUpdatedPage(ConnectionStream io) throws IOException {
                return updatePage(io, pageid);
            }

            @Override
            CachedPage readResponse(ConnectionStream b) throws IOException {
                return readUpdatedPage(b);
            }
        });
    }

    @RPCMethod("REQUEST_CHECKPAGE")
    private CachedPage requestCheckPage(final CachedPage p, final long pageid, final int lockType)
            throws IOException {
        // The LSN is captured before the request so the server compares against the cached copy.
        // If the server answers up to date, no page bytes follow and the cached page is returned
        // unchanged.
        final long lsn = p.getLsn();

        return perform(new WriteProtocol<CachedPage>(12) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(pageid);
                io.writeInt(lockType);
                io.writeLong(lsn);
            }

            CachedPage readUpdatedPage(ConnectionStream io) throws IOException {
                boolean uptodate = io.readBoolean();

                if (uptodate) {
                    return p;
                } else {
                    return updatePage(io, pageid);
                }
            }

            @Override
            CachedPage readResponse(ConnectionStream b) throws IOException {
                return readUpdatedPage(b);
            }
        });
    }

    /**
     * The stream must carry exactly one page of bytes after the header. Every exit path either
     * reads them all or tries to skip them.
     */
    private CachedPage updatePage(ConnectionStream io, long pageid) throws IOException {
        CachedPage p;
        byte[] data;

        try {
            // Passes a null context to the buffer pool, unlike the lookup in
            // findReadOnlyPageImplInternal.
            p = getBufferPool().findPage(pageid, (SessionContext) null);
            data = p.acquireData();
        } catch (Error error) {
            // Consume the page bytes so the stream stays in sync before rethrowing
            try {
                int pageSize = getServer().getPageSize();

                for (int i = 0; i < pageSize; i++) {
                    io.readByte();
                }
            } catch (Throwable exc) {
            }

            throw error;
        }

        // Fills the whole acquired buffer, so the buffer length must match the bytes the server
        // sends.
        io.readFully(data);

        long reclsn = p.getLsn();

        // A page whose LSN is still 0 after the read is returned but not put back in the buffer
        // pool.
        if (reclsn != 0) {
            getBufferPool().putPage(pageid, p, getContext());
        }

        return p;
    }

    /**
     * Retries the call on the other binding nodes, starting with the node after the selected one.
     */
    private <T> T tryNextBinding(SegmentInfo info, CheckedCall<T> req, MinetraException lastFailure) {
        final Collection<String> nodes = new LinkedHashSet<String>(info.getBindingNodes());
        final Collection<String> before = new LinkedHashSet<String>();

        boolean found = false;

        // Rotate the nodes so that those after the selected node are tried first
        Iterator<String> it = nodes.iterator();

        while (it.hasNext() && !found) {
            String node = it.next();
            it.remove();

            if (!node.equals(info.getSelectedNode())) {
                before.add(node);
            } else {
                found = true;
            }
        }

        nodes.addAll(before);

        // With no other nodes, the loop never runs and lastFailure is thrown. If every node fails,
        // the last node's failure is thrown instead of lastFailure.
        it = nodes.iterator();
        boolean tryNext = it.hasNext();

        while (tryNext) {
            String node = it.next();

            try {
                switchConnectionIfNecessary(node, true);
                // The selected node is updated before the call, so it changes even when the call
                // then fails.
                info.setSelectedNode(node);

                return req.call();
            } catch (MinetraException retryFailure) {
                tryNext = it.hasNext();

                if (!tryNext) {
                    throw retryFailure;
                }
            } finally {
                // Runs on every attempt, so each node is tried from the restored connection.
                restoreConnectionIfNecessary();
            }
        }

        throw lastFailure;
    }

    /**
     * Drops the cached segment info and node addresses first, so the lookup below fetches fresh
     * ones.
     */
    private <T> T refreshAndRetry(SegmentInfo info, CheckedCall<T> req) {
        getServer().removeSegmentInfo(info);
        getServer().clearNodeAddresses();

        try {
            switchConnectionIfNecessary(getServer().getSegmentInfoForFile(info.getFileid()).getSelectedNode(), true);
            return req.call();
        } catch (MinetraException e) {
            // Only connection errors (2006) mark the connection as failed. Other errors are
            // rethrown unchanged.
            if (e.getErrorCode() == 2006) {
                connectionFailure();
            }

            throw e;
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @Override
    CachedPage findReadOnlyPageImpl(long pageid, int lockType) {
        final long thispageid = pageid;
        final int thislockType = lockType;

        return doRequest(pageid, new CheckedCall<CachedPage>() {
            @Override
            CachedPage execute() throws IOException {
                return findReadOnlyPageImplInternal(thispageid, thislockType);
            }
        }, true);
    }

    @Override
    public boolean lock(final long ownerId, final int lockType) {
        // Checked once before the request, not on each retry inside doRequest.
        checkPotentialDistributedDeadLock(ownerId, lockType);

        return doRequest(ownerId, new CheckedCall<Boolean>() {
            @Override
            Boolean execute() throws IOException {
                return requestLock(ownerId, lockType);
            }
        }, false).booleanValue();
    }

    @RPCMethod("REQUEST_LOCK")
    final boolean requestLock(final long ownerId, final int lockType) throws IOException {
        return perform(new WriteProtocol<Boolean>(13) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(ownerId);
                io.writeInt(lockType);
            }

            Boolean readLockResult(ConnectionStream r) throws IOException {
                return Boolean.valueOf(r.readBoolean());
            }

            @Override
            Boolean readResponse(ConnectionStream b) throws IOException {
                return readLockResult(b);
            }
        }).booleanValue();
    }

    @Override
    void flushWritablePage(CachedPage pageImpl, boolean updated) {
        // The page leaves the local pool and is discarded before the flush request is sent.
        getBufferPool().releasePage(this, pageImpl);
        pageImpl.discard();

        doRequest(pageImpl.getPageId(), new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestFlushWritable(pageImpl, updated);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_FLUSHWRITABLE")
    final void requestFlushWritable(CachedPage pageImpl, boolean updated) throws IOException {
        final long pageid = pageImpl.getPageId();
        final byte[] data = pageImpl.getData();

        perform(new WriteProtocol<Void>(14) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(pageid);
                io.writeBoolean(updated);
                io.write(data);
            }
        });
    }

    @Override
    public RemoteSegment getSegmentRef(long pageid) {
        return new PageidSegmentRef(this, pageid);
    }

    @Override
    public RemoteSegment getSegmentRef(DatabaseImpl database, String id, boolean useDefault) {
        return new NamedSegmentRef(this, database, id, useDefault);
    }

    @Override
    AbstractDataFile getDatafileRef(long pageid) {
        return new RemoteSegmentFile(this, pageid);
    }

    @RPCMethod("REQUEST_DATABASE_FOR_PAGEID")
    DatabaseImpl retrieveDatabaseRefForPageid(final long pageid) {
        return performWithCatch(new WriteProtocol<DatabaseImpl>(10) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(pageid);
            }

            DatabaseImpl readDatabaseRef(ConnectionStream r) throws IOException {
                long dbPage = r.readLong();
                return getDatabaseRef(dbPage);
            }

            @Override
            DatabaseImpl readResponse(ConnectionStream b) throws IOException {
                return readDatabaseRef(b);
            }
        });
    }

    @Override
    IterableIterator<RemoteSegment> getSegments(DatabaseImpl database) {
        return requestGetSegments(database, false);
    }
}
