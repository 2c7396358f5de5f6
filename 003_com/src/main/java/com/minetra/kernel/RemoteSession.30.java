package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession
        extends Session
        implements LineProtocol
{

    static abstract class Protocol<T>
    {

        private final int requestCode;

        protected Protocol(int request)
        {
            requestCode = request;
        }

        int getRequestCode()
        {
            return requestCode;
        }

        abstract boolean isReadOnly();

        abstract void writeRequest(SocketConnection.ConnectionStream stream)
            throws IOException;

        /**
         * Returns null by default, for requests that have no reply body.
         */
        T readResponse(SocketConnection.ConnectionStream stream)
            throws IOException
        {
            return null;
        }
    }

    static abstract class WriteProtocol<T>
        extends Protocol<T>
    {

        protected WriteProtocol(int request)
        {
            super(request);
        }

        /**
         * Final, so every write protocol is marked as not read-only.
         */
        @Override
        final boolean isReadOnly()
        {
            return false;
        }
    }

    private class NameIterator extends BaseIterator
    {

        private final DatabaseImpl database;
        private final int num;
        private final String names[];
        private int index;

        public NameIterator(DatabaseImpl database, int num, String names[])
        {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext()
        {
            // Bounded by num, not names.length; num must not exceed the array length.
            if(index < num)
                return true;
            return false;
        }

        public SessionRef nextSession()
        {
            // Past the end this throws NoSuchElementException rather than indexing out of range.
            if(index == num)
                throw new NoSuchElementException();
            String name = names[index++];
            return new NamedSessionRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next()
        {
            return nextSession();
        }
    }

    abstract class CheckedCall<T>
    {

        /**
         * Turns the checked IOException from execute into error 2006.
         */
        T call()
        {
            try
            {
                return execute();
            }
            catch(IOException e)
            {
                throw new MinetraException(2006, e);
            }
        }

        abstract T execute()
            throws IOException;
    }

    private final class SubSession
    {

        private final SocketConnection connection;
        private final String nodeName;
        private String userName;
        private long transactionId;
        private boolean authenticated;

        SubSession(SocketConnection connection, String nodeName, String userName)
        {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            // A new sub session has no transaction and is unauthenticated until the setters are
            // called.
            transactionId = 0L;
            authenticated = false;
        }

        SocketConnection getConnection()
        {
            return connection;
        }

        String getNodeName()
        {
            return nodeName;
        }

        void setUserName(String name)
        {
            userName = name;
        }

        String getUserName()
        {
            return userName;
        }

        long getTransactionId()
        {
            return transactionId;
        }

        void setTransactionId(long id)
        {
            transactionId = id;
        }

        boolean isAuthenticated()
        {
            return authenticated;
        }

        void setAuthenticated(boolean authenticated)
        {
            this.authenticated = authenticated;
        }

        void terminate()
        {
            // Without a connection, terminating does nothing.
            if(connection != null)
                RemoteSession.this.closeConnection(connection, nodeName);
        }
    }

    private static abstract class SubSessionAction
    {

        abstract void apply(SubSession subSession);

        // All nodes except the primary one and the skipped ones
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode)
        {
            Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
            Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }

        void onFailure(Exception e, String node)
        {
        }
    }

    // Handles its own node first; a failure on that node is rethrown
    private static abstract class SingleNodeAction extends SubSessionAction
    {

        private final String nodeName;

        private SingleNodeAction(String nodeName)
        {
            super();
            this.nodeName = nodeName;
        }

        @Override
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode)
        {
            // Returns this action's own node first, then the rest, so its failure is reported
            // before other nodes are touched. For nodes {primary, a, b} with own node b and
            // nothing skipped, the order is [b, a]. If b is skipped, only the plain difference is
            // returned.
            Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
            if(skipped.contains(nodeName))
                return Sets.difference(allNodes, skipped);
            // A linked list, not a set, keeps the own node at the head.
            List<String> nodes = Lists.newLinkedList();
            nodes.add(nodeName);
            skipped.add(nodeName);
            nodes.addAll(Sets.difference(allNodes, skipped));
            return nodes;
        }

        @Override
        void onFailure(Exception e, String node)
        {
            // Only failures on the own node propagate; failures on other nodes are ignored.
            // IOException becomes error 2006, MinetraException is rethrown as is, and anything else
            // becomes error 2.
            if(node != null && node.equals(nodeName))
            {
                if(e instanceof IOException)
                    throw new MinetraException(2006, e);
                if(e instanceof MinetraException)
                    throw (MinetraException)e;
                throw new MinetraException(2, e, "Unexpected exception type");
            }
        }
    }

    abstract class VoidCall extends CheckedCall<Object>
    {

        VoidCall()
        {
            super();
        }

        /**
         * Overridden so that invokeVoid runs instead of execute; an IOException is wrapped as
         * error 2006, the same as in CheckedCall.
         */
        @Override
        Object call()
        {
            try
            {
                invokeVoid();
                return null;
            }
            catch(IOException e)
            {
                throw new MinetraException(2006, e);
            }
        }

        /**
         * Final and unused by call(), so subclasses implement invokeVoid only.
         */
        @Override
        final Object execute()
            throws IOException
        {
            return null;
        }

        abstract void invokeVoid()
            throws IOException;
    }

    @RPCMethod("REQUEST_DETACH_SEGMENT")
    void requestDetachSegment(final SegmentBase segment, final boolean isDetachPoint)
    {
        performWithCatch(new WriteProtocol<Void>(138) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io)
                throws IOException
            {
                io.writeBoolean(isDetachPoint);
                segment.write(io);
            }

        }
);
    }

    void detachSegment(final SegmentBase segment, final boolean isDetachPoint)
    {
        // The primary is asked first, then each sub session.
        requestDetachSegment(segment, isDetachPoint);
        applyForEverySubSession(new SubSessionAction() {

            @Override
            public void apply(SubSession subSession)
            {
                RemoteSession.this.requestDetachSegment(segment, isDetachPoint);
            }

        }
);
    }

    @RPCMethod("REQUEST_ATTACH_SEGMENT")
    String requestAttachSegment(final SegmentBase segment, final boolean requireDetachPoint, final boolean alreadyDetached, final boolean forced, final String binding)
    {
        return performWithCatch(new WriteProtocol<String>(137) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io)
                throws IOException
            {
                // The field order here must match what the server reads: three flags, the binding,
                // then the segment.
                io.writeBoolean(requireDetachPoint);
                io.writeBoolean(alreadyDetached);
                io.writeBoolean(forced);
                // A presence flag comes before the binding, so a null binding is sent as false
                // with no string.
                if(binding != null)
                {
                    io.writeBoolean(true);
                    io.writeUTF(binding);
                } else
                {
                    io.writeBoolean(false);
                }
                segment.write(io);
            }

            String readBinding(SocketConnection.ConnectionStream io)
                throws IOException
            {
                return io.readUTF();
            }

            @Override
            String readResponse(SocketConnection.ConnectionStream io)
                throws IOException
            {
                return readBinding(io);
            }

        }
);
    }

    /**
     * The parameter order differs from requestAttachSegment (forced comes before alreadyDetached
     * here), so arguments are passed by name below.
     */
    void attachSegment(final SegmentBase segment, final boolean requireDetachPoint, final boolean forced, final boolean alreadyDetached, final String binding)
    {
        // The primary's reply gives the binding node. The sub session replies below are ignored.
        final String bindingNode = requestAttachSegment(segment, requireDetachPoint, alreadyDetached, forced, binding);
        applyForEverySubSession(new SubSessionAction() {

            @Override
            public void apply(SubSession subSession)
            {
                RemoteSession.this.requestAttachSegment(segment, requireDetachPoint, alreadyDetached, forced, binding);
            }

        }
);
        // The server's local segment info is updated only after the primary and every sub session
        // have been asked.
        getServer().accessSegment(segment, new SessionServer.SegmentAction() {

            @Override
            public void apply(SegmentInfo info)
            {
                info.changeBinding(bindingNode);
            }

        }
);
    }

    @RPCMethod("REQUEST_GET_SEGMENT_STATE")
    MinetraSegmentIf.SegmentState getSegmentState(final SegmentBase segment)
    {
        return performWithCatch(new WriteProtocol<MinetraSegmentIf.SegmentState>(136) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io)
                throws IOException
            {
                segment.write(io);
            }

            MinetraSegmentIf.SegmentState readState(SocketConnection.ConnectionStream io)
                throws IOException
            {
                // valueOf throws IllegalArgumentException if the name is not a SegmentState
                // constant.
                return MinetraSegmentIf.SegmentState.valueOf(io.readUTF());
            }

            @Override
            MinetraSegmentIf.SegmentState readResponse(SocketConnection.ConnectionStream io)
                throws IOException
            {
                return readState(io);
            }

        }
);
    }

    @RPCMethod("REQUEST_BINDING_NODE_FOR_SEGMENT")
    String getBindingNodeForSegment(final SegmentBase segment)
    {
        return performWithCatch(new WriteProtocol<String>(165) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io)
                throws IOException
            {
                segment.write(io);
            }

            String readNodeName(SocketConnection.ConnectionStream io)
                throws IOException
            {
                return io.readUTF();
            }

            @Override
            String readResponse(SocketConnection.ConnectionStream io)
                throws IOException
            {
                return readNodeName(io);
            }

        }
);
    }

    @RPCMethod("REQUEST_BINDING_NODES_FOR_SEGMENT")
    public Collection<String> getBindingNodes(final SegmentBase segment)
    {
        return performWithCatch(new WriteProtocol<Collection<String>>(166) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io)
                throws IOException
            {
                segment.write(io);
            }

            Collection<String> readNodeNames(SocketConnection.ConnectionStream io)
                throws IOException
            {
                // A linked set keeps the server's order and drops duplicate names.
                Collection<String> nodes = Sets.newLinkedHashSet();
                // The reply is a count followed by that many names; a count of zero or less gives
                // an empty set.
                int size = io.readInt();
                for(int i = 0; i < size; i++)
                    nodes.add(io.readUTF());

                return nodes;
            }

            @Override
            Collection<String> readResponse(SocketConnection.ConnectionStream io)
                throws IOException
            {
                return readNodeNames(io);
            }

        }
);
    }

    @RPCMethod("REQUEST_CHANGE_BINDING_FOR_SEGMENT")
    public void requestChangeBindingForSegment(final SegmentBase segment, final String nodeName)
    {
        performWithCatch(new WriteProtocol<Void>(168) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io)
                throws IOException
            {
                // The node name is written before the segment, and the server must read them in
                // this order.
                io.writeUTF(nodeName);
                segment.write(io);
            }

        }
);
    }

}
