package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;
import com.minetra.trace.RPCMethod;
import com.minetra.trace.RPCTracingConfig;
import com.minetra.trace.RPCTracingFormat;
import com.minetra.trace.RPCTracingMode;
import com.minetra.util.AbstractIterableIterator;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

NodeConnection connection;

@RPCMethod("REQUEST_TREE_SEGMENT_QUEUE_EMPTY")
boolean isTreeSegmentQueueEmpty(DatabaseImpl db, String path) {
    try {
        long dbpage = db.getDatabasePage();
        sendRequest(193);
        connection.writeLong(dbpage);
        connection.writeUTF(path);
        status();
        return connection.readBoolean();
    } catch (IOException ioe) {
        // connectionFailure() runs before the exception is thrown, so the session's connection
        // state is updated even when the caller catches the exception.
        connectionFailure();
        throw new MinetraException(2006, ioe);
    }
}

private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase> {

    private final int num;
    private final String[] names;
    private final DatabaseImpl database;
    private int idx;

    public NodeNameIterator(DatabaseImpl database, int num, String[] names) {
        this.database = database;
        this.num = num;
        this.names = names;
    }

    @Override
    public boolean hasNext() {
        return idx < num;
    }

    @Override
    public RemoteSegmentBase next() {
        if (idx == num) {
            throw new NoSuchElementException();
        }

        // idx only grows, so each name is handed out once, in array order. Only the first num
        // entries of names are read.
        String path = names[idx++];

        return new DatabaseSegmentRef(RemoteSession.this, database, path, false);
    }
}


/** Connection and state of this session on one node. */
private final class SubSession {
    private final NodeConnection connection;
    private final String nodeName;
    private String userName;
    private long transactionId;
    private boolean authenticated;

    SubSession(NodeConnection connection, String nodeName, String userName) {
        this.connection = connection;
        this.nodeName = nodeName;
        this.userName = userName;
        this.transactionId = 0;
        this.authenticated = false;
    }

    NodeConnection getConnection2() {
        return connection;
    }

    String getNodeName() {
        return nodeName;
    }

    void setUserName(String userName) {
        this.userName = userName;
    }

    String getUserName() {
        return userName;
    }

    long getTransactionId() {
        return transactionId;
    }

    void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    boolean isAuthenticated() {
        return authenticated;
    }

    void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    void terminate() {
        // A sub session without a connection has nothing to close.
        if (connection != null) {
            RemoteSession.this.closeConnection(connection, nodeName);
        }
    }

}

/** Action that is run once for each sub session. */
private abstract static class SubSessionAction {

    /**
     * Called once per selected node. Failures are passed to onFailure, which ignores them unless
     * overridden.
     */
    abstract void apply(SubSession subSession);

    /** Nodes to run the action on: all nodes except the primary and the skipped ones. */
    Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
        Set<String> skipped = Sets.newHashSet(skippedNode);
        skipped.add("primary");
        Set<String> nodes = Sets.difference(allNodes, skipped);
        return nodes;
    }

    /** Called when the action fails on a node; does nothing by default. */
    void onFailure(Exception e, String node) {
    }
}

@Override
public void setSkipWritableCheck(boolean skipWritableCheck, long dbpage) {
    // The final false is passed on to doRequest as it stands, together with the database page.
    doRequest(dbpage, new RemoteRequest<Object>(this) {
        @Override
        protected Object doRequest() throws java.io.IOException {
            requestSkipWritableCheck(skipWritableCheck);
            return null;
        }
    }, false);
}

@RPCMethod("REQUEST_SKIP_WRITABLE_CHECK")
final void requestSkipWritableCheck(boolean skipWritableCheck) throws IOException {
    sendRequest(158);
    connection.writeBoolean(skipWritableCheck);
    status();
}



@Override
public void enableRPCTracing(final boolean isPlainFormat, final boolean isStandardMode, final PrintWriter writer) {
    // A null writer is rejected before tracingConfig is touched, so a failed call keeps the old
    // settings.
    Assert.paramNotNull(writer, "writer");
    final RPCTracingFormat format = isPlainFormat ? RPCTracingFormat.PLAIN : RPCTracingFormat.XML;
    final RPCTracingMode mode = isStandardMode ? RPCTracingMode.STANDARD : RPCTracingMode.COMPACT;
    this.tracingConfig = new RPCTracingConfig(true, format, mode, writer);
}

@Override
public void disableRPCTracing() {
    this.tracingConfig = new RPCTracingConfig(false);
}

private RPCTracingConfig tracingConfig;

public RPCTracingConfig getRPCTracingConfig() {
    return tracingConfig;
}

@Override
public void setSkipDistributedDeadlockDetection(boolean skip) {
    checkJoined();
    checkNotInTransaction();
    this.skipDistributedDeadlockDetection = skip;
    this.setBySession = true;
}

/** Setting defined as session setting */
private boolean skipDistributedDeadlockDetection; 

private boolean setBySession;

@Override
public boolean getSkipDistributedDeadlockDetection() {
    return skipDistributedDeadlockDetection;
}

