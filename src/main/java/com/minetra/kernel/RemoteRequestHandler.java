/*
 * Serves one remote client connection on its own thread. It reads binary requests from the socket,
 * runs each one against a server-side session or the server, and writes a reply. The run loop
 * calls handleRequest, which reads a request code and its arguments, marks the request committed
 * once those bytes are consumed, does the work, and only then writes a success header and the
 * results. A runtime failure before that header is sent as an error reply. A failure after the
 * header, or before the arguments were consumed, ends the connection. Index and query iterators
 * too large for one reply are kept in per-connection lists and continued by id in later requests.
 */
package com.minetra.kernel;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.StoredObject;
import com.minetra.core.MinetraVersion;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.IndexCursor2;
import com.minetra.core.index.IndexResults;
import com.minetra.core.index.external.ExternalIndexHitIterator;
import com.minetra.core.index.fts.TokenSource2;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.util.ArrayListLong;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.authority.LoginTicket;
import com.minetra.kernel.authority.PasswordValidator;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;
import com.minetra.util.DataInputWrapper;
import com.minetra.util.DataOutputWrapper;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xDB_10_5_11.GlobalXid;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.slf4j.Logger;

/**
 * Implements Runnable so the server's thread can run the request loop. The session created in the
 * constructor belongs to this connection for its whole life. The iterator lists are also per
 * connection, so an id handed to the client is meaningful only on this socket and only until the
 * current transaction ends.
 */
final class RemoteRequestHandler implements LineProtocol, Runnable {
    private static final Logger LOGGER = Loggers.getCoreLogger();
    private final Server server;
    private final Thread thread;
    private final ConnectionListener listener;
    private final Socket socket;
    private final DataInputWrapper reader;
    private final DataOutputWrapper writer;
    private final Session session;
    /**
     * Set by commitRequest once every argument byte of the current request has been read. If a
     * request fails while this is still false, the stream position is unknown because some
     * argument bytes may be left unread. In that case run closes the socket instead of trying to
     * parse the leftover bytes as the next request.
     */
    private boolean requestCommitted;
    /**
     * Set by writeSuccessHeader. Once true, an error can no longer be sent as an error reply,
     * because part of a success reply is already on the stream and the client is reading it as
     * one. writeException therefore rethrows in that state.
     */
    private boolean replyStarted;
    /**
     * Cursors from writeIteratorResult that still hold values. A cursor's id is its index in this
     * list. An exhausted entry is set to null rather than removed, so the ids of later entries
     * keep their positions. The list is emptied when a transaction commits or rolls back.
     */
    private final ArrayList<IndexResults> iterators = Lists.newArrayList();
    /**
     * Full-text and external-index results paired with the needScore flag of their first batch,
     * indexed like iterators. Follow-up requests read the flag, so they return scores exactly when
     * the first batch did and the client's parser stays in step.
     */
    private final ArrayList<Pair<FullTextResults, Boolean>> queryResults = Lists.newArrayList();
    /**
     * Emptied together with the other two lists whenever a transaction ends.
     */
    private final ArrayList<Iterator<List<?>>> listIterators = Lists.newArrayList();
    /**
     * Set by abandon. When the connection ends, run then skips both the rollback and the terminate
     * of the session.
     */
    private boolean abandoned;
    /**
     * Set while serving a shutdown request, before the federation is shut down. The run loop stops
     * after replying to that request, and terminate then only unregisters this handler instead of
     * closing the socket.
     */
    private boolean shutdownRequested;

    /**
     * Wraps the socket streams in buffers sized to the socket's send and receive buffer sizes.
     * When the socket can't report a size (SocketException), the default buffer size is used. The
     * connection's session is created here, and the thread obtained from the server runs only when
     * start is called.
     */
    RemoteRequestHandler(Server srv, ConnectionListener lstn, Socket sock) throws IOException {
        this.server = srv;
        this.thread = srv.startThread(this, "request handler " + sock);
        this.listener = lstn;
        this.socket = sock;
        OutputStream out = sock.getOutputStream();
        try {
            int size = sock.getSendBufferSize();
            out = new BufferedOutputStream(out, size);
        } catch (SocketException e) {
            out = new BufferedOutputStream(out);
        }
        this.writer = new DataOutputWrapper(new DataOutputStream(out));
        InputStream in = sock.getInputStream();
        try {
            int size2 = sock.getReceiveBufferSize();
            in = new BufferedInputStream(in, size2);
        } catch (SocketException e2) {
            in = new BufferedInputStream(in);
        }
        this.reader = new DataInputWrapper(new DataInputStream(in));
        this.session = srv.createSession();
        // The session is bound to this handler as its receiver and then left here. run joins it
        // again on the handler thread before serving any request.
        this.session.setReceiver(this);
        this.session.leave();
    }

    /**
     * Sends an error reply: status byte 1 followed by the serialized exception, in place of the
     * status byte 0 written by writeSuccessHeader. If a success header has already gone out, the
     * client is reading a success reply, so the exception is rethrown instead and run's outer
     * handler ends the connection.
     */
    private void writeException(RuntimeException exception) throws IOException {
        if (this.replyStarted) {
            throw exception;
        }
        this.writer.writeByte(1);
        writeObject(exception);
    }

    void start() {
        this.thread.start();
    }

    /**
     * Closing the socket makes a read blocked on the handler thread fail with an IOException,
     * which takes run out of its loop. If the close itself fails, the thread is interrupted
     * instead.
     */
    private void closeSocket() {
        try {
            this.socket.close();
        } catch (IOException e) {
            this.thread.interrupt();
        }
    }

    /**
     * Deserializes through NodeConnection's shared format. The cast to T is unchecked, so a wrong
     * type surfaces as a ClassCastException at the caller's cast. That is a runtime error,
     * reported like any other.
     */
    private <T> T readObject() throws IOException {
        return NodeConnection.readObjectFrom(this.reader);
    }

    /**
     * Serializes with the same format readObject reads, so both ends must agree on the classes
     * involved.
     */
    private void writeObject(Object object) throws IOException {
        NodeConnection.writeObjectTo(this.writer, object);
    }

    /**
     * Serves requests until a shutdown request or an I/O failure. Each pass resets both
     * per-request flags, handles one request, turns a runtime failure into an error reply, and
     * flushes. The flush makes the reply leave the buffer before the next blocking read, which
     * would otherwise wait on a client that is itself waiting for that reply.
     */
    @Override
    public void run() {
        try {
            LOGGER.debug("Starting receiver thread for socket {}", this.socket);
            // Rejoins the session that the constructor left, now on the handler thread that will
            // use it.
            this.session.join();
            while (!this.shutdownRequested) {
                try {
                    this.requestCommitted = false;
                    this.replyStarted = false;
                    handleRequest();
                } catch (RuntimeException rte) {
                    writeException(rte);
                }
                this.writer.flush();
                // A request that failed before all its arguments were read leaves unread bytes on
                // the stream. Closing the socket makes the next read throw an IOException, which
                // leads out of the loop into the rollback path.
                if (!this.requestCommitted) {
                    closeSocket();
                }
            }
        } catch (IOException e) {
            // An IOException, such as the client closing the socket or a malformed segment
            // reference, ends the connection. An open transaction is rolled back and the session
            // terminated, unless abandon was called.
            try {
                if (!this.abandoned) {
                    if (this.session.isOpen()) {
                        this.session.rollback();
                    }
                    this.session.terminate();
                }
            } catch (RuntimeException rte2) {
                LOGGER.error("RuntimeException in receiver rollback", rte2);
                throw rte2;
            } catch (Error err) {
                LOGGER.error("Error in receiver rollback", err);
                throw err;
            }
        } catch (RuntimeException rte3) {
            // Other runtime failures reach this point and are logged and rethrown, ending the
            // thread. This includes an error that writeException could not send because a reply
            // had already started.
            LOGGER.error("RuntimeException in receiver", rte3);
            throw rte3;
        } catch (Error err2) {
            LOGGER.error("Error in receiver", err2);
            throw err2;
        } finally {
            // Runs on every exit path. The socket is closed, the handler is unregistered, and the
            // session's error channel is closed. Failures here are only logged, so they do not
            // replace an exception already on its way out.
            try {
                LOGGER.debug("Ending receiver thread for socket {}", this.socket);
                closeSocket();
                this.server.removeRemoteReceiver(this);
                this.server.closeErrorChannel(this.session.getErrorChannelId());
            } catch (Throwable t) {
                LOGGER.warn("Exception in receiver cleanup", t);
            }
        }
    }

    SocketAddress getRemoteAddress() {
        return this.socket.getRemoteSocketAddress();
    }

    /**
     * Interrupts the session's work and also closes the socket, so a handler blocked on reading
     * the next request wakes up as well.
     */
    void interruptSession() {
        this.session.interrupt();
        closeSocket();
    }

    /**
     * Only breaks a lock wait of the session. The connection and the request loop keep running.
     */
    void interruptRemoteLockWait() {
        this.session.interruptLockWait();
    }

    /**
     * Delegates to the given session, passing this handler's session as the one to act as
     * administrator of the named database.
     */
    void setAdminSession(String dbName, Session superSession) {
        superSession.setSessionAsAdminToTheDatabase(dbName, this.session);
    }

