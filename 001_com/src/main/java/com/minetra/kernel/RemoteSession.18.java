package com.minetra.kernel;
import com.minetra.core.util.ArrayListLong;
import com.minetra.trace.RPCMethod;
import java.io.IOException;
import java.util.List;

/**
 * Session that sends its requests to a server over a {@link NodeConnection}.
 */
public final class RemoteSession extends Session implements LineProtocol {

    /**
     * Each wrapper below sends one request through doRequest for the index at rootpage and returns
     * its reply.
     */
    long[] getStatisticsOfConcurrentIndex(long rootpage, boolean lockData) {
        return doRequest(rootpage, new MinetraSessionRequest<long[]>() {
            public long[] call(RemoteSession s) throws IOException {
                return s.requestConcurrentIndexGetStatistics(rootpage, lockData);
            }
        }, true);
    }

    long getStoragePagesOfConcurrentIndex(long rootpage, boolean lockData) {
        // call returns a long read from the connection, boxed, so call itself never yields null
        // for the longValue() below.
        return doRequest(rootpage, new MinetraSessionRequest<Long>() {
            public Long call(RemoteSession s) throws IOException {
                return s.requestConcurrentIndexGetStoragePages(rootpage, lockData);
            }
        }, true).longValue();
    }

    void releaseAllPagesOfConcurrentIndex(long rootpage, boolean lockData) {
        // This is the only wrapper here that passes false as the last doRequest argument; the
        // others pass true.
        doRequest(rootpage, new MinetraSessionRequest<Object>() {
            public Object call(RemoteSession s) throws IOException {
                s.requestConcurrentIndexReleasePages(rootpage, lockData);
                return null;
            }
        }, false);
    }

    List<Long> getAllPagesOfConcurrentIndex(long rootpage, boolean lockData) {
        return doRequest(rootpage, new MinetraSessionRequest<List<Long>>() {
            public List<Long> call(RemoteSession s) throws IOException {
                return s.requestConcurrentIndexPagesList(rootpage, lockData);
            }
        }, true);
    }

    long getNextIdInConcurrentIndex(long rootpage, boolean lockData) {
        return doRequest(rootpage, new MinetraSessionRequest<Long>() {
            public Long call(RemoteSession s) throws IOException {
                return s.requestConcurrentIndexGetNextId(rootpage, lockData);
            }
        }, true).longValue();
    }

    long peekNextIdInConcurrentIndex(long rootpage, boolean lockData) {
        return doRequest(rootpage, new MinetraSessionRequest<Long>() {
            public Long call(RemoteSession s) throws IOException {
                return s.requestConcurrentIndexPeekNextId(rootpage, lockData);
            }
        }, true).longValue();
    }

    void pokeNextIdInConcurrentIndex(long rootpage, final long id, boolean lockData) {
        doRequest(rootpage, new MinetraSessionRequest<Object>() {
            public Object call(RemoteSession s) throws IOException {
                s.requestConcurrentIndexPokeNextId(rootpage, id, lockData);
                return null;
            }
        }, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_WAIT_FOR_FIRST_NODE")
    final long requestConcurrentIndexWaitForFirstNode(long rootpage,
                                                      int lockType,
                                                      long timeout,
                                                      boolean lockData) throws IOException {
        // The request code and the order of the writes below must match what the server reads for
        // this operation; here lockType and timeout come between rootpage and lockData, unlike the
        // other index requests.
        sendRequest(96);
        connection.writeLong(rootpage);
        connection.writeInt(lockType);
        connection.writeLong(timeout);
        connection.writeBoolean(lockData);
        // The status is read before the result, in the order the reply arrives, so the result long
        // is read only after status() returns.
        status();
        return connection.readLong();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_GET_STATISTICS")
    final long[] requestConcurrentIndexGetStatistics(long rootpage, boolean lockData)
            throws IOException {
        // Same layout as the other single-index requests: code, rootpage, lockData, then status.
        sendRequest(93);
        connection.writeLong(rootpage);
        connection.writeBoolean(lockData);
        status();
        // The server sends three longs in this order, and the returned array keeps it: index 0
        // keys, 1 nodes, 2 indexed nodes.
        long numberOfKeys = connection.readLong();
        long numberOfNodes = connection.readLong();
        long numberOfIndexedNodes = connection.readLong();
        return new long[]{numberOfKeys, numberOfNodes, numberOfIndexedNodes};
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_GET_STORAGE_PAGES")
    final long requestConcurrentIndexGetStoragePages(long rootpage, boolean lockData)
            throws IOException {
        sendRequest(92);
        connection.writeLong(rootpage);
        connection.writeBoolean(lockData);
        status();
        return connection.readLong();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_RELEASE_PAGES")
    final void requestConcurrentIndexReleasePages(long rootpage, boolean lockData)
            throws IOException {
        sendRequest(67);
        connection.writeLong(rootpage);
        connection.writeBoolean(lockData);
        status();
    }


    @RPCMethod("REQUEST_CONCURRENT_INDEX_PAGESLIST")
    final List<Long> requestConcurrentIndexPagesList(long rootpage, boolean lockData)
            throws IOException {
        sendRequest(195);
        connection.writeLong(rootpage);
        connection.writeBoolean(lockData);
        status();
        List<Long> pages = new ArrayListLong();
        // The reply is an int count followed by that many longs; a count of zero or less yields an
        // empty list and reads no further.
        int numPages = connection.readInt();
        for (int i = 0; i < numPages; i++) {
            pages.add(connection.readLong());
        }
        return pages;
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_GET_NEXT_ID")
    final long requestConcurrentIndexGetNextId(long rootpage, boolean lockData) throws IOException {
        sendRequest(80);
        connection.writeLong(rootpage);
        connection.writeBoolean(lockData);
        status();
        return connection.readLong();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_PEEK_NEXT_ID")
    final long requestConcurrentIndexPeekNextId(long rootpage, boolean lockData) throws IOException {
        sendRequest(81);
        connection.writeLong(rootpage);
        connection.writeBoolean(lockData);
        status();
        return connection.readLong();
    }

    /**
     * Connection over which requests are written to and replies are read from the server.
     */
    NodeConnection connection;
}