/**
 * The subset of node names this session operates on; <code>null</code> if
 * the session operates on all nodes of the server.
 */
private Set<String> nodeSet;

/**
 * Returns the names of the nodes this session operates on.
 *
 * @return names of the nodes
 */
private Set<String> getNodeNames() {

    // The session's own set is returned, not a copy.
    if (nodeSet != null) {
        return nodeSet;
    }
    return getServer().getNodeNames();
}

/**
 * Checks whether the segment is usable; an unusable segment is remembered.
 */
@RPCMethod("REQUEST_SEGMENT_IS_USABLE")
public boolean isSegmentUsable(final RemoteSegmentBase segment) {
    try {
        sendRequest(148);
        segment.write(connection);
        status();
        final boolean ret = connection.readBoolean();
        // Only a false answer is recorded. A usable answer never clears an earlier mark.
        if (!ret) {
            addUnusableSegment(segment);
        }

        return ret;
    } catch (IOException ioe) {
        connectionFailure();
        throw new MinetraException(2006, ioe);
    }
}

public void setSegmentUsable(RemoteSegmentBase segment, final boolean usable, String... excludes) {
    // The segment is marked locally before any request, so it stays marked even if the request
    // below throws. Passing true does not remove an existing mark.
    if (usable == false) {
        addUnusableSegment(segment);
    }
    // send original segment to server and change usable of segment on server
    requestSetSegmentUsable(segment, usable);
    // send to all sub sessions other than the excluded ones
    SubSessionAction action = new SubSessionAction() {

        @Override
        void apply(SubSession subSession) {
            requestSetSegmentUsable(segment, usable);
        }
    };
    applyForEverySubSession(action, excludes);
}

@RPCMethod("REQUEST_SET_SEGMENT_USABLE")
private void requestSetSegmentUsable(RemoteSegmentBase segment, final boolean usable) {
    try {
        sendRequest(149);
        connection.writeBoolean(usable);
        segment.write(connection);
        status();
    } catch (IOException ioe) {
        connectionFailure();
        throw new MinetraException(2006, ioe);
    }

}

private void addUnusableSegment(AbstractSegment segment) {
    // One bit is set per file of the segment. Setting the same bit again is harmless, so repeated
    // calls add nothing.
    for (FileBase file : segment.getFiles()) {
        long pageId = file.getFileSize();
        int segId = FederationServer.getFileId(pageId);
        unusableSegmentFiles.set(segId);
    }
}

@Override
@RPCMethod("REQUEST_GET_ALL_UNUSABLE_LIBRARIES")
Collection<String> getAllUnusableLibraries(DatabaseImpl database) {
    try {
        final long dbpage = database.getDatabasePage();
        sendRequest(150);
        connection.writeLong(dbpage);
        status();
        final int num = connection.readInt();
        // A linked set keeps the order in which the server sends names and drops repeated names.
        Collection<String> libraries = Sets.newLinkedHashSet();
        for (int i = 0; i < num; ++i) {
            libraries.add(connection.readUTF());
        }
        return libraries;
    } catch (IOException ioe) {
        connectionFailure();
        throw new MinetraException(2006, ioe);
    }
}

@Override
@RPCMethod("REQUEST_GET_ALL_UNUSABLE_EXTERNAL_INDEXES")
Collection<MinetraExternalIndexInfoIf> getAllUnusableExternalIndexesInternal() {
    // One list collects the results from the primary connection first, then from every sub
    // session.
    final Collection<MinetraExternalIndexInfoIf> infos = Lists.newArrayList();
    requestAllUnusableLuceneIndexesOnNode(infos);
    SubSessionAction action = new SubSessionAction() {

        @Override
        void apply(SubSession subSession) {
            requestAllUnusableLuceneIndexesOnNode(infos);
        }
    };

    applyForEverySubSession(action);
    return infos;
}

private void requestAllUnusableLuceneIndexesOnNode(Collection<MinetraExternalIndexInfoIf> infos) {
    try {
        sendRequest(151);
        status();
        final int num = connection.readInt();
        for (int i = 0; i < num; ++i) {
            final MinetraExternalIndexInfoIf info;
            info = (MinetraExternalIndexInfoIf) connection.readObject();
            // Nodes can report the same index. It is added once, matched on both index name and
            // object id. Each check scans the whole list.
            if (!checkExistsIndexInfo(infos, info)) {
                infos.add(info);
            }
        }
    } catch (IOException ioe) {
        connectionFailure();
        throw new MinetraException(2006, ioe);
    }
}

private boolean checkExistsIndexInfo(Collection<MinetraExternalIndexInfoIf> infos, MinetraExternalIndexInfoIf newInfo) {
    final String newIndexName = newInfo.getIndexName();
    final long newIndexObjectId = newInfo.getObjectId();
    for (MinetraExternalIndexInfoIf info : infos) {
        if (info.getIndexName().equals(newIndexName) && info.getObjectId() == newIndexObjectId) {
            return true;
        }
    }
    return false;
}

}