    /**
     * Asks the client for a stack trace by writing status byte 2, flushing, and reading back a
     * StackTraceElement array. Any failure returns null, including an I/O error or an object of
     * another type.
     */
    StackTraceElement[] getStackTrace() {
        try {
            this.writer.writeByte(2);
            this.writer.flush();
            StackTraceElement[] stackTraceElementArr = (StackTraceElement[]) readObject();
            return stackTraceElementArr;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * After a shutdown request the loop is already ending on its own, so the handler is only
     * unregistered. Otherwise closing the socket ends the loop through an IOException.
     */
    void terminate() {
        if (this.shutdownRequested) {
            this.server.removeRemoteReceiver(this);
        } else {
            closeSocket();
        }
    }

    /**
     * Marks the session so that run neither rolls it back nor terminates it, then closes the
     * socket to end the loop.
     */
    void abandon() {
        this.abandoned = true;
        closeSocket();
    }

    /**
     * Reads a segment reference and commits the request with the given type. Used where the
     * segment reference is the last argument on the wire, so everything after it belongs to the
     * reply.
     */
    private SegmentBase readSegmentRef(int type) throws IOException {
        return readSegment(true, type);
    }

    // Segment reference kinds: 0 = by page id, 1/2 = by database page and segment id (2 falls back to the default segment)
    private SegmentBase readSegment(boolean needDone, int rType) throws IOException {
        // With needDone false, the caller must read its remaining arguments and call commitRequest
        // itself. The backup request does this for each segment in its skip list. When committing
        // here, the commit comes after the reference bytes are read but before the lookup, so an
        // unknown segment is sent as an error reply and the connection stays usable.
        int type = this.reader.readUnsignedByte();
        switch (type) {
            case 0:
                long pageid = this.reader.readLong();
                if (needDone) {
                    commitRequest(rType);
                }
                return this.session.getSegmentRef(pageid);
            case 1:
            case 2:
                long dbPage = this.reader.readLong();
                Database dbRef = this.session.getDatabaseRef(dbPage);
                String id = this.reader.readUTF();
                if (needDone) {
                    commitRequest(rType);
                }
                boolean useDefault = type == 2;
                return this.session.getSegmentRef(dbRef, id, useDefault);
            default:
                // An unknown kind throws IOException rather than a runtime error. run treats it as
                // a broken stream and ends the connection without sending a reply.
                throw new IOException(new StringBuilder().append("Unknown remote segment type ").append(type).toString());
        }
    }

    /**
     * Marks the point after which the stream is in step with the client, because every argument
     * byte has been read. The assertion catches a request that commits twice. The repair-mode
     * check runs again here, after the arguments are consumed, so a rejection at this point is
     * sent as an error reply and the socket stays open.
     */
    private void commitRequest(int type) {
        assert !this.requestCommitted;
        this.requestCommitted = true;
        checkRepairModeAllowed(type);
    }

    /**
     * Writes status byte 0. Everything written after it is that request's result, so callers
     * finish all work that can fail before calling it.
     */
    private void writeSuccessHeader() throws IOException {
        this.replyStarted = true;
        this.writer.writeByte(0);
    }

    // Reads one request from the client, executes it and writes the reply
    private void handleRequest() throws IOException {
        // Request codes are unsigned 16-bit values. Nearly every case follows the same order: read
        // all arguments, commitRequest, do the work, writeSuccessHeader, then write the results.
        // Keeping the header after the work means a failing call is still reported as an error
        // reply, not as a truncated success.
        int type = this.reader.readUnsignedShort();
        // A rejection here happens before any argument is read. The request's arguments stay on
        // the stream, so run closes the connection after sending the error.
        checkRepairModeAllowed(type);
        switch (type) {
            // Handshake. Protocol 3 sends an int version, the build version and the expected
            // server id. Version 2 omits the server id, and older versions send only the int. The
            // request is committed before the checks, so a mismatch goes back as an error reply.
            // Example: a client sending version 2 has its build string read and then gets the
            // unexpected protocol version error.
            case 0:
                String buildVersion = null;
                String remoteSessionServerId = null;
                int protocolVersion = this.reader.readInt();
                if (protocolVersion >= 2) {
                    buildVersion = this.reader.readUTF();
                    if (protocolVersion > 2) {
                        remoteSessionServerId = this.reader.readUTF();
                    }
                }
                commitRequest(type);
                if (protocolVersion != 3) {
                    throw new MinetraException(100, new StringBuilder().append("Unexpected protocol version ").append(protocolVersion).toString());
                }
                // The build string must equal this server's version exactly. An empty expected
                // server id skips the id comparison that follows.
                if (!MinetraVersion.getMinetraVersionNumber().equals(buildVersion)) {
                    throw new MinetraException(305, MinetraVersion.getMinetraVersionNumber(), buildVersion);
                }
                if (protocolVersion > 2 && !remoteSessionServerId.isEmpty() && !this.server.getId().equals(remoteSessionServerId)) {
                    throw new MinetraException(306, remoteSessionServerId, this.server.getId());
                }
                // A successful handshake reinitializes the session. The reply gives the session's
                // read-only mode and this server's id.
                this.session.reinitialize();
                boolean readonly = this.session.getReadOnlyMode();
                String serverId = this.server.getId();
                writeSuccessHeader();
                this.writer.writeBoolean(readonly);
                this.writer.writeUTF(serverId);
                return;
            // Takes no arguments and commits at once. Replies with the session's page size as an
            // int, which the page requests below use for their byte arrays.
            case 1:
                commitRequest(type);
                int pagesize = this.session.getPageSize();
                writeSuccessHeader();
                this.writer.writeInt(pagesize);
                return;
            // Begins a transaction and replies with its id and the server's namebase cache
            // generation. A primary server also sends the serialized collection of unusable
            // segments, so the client must know whether it talks to a primary to parse the reply.
            case 2:
                commitRequest(type);
                this.session.begin();
                long transId = this.session.getTransactionId();
                int namebaseCacheGeneration = this.server.getNamebaseCacheGeneration();
                writeSuccessHeader();
                this.writer.writeLong(transId);
                this.writer.writeInt(namebaseCacheGeneration);
                if (this.server.isPrimary()) {
                    writeObject(this.session.getUnusableSegments());
                    return;
                }
                return;
            // Checkpoint within the running transaction. Lucene delete segments are cleared first,
            // then the session checkpoints with the downgrade flag and commit option. The reply
            // carries the transaction id read after the checkpoint and, from a primary server, the
            // unusable segments, as for begin.
            case 3:
                boolean downgradelocks = this.reader.readBoolean();
                int commitOption2 = this.reader.readInt();
                commitRequest(type);
                this.session.clearLuceneDeleteSegments();
                this.session.checkpoint(downgradelocks, commitOption2);
                long transId2 = this.session.getTransactionId();
                writeSuccessHeader();
                this.writer.writeLong(transId2);
                if (this.server.isPrimary()) {
                    writeObject(this.session.getUnusableSegments());
                    return;
                }
                return;
            // Commit. Ending the transaction also drops every kept iterator and query result, so
            // ids handed out earlier stop being valid. A follow-up request with such an id fails
            // in the list lookup and gets an error reply.
            case 4:
                int commitOption3 = this.reader.readInt();
                commitRequest(type);
                this.session.clearLuceneDeleteSegments();
                this.session.commit(commitOption3);
                clearIterators();
                writeSuccessHeader();
                return;
            // Rollback, with the same clearing of kept iterators and query results as commit.
            case 5:
                commitRequest(type);
                this.session.clearLuceneDeleteSegments();
                this.session.rollback();
                clearIterators();
                writeSuccessHeader();
                return;
            // Authentication. When authSession is false, the credentials are stored on the server
            // for remote node connections instead of authenticating this session, and prechecked
            // must then be false. The database name is optional, flagged by a boolean. For an
            // authenticated session the reply gives the database page and user id, followed by the
            // group count and ids only when the user id is not 0. The other form replies with the
            // header alone.
            case 6:
                boolean authSession = this.reader.readBoolean();
                boolean prechecked = this.reader.readBoolean();
                String username = this.reader.readUTF();
                String password = this.reader.readUTF();
                String databaseName = this.reader.readBoolean() ? this.reader.readUTF() : null;
                commitRequest(type);
                if (authSession) {
                    this.session.authenticate(username, password, databaseName, prechecked);
                } else {
                    assert !prechecked;
                    this.server.setRemoteNodeCredentials(username, password, databaseName);
                }
                writeSuccessHeader();
                if (authSession) {
                    this.writer.writeLong(this.session.getDatabasePage());
                    int userId = this.session.getUserId();
                    this.writer.writeInt(userId);
                    if (userId != 0) {
                        int[] groupIds = this.session.getGroupIds();
                        this.writer.writeInt(groupIds.length);
                        for (int i = 0; i < groupIds.length; i++) {
                            this.writer.writeInt(groupIds[i]);
                        }
                        return;
                    }
                    return;
                }
                return;
            // Allocates a page for an owner. An object id of 0 on the wire means none and is
            // passed on as null, so 0 can't be used as a real object id here.
            case 7:
                boolean temporaryPage = this.reader.readBoolean();
                long ownerId = this.reader.readLong();
                long objectIdVal = this.reader.readLong();
                Long objectId = objectIdVal != 0 ? Long.valueOf(objectIdVal) : null;
                commitRequest(type);
                long pageid2 = this.session.allocateFreePage(ownerId, objectId, temporaryPage);
                writeSuccessHeader();
                this.writer.writeLong(pageid2);
                return;
            // Allocates a page in a referenced segment. readSegmentRef commits the request, so the
            // temporary flag must come before the segment reference on the wire.
            case 8:
                boolean temporaryPage2 = this.reader.readBoolean();
                SegmentBase segment = readSegmentRef(type);
                long pageid3 = this.session.allocateFreePage(segment, temporaryPage2);
                writeSuccessHeader();
                this.writer.writeLong(pageid3);
                return;
            // Releases one page. The reply is the header alone.
            case 9:
                long pageid4 = this.reader.readLong();
                commitRequest(type);
                this.session.releasePage(pageid4);
                writeSuccessHeader();
                return;
            // Resolves a page to its segment, then to that segment's database, and replies with
            // the database's page id.
            case 10:
                long pageid5 = this.reader.readLong();
                commitRequest(type);
                SegmentBase segRef = this.session.getSegmentRef(pageid5);
                Database dbRef = segRef.getDatabaseImpl();
                long dbPage2 = dbRef.getPageid();
                writeSuccessHeader();
                this.writer.writeLong(dbPage2);
                return;
            // Replies with the raw page bytes, read under the requested lock type. The length is
            // not sent; the client takes it from the page size it already knows.
            case 11:
                long pageid6 = this.reader.readLong();
                int lockType = this.reader.readInt();
                commitRequest(type);
                Page page = this.session.getPage(pageid6);
                byte[] data = page.getDataWithLock(lockType);
                writeSuccessHeader();
                this.writer.write(data);
                return;
            // Conditional page fetch. The page is always read under the requested lock, but its
            // bytes are sent only when the LSN stored in them differs from the LSN the client
            // holds. Example: a client LSN equal to the page's gives a reply of true and no data.
            // Any other value gives false followed by the full page.
            case 12:
                long pageid7 = this.reader.readLong();
                int lockType2 = this.reader.readInt();
                long receivedLSN = this.reader.readLong();
                commitRequest(type);
                Page page2 = this.session.getPage(pageid7);
                byte[] data2 = page2.getDataWithLock(lockType2);
                long requiredLSN = CachedPage.readLsn(data2);
                boolean uptodate = receivedLSN == requiredLSN;
                writeSuccessHeader();
                this.writer.writeBoolean(uptodate);
                if (!uptodate) {
                    this.writer.write(data2);
                    return;
                }
                return;
            // Locks an owner with the requested lock type and replies with the boolean the
            // session's lock call returns.
            case 13:
                long ownerId2 = this.reader.readLong();
                int lockType3 = this.reader.readInt();
                commitRequest(type);
                boolean add = this.session.lock(ownerId2, lockType3);
                writeSuccessHeader();
                this.writer.writeBoolean(add);
                return;
            // Page write. The client sends the page id, whether the page already exists, and then
            // the page bytes. An existing page is fetched, otherwise a free page is initialized.
            // The incoming bytes are read straight into the page's write buffer and the page is
            // flushed.
            case 14:
                long pageid8 = this.reader.readLong();
                boolean updated = this.reader.readBoolean();
                boolean startedReading = false;
                Page updatePage = null;
                try {
                    updatePage = updated ? this.session.getPage(pageid8) : this.session.initializeFreePage(pageid8);
                    byte[] data3 = updatePage.prepareDataForWrite(false);
                    // Set just before the bytes are read. From here on the handler knows the page
                    // content is being consumed from the stream, and the error path below must not
                    // skip it a second time.
                    startedReading = true;
                    this.reader.readFully(data3);
                    commitRequest(type);
                    updatePage.flush();
                    if (!startedReading) {
                        int pageSize = this.server.getPageSize();
                        for (int i2 = 0; i2 < pageSize; i2++) {
                            this.reader.readByte();
                        }
                        commitRequest(type);
                    }
                    writeSuccessHeader();
                    return;
                } catch (Throwable th) {
                    // skip the page content that was not consumed yet
                    if (!startedReading) {
                        // If the page could not be fetched or prepared, the page bytes are still
                        // unread. Skipping one server page of bytes and committing keeps the
                        // stream in step, so the rethrown error is sent as an error reply and the
                        // connection survives. A failure after reading had started is rethrown
                        // without skipping.
                        int pageSize2 = this.server.getPageSize();
                        for (int i3 = 0; i3 < pageSize2; i3++) {
                            this.reader.readByte();
                        }
                        commitRequest(type);
                    }
                    throw th;
                }
            // Sets read-only mode. The reply is the mode read back from the session after setting
            // it.
            case 15:
                boolean mode = this.reader.readBoolean();
                commitRequest(type);
                this.session.setReadOnlyMode(mode);
                boolean actual = this.session.getReadOnlyMode();
                writeSuccessHeader();
                this.writer.writeBoolean(actual);
                return;
            // Lists a database's segment ids as a count followed by each id. The ids are collected
            // into a list first so the count written before them matches what follows.
            case 16:
                long dbpage = this.reader.readLong();
                commitRequest(type);
                Database dbref = this.session.getDatabaseRef(dbpage);
                ArrayList<String> segments = new ArrayList<>();
                for (SegmentBase seg : dbref.getSegments()) {
                    segments.add(seg.getId());
                }
                int num = segments.size();
                writeSuccessHeader();
                this.writer.writeInt(num);
                for (int i4 = 0; i4 < num; i4++) {
                    this.writer.writeUTF(segments.get(i4));
                }
                return;
            // Creates a segment on a named node in the database given by its page. The path is
            // optional, flagged by a boolean, and the last argument passed to createSegment is
            // always false from this request.
            case 17:
                String nodeName = this.reader.readUTF();
                long dbpage2 = this.reader.readLong();
                String id2 = this.reader.readUTF();
                String path = this.reader.readBoolean() ? this.reader.readUTF() : null;
                long maxSize = this.reader.readLong();
                int segmType = this.reader.readInt();
                commitRequest(type);
                Database dbref2 = this.session.getDatabaseRef(dbpage2);
                this.session.createSegment(nodeName, dbref2, id2, path, maxSize, segmType, false);
                writeSuccessHeader();
                return;
            // Replies with the session's wait option. The request after it sets the option and
            // replies with the header alone.
            case 18:
                commitRequest(type);
                int wait = this.session.getWaitOption();
                writeSuccessHeader();
                this.writer.writeInt(wait);
                return;
            case 19:
                int wait2 = this.reader.readInt();
                commitRequest(type);
                this.session.setWaitOption(wait2);
                writeSuccessHeader();
                return;
            // Creates a database. The single options flag selects either the CONCURRENT_ROOT
            // option or no option set at all (null). The path is optional. The reply is the new
            // database's page.
            case 20:
                String databaseName2 = this.reader.readUTF();
                String dbaPassword = this.reader.readUTF();
                String path2 = this.reader.readBoolean() ? this.reader.readUTF() : null;
                long maxSize2 = this.reader.readLong();
                Set<MinetraFederationIf.DatabaseOption> options = this.reader.readBoolean() ? EnumSet.of(MinetraFederationIf.DatabaseOption.CONCURRENT_ROOT) : null;
                commitRequest(type);
                Database dbref3 = this.session.getFederation().doCreateDatabase(databaseName2, dbaPassword, path2, maxSize2, options);
                long dbpage3 = dbref3.getDatabasePage();
                writeSuccessHeader();
                this.writer.writeLong(dbpage3);
                return;
            // Deletes a database by name. Its page is looked up before the delete and returned in
            // the reply.
            case 21:
                String databaseName3 = this.reader.readUTF();
                commitRequest(type);
                long dbpage4 = this.session.getDatabasePageByDbName(databaseName3);
                this.session.getFederation().deleteDatabase(databaseName3);
                writeSuccessHeader();
                this.writer.writeLong(dbpage4);
                return;
            // Database names are copied into a list first, so the count written before them
            // matches the number of names that follow.
            case 22:
                commitRequest(type);
                ArrayList<String> names = new ArrayList<>();
                for (String name : this.server.getDatabaseNames()) {
                    names.add(name);
                }
                int num2 = names.size();
                writeSuccessHeader();
                this.writer.writeInt(num2);
                for (int i5 = 0; i5 < num2; i5++) {
                    this.writer.writeUTF(names.get(i5));
                }
                return;
            // A boolean tells whether a license key follows. A null key is sent as false alone.
            case 23:
                commitRequest(type);
                String key = this.server.getLicenseKey();
                writeSuccessHeader();
                this.writer.writeBoolean(key != null);
                if (key != null) {
                    this.writer.writeUTF(key);
                    return;
                }
                return;
            case 24:
                String name2 = this.reader.readUTF();
                commitRequest(type);
                boolean result = this.session.getFederation().hasDatabase(name2);
                writeSuccessHeader();
                this.writer.writeBoolean(result);
                return;
            // Sets the superuser password. A primary server replies with its encrypted password
            // read after the change; any other server echoes the password it received.
            case 25:
                String newPassword = this.reader.readUTF();
                commitRequest(type);
                this.session.getFederation().setSuperUserPassword(newPassword);
                writeSuccessHeader();
                if (this.session.getServer().isPrimary()) {
                    this.writer.writeUTF(this.server.getEncryptedSuperUserPassword());
                    return;
                } else {
                    this.writer.writeUTF(newPassword);
                    return;
                }
            case 26:
                String key2 = this.reader.readUTF();
                commitRequest(type);
                this.session.getFederation().setLicenseKey(key2);
                writeSuccessHeader();
                return;
            case 27:
                String name3 = this.reader.readUTF();
                commitRequest(type);
                Database dbref4 = this.session.getFederation().doGetDatabase(name3);
                long dbpage5 = dbref4.getDatabasePage();
                writeSuccessHeader();
                this.writer.writeLong(dbpage5);
                return;
            // Replies with the data file's full path when the flag is set, otherwise its file
            // name. A boolean that is false when the chosen name is null comes first.
            case 28:
                long pageid9 = this.reader.readLong();
                boolean path3 = this.reader.readBoolean();
                commitRequest(type);
                AbstractDataFile aFileRef = this.session.getDatafileRef(pageid9);
                String aFileName = path3 ? aFileRef.getPathName() : aFileRef.getFileName();
                writeSuccessHeader();
                this.writer.writeBoolean(aFileName != null);
                if (aFileName != null) {
                    this.writer.writeUTF(aFileName);
                    return;
                }
                return;
            // Reads a data file's maximum size. The next request sets it; the current size is the
            // separate request further on.
            case 29:
                long pageid10 = this.reader.readLong();
                commitRequest(type);
                AbstractDataFile aFileRef2 = this.session.getDatafileRef(pageid10);
                long maxSize3 = aFileRef2.getMaxFileSize();
                writeSuccessHeader();
                this.writer.writeLong(maxSize3);
                return;
            case 30:
                long pageid11 = this.reader.readLong();
                long maxSize4 = this.reader.readLong();
                commitRequest(type);
                AbstractDataFile aFileRef3 = this.session.getDatafileRef(pageid11);
                aFileRef3.setMaxFileSize(maxSize4);
                writeSuccessHeader();
                return;
            // Creates a data file in a segment with an optional path and a maximum size. The reply
            // is the long returned by the new file's getFileSize.
            case 31:
                String path4 = this.reader.readBoolean() ? this.reader.readUTF() : null;
                long maxSize5 = this.reader.readLong();
                SegmentBase segment2 = readSegmentRef(type);
                AbstractDataFile dfRef = segment2.createFile(path4, maxSize5);
                long pageid12 = dfRef.getFileSize();
                writeSuccessHeader();
                this.writer.writeLong(pageid12);
                return;
            case 32:
                SegmentBase segment3 = readSegmentRef(type);
                AbstractDataFile dfRef2 = segment3.findDefaultFile();
                long pageid13 = dfRef2.getFileSize();
                writeSuccessHeader();
                this.writer.writeLong(pageid13);
                return;
            // Collects getFileSize of each of the segment's files into a list of longs, then
            // writes the count and each value.
            case 33:
                SegmentBase segment4 = readSegmentRef(type);
                List<Long> files = new ArrayListLong();
                for (AbstractDataFile dfRef3 : segment4.getFiles()) {
                    long id3 = dfRef3.getFileSize();
                    files.add(Long.valueOf(id3));
                }
                int num3 = files.size();
                writeSuccessHeader();
                this.writer.writeInt(num3);
                for (int i6 = 0; i6 < num3; i6++) {
                    this.writer.writeLong(files.get(i6).longValue());
                }
                return;
            // The two flags are read after the segment reference, which has already committed the
            // request. With force set, reserve chooses between releasing the segment's resources
            // and a forced delete. Without force, a normal delete is made.
            case 34:
                SegmentBase segment5 = readSegmentRef(type);
                boolean force = this.reader.readBoolean();
                boolean reserve = this.reader.readBoolean();
                if (force) {
                    if (reserve) {
                        segment5.releaseResources();
                    } else {
                        segment5.forceDelete();
                    }
                } else {
                    segment5.delete();
                }
                writeSuccessHeader();
                return;
            // Replies with the id of the referenced segment, which lets a client resolve a
            // reference given by page id to its name.
            case 35:
                SegmentBase segment6 = readSegmentRef(type);
                String id4 = segment6.getId();
                writeSuccessHeader();
                this.writer.writeUTF(id4);
                return;
            // Current size of a data file, as opposed to the maximum size handled by the earlier
            // requests.
            case 36:
                long pageid14 = this.reader.readLong();
                commitRequest(type);
                AbstractDataFile aFileRef4 = this.session.getDatafileRef(pageid14);
                long curSize = aFileRef4.getCurrentFileSize();
                writeSuccessHeader();
                this.writer.writeLong(curSize);
                return;
            // Reads the federation's keep-log-files setting. The next request sets it.
            case 37:
                commitRequest(type);
                boolean keepLogFiles = this.session.getFederation().getKeepLogFiles();
                writeSuccessHeader();
                this.writer.writeBoolean(keepLogFiles);
                return;
            case 38:
                boolean keepLogFiles2 = this.reader.readBoolean();
                commitRequest(type);
                this.session.getFederation().setKeepLogFiles(keepLogFiles2);
                writeSuccessHeader();
                return;
            // Hands out an id from the listener. A later backup request uses it to claim the
            // separate backup socket registered under that id.
            case 39:
                commitRequest(type);
                int id5 = this.listener.nextBackupId();
                writeSuccessHeader();
                this.writer.writeInt(id5);
                return;
            // Backup to a separate socket. The backup id, options and a list of root segments to
            // skip are read, each segment without committing, and the request commits once. The
            // data goes to the socket's channel, or to a channel wrapping its output stream when
            // the socket has none.
            case 40:
                int id6 = this.reader.readInt();
                int options2 = this.reader.readInt();
                int segCount = this.reader.readInt();
                Collection<MinetraSegmentIf> rootSegsToSkip = new HashSet<>();
                for (int i7 = 0; i7 < segCount; i7++) {
                    SegmentBase segment7 = readSegment(false, type);
                    rootSegsToSkip.add(segment7);
                }
                commitRequest(type);
                Socket backupSocket = this.listener.takeBackupSocket(id6);
                try {
                    WritableByteChannel channel = backupSocket.getChannel();
                    if (channel == null) {
                        OutputStream stream = backupSocket.getOutputStream();
                        channel = Channels.newChannel(stream);
                    }
                    // The backup socket is closed on both success and failure. The success header
                    // on this connection follows only after the backup has finished.
                    this.session.getFederation().backup(channel, options2, rootSegsToSkip);
                    backupSocket.close();
                    writeSuccessHeader();
                    return;
                } catch (Throwable th2) {
                    backupSocket.close();
                    throw th2;
                }
            // XA prepare within the session. The xid parts are sent with unsigned-byte lengths
            // here, unlike readXid, which reads int lengths. The reply is the int status from
            // xaPrepare.
            case 41:
                int gtridLen = this.reader.readUnsignedByte();
                byte[] gtrid = new byte[gtridLen];
                this.reader.readFully(gtrid);
                int bqualLen = this.reader.readUnsignedByte();
                byte[] bqual = new byte[bqualLen];
                this.reader.readFully(bqual);
                int formatId = this.reader.readInt();
                commitRequest(type);
                GlobalXid xid = new GlobalXid(gtrid, bqual, formatId);
                int status = this.session.xaPrepare(xid);
                writeSuccessHeader();
                this.writer.writeInt(status);
                return;
            // Session information as UTF-8 text. println is overridden to write a bare newline, so
            // the text does not depend on the platform's line separator. The reply is the byte
            // count followed by the raw bytes, not a writeUTF string.
            case 42:
                commitRequest(type);
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(bos, "UTF-8")) {
                    @Override
                    public void println() {
                        print('\n');
                    }
                };
                this.server.printSessionInformation(pw);
                writeSuccessHeader();
                this.writer.writeInt(bos.size());
                bos.writeTo(this.writer);
                return;
            // Replies with the schema version string the server retrieves.
            case 43:
                commitRequest(type);
                String version = this.server.retrieveSchemaVersion();
                writeSuccessHeader();
                this.writer.writeUTF(version);
                return;
            // Replies whether the server uses Java authentication, which the login request after
            // it relies on.
            case 44:
                commitRequest(type);
                boolean enabled = this.server.usesJavaAuthentication();
                writeSuccessHeader();
                this.writer.writeBoolean(enabled);
                return;
            // JAAS login. During doJaasConnect the callback handler may send interim replies, each
            // a success header followed by false, and read the client's answers. The final reply
            // is marked by true, followed by the user name, database page, user id and, for a
            // non-zero user id, the group count and ids.
            case 45:
                String databaseName4 = this.reader.readBoolean() ? this.reader.readUTF() : null;
                commitRequest(type);
                String userName = this.session.doJaasConnect(databaseName4, new JaasCallbackHandler());
                writeSuccessHeader();
                this.writer.writeBoolean(true);
                this.writer.writeUTF(userName);
                this.writer.writeLong(this.session.getDatabasePage());
                int userId2 = this.session.getUserId();
                this.writer.writeInt(userId2);
                if (userId2 != 0) {
                    int[] groupIds2 = this.session.getGroupIds();
                    this.writer.writeInt(groupIds2.length);
                    for (int i8 = 0; i8 < groupIds2.length; i8++) {
                        this.writer.writeInt(groupIds2[i8]);
                    }
                    return;
                }
                return;
            case 46:
                SegmentBase segment8 = readSegmentRef(type);
                long freeSpace = segment8.getFreeSpace();
                writeSuccessHeader();
                this.writer.writeLong(freeSpace);
                return;
            case 47:
                // Runs the session's cleanliness check at object level when the flag is set. A
                // failure goes back as an error reply.
                boolean objectLevel = this.reader.readBoolean();
                commitRequest(type);
                this.session.checkCleanliness(objectLevel);
                writeSuccessHeader();
                return;
            // Creates a temporary data segment in the database given by its page, with an optional
            // path and a maximum size.
            case 48:
                long dbpage6 = this.reader.readLong();
                String id7 = this.reader.readUTF();
                String path5 = this.reader.readBoolean() ? this.reader.readUTF() : null;
                long maxSize6 = this.reader.readLong();
                commitRequest(type);
                Database dbref5 = this.session.getDatabaseRef(dbpage6);
                this.session.createTemporaryDataSegment(dbref5, id7, path5, maxSize6);
                writeSuccessHeader();
                return;
            // Closes another connection identified by its remote socket address, sent as a
            // serialized object. The reply is the server's boolean result.
            case 49:
                SocketAddress address = (SocketAddress) readObject();
                commitRequest(type);
                boolean result2 = this.server.closeRemoteConnection(address);
                writeSuccessHeader();
                this.writer.writeBoolean(result2);
                return;
            // Reads the server's limit on open data files. The next request sets it.
            case 50:
                commitRequest(type);
                int numFiles = this.server.getMaxOpenDataFiles();
                writeSuccessHeader();
                this.writer.writeInt(numFiles);
                return;
            case 51:
                int numFiles2 = this.reader.readInt();
                commitRequest(type);
                this.server.setMaxOpenDataFiles(numFiles2);
                writeSuccessHeader();
                return;
            // Registers or unregisters a replicator id, depending on the flag.
            case 52:
                boolean register = this.reader.readBoolean();
                String id8 = this.reader.readUTF();
                commitRequest(type);
                if (register) {
                    this.session.getFederation().registerReplicator(id8);
                } else {
                    this.session.getFederation().unregisterReplicator(id8);
                }
                writeSuccessHeader();
                return;
            // Streams the replicator ids without a count. Each id is preceded by true, and a final
            // false ends the list, so the ids can be written straight from the iterator.
            case 53:
                commitRequest(type);
                Iterator<String> replicators = this.session.getFederation().getReplicators();
                writeSuccessHeader();
                while (true) {
                    boolean next = replicators.hasNext();
                    this.writer.writeBoolean(next);
                    if (!next) {
                        return;
                    }
                    this.writer.writeUTF(replicators.next());
                }
            // Shutdown with the given replicator ids. The flag is set before the call, so the loop
            // ends after this reply, and terminate then leaves the socket for run's cleanup to
            // close.
            case 54:
                int n = this.reader.readInt();
                String[] replicatorIds = new String[n];
                for (int i9 = 0; i9 < n; i9++) {
                    replicatorIds[i9] = this.reader.readUTF();
                }
                commitRequest(type);
                this.shutdownRequested = true;
                this.session.getFederation().shutdown(replicatorIds);
                writeSuccessHeader();
                return;
            // Terminates another receiver, found by its remote address.
            case 55:
                SocketAddress address2 = (SocketAddress) readObject();
                commitRequest(type);
                this.server.terminateReceiver(address2);
                writeSuccessHeader();
                return;
            // Clears the session's server-side interrupt status. The next request reinitializes
            // it.
            case 56:
                commitRequest(type);
                this.session.clearServerSideInterruptStatus();
                writeSuccessHeader();
                return;
            case 57:
                commitRequest(type);
                this.session.reinitializeServerSideInterruptStatus();
                writeSuccessHeader();
                return;
            // Remote connection addresses, using the same framing as the replicator list: true
            // before each serialized address, false at the end.
            case 58:
                commitRequest(type);
                Iterator<SocketAddress> connections = this.server.getRemoteConnections().iterator();
                writeSuccessHeader();
                while (true) {
                    boolean next2 = connections.hasNext();
                    this.writer.writeBoolean(next2);
                    if (!next2) {
                        return;
                    }
                    writeObject(connections.next());
                }
            // The session's update timestamp is sent as a single long. The cast assumes the
            // session returns its own TimeStampImpl.
            case 59:
                commitRequest(type);
                MinetraSessionIf.TimeStamp timeStamp = this.session.getUpdateTimeStamp();
                Session.TimeStampImpl ts = (Session.TimeStampImpl) timeStamp;
                long lsn = ts.longValue();
                writeSuccessHeader();
                this.writer.writeLong(lsn);
                return;
            // Rebuilds a timestamp from the client's long and waits up to the timeout for it. The
            // reply is the boolean the wait returns.
            case 60:
                long lsn2 = this.reader.readLong();
                long timeout2 = this.reader.readLong();
                commitRequest(type);
                MinetraSessionIf.TimeStamp timeStamp2 = new Session.TimeStampImpl(lsn2);
                boolean result3 = this.session.waitForTimeStamp(timeStamp2, timeout2);
                writeSuccessHeader();
                this.writer.writeBoolean(result3);
                return;
            // Suspends disk writes with the given options, or resumes them. The options int is
            // always on the wire and is unused when resuming.
            case 61:
                boolean suspend = this.reader.readBoolean();
                int options3 = this.reader.readInt();
                commitRequest(type);
                if (suspend) {
                    this.session.getFederation().suspendDiskWrites(options3);
                } else {
                    this.session.getFederation().resumeDiskWrites();
                }
                writeSuccessHeader();
                return;
            // Creates a concurrent index in a segment and replies with its root page. Later index
            // requests send that root page to find the index again.
            case 62:
                int valuesize = this.reader.readInt();
                int options4 = this.reader.readInt();
                boolean lockData = this.reader.readBoolean();
                SegmentBase segment9 = readSegmentRef(type);
                long rootpage = this.session.createConcurrentIndex(segment9, valuesize, options4, lockData);
                writeSuccessHeader();
                this.writer.writeLong(rootpage);
                return;
            // Inserts a key, sent as an int length followed by that many bytes, into the index at
            // the root page.
            case 63:
                long rootpage2 = this.reader.readLong();
                int len = this.reader.readInt();
                byte[] searchKey = new byte[len];
                this.reader.readFully(searchKey);
                boolean lockData2 = this.reader.readBoolean();
                commitRequest(type);
                this.session.getConcurrentIndex(rootpage2, lockData2).insertKey(searchKey);
                writeSuccessHeader();
                return;
            // Replies with the boolean from containsKey for a key sent the same way as for insert.
            case 64:
                long rootpage3 = this.reader.readLong();
                int len2 = this.reader.readInt();
                byte[] searchKey2 = new byte[len2];
                this.reader.readFully(searchKey2);
                boolean lockData3 = this.reader.readBoolean();
                commitRequest(type);
                boolean wasRemoved = this.session.getConcurrentIndex(rootpage3, lockData3).containsKey(searchKey2);
                writeSuccessHeader();
                this.writer.writeBoolean(wasRemoved);
                return;
            // Opens a cursor on a concurrent index. A key length of -1 means no key. The first
            // batch is sent at once by writeIteratorResult, and further values are fetched with
            // the returned iterator id.
            case 66:
                long rootpage4 = this.reader.readLong();
                int len3 = this.reader.readInt();
                byte[] indexKey = len3 == -1 ? null : new byte[len3];
                if (indexKey != null) {
                    this.reader.readFully(indexKey);
                }
                boolean needLength = this.reader.readBoolean();
                int lockType4 = this.reader.readInt();
                boolean lockData4 = this.reader.readBoolean();
                commitRequest(type);
                IndexResults iterator = this.session.getConcurrentIndex(rootpage4, lockData4).getCursor(indexKey, needLength, lockType4);
                writeIteratorResult(iterator, needLength);
                return;
            // Clears the cache of the concurrent index at the root page.
            case 67:
                long rootpage5 = this.reader.readLong();
                boolean lockData5 = this.reader.readBoolean();
                commitRequest(type);
                this.session.getConcurrentIndex(rootpage5, lockData5).clearCache();
                writeSuccessHeader();
                return;
            // Key iteration without server-side state. The iterator is rebuilt from the state the
            // client sends, advanced by one key, and its next state is written into the reply for
            // the client to send back next time.
            case 68:
                ConcurrentKeyIterator iterator2 = ConcurrentKeyIterator.restore(this.session, this.reader);
                commitRequest(type);
                iterator2.fetchNextKey();
                writeSuccessHeader();
                iterator2.saveNextState(this.writer);
                return;
            // Next batch from a kept cursor: up to eight values, each followed by its text length
            // when asked. When the cursor has no value left, its slot is set to null and zero
            // values are sent. Example: a cursor of 20 values gives 8 in the first reply, then 8,
            // then 4, and a fourth request gets 0 and frees the slot. A null slot gives an error
            // reply.
            case 69:
                int id9 = this.reader.readInt();
                boolean needtextlength = this.reader.readBoolean();
                commitRequest(type);
                IndexResults iterator3 = this.iterators.get(id9);
                if (iterator3 == null) {
                    throw new MinetraException(111, IndexCursor2.class.getName());
                }
                int n2 = 0;
                long[] values = null;
                int[] textlength = null;
                if (iterator3.hasNextValue()) {
                    values = new long[8];
                    if (needtextlength) {
                        textlength = new int[8];
                    }
                    do {
                        values[n2] = iterator3.nextValue();
                        if (needtextlength) {
                            textlength[n2] = iterator3.getTextLength();
                        }
                        n2++;
                        if (n2 >= values.length) {
                            break;
                        }
                    } while (iterator3.hasNextValue());
                } else {
                    this.iterators.set(id9, null);
                }
                writeSuccessHeader();
                this.writer.writeInt(n2);
                for (int i10 = 0; i10 < n2; i10++) {
                    this.writer.writeLong(values[i10]);
                    if (needtextlength) {
                        this.writer.writeInt(textlength[i10]);
                    }
                }
                return;
            // Sends only the statistic names. Values are read one at a time with the next request.
            case 70:
                commitRequest(type);
                Map<String, Number> stats = this.server.getStatistics();
                writeSuccessHeader();
                this.writer.writeInt(stats.size());
                for (String key3 : stats.keySet()) {
                    this.writer.writeUTF(key3);
                }
                return;
            // Replies with the named statistic as a long. A name missing from the map makes the
            // unboxing fail, which becomes an error reply.
            case 71:
                String key4 = this.reader.readUTF();
                commitRequest(type);
                long value = ((Number) this.server.getStatistics().get(key4)).longValue();
                writeSuccessHeader();
                this.writer.writeLong(value);
                return;
            // Stores the client's value under the key and replies with the value Map.put returns,
            // which is the previous value for that key.
            case 72:
                String key5 = this.reader.readUTF();
                long oldValue = this.reader.readLong();
                commitRequest(type);
                long newValue = ((Number) this.server.getStatistics().put(key5, oldValue)).longValue();
                writeSuccessHeader();
                this.writer.writeLong(newValue);
                return;
            // Replies whether the referenced segment is temporary.
            case 73:
                SegmentBase segment10 = readSegmentRef(type);
                boolean temporary = segment10.isTemporary();
                writeSuccessHeader();
                this.writer.writeBoolean(temporary);
                return;
            // Ends the session's lucene indexes with commit or rollback, depending on the flag,
            // and replies with the ids the call returns as a count followed by each id.
            case 74:
                boolean commit = this.reader.readBoolean();
                commitRequest(type);
                Collection<String> result4 = this.session.endLuceneIndexesInternal(commit);
                writeSuccessHeader();
                this.writer.writeInt(result4.size());
                for (String id10 : result4) {
                    this.writer.writeUTF(id10);
                }
                return;
            // Creates a concurrent namebase in a segment and replies with the first two entries of
            // the returned array.
            case 75:
                SegmentBase segment11 = readSegmentRef(type);
                long[] result5 = this.session.createConcurrentNamebase(segment11);
                writeSuccessHeader();
                this.writer.writeLong(result5[0]);
                this.writer.writeLong(result5[1]);
                return;
            // Looks up the int code for a name in the namebase at the root page, assigning a code
            // when the name is missing if the client asks for that.
            case 76:
                long rootpage6 = this.reader.readLong();
                String name4 = this.reader.readUTF();
                boolean assignWhenMissing = this.reader.readBoolean();
                commitRequest(type);
                int code = this.session.getConcurrentNamebase(rootpage6).lookupId(name4, assignWhenMissing);
                writeSuccessHeader();
                this.writer.writeInt(code);
                return;
            // The reverse lookup: the name stored for a code in the namebase.
            case 77:
                long rootpage7 = this.reader.readLong();
                int code2 = this.reader.readInt();
                commitRequest(type);
                String name5 = this.session.getConcurrentNamebase(rootpage7).get(code2);
                writeSuccessHeader();
                this.writer.writeUTF(name5);
                return;
            case 78:
                long rootpage8 = this.reader.readLong();
                commitRequest(type);
                this.session.getConcurrentNamebase(rootpage8).clearEntries();
                writeSuccessHeader();
                return;
            // Clears the namebase's entries. The request after it replies with the namebase's
            // entry count.
            case 79:
                long rootpage9 = this.reader.readLong();
                commitRequest(type);
                int capacity = this.session.getConcurrentNamebase(rootpage9).getNumEntries();
                writeSuccessHeader();
                this.writer.writeInt(capacity);
                return;
            // Replies with getNextId of the concurrent index. The next two requests peek at the
            // same counter and set it to a client value.
            case 80:
                long rootpage10 = this.reader.readLong();
                boolean lockData6 = this.reader.readBoolean();
                commitRequest(type);
                long id11 = this.session.getConcurrentIndex(rootpage10, lockData6).getNextId();
                writeSuccessHeader();
                this.writer.writeLong(id11);
                return;
            case 81:
                long rootpage11 = this.reader.readLong();
                boolean lockData7 = this.reader.readBoolean();
                commitRequest(type);
                long id12 = this.session.getConcurrentIndex(rootpage11, lockData7).peekNextId();
                writeSuccessHeader();
                this.writer.writeLong(id12);
                return;
            case 82:
                long rootpage12 = this.reader.readLong();
                long id13 = this.reader.readLong();
                boolean lockData8 = this.reader.readBoolean();
                commitRequest(type);
                this.session.getConcurrentIndex(rootpage12, lockData8).pokeNextId(id13);
                writeSuccessHeader();
                return;
            // Starts a key iteration from an optional start key (length -1 for none), with prefix,
            // exclusive and descending flags and no end key. The reply is only the iterator state,
            // so keys come from following restore-and-advance requests.
            case 83:
                long rootpage13 = this.reader.readLong();
                int startLen = this.reader.readInt();
                byte[] startKey = startLen == -1 ? null : new byte[startLen];
                if (startKey != null) {
                    this.reader.readFully(startKey);
                }
                boolean startPrefix = this.reader.readBoolean();
                boolean startExclusive = this.reader.readBoolean();
                boolean descending = this.reader.readBoolean();
                boolean lockData9 = this.reader.readBoolean();
                commitRequest(type);
                ConcurrentKeyIterator iterator4 = this.session.getConcurrentIndex(rootpage13, lockData9).getKeyIterator(startKey, null, startPrefix, false, startExclusive, false, descending);
                writeSuccessHeader();
                iterator4.saveNextState(this.writer);
                return;
            // Replies with the replication master and replicator id, each behind a presence flag.
            case 84:
                commitRequest(type);
                String[] replicationMasterAndId = this.server.getReplicationMasterAndId();
                String master = replicationMasterAndId[0];
                String id14 = replicationMasterAndId[1];
                writeSuccessHeader();
                this.writer.writeBoolean(master != null);
                if (master != null) {
                    this.writer.writeUTF(master);
                }
                this.writer.writeBoolean(id14 != null);
                if (id14 != null) {
                    this.writer.writeUTF(id14);
                    return;
                }
                return;
            // Reconfigures the replicator. Master and id are both optional, each flagged by a
            // boolean.
            case 85:
                String master2 = this.reader.readBoolean() ? this.reader.readUTF() : null;
                String replicatorId = this.reader.readBoolean() ? this.reader.readUTF() : null;
                commitRequest(type);
                this.session.getFederation().reconfigureReplicator(master2, replicatorId);
                writeSuccessHeader();
                return;
            // Replies with the name of the database given by its page. The request after it
            // renames that database.
            case 86:
                long dbpage7 = this.reader.readLong();
                commitRequest(type);
                Database dbref6 = this.session.getDatabaseRef(dbpage7);
                String name6 = dbref6.getName();
                writeSuccessHeader();
                this.writer.writeUTF(name6);
                return;
            case 87:
                long dbpage8 = this.reader.readLong();
                String newDatabaseName = this.reader.readUTF();
                commitRequest(type);
                Database dbref7 = this.session.getDatabaseRef(dbpage8);
                dbref7.renameDatabase(newDatabaseName);
                writeSuccessHeader();
                return;
            // Reads the server's setting for storing stack traces in locks. The next request sets
            // it.
            case 88:
                commitRequest(type);
                boolean storeStackTraceInLock = this.server.getStoreStackTraceInLock();
                writeSuccessHeader();
                this.writer.writeBoolean(storeStackTraceInLock);
                return;
            case 89:
                boolean storeStackTraceInLock2 = this.reader.readBoolean();
                commitRequest(type);
                this.server.setStoreStackTraceInLock(storeStackTraceInLock2);
                writeSuccessHeader();
                return;
            // Reads the session name behind a presence flag. The next request sets it, and a false
            // flag sets it to null.
            case 90:
                commitRequest(type);
                String name7 = this.session.getSessionName();
                writeSuccessHeader();
                this.writer.writeBoolean(name7 != null);
                if (name7 != null) {
                    this.writer.writeUTF(name7);
                    return;
                }
                return;
            case 91:
                String name8 = this.reader.readBoolean() ? this.reader.readUTF() : null;
                commitRequest(type);
                this.session.setSessionName(name8);
                writeSuccessHeader();
                return;
            // Replies with getStoragePages of the concurrent index.
            case 92:
                long rootpage14 = this.reader.readLong();
                boolean lockData10 = this.reader.readBoolean();
                commitRequest(type);
                long pages = this.session.getConcurrentIndex(rootpage14, lockData10).getStoragePages();
                writeSuccessHeader();
                this.writer.writeLong(pages);
                return;
            // Writes the first three entries of the array from getPageIds, so the array must hold
            // at least three.
            case 93:
                long rootpage15 = this.reader.readLong();
                boolean lockData11 = this.reader.readBoolean();
                commitRequest(type);
                long[] statistics = this.session.getConcurrentIndex(rootpage15, lockData11).getPageIds();
                writeSuccessHeader();
                this.writer.writeLong(statistics[0]);
                this.writer.writeLong(statistics[1]);
                this.writer.writeLong(statistics[2]);
                return;
            // Replies with getSize of the namebase at the root page.
            case 94:
                long rootpage16 = this.reader.readLong();
                commitRequest(type);
                int pages2 = this.session.getConcurrentNamebase(rootpage16).getSize();
                writeSuccessHeader();
                this.writer.writeInt(pages2);
                return;
            // Full-text search on a concurrent index. The fixed keys list has the sent size, with
            // null at ftiIndex, where nothing is on the wire. Example: size 3 and ftiIndex 1 read
            // two objects and give [k0, null, k2]. Size 0 leaves the list null. Scores are sent
            // when the query reports it is searchable.
            case 95:
                long rootpage17 = this.reader.readLong();
                int keyTypeListSize = this.reader.readInt();
                List<Integer> keyTypeList = Lists.newArrayListWithExpectedSize(keyTypeListSize);
                for (int idx = 0; idx < keyTypeListSize; idx++) {
                    keyTypeList.add(Integer.valueOf(this.reader.readInt()));
                }
                TokenSource2 query = (TokenSource2) readObject();
                int ftiIndex = this.reader.readInt();
                int size3 = this.reader.readInt();
                List<Object> fixedKeys = null;
                if (size3 != 0) {
                    fixedKeys = Lists.newArrayListWithExpectedSize(size3);
                    for (int j = 0; j < size3; j++) {
                        if (j == ftiIndex) {
                            fixedKeys.add(null);
                        } else {
                            fixedKeys.add(readObject());
                        }
                    }
                }
                Predicate<Object> filter = (Predicate) readObject();
                long numberOfIndexedValues = this.reader.readLong();
                boolean lockData12 = this.reader.readBoolean();
                commitRequest(type);
                FullTextResults iterator5 = this.session.getConcurrentIndex(rootpage17, lockData12).searchFullText(keyTypeList, query, fixedKeys, ftiIndex, filter, numberOfIndexedValues);
                writeIterationResult(iterator5, query.isSearchable(), null);
                return;
            // Waits up to the timeout for the index's first node under the lock type and replies
            // with the returned long.
            case 96:
                long rootpage18 = this.reader.readLong();
                int lockType5 = this.reader.readInt();
                long timeout3 = this.reader.readLong();
                boolean lockData13 = this.reader.readBoolean();
                commitRequest(type);
                long value2 = this.session.getConcurrentIndex(rootpage18, lockData13).waitForFirstNode(lockType5, timeout3);
                writeSuccessHeader();
                this.writer.writeLong(value2);
                return;
            // Clones the session of another connection, found by its remote address. Database,
            // user, groups and names are copied first, then the session state. The reply carries
            // the resulting read-only mode and transaction id.
            case 97:
                SocketAddress address3 = (SocketAddress) readObject();
                commitRequest(type);
                RemoteRequestHandler hnd = this.server.getReceiver(address3);
                Session source = hnd.session;
                this.session.setCurrentDatabaseAndUser(source.getDatabasePage(), source.getUserId(), source.getGroupIds(), source.getCurrentDatabaseName(), source.getCurrentUserName());
                this.session.doCloneSessionFrom(source);
                boolean readonly2 = this.session.getReadOnlyMode();
                long transactionId2 = this.session.getTransactionId();
                writeSuccessHeader();
                this.writer.writeBoolean(readonly2);
                this.writer.writeLong(transactionId2);
                return;
            // External index query selected by a secondary byte code. The remove request returns
            // nothing, so its reply carries 0. An unknown code is an error reply, and the stream
            // stays in step because the segment reference already committed the request.
            case 98:
                byte requestFlag = this.reader.readByte();
                ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.readFrom(this.reader);
                SegmentBase segment12 = readSegmentRef(type);
                long result6 = 0;
                if (requestFlag == ExternalIndexSecondaryCode.NUMBER_OF_KEYS.value) {
                    result6 = this.session.getExternalIndexNumberOfKeys(segment12, liCtx);
                } else if (requestFlag == ExternalIndexSecondaryCode.NUMBER_OF_VALUES.value) {
                    result6 = this.session.getExternalIndexNumberOfValues(segment12, liCtx);
                } else if (requestFlag == ExternalIndexSecondaryCode.STORAGE_SIZE.value) {
                    result6 = this.session.externalIndexGetStorageSize(segment12, liCtx);
                } else if (requestFlag == ExternalIndexSecondaryCode.REMOVE_ALL_KEYS.value) {
                    this.session.externalIndexRemoveAllKeys(segment12, liCtx);
                } else {
                    throw new MinetraException(100, new StringBuilder().append("Unexpected request type for External Index ").append((int) requestFlag).toString());
                }
                writeSuccessHeader();
                this.writer.writeLong(result6);
                return;
            // Creates an external index for an owner. The root segment id is optional, flagged by
            // a boolean.
            case 99:
                ExternalIndexDescriptor liCtx2 = ExternalIndexDescriptor.readFrom(this.reader);
                long ownerid = this.reader.readLong();
                Boolean hasRootSegment = this.reader.readBoolean();
                String rootSegment = hasRootSegment.booleanValue() ? this.reader.readUTF() : null;
                commitRequest(type);
                this.session.externalIndexCreate(liCtx2, rootSegment, ownerid);
                writeSuccessHeader();
                return;
            // Reads two descriptors and two segment references. The first reference does not
            // commit, so only the second one does.
            case 100:
                ExternalIndexDescriptor liCtx3 = ExternalIndexDescriptor.readFrom(this.reader);
                ExternalIndexDescriptor liCtx22 = ExternalIndexDescriptor.readFrom(this.reader);
                SegmentBase segment13 = readSegment(false, type);
                SegmentBase secondSegment = readSegmentRef(type);
                this.session.externalIndexAddIndex(segment13, secondSegment, liCtx3, liCtx22);
                writeSuccessHeader();
                return;
            // Adds a serialized entry tree for a node to the external index, with logging and
            // option flags.
            case 101:
                Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree = (Collection) readObject();
                long nodeID = this.reader.readLong();
                boolean noLogging = this.reader.readBoolean();
                int indexOptions = this.reader.readInt();
                ExternalIndexDescriptor liCtx4 = ExternalIndexDescriptor.readFrom(this.reader);
                SegmentBase segment14 = readSegmentRef(type);
                this.session.externalIndexAddEntry(segment14, tree, nodeID, noLogging, indexOptions, liCtx4);
                writeSuccessHeader();
                return;
            // Removes a node's entry. Here the tree is optional, flagged by a boolean, and null
            // when absent.
            case 102:
                Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree2 = this.reader.readBoolean() ? (Collection) readObject() : null;
                long nodeID2 = this.reader.readLong();
                int indexOptions2 = this.reader.readInt();
                ExternalIndexDescriptor liCtx5 = ExternalIndexDescriptor.readFrom(this.reader);
                SegmentBase segment15 = readSegmentRef(type);
                this.session.externalIndexRemoveEntry(segment15, tree2, nodeID2, indexOptions2, liCtx5);
                writeSuccessHeader();
                return;
            // The flag follows the segment reference on the wire and is read after the request has
            // committed.
            case 103:
                SegmentBase segment16 = readSegmentRef(type);
                boolean liSegm = this.reader.readBoolean();
                this.session.createSegmentInternalStructures(segment16, liSegm);
                writeSuccessHeader();
                return;
            // Next batch of a kept query result: up to eight hits, with scores only if the first
            // batch had them. An exhausted result's slot is set to null and an empty batch is
            // sent. A null slot gives an error reply. Unlike the first batch, no id or size
            // estimate follows the hits.
            case 104:
                int id15 = this.reader.readInt();
                commitRequest(type);
                Pair<FullTextResults, Boolean> pair = getQueryResult(id15);
                FullTextResults iterator6 = pair.first;
                boolean needScore = pair.second.booleanValue();
                if (iterator6 == null) {
                    throw new MinetraException(111, MinetraIndexQueryResultIf.class.getName());
                }
                int n3 = 0;
                long[] values2 = null;
                double[] scores = null;
                List<List<Collection<String>>> indexPathsValues = null;
                List<Object> sortedFieldsValues = null;
                if (iterator6.hasNextValue()) {
                    values2 = new long[8];
                    if (needScore) {
                        scores = new double[8];
                    }
                    indexPathsValues = Lists.newArrayListWithExpectedSize(8);
                    sortedFieldsValues = Lists.newArrayListWithExpectedSize(8);
                    do {
                        values2[n3] = iterator6.nextValue();
                        if (needScore) {
                            scores[n3] = iterator6.getScore();
                        }
                        indexPathsValues.add(iterator6.getIndexPathsValues());
                        if (iterator6 instanceof ExternalIndexHitIterator) {
                            sortedFieldsValues.add(((ExternalIndexHitIterator) iterator6).getSortedFieldsValues());
                        } else {
                            sortedFieldsValues.add(null);
                        }
                        n3++;
                        if (n3 >= values2.length) {
                            break;
                        }
                    } while (iterator6.hasNextValue());
                } else {
                    this.queryResults.set(id15, null);
                }
                writeSuccessHeader();
                writeResultBatch(n3, values2, scores, indexPathsValues, sortedFieldsValues);
                return;
            // Warms up an external index for the given extensions and replies with the text the
            // warmup printed.
            case 105:
                ExternalIndexDescriptor liCtx6 = ExternalIndexDescriptor.readFrom(this.reader);
                int size4 = this.reader.readInt();
                List<String> extensions = Lists.newArrayList();
                for (int i11 = 0; i11 < size4; i11++) {
                    String extension = this.reader.readUTF();
                    extensions.add(extension);
                }
                commitRequest(type);
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                PrintWriter pw2 = new PrintWriter(bas);
                this.session.externalIndexWarmup(liCtx6, extensions, pw2);
                pw2.flush();
                writeSuccessHeader();
                this.writer.writeUTF(bas.toString());
                return;
            // Reads the session's XA option. The next request sets it.
            case 107:
                commitRequest(type);
                boolean xa = this.session.getXaOption();
                writeSuccessHeader();
                this.writer.writeBoolean(xa);
                return;
            case 108:
                boolean xa2 = this.reader.readBoolean();
                commitRequest(type);
                this.session.setXaOption(xa2);
                writeSuccessHeader();
                return;
            // Recovers prepared xids. Each is sent as int-length global id bytes, int-length
            // branch qualifier bytes and the format id, the same layout readXid reads.
            case 109:
                commitRequest(type);
                Xid[] xids = this.server.recoverXids();
                writeSuccessHeader();
                this.writer.writeInt(xids.length);
                for (int i12 = 0; i12 < xids.length; i12++) {
                    byte[] gtrid2 = xids[i12].getGlobalTransactionId();
                    byte[] bqual2 = xids[i12].getBranchQualifier();
                    int formatId2 = xids[i12].getFormatId();
                    this.writer.writeInt(gtrid2.length);
                    this.writer.write(gtrid2, 0, gtrid2.length);
                    this.writer.writeInt(bqual2.length);
                    this.writer.write(bqual2, 0, bqual2.length);
                    this.writer.writeInt(formatId2);
                }
                return;
            // XA start on the server. The finally writes the success header even when xaStart
            // throws, so an XAException reply is the header, false and the XA error code, while
            // success is the header and true.
            case 110:
                try {
                    Xid xid2 = readXid();
                    commitRequest(type);
                    try {
                        this.server.xaStart(xid2);
                    } finally {
                        writeSuccessHeader();
                    }
                    this.writer.writeBoolean(true);
                } catch (XAException xa3) {
                    this.writer.writeBoolean(false);
                    this.writer.writeInt(xa3.errorCode);
                }
                return;
            // Same framing as XA start, for XA end.
            case 111:
                try {
                    Xid xid3 = readXid();
                    commitRequest(type);
                    try {
                        this.server.xaEnd(xid3);
                    } finally {
                        writeSuccessHeader();
                    }
                    this.writer.writeBoolean(true);
                } catch (XAException xa4) {
                    this.writer.writeBoolean(false);
                    this.writer.writeInt(xa4.errorCode);
                }
                return;
            // Same framing again, for XA prepare on the server. The prepare result itself is not
            // sent.
            case 112:
                try {
                    Xid xid4 = readXid();
                    commitRequest(type);
                    try {
                        this.server.xaPrepare(xid4);
                    } finally {
                        writeSuccessHeader();
                    }
                    this.writer.writeBoolean(true);
                } catch (XAException xa5) {
                    this.writer.writeBoolean(false);
                    this.writer.writeInt(xa5.errorCode);
                }
                return;
            // Reads the session's timeout for waiting in prepared state. The next request sets it.
            case 113:
                commitRequest(type);
                long timeout4 = this.session.getWaitInPreparedStateTimeout();
                writeSuccessHeader();
                this.writer.writeLong(timeout4);
                return;
            case 114:
                long timeout5 = this.reader.readLong();
                commitRequest(type);
                this.session.setWaitInPreparedStateTimeout(timeout5);
                writeSuccessHeader();
                return;
            // Replies with countNumberOfKeys of the concurrent index.
            case 115:
                long rootpage19 = this.reader.readLong();
                boolean lockData14 = this.reader.readBoolean();
                commitRequest(type);
                long count2 = this.session.getConcurrentIndex(rootpage19, lockData14).countNumberOfKeys();
                writeSuccessHeader();
                this.writer.writeLong(count2);
                return;
            // Executes an external index query from serialized conditions, order-by clauses and
            // path lists. writeIterationResult sends the first batch and, when hits remain, a
            // kept-result id. The debug object comes first when it is enabled.
            case 116:
                boolean needScore2 = this.reader.readBoolean();
                List<ExternallyOptimizableConditionIf> conditions = (List) readObject();
                List<OrderByClauseIf> clauses = (List) readObject();
                List<List<PathStep>> indexPathsValues2 = (List) readObject();
                int resultsWindowSize = this.reader.readInt();
                ExternalOptimizerDebugIf debug = (ExternalOptimizerDebugIf) readObject();
                boolean needParallelism = this.reader.readBoolean();
                ExternalIndexDescriptor liCtx7 = ExternalIndexDescriptor.readFrom(this.reader);
                SegmentBase segment17 = readSegmentRef(type);
                FullTextResults results = this.session.externalIndexExecute(segment17, needScore2, conditions, clauses, indexPathsValues2, resultsWindowSize, debug, needParallelism, liCtx7);
                writeIterationResult(results, needScore2, debug);
                return;
            // Closes every external index on the referenced segment.
            case 117:
                SegmentBase segment18 = readSegmentRef(type);
                this.session.externalIndexCloseAllOnSegment(segment18);
                writeSuccessHeader();
                return;
            // The request object is cast to MinetraSubPathIf only after the commit, so an object
            // of another type becomes an error reply.
            case 118:
                String path6 = this.reader.readUTF();
                Object request = readObject();
                boolean checkConsistency = this.reader.readBoolean();
                ExternalIndexDescriptor liCtx8 = ExternalIndexDescriptor.readFrom(this.reader);
                SegmentBase segment19 = readSegmentRef(type);
                MinetraSubPathIf requestPlugin = (MinetraSubPathIf) request;
                this.session.externalIndexAddSubPath(segment19, path6, requestPlugin, liCtx8, checkConsistency);
                writeSuccessHeader();
                return;
            // Replies with the boolean isCorrupt result for the external index on the segment.
            case 119:
                ExternalIndexDescriptor liCtx9 = ExternalIndexDescriptor.readFrom(this.reader);
                SegmentBase segment20 = readSegmentRef(type);
                boolean isCorrupt = this.session.externalIndexIsCorrupt(segment20, liCtx9);
                writeSuccessHeader();
                this.writer.writeBoolean(isCorrupt);
                return;
            // Replies whether the server has a registered replicator.
            case 120:
                commitRequest(type);
                boolean result7 = this.server.hasRegisteredReplicator();
                writeSuccessHeader();
                this.writer.writeBoolean(result7);
                return;
            // The segment reference sits between serialized objects, so it is read without
            // committing, and the request commits after the UUID.
            case 121:
                ExternalIndex.ExternalStructureType opType = (ExternalIndex.ExternalStructureType) readObject();
                SegmentBase segment21 = readSegment(false, type);
                MinetraExternalIndexConfigurationIf config = (MinetraExternalIndexConfigurationIf) readObject();
                UUID uuid = (UUID) readObject();
                commitRequest(type);
                long pageid15 = this.session.createExternalIndexStructures(segment21, opType, config, uuid);
                writeSuccessHeader();
                this.writer.writeLong(pageid15);
                return;
            // The configuration must be Serializable to be written as an object. Otherwise an
            // error reply is sent before any header.
            case 122:
                ExternalIndexDescriptor liCtx10 = ExternalIndexDescriptor.readFrom(this.reader);
                commitRequest(type);
                MinetraExternalIndexConfigurationIf config2 = this.session.externalIndexGetConfig(liCtx10);
                if (!(config2 instanceof Serializable)) {
                    throw new MinetraException(2, "");
                }
                writeSuccessHeader();
                writeObject(config2);
                return;
            // Replies with the long from getSegmentLIListId for the segment.
            case 123:
                SegmentBase segment22 = readSegmentRef(type);
                long pageid16 = this.session.getSegmentLIListId(segment22);
                writeSuccessHeader();
                this.writer.writeLong(pageid16);
                return;
            // Sets the allocation extent size for a segment given by its id string, not by a
            // segment reference.
            case 124:
                String segId = this.reader.readUTF();
                int size5 = this.reader.readInt();
                commitRequest(type);
                this.session.setAllocationExtentSize(segId, size5);
                writeSuccessHeader();
                return;
            // Deletes an external index and replies with the ids the deletion returns, as a count
            // followed by each id.
            case 125:
                ExternalIndexDescriptor liCtx11 = ExternalIndexDescriptor.readFrom(this.reader);
                SegmentBase segment23 = readSegmentRef(type);
                Collection<String> deletedSegmIds = this.session.externalIndexDelete(segment23, liCtx11);
                writeSuccessHeader();
                this.writer.writeInt(deletedSegmIds.size());
                for (String id16 : deletedSegmIds) {
                    this.writer.writeUTF(id16);
                }
                return;
            // Lists all pages of an external index's structures as a count followed by each page
            // id.
            case 126:
                ExternalIndexDescriptor liCtx12 = ExternalIndexDescriptor.readFrom(this.reader);
                commitRequest(type);
                List<Long> pages3 = this.session.getExternalIndexStructuresAllPages(liCtx12);
                writeSuccessHeader();
                this.writer.writeInt(pages3.size());
                for (int i13 = 0; i13 < pages3.size(); i13++) {
                    this.writer.writeLong(pages3.get(i13).longValue());
                }
                return;
            // Upgrades external indexes while segments are attached. The reply is the number of
            // index ids, then for each id its count and pairs. Each pair is the first string plus
            // 0 or 1, telling whether the second string follows. A null result is sent as a count
            // of 0.
            case 127:
                String database = this.reader.readUTF();
                Set<String> segments2 = Sets.newLinkedHashSet();
                int count3 = this.reader.readInt();
                for (int i14 = 0; i14 < count3; i14++) {
                    segments2.add(this.reader.readUTF());
                }
                commitRequest(type);
                Multimap<String, Pair<String, String>> updates = this.session.upgradeExternalIndexesDuringAttach(null, database, segments2);
                writeSuccessHeader();
                if (updates != null) {
                    assert updates.size() > 0;
                    this.writer.writeInt(updates.keySet().size());
                    for (String indexId2 : updates.keySet()) {
                        assert updates.get(indexId2).size() > 0;
                        this.writer.writeUTF(indexId2);
                        this.writer.writeInt(updates.get(indexId2).size());
                        for (Pair<String, String> segInfo : updates.get(indexId2)) {
                            this.writer.writeUTF(segInfo.first);
                            if (segInfo.second == null) {
                                this.writer.writeInt(0);
                            } else {
                                this.writer.writeInt(1);
                                this.writer.writeUTF(segInfo.second);
                            }
                        }
                    }
                    return;
                }
                this.writer.writeInt(0);
                return;
            // Sets the server's debug mode. The next requests create a checkpoint, destroy the
            // checkpointer and suspend new read-only transactions, each with no arguments.
            case 128:
                boolean dm = this.reader.readBoolean();
                commitRequest(type);
                this.server.setDebugMode(dm);
                writeSuccessHeader();
                return;
            case 129:
                commitRequest(type);
                this.server.createCheckpoint();
                writeSuccessHeader();
                return;
            case 130:
                commitRequest(type);
                this.server.destroyCheckpointer();
                writeSuccessHeader();
                return;
            case 131:
                commitRequest(type);
                this.server.suspendNewReadOnlyTransactions(null);
                writeSuccessHeader();
                return;
            // Records a log switch for a transaction id. The detach point is optional, flagged by
            // a boolean.
            case 132:
                long transactionId3 = this.reader.readLong();
                String detachPoint = null;
                if (this.reader.readBoolean()) {
                    detachPoint = this.reader.readUTF();
                }
                commitRequest(type);
                this.server.recordLogSwitch(null, transactionId3, detachPoint);
                writeSuccessHeader();
                return;
            // Usage and state values travel as enum constant names. An unknown name makes valueOf
            // throw after the commit, so it becomes an error reply.
            case 133:
                String usage = this.reader.readUTF();
                SegmentBase segment24 = readSegmentRef(type);
                segment24.setUsage(MinetraSegmentIf.SegmentUsage.valueOf(usage));
                writeSuccessHeader();
                return;
            case 134:
                // Replies with the segment's usage as its enum name, the form the previous request
                // reads.
                SegmentBase segment25 = readSegmentRef(type);
                String usage2 = segment25.getUsage().toString();
                writeSuccessHeader();
                this.writer.writeUTF(usage2);
                return;
            case 135:
                String state = this.reader.readUTF();
                SegmentBase segment26 = readSegmentRef(type);
                segment26.setState(MinetraSegmentIf.SegmentState.valueOf(state));
                writeSuccessHeader();
                return;
            case 136:
                SegmentBase segment27 = readSegmentRef(type);
                String state2 = segment27.getState().toString();
                writeSuccessHeader();
                this.writer.writeUTF(state2);
                return;
            // Attaches a segment. The cast assumes a local segment, and the reply is the node
            // string the attach returns.
            case 137:
                boolean requireDetachPoint = this.reader.readBoolean();
                boolean alreadyDetached = this.reader.readBoolean();
                boolean forced = this.reader.readBoolean();
                String binding = this.reader.readBoolean() ? this.reader.readUTF() : null;
                LocalSegment segment28 = (LocalSegment) readSegmentRef(type);
                String node = segment28.attachSegment(requireDetachPoint, forced, alreadyDetached, binding);
                writeSuccessHeader();
                this.writer.writeUTF(node);
                return;
            // Passes the flag to setDeleted of the referenced segment.
            case 138:
                boolean isDetachPoint = this.reader.readBoolean();
                SegmentBase segment29 = readSegmentRef(type);
                segment29.setDeleted(isDetachPoint);
                writeSuccessHeader();
                return;
            // Replies with the segment's library page id.
            case 139:
                SegmentBase segment30 = readSegmentRef(type);
                long pageid17 = segment30.getLibraryPageId();
                writeSuccessHeader();
                this.writer.writeLong(pageid17);
                return;
            // Library backup to a separate backup socket, as for a database backup. Each long
            // combines a page and a slot, split by the StoredObject helpers, and the set drops
            // repeated values. The socket is closed whether or not the backup succeeds.
            case 140:
                int id17 = this.reader.readInt();
                int count4 = this.reader.readInt();
                Collection<Long> pageAndSlots = Sets.newLinkedHashSet();
                while (count4-- > 0) {
                    pageAndSlots.add(Long.valueOf(this.reader.readLong()));
                }
                commitRequest(type);
                Socket backupSocket2 = this.listener.takeBackupSocket(id17);
                try {
                    WritableByteChannel channel2 = backupSocket2.getChannel();
                    if (channel2 == null) {
                        OutputStream stream2 = backupSocket2.getOutputStream();
                        channel2 = Channels.newChannel(stream2);
                    }
                    Collection<MinetraLibraryIf> libraries = new HashSet<>();
                    for (Long ps : pageAndSlots) {
                        Page page3 = StoredObject.getPageFromPS(this.session, ps.longValue());
                        int slot = StoredObject.getSlotFromPS(ps.longValue());
                        DomLibrary library = new DomLibrary(page3, slot);
                        libraries.add(library);
                    }
                    this.session.backupLibrary(libraries, channel2);
                    backupSocket2.close();
                    writeSuccessHeader();
                    return;
                } catch (Throwable th3) {
                    backupSocket2.close();
                    throw th3;
                }
            // A boolean tells whether a library path follows. A null path is sent as false alone.
            case 141:
                SegmentBase segment31 = readSegmentRef(type);
                String libraryPath = segment31.getLibraryPath();
                writeSuccessHeader();
                if (libraryPath == null) {
                    this.writer.writeBoolean(false);
                    return;
                } else {
                    this.writer.writeBoolean(true);
                    this.writer.writeUTF(libraryPath);
                    return;
                }
            // Sets the segment's library path. The path is optional, flagged by a boolean, and
            // null clears it.
            case 142:
                String libraryPath2 = this.reader.readBoolean() ? this.reader.readUTF() : null;
                SegmentBase segment32 = readSegmentRef(type);
                segment32.setLibraryPath(libraryPath2);
                writeSuccessHeader();
                return;
            // Replies with the segment's library id. The next request passes a client value to
            // setRootPageId.
            case 143:
                SegmentBase segment33 = readSegmentRef(type);
                long libraryId = segment33.getLibraryId();
                writeSuccessHeader();
                this.writer.writeLong(libraryId);
                return;
            case 144:
                long libraryId2 = this.reader.readLong();
                SegmentBase segment34 = readSegmentRef(type);
                segment34.setRootPageId(libraryId2);
                writeSuccessHeader();
                return;
            // Resolves the segment usage from five flags and the parent segment id, and replies
            // with the usage's enum name.
            case 145:
                boolean detachable = this.reader.readBoolean();
                boolean isParentDetachable = this.reader.readBoolean();
                boolean isParentOnDetachableSeg = this.reader.readBoolean();
                boolean inParent = this.reader.readBoolean();
                boolean notInAncestor = this.reader.readBoolean();
                String parentSegId = this.reader.readUTF();
                SegmentBase segment35 = readSegmentRef(type);
                MinetraSegmentIf.SegmentUsage usage3 = segment35.resolveUsageForParent(detachable, isParentDetachable, isParentOnDetachableSeg, inParent, notInAncestor, parentSegId);
                writeSuccessHeader();
                this.writer.writeUTF(usage3.toString());
                return;
            // The same kind of resolution for a session, from its own five flags and parent id.
            case 146:
                boolean detachable2 = this.reader.readBoolean();
                boolean isOnDetachableSeg = this.reader.readBoolean();
                boolean inSelf = this.reader.readBoolean();
                boolean hasAncestor = this.reader.readBoolean();
                boolean inAncestor = this.reader.readBoolean();
                String parentId2 = this.reader.readUTF();
                SegmentBase segment36 = readSegmentRef(type);
                MinetraSegmentIf.SegmentUsage usage4 = segment36.resolveUsageForSession(detachable2, isOnDetachableSeg, inSelf, hasAncestor, inAncestor, parentId2);
                writeSuccessHeader();
                this.writer.writeUTF(usage4.toString());
                return;
            // Replies whether the segment is empty.
            case 147:
                SegmentBase segment37 = readSegmentRef(type);
                boolean empty = segment37.isEmpty();
                writeSuccessHeader();
                this.writer.writeBoolean(empty);
                return;
            // Replies with the segment's isUsable result.
            case 148:
                SegmentBase segment38 = readSegmentRef(type);
                boolean corrupted = segment38.isUsable();
                writeSuccessHeader();
                this.writer.writeBoolean(corrupted);
                return;
            // Passes the flag to upgradeSegmentRefIfNecessary of the segment.
            case 149:
                boolean usable2 = this.reader.readBoolean();
                SegmentBase segment39 = readSegmentRef(type);
                segment39.upgradeSegmentRefIfNecessary(usable2);
                writeSuccessHeader();
                return;
            // Lists the unusable libraries of a database as a count followed by each name.
            case 150:
                long dbpage9 = this.reader.readLong();
                commitRequest(type);
                Database dbref8 = this.session.getDatabaseRef(dbpage9);
                Collection<String> libraries2 = this.session.getAllUnusableLibraries(dbref8);
                int num4 = libraries2.size();
                writeSuccessHeader();
                this.writer.writeInt(num4);
                Iterator<String> it = libraries2.iterator();
                while (it.hasNext()) {
                    this.writer.writeUTF(it.next());
                }
                return;
            // Each unusable external index is sent as a serialized object after the count.
            case 151:
                commitRequest(type);
                Collection<MinetraExternalIndexInfoIf> indexes = this.session.getAllUnusableExternalIndexesInternal();
                int num5 = indexes.size();
                writeSuccessHeader();
                this.writer.writeInt(num5);
                Iterator<MinetraExternalIndexInfoIf> it2 = indexes.iterator();
                while (it2.hasNext()) {
                    writeObject(it2.next());
                }
                return;
            // Lists the segment's bindings as a count followed by each one. The next request
            // clears them.
            case 152:
                SegmentBase segment40 = readSegmentRef(type);
                Collection<String> segments3 = segment40.listBindings();
                int num6 = segments3.size();
                writeSuccessHeader();
                this.writer.writeInt(num6);
                Iterator<String> it3 = segments3.iterator();
                while (it3.hasNext()) {
                    this.writer.writeUTF(it3.next());
                }
                return;
            case 153:
                SegmentBase segment41 = readSegmentRef(type);
                segment41.clearBindings();
                writeSuccessHeader();
                return;
            // Wraps the page id in a Page for this session and adds it to, or removes it from, the
            // pages map of the named segment.
            case 154:
                String segId2 = this.reader.readUTF();
                long pageId = this.reader.readLong();
                boolean add2 = this.reader.readBoolean();
                commitRequest(type);
                this.session.setSegmentPagesMap(segId2, new Page(this.session, pageId), add2);
                writeSuccessHeader();
                return;
            // The server is locked while the backup counter changes, so this update is serialized
            // with other code that synchronizes on the server.
            case 155:
                boolean increase = this.reader.readBoolean();
                commitRequest(type);
                synchronized (this.server) {
                    this.server.setBackupsInProgress(increase);
                }
                writeSuccessHeader();
                return;
            // Replies whether the segment is detachable.
            case 156:
                SegmentBase segment42 = readSegmentRef(type);
                boolean result8 = segment42.isDetachable();
                writeSuccessHeader();
                this.writer.writeBoolean(result8);
                return;
            // Removes a sub path from an external index, with an optional consistency check.
            case 157:
                String path7 = this.reader.readUTF();
                boolean checkConsistency2 = this.reader.readBoolean();
                ExternalIndexDescriptor liCtx13 = ExternalIndexDescriptor.readFrom(this.reader);
                SegmentBase segment43 = readSegmentRef(type);
                this.session.externalIndexRemoveSubPath(segment43, path7, liCtx13, checkConsistency2);
                writeSuccessHeader();
                return;
            // The cast assumes the session is a TransactionSession. -1 is passed as the second
            // argument.
            case 158:
                boolean skip = this.reader.readBoolean();
                commitRequest(type);
                ((TransactionSession) this.session).setSkipWritableCheck(skip, -1L);
                writeSuccessHeader();
                return;
            // Node names as a count followed by each name.
            case 159:
                commitRequest(type);
                Set<String> nodeSet = this.session.getServer().getNodeNames();
                writeSuccessHeader();
                int count6 = nodeSet.size();
                this.writer.writeInt(count6);
                Iterator<String> iterator7 = nodeSet.iterator();
                while (iterator7.hasNext()) {
                    String node2 = iterator7.next();
                    this.writer.writeUTF(node2);
                }
                return;
            // Adds a node. An empty log path is passed as null, so an empty string stands for no
            // log path.
            case 160:
                String nodeName2 = this.reader.readUTF();
                String host = this.reader.readUTF();
                int port = this.reader.readInt();
                String logPath = this.reader.readUTF();
                if (logPath.length() <= 0) {
                    logPath = null;
                }
                commitRequest(type);
                this.session.getFederation().addNode(nodeName2, host, port, logPath);
                writeSuccessHeader();
                return;
            // Removes a node by name. The next request updates a node, with the same empty-path
            // rule as adding one.
            case 161:
                String nodeName3 = this.reader.readUTF();
                commitRequest(type);
                this.session.getFederation().removeNode(nodeName3);
                writeSuccessHeader();
                return;
            case 162:
                String nodeName4 = this.reader.readUTF();
                String host2 = this.reader.readUTF();
                int port2 = this.reader.readInt();
                String logPath2 = this.reader.readUTF();
                if (logPath2.length() <= 0) {
                    logPath2 = null;
                }
                commitRequest(type);
                this.session.getFederation().updateNode(nodeName4, host2, port2, logPath2);
                writeSuccessHeader();
                return;
            // Segment access info, found either from a segment reference or from a file id. The
            // reply lists the database page, the segment id, four flags, the binding nodes, the
            // selected node, the file id and all file ids. Each collection is sent as a count
            // followed by its items.
            case 163:
                boolean isSegmentRef = this.reader.readBoolean();
                SegmentInfo segAccessInfo = null;
                if (isSegmentRef) {
                    SegmentBase segment44 = readSegmentRef(type);
                    segAccessInfo = this.server.getPageGroupByKey(segment44);
                } else {
                    int fileid = this.reader.readInt();
                    commitRequest(type);
                    segAccessInfo = this.server.getPageGroup(fileid);
                }
                writeSuccessHeader();
                this.writer.writeLong(segAccessInfo.getDatabasePage());
                this.writer.writeUTF(segAccessInfo.getSegmentId());
                this.writer.writeBoolean(segAccessInfo.isDetachable());
                this.writer.writeBoolean(segAccessInfo.isReadOnly());
                this.writer.writeBoolean(segAccessInfo.isDetachableRoot());
                this.writer.writeBoolean(segAccessInfo.isTemporary());
                Collection<String> bindings = segAccessInfo.getBindingNodes();
                this.writer.writeInt(bindings.size());
                for (String node3 : bindings) {
                    this.writer.writeUTF(node3);
                }
                this.writer.writeUTF(segAccessInfo.getSelectedNode());
                this.writer.writeInt(segAccessInfo.getFileId());
                Collection<Integer> fileids = segAccessInfo.getFileIds();
                this.writer.writeInt(fileids.size());
                for (Integer id18 : fileids) {
                    this.writer.writeInt(id18.intValue());
                }
                return;
            // Replies with the address of a named node, choosing the SSL form when the flag is
            // set.
            case 164:
                String nodeName5 = this.reader.readUTF();
                boolean ssl = this.reader.readBoolean();
                commitRequest(type);
                String nodeAddress = this.session.getAddressForNode(nodeName5, ssl);
                writeSuccessHeader();
                this.writer.writeUTF(nodeAddress);
                return;
            // Replies with the segment's binding node. The next request lists all its binding
            // nodes.
            case 165:
                SegmentBase segment45 = readSegmentRef(type);
                String node4 = segment45.getBindingNode();
                writeSuccessHeader();
                this.writer.writeUTF(node4);
                return;
            case 166:
                SegmentBase segment46 = readSegmentRef(type);
                Collection<String> nodes = segment46.getBindingNodes();
                writeSuccessHeader();
                this.writer.writeInt(nodes.size());
                for (String node5 : nodes) {
                    this.writer.writeUTF(node5);
                }
                return;
            // Creates a login ticket. A ticket for a user other than the current one needs
            // administrator rights. Except for the pair superuser and fakeDatabase, the database
            // must be the session's current one and the user must exist in it.
            case 167:
                String userName2 = this.reader.readUTF();
                String dbName = this.reader.readUTF();
                long expInterval = this.reader.readLong();
                commitRequest(type);
                if (!userName2.equals(this.session.getCurrentUserName())) {
                    this.session.checkAdministrator();
                }
                if (!userName2.equals("superuser") || !dbName.equals("fakeDatabase")) {
                    String dbNameSess = this.session.getCurrentDatabaseName();
                    if (!dbName.equals(dbNameSess)) {
                        throw new MinetraException(9611, dbName);
                    }
                    long databasePage = this.session.getDatabasePage();
                    // verify in a separate read-only session that the user exists
                    TransactionSession session2 = (TransactionSession) this.server.getLocalServer().createSession();
                    session2.setSessionName("login ticket");
                    // The check session gets this session's database page, user id 0 and no
                    // groups, and is made read-only before it begins.
                    session2.setCurrentDatabaseAndUser(databasePage, 0, null);
                    session2.setReadOnlyMode(true);
                    session2.begin();
                    try {
                        Database dbRef2 = session2.getDatabaseInternal();
                        PasswordValidator user = dbRef2.getUserListImpl().findUser(userName2);
                        if (user == null) {
                            throw new MinetraException(9610, userName2, dbName);
                        }
                        // The finally rolls back only when the commit was not reached, for example
                        // when the user is missing and the error is thrown.
                        session2.commit();
                    } finally {
                        if (session2.isOpen()) {
                            session2.rollback();
                        }
                    }
                }
                String ticket = null;
                String paraPhrase = this.server.getTicketParaphrase();
                // A non-zero interval makes an expiring ticket; 0 makes one without expiry. Both
                // are built with the server's ticket paraphrase.
                if (expInterval != 0) {
                    ticket = LoginTicket.createExpiringTicket(userName2, dbName, expInterval, paraPhrase);
                } else {
                    ticket = LoginTicket.createTicket(userName2, dbName, paraPhrase);
                }
                writeSuccessHeader();
                this.writer.writeUTF(ticket);
                return;
            // Moves the segment's binding to the named node. The next two requests add and remove
            // a binding instead.
            case 168:
                String nodeName6 = this.reader.readUTF();
                SegmentBase segment47 = readSegmentRef(type);
                segment47.changeBinding(nodeName6);
                writeSuccessHeader();
                return;
            case 169:
                String nodeName7 = this.reader.readUTF();
                SegmentBase segment48 = readSegmentRef(type);
                segment48.addBinding(nodeName7);
                writeSuccessHeader();
                return;
            case 170:
                String nodeName8 = this.reader.readUTF();
                SegmentBase segment49 = readSegmentRef(type);
                segment49.removeBinding(nodeName8);
                writeSuccessHeader();
                return;
            // Node server info as a count, then the name, host, port and log path of each node.
            case 171:
                commitRequest(type);
                List<MinetraNodeServerInfoIf> nodeInfoList = this.session.getDriver().getAllNodeServerInfo();
                writeSuccessHeader();
                this.writer.writeInt(nodeInfoList.size());
                for (MinetraNodeServerInfoIf nodeInfo : nodeInfoList) {
                    this.writer.writeUTF(nodeInfo.getNodeName());
                    this.writer.writeUTF(nodeInfo.getHost());
                    this.writer.writeInt(nodeInfo.getPort());
                    this.writer.writeUTF(nodeInfo.getLogPath());
                }
                return;
            // Replies with the checkpoint LSN and the system redo LSN, in that order.
            case 172:
                commitRequest(type);
                CheckpointLsns ckData = this.server.getCheckpointData();
                writeSuccessHeader();
                this.writer.writeLong(ckData.getCheckpointLSN());
                this.writer.writeLong(ckData.getSystemRedoLSN());
                return;
            // Replies with the server's globally oldest undo LSN. The next requests force the log
            // up to an LSN, truncate it at one, and return the next LSN.
            case 173:
                commitRequest(type);
                long lsn3 = this.server.getGloballyOldestUndoLSN();
                writeSuccessHeader();
                this.writer.writeLong(lsn3);
                return;
            case 174:
                long lsn4 = this.reader.readLong();
                commitRequest(type);
                this.server.forceLog(lsn4);
                writeSuccessHeader();
                return;
            case 175:
                long truncateLSN = this.reader.readLong();
                commitRequest(type);
                this.server.truncateLog(truncateLSN);
                writeSuccessHeader();
                return;
            case 176:
                commitRequest(type);
                long lsn5 = this.server.getNextLSN();
                writeSuccessHeader();
                this.writer.writeLong(lsn5);
                return;
            // With an LSN present, the server releases up to it. Without one, it waits for
            // quiescence.
            case 177:
                boolean needLSN = this.reader.readBoolean();
                long lsn6 = 0;
                if (needLSN) {
                    lsn6 = this.reader.readLong();
                }
                commitRequest(type);
                if (needLSN) {
                    this.server.releaseUpTo(lsn6);
                } else {
                    this.server.awaitQuiescence();
                }
                writeSuccessHeader();
                return;
            // Sets the external index state of the listed segments. Old states arrive as pairs of
            // segment key and state name, and an unknown name throws before the commit.
            case 178:
                Collection<String> segments4 = Sets.newLinkedHashSet();
                int count7 = this.reader.readInt();
                for (int i15 = 0; i15 < count7; i15++) {
                    segments4.add(this.reader.readUTF());
                }
                MinetraSegmentIf.SegmentState newState = MinetraSegmentIf.SegmentState.valueOf(this.reader.readUTF());
                Map<String, MinetraSegmentIf.SegmentState> oldStates = Maps.newHashMap();
                int oldStatesSize = this.reader.readInt();
                for (int i16 = 0; i16 < oldStatesSize; i16++) {
                    String segmentKey = this.reader.readUTF();
                    String value3 = this.reader.readUTF();
                    oldStates.put(segmentKey, MinetraSegmentIf.SegmentState.valueOf(value3));
                }
                commitRequest(type);
                this.session.setExternalIndexState(segments4, newState, oldStates);
                writeSuccessHeader();
                return;
            // The flag says whether the string that follows is an exclude pattern. Otherwise that
            // string is the include pattern, and the unused one stays null.
            case 179:
                Collection<String> segments5 = Sets.newLinkedHashSet();
                int count8 = this.reader.readInt();
                for (int i17 = 0; i17 < count8; i17++) {
                    segments5.add(this.reader.readUTF());
                }
                String include = null;
                String exclude = null;
                if (this.reader.readBoolean()) {
                    exclude = this.reader.readUTF();
                } else {
                    include = this.reader.readUTF();
                }
                commitRequest(type);
                this.session.closeExternalIndexes(segments5, include, exclude);
                writeSuccessHeader();
                return;
            // The cast assumes a local segment, which is then bound to the current node.
            case 180:
                LocalSegment segment50 = (LocalSegment) readSegmentRef(type);
                segment50.changeBindingToCurrentNode();
                writeSuccessHeader();
                return;
            // Replies whether the segment is reserved. The next request lists a database's
            // reserved segment ids.
            case 185:
                SegmentBase segment51 = readSegmentRef(type);
                boolean reserved = segment51.isReserved();
                writeSuccessHeader();
                this.writer.writeBoolean(reserved);
                return;
            case 186:
                long dbpage10 = this.reader.readLong();
                commitRequest(type);
                Database dbref9 = this.session.getDatabaseRef(dbpage10);
                ArrayList<String> segments6 = new ArrayList<>();
                for (SegmentBase seg2 : dbref9.getReservedSegments()) {
                    segments6.add(seg2.getId());
                }
                int num7 = segments6.size();
                writeSuccessHeader();
                this.writer.writeInt(num7);
                for (int i18 = 0; i18 < num7; i18++) {
                    this.writer.writeUTF(segments6.get(i18));
                }
                return;
            // Removes reserved segments, those of one library path when a path is given or all of
            // them otherwise. The removed ids are sent only when the client asks for them.
            case 187:
                long dbpage11 = this.reader.readLong();
                String libraryPath3 = this.reader.readBoolean() ? this.reader.readUTF() : null;
                boolean returnSegments = this.reader.readBoolean();
                commitRequest(type);
                Database dbref10 = this.session.getDatabaseRef(dbpage11);
                Collection<String> removedSegments = libraryPath3 == null ? dbref10.removeReservedSegments() : dbref10.removeReservedSegments(libraryPath3);
                if (returnSegments) {
                    int num8 = removedSegments.size();
                    writeSuccessHeader();
                    this.writer.writeInt(num8);
                    for (String segId3 : removedSegments) {
                        this.writer.writeUTF(segId3);
                    }
                    return;
                }
                writeSuccessHeader();
                return;
            // An unknown code is thrown before anything is committed, so run closes the connection
            // after sending the error reply.
            default:
                throw new MinetraException(100, new StringBuilder().append("Unexpected request type ").append(type).toString());
            // Database consistency check. The database is resolved before the commit, so a bad
            // page leaves the request uncommitted and the connection is closed after the error
            // reply.
            case 190:
                long dbPage3 = this.reader.readLong();
                Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> checkOptions = (Set) readObject();
                Database dbRef3 = this.session.getDatabaseRef(dbPage3);
                commitRequest(type);
                MinetraConsistencyCheckerIf checker = this.session.getConsistencyChecker(dbRef3);
                writeConsistencyResult(checker, checkOptions, null);
                return;
            // Checks one segment by id with the checker's report captured in memory, and replies
            // with the result and the report text.
            case 191:
                long dbPage4 = this.reader.readLong();
                String segmId = this.reader.readUTF();
                Database dbRef4 = this.session.getDatabaseRef(dbPage4);
                commitRequest(type);
                CheckableDatabase checker2 = (CheckableDatabase) this.session.getConsistencyChecker(dbRef4);
                ByteArrayOutputStream bas2 = new ByteArrayOutputStream();
                PrintWriter pw3 = new PrintWriter(bas2);
                checker2.setPrintWriter(pw3);
                boolean result9 = checker2.checkSegmentById(segmId);
                pw3.flush();
                String message = bas2.toString();
                writeSuccessHeader();
                this.writer.writeBoolean(result9);
                this.writer.writeUTF(message);
                return;
            // Reports a corruption of a given type, with a parameter object, for a segment of the
            // database.
            case 192:
                long dbPage5 = this.reader.readLong();
                String segmId2 = this.reader.readUTF();
                Segment.SegmentCorruptionType corrType = (Segment.SegmentCorruptionType) readObject();
                Object param = readObject();
                Database dbRef5 = this.session.getDatabaseRef(dbPage5);
                commitRequest(type);
                CorruptionReporter checker3 = this.session.getConsistencyChecker(dbRef5);
                checker3.reportCorruption(segmId2, corrType, param);
                writeSuccessHeader();
                return;
            // Replies whether the segment with the given id is open.
            case 193:
                long dbPage6 = this.reader.readLong();
                String segmId3 = this.reader.readUTF();
                Database dbRef6 = this.session.getDatabaseRef(dbPage6);
                commitRequest(type);
                SegmentBase segm = dbRef6.getSegmentByIdOrDefault(segmId3, false);
                boolean result10 = segm.isOpen();
                writeSuccessHeader();
                this.writer.writeBoolean(result10);
                return;
            // Page list of a namebase as a count followed by each page id. The next request does
            // the same for a concurrent index.
            case 194:
                long rootpage20 = this.reader.readLong();
                commitRequest(type);
                List<Long> pages4 = this.session.getConcurrentNamebase(rootpage20).getPageList();
                writeSuccessHeader();
                this.writer.writeInt(pages4.size());
                for (Long page4 : pages4) {
                    this.writer.writeLong(page4.longValue());
                }
                return;
            case 195:
                long rootpage24 = this.reader.readLong();
                boolean lockData16 = this.reader.readBoolean();
                commitRequest(type);
                List<Long> result17 = this.session.getConcurrentIndex(rootpage24, lockData16).getAllPageIds();
                writeSuccessHeader();
                this.writer.writeInt(result17.size());
                for (Long pageid : result17) {
                    this.writer.writeLong(pageid.longValue());
                }
                return;
            // The printed report is sent only when the check fails. A passing check replies with
            // true alone.
            case 196:
                long rootpage25 = this.reader.readLong();
                String ownerName = this.reader.readUTF();
                commitRequest(type);
                ByteArrayOutputStream bas7 = new ByteArrayOutputStream();
                ReportPrinter pw8 = new ReportPrinter(new PrintWriter(bas7));
                boolean result18 = this.session.getConcurrentNamebase(rootpage25).checkConsistency(pw8, ownerName);
                pw8.flush();
                String message3 = bas7.toString();
                writeSuccessHeader();
                this.writer.writeBoolean(result18);
                if (!result18) {
                    this.writer.writeUTF(message3);
                }
                return;
            // The same framing for a concurrent index, always opened with lockData true.
            case 197:
                long rootpage26 = this.reader.readLong();
                String ownerName2 = this.reader.readUTF();
                commitRequest(type);
                ByteArrayOutputStream bas8 = new ByteArrayOutputStream();
                ReportPrinter pw9 = new ReportPrinter(new PrintWriter(bas8));
                boolean result19 = this.session.getConcurrentIndex(rootpage26, true).checkConsistency(pw9, ownerName2);
                pw9.flush();
                String message4 = bas8.toString();
                writeSuccessHeader();
                this.writer.writeBoolean(result19);
                if (!result19) {
                    this.writer.writeUTF(message4);
                }
                return;
            // Checks an index's nodes against the accepted node types. The report follows only a
            // failed result. The list returned by the check is sent as an object only when node id
            // values were not checked.
            case 199:
                long rootpage21 = this.reader.readLong();
                int indexOptions3 = this.reader.readInt();
                Set<Integer> acceptedNodeTypes = new HashSet<>();
                int size6 = this.reader.readInt();
                for (int i19 = 0; i19 < size6; i19++) {
                    acceptedNodeTypes.add(Integer.valueOf(this.reader.readInt()));
                }
                String indexName = this.reader.readUTF();
                boolean checkIndexNodeidValues2 = this.reader.readBoolean();
                commitRequest(type);
                ByteArrayOutputStream bas3 = new ByteArrayOutputStream();
                ReportPrinter pw4 = new ReportPrinter(new PrintWriter(bas3));
                Pair<Boolean, List<Long>> ret = this.session.getConcurrentIndex(rootpage21, true).checkIndexNodes(acceptedNodeTypes, pw4, indexName, indexOptions3, checkIndexNodeidValues2);
                boolean result11 = ret.first.booleanValue();
                pw4.flush();
                String message2 = bas3.toString();
                writeSuccessHeader();
                this.writer.writeBoolean(result11);
                if (!result11) {
                    this.writer.writeUTF(message2);
                }
                if (!checkIndexNodeidValues2) {
                    writeObject(ret.second);
                    return;
                }
                return;
            // Passes the flag to corruptLeafPageNextLink of the concurrent index.
            case 200:
                long rootpage27 = this.reader.readLong();
                boolean checkNextLink = this.reader.readBoolean();
                commitRequest(type);
                this.session.getConcurrentIndex(rootpage27, true).corruptLeafPageNextLink(checkNextLink);
                writeSuccessHeader();
                return;
            // Consistency check of one library, given by a combined page-and-slot value, using the
            // same reply as the database check.
            case 201:
                long ps3 = this.reader.readLong();
                long dbPage10 = this.reader.readLong();
                Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> checkOptions2 = (Set) readObject();
                Page page6 = StoredObject.getPageFromPS(this.session, ps3);
                int slot3 = StoredObject.getSlotFromPS(ps3);
                DomLibrary library3 = new DomLibrary(page6, slot3);
                Database dbRef7 = this.session.getDatabaseRef(dbPage10);
                commitRequest(type);
                MinetraConsistencyCheckerIf checker4 = this.session.getConsistencyChecker(dbRef7);
                writeConsistencyResult(checker4, checkOptions2, library3);
                return;
            // The client's page list is filled with the segment's allocated pages and sent back as
            // an object. The next request does the same for free pages.
            case 202:
                String segmId4 = this.reader.readUTF();
                long dbPage11 = this.reader.readLong();
                BasicPagesList dbPagesList = (BasicPagesList) readObject();
                commitRequest(type);
                Database dbRef8 = this.session.getDatabaseRef(dbPage11);
                this.session.getSegmentRef(dbRef8, segmId4, false).collectAllocatedPages(dbPagesList);
                writeSuccessHeader();
                writeObject(dbPagesList);
                return;
            case 203:
                String segmId5 = this.reader.readUTF();
                long dbPage12 = this.reader.readLong();
                BasicPagesList dbPagesList2 = (BasicPagesList) readObject();
                commitRequest(type);
                Database dbRef9 = this.session.getDatabaseRef(dbPage12);
                this.session.getSegmentRef(dbRef9, segmId5, false).collectFreePages(dbPagesList2);
                writeSuccessHeader();
                writeObject(dbPagesList2);
                return;
            // Checks the segment's pages against the client's list. The reply is the header alone,
            // and a failure goes back as an error reply.
            case 204:
                String segmId6 = this.reader.readUTF();
                long dbPage13 = this.reader.readLong();
                BasicPagesList dbPagesList3 = (BasicPagesList) readObject();
                commitRequest(type);
                Database dbRef10 = this.session.getDatabaseRef(dbPage13);
                this.session.getSegmentRef(dbRef10, segmId6, false).checkPages(dbPagesList3);
                writeSuccessHeader();
                return;
            // Replies whether the segment contains the given page id.
            case 205:
                String segmId7 = this.reader.readUTF();
                long dbPage14 = this.reader.readLong();
                long pageid20 = this.reader.readLong();
                commitRequest(type);
                Database dbRef11 = this.session.getDatabaseRef(dbPage14);
                boolean result20 = this.session.getSegmentRef(dbRef11, segmId7, false).containsPage(pageid20);
                writeSuccessHeader();
                this.writer.writeBoolean(result20);
                return;
            // External index consistency check. Unlike the concurrent index checks, the report
            // text is always sent after the result.
            case 206:
                int indexOptions4 = this.reader.readInt();
                Set<Integer> acceptedNodeTypes2 = new HashSet<>();
                int size7 = this.reader.readInt();
                for (int i20 = 0; i20 < size7; i20++) {
                    acceptedNodeTypes2.add(Integer.valueOf(this.reader.readInt()));
                }
                boolean basicCheck = this.reader.readBoolean();
                ExternalIndexDescriptor liCtx14 = ExternalIndexDescriptor.readFrom(this.reader);
                SegmentBase segment52 = readSegmentRef(type);
                ByteArrayOutputStream bas4 = new ByteArrayOutputStream();
                ReportPrinter pw5 = new ReportPrinter(new PrintWriter(bas4));
                boolean result12 = this.session.externalIndexCheckConsistency(segment52, acceptedNodeTypes2, pw5, indexOptions4, basicCheck, liCtx14);
                pw5.flush();
                writeSuccessHeader();
                this.writer.writeBoolean(result12);
                this.writer.writeUTF(bas4.toString());
                return;
            // Index repair or statistics, selected by the repair flag, with the option object, the
            // blackLists long and the parameter pairs. The reply is the printed report.
            case 207:
                ExternalIndexDescriptor liCtx15 = ExternalIndexDescriptor.readFrom(this.reader);
                Object option = readObject();
                long blackLists = this.reader.readLong();
                int size8 = this.reader.readInt();
                Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params = Maps.newHashMap();
                for (int i21 = 0; i21 < size8; i21++) {
                    MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams key3 = (MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams) readObject();
                    String value4 = this.reader.readUTF();
                    params.put(key3, value4);
                }
                boolean repair = this.reader.readBoolean();
                commitRequest(type);
                ByteArrayOutputStream bas5 = new ByteArrayOutputStream();
                ReportPrinter pw6 = new ReportPrinter(new PrintWriter(bas5));
                if (repair) {
                    this.session.doRepairIndexAction(option, blackLists, params, pw6, liCtx15);
                } else {
                    this.session.doStatisticsIndexAction(option, blackLists, params, pw6, liCtx15);
                }
                pw6.flush();
                writeSuccessHeader();
                this.writer.writeUTF(bas5.toString());
                return;
            // Replies with the page of a database looked up by name.
            case 208:
                String dbName2 = this.reader.readUTF();
                commitRequest(type);
                long pageid18 = this.session.getDatabasePageByDbName(dbName2);
                writeSuccessHeader();
                this.writer.writeLong(pageid18);
                return;
            // Makes this session the admin session of the named database for the receiver at the
            // given address.
            case 209:
                String dbName3 = this.reader.readUTF();
                SocketAddress address4 = (SocketAddress) readObject();
                commitRequest(type);
                this.server.setReceiverAdminSession(dbName3, address4, this.session);
                writeSuccessHeader();
                return;
            // Lists library paths of a database for a node as a count followed by each path.
            case 210:
                long dbpage12 = this.reader.readLong();
                String nodeName9 = this.reader.readUTF();
                commitRequest(type);
                Database dbref11 = this.session.getDatabaseRef(dbpage12);
                Collection<String> libPaths = this.session.getAllLibraries(dbref11, nodeName9);
                writeSuccessHeader();
                this.writer.writeInt(libPaths.size());
                for (String libPath : libPaths) {
                    this.writer.writeUTF(libPath);
                }
                return;
            // Takes a new error channel id from the server and records it on the session, where
            // run's cleanup closes it when the connection ends. The reply is that id.
            case 211:
                commitRequest(type);
                int id19 = this.server.getErrorChannelId();
                this.session.setErrorChannelId(id19);
                writeSuccessHeader();
                this.writer.writeInt(id19);
                return;
            // Blocks until the session's segment cleaner queue is empty.
            case 212:
                commitRequest(type);
                this.session.waitForSegmentCleanerEmptyQueue();
                writeSuccessHeader();
                return;
            // Index names and segment ids as a count followed by pairs of strings.
            case 213:
                commitRequest(type);
                List<Pair<String, String>> pairs = this.session.getAllIndexNamesAndSegmIds();
                writeSuccessHeader();
                this.writer.writeInt(pairs.size());
                for (Pair<String, String> pair2 : pairs) {
                    this.writer.writeUTF(pair2.first);
                    this.writer.writeUTF(pair2.second);
                }
                return;
            // Passes the page id to setSegmnetObjectRefPageIdInSuperblock.
            case 214:
                long pageid19 = this.reader.readLong();
                commitRequest(type);
                this.session.setSegmnetObjectRefPageIdInSuperblock(pageid19);
                writeSuccessHeader();
                return;
            // The page id both locates the segment and is passed as its detachable library page
            // id.
            case 215:
                long pageid21 = this.reader.readLong();
                commitRequest(type);
                this.session.getSegmentRef(pageid21).setDetachableLibraryPageId(pageid21);
                writeSuccessHeader();
                return;
            // Passes the second root page to removePage of the index at the first.
            case 216:
                long rootpage22 = this.reader.readLong();
                long indexToAddRootPage = this.reader.readLong();
                boolean lockData15 = this.reader.readBoolean();
                commitRequest(type);
                this.session.getConcurrentIndex(rootpage22, lockData15).removePage(indexToAddRootPage);
                writeSuccessHeader();
                return;
            // Replies with the namebase cache generation alone, the same value that begin also
            // sends.
            case 217:
                commitRequest(type);
                int namebaseCacheGeneration2 = this.server.getNamebaseCacheGeneration();
                writeSuccessHeader();
                this.writer.writeInt(namebaseCacheGeneration2);
                return;
            // Replies with the server's encrypted superuser password. The next request replies
            // with the ticket paraphrase.
            case 218:
                commitRequest(type);
                String encriptedSuperuserPassword = this.server.getEncryptedSuperUserPassword();
                writeSuccessHeader();
                this.writer.writeUTF(encriptedSuperuserPassword);
                return;
            case 219:
                commitRequest(type);
                String encriptedSuperuserPassword2 = this.server.getTicketParaphrase();
                writeSuccessHeader();
                this.writer.writeUTF(encriptedSuperuserPassword2);
                return;
            // Closes an error channel given by its id.
            case 220:
                int id20 = this.reader.readInt();
                commitRequest(type);
                this.server.closeErrorChannel(id20);
                writeSuccessHeader();
                return;
            // Replies whether the server runs in repair mode, the condition under which the listed
            // requests are refused.
            case 221:
                commitRequest(type);
                boolean isRepairMode = this.server.isRepairMode();
                writeSuccessHeader();
                this.writer.writeBoolean(isRepairMode);
                return;
            // Replies with getKeyTypes of the namebase as a count followed by each int.
            case 223:
                long rootpage23 = this.reader.readLong();
                commitRequest(type);
                List<Integer> mappingIds = this.session.getConcurrentNamebase(rootpage23).getKeyTypes();
                writeSuccessHeader();
                this.writer.writeInt(mappingIds.size());
                for (Integer mappingId : mappingIds) {
                    this.writer.writeInt(mappingId.intValue());
                }
                return;
            // Index-in-construction requests address the structure by a page-and-slot long. This
            // one changes a count kept for another page-and-slot value.
            case 224:
                long iicPageSlot = this.reader.readLong();
                long lcPageSlot = this.reader.readLong();
                int change = this.reader.readInt();
                commitRequest(type);
                this.session.getIndexInConstruction(iicPageSlot).changeCount(lcPageSlot, change);
                writeSuccessHeader();
                return;
            // Marks the index in construction complete. Two requests later, another one releases
            // it.
            case 225:
                long iicPageSlot2 = this.reader.readLong();
                commitRequest(type);
                this.session.getIndexInConstruction(iicPageSlot2).markComplete();
                writeSuccessHeader();
                return;
            // Replies with the length of the array fetched for the given n, followed by its
            // values, so the client must not assume n values came back.
            case 226:
                long iicPageSlot3 = this.reader.readLong();
                int n22 = this.reader.readInt();
                commitRequest(type);
                long[] result13 = this.session.getIndexInConstruction(iicPageSlot3).fetchBatch(n22);
                writeSuccessHeader();
                this.writer.writeInt(result13.length);
                for (long val : result13) {
                    this.writer.writeLong(val);
                }
                return;
            case 227:
                long iicPageSlot4 = this.reader.readLong();
                commitRequest(type);
                this.session.getIndexInConstruction(iicPageSlot4).release();
                writeSuccessHeader();
                return;
            // Creates an external index storage layout. The segment is read first without
            // committing, then the name, an optional temp path and an optional id list. The
            // request commits after the final count.
            case 228:
                SegmentBase segment53 = readSegment(false, type);
                String liName = this.reader.readUTF();
                boolean tempNotNull = this.reader.readBoolean();
                String tempFilesPath = null;
                if (tempNotNull) {
                    tempFilesPath = this.reader.readUTF();
                }
                List<String> paths2 = null;
                boolean idsNotNull = this.reader.readBoolean();
                if (idsNotNull) {
                    paths2 = Lists.newArrayList();
                    int size9 = this.reader.readInt();
                    for (int i22 = 0; i22 < size9; i22++) {
                        String id21 = this.reader.readUTF();
                        paths2.add(id21);
                    }
                }
                int useFinalIndexesNum = this.reader.readInt();
                commitRequest(type);
                List<Pair<String, String>> result14 = this.session.externalIndexCreateStorageLayout(segment53, liName, tempFilesPath, paths2, useFinalIndexesNum);
                writeSuccessHeader();
                writeObject(result14);
                return;
            // The segment is looked up by id in the session's current database, not in a database
            // given on the wire.
            case 230:
                String segmId8 = this.reader.readUTF();
                boolean newSession = this.reader.readBoolean();
                commitRequest(type);
                SegmentBase segmRef = this.session.getSegmentRef(this.session.getDatabase(), segmId8, false);
                segmRef.reload(newSession);
                writeSuccessHeader();
                return;
            // Replies whether the compression mapping given as a long is mergeable for the
            // segment's external index.
            case 231:
                SegmentBase segment54 = readSegmentRef(type);
                long compressMap = this.reader.readLong();
                boolean mergeable = this.session.externalIndexIsCompressionMappingMergeable(segment54, compressMap);
                writeSuccessHeader();
                this.writer.writeBoolean(mergeable);
                return;
            // Starts or stops an external index task of the named type, synchronously when asked,
            // and replies with the returned op code's name.
            case 232:
                boolean isStart = this.reader.readBoolean();
                boolean synchronous = this.reader.readBoolean();
                MinetraMultiPathIndexIf.TaskType taskType = MinetraMultiPathIndexIf.TaskType.valueOf(this.reader.readUTF());
                ExternalIndexDescriptor liCtx16 = ExternalIndexDescriptor.readFrom(this.reader);
                SegmentBase segment55 = readSegmentRef(type);
                MinetraMultiPathIndexIf.TaskOpCode opCode = this.session.externalIndexControlTask(taskType, segment55, liCtx16, isStart, synchronous);
                writeSuccessHeader();
                this.writer.writeUTF(opCode.toString());
                return;
            // Task statistics for a task type, sent as a count followed by each serialized stats
            // object.
            case 233:
                MinetraMultiPathIndexIf.TaskType taskType2 = MinetraMultiPathIndexIf.TaskType.valueOf(this.reader.readUTF());
                ExternalIndexDescriptor liCtx17 = ExternalIndexDescriptor.readFrom(this.reader);
                SegmentBase segment56 = readSegmentRef(type);
                Collection<MinetraMultiPathIndexTaskStatsIf> statsList = this.session.externalIndexGetTaskStats(segment56, liCtx17, taskType2);
                writeSuccessHeader();
                this.writer.writeInt(statsList.size());
                for (MinetraMultiPathIndexTaskStatsIf taskStats : statsList) {
                    writeObject(taskStats);
                }
                return;
            // The map byte chooses the segment ids map when it equals the SEGMENTS code. Any other
            // value uses the descendant segment ids map.
            case 240:
                byte mapType = this.reader.readByte();
                String key6 = this.reader.readUTF();
                commitRequest(type);
                boolean result15 = mapType == SegmentListCacheTypeCode.SEGMENTS.value ? this.session.keyExistsInSegmentIdsMap(key6) : this.session.keyExistsInDescendantSegmentIdsMap(key6);
                writeSuccessHeader();
                this.writer.writeBoolean(result15);
                return;
            // Lists the ids stored under a key in the chosen map as a count followed by each id.
            case 241:
                byte mapType2 = this.reader.readByte();
                String key7 = this.reader.readUTF();
                commitRequest(type);
                Collection<String> segs = mapType2 == SegmentListCacheTypeCode.SEGMENTS.value ? this.session.getSegmentIds(key7) : this.session.getDescendantSegmentIds(key7);
                writeSuccessHeader();
                this.writer.writeInt(segs.size());
                for (String seg : segs) {
                    this.writer.writeUTF(seg);
                }
                return;
            // Segment list cache update. Every op reads a key and a set of ids. The single-item
            // ops assert exactly one id and the remove-all ops assert none. An unknown op becomes
            // an error reply.
            case 242:
                byte op = this.reader.readByte();
                String key8 = this.reader.readUTF();
                int cnt = this.reader.readInt();
                Collection<String> segs2 = Sets.newLinkedHashSet();
                for (int i24 = 0; i24 < cnt; i24++) {
                    segs2.add(this.reader.readUTF());
                }
                commitRequest(type);
                if (op == SegmentListCacheUpdateCode.ADD_TO_SEGMENTS.value) {
                    assert segs2.size() == 1;
                    this.session.addToSegmentIds(key8, segs2.iterator().next());
                } else if (op == SegmentListCacheUpdateCode.ADD_TO_DESCENDANT_SEGMENTS.value) {
                    assert segs2.size() == 1;
                    this.session.addToDescendantSegmentIds(key8, segs2.iterator().next());
                } else if (op == SegmentListCacheUpdateCode.ADD_ALL_TO_SEGMENTS.value) {
                    this.session.addAllToSegmentIds(key8, segs2);
                } else if (op == SegmentListCacheUpdateCode.ADD_ALL_TO_DESCENDANT_SEGMENTS.value) {
                    this.session.addAllToDescendantSegmentIds(key8, segs2);
                } else if (op == SegmentListCacheUpdateCode.REMOVE_ALL_FROM_SEGMENTS.value) {
                    assert segs2.size() == 0;
                    this.session.removeAllFromSegmentIds(key8);
                } else if (op == SegmentListCacheUpdateCode.REMOVE_ALL_FROM_DESCENDANT_SEGMENTS.value) {
                    assert segs2.size() == 0;
                    this.session.removeAllFromDescendantSegmentIds(key8);
                } else if (op == SegmentListCacheUpdateCode.REMOVE_FROM_SEGMENTS.value) {
                    assert segs2.size() == 1;
                    this.session.removeFromSegmentIds(key8, segs2.iterator().next());
                } else if (op == SegmentListCacheUpdateCode.REMOVE_FROM_DESCENDANT_SEGMENTS.value) {
                    assert segs2.size() == 1;
                    this.session.removeFromDescendantSegmentIds(key8, segs2.iterator().next());
                } else if (op == SegmentListCacheUpdateCode.REPLACE_IN_DESCENDANT_SEGMENTS.value) {
                    this.session.replaceValuesInDescendantSegmentIds(key8, segs2);
                } else {
                    throw new MinetraException(100, new StringBuilder().append("Unexpected request type for segment list cache update ").append((int) op).toString());
                }
                writeSuccessHeader();
                return;
            // Replies with the key found for the given value in the segment ids map, behind a
            // presence flag.
            case 243:
                String value5 = this.reader.readUTF();
                commitRequest(type);
                String result16 = this.session.findKeyInSegmentIdsMap(value5);
                writeSuccessHeader();
                if (result16 == null) {
                    this.writer.writeBoolean(false);
                    return;
                } else {
                    this.writer.writeBoolean(true);
                    this.writer.writeUTF(result16);
                    return;
                }
            // Registers a modified segment with its state, sent as an enum name.
            case 244:
                String segmentId = this.reader.readUTF();
                MinetraSegmentIf.SegmentState segmentState = MinetraSegmentIf.SegmentState.valueOf(this.reader.readUTF());
                commitRequest(type);
                this.session.registerModifiedSegment(segmentId, segmentState);
                writeSuccessHeader();
                return;
            // The database is resolved before the list is read, so a failing lookup leaves the
            // list unread and the connection is closed after the error reply.
            case 245:
                long dbPage7 = this.reader.readLong();
                Database database1 = this.session.getDatabaseRef(dbPage7);
                int size10 = this.reader.readInt();
                List<Pair<String, String>> changeList = Lists.newArrayListWithCapacity(size10);
                for (int i25 = 0; i25 < size10; i25++) {
                    String first = this.reader.readUTF();
                    String second = this.reader.readUTF();
                    changeList.add(new Pair<>(first, second));
                }
                commitRequest(type);
                this.session.libraryChangeSegmentsLibraryPath(database1, changeList);
                writeSuccessHeader();
                return;
            // Sets library ids for segments from pairs of segment string and long, with the same
            // early database lookup as the previous request.
            case 246:
                long dbPage8 = this.reader.readLong();
                Database database2 = this.session.getDatabaseRef(dbPage8);
                int size11 = this.reader.readInt();
                List<Pair<String, Long>> changeList2 = Lists.newArrayListWithCapacity(size11);
                for (int i26 = 0; i26 < size11; i26++) {
                    String first2 = this.reader.readUTF();
                    Long second2 = Long.valueOf(this.reader.readLong());
                    changeList2.add(new Pair<>(first2, second2));
                }
                commitRequest(type);
                this.session.librarySetSegmentsLibraryId(database2, changeList2);
                writeSuccessHeader();
                return;
            // Detaches segments given as pairs of string and flag.
            case 247:
                long dbPage9 = this.reader.readLong();
                Database database3 = this.session.getDatabaseRef(dbPage9);
                int size12 = this.reader.readInt();
                List<Pair<String, Boolean>> list = Lists.newArrayListWithCapacity(size12);
                for (int i27 = 0; i27 < size12; i27++) {
                    String first3 = this.reader.readUTF();
                    Boolean second3 = Boolean.valueOf(this.reader.readBoolean());
                    list.add(new Pair<>(first3, second3));
                }
                commitRequest(type);
                this.session.detachSegments(database3, list);
                writeSuccessHeader();
                return;
            // Library index statistics. The library comes from a page-and-slot long, and the
            // options are read as objects. The reply is the printed report.
            case 248:
                long ps2 = this.reader.readLong();
                boolean recursive = this.reader.readBoolean();
                Page page5 = StoredObject.getPageFromPS(this.session, ps2);
                int slot2 = StoredObject.getSlotFromPS(ps2);
                DomLibrary library2 = new DomLibrary(page5, slot2);
                int size13 = this.reader.readInt();
                List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> statOptions = Lists.newArrayList();
                for (int i28 = 0; i28 < size13; i28++) {
                    MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions option2 = (MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions) readObject();
                    statOptions.add(option2);
                }
                commitRequest(type);
                ByteArrayOutputStream bas6 = new ByteArrayOutputStream();
                ReportPrinter pw7 = new ReportPrinter(new PrintWriter(bas6));
                this.session.doLibraryIndexAction(library2, recursive, statOptions, pw7);
                pw7.flush();
                writeSuccessHeader();
                this.writer.writeUTF(bas6.toString());
                return;
            // Sets the final merge schedule of an external index. The schedule arrives as a
            // serialized String, not as writeUTF text.
            case 249:
                String schedule = (String) readObject();
                ExternalIndexDescriptor liCtx18 = ExternalIndexDescriptor.readFrom(this.reader);
                SegmentBase segment57 = readSegmentRef(type);
                this.session.externalIndexSetFinalMergeSchedule(segment57, schedule, liCtx18);
                writeSuccessHeader();
                return;
            // Locks or unlocks final merges on commit, depending on the flag.
            case 250:
                boolean lock = this.reader.readBoolean();
                commitRequest(type);
                if (lock) {
                    this.session.lockFinalMergesOnCommit();
                } else {
                    this.session.unlockFinalMergesOnCommit();
                }
                writeSuccessHeader();
                return;
            // Sets the no-logging options for final merges of an external index.
            case 251:
                ExternalIndexDescriptor liCtx19 = ExternalIndexDescriptor.readFrom(this.reader);
                MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value6 = (MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions) readObject();
                SegmentBase segment58 = readSegmentRef(type);
                this.session.externalIndexSetFinalMergeNoLogging(segment58, liCtx19, value6);
                writeSuccessHeader();
                return;
        }
    }

    /**
     * In repair mode the listed codes are refused: the external index operations, index upgrade on
     * attach, the listing of unusable external indexes, and the external index state and close
     * requests.
     */
    private void checkRepairModeAllowed(int type) {
        if (this.server.isRepairMode() && (type == 98 || type == 99 || type == 100 || type == 101 || type == 102 || type == 116 || type == 118 || type == 119 || type == 121 || type == 125 || type == 127 || type == 151 || type == 178 || type == 179)) {
            throw new MinetraException(9120, "Functionality cannot be executed remotely when the xDB server runs in repair mode");
        }
    }

    /**
     * An id past the end of the list makes ArrayList.get throw IndexOutOfBoundsException, which
     * becomes an error reply.
     */
    private Pair<FullTextResults, Boolean> getQueryResult(int id) {
        return this.queryResults.get(id);
    }

    /**
     * Runs a database or library-child check, then sends the result object and five report texts
     * in a fixed order. Each requested option gets its own PrintWriter on a fresh buffer, which
     * replaces the empty buffer put in for that option.
     */
    private void writeConsistencyResult(MinetraConsistencyCheckerIf checker, Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> checkOptions, DomBasicLibraryChild child) throws IOException {
        HashMap<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions, PrintWriter> printWriters = new HashMap<>();
        HashMap<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions, ByteArrayOutputStream> byteArrayOutputs = new HashMap<>();
        // Every report is written below, an option not asked for as an empty one.
        for (MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option : MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.values()) {
            byteArrayOutputs.put(option, new ByteArrayOutputStream());
        }
        for (MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option : checkOptions) {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            byteArrayOutputs.put(option, bas);
            PrintWriter pw = new PrintWriter(bas);
            printWriters.put(option, pw);
            checker.setPrintWriter(EnumSet.of(option), pw);
        }
        MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult result = child == null ? checker.checkDatabaseConsistency(checkOptions) : checker.checkLibraryChildConsistency(child, checkOptions);
        // Flushed before the buffers are read, since a PrintWriter can hold text until it is
        // flushed.
        for (PrintWriter pw : printWriters.values()) {
            pw.flush();
        }
        writeSuccessHeader();
        writeObject(result);
        // The five reports always go out in this order, whatever options were asked for, so the
        // client reads them by position.
        this.writer.writeUTF(byteArrayOutputs.get(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES).toString());
        this.writer.writeUTF(byteArrayOutputs.get(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY).toString());
        this.writer.writeUTF(byteArrayOutputs.get(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_PAGES_OWNER).toString());
        this.writer.writeUTF(byteArrayOutputs.get(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY).toString());
        this.writer.writeUTF(byteArrayOutputs.get(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_DOM_NODES_CONSISTENCY).toString());
    }

    /**
     * Uses int lengths, unlike the XA prepare request, which reads unsigned-byte lengths. A
     * negative length makes the array allocation throw.
     */
    private Xid readXid() throws IOException {
        int gtridLen = this.reader.readInt();
        byte[] gtrid = new byte[gtridLen];
        this.reader.readFully(gtrid);
        int bqualLen = this.reader.readInt();
        byte[] bqual = new byte[bqualLen];
        this.reader.readFully(bqual);
        int formatId = this.reader.readInt();
        GlobalXid xid = new GlobalXid(gtrid, bqual, formatId);
        return xid;
    }

    // Writes the first batch of hits; an unfinished iterator is kept for follow-up requests
    private void writeIterationResult(FullTextResults oidIter, boolean needScore, ExternalOptimizerDebugIf debug) throws IOException {
        // Reads up to eight hits. The result is kept, with needScore, only if hits remain after
        // the batch. Id -1 tells the client there is nothing more to fetch. Example: exactly 8
        // hits give a full batch and id -1, while 9 hits give 8 and an id for the ninth. The id
        // and size estimate follow only when n > 0.
        int n = 0;
        long[] values = null;
        double[] scores = null;
        int countEstimation = 0;
        List<List<Collection<String>>> indexPathsValues = null;
        List<Object> sortedFieldsValues = null;
        int id = -1;
        if (oidIter != null && oidIter.hasNextValue()) {
            values = new long[8];
            if (needScore) {
                scores = new double[8];
            }
            indexPathsValues = Lists.newArrayListWithExpectedSize(8);
            sortedFieldsValues = Lists.newArrayListWithExpectedSize(8);
            do {
                values[n] = oidIter.nextValue();
                if (needScore) {
                    scores[n] = oidIter.getScore();
                }
                indexPathsValues.add(oidIter.getIndexPathsValues());
                if (oidIter instanceof ExternalIndexHitIterator) {
                    sortedFieldsValues.add(((ExternalIndexHitIterator) oidIter).getSortedFieldsValues());
                } else {
                    sortedFieldsValues.add(null);
                }
                n++;
            } while (n < values.length && oidIter.hasNextValue());
            if (oidIter.hasNextValue()) {
                id = this.queryResults.size();
                this.queryResults.add(Pair.of(oidIter, Boolean.valueOf(needScore)));
            }
            countEstimation = oidIter.getQueryResultSizeEstimation();
        }
        writeSuccessHeader();
        // The debug object comes between the header and the batch only when it is present and
        // enabled, and the client's reader must expect the same.
        if (debug != null && debug.isEnabled()) {
            writeObject(debug);
        }
        writeResultBatch(n, values, scores, indexPathsValues, sortedFieldsValues);
        if (n > 0) {
            this.writer.writeInt(id);
            this.writer.writeInt(countEstimation);
        }
    }

    // Sorted field values are tagged: -1 null, 0 String, 256 Integer, 512 Long, 768 Float, 1024 Double
    private void writeResultBatch(int n, long[] values, double[] scores, List<List<Collection<String>>> indexPathsValues, List<Object> sortedFieldsValues) throws IOException {
        // Per hit: the value, then a score when scores is not null, then the index paths, then the
        // sorted field values. Index paths are -1 for none, otherwise a count and each path as -1
        // or as a count followed by its strings.
        this.writer.writeInt(n);
        for (int i = 0; i < n; i++) {
            this.writer.writeLong(values[i]);
            if (scores != null) {
                this.writer.writeDouble(scores[i]);
            }
            List<Collection<String>> paths = indexPathsValues.get(i);
            if (paths != null) {
                int size = paths.size();
                this.writer.writeInt(size);
                for (int j = 0; j < size; j++) {
                    Collection<String> path = paths.get(j);
                    if (path != null) {
                        int size2 = path.size();
                        this.writer.writeInt(size2);
                        Iterator<String> pathIterator = path.iterator();
                        for (int k = 0; k < size2; k++) {
                            this.writer.writeUTF(pathIterator.next());
                        }
                    } else {
                        this.writer.writeInt(-1);
                    }
                }
            } else {
                this.writer.writeInt(-1);
            }
            Object sortedValues = sortedFieldsValues.get(i);
            if (sortedValues == null) {
                this.writer.writeInt(-1);
            } else {
                // A list is written as its size, then a tag and a value per element. A single
                // value is written as a list of one.
                if (sortedValues instanceof List) {
                    List<Object> listRef = (List<Object>) sortedValues;
                    int size = listRef.size();
                    this.writer.writeInt(size);
                    for (int j = 0; j < size; j++) {
                        Object obj = listRef.get(j);
                        if (obj == null) {
                            this.writer.writeInt(-1);
                        } else if (obj instanceof String) {
                            this.writer.writeInt(0);
                            this.writer.writeUTF((String) obj);
                        } else if (obj instanceof Integer) {
                            this.writer.writeInt(256);
                            this.writer.writeInt((Integer) obj);
                        } else if (obj instanceof Long) {
                            this.writer.writeInt(512);
                            this.writer.writeLong((Long) obj);
                        } else if (obj instanceof Float) {
                            this.writer.writeInt(768);
                            this.writer.writeFloat((Float) obj);
                        } else if (obj instanceof Double) {
                            this.writer.writeInt(1024);
                            this.writer.writeDouble((Double) obj);
                        }
                    }
                    continue;
                }
                this.writer.writeInt(1);
                Object obj = sortedValues;
                if (obj instanceof String) {
                    this.writer.writeInt(0);
                    this.writer.writeUTF((String) obj);
                } else if (obj instanceof Integer) {
                    this.writer.writeInt(256);
                    this.writer.writeInt((Integer) obj);
                } else if (obj instanceof Long) {
                    this.writer.writeInt(512);
                    this.writer.writeLong((Long) obj);
                } else if (obj instanceof Float) {
                    this.writer.writeInt(768);
                    this.writer.writeFloat((Float) obj);
                } else if (obj instanceof Double) {
                    this.writer.writeInt(1024);
                    this.writer.writeDouble((Double) obj);
                }
            }
        }
    }

    /**
     * trimToSize also shrinks the backing arrays, so a connection that once held many results does
     * not keep that memory across transactions.
     */
    private void clearIterators() {
        this.iterators.clear();
        this.iterators.trimToSize();
        this.queryResults.clear();
        this.queryResults.trimToSize();
        this.listIterators.clear();
        this.listIterators.trimToSize();
    }

    // Writes the first batch of values; an unfinished iterator is kept for follow-up requests
    private void writeIteratorResult(IndexResults iterator, boolean needTextlength) throws IOException {
        // The same batching as writeIterationResult, for index cursors: up to eight values with
        // optional text lengths. The cursor is kept only when values remain, and its id follows
        // only when n > 0. Example: a cursor of 3 values sends 3 and id -1.
        int n = 0;
        long[] values = null;
        int[] textlength = null;
        int id = -1;
        if (iterator != null && iterator.hasNextValue()) {
            values = new long[8];
            textlength = needTextlength ? new int[8] : null;
            do {
                values[n] = iterator.nextValue();
                if (needTextlength) {
                    textlength[n] = iterator.getTextLength();
                }
                n++;
            } while (n < values.length && iterator.hasNextValue());
            if (iterator.hasNextValue()) {
                id = this.iterators.size();
                this.iterators.add(iterator);
            }
        }
        writeSuccessHeader();
        this.writer.writeInt(n);
        for (int i = 0; i < n; i++) {
            this.writer.writeLong(values[i]);
            if (needTextlength) {
                this.writer.writeInt(textlength[i]);
            }
        }
        if (n > 0) {
            this.writer.writeInt(id);
        }
    }

    // Passes JAAS callbacks to the remote client and copies the client's answers back into them
    private class JaasCallbackHandler implements CallbackHandler {
        /**
         * Copies every non-static, non-final field declared on dst's class and its superclasses,
         * reading the same Field from src. src must therefore be an instance of dst's class, or
         * Field.get throws IllegalArgumentException.
         */
        private void copyFields(Object src, Object dst) throws IllegalAccessException {
            for (Class<?> clazz = dst.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                Field[] fields = clazz.getDeclaredFields();
                AccessibleObject.setAccessible(fields, true);
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                        field.set(dst, field.get(src));
                    }
                }
            }
        }

