package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Implementation of a session that talks to a remote server over a socket connection.
 */
public final class RemoteSession extends Session implements LineProtocol {
    private SocketConnection connection;

    /**
     * Throws the given throwable unchanged. The unchecked cast to T lets a checked exception
     * escape without the caller declaring it. The method never returns normally; the
     * RuntimeException return type only lets callers write "throw rethrow$(e)" to end a branch.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private class NameIterator extends BaseIterator {
        private final DatabaseImpl database;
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
            // Iteration is bounded by num, not names.length, so num must not exceed the array
            // length.
            return index < num;
        }

        public RemoteSegment nextSession() {
            if (index == num) {
                throw new NoSuchElementException();
            }
            String name = names[index++];
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        /** {@inheritDoc} */
        @Override
        public Object next() {
            return nextSession();
        }
    }

    /**
     * A Protocol encapsulates a request and possibly a (batch of) items to be send to the server and possibly an answer to be received and returned.
     * 
     * Instances are executed by ProtocolExecutor.
     */
    abstract static class Protocol<T> {
        private final int requestCode;

        protected Protocol(int requestCode) {
            this.requestCode = requestCode;
        }

        int getRequestCode() {
            return requestCode;
        }

        abstract boolean isReadOnly2();

        /**
         * Write the request data over the specified connection.
         */
        abstract void writeRequest(SocketConnection.ConnectionStream io) throws IOException;

        /**
         * This by default does nothing and returns null.
         */
        T readResponse(SocketConnection.ConnectionStream io) throws IOException {
            return null;
        }
        
    }

    static abstract class WriteProtocol<T> extends Protocol<T> {
        protected WriteProtocol(int requestCode) {
            super(requestCode);
        }
        @Override final boolean isReadOnly2() {return false; }
    }
    
    private static class ReadProtocol<T> extends Protocol<T> {
        ReadProtocol(int requestCode) {
            super(requestCode);
        }
        @Override final boolean isReadOnly2() {return true; }
        /**
         * A read-only request sends nothing beyond its request code.
         */
        @Override final void writeRequest(SocketConnection.ConnectionStream io) throws IOException { /*nothing */ }
    }
    
    private final class ProtocolExecutor<T> implements SocketConnection.RequestHandler {
        private final Protocol<T> protocol;
        private int pendingCount;
        private T result;

        /**
         * Construct a new ProtocolExecutor for the specified protocol.
         * 
         * @param protocol
         *            the protocol to be executed.
         */
        private ProtocolExecutor(Protocol<T> protocol) {
            this.protocol = protocol;
            // Read-only requests start at 2: one step for sending and one for the response. Write
            // requests start at 0, so isPending() is false for them from the start.
            pendingCount = protocol.isReadOnly2() ? 2 : 0;
        }

        /**
         * Return true if this request is still pending.
         */
        private boolean isPending() {
            return pendingCount > 0;
        }

        /** {@inheritDoc} */
        @Override
        public void perform2(SocketConnection.ConnectionStream io) throws IOException {
            try {
                sendRequest(io, protocol.getRequestCode());
                if (protocol != null) {
                    protocol.writeRequest(io);
                }
                status(io);
            } finally {
                // Runs even if sending fails. A read-only request then drops to 1 and still counts
                // as pending.
                --pendingCount;
            }
            try {
                result = protocol.readResponse(io);
            } finally {
                // Once a response has been read, or reading has failed, nothing is pending any
                // more, whatever the earlier count was.
                pendingCount = 0;
            }
        }
    }


    abstract class CheckedCall<T> {
        abstract T execute() throws IOException;

        /**
         * Any IOException from execute() is rethrown as MinetraException 2006, so callers only ever
         * see unchecked exceptions.
         */
        T call() {
            try {
                return execute();
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }
    }

    abstract class VoidCall extends CheckedCall<Object> {
        abstract void invokeVoid() throws IOException;

        /**
         * Never reached through call(), which is overridden to run invokeVoid() and return null.
         */
        @Override final Object execute() throws IOException {
            return null;
        }
        
        @Override
        Object call() {
            try {
                invokeVoid();
                return null;
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }
    }

    /** Private class to contain properties of a transaction and database for a subsession */
    private final class SubSession {
        private final SocketConnection connection;
        private final String nodeName;

        /** current user name */
        private String userName;

        /** current transaction ID */
        private long transactionId;

        /** did we authenticate? */
        private boolean authenticated;


        /**
         * Construct.
         */
        SubSession(SocketConnection connection, String nodeName, String userName) {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            this.transactionId = 0;
            this.authenticated = false;
        }

        /* getters and setters */

        SocketConnection getConnection2() {
            return connection;
        }
        
        String getNodeName() {
            return nodeName;
        }

        /** Set the userName associated with this subsession. */
        void setUserName(final String userName) {
            this.userName = userName;
        }

        /** Get the userName associated with this subsession. */
        String getUserName() {
            return userName;
        }

        /** Get the currently active transaction Id. */
        long getTransactionId() {
            return transactionId;
        }

        /** Set the currently active transaction Id. */
        void setTransactionId(final long transactionId) {
            this.transactionId = transactionId;
        }

        /** Was this subsession authenticated? true or false */
        boolean isAuthenticated() {
            return authenticated;
        }

        /** Set the authentication flag of the subsession */
        void setAuthenticated(final boolean authenticated) {
            this.authenticated = authenticated;
        }

        /**
         * Terminate the subsession by closing its connection.
         */
        void terminate() {
            // A subsession built with a null connection has nothing to close.
            if (connection != null) {
                closeConnection(connection, nodeName);
            }
        }

    }

    private static abstract class SubSessionAction {
        abstract void apply(final SubSession subSession);
        
        /**
         * Every node except "primary" and the given failed ones. Sets.difference returns an
         * unmodifiable view backed by allNodeNames, so later changes to that set show through.
         */
        Collection<String> selectNodes(final Set<String> allNodeNames, final String ... failedNodeNames) {
            Set<String> skippedNodeNames = Sets.newHashSet(failedNodeNames);
            skippedNodeNames.add("primary"); // TODO: magic string
            Set<String> result = Sets.difference(allNodeNames, skippedNodeNames);
            return result;
        }
        
        /**
         * Failures are ignored by default. Subclasses decide which ones abort the action.
         */
        void onFailure(final Exception e, String nodeName) {
            
        }
    }
    
    private static abstract class SingleNodeAction extends SubSessionAction {
        private final String nodeName;
        
        private SingleNodeAction(final String nodeName) {
            this.nodeName = nodeName;
        }
        
        @Override
        Collection<String> selectNodes(final Set<String> allNodeNames, final String ... failedNodeNames) {
            Set<String> skippedNodeNames = Sets.newHashSet(failedNodeNames);
            skippedNodeNames.add("primary"); // TODO: magic string
            
            // If the target node is "primary" or has already failed, it is left out. The remaining
            // eligible nodes are returned in the same way as in the base class.
            if (skippedNodeNames.contains(nodeName)) {
                // node已执行过，不再执行
                return Sets.difference(allNodeNames, skippedNodeNames);
            }
            
            // Puts the target node first, then every other node except "primary" and the failed
            // ones. For example, with nodes {primary, a, b, c}, target b and failed a, the result
            // is [b, c].
            List<String> candidates = Lists.newLinkedList();
            candidates.add(nodeName);
            
            skippedNodeNames.add(nodeName);
            candidates.addAll(Sets.difference(allNodeNames, skippedNodeNames));
            return candidates;
        }
        
        @Override
        void onFailure(final Exception e, final String nodeName) {
            // Only a failure on this action's own node is rethrown, with IOException wrapped as
            // 2006. Failures on other nodes are ignored.
            if (nodeName != null && nodeName.equals(this.nodeName)) {
                if (e instanceof IOException) {
                    throw new MinetraException(2006, e);
                } else if (e instanceof MinetraException) {
                    throw (MinetraException)e;
                } else {
                    throw new MinetraException(2, e, "Unexpected exception type");
                }
            }
        }
    }
    
    
}
