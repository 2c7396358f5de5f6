package com.minetra.kernel;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

    NodeConnection connection;
    private String connectSessionName;

    @RPCMethod("REQUEST_STATISTICS_GETVALUE")
    private long requestGetStatistic(String key) throws IOException {
        sendRequest(71);
        this.connection.writeUTF(key);
        status();
        return this.connection.readLong();
    }

    @RPCMethod("REQUEST_STATISTICS_SETVALUE")
    private long requestSetStatistic(String key, long newValue) throws IOException {
        sendRequest(72);
        this.connection.writeUTF(key);
        this.connection.writeLong(newValue);
        status();
        return this.connection.readLong();
    }

    @RPCMethod("REQUEST_SET_STORE_STACK_TRACE_IN_LOCK")
    private void requestSetStoreStackTraceInLock(boolean storeStackTraceInLock) throws IOException {
        sendRequest(89);
        this.connection.writeBoolean(storeStackTraceInLock);
        status();
    }

    @Override
    @RPCMethod("REQUEST_GET_SESSION_NAME")
    public String getSessionName() {
        String str;
        try {
            retryableRequest(90);
            // The server sends a flag first; the name follows only when one is set
            boolean hasSessionName = this.connection.readBoolean();
            if (hasSessionName) {
                str = this.connection.readUTF();
            } else {
                str = null;
            }
            return str;
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_SET_SESSION_NAME")
    private void requestSetSessionName(String name) throws IOException {
        sendRequest(91);
        // This mirrors the reply read in getSessionName: a presence flag, then the name only when
        // it is non-null, so null goes out as the flag alone.
        this.connection.writeBoolean(name != null);
        if (name != null) {
            this.connection.writeUTF(name);
        }
        status();
        // The cached name changes only after status() returns; on an IOException the previous
        // value stays.
        this.connectSessionName = name;
    }

    /**
     * Yields a new DatabaseSegmentRef for each of the first num entries of names, in array order;
     * entries past num are never visited.
     */
    private class NodeNameIterator extends BaseIterator<RemoteSegmentBase> {
        private int index;
        private final DatabaseImpl database;
        private final int num;
        private final String[] names;

        public NodeNameIterator(DatabaseImpl database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            if (this.index < this.num) {
                return true;
            }
            return false;
        }

        @Override
        public RemoteSegmentBase next() {
            if (this.index == this.num) {
                throw new NoSuchElementException();
            }
            String nodeName = this.names[this.index];
            this.index++;
            return new DatabaseSegmentRef(RemoteSession.this, this.database, nodeName, false);
        }
    }

    private final class SubSession {
        private final NodeConnection connection;
        private String userName;
        private final String nodeName;
        private long transactionId;
        private boolean authenticated;

        SubSession(NodeConnection connection, String nodeName, String userName) {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            this.transactionId = 0L;
            this.authenticated = false;
        }

        NodeConnection getConnection2() {
            return this.connection;
        }

        String getNodeName() {
            return this.nodeName;
        }

        void setUserName(String userName) {
            this.userName = userName;
        }

        String getUserName() {
            return this.userName;
        }

        long getTransactionId() {
            return this.transactionId;
        }

        void setTransactionId(long transactionId) {
            this.transactionId = transactionId;
        }

        boolean isAuthenticated() {
            return this.authenticated;
        }

        void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }

        void terminate() {
            // A sub session may have no connection; terminate then does nothing.
            if (this.connection != null) {
                RemoteSession.this.closeConnection(this.connection, this.nodeName);
            }
        }
    }

    private abstract static class SubSessionAction {
        abstract void apply(SubSession subSession);

        // All nodes except the skipped ones and the primary node
        Collection<String> selectNodes(Set<String> nodeNames, String... skippedNode) {
            Set<String> skipSet = Sets.newHashSet(skippedNode);
            // The primary node is always excluded, whatever names are passed in.
            skipSet.add("primary");
            // Guava returns a view backed by nodeNames, so later changes to that set show through
            // in the result.
            Set<String> set = Sets.difference(nodeNames, skipSet);
            return set;
        }

        /**
         * The default ignores the error; subclasses override it to react.
         */
        void onError(Exception exc, String str) {
        }
    }

    Set<String> getStatisticsMapKeys(String nodeName) {
        try {
            switchConnectionIfNecessary(nodeName, true);
            return requestStatisticsGetKeys();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_STATISTICS_GETKEYS")
    private Set<String> requestStatisticsGetKeys() throws IOException {
        retryableRequest(70);
        int nKeys = this.connection.readInt();
        // Capacity twice the key count at load factor 0.5 holds every key without a resize. For
        // example, 10 keys round up to a 32-slot table with a threshold of 16. A negative count
        // read from the stream makes the constructor throw IllegalArgumentException. Insertion
        // order keeps the keys in the order the server sent them.
        Set<String> keys = new LinkedHashSet<>(nKeys << 1, 0.5f);
        for (int i = 0; i < nKeys; i++) {
            String key = this.connection.readUTF();
            keys.add(key);
        }
        return keys;
    }

    long getStatistic(String key) {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            // On an I/O failure, reconnect and retry once
            try {
                return requestGetStatistic(key);
            } catch (IOException e) {
                recreateConnection(e);
                return requestGetStatistic(key);
            }
        } catch (IOException e2) {
            connectionFailure();
            throw new MinetraException(2006, e2);
        }
    }

    long getStatistic(String nodeName, String key) {
        try {
            // The matching restore sits in finally, so it runs whether or not the request throws.
            // No catch is needed here because getStatistic(key) already turns IOException into
            // MinetraException.
            switchConnectionIfNecessary(nodeName, true);
            return getStatistic(key);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    long setStatistic(String key, long newValue) {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            try {
                return requestSetStatistic(key, newValue);
            } catch (IOException e) {
                recreateConnection(e);
                return requestSetStatistic(key, newValue);
            }
        } catch (IOException e2) {
            connectionFailure();
            throw new MinetraException(2006, e2);
        }
    }

    long setStatistic(String nodeName, String key, long newValue) {
        try {
            switchConnectionIfNecessary(nodeName, true);
            return setStatistic(key, newValue);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_GET_STORE_STACK_TRACE_IN_LOCK")
    boolean getStoreStackTraceInLock() {
        try {
            retryableRequest(88);
            return this.connection.readBoolean();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    void setStoreStackTraceInLockInternal(final boolean storeStackTraceInLock) {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            try {
                requestSetStoreStackTraceInLock(storeStackTraceInLock);
            } catch (IOException e) {
                recreateConnection(e);
                requestSetStoreStackTraceInLock(storeStackTraceInLock);
            }
        } catch (IOException e2) {
            connectionFailure();
            throw new MinetraException(2006, e2);
        }
    }

    void setStoreStackTraceInLock(final boolean storeStackTraceInLock) {
        // The current connection is updated first; the action below then runs for each sub
        // session.
        setStoreStackTraceInLockInternal(storeStackTraceInLock);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                RemoteSession.this.setStoreStackTraceInLockInternal(storeStackTraceInLock);
            }
        });
    }

    @Override
    public void setSessionName(String name) {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            try {
                requestSetSessionName(name);
            } catch (IOException e) {
                recreateConnection(e);
                requestSetSessionName(name);
            }
        } catch (IOException e2) {
            connectionFailure();
            throw new MinetraException(2006, e2);
        }
    }
}