        /**
         * Sends an interim reply: a success header, false to mark it as not final, and the
         * callbacks. replyStarted is cleared after the flush, so a later failure or the JAAS
         * request's final reply can start a new reply. The client answers true with filled-in
         * callbacks, copied back by index, or false with the exception to throw.
         */
        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            RemoteRequestHandler.this.writeSuccessHeader();
            RemoteRequestHandler.this.writer.writeBoolean(false);
            RemoteRequestHandler.this.writeObject(callbacks);
            RemoteRequestHandler.this.writer.flush();
            RemoteRequestHandler.this.replyStarted = false;
            if (!RemoteRequestHandler.this.reader.readBoolean()) {
                UnsupportedCallbackException uce = (UnsupportedCallbackException) RemoteRequestHandler.this.readObject();
                throw uce;
            }
            Callback[] newCallbacks = (Callback[]) RemoteRequestHandler.this.readObject();
            // Null entries are skipped. A field copy failure is rethrown as an
            // UnsupportedCallbackException for that callback, with the access error as its cause.
            for (int i = 0; i < callbacks.length; i++) {
                if (callbacks[i] != null) {
                    try {
                        copyFields(newCallbacks[i], callbacks[i]);
                    } catch (IllegalAccessException iae) {
                        UnsupportedCallbackException uce = new UnsupportedCallbackException(callbacks[i]);
                        uce.initCause(iae);
                        throw uce;
                    }
                }
            }
        }
    }

    /**
     * Writes one line for this connection, naming its socket.
     */
    void printSessionInformation(PrintWriter pw) {
        pw.println("Remote connection from " + this.socket);
    }
}
