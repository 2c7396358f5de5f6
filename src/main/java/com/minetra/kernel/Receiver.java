/*
 * Serves one client connection on its own thread, turning each binary request into calls on a
 * per-connection Session or on the Server and writing the reply back on the same socket. run loops
 * over handleRequest, which reads an unsigned 16-bit request code and that code's arguments, calls
 * done once they are consumed, does the work, and calls ok before writing any results. The
 * inputRead and requestOk flags are reset before every request and decide whether a failure
 * becomes an error reply or ends the connection. Result cursors that outlive one request sit in
 * lists indexed by ids sent to the client and are dropped at commit or rollback.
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
import com.minetra.core.index.OidIterator;
import com.minetra.core.index.OidWithLengthIterator;
import com.minetra.core.index.OidWithScoreIterator;
import com.minetra.core.index.external.ExternalOidIterator;
import com.minetra.core.index.fts.FullTextQuery;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.j2ee.XidImpl;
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
import com.minetra.kernel.authority.AbstractUser;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;
import com.minetra.util.MinetraDataInputStream;
import com.minetra.util.MinetraDataOutputStream;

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
 * Each instance is built for one Socket and holds that socket, its buffered streams and a Session
 * made in the constructor. start must be called once before any request is served, and run owns
 * the connection until it ends.
 */
final class Receiver implements Runnable, LineProtocol {

    /**
     * Wraps both socket streams in buffers and creates the per-connection Session. The handler
     * thread is only created here; nothing is read from the socket until start() runs it.
     */
    Receiver(Server srv, Listener lstn, Socket sock) throws IOException {
        server = srv;
        // The thread name carries the socket's string form, so logs and thread dumps show which
        // remote peer this handler serves.
        thread = srv.createThread(this, "request handler " + sock);

        listener = lstn;
        socket = sock;

        OutputStream out = sock.getOutputStream();

        try {
            // The buffer is sized to the socket's send buffer size. A SocketException while
            // reading that size falls back to the BufferedOutputStream default instead of failing
            // the connection.
            int size = sock.getSendBufferSize();
            out = new BufferedOutputStream(out, size);
        } catch (SocketException e) {
            out = new BufferedOutputStream(out);
        }

        // Every reply byte goes through this buffer, so nothing reaches the client until run
        // flushes after handleRequest returns, or getStackTrace or the JAAS handler flush
        // explicitly.
        output = new MinetraDataOutputStream(new DataOutputStream(out));
        InputStream in = sock.getInputStream();

        try {
            // Same sizing rule as the output side, using the socket's receive buffer size, with
            // the same fallback to the default size.
            int size = sock.getReceiveBufferSize();
            in = new BufferedInputStream(in, size);
        } catch (SocketException e) {
            in = new BufferedInputStream(in);
        }

        input = new MinetraDataInputStream(new DataInputStream(in));

        // The session is made once per connection and gets a link back to this receiver through
        // setReceiver.
        session = server.createSession();
        session.setReceiver(this);
        // leave is called here on the constructing thread; run calls join on the receiver thread
        // before it reads the first request.
        session.leave();
    }

    /**
     * Decides what the client sees for a RuntimeException. If ok() has already written status 0
     * and maybe part of a result, the reply cannot become an error, so the exception is rethrown
     * and ends run. Otherwise status byte 1 and the serialized exception are buffered and the loop
     * goes on. Example: an exception from session.begin() in case 2 comes before ok, so the reply
     * is [1, exception].
     */
    private void handleRuntimeException(RuntimeException exception) throws IOException {
        if (requestOk) {
            throw exception;
        } else {
            output.writeByte(1);
            writeObject(exception);
        }
    }

    /**
     * Starts the handler thread. Thread.start may only be called once, so a second call throws
     * IllegalThreadStateException.
     */
    void start() {
        thread.start();
    }

    /**
     * Closing the socket makes a read blocked in run fail with an IOException, which ends the
     * request loop. If close itself fails, the thread is interrupted instead as a second way to
     * stop it.
     */
    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            thread.interrupt();
        }
    }

    /**
     * Deserializes the next object through Connection's codec. The generic return type lets each
     * call site pick the expected type; a wrong type surfaces as a ClassCastException where the
     * result is assigned.
     */
    private <T> T readObject() throws IOException {
        return Connection.<T>readObject(input);
    }

    /**
     * Counterpart of readObject, using the same Connection codec on the output stream.
     */
    private void writeObject(Object object) throws IOException {
        Connection.writeObject(output, object);
    }

    /**
     * Request loop. It joins the session, then serves requests until case 54 sets shuttingDown.
     * After each request the reply is flushed. If the request failed before done(), its unread
     * argument bytes leave the stream at an unknown position, so the socket is closed and the next
     * read ends the loop with an IOException.
     */
    @Override
    public void run() {
        try {
            try {
                LOGGER.debug("Starting receiver thread for socket {}", socket);
                session.join();
                while (!shuttingDown) {
                    try {
                        // Both flags start false for each request; done() and ok() are the only
                        // places in the request path that set them.
                        inputRead = false;
                        requestOk = false;
                        handleRequest();
                    } catch (RuntimeException rte) {
                        // Sends an error reply when nothing has been answered yet; otherwise the
                        // exception is rethrown and leaves the loop.
                        handleRuntimeException(rte);
                    }
                    // One flush per request sends the whole buffered reply, whether it is a result
                    // or an error.
                    output.flush();
                    // A request that never reached done() left arguments unread, and the stream
                    // cannot be brought back in step with the client.
                    if (!inputRead) {
                        closeSocket();
                    }
                }
            } catch (IOException e) {
                // An IOException is the normal way out: the client disconnected, the socket was
                // closed by terminate, halt or closeRemoteConnection, or a read failed. Unless
                // halting, an open transaction is rolled back and the session is terminated.
                try {
                    // halt() sets this flag to skip session rollback and terminate entirely; only
                    // the socket is closed.
                    if (!halting) {
                        if (session.isOpen()) {
                            session.rollback();
                        }
                        session.terminate();
                    }
                } catch (RuntimeException rte) {
                    // Failures during this cleanup are logged and rethrown; the finally block
                    // below still runs.
                    LOGGER.error("RuntimeException in receiver rollback", rte);
                    throw rte;
                } catch (Error err) {
                    LOGGER.error("Error in receiver rollback", err);
                    throw err;
                }
            } catch (RuntimeException rte) {
                // Runtime exceptions, including ones rethrown by handleRuntimeException after
                // ok(), and Errors end the thread after logging; the finally block still
                // deregisters the receiver.
                LOGGER.error("RuntimeException in receiver", rte);
                throw rte;
            } catch (Error err) {
                LOGGER.error("Error in receiver", err);
                throw err;
            }
        } finally {
            // Runs on every exit path. All steps share one try, so a failure in one step skips the
            // steps after it and is only logged as a warning, never thrown out of the thread.
            try {
                LOGGER.debug("Ending receiver thread for socket {}", socket);
                closeSocket();
                server.removeReceiver(this);
                // Releases the error channel id that case 211 may have stored in the session.
                server.closeErrorChannel(session.getErrorChannelId());
            } catch (Throwable t) {
                LOGGER.warn("Exception in receiver cleanup", t);
            }
        }
    }

    /**
     * The remote peer address. Cases 49, 55, 97 and 209 send such addresses to the server to act
     * on another connection.
     */
    SocketAddress getRemoteConnection() {
        return socket.getRemoteSocketAddress();
    }

    /**
     * Interrupts whatever the session waits on, then closes the socket so run ends with an
     * IOException and cleans up.
     */
    void closeRemoteConnection() {
        session.interrupt();
        closeSocket();
    }

    /**
     * Only interrupts the session; unlike closeRemoteConnection, the connection stays open and
     * keeps serving requests.
     */
    void interruptRemoteLockWaitAndStatus() {
        session.interrupt();
    }

    /**
     * Delegates to superSession, which is given this receiver's session and the database name.
     */
    void setSessionAsAdmin(String dbName, Session superSession) {
        superSession.setSessionAsAdminToTheDatabase(dbName, session);
    }

    /**
     * Asks the client for its stack trace by writing byte 2, flushing, and reading back one
     * serialized object. It uses the same streams as run, and any failure, including an object
     * that is not a StackTraceElement array, yields null.
     */
    StackTraceElement[] getStackTrace() {
        try {
            output.writeByte(2);
            output.flush();
            Object stackTrace = readObject();
            return (StackTraceElement[]) stackTrace;

        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * During a shutdown started by case 54 the loop is already ending by itself, so only
     * deregistration is done here. Otherwise closing the socket ends run, whose finally block
     * deregisters.
     */
    void terminate() {
        if (shuttingDown) {
            server.removeReceiver(this);
        } else {
            // close socket to wake up thread and clean up afterwards
            closeSocket();
        }
    }

    /**
     * The flag is set before the socket is closed, so the IOException path in run sees it and
     * skips rollback and terminate.
     */
    void halt() {
        halting = true;
        closeSocket();
    }

    /**
     * Reads a segment reference and calls done, for requests whose segment reference is the last
     * argument.
     */
    private SegmentBase readSegment(int type) throws IOException {
        return readSegment(true, type);
    }

    /**
     * Wire form: a type byte, then a segment page id for type 0, or a database page plus a segment
     * id string for type 1 or 2, where only 2 sets useDefault. For type 0, done precedes the
     * lookup, so a failed lookup becomes an error reply on a live connection. An unknown type byte
     * throws IOException, which run treats as a broken connection. Pass needDone false when more
     * arguments follow the reference.
     */
    private SegmentBase readSegment(boolean needDone, int rType) throws IOException {
        // Reads a segment reference from the message
        int type = input.readUnsignedByte();

        switch (type) {
        case 0:
            long pageid = input.readLong();
            if (needDone) {
                done(rType);
            }

            return session.getSegmentRef(pageid);
        case 1:
        case 2:
            long dbPage = input.readLong();
            DatabaseImpl dbRef = session.getDatabaseRef(dbPage);
            String id = input.readUTF();
            if (needDone) {
                done(rType);
            }

            boolean useDefault = type == 2;
            return session.getSegmentRef(dbRef, id, useDefault);

        default:
            throw new IOException("Unknown remote segment type " + type);
        }
    }

    /**
     * Marks that every argument of the current request has been read. The assertion catches a
     * second call in one request, and the repair-mode check runs again with the caller's request
     * code.
     */
    private void done(int type) {
        assert !inputRead;
        inputRead = true;
        checkRepairModeFunctionalityEnabled(type);
    }

    /**
     * From here on a failure can no longer be sent as an error reply, because status byte 0 is
     * already in the output buffer.
     */
    private void ok() throws IOException {
        requestOk = true;
        output.writeByte(0);
    }

    /**
     * Dispatches on an unsigned 16-bit request code. Most cases read all arguments, call done
     * directly or through readSegment, do the work, call ok, and then write results. An exception
     * before ok becomes an error reply; one before done also closes the connection afterwards.
     */
    @SuppressWarnings("checkstyle:cyclomaticcomplexity")
    private void handleRequest() throws IOException {
        /* Routine that handles a request */
        int type = input.readUnsignedShort();

        // Checked before any argument is read, so a blocked request fails before done: the client
        // gets an error reply and the connection is then closed.
        checkRepairModeFunctionalityEnabled(type);

        switch (type) {

        // Handshake. Only protocol version 3 is accepted. Version 2 and above send a build string,
        // and versions above 2 also a server id. The build must equal this server's version, else
        // error 305, and a non-empty server id must equal this server's id, else 306. Example:
        // version 2 reads only the build string, then fails with error 100.
        case 0: {
            String buildVersion = null;
            String remoteSessionServerId = null;
            boolean readonly;
            String serverId;

            int protocolVersion = input.readInt();
            if (protocolVersion >= 2) {
                buildVersion = input.readUTF();
                if (protocolVersion > 2) {
                    remoteSessionServerId = input.readUTF();
                }

            }
            done(type);

            if (protocolVersion == 3) {
                if (MinetraVersion.getMinetraVersionNumber().equals(buildVersion)) {
                    // Inside this branch protocolVersion > 2 always holds; an empty remote id
                    // skips the identity check.
                    if (protocolVersion > 2 && !remoteSessionServerId.isEmpty() && !server.getId().equals(remoteSessionServerId)) {
                        throw new MinetraException(306, remoteSessionServerId, server.getId());
                    }
                    // reinitialize runs before the session's read-only mode is read, and the reply
                    // is status 0, that mode, then the server id.
                    session.reinitialize();
                    readonly = session.getReadOnlyMode();
                    serverId = server.getId();

                    ok();
                    output.writeBoolean(readonly);
                    output.writeUTF(serverId);

                } else {
                    throw new MinetraException(305, MinetraVersion.getMinetraVersionNumber(), buildVersion);
                }
            } else {
                throw new MinetraException(100, "Unexpected protocol version " + protocolVersion);
            }
            break;
        }

        // Replies with the session's page size as one int.
        case 1: {
            int pagesize;
            done(type);

            pagesize = session.getPageSize();

            ok();

            output.writeInt(pagesize);
            break;
        }

        // Begins a transaction and replies with its id and the server's namebase cache generation.
        // On a primary server the session's unusable segments follow as one serialized object, so
        // the reply length depends on server.isPrimary().
        case 2: {
            long transId;
            int namebaseCacheGeneration;
            done(type);

            session.begin();
            transId = session.getTransactionId();
            namebaseCacheGeneration = server.getNamebaseCacheGeneration();
            ok();
            output.writeLong(transId);
            output.writeInt(namebaseCacheGeneration);
            if (server.isPrimary()) {
                writeObject(session.getUnusableSegments());
            }
            break;
        }

        // Checkpoint with a lock-downgrade flag and a commit option. The session's Lucene delete
        // segments are cleared first. The reply has the case 2 shape without the namebase
        // generation.
        case 3: {
            boolean downgradelocks = input.readBoolean();
            int commitOption = input.readInt();
            done(type);

            session.clearLuceneDeleteSegments();
            session.checkpoint(downgradelocks, commitOption);
            long transId = session.getTransactionId();
            ok();
            output.writeLong(transId);
            if (server.isPrimary()) {
                writeObject(session.getUnusableSegments());
            }
            break;
        }

        // Commit. transactionCleanup runs only after commit returns, and it invalidates every
        // iterator id handed out in this transaction. If commit throws, the iterators are kept and
        // an error reply is sent.
        case 4:
            int commitOption = input.readInt();
            done(type);

            session.clearLuceneDeleteSegments();
            session.commit(commitOption);
            transactionCleanup();
            ok();
            break;

        // Rollback, with the same delete-segment clearing beforehand and iterator cleanup
        // afterwards as commit.
        case 5:
            done(type);

            session.clearLuceneDeleteSegments();
            session.rollback();
            transactionCleanup();
            ok();
            break;

        // Password login. With authSession the session itself is authenticated, and the reply
        // carries the database page, the user id and, for a non-zero user id, a group count and
        // the group ids. Without it the server only checks the credentials, and the reply is
        // status 0 alone.
        case 6: {
            boolean authSession = input.readBoolean();
            boolean prechecked = input.readBoolean();
            String username = input.readUTF();
            String password = input.readUTF();
            String databaseName;

            // Optional strings use this form throughout: a boolean presence flag, followed by the
            // string only when it is true.
            databaseName = input.readBoolean() ? input.readUTF() : null;
            done(type);

            if (authSession) {
                session.authenticate(username, password, databaseName, prechecked);
            } else {
                assert !prechecked;
                server.authenticate(username, password, databaseName);
            }
            ok();
            if (authSession) {
                output.writeLong(session.getDatabasePage());
                int userId = session.getUserId();
                output.writeInt(userId);
                // User id 0 gets no group list at all, not even a zero count, so the client must
                // check the id before reading on.
                if (userId != 0) {
                    int[] groupIds = session.getGroupIds();
                    output.writeInt(groupIds.length);
                    for (int i = 0; i < groupIds.length; i++) {
                        output.writeInt(groupIds[i]);
                    }
                }
            }
            break;
        }

        // Allocates a page for an owner. An object id of 0 on the wire means none and is passed on
        // as null. Replies with the new page id.
        case 7: {
            boolean temporaryPage;
            long ownerId;
            long objectIdVal;
            Long objectId;
            long pageid;

            temporaryPage = input.readBoolean();
            ownerId = input.readLong();
            objectIdVal = input.readLong();
            objectId = (objectIdVal != 0) ? Long.valueOf(objectIdVal) : null;
            done(type);

            pageid = session.allocateFreePage(ownerId, objectId, temporaryPage);
            ok();
            output.writeLong(pageid);
            break;
        }

        // Allocates a page in a segment. temporaryPage is read first because readSegment calls
        // done.
        case 8: {
            boolean temporaryPage;
            SegmentBase segment;
            long pageid;

            temporaryPage = input.readBoolean();
            segment = readSegment(type);
            pageid = session.allocateFreePage(segment, temporaryPage);
            ok();
            output.writeLong(pageid);
            break;
        }

        // Releases one page by its id.
        case 9: {
            long pageid;
            pageid = input.readLong();
            done(type);

            session.releasePage(pageid);
            ok();
            break;
        }

        // Maps a segment page id to the page id of the database that holds the segment.
        case 10: {
            long pageid;
            SegmentBase segment;
            DatabaseImpl dbRef;
            long dbPage;

            pageid = input.readLong();
            done(type);

            segment = session.getSegmentRef(pageid);
            dbRef = segment.getDatabaseRef();
            dbPage = dbRef.getPageid();
            ok();
            output.writeLong(dbPage);
            break;
        }

        // Reads a page under the requested lock type and sends its raw bytes after status 0
        // without a length prefix, so the client must already know the length.
        case 11: {
            long pageid;
            int lockType;
            byte[] data;

            pageid = input.readLong();
            lockType = input.readInt();
            done(type);

            Page page = session.getPage(pageid);
            data = page.getDataWithLock(lockType);
            ok();
            output.write(data);
            break;
        }

        // Conditional page read. The client sends the LSN of its cached copy, and the page's
        // current LSN is read from its data. Equal LSNs send only true; otherwise false and the
        // full page bytes follow. Example: cached 500, page 500 gives [0, true]; page 520 gives
        // [0, false, page bytes]. The lock is taken in both cases.
        case 12: {
            long pageid;
            int lockType;
            long receivedLSN;
            byte[] data;

            pageid = input.readLong();
            lockType = input.readInt();
            receivedLSN = input.readLong();
            done(type);

            Page page = session.getPage(pageid);
            data = page.getDataWithLock(lockType);

            long requiredLSN = CachedPage.readLsn(data);
            boolean uptodate = receivedLSN == requiredLSN;
            ok();
            output.writeBoolean(uptodate);
            if (!uptodate) {
                output.write(data);
            }

            break;
        }

        case 13: {
            long ownerId;
            int lockType;
            boolean add;

            ownerId = input.readLong();
            lockType = input.readInt();
            done(type);

            add = session.lock(ownerId, lockType);
            ok();
            output.writeBoolean(add);
            break;
        }

        // Page write. The page bytes follow the header on the stream, so they must be consumed
        // even when getting the page fails. updated selects an existing page; otherwise a free
        // page is initialized. Once readFully has started, a failure leaves done uncalled and the
        // socket is closed; before that point, the finally block drains server.getPageSize() bytes
        // and calls done, so the error is answered and the connection kept.
        case 14: {
            long pageid;
            boolean updated;
            Page page;
            byte[] data;
            boolean startedReading = false;

            pageid = input.readLong();
            updated = input.readBoolean();
            try {
                if (updated) {
                    page = session.getPage(pageid);
                } else {
                    page = session.initializeFreePage(pageid);
                }
                // readFully writes straight into the array returned here, and flush is then called
                // on the page.
                data = page.getDataReadWrite(false);
                startedReading = true;
                input.readFully(data);
                done(type);
                page.flush();
            } finally {
                if (!startedReading) {
                    // skip the page data still waiting on the stream
                    int pageSize = server.getPageSize();

                    for (int i = 0; i < pageSize; i++) {
                        input.readByte();
                    }
                    done(type);
                }
            }

            ok();
            break;
        }

        // Sets the read-only mode, then replies with the mode read back from the session rather
        // than the value that was sent.
        case 15: {
            boolean mode;
            mode = input.readBoolean();
            done(type);

            session.setReadOnlyMode(mode);
            mode = session.getReadOnlyMode();
            ok();
            output.writeBoolean(mode);
            break;
        }

        // Lists the segment ids of a database as a count followed by that many strings.
        case 16: {
            long dbpage;
            DatabaseImpl dbref;
            Collection<SegmentBase> segs;
            ArrayList<String> segments;
            int num;
            dbpage = input.readLong();
            done(type);

            dbref = session.getDatabaseRef(dbpage);
            segs = dbref.getSegments();
            segments = new ArrayList<String>();
            for (SegmentBase seg : segs) {
                segments.add(seg.getId());
            }
            num = segments.size();
            ok();
            output.writeInt(num);
            for (int i = 0; i < num; i++) {
                output.writeUTF(segments.get(i));
            }
            break;
        }

        // Creates a segment on a node in a database with an optional path, a maximum size and a
        // type; the last createSegment argument is always false here.
        case 17: {
            String nodeName;
            long dbpage;
            String id;
            String path;
            long maxSize;
            int segmType;
            DatabaseImpl dbref;

            nodeName = input.readUTF();
            dbpage = input.readLong();
            id = input.readUTF();
            path = input.readBoolean() ? input.readUTF() : null;
            maxSize = input.readLong();
            segmType = input.readInt();
            done(type);

            dbref = session.getDatabaseRef(dbpage);
            session.createSegment(nodeName, dbref, id, path, maxSize, segmType, false);
            ok();
            break;
        }

        // Replies with the session's wait option as an int; case 19 sets it.
        case 18: {
            int wait;
            done(type);
            wait = session.getWaitOption();
            ok();
            output.writeInt(wait);
            break;
        }

        case 19: {
            int wait;
            wait = input.readInt();
            done(type);
            session.setWaitOption(wait);
            ok();
            break;
        }

        // Creates a database through the federation. rootCheck true maps to the CONCURRENT_ROOT
        // option and false to a null option set. Replies with the new database page.
        case 20: {
            String databaseName;
            String dbaPassword;
            String path;
            long maxSize;
            boolean rootCheck;
            Set<MinetraFederationIf.DatabaseOption> options = null;
            DatabaseImpl dbref;
            long dbpage;

            databaseName = input.readUTF();
            dbaPassword = input.readUTF();
            path = input.readBoolean() ? input.readUTF() : null;
            maxSize = input.readLong();
            rootCheck = input.readBoolean();
            options = rootCheck ? EnumSet.of(MinetraFederationIf.DatabaseOption.CONCURRENT_ROOT) : null;
            done(type);

            dbref = session.getFederation().createDatabaseInternal(databaseName, dbaPassword, path, maxSize, options);
            dbpage = dbref.getDatabasePage();
            ok();
            output.writeLong(dbpage);
            break;
        }

        // The database page is looked up before deleteDatabase runs, and that page is what the
        // reply carries.
        case 21: {
            String databaseName;
            long dbpage;

            databaseName = input.readUTF();
            done(type);

            dbpage = session.getDatabasePageByDbName(databaseName);
            session.getFederation().deleteDatabase(databaseName);
            ok();
            output.writeLong(dbpage);
            break;
        }

        // Database names are copied into a list first, so the count written matches the names that
        // follow it.
        case 22: {
            Collection<String> names;
            ArrayList<String> list;
            int num;
            done(type);

            names = server.getDatabaseNames();
            list = new ArrayList<String>();
            for (String name : names) {
                list.add(name);
            }
            num = list.size();
            ok();
            output.writeInt(num);
            for (int i = 0; i < num; i++) {
                output.writeUTF(list.get(i));
            }
            break;
        }

        // Replies with the license key as an optional string: false alone when none is set.
        case 23: {
            String key;
            done(type);

            key = server.getLicenseKey();
            ok();
            output.writeBoolean(key != null);
            if (key != null) {
                output.writeUTF(key);
            }
            break;
        }

        // Replies whether the federation has a database with the given name.
        case 24: {
            String name;
            boolean bool;

            name = input.readUTF();
            done(type);

            bool = session.getFederation().hasDatabase(name);
            ok();
            output.writeBoolean(bool);
            break;
        }

        // Sets the superuser password. A primary server replies with the server's encrypted form
        // of it; any other server echoes the plain new password.
        case 25: {
            String newPassword;

            newPassword = input.readUTF();
            done(type);

            session.getFederation().setSuperUserPassword(newPassword);
            ok();
            if (session.getServer().isPrimary()) {
                output.writeUTF(server.getEncryptedSuperUserPassword());
            } else {
                output.writeUTF(newPassword);
            }
            break;
        }

        // Stores a new license key in the federation; the reply is status 0 only.
        case 26: {
            String key;

            key = input.readUTF();
            done(type);

            session.getFederation().setLicenseKey(key);
            ok();
            break;
        }

        // Resolves a database by name and replies with its database page.
        case 27: {
            String name;
            DatabaseImpl dbref;
            long dbpage;

            name = input.readUTF();
            done(type);

            dbref = session.getFederation().doGetDatabase(name);
            dbpage = dbref.getDatabasePage();
            ok();
            output.writeLong(dbpage);
            break;
        }

        // Replies with the data file's path name or file name, picked by the path flag, as an
        // optional string.
        case 28: {
            long pageid;
            boolean path;
            AbstractDataFile file;
            String name;

            pageid = input.readLong();
            path = input.readBoolean();
            done(type);

            file = session.getDatafileRef(pageid);
            name = path ? file.getPathName() : file.getFileName();
            ok();
            output.writeBoolean(name != null);
            if (name != null) {
                output.writeUTF(name);
            }
            break;
        }

        // Replies with the maximum size of the data file at the given page id.
        case 29: {
            long pageid;
            AbstractDataFile file;
            long maxSize;

            pageid = input.readLong();
            done(type);

            file = session.getDatafileRef(pageid);
            maxSize = file.getMaxFileSize();
            ok();
            output.writeLong(maxSize);
            break;
        }

        // Sets the maximum size of the data file at the given page id.
        case 30: {
            long pageid;
            long maxSize;
            AbstractDataFile file;

            pageid = input.readLong();
            maxSize = input.readLong();
            done(type);

            file = session.getDatafileRef(pageid);
            file.setMaxFileSize(maxSize);
            ok();
            break;
        }

        // Adds a data file to a segment. The optional path and the size come before the segment
        // reference because readSegment calls done. Replies with the new file's page id.
        case 31: {
            String path;
            long maxSize;
            SegmentBase segment;
            AbstractDataFile file;
            long pageid;

            path = input.readBoolean() ? input.readUTF() : null;
            maxSize = input.readLong();
            segment = readSegment(type);
            file = segment.doAddFile(path, maxSize);
            pageid = file.getDatafilePage();
            ok();
            output.writeLong(pageid);
            break;
        }

        // Replies with the page id of the segment's default data file.
        case 32: {
            SegmentBase segment;
            AbstractDataFile file;
            long pageid;

            segment = readSegment(type);
            file = segment.doGetDefaultFile();
            pageid = file.getDatafilePage();
            ok();
            output.writeLong(pageid);
            break;
        }

        // Lists the page ids of a segment's data files as a count followed by that many longs.
        case 33: {
            SegmentBase segment;
            Collection<AbstractDataFile> files;
            List<Long> list;
            int num;

            segment = readSegment(type);
            files = segment.getFiles();
            list = new ArrayListLong();
            for (AbstractDataFile file : files) {
                long id;
                id = file.getDatafilePage();
                list.add(Long.valueOf(id));
            }
            num = list.size();
            ok();
            output.writeInt(num);
            for (int i = 0; i < num; i++) {
                output.writeLong(list.get(i).longValue());
            }
            break;
        }

        // Deletes a segment. force picks forceDeleteButReserve or forceDelete according to
        // reserve; without force, reserve is ignored and delete() is used.
        case 34: {
            SegmentBase segment;
            boolean force;
            boolean reserve;

            segment = readSegment(type);
            force = input.readBoolean();
            reserve = input.readBoolean();
            if (force) {
                if (reserve) {
                    segment.forceDeleteButReserve();
                } else {
                    segment.forceDelete();
                }
            } else {
                segment.delete();
            }
            ok();
            break;
        }

        // Replies with the id of the referenced segment.
        case 35: {
            SegmentBase segment;
            String id;

            segment = readSegment(type);
            id = segment.getId();
            ok();
            output.writeUTF(id);
            break;
        }

        // Replies with the current size of the data file at the given page id.
        case 36: {
            long pageid;
            AbstractDataFile file;
            long curSize;

            pageid = input.readLong();
            done(type);

            file = session.getDatafileRef(pageid);
            curSize = file.getCurrentFileSize();
            ok();
            output.writeLong(curSize);
            break;
        }

        // Replies with the federation's keep-log-files flag; case 38 sets it.
        case 37: {
            boolean keepLogFiles;
            done(type);

            keepLogFiles = session.getFederation().getKeepLogFiles();
            ok();
            output.writeBoolean(keepLogFiles);
            break;
        }

        case 38: {
            boolean keepLogFiles;

            keepLogFiles = input.readBoolean();
            done(type);

            session.getFederation().setKeepLogFiles(keepLogFiles);
            ok();
            break;
        }

        // Hands out a backup id from the listener; cases 40 and 140 pass such an id to
        // listener.getBackupOutputChannel.
        case 39: {
            int id;
            done(type);

            id = listener.getBackupId();
            ok();
            output.writeInt(id);
            break;
        }

        // Streams a federation backup to a separate socket obtained from the listener, not to this
        // connection. The segments to skip are read with needDone false, so done is called once
        // after the whole list. Example: segCount 2 reads two references, then done.
        case 40: {
            int id;
            int options;
            Socket backupSocket;
            int segCount;
            Collection<MinetraSegmentIf> rootSegsToSkip;

            id = input.readInt();
            options = input.readInt();

            segCount = input.readInt();
            rootSegsToSkip = new HashSet<MinetraSegmentIf>();
            for (int i = 0; i < segCount; i++) {
                SegmentBase segment = readSegment(false, type);
                rootSegsToSkip.add(segment);
            }

            done(type);

            backupSocket = listener.getBackupOutputChannel(id);
            try {
                // A socket without an NIO channel gets one wrapped around its output stream, so
                // backup always writes to a WritableByteChannel.
                WritableByteChannel channel = backupSocket.getChannel();
                if (channel == null) {
                    OutputStream stream = backupSocket.getOutputStream();
                    channel = Channels.newChannel(stream);
                }

                session.getFederation().backup(channel, options, rootSegsToSkip);
            } finally {
                // The backup socket is closed even when backup fails; status 0 on this connection
                // is written only after a successful backup.
                backupSocket.close();
            }
            ok();
            break;
        }

        // XA prepare. Here the gtrid and bqual lengths are unsigned bytes, 0 to 255, unlike
        // readXid, which reads int lengths. Replies with the status int from xaPrepare.
        case 41: {

            int gtridLen = input.readUnsignedByte();
            byte[] gtrid = new byte[gtridLen];
            input.readFully(gtrid);

            int bqualLen = input.readUnsignedByte();
            byte[] bqual = new byte[bqualLen];
            input.readFully(bqual);

            int formatId = input.readInt();

            done(type);

            XidImpl xid = new XidImpl(gtrid, bqual, formatId);

            int status = session.xaPrepare(xid);

            ok();
            output.writeInt(status);
            break;

        }

        // Sends the server's session information as UTF-8 text: an int byte count, then the raw
        // bytes rather than a writeUTF string.
        case 42: {
            done(type);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(bos, "UTF-8")) {
                // println is overridden to emit only a newline character, so the text has the same
                // line ends on every platform.
                @Override
                public void println() {
                    print('\n');
                }
            };

            server.printSessionInformation(pw);
            ok();
            output.writeInt(bos.size());
            bos.writeTo(output);
            break;
        }

        // Replies with the schema version string the server retrieves.
        case 43: {
            String version;
            done(type);

            version = server.retrieveSchemaVersion();
            ok();
            output.writeUTF(version);
            break;
        }

        // Replies whether the server uses Java authentication.
        case 44: {
            boolean enabled;
            done(type);

            enabled = server.usesJavaAuthentication();
            ok();
            output.writeBoolean(enabled);
            break;
        }

        // JAAS login. During doJaasConnect the JaasCallbackHandler may run callback rounds, each
        // starting with status 0 and false. The final reply starts with status 0 and true, then
        // the user name, database page, user id and, for a non-zero id, the group ids as in case
        // 6.
        case 45: {
            String dbName;
            String userName;
            int userId;

            dbName = input.readBoolean() ? input.readUTF() : null;
            done(type);

            userName = session.doJaasConnect(dbName, new JaasCallbackHandler());

            ok();
            output.writeBoolean(true);
            output.writeUTF(userName);
            output.writeLong(session.getDatabasePage());
            userId = session.getUserId();
            output.writeInt(userId);
            if (userId != 0) {
                int[] gids = session.getGroupIds();
                output.writeInt(gids.length);
                for (int i = 0; i < gids.length; i++) {
                    output.writeInt(gids[i]);
                }
            }
            break;
        }

        // Replies with the free space of the referenced segment.
        case 46: {
            SegmentBase segment;
            long free;

            segment = readSegment(type);
            free = segment.getFreeSpace();
            ok();
            output.writeLong(free);
            break;
        }

        // Runs the session's cleanliness check, at object level when the flag is true.
        case 47: {
            boolean objectLevel;

            objectLevel = input.readBoolean();
            done(type);

            session.checkCleanliness(objectLevel);
            ok();
            break;
        }

        // Creates a temporary data segment in a database with an optional path and a maximum size.
        case 48: {
            long dbpage;
            String id;
            String path;
            long maxSize;
            DatabaseImpl dbref;
            dbpage = input.readLong();
            id = input.readUTF();
            path = input.readBoolean() ? input.readUTF() : null;
            maxSize = input.readLong();
            done(type);

            dbref = session.getDatabaseRef(dbpage);
            session.createTemporaryDataSegment(dbref, id, path, maxSize);
            ok();
            break;

        }

        // Closes another connection found by its socket address; the reply is the boolean returned
        // by the server.
        case 49: {
            SocketAddress address;
            boolean result;
            address = (SocketAddress) readObject();
            done(type);

            result = server.closeRemoteConnection(address);
            ok();
            output.writeBoolean(result);
            break;
        }

        // Replies with the server's limit on open data files; case 51 sets it.
        case 50: {
            done(type);

            int numFiles = server.getMaxOpenDataFiles();
            ok();
            output.writeInt(numFiles);
            break;
        }

        case 51: {
            int numFiles;

            numFiles = input.readInt();
            done(type);

            server.setMaxOpenDataFiles(numFiles);
            ok();
            break;
        }

        // Registers or unregisters a replicator id, chosen by the first boolean.
        case 52: {
            boolean register;
            String id;

            register = input.readBoolean();
            id = input.readUTF();
            done(type);

            if (register) {
                session.getFederation().registerReplicator(id);
            } else {
                session.getFederation().unregisterReplicator(id);
            }

            ok();
            break;
        }

        // Streams replicator ids with a true flag before each one and a single false at the end,
        // so no count is needed up front.
        case 53: {
            Iterator<String> replicators;
            done(type);

            replicators = session.getFederation().getReplicators();
            ok();
            for (;;) {
                boolean next = replicators.hasNext();
                output.writeBoolean(next);
                if (!next) {
                    break;
                }
                output.writeUTF(replicators.next());
            }
            break;
        }

        // Shutdown. shuttingDown is set before the federation shuts down, so run leaves its loop
        // after this reply is flushed and terminate() only deregisters.
        case 54: {
            int n;
            String[] replicatorIds;

            n = input.readInt();
            replicatorIds = new String[n];
            for (int i = 0; i < n; i++) {
                replicatorIds[i] = input.readUTF();
            }
            done(type);

            shuttingDown = true;
            session.getFederation().shutdown(replicatorIds);
            ok();
            break;
        }

        // Interrupts the lock wait of another connection found by address, without closing it.
        case 55: {
            SocketAddress address;
            address = (SocketAddress) readObject();

            done(type);
            server.interruptRemoteLockWaitAndStatus(address);
            ok();
            break;
        }

        // Clears the session's server-side interrupt status.
        case 56: {
            done(type);
            session.clearServerSideInterruptStatus();
            ok();
            break;
        }

        // Reinitializes the session's server-side interrupt status.
        case 57: {
            done(type);
            session.reinitializeServerSideInterruptStatus();
            ok();
            break;
        }

        // Streams the remote addresses of all connections like case 53, but each address is a
        // serialized object.
        case 58: {
            done(type);

            Iterator<SocketAddress> iterator = server.getRemoteConnections().iterator();
            ok();
            for (;;) {
                boolean next = iterator.hasNext();
                output.writeBoolean(next);
                if (!next) {
                    break;
                }
                writeObject(iterator.next());
            }
            break;
        }

        // The update timestamp is sent as its long LSN value; the cast requires the session to
        // return a Session.TimeStampImpl.
        case 59: {
            long lsn;
            done(type);

            MinetraSessionIf.TimeStamp timeStamp = session.getUpdateTimeStamp();
            Session.TimeStampImpl ts = (Session.TimeStampImpl) timeStamp;
            lsn = ts.longValue();
            ok();
            output.writeLong(lsn);
            break;
        }

        // Rebuilds a timestamp from the sent LSN and waits up to timeout; the boolean reply is the
        // result of waitForTimeStamp.
        case 60: {
            Session.TimeStampImpl timeStamp;
            long lsn;
            long timeout;
            boolean result;
            lsn = input.readLong();
            timeout = input.readLong();

            done(type);

            timeStamp = new Session.TimeStampImpl(lsn);

            result = session.waitForTimeStamp(timeStamp, timeout);
            ok();
            output.writeBoolean(result);
            break;
        }

        // Suspends disk writes with the given options or resumes them; options is read in both
        // cases but used only when suspending.
        case 61: {
            boolean suspend;
            int options;

            suspend = input.readBoolean();
            options = input.readInt();
            done(type);

            if (suspend) {
                session.getFederation().suspendDiskWrites(options);
            } else {
                session.getFederation().resumeDiskWrites();
            }
            ok();
            break;
        }

        // Creates a concurrent index in a segment with a value size, options and the lock-data
        // flag, and replies with its root page.
        case 62: {
            int valuesize;
            int options;
            boolean lockData;
            SegmentBase segment;
            long rootpage;
            valuesize = input.readInt();
            options = input.readInt();
            lockData = input.readBoolean();
            segment = readSegment(type);
            rootpage = session.createConcurrentIndex(segment, valuesize, options, lockData);
            ok();
            output.writeLong(rootpage);
            break;
        }

        // Adds a key of len bytes to the concurrent index at rootpage.
        case 63: {
            long rootpage;
            int len;
            byte[] searchKey;
            boolean lockData;
            rootpage = input.readLong();
            len = input.readInt();
            searchKey = new byte[len];
            input.readFully(searchKey);
            lockData = input.readBoolean();
            done(type);

            session.getConcurrentIndex(rootpage, lockData).add(searchKey);
            ok();
            break;
        }

        // Removes a key of len bytes from the concurrent index and replies whether it was removed.
        case 64: {
            long rootpage;
            int len;
            byte[] searchKey;
            boolean wasRemoved;
            boolean lockData;
            rootpage = input.readLong();
            len = input.readInt();
            searchKey = new byte[len];
            input.readFully(searchKey);
            lockData = input.readBoolean();
            done(type);

            wasRemoved = session.getConcurrentIndex(rootpage, lockData).remove(searchKey);
            ok();
            output.writeBoolean(wasRemoved);
            break;
        }

        // Index lookup, where a length of -1 means a null key. The first batch of up to 8 object
        // ids, with text lengths when asked, is sent now; writeOidIterator keeps the iterator and
        // sends its id for case 69 when more remain.
        case 66: {
            long rootpage;
            int len;
            byte[] key;
            boolean needLength;
            int lockType;
            OidWithLengthIterator iterator;
            boolean lockData;
            rootpage = input.readLong();
            len = input.readInt();
            if (len == -1) {
                key = null;
            } else {
                key = new byte[len];
                input.readFully(key);
            }
            needLength = input.readBoolean();
            lockType = input.readInt();
            lockData = input.readBoolean();
            done(type);

            iterator = session.getConcurrentIndex(rootpage, lockData).lookupWithTextLength(key, needLength, lockType);
            writeOidIterator(iterator, needLength);
            break;
        }

        // Releases all pages held by the concurrent index at rootpage.
        case 67: {
            long rootpage;
            boolean lockData;
            rootpage = input.readLong();
            lockData = input.readBoolean();
            done(type);

            session.getConcurrentIndex(rootpage, lockData).releaseAllPages();
            ok();
            break;
        }

        // Key iteration state travels in the request: ConcurrentIndexRefKeyIterator reads it,
        // advances one key, and writes its own reply, so nothing is stored in this receiver.
        case 68: {
            ConcurrentIndexRefKeyIterator kiterator = ConcurrentIndexRefKeyIterator.readRequest(session, input);
            done(type);
            kiterator.nextKey();
            ok();
            kiterator.writeReply(output);

            break;
        }

        // Continues a lookup started by case 66, using the id it returned. Up to 8 values go out
        // per call. When nothing is left the slot is set to null rather than removed, so later ids
        // keep their positions, and n is 0. A nulled slot gives error 111. Example: 11 values left
        // sends 8, then 3, then 0.
        case 69: {
            int id;
            boolean needtextlength;
            OidWithLengthIterator iterator;
            long values[] = null;
            int textlength[] = null;

            id = input.readInt();
            needtextlength = input.readBoolean();
            done(type);

            iterator = concurrentIndexIterator.get(id);
            if (iterator == null) {
                throw new MinetraException(111, OidIterator.class.getName());
            }
            int n = 0;
            if (iterator.hasNextValue()) {
                values = new long[INDEX_RESULTS_PER_REQUEST];
                if (needtextlength) {
                    textlength = new int[INDEX_RESULTS_PER_REQUEST];
                }
                do {
                    values[n] = iterator.nextValue();
                    if (needtextlength) {
                        textlength[n] = iterator.getTextLength();
                    }
                    n++;
                } while (n < values.length && iterator.hasNextValue());
            } else {
                concurrentIndexIterator.set(id, null);
            }

            ok();
            output.writeInt(n);
            for (int i = 0; i < n; i++) {
                output.writeLong(values[i]);
                if (needtextlength) {
                    output.writeInt(textlength[i]);
                }
            }
            break;

        }

        // Only the statistic names are sent; their values are fetched one at a time with case 71.
        case 70: {
            Map<String, Number> stats;
            done(type);

            stats = server.getStatistics();
            ok();
            output.writeInt(stats.size());
            for (String key : stats.keySet()) {
                output.writeUTF(key);
            }
            break;
        }

        // Replies with one statistic, looked up by name, as a long.
        case 71: {
            String key;
            long value;

            key = input.readUTF();
            done(type);

            value = (server.getStatistics().get(key)).longValue();
            ok();
            output.writeLong(value);
            break;
        }

        // Stores the sent value under the key and replies with the value Map.put returns, the one
        // previously stored.
        case 72: {
            String key;
            long oldValue;
            long newValue;

            key = input.readUTF();
            oldValue = input.readLong();
            done(type);

            newValue = (server.getStatistics().put(key, Long.valueOf(oldValue))).longValue();
            ok();
            output.writeLong(newValue);
            break;
        }

        // Replies whether the referenced segment is temporary.
        case 73: {
            SegmentBase segment;
            boolean temporary;

            segment = readSegment(type);
            temporary = segment.isTemporary();
            ok();
            output.writeBoolean(temporary);
            break;
        }

        // Ends the session's Lucene indexes, committing or not by the flag, and replies with the
        // returned ids as a count and strings.
        case 74: {
            boolean commit;
            Collection<String> result;

            commit = input.readBoolean();
            done(type);

            result = session.endLuceneIndexesInternal(commit);
            ok();
            output.writeInt(result.size());
            for (String id : result) {
                output.writeUTF(id);
            }
            break;
        }

        // Creates a concurrent namebase in a segment and sends the two longs of the result in
        // order.
        case 75: {
            SegmentBase segment;
            long[] result;

            segment = readSegment(type);
            result = session.createConcurrentNamebase(segment);
            ok();
            output.writeLong(result[0]);
            output.writeLong(result[1]);
            break;
        }

        // Passes the name and assignWhenMissing to getOrMaybeSet on the namebase and replies with
        // the code it returns.
        case 76: {
            long rootpage;
            String name;
            boolean assignWhenMissing;
            int code;
            rootpage = input.readLong();
            name = input.readUTF();
            assignWhenMissing = input.readBoolean();
            done(type);

            code = session.getConcurrentNamebase(rootpage).getOrMaybeSet(name, assignWhenMissing);
            ok();
            output.writeInt(code);
            break;
        }

        // Replies with the name stored for a code in the namebase.
        case 77: {
            long rootpage;
            int code;
            String name;
            rootpage = input.readLong();
            code = input.readInt();
            done(type);

            name = session.getConcurrentNamebase(rootpage).get(code);
            ok();
            output.writeUTF(name);
            break;
        }

        // Releases all pages held by the namebase at rootpage.
        case 78: {
            long rootpage;
            rootpage = input.readLong();
            done(type);

            session.getConcurrentNamebase(rootpage).releaseAllPages();
            ok();

            break;
        }

        // Replies with the namebase's entry count.
        case 79: {
            long rootpage;
            rootpage = input.readLong();
            done(type);

            int capacity = session.getConcurrentNamebase(rootpage).getNumEntries();
            ok();
            output.writeInt(capacity);

            break;
        }

        // Replies with the id returned by getNextId on the concurrent index.
        case 80: {
            long rootpage;
            boolean lockData;
            long id;

            rootpage = input.readLong();
            lockData = input.readBoolean();
            done(type);

            id = session.getConcurrentIndex(rootpage, lockData).getNextId();
            ok();
            output.writeLong(id);

            break;
        }

        // Replies with the id from peekNextId, the read-only counterpart of case 80.
        case 81: {
            long rootpage;
            boolean lockData;
            long id;

            rootpage = input.readLong();
            lockData = input.readBoolean();
            done(type);

            id = session.getConcurrentIndex(rootpage, lockData).peekNextId();
            ok();
            output.writeLong(id);

            break;
        }

        // Sets the index's next id through pokeNextId.
        case 82: {
            long rootpage;
            long id;
            boolean lockData;

            rootpage = input.readLong();
            id = input.readLong();
            lockData = input.readBoolean();
            done(type);

            session.getConcurrentIndex(rootpage, lockData).pokeNextId(id);
            ok();

            break;
        }

        // Key range scan from startKey, with a length of -1 for none and no end key. The returned
        // iterator writes its own reply after status 0.
        case 83: {
            long rootpage;
            int startLen;
            byte[] startKey;
            boolean startPrefix;
            boolean startExclusive;
            boolean descending;
            boolean lockData;
            ConcurrentIndexRefKeyIterator iterator;
            rootpage = input.readLong();
            startLen = input.readInt();
            if (startLen == -1) {
                startKey = null;
            } else {
                startKey = new byte[startLen];
                input.readFully(startKey);
            }
            startPrefix = input.readBoolean();
            startExclusive = input.readBoolean();
            descending = input.readBoolean();
            lockData = input.readBoolean();
            done(type);

            iterator = session.getConcurrentIndex(rootpage, lockData).getKeysInRange(startKey, null, startPrefix, false, startExclusive, false, descending);
            ok();
            iterator.writeReply(output);

            break;
        }

        // Replies with the replication master and replicator id, each as an optional string.
        case 84: {
            done(type);

            String[] replicationMasterAndId = server.getReplicationMasterAndId();
            String master = replicationMasterAndId[0];
            String id = replicationMasterAndId[1];
            ok();
            output.writeBoolean(master != null);
            if (master != null) {
                output.writeUTF(master);
            }
            output.writeBoolean(id != null);
            if (id != null) {
                output.writeUTF(id);
            }
            break;
        }

        // Reconfigures the replicator with an optional master and an optional replicator id.
        case 85: {
            String master;
            String replicatorId;

            master = input.readBoolean() ? input.readUTF() : null;
            replicatorId = input.readBoolean() ? input.readUTF() : null;
            done(type);

            session.getFederation().reconfigureReplicator(master, replicatorId);
            ok();
            break;
        }

        // Replies with the name of the database at the given page.
        case 86: {
            long dbpage;
            DatabaseImpl dbref;
            String name;

            dbpage = input.readLong();
            done(type);

            dbref = session.getDatabaseRef(dbpage);
            name = dbref.getName();
            ok();
            output.writeUTF(name);
            break;
        }

        // Renames the database at the given page.
        case 87: {
            long dbpage;
            String newDatabaseName;

            dbpage = input.readLong();
            newDatabaseName = input.readUTF();
            done(type);

            DatabaseImpl dbref = session.getDatabaseRef(dbpage);
            dbref.renameDatabase(newDatabaseName);
            ok();
            break;
        }

        // Replies with the server's store-stack-trace-in-lock setting; case 89 sets it.
        case 88: {
            boolean storeStackTraceInLock;
            done(type);

            storeStackTraceInLock = server.getStoreStackTraceInLock();
            ok();
            output.writeBoolean(storeStackTraceInLock);
            break;
        }

        case 89: {
            boolean storeStackTraceInLock;

            storeStackTraceInLock = input.readBoolean();
            done(type);

            server.setStoreStackTraceInLock(storeStackTraceInLock);
            ok();
            break;
        }

        // Replies with the session name as an optional string; case 91 sets it.
        case 90: {
            String name;
            done(type);

            name = session.getSessionName();
            ok();
            output.writeBoolean(name != null);
            if (name != null) {
                output.writeUTF(name);
            }
            break;
        }

        case 91: {
            String name;

            name = input.readBoolean() ? input.readUTF() : null;
            done(type);

            session.setSessionName(name);
            ok();
            break;
        }

        // Replies with the storage page count of the concurrent index.
        case 92: {
            long rootpage;
            boolean lockData;

            rootpage = input.readLong();
            lockData = input.readBoolean();
            done(type);

            long pages = session.getConcurrentIndex(rootpage, lockData).getStoragePages();
            ok();
            output.writeLong(pages);
            break;
        }

        // Sends exactly the first three longs of the index's statistics array.
        case 93: {
            long rootpage;
            long[] p;
            boolean lockData;

            rootpage = input.readLong();
            lockData = input.readBoolean();
            done(type);

            p = session.getConcurrentIndex(rootpage, lockData).getStatistics();
            ok();
            output.writeLong(p[0]);
            output.writeLong(p[1]);
            output.writeLong(p[2]);
            break;
        }

        // Replies with the namebase's storage page count as an int.
        case 94: {
            long rootpage;
            int pages;

            rootpage = input.readLong();
            done(type);

            pages = session.getConcurrentNamebase(rootpage).getStoragePages();
            ok();
            output.writeInt(pages);
            break;
        }

        // Full-text search on a concurrent index. fixedKeys holds one value per key position with
        // a null at ftiIndex, where the full-text key goes; size 0 sends no keys and passes null.
        // Example: size 3, ftiIndex 1 reads objects for positions 0 and 2 only. The first batch is
        // sent by writeOidIteratorWithScore, with scores when the query has them.
        case 95: {
            long rootpage;
            List<Integer> keyTypeList;
            int keyTypeListSize;
            FullTextQuery query;
            int ftiIndex;
            int size;
            List<Object> fixedKeys;
            Predicate<Object> filter;
            long numberOfIndexedValues;
            boolean lockData;
            OidWithScoreIterator iterator;
            rootpage = input.readLong();
            keyTypeListSize = input.readInt();
            keyTypeList = Lists.<Integer>newArrayListWithExpectedSize(keyTypeListSize);
            for (int i = 0; i < keyTypeListSize; i++) {
                keyTypeList.add(Integer.valueOf(input.readInt()));
            }
            query = this.<FullTextQuery>readObject();
            ftiIndex = input.readInt();
            size = input.readInt();
            if (size != 0) {
                fixedKeys = Lists.<Object>newArrayListWithExpectedSize(size);
                for (int i = 0; i < size; i++) {
                    if (i == ftiIndex) {
                        // null to store in key later
                        fixedKeys.add(null);
                    } else {
                        fixedKeys.add(readObject());
                    }
                }
            } else {
                fixedKeys = null;
            }

            filter = readObject();
            numberOfIndexedValues = input.readLong();
            lockData = input.readBoolean();
            done(type);

            iterator = session.getConcurrentIndex(rootpage, lockData)
                    .fullTextSearch(keyTypeList, query, fixedKeys, ftiIndex, filter, numberOfIndexedValues);
            writeOidIteratorWithScore(iterator, query.hasScore(), null);
            break;
        }

        // Waits for the index's first node with a lock type and timeout, and replies with the long
        // it returns.
        case 96: {
            long rootpage;
            int lockType;
            long timeout;
            long value;
            boolean lockData;
            rootpage = input.readLong();
            lockType = input.readInt();
            timeout = input.readLong();
            lockData = input.readBoolean();
            done(type);

            value = session.getConcurrentIndex(rootpage, lockData).waitForFirstNode(lockType, timeout);
            ok();
            output.writeLong(value);
            break;
        }

        // Copies another connection's session into this one. The source is found by socket
        // address, its database and user are set first, then doCloneSessionFrom runs. The reply
        // has the resulting read-only mode and transaction id.
        case 97: {
            SocketAddress address;
            Session source;
            boolean readonly;
            long transactionId;
            address = (SocketAddress) readObject();

            done(type);

            source = server.getReceiver(address).session;
            session.setCurrentDatabaseAndUser(source.getDatabasePage(), source.getUserId(), source.getGroupIds(), source.getCurrentDatabaseName(), source.getCurrentUserName());
            session.doCloneSessionFrom(source);
            readonly = session.getReadOnlyMode();
            transactionId = session.getTransactionId();
            ok();
            output.writeBoolean(readonly);
            output.writeLong(transactionId);
            break;
        }

        // External-index query picked by a flag byte: key count, value count, storage size, or
        // removing all keys, which replies 0. readSegment has called done, so any other flag gives
        // error 100 on a live connection.
        case 98: {

            byte requestFlag = input.readByte();
            LIContext liCtx = LIContext.read(input);
            long result;

            SegmentBase segment = readSegment(type);

            if (requestFlag == ExternalIndexSecondaryCode.NUMBER_OF_KEYS.value) {
                result = session.getExternalIndexNumberOfKeys(segment, liCtx);
            } else if (requestFlag == ExternalIndexSecondaryCode.NUMBER_OF_VALUES.value) {
                result = session.getExternalIndexNumberOfValues(segment, liCtx);
            } else if (requestFlag == ExternalIndexSecondaryCode.STORAGE_SIZE.value) {
                result = session.externalIndexGetStorageSize(segment, liCtx);
            } else if (requestFlag == ExternalIndexSecondaryCode.REMOVE_ALL_KEYS.value) {
                session.externalIndexRemoveAllKeys(segment, liCtx);
                result = 0;
            } else {
                throw new MinetraException(100, "Unexpected request type for External Index " + requestFlag);
            }

            ok();
            output.writeLong(result);
            break;
        }

        // Creates an external index for an owner, with an optional root segment id.
        case 99: {
            LIContext liCtx = LIContext.read(input);
            long ownerid = input.readLong();
            Boolean hasRootSegment = input.readBoolean();
            String rootSegment;
            if (hasRootSegment) {
                rootSegment = input.readUTF();
            } else {
                rootSegment = null;
            }

            done(type);
            session.externalIndexCreate(liCtx, rootSegment, ownerid);

            ok();
            break;
        }

        // Two contexts and two segment references; only the second readSegment calls done, after
        // every argument is read.
        case 100: {
            LIContext liCtx = LIContext.read(input);
            LIContext liCtx2 = LIContext.read(input);

            SegmentBase segment = readSegment(false, type);
            SegmentBase segment2 = readSegment(type);

            session.externalIndexAddIndex(segment, segment2, liCtx, liCtx2);

            ok();
            break;
        }

        // Adds an index entry for a node from a deserialized element tree, honouring the
        // no-logging flag and index options.
        case 101: {
            Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree = this.<Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry>>readObject();
            long nodeID = input.readLong();
            boolean noLogging = input.readBoolean();
            int indexOptions = input.readInt();
            LIContext liCtx = LIContext.read(input);
            SegmentBase segment = readSegment(type);

            session.externalIndexAddEntry(segment, tree, nodeID, noLogging, indexOptions, liCtx);

            ok();
            break;
        }

        // Removes an index entry for a node; the tree is optional, with a boolean flag before it.
        case 102: {
            Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree = (input.readBoolean() ? this.<Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry>>readObject() : null);
            long nodeID = input.readLong();
            int indexOptions = input.readInt();
            LIContext liCtx = LIContext.read(input);
            SegmentBase segment = readSegment(type);

            session.externalIndexRemoveEntry(segment, tree, nodeID, indexOptions, liCtx);

            ok();
            break;
        }

        // Creates the segment's internal structures; the flag is read after readSegment has called
        // done.
        case 103: {
            SegmentBase segment = readSegment(type);
            boolean liSegm = input.readBoolean();
            session.createSegmentInternalStructures(segment, liSegm);
            ok();
            break;
        }

        // Continues a scored query from cases 95 or 116 using its id. needScore comes from the
        // value stored with the iterator, not from this request. Paging and nulling the slot at
        // the end work as in case 69, and the reply has no trailing id or estimate.
        case 104: {

            int id;
            boolean needScore;
            OidWithScoreIterator iterator;
            long values[] = null;
            double scores[] = null;
            List<List<Collection<String>>> indexPathsValues = null;
            List<Object> sortedFieldsValues = null;
            id = input.readInt();
            done(type);

            Pair<OidWithScoreIterator, Boolean> pair = getIndexQueryResultIterator(id);
            iterator = pair.first;
            needScore = pair.second.booleanValue();
            if (iterator == null) {
                throw new MinetraException(111, MinetraIndexQueryResultIf.class.getName());
            }
            int n = 0;
            if (iterator.hasNextValue()) {
                values = new long[INDEX_RESULTS_PER_REQUEST];
                if (needScore) {
                    scores = new double[INDEX_RESULTS_PER_REQUEST];
                }
                indexPathsValues = Lists.<List<Collection<String>>>newArrayListWithExpectedSize(INDEX_RESULTS_PER_REQUEST);
                sortedFieldsValues = Lists.<Object>newArrayListWithExpectedSize(INDEX_RESULTS_PER_REQUEST);
                do {
                    values[n] = iterator.nextValue();
                    if (needScore) {
                        scores[n] = iterator.getScore();
                    }
                    indexPathsValues.add(iterator.getIndexPathsValues());
                    if (iterator instanceof ExternalOidIterator) {
                        sortedFieldsValues.add(((ExternalOidIterator) iterator).getSortedFieldsValues());
                    } else {
                        sortedFieldsValues.add(null);
                    }
                    n++;
                } while (n < values.length && iterator.hasNextValue());
            } else {
                indexQueryResultsIterators.set(id, null);
            }

            ok();
            writeQueryValuesObject(n, values, scores, indexPathsValues, sortedFieldsValues);

            break;
        }

        // Warmup output is collected in memory and sent as one writeUTF string.
        case 105: {
            LIContext liCtx = LIContext.read(input);

            int size = input.readInt();
            List<String> extensions = Lists.newArrayList();
            for (int i = 0; i < size; i++) {
                String extension = input.readUTF();
                extensions.add(extension);
            }
            done(type);

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(bas);
            session.externalIndexWarmup(liCtx, extensions, pw);
            pw.flush();

            ok();
            output.writeUTF(bas.toString());
            break;
        }

        // Replies with the session's XA option; case 108 sets it.
        case 107: {
            done(type);
            boolean xa = session.getXaOption();
            ok();
            output.writeBoolean(xa);
            break;
        }

        case 108: {
            boolean xa;

            xa = input.readBoolean();
            done(type);

            session.setXaOption(xa);
            ok();
            break;
        }

        // Lists prepared or heuristically completed XA transactions: a count, then for each Xid
        // the int-length-prefixed gtrid and bqual bytes and the format id, the layout readXid
        // parses.
        case 109: {
            done(type);
            Xid[] xids = server.getPreparedOrHeristicallyCompletedXaTransactionsXids();
            ok();
            output.writeInt(xids.length);
            for (int i = 0; i < xids.length; i++) {

                byte[] gtrid = xids[i].getGlobalTransactionId();
                byte[] bqual = xids[i].getBranchQualifier();
                int formatId = xids[i].getFormatId();

                output.writeInt(gtrid.length);
                output.write(gtrid, 0, gtrid.length);

                output.writeInt(bqual.length);
                output.write(bqual, 0, bqual.length);

                output.writeInt(formatId);
            }
            break;
        }

        // Commits a recovered XA transaction. ok is in finally, so status 0 is written even when
        // XAException is thrown, and the catch then adds false and the error code. Success gives
        // [0, true]; failure gives [0, false, errorCode]. A RuntimeException also passes through
        // that finally, so handleRuntimeException rethrows it.
        case 110: {
            try {
                Xid xid = readXid();
                done(type);
                try {
                    server.commitRecoveredXATransaction(xid);
                } finally {
                    ok();
                }
                output.writeBoolean(true);
            } catch (XAException xa) {
                output.writeBoolean(false);
                output.writeInt(xa.errorCode);
            }
            break;
        }

        // Rolls back a recovered XA transaction; the reply shapes match case 110.
        case 111: {
            try {
                Xid xid = readXid();
                done(type);
                try {
                    server.rollbackRecoveredXATransaction(xid);
                } finally {
                    ok();
                }
                output.writeBoolean(true);
            } catch (XAException xa) {
                output.writeBoolean(false);
                output.writeInt(xa.errorCode);
            }

            break;
        }

        // Forgets a recovered XA transaction; the reply shapes match case 110.
        case 112: {
            try {
                Xid xid = readXid();
                done(type);
                try {
                    server.forgetRecoveredXaTransaction(xid);
                } finally {
                    ok();
                }
                output.writeBoolean(true);
            } catch (XAException xa) {
                output.writeBoolean(false);
                output.writeInt(xa.errorCode);
            }
            break;
        }

        // Replies with the session's timeout for waiting in the prepared state; case 114 sets it.
        case 113: {
            done(type);
            long timeout = session.getWaitInPreparedStateTimeout();
            ok();
            output.writeLong(timeout);
            break;
        }

        case 114: {
            long timeout;
            timeout = input.readLong();
            done(type);
            session.setWaitInPreparedStateTimeout(timeout);
            ok();
            break;
        }

        // Replies with the number of keys in the concurrent index.
        case 115: {
            long rootpage;
            boolean lockData;
            rootpage = input.readLong();
            lockData = input.readBoolean();
            done(type);

            long count = session.getConcurrentIndex(rootpage, lockData).countNumberOfKeys();
            ok();
            output.writeLong(count);
            break;
        }

        // Runs an external-index query. Results are paged through writeOidIteratorWithScore, which
        // sends the debug object first when debug is enabled.
        case 116: {
            boolean needScore;
            List<ExternallyOptimizableConditionIf> conditions;
            List<OrderByClauseIf> clauses;
            List<List<PathStep>> indexPathsValues;
            int resultsWindowSize;
            ExternalOptimizerDebugIf debug;
            boolean needParallelism;
            LIContext liCtx;
            OidWithScoreIterator results;

            needScore = input.readBoolean();
            conditions = this.<List<ExternallyOptimizableConditionIf>>readObject();
            clauses = this.<List<OrderByClauseIf>>readObject();
            indexPathsValues = this.<List<List<PathStep>>>readObject();
            resultsWindowSize = input.readInt();
            debug = this.<ExternalOptimizerDebugIf>readObject();
            needParallelism = input.readBoolean();
            liCtx = LIContext.read(input);
            SegmentBase segment = readSegment(type);
            results = session.externalIndexExecute(segment, needScore, conditions, clauses, indexPathsValues, resultsWindowSize, debug, needParallelism, liCtx);
            writeOidIteratorWithScore(results, needScore, debug);
            break;
        }

        // Closes all external indexes on the referenced segment.
        case 117: {
            SegmentBase segment;

            segment = readSegment(type);

            session.externalIndexCloseAllOnSegment(segment);
            ok();
            break;
        }

        // Adds a subpath to the external index; the request object is cast to MinetraSubPathIf
        // after readSegment has called done.
        case 118: {
            String path;
            MinetraSubPathIf requestPlugin;
            boolean checkConsistency;
            LIContext liCtx;

            path = input.readUTF();
            Object request = readObject();
            checkConsistency = input.readBoolean();
            liCtx = LIContext.read(input);
            SegmentBase segment = readSegment(type);

            requestPlugin = (MinetraSubPathIf) request;
            session.externalIndexAddSubPath(segment, path, requestPlugin, liCtx, checkConsistency);
            ok();
            break;
        }

        // Replies whether the external index of the segment is corrupt.
        case 119: {
            boolean isCorrupt;
            LIContext liCtx;

            liCtx = LIContext.read(input);
            SegmentBase segment = readSegment(type);

            isCorrupt = session.externalIndexIsCorrupt(segment, liCtx);
            ok();
            output.writeBoolean(isCorrupt);
            break;
        }

        // Replies whether the server has a registered replicator.
        case 120: {
            boolean result;

            done(type);

            result = server.hasRegisteredReplicator();
            ok();
            output.writeBoolean(result);
            break;
        }

        // The segment is read with needDone false because config and uuid objects follow; done is
        // called once all four arguments are in. Replies with the page id returned for the new
        // structures.
        case 121: {
            ExternalIndex.ExternalStructureType opType;
            SegmentBase segment;
            MinetraExternalIndexConfigurationIf config;
            UUID uuid;
            long pageid;

            opType = (ExternalIndex.ExternalStructureType) readObject();
            segment = readSegment(false, type);
            config = (MinetraExternalIndexConfigurationIf) readObject();
            uuid = (UUID) readObject();
            done(type);
            pageid = session.createExternalIndexStructures(segment, opType, config, uuid);
            ok();
            output.writeLong(pageid);
            break;
        }

        // The configuration is sent only when it is Serializable; otherwise error 2 is thrown
        // after done, so the client gets an error reply on a live connection.
        case 122: {
            LIContext liCtx;
            MinetraExternalIndexConfigurationIf config;
            liCtx = LIContext.read(input);

            done(type);
            config = session.externalIndexGetConfig(liCtx);
            if (config instanceof Serializable) {
                ok();
                writeObject(config);
            } else {
                throw new MinetraException(2, "");
            }
            break;
        }

        // Replies with the page id from getSegmentLIListId for the segment.
        case 123: {
            SegmentBase segment;
            long pageid;
            segment = readSegment(type);
            pageid = session.getSegmentLIListId(segment);
            ok();
            output.writeLong(pageid);
            break;
        }

        // Sets the allocation extent size for a segment id.
        case 124: {
            String segId;
            int size;
            segId = input.readUTF();
            size = input.readInt();
            done(type);
            session.setAllocationExtentSize(segId, size);
            ok();
            break;
        }

        // Deletes the segment's external index and replies with the deleted segment ids as a count
        // and strings.
        case 125: {
            LIContext liCtx;
            liCtx = LIContext.read(input);
            SegmentBase segment = readSegment(type);
            Collection<String> deletedSegmIds = session.externalIndexDelete(segment, liCtx);
            ok();
            output.writeInt(deletedSegmIds.size());
            for (String id : deletedSegmIds) {
                output.writeUTF(id);
            }
            break;
        }

        // Replies with all page ids of the external index structures as a count and longs.
        case 126: {
            LIContext liCtx;

            liCtx = LIContext.read(input);
            done(type);

            List<Long> pages = session.getExternalIndexStructuresAllPages(liCtx);
            ok();
            output.writeInt(pages.size());
            for (int i = 0; i < pages.size(); i++) {
                output.writeLong(pages.get(i).longValue());
            }
            break;
        }

        // Upgrades external indexes while attaching the listed segments, kept in order by a
        // LinkedHashSet that drops duplicates. Reply: a key count, then for each key its name,
        // entry count, and each segment id followed by 0, or by 1 and a second string. A null
        // result is sent as 0 keys.
        case 127: {
            String database;
            Set<String> segments;
            int count;
            Multimap<String, Pair<String, String>> updates;

            database = input.readUTF();
            segments = Sets.newLinkedHashSet();
            count = input.readInt();
            for (int i = 0; i < count; i++) {
                segments.add(input.readUTF());
            }

            done(type);

            updates = session.upgradeExternalIndexesDuringAttach(null, database, segments);
            ok();
            if (updates != null) {
                assert updates.size() > 0;
                output.writeInt(updates.keySet().size());
                for (String key : updates.keySet()) {
                    assert updates.get(key).size() > 0;
                    output.writeUTF(key);
                    output.writeInt(updates.get(key).size());
                    for (Pair<String, String> segInfo : updates.get(key)) {
                        output.writeUTF(segInfo.first);
                        if (segInfo.second == null) {
                            output.writeInt(0);
                        } else {
                            output.writeInt(1);
                            output.writeUTF(segInfo.second);
                        }
                    }
                }
            } else {
                output.writeInt(0);
            }
            break;
        }

        // Turns the server's debug mode on or off.
        case 128: {
            boolean dm;

            dm = input.readBoolean();
            done(type);
            server.setDebugMode(dm);
            ok();
            break;
        }

        // Makes the server create a checkpoint.
        case 129: {
            done(type);
            server.createCheckpoint();
            ok();
            break;
        }

        // Makes the server destroy its checkpointer.
        case 130: {
            done(type);
            server.destroyCheckpointer();
            ok();
            break;
        }

        // Suspends new read-only transactions, passing null.
        case 131: {
            done(type);
            server.suspendNewReadOnlyTransactions(null);
            ok();
            break;
        }

        // Resumes new read-only transactions at a transaction id, with an optional detach point.
        case 132: {
            long transactionId;
            String detachPoint = null;
            transactionId = input.readLong();
            if (input.readBoolean()) {
                detachPoint = input.readUTF();
            }
            done(type);
            server.resumeNewReadOnlyTransactions(null, transactionId, detachPoint);
            ok();
            break;
        }

        // The usage arrives as an enum constant name; valueOf throws IllegalArgumentException for
        // an unknown name, which comes after done and so becomes an error reply.
        case 133: {
            String usage;
            SegmentBase segment;

            usage = input.readUTF();
            segment = readSegment(type);
            segment.setUsage(MinetraSegmentIf.SegmentUsage.valueOf(usage));
            ok();
            break;
        }

        // Replies with the segment's usage as its enum name.
        case 134: {
            SegmentBase segment;
            String usage;

            segment = readSegment(type);
            usage = segment.getUsage().toString();
            ok();
            output.writeUTF(usage);
            break;
        }

        // Sets the segment state from its enum constant name, with the same valueOf rule as case
        // 133.
        case 135: {
            String state;
            SegmentBase segment;

            state = input.readUTF();
            segment = readSegment(type);
            segment.setState(MinetraSegmentIf.SegmentState.valueOf(state));
            ok();
            break;
        }

        // Replies with the segment's state as its enum name.
        case 136: {
            SegmentBase segment;
            String state;

            segment = readSegment(type);
            state = segment.getState().toString();
            ok();
            output.writeUTF(state);
            break;
        }

        // Attaches a segment; the cast requires a LocalSegment. attachInternal receives forced
        // before alreadyDetached, the reverse of their wire order. Replies with the returned node
        // name.
        case 137: {
            boolean requireDetachPoint;
            boolean alreadyDetached;
            boolean forced;
            String binding;
            LocalSegment segment;
            String node;

            requireDetachPoint = input.readBoolean();
            alreadyDetached = input.readBoolean();
            forced = input.readBoolean();
            binding = input.readBoolean() ? input.readUTF() : null;
            segment = (LocalSegment) readSegment(type);
            node = segment.attachInternal(requireDetachPoint, forced, alreadyDetached, binding);

            ok();
            output.writeUTF(node);
            break;
        }

        // Detaches a segment, passing the detach-point flag.
        case 138: {
            boolean isDetachPoint;
            SegmentBase segment;

            isDetachPoint = input.readBoolean();
            segment = readSegment(type);
            segment.detach(isDetachPoint);

            ok();
            break;
        }

        // Replies with the segment's library page id.
        case 139: {
            SegmentBase segment;
            long pageid;

            segment = readSegment(type);
            pageid = segment.getLibraryPageId();

            ok();
            output.writeLong(pageid);
            break;
        }

        // Library backup to a backup socket, handled like case 40. Each long is a packed
        // page-and-slot value that StoredObject splits into a page and slot for a DomLibrary; the
        // LinkedHashSet drops repeated values.
        case 140: {
            int id;
            int count;
            Collection<Long> pageAndSlots;
            Socket backupSocket;

            id = input.readInt();
            count = input.readInt();
            pageAndSlots = Sets.newLinkedHashSet();

            while (count-- > 0) {
                pageAndSlots.add(input.readLong());
            }

            done(type);

            backupSocket = listener.getBackupOutputChannel(id);
            try {
                WritableByteChannel channel = backupSocket.getChannel();
                if (channel == null) {
                    OutputStream stream = backupSocket.getOutputStream();
                    channel = Channels.newChannel(stream);
                }
                Collection<MinetraLibraryIf> libraries = new HashSet<MinetraLibraryIf>();
                for (Long ps : pageAndSlots) {
                    Page page = StoredObject.getPageFromPS(session, ps);
                    int slot = StoredObject.getSlotFromPS(ps);
                    DomLibrary library = new DomLibrary(page, slot);
                    libraries.add(library);
                }
                session.backupLibrary(libraries, channel);
            } finally {
                backupSocket.close();
            }
            ok();
            break;
        }

        // Replies with the segment's library path as an optional string.
        case 141: {
            SegmentBase segment;
            String libraryPath;

            segment = readSegment(type);
            libraryPath = segment.getLibraryPath();
            ok();
            if (libraryPath == null) {
                output.writeBoolean(false);
            } else {
                output.writeBoolean(true);
                output.writeUTF(libraryPath);
            }
            break;
        }

        // Sets the segment's library path, which may be null.
        case 142: {
            String libraryPath;
            SegmentBase segment;

            libraryPath = input.readBoolean() ? input.readUTF() : null;
            segment = readSegment(type);
            segment.setLibraryPath(libraryPath);

            ok();
            break;
        }

        // Replies with the segment's library id.
        case 143: {
            SegmentBase segment;
            long libraryId;

            segment = readSegment(type);
            libraryId = segment.getLibraryId();
            ok();
            output.writeLong(libraryId);
            break;
        }

        // Sets the segment's library id.
        case 144: {
            long libraryId;
            SegmentBase segment;

            libraryId = input.readLong();
            segment = readSegment(type);
            segment.setLibraryId(libraryId);

            ok();
            break;
        }

        // Five flags and a parent segment id go to checkAndSetUsageForLibraryCreation; the reply
        // is the resulting usage name.
        case 145: {
            boolean detachable;
            boolean isParentDetachable;
            boolean isParentOnDetachableSeg;
            boolean inParent;
            boolean notInAncestor;
            String parentSegId;
            SegmentBase segment;
            MinetraSegmentIf.SegmentUsage usage;

            detachable = input.readBoolean();
            isParentDetachable = input.readBoolean();
            isParentOnDetachableSeg = input.readBoolean();
            inParent = input.readBoolean();
            notInAncestor = input.readBoolean();
            parentSegId = input.readUTF();
            segment = readSegment(type);

            usage = segment.checkAndSetUsageForLibraryCreation(detachable, isParentDetachable, isParentOnDetachableSeg, inParent, notInAncestor, parentSegId);

            ok();
            output.writeUTF(usage.toString());
            break;
        }

        // Five flags and a parent id go to checkAndSetUsageForChildSegmentSetting; the reply is
        // the resulting usage name.
        case 146: {
            boolean detachable;
            boolean isOnDetachableSeg;
            boolean inSelf;
            boolean hasAncestor;
            boolean inAncestor;
            String parentId;
            SegmentBase segment;
            MinetraSegmentIf.SegmentUsage usage;

            detachable = input.readBoolean();
            isOnDetachableSeg = input.readBoolean();
            inSelf = input.readBoolean();
            hasAncestor = input.readBoolean();
            inAncestor = input.readBoolean();
            parentId = input.readUTF();
            segment = readSegment(type);

            usage = segment.checkAndSetUsageForChildSegmentSetting(detachable, isOnDetachableSeg, inSelf, hasAncestor, inAncestor, parentId);

            ok();
            output.writeUTF(usage.toString());
            break;
        }

        // Replies whether the segment is empty.
        case 147: {
            SegmentBase segment;
            boolean empty;

            segment = readSegment(type);
            empty = segment.isEmpty();
            ok();
            output.writeBoolean(empty);
            break;
        }

        // Replies with the result of isUsable on the segment.
        case 148: {
            SegmentBase segment;
            boolean corrupted;

            segment = readSegment(type);
            corrupted = segment.isUsable();
            ok();
            output.writeBoolean(corrupted);
            break;
        }

        // Sets the segment's usable flag.
        case 149: {
            boolean usable;
            SegmentBase segment;

            usable = input.readBoolean();
            segment = readSegment(type);
            segment.setUsable(usable);
            ok();
            break;
        }

        // Replies with the database's unusable library names as a count and strings.
        case 150: {
            long dbpage;
            Collection<String> libraries;
            int num;
            dbpage = input.readLong();
            done(type);
            DatabaseImpl dbref = session.getDatabaseRef(dbpage);
            libraries = session.getAllUnusableLibraries(dbref);

            num = libraries.size();
            ok();
            output.writeInt(num);
            for (Iterator<String> it = libraries.iterator(); it.hasNext();) {
                output.writeUTF(it.next());
            }
            break;
        }

        // Replies with the unusable external index infos as a count followed by one serialized
        // object each.
        case 151: {
            done(type);
            Collection<MinetraExternalIndexInfoIf> indexes;
            int num;
            indexes = session.getAllUnusableExternalIndexesInternal();

            num = indexes.size();
            ok();
            output.writeInt(num);
            for (Iterator<MinetraExternalIndexInfoIf> it = indexes.iterator(); it.hasNext();) {
                writeObject(it.next());
            }
            break;
        }

        // Replies with the ids of the segment's detachable root descendants.
        case 152: {
            SegmentBase segment;
            Collection<String> segments;
            int num;

            segment = readSegment(type);
            segments = segment.getAllDetachableRootDescendants();

            num = segments.size();
            ok();
            output.writeInt(num);
            for (Iterator<String> it = segments.iterator(); it.hasNext();) {
                output.writeUTF(it.next());
            }
            break;
        }

        // Flushes the segment's writable pages to disk.
        case 153: {
            SegmentBase segment;

            segment = readSegment(type);
            segment.flushWritablePagesOnDisk();
            ok();
            break;
        }

        // Wraps the page id in a new Page for this session before passing it on with the add flag.
        case 154: {
            String segId;
            long pageId;
            boolean add;
            segId = input.readUTF();
            pageId = input.readLong();
            add = input.readBoolean();
            done(type);
            session.setSegmentPagesMap(segId, new Page(session, pageId), add);
            ok();
            break;
        }

        // The backup counter is changed while holding the server's monitor.
        case 155: {
            boolean increase;
            increase = input.readBoolean();
            done(type);
            synchronized (server) {
                server.setBackupsInProgress(increase);
            }
            ok();
            break;
        }

        // Replies whether the segment is empty and its Lucene index deleted.
        case 156: {
            SegmentBase segment;
            boolean result;

            segment = readSegment(type);
            result = segment.isEmptyAndLuceneIndexDeleted();

            ok();
            output.writeBoolean(result);
            break;

        }

        // Removes a subpath from the external index, with optional consistency checking.
        case 157: {
            String path;
            boolean checkConsistency;
            LIContext liCtx;

            path = input.readUTF();
            checkConsistency = input.readBoolean();
            liCtx = LIContext.read(input);
            SegmentBase segment = readSegment(type);

            session.externalIndexRemoveSubPath(segment, path, liCtx, checkConsistency);
            ok();
            break;
        }

        // Casts the session to TransactionSession and passes -1L as the second argument of
        // setSkipWritableCheck.
        case 158: {
            boolean skip;
            skip = input.readBoolean();
            done(type);
            ((TransactionSession) session).setSkipWritableCheck(skip, -1L);
            ok();
            break;
        }

        // Replies with the server's node names as a count and strings.
        case 159: {
            done(type);
            Set<String> nodeSet = session.getServer().getNodeNames();
            ok();
            int count = nodeSet.size();
            output.writeInt(count);
            for (Iterator<String> iterator = nodeSet.iterator(); iterator.hasNext();) {
                String node = iterator.next();
                output.writeUTF(node);
            }
            break;
        }

        // Adds a node. An empty log path string is sent for none and turned into null.
        case 160: {
            String nodeName;
            String host;
            int port;
            String logPath;

            nodeName = input.readUTF();
            host = input.readUTF();
            port = input.readInt();
            logPath = input.readUTF();
            if (logPath.length() <= 0) {
                logPath = null;
            }
            done(type);
            session.getFederation().addNode(nodeName, host, port, logPath);

            ok();
            break;
        }

        // Removes a node by name.
        case 161: {
            String nodeName;

            nodeName = input.readUTF();
            done(type);
            session.getFederation().removeNode(nodeName);

            ok();
            break;
        }

        // Updates a node with the same empty-log-path rule as case 160.
        case 162: {
            String nodeName;
            String host;
            int port;
            String logPath;

            nodeName = input.readUTF();
            host = input.readUTF();
            port = input.readInt();
            logPath = input.readUTF();
            if (logPath.length() <= 0) {
                logPath = null;
            }
            done(type);
            session.getFederation().updateNode(nodeName, host, port, logPath);

            ok();
            break;
        }

        // Segment access info, looked up by segment reference or by file id according to the first
        // boolean. Reply: database page, segment id, four flags, binding nodes, selected node,
        // default file id, then the file id list.
        case 163: {
            boolean isSegmentRef;
            SegmentAccessInfo segAccessInfo = null;

            isSegmentRef = input.readBoolean();

            if (isSegmentRef) {
                segAccessInfo = server.getSegmentAccessInfo(readSegment(type));
            } else {
                int fileid;
                fileid = input.readInt();
                done(type);
                segAccessInfo = server.getSegmentAccessInfo(fileid);
            }
            ok();

            output.writeLong(segAccessInfo.getDatabasePage());
            output.writeUTF(segAccessInfo.getSegmentId());
            output.writeBoolean(segAccessInfo.isDetachable());
            output.writeBoolean(segAccessInfo.isReadOnly());
            output.writeBoolean(segAccessInfo.isDetachableRoot());
            output.writeBoolean(segAccessInfo.isTemporary());

            Collection<String> bindings = segAccessInfo.getBindingNodes();
            output.writeInt(bindings.size());
            for (String node : bindings) {
                output.writeUTF(node);
            }

            output.writeUTF(segAccessInfo.getSelectedNode());
            output.writeInt(segAccessInfo.getDefaultFileid());

            Collection<Integer> fileids = segAccessInfo.getFileids();
            output.writeInt(fileids.size());
            for (Integer id : fileids) {
                output.writeInt(id);
            }
            break;
        }

        // Replies with the address of a node, for SSL or not.
        case 164: {
            String nodeName;
            boolean ssl;
            String nodeAddress;
            nodeName = input.readUTF();
            ssl = input.readBoolean();
            done(type);

            nodeAddress = session.getAddressForNode(nodeName, ssl);
            ok();
            output.writeUTF(nodeAddress);
            break;
        }

        // Replies with the segment's binding node.
        case 165: {
            SegmentBase segment;
            String node;
            segment = readSegment(type);
            node = segment.getBindingNode();
            ok();
            output.writeUTF(node);
            break;
        }

        // Replies with all binding nodes of the segment as a count and strings.
        case 166: {
            SegmentBase segment;
            Collection<String> nodes;
            segment = readSegment(type);
            nodes = segment.getBindingNodes();
            ok();
            output.writeInt(nodes.size());
            for (String node : nodes) {
                output.writeUTF(node);
            }
            break;
        }

        // Issues a login ticket for a user and database. An expiration interval of 0 chooses the
        // overload without one.
        case 167: {
            String userName;
            String dbName;
            long expInterval;
            String ticket = null;

            userName = input.readUTF();
            dbName = input.readUTF();
            expInterval = input.readLong();

            done(type);

            // Asking for another user's ticket requires administrator rights.
            if (!userName.equals(session.getCurrentUserName())) {
                session.checkAdministrator();
            }

            // Skip the user check for the superuser on the fake database
            if (!userName.equals("superuser") || !dbName.equals("fakeDatabase")) {
                // The ticket's database must be this session's current database, else error 9611,
                // and the user must exist there, else error 9610.
                if (!dbName.equals(session.getCurrentDatabaseName())) {
                    throw new MinetraException(9611, dbName);
                }

                long databasePage = session.getDatabasePage();
                // The user lookup runs in a new read-only session on the same database page with
                // user id 0, so this session's transaction is untouched. It is committed on
                // success and rolled back in finally if still open.
                TransactionSession session2 = (TransactionSession) server.getDriver().createSession();
                session2.setSessionName("login ticket");
                session2.setCurrentDatabaseAndUser(databasePage, 0, null);
                session2.setReadOnlyMode(true);
                session2.begin();
                try {
                    DatabaseImpl dbRef = session2.getDatabaseInternal();
                    AbstractUser user = dbRef.createUserList().getUserByName(userName);
                    if (user == null) {
                        throw new MinetraException(9610, userName, dbName);
                    }
                    session2.commit();
                } finally {
                    if (session2.isOpen()) {
                        session2.rollback();
                    }
                }
            }

            // The server's ticket paraphrase is passed to LoginTicket in both overloads.
            String paraPhrase = server.getTicketParaphrase();
            if (expInterval != 0) {
                ticket = LoginTicket.generateTicket(userName, dbName, expInterval, paraPhrase);
            } else {
                ticket = LoginTicket.generateTicket(userName, dbName, paraPhrase);
            }

            ok();
            output.writeUTF(ticket);
            break;
        }

        // Changes the segment's binding to the named node.
        case 168: {
            String nodeName;
            SegmentBase segment;
            nodeName = input.readUTF();
            segment = readSegment(type);
            segment.changeBinding(nodeName);
            ok();
            break;
        }

        // Adds a binding to the named node.
        case 169: {
            String nodeName;
            SegmentBase segment;
            nodeName = input.readUTF();
            segment = readSegment(type);
            segment.addBinding(nodeName);
            ok();
            break;
        }

        // Removes the binding to the named node.
        case 170: {
            String nodeName;
            SegmentBase segment;
            nodeName = input.readUTF();
            segment = readSegment(type);
            segment.removeBinding(nodeName);
            ok();
            break;
        }

        // For each node server: name, host, port and log path. A null host or log path would make
        // writeUTF fail after ok.
        case 171: {
            done(type);

            List<MinetraNodeServerInfoIf> nodeInfoList = session.getDriver().getAllNodeServerInfo();
            ok();
            output.writeInt(nodeInfoList.size());
            for (MinetraNodeServerInfoIf nodeInfo : nodeInfoList) {
                output.writeUTF(nodeInfo.getNodeName());
                output.writeUTF(nodeInfo.getHost());
                output.writeInt(nodeInfo.getPort());
                output.writeUTF(nodeInfo.getLogPath());
            }
            break;
        }

        // Replies with the last checkpoint LSN and the last checkpoint system redo LSN.
        case 172: {
            done(type);

            CheckpointData ckData = server.getCheckpointData();
            ok();
            output.writeLong(ckData.getLastCheckpointLSN());
            output.writeLong(ckData.getLastCheckpointSystemRedoLSN());
            break;
        }

        // Replies with the server's globally oldest undo LSN.
        case 173: {
            done(type);

            long lsn = server.getGloballyOldestUndoLSN();
            ok();
            output.writeLong(lsn);
            break;
        }

        // Forces the log up to the given LSN.
        case 174: {
            long lsn;

            lsn = input.readLong();
            done(type);

            server.forceLog(lsn);
            ok();
            break;
        }

        // Truncates the log at the given LSN.
        case 175: {
            long truncateLSN;

            truncateLSN = input.readLong();
            done(type);

            server.truncateLog(truncateLSN);
            ok();
            break;
        }

        // Replies with the server's next LSN.
        case 176: {
            long lsn;

            done(type);
            lsn = server.getNextLSN();
            ok();
            output.writeLong(lsn);
            break;
        }

        // Switches the log file if needed, passing the LSN only when one was sent.
        case 177: {
            boolean needLSN;
            long lsn = 0;

            needLSN = input.readBoolean();
            if (needLSN) {
                lsn = input.readLong();
            }
            done(type);
            if (needLSN) {
                server.switchLogFileIfNecessary(lsn);
            } else {
                server.switchLogFileIfNecessary();
            }
            ok();
            break;
        }

        // Sets the external index state of the listed segments; the new state and each old state
        // per segment id are enum constant names.
        case 178: {
            Collection<String> segments;
            int count;
            MinetraSegmentIf.SegmentState newState;
            Map<String, MinetraSegmentIf.SegmentState> oldStates;
            int oldStatesSize;
            segments = Sets.newLinkedHashSet();
            count = input.readInt();
            for (int i = 0; i < count; i++) {
                segments.add(input.readUTF());
            }
            newState = MinetraSegmentIf.SegmentState.valueOf(input.readUTF());
            oldStates = Maps.newHashMap();
            oldStatesSize = input.readInt();
            for (int i = 0; i < oldStatesSize; i++) {
                String key = input.readUTF();
                String value = input.readUTF();
                oldStates.put(key, MinetraSegmentIf.SegmentState.valueOf(value));
            }

            done(type);
            session.setExternalIndexState(segments, newState, oldStates);

            ok();
            break;
        }

        // The boolean decides which single filter string is sent: true carries an exclude, false
        // an include, and the other stays null.
        case 179: {
            Collection<String> segments;
            int count;
            String include;
            String exclude;

            segments = Sets.newLinkedHashSet();
            count = input.readInt();
            for (int i = 0; i < count; i++) {
                segments.add(input.readUTF());
            }

            include = null;
            exclude = null;
            if (input.readBoolean()) {
                exclude = input.readUTF();
            } else {
                include = input.readUTF();
            }

            done(type);

            session.closeExternalIndexes(segments, include, exclude);
            ok();
            break;
        }

        // The cast requires a LocalSegment; calculateQueueLengthAfterBindingChange is then called
        // on it.
        case 180: {
            LocalSegment segment;

            segment = (LocalSegment) readSegment(type);
            segment.calculateQueueLengthAfterBindingChange();

            ok();
            break;
        }

        // Replies whether the segment is reserved.
        case 185: {
            SegmentBase segment = readSegment(type);
            boolean reserved = segment.isReserved();

            ok();
            output.writeBoolean(reserved);

            break;
        }

        // Lists the database's reserved segment ids as a count and strings.
        case 186: {
            long dbpage;
            dbpage = input.readLong();
            done(type);
            DatabaseImpl dbref = session.getDatabaseRef(dbpage);
            Collection<SegmentBase> segs = dbref.getReservedSegments();
            ArrayList<String> segments = new ArrayList<String>();
            for (SegmentBase seg : segs) {
                segments.add(seg.getId());
            }
            int num = segments.size();
            ok();
            output.writeInt(num);
            for (int i = 0; i < num; i++) {
                output.writeUTF(segments.get(i));
            }
            break;
        }

        // Removes reserved segments, all of them or those under libraryPath. With returnSegments
        // false the reply is status 0 only.
        case 187: {
            long dbpage;
            String libraryPath;
            boolean returnSegments;
            Collection<String> removedSegments;
            int num;

            dbpage = input.readLong();
            libraryPath = input.readBoolean() ? input.readUTF() : null;
            returnSegments = input.readBoolean();
            done(type);

            DatabaseImpl dbref = session.getDatabaseRef(dbpage);
            removedSegments = (libraryPath == null) ? dbref.removeReservedSegments() : dbref.removeReservedSegments(libraryPath);
            if (returnSegments) {
                num = removedSegments.size();
                ok();
                output.writeInt(num);
                for (String segId : removedSegments) {
                    output.writeUTF(segId);
                }
            } else {
                ok();
            }
            break;
        }

        // Database consistency check; the reply is written by processConsistencyCheckerResult.
        case 190: {
            long dbPage;
            Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> checkOptions;
            DatabaseImpl dbRef;
            MinetraConsistencyCheckerIf checker;

            dbPage = input.readLong();
            // The set arrives as one serialized object and is cast without checking its element
            // type.
            checkOptions = (Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions>) readObject();

            dbRef = session.getDatabaseRef(dbPage);

            done(type);

            checker = session.getConsistencyChecker(dbRef);

            processConsistencyCheckerResult(checker, checkOptions, null);

            break;
        }

        // The checker is cast to BasicDatabaseConsistencyChecker so its report goes to an
        // in-memory writer. Reply: the result, then the whole report.
        case 191: {
            long dbPage;
            String segmId;
            DatabaseImpl dbRef;
            boolean result;
            String message;
            BasicDatabaseConsistencyChecker checker;

            dbPage = input.readLong();
            segmId = input.readUTF();

            dbRef = session.getDatabaseRef(dbPage);

            done(type);
            checker = (BasicDatabaseConsistencyChecker) session.getConsistencyChecker(dbRef);

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(bas);
            checker.setPrintWriter(pw);
            result = checker.checkSegmentAdministrationStructuresConsistency(segmId);
            pw.flush();
            message = bas.toString();
            ok();
            output.writeBoolean(result);
            output.writeUTF(message);
            break;
        }

        // Calls corruptSegment on the checker with the corruption type and parameter sent as
        // objects.
        case 192: {
            long dbPage;
            String segmId;
            Segment.SegmentCorruptionType corrType;
            Object param;
            DatabaseImpl dbRef;
            DatabaseConsistencyChekerWithCorruption checker;

            dbPage = input.readLong();
            segmId = input.readUTF();
            corrType = this.<Segment.SegmentCorruptionType>readObject();
            param = readObject();

            dbRef = session.getDatabaseRef(dbPage);

            done(type);

            checker = session.getConsistencyChecker(dbRef);
            checker.corruptSegment(segmId, corrType, param);

            ok();

            break;
        }

        // Replies whether the segment's queue is empty, resolving the segment by id in the
        // database with false.
        case 193: {
            long dbPage;
            String segmId;
            DatabaseImpl dbRef;
            SegmentBase segm;
            boolean result;

            dbPage = input.readLong();
            segmId = input.readUTF();
            dbRef = session.getDatabaseRef(dbPage);

            done(type);

            segm = dbRef.getSegmentRef(segmId, false);
            result = segm.isSegmentQueueEmpty();

            ok();
            output.writeBoolean(result);

            break;
        }

        // Replies with the namebase's page ids as a count and longs.
        case 194: {
            long rootpage;

            rootpage = input.readLong();
            done(type);

            List<Long> pages = session.getConcurrentNamebase(rootpage).getNamebasePagesList();
            ok();
            output.writeInt(pages.size());
            for (Long page : pages) {
                output.writeLong(page);
            }
            break;
        }

        // Replies with all page ids of the concurrent index as a count and longs.
        case 195: {
            long rootpage;
            boolean lockData;
            List<Long> result;

            rootpage = input.readLong();
            lockData = input.readBoolean();
            done(type);

            result = session.getConcurrentIndex(rootpage, lockData).getAllPages();
            ok();
            output.writeInt(result.size());
            for (Long pageid : result) {
                output.writeLong(pageid);
            }

            break;
        }

        // Page owner check on a namebase. The report is sent only when the check fails, so a true
        // reply carries no string.
        case 196: {
            long rootpage;
            String ownerName;

            rootpage = input.readLong();
            ownerName = input.readUTF();
            done(type);

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            ReportPrinter pw = new ReportPrinter(new PrintWriter(bas));
            boolean result = session.getConcurrentNamebase(rootpage).checkNamebaseOwnerPagesOwner(pw, ownerName);
            pw.flush();
            String message = bas.toString();
            ok();
            output.writeBoolean(result);
            if (!result) {
                output.writeUTF(message);
            }
            break;
        }

        // Same owner check for a concurrent index, always opened with lockData true.
        case 197: {
            long rootpage;
            String ownerName;

            rootpage = input.readLong();
            ownerName = input.readUTF();
            done(type);

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            ReportPrinter pw = new ReportPrinter(new PrintWriter(bas));
            boolean result = session.getConcurrentIndex(rootpage, true).checkPagesOwner(pw, ownerName);
            pw.flush();
            String message = bas.toString();
            ok();
            output.writeBoolean(result);
            if (!result) {
                output.writeUTF(message);
            }
            break;
        }

        // Index consistency check. The report follows only on failure, and the list from the
        // result's second field is sent as an object only when checkIndexNodeidValues is false.
        case 199: {
            long rootpage;
            int indexOptions;
            Set<Integer> set;
            int size;
            String indexName;
            boolean checkIndexNodeidValues;
            Pair<Boolean, List<Long>> ret;

            rootpage = input.readLong();
            indexOptions = input.readInt();
            set = new HashSet<Integer>();
            size = input.readInt();
            for (int i = 0; i < size; i++) {
                set.add(Integer.valueOf(input.readInt()));
            }
            indexName = input.readUTF();
            checkIndexNodeidValues = input.readBoolean();
            done(type);

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            ReportPrinter pw = new ReportPrinter(new PrintWriter(bas));
            ret = session.getConcurrentIndex(rootpage, true).checkIndexConsistency(set, pw, indexName, indexOptions, checkIndexNodeidValues);
            boolean result = ret.first.booleanValue();
            pw.flush();
            String message = bas.toString();
            ok();
            output.writeBoolean(result);
            if (!result) {
                output.writeUTF(message);
            }
            if (!checkIndexNodeidValues) {
                writeObject(ret.second);
            }
            break;
        }

        // Calls corruptLeafPageNextLink on the concurrent index with the flag.
        case 200: {
            long rootpage;
            boolean checkNextLink;

            rootpage = input.readLong();
            checkNextLink = input.readBoolean();

            done(type);

            session.getConcurrentIndex(rootpage, true).corruptLeafPageNextLink(checkNextLink);
            ok();
            break;
        }
        // Consistency check of one library child. The packed page-and-slot value is split into a
        // DomLibrary, and the reply has the shape of case 190.
        case 201: {
            long ps;
            long dbPage;
            Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> checkOptions;
            Page page;
            int slot;
            DomLibrary library;
            DatabaseImpl dbRef;
            MinetraConsistencyCheckerIf checker;

            ps = input.readLong();
            dbPage = input.readLong();
            checkOptions = (Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions>) readObject();

            page = StoredObject.getPageFromPS(session, ps);
            slot = StoredObject.getSlotFromPS(ps);
            library = new DomLibrary(page, slot);

            dbRef = session.getDatabaseRef(dbPage);

            done(type);

            checker = session.getConsistencyChecker(dbRef);

            processConsistencyCheckerResult(checker, checkOptions, library);

            break;
        }

        // The pages list sent in is passed to markFreePagesList and then sent back in the reply.
        case 202: {
            String segmId;
            long dbPage;
            BasicPagesList dbPagesList;
            DatabaseImpl dbRef;
            segmId = input.readUTF();
            dbPage = input.readLong();
            dbPagesList = (BasicPagesList) readObject();

            done(type);

            dbRef = session.getDatabaseRef(dbPage);
            session.getSegmentRef(dbRef, segmId, false).markFreePagesList(dbPagesList);
            ok();
            writeObject(dbPagesList);
            break;
        }

        // As case 202, with markAdministrationPagesList.
        case 203: {
            String segmId;
            long dbPage;
            BasicPagesList dbPagesList;
            DatabaseImpl dbRef;
            segmId = input.readUTF();
            dbPage = input.readLong();
            dbPagesList = (BasicPagesList) readObject();

            done(type);

            dbRef = session.getDatabaseRef(dbPage);
            session.getSegmentRef(dbRef, segmId, false).markAdministrationPagesList(dbPagesList);
            ok();
            writeObject(dbPagesList);
            break;
        }

        // Checks the segment's pages against the list; the reply is status 0 only.
        case 204: {
            String segmId;
            long dbPage;
            BasicPagesList dbPagesList;
            DatabaseImpl dbRef;
            segmId = input.readUTF();
            dbPage = input.readLong();
            dbPagesList = (BasicPagesList) readObject();

            done(type);

            dbRef = session.getDatabaseRef(dbPage);
            session.getSegmentRef(dbRef, segmId, false).checkPagesByList(dbPagesList);
            ok();
            break;
        }

        // Replies whether a page id is in the segment's free pages list.
        case 205: {
            String segmId;
            long dbPage;
            long pageid;
            DatabaseImpl dbRef;
            boolean result;
            segmId = input.readUTF();
            dbPage = input.readLong();
            pageid = input.readLong();

            done(type);

            dbRef = session.getDatabaseRef(dbPage);
            result = session.getSegmentRef(dbRef, segmId, false).isPageInFreePagesList(pageid);
            ok();
            output.writeBoolean(result);
            break;
        }

        // External index consistency check; unlike cases 196 to 199, the report string is always
        // sent.
        case 206: {
            int indexOptions;
            Set<Integer> acceptedNodeTypes;
            int size;
            boolean basicCheck;
            LIContext liCtx;

            indexOptions = input.readInt();

            acceptedNodeTypes = new HashSet<Integer>();
            size = input.readInt();
            for (int i = 0; i < size; i++) {
                acceptedNodeTypes.add(Integer.valueOf(input.readInt()));
            }
            basicCheck = input.readBoolean();
            liCtx = LIContext.read(input);
            SegmentBase segment = readSegment(type);

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            ReportPrinter pw = new ReportPrinter(new PrintWriter(bas));
            boolean result = session.externalIndexCheckConsistency(segment, acceptedNodeTypes, pw, indexOptions, basicCheck, liCtx);
            pw.flush();
            ok();
            output.writeBoolean(result);
            output.writeUTF(bas.toString());
            break;
        }

        // Runs a repair or a statistics action. params is keyed by deserialized enum values with
        // string values. The report is sent as one string.
        case 207: {
            LIContext liCtx;
            Object option;
            long blackLists;
            int size;
            Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params;
            boolean repair;

            liCtx = LIContext.read(input);
            option = readObject();
            blackLists = input.readLong();

            size = input.readInt();
            params = Maps.newHashMap();
            for (int i = 0; i < size; i++) {
                MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams key = (MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams) readObject();
                String value = input.readUTF();
                params.put(key, value);
            }
            repair = input.readBoolean();
            done(type);

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            ReportPrinter pw = new ReportPrinter(new PrintWriter(bas));
            if (repair) {
                session.doRepairIndexAction(option, blackLists, params, pw, liCtx);
            } else {
                session.doStatisticsIndexAction(option, blackLists, params, pw, liCtx);
            }
            pw.flush();
            ok();
            output.writeUTF(bas.toString());
            break;
        }

        // Replies with the database page for a database name.
        case 208: {
            long pageid;
            String dbName;

            dbName = input.readUTF();
            done(type);

            pageid = session.getDatabasePageByDbName(dbName);

            ok();
            output.writeLong(pageid);
            break;
        }

        // Has the server set the session at an address as admin of a database, passing this
        // session.
        case 209: {
            String dbName;
            SocketAddress address;
            dbName = input.readUTF();
            address = (SocketAddress) readObject();
            done(type);
            server.setSessionByAddressAsAdmin(dbName, address, session);

            ok();
            break;
        }

        // Replies with the library paths of a database on a node.
        case 210: {
            long dbpage;
            String nodeName;
            dbpage = input.readLong();
            nodeName = input.readUTF();
            done(type);

            DatabaseImpl dbref = session.getDatabaseRef(dbpage);
            Collection<String> libPaths = session.getAllLibraries(dbref, nodeName);

            ok();
            output.writeInt(libPaths.size());
            for (String libPath : libPaths) {
                output.writeUTF(libPath);
            }
            break;
        }

        // Allocates an error channel id and stores it in the session; run's cleanup closes it when
        // the connection ends.
        case 211: {
            int id;
            done(type);

            id = server.getErrorChannelId();
            session.setErrorChannelId(id);
            ok();
            output.writeInt(id);
            break;
        }

        // Blocks this request until the session's segment cleaner queue is empty.
        case 212: {
            done(type);
            session.waitForSegmentCleanerEmptyQueue();
            ok();
            break;
        }

        // Replies with index name and segment id pairs as a count and string pairs.
        case 213: {
            done(type);
            List<Pair<String, String>> pairs = session.getAllIndexNamesAndSegmIds();
            ok();
            output.writeInt(pairs.size());
            for (Pair<String, String> pair : pairs) {
                output.writeUTF(pair.first);
                output.writeUTF(pair.second);
            }
            break;
        }

        // Sets the segment object reference page id in the superblock.
        case 214: {
            long pageid;

            pageid = input.readLong();
            done(type);

            session.setSegmnetObjectRefPageIdInSuperblock(pageid);
            ok();
            break;
        }

        // The same page id both selects the segment and becomes its detachable library page id.
        case 215: {
            long pageid;

            pageid = input.readLong();
            done(type);

            session.getSegmentRef(pageid).setDetachableLibraryPageId(pageid);
            ok();
            break;
        }

        // Adds the index at indexToAddRootPage to the concurrent index at rootpage.
        case 216: {
            long rootpage;
            long indexToAddRootPage;
            boolean lockData;

            rootpage = input.readLong();
            indexToAddRootPage = input.readLong();
            lockData = input.readBoolean();
            done(type);

            session.getConcurrentIndex(rootpage, lockData).addIndex(indexToAddRootPage);

            ok();
            break;
        }

        // Replies with the server's current namebase cache generation, the value case 2 also
        // sends.
        case 217: {
            done(type);
            int namebaseCacheGeneration = server.getNamebaseCacheGeneration();
            ok();
            output.writeInt(namebaseCacheGeneration);
            break;
        }

        // Replies with the server's encrypted superuser password.
        case 218: {
            String encriptedSuperuserPassword;
            done(type);
            encriptedSuperuserPassword = server.getEncryptedSuperUserPassword();
            ok();
            output.writeUTF(encriptedSuperuserPassword);
            break;
        }

        // Replies with the server's ticket paraphrase, the value case 167 passes to LoginTicket.
        case 219: {
            String encriptedSuperuserPassword;
            done(type);
            encriptedSuperuserPassword = server.getTicketParaphrase();
            ok();
            output.writeUTF(encriptedSuperuserPassword);
            break;
        }

        // Closes the error channel with the given id.
        case 220: {
            int id;
            id = input.readInt();
            done(type);
            server.closeErrorChannel(id);
            ok();

            break;
        }

        // Replies whether the server runs in repair mode.
        case 221: {
            boolean isRepairMode;
            done(type);
            isRepairMode = server.isRepairMode();
            ok();
            output.writeBoolean(isRepairMode);
            break;
        }

        // Replies with the namebase's mapping ids as a count and ints.
        case 223: {
            long rootpage;

            rootpage = input.readLong();
            done(type);

            List<Integer> mappingIds = session.getConcurrentNamebase(rootpage).getMappingIds();
            ok();
            output.writeInt(mappingIds.size());
            for (Integer mappingId : mappingIds) {
                output.writeInt(mappingId);
            }
            break;
        }

        // Passes lcPageSlot and change to updateToBackLog on the index in construction at
        // iicPageSlot.
        case 224: {
            long iicPageSlot;
            long lcPageSlot;
            int change;

            iicPageSlot = input.readLong();
            lcPageSlot = input.readLong();
            change = input.readInt();

            done(type);
            session.getIndexInConstruction(iicPageSlot).updateToBackLog(lcPageSlot, change);

            ok();
            break;
        }

        // Calls updateFromBackLog on the index in construction.
        case 225: {
            long iicPageSlot;

            iicPageSlot = input.readLong();
            done(type);

            session.getIndexInConstruction(iicPageSlot).updateFromBackLog();

            ok();
            break;
        }

        // Replies with the batch from getNextBatch, its array length written first.
        case 226: {
            long iicPageSlot;
            int n;
            long[] result;

            iicPageSlot = input.readLong();
            n = input.readInt();
            done(type);

            result = session.getIndexInConstruction(iicPageSlot).getNextBatch(n);

            ok();
            output.writeInt(result.length);
            for (long val : result) {
                output.writeLong(val);
            }

            break;
        }

        // Releases the index in construction.
        case 227: {
            long iicPageSlot;

            iicPageSlot = input.readLong();
            done(type);

            session.getIndexInConstruction(iicPageSlot).release();

            ok();
            break;
        }

        // Storage layout creation. The segment is read with needDone false because a name, an
        // optional temp path, an optional path list and a count follow. The result list is sent as
        // one serialized object.
        case 228: {
            SegmentBase segment;
            String liName;
            boolean tempNotNull;
            String tempFilesPath;
            List<String> paths;
            boolean idsNotNull;
            int useFinalIndexesNum;
            List<Pair<String, String>> result;

            segment = readSegment(false, type);
            liName = input.readUTF();
            tempNotNull = input.readBoolean();
            tempFilesPath = null;
            if (tempNotNull) {
                tempFilesPath = input.readUTF();
            }
            paths = null;
            idsNotNull = input.readBoolean();
            if (idsNotNull) {
                paths = Lists.newArrayList();
                int size = input.readInt();
                for (int i = 0; i < size; i++) {
                    String id = input.readUTF();
                    paths.add(id);
                }
            }
            useFinalIndexesNum = input.readInt();

            done(type);

            result = session.externalIndexCreateStorageLayout(segment, liName, tempFilesPath, paths, useFinalIndexesNum);
            ok();

            writeObject(result);
            break;
        }

        // The segment is resolved by id in the session's current database.
        case 230: {
            String segmId;
            boolean newSession;
            SegmentBase segmRef;
            segmId = input.readUTF();
            newSession = input.readBoolean();

            done(type);
            segmRef = session.getSegmentRef(session.getDatabase(), segmId, false);
            segmRef.upgradeSegmentRefIfNecessary(newSession);
            ok();
            break;
        }

        // compressMap is read after readSegment has called done; replies whether that mapping is
        // mergeable.
        case 231: {
            SegmentBase segment;
            long compressMap;
            boolean mergeable;

            segment = readSegment(type);
            compressMap = input.readLong();
            mergeable = session.externalIndexIsCompressionMappingMergeable(segment, compressMap);

            ok();
            output.writeBoolean(mergeable);
            break;
        }

        // Starts or stops a task type on the external index, synchronously or not, and replies
        // with the returned op code name.
        case 232: {
            boolean isStart;
            boolean synchronous;
            MinetraMultiPathIndexIf.TaskType taskType;
            LIContext liCtx;
            SegmentBase segment;
            MinetraMultiPathIndexIf.TaskOpCode code;

            isStart = input.readBoolean();
            synchronous = input.readBoolean();
            taskType = MinetraMultiPathIndexIf.TaskType.valueOf(input.readUTF());
            liCtx = LIContext.read(input);
            segment = readSegment(type);

            code = session.externalIndexControlTask(taskType, segment, liCtx, isStart, synchronous);

            ok();
            output.writeUTF(code.toString());
            break;
        }

        // Replies with the task stats as a count followed by one serialized object each.
        case 233: {
            MinetraMultiPathIndexIf.TaskType taskType;
            LIContext liCtx;
            SegmentBase segment;
            Collection<MinetraMultiPathIndexTaskStatsIf> statsList;

            taskType = MinetraMultiPathIndexIf.TaskType.valueOf(input.readUTF());
            liCtx = LIContext.read(input);
            segment = readSegment(type);
            statsList = session.externalIndexGetTaskStats(segment, liCtx, taskType);

            ok();
            output.writeInt(statsList.size());
            for (MinetraMultiPathIndexTaskStatsIf stats : statsList) {
                writeObject(stats);
            }
            break;
        }

        // A mapType equal to SEGMENTS checks the segment-ids map; any other value checks the
        // descendant map.
        case 240: {
            byte mapType;
            String key;
            boolean result;
            mapType = input.readByte();
            key = input.readUTF();

            done(type);

            result = (mapType == SegmentListCacheTypeCode.SEGMENTS.value) ? session.keyExistsInSegmentIdsMap(key)
                    : session.keyExistsInDescendantSegmentIdsMap(key);
            ok();
            output.writeBoolean(result);
            break;
        }

        // Same map choice as case 240, replying with the ids stored under the key.
        case 241: {
            byte mapType;
            String key;
            Collection<String> segs;
            mapType = input.readByte();
            key = input.readUTF();

            done(type);

            segs = (mapType == SegmentListCacheTypeCode.SEGMENTS.value) ? session.getSegmentIds(key) : session.getDescendantSegmentIds(key);

            ok();
            output.writeInt(segs.size());
            for (String seg : segs) {
                output.writeUTF(seg);
            }
            break;
        }

        // Segment list cache update picked by op. Single-value operations expect exactly one id
        // and the remove-all ones none, as the assertions require. An unknown op gives error 100
        // after done.
        case 242: {
            byte op;
            String key;
            int cnt;
            Collection<String> segs;
            op = input.readByte();
            key = input.readUTF();
            cnt = input.readInt();
            segs = Sets.newLinkedHashSet();
            for (int i = 0; i < cnt; i++) {
                segs.add(input.readUTF());
            }

            done(type);

            if (op == SegmentListCacheUpdateCode.ADD_TO_SEGMENTS.value) {
                assert segs.size() == 1;
                session.addToSegmentIds(key, segs.iterator().next());
            } else if (op == SegmentListCacheUpdateCode.ADD_TO_DESCENDANT_SEGMENTS.value) {
                assert segs.size() == 1;
                session.addToDescendantSegmentIds(key, segs.iterator().next());
            } else if (op == SegmentListCacheUpdateCode.ADD_ALL_TO_SEGMENTS.value) {
                session.addAllToSegmentIds(key, segs);
            } else if (op == SegmentListCacheUpdateCode.ADD_ALL_TO_DESCENDANT_SEGMENTS.value) {
                session.addAllToDescendantSegmentIds(key, segs);
            } else if (op == SegmentListCacheUpdateCode.REMOVE_ALL_FROM_SEGMENTS.value) {
                assert segs.size() == 0;
                session.removeAllFromSegmentIds(key);
            } else if (op == SegmentListCacheUpdateCode.REMOVE_ALL_FROM_DESCENDANT_SEGMENTS.value) {
                assert segs.size() == 0;
                session.removeAllFromDescendantSegmentIds(key);
            } else if (op == SegmentListCacheUpdateCode.REMOVE_FROM_SEGMENTS.value) {
                assert segs.size() == 1;
                session.removeFromSegmentIds(key, segs.iterator().next());
            } else if (op == SegmentListCacheUpdateCode.REMOVE_FROM_DESCENDANT_SEGMENTS.value) {
                assert segs.size() == 1;
                session.removeFromDescendantSegmentIds(key, segs.iterator().next());
            } else if (op == SegmentListCacheUpdateCode.REPLACE_IN_DESCENDANT_SEGMENTS.value) {
                session.replaceValuesInDescendantSegmentIds(key, segs);
            } else {
                throw new MinetraException(100, "Unexpected request type for segment list cache update " + op);
            }
            ok();
            break;
        }

        // Finds the key under which a value is stored in the segment-ids map and replies with it
        // as an optional string.
        case 243: {
            String value;
            String result;
            value = input.readUTF();
            done(type);

            result = session.findKeyInSegmentIdsMap(value);
            ok();
            if (result == null) {
                output.writeBoolean(false);
            } else {
                output.writeBoolean(true);
                output.writeUTF(result);
            }
            break;
        }

        // Registers a segment id as modified with a state given by its enum name.
        case 244: {
            String segmentId;
            MinetraSegmentIf.SegmentState segmentState;
            segmentId = input.readUTF();
            segmentState = MinetraSegmentIf.SegmentState.valueOf(input.readUTF());

            done(type);

            session.registerModifiedSegment(segmentId, segmentState);

            ok();
            break;
        }

        // The database is resolved before the list is read, so an unknown page fails before done
        // and the connection is closed.
        case 245: {
            long dbPage;
            DatabaseImpl database;
            int size;
            List<Pair<String, String>> changeList;
            dbPage = input.readLong();
            database = session.getDatabaseRef(dbPage);
            size = input.readInt();
            changeList = Lists.newArrayListWithCapacity(size);
            for (int i = 0; i < size; i++) {
                String first = input.readUTF();
                String second = input.readUTF();
                changeList.add(new Pair<String, String>(first, second));
            }

            done(type);

            session.libraryChangeSegmentsLibraryPath(database, changeList);

            ok();
            break;
        }

        // Sets library ids for segments from id and long pairs, resolving the database before the
        // list as case 245 does.
        case 246: {
            long dbPage;
            DatabaseImpl database;
            int size;
            List<Pair<String, Long>> changeList;
            dbPage = input.readLong();
            database = session.getDatabaseRef(dbPage);
            size = input.readInt();
            changeList = Lists.newArrayListWithCapacity(size);
            for (int i = 0; i < size; i++) {
                String first = input.readUTF();
                Long second = input.readLong();
                changeList.add(new Pair<String, Long>(first, second));
            }

            done(type);

            session.librarySetSegmentsLibraryId(database, changeList);

            ok();
            break;
        }

        // Detaches segments from id and flag pairs, resolving the database before the list as case
        // 245 does.
        case 247: {
            long dbPage;
            DatabaseImpl database;
            int size;
            List<Pair<String, Boolean>> list;
            dbPage = input.readLong();
            database = session.getDatabaseRef(dbPage);
            size = input.readInt();
            list = Lists.newArrayListWithCapacity(size);
            for (int i = 0; i < size; i++) {
                String first = input.readUTF();
                Boolean second = input.readBoolean();
                list.add(new Pair<String, Boolean>(first, second));
            }

            done(type);

            session.detachSegments(database, list);

            ok();
            break;
        }

        // Runs a library index action on a DomLibrary built from a packed page-and-slot value,
        // recursively or not, and sends the report as one string.
        case 248: {
            long ps;
            boolean recursive;
            Page page;
            int slot;
            DomLibrary library;
            int size;
            List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> options;
            ps = input.readLong();
            recursive = input.readBoolean();

            page = StoredObject.getPageFromPS(session, ps);
            slot = StoredObject.getSlotFromPS(ps);
            library = new DomLibrary(page, slot);

            size = input.readInt();
            options = Lists.newArrayList();
            for (int i = 0; i < size; i++) {
                MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions option = (MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions) readObject();
                options.add(option);
            }

            done(type);

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            ReportPrinter pw = new ReportPrinter(new PrintWriter(bas));
            session.doLibraryIndexAction(library, recursive, options, pw);
            pw.flush();
            ok();
            output.writeUTF(bas.toString());
            break;
        }

        // The schedule is read as a serialized object and cast to String.
        case 249: {
            String schedule;
            LIContext liCtx;
            SegmentBase segment;
            schedule = (String) readObject();
            liCtx = LIContext.read(input);
            segment = readSegment(type);

            session.externalIndexSetFinalMergeSchedule(segment, schedule, liCtx);

            ok();
            break;
        }

        // Locks or unlocks final merges on commit, by the flag.
        case 250: {
            boolean lock;
            lock = input.readBoolean();

            done(type);

            if (lock) {
                session.lockFinalMergesOnCommit();
            } else {
                session.unlockFinalMergesOnCommit();
            }

            ok();
            break;
        }

        // Sets the final merge logging option, sent as a serialized enum value.
        case 251: {
            LIContext liCtx;
            MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value;
            SegmentBase segment;

            liCtx = LIContext.read(input);
            value = (MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions) readObject();
            segment = readSegment(type);

            session.externalIndexSetFinalMergeNoLogging(segment, liCtx, value);

            ok();
            break;
        }

        // An unknown code fails before done: the client gets an error reply, and then the
        // connection is closed, since that code's arguments cannot be skipped.
        default:
            throw new MinetraException(100, "Unexpected request type " + type);
        }

    }

    /**
     * Refuses fourteen request codes with error 9120 while the server is in repair mode.
     * handleRequest calls it before reading arguments, and done calls it again with the same code.
     */
    private void checkRepairModeFunctionalityEnabled(int type) {
        if (server.isRepairMode()) {
            if (
                (type == 98) || (type == 99) || (type == 100) || (type == 101)
                    || (type == 102) || (type == 116) || (type == 118) || (type == 119)
                    || (type == 121) || (type == 125) || (type == 127) || (type == 151)
                    || (type == 178) || (type == 179)) {
                throw new MinetraException(9120, "Functionality cannot be executed remotely when the xDB server runs in repair mode");
            }
        }
    }

    /**
     * Ids are positions in indexQueryResultsIterators, as assigned by writeOidIteratorWithScore.
     */
    private Pair<OidWithScoreIterator, Boolean> getIndexQueryResultIterator(int id) {
        return indexQueryResultsIterators.get(id);
    }

    /**
     * Runs a database check, or a library-child check when child is not null, giving each
     * requested option its own in-memory writer. Reply: status 0, the serialized result, then five
     * report strings in fixed order, empty for options not requested. Example: with only
     * CHECK_PAGES_OWNER requested, the third string holds its report and the other four are empty.
     */
    private void processConsistencyCheckerResult(MinetraConsistencyCheckerIf checker, Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> checkOptions, DomBasicLibraryChild child)
            throws IOException {
        ByteArrayOutputStream bas;
        PrintWriter pw;
        HashMap<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions, PrintWriter> printWriters = new HashMap<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions, PrintWriter>();
        HashMap<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions, ByteArrayOutputStream> byteArrayOutputs = new HashMap<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions, ByteArrayOutputStream>();
        // Every report is written below, an option not asked for as an empty one.
        for (MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option : MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.values()) {
            byteArrayOutputs.put(option, new ByteArrayOutputStream());
        }

        for (MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option : checkOptions) {
            bas = new ByteArrayOutputStream();
            byteArrayOutputs.put(option, bas);
            pw = new PrintWriter(bas);
            printWriters.put(option, pw);
            // Each writer is registered for exactly one option, so the reports of different
            // options do not mix.
            checker.setPrintWriter(EnumSet.of(option), pw);
        }
        MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult result;
        if (child == null) {
            result = checker.checkDatabaseConsistency(checkOptions);
        } else {
            result = checker.checkLibraryChildConsistency(child, checkOptions);
        }
        // PrintWriters buffer, so each is flushed before the byte arrays are read into strings.
        for (PrintWriter w : printWriters.values()) {
            w.flush();
        }
        ok();

        writeObject(result);
        output.writeUTF(byteArrayOutputs.get(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES).toString());
        output.writeUTF(byteArrayOutputs.get(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY).toString());
        output.writeUTF(byteArrayOutputs.get(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_PAGES_OWNER).toString());
        output.writeUTF(byteArrayOutputs.get(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY).toString());
        output.writeUTF(byteArrayOutputs.get(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_DOM_NODES_CONSISTENCY).toString());
    }

    /**
     * Unlike case 41, the lengths here are full ints. The layout matches what case 109 writes.
     */
    private Xid readXid() throws IOException {
        int gtridLen = input.readInt();
        byte[] gtrid = new byte[gtridLen];
        input.readFully(gtrid);
        int bqualLen = input.readInt();
        byte[] bqual = new byte[bqualLen];
        input.readFully(bqual);
        int formatId = input.readInt();
        XidImpl xid = new XidImpl(gtrid, bqual, formatId);
        return xid;
    }

    /**
     * Sends the first batch of up to 8 scored results. If more remain, the iterator is stored and
     * its list position sent as id; otherwise id is -1. Reply: status 0, the debug object if
     * enabled, the values block, then id and size estimate only when a value was sent. Example: 20
     * hits send 8 values, an id and the estimate, and case 104 then returns 8, then 4.
     */
    private void writeOidIteratorWithScore(OidWithScoreIterator oidIter, boolean needScore, ExternalOptimizerDebugIf debug) throws IOException {
        int n = 0;
        long values[] = null;
        double scores[] = null;
        int countEstimation = 0;
        List<List<Collection<String>>> indexPathsValues = null;
        List<Object> sortedFieldsValues = null;

        int id = -1;
        if (oidIter != null && oidIter.hasNextValue()) {
            values = new long[INDEX_RESULTS_PER_REQUEST];
            if (needScore) {
                scores = new double[INDEX_RESULTS_PER_REQUEST];
            }
            indexPathsValues = Lists.newArrayListWithExpectedSize(INDEX_RESULTS_PER_REQUEST);
            sortedFieldsValues = Lists.newArrayListWithExpectedSize(INDEX_RESULTS_PER_REQUEST);
            for (;;) {
                values[n] = oidIter.nextValue();
                if (needScore) {
                    scores[n] = oidIter.getScore();
                }
                indexPathsValues.add(oidIter.getIndexPathsValues());
                if (oidIter instanceof ExternalOidIterator) {
                    sortedFieldsValues.add(((ExternalOidIterator) oidIter).getSortedFieldsValues());
                } else {
                    sortedFieldsValues.add(null);
                }

                n++;
                // Stops at a full batch or when the iterator runs out, whichever comes first.
                if (n >= values.length || !oidIter.hasNextValue()) {
                    break;
                }
            }

            // Only iterators with results left are kept, so a query that fits in one batch takes
            // no slot.
            if (oidIter.hasNextValue()) {
                id = indexQueryResultsIterators.size();
                indexQueryResultsIterators.add(Pair.of(oidIter, Boolean.valueOf(needScore)));
            }
            countEstimation = oidIter.getQueryResultSizeEstimation();
        }

        ok();
        if (debug != null && debug.isEnabled()) {
            writeObject(debug);
        }
        writeQueryValuesObject(n, values, scores, indexPathsValues, sortedFieldsValues);
        if (n > 0) {
            output.writeInt(id);
            output.writeInt(countEstimation);
        }
    }

    /**
     * Per result: the object id, a double score when scores is not null, the index paths, then the
     * sorted field values. Paths are -1 for none, or a count and each path as -1 or a count plus
     * strings. When n is 0 only the count is written and the null arrays are never touched.
     */
    private void writeQueryValuesObject(int n, long values[], double scores[], List<List<Collection<String>>> indexPathsValues, List<Object> sortedFieldsValues)
            throws IOException {
        output.writeInt(n);
        for (int i = 0; i < n; i++) {
            output.writeLong(values[i]);
            if (scores != null) {
                output.writeDouble(scores[i]);
            }
            List<Collection<String>> paths = indexPathsValues.get(i);
            if (paths != null) {
                int size = paths.size();
                output.writeInt(size);

                for (int j = 0; j < size; j++) {
                    Collection<String> path = paths.get(j);
                    if (path != null) {
                        int size2 = path.size();
                        output.writeInt(size2);

                        Iterator<String> pathIterator = path.iterator();
                        for (int k = 0; k < size2; k++) {
                            output.writeUTF(pathIterator.next());
                        }
                    } else {
                        output.writeInt(-1);
                    }
                }
            } else {
                output.writeInt(-1);
            }
            Object sortedValues = sortedFieldsValues.get(i);
            // Sorted values are -1 for none, otherwise a count and tagged values: -1 null, 0
            // String, 0x100 Integer, 0x200 Long, 0x300 Float, 0x400 Double.
            if (sortedValues == null) {
                output.writeInt(-1);
            } else if (sortedValues instanceof List) {
                List<Object> listRef = (List<Object>) sortedValues;
                int size = listRef.size();
                output.writeInt(size);
                for (int j = 0; j < size; j++) {
                    Object obj = listRef.get(j);
                    if (obj == null) {
                        output.writeInt(-1);
                    } else if (obj instanceof String) {
                        output.writeInt(0);
                        output.writeUTF((String) obj);
                    } else if (obj instanceof Integer) {
                        output.writeInt(0x100);
                        output.writeInt(((Integer) obj).intValue());
                    } else if (obj instanceof Long) {
                        output.writeInt(0x200);
                        output.writeLong(((Long) obj).longValue());
                    } else if (obj instanceof Float) {
                        output.writeInt(0x300);
                        output.writeFloat(((Float) obj).floatValue());
                    } else if (obj instanceof Double) {
                        output.writeInt(0x400);
                        output.writeDouble(((Double) obj).doubleValue());
                    }
                }
            } else {
                // a single value is sent as a one-element list
                output.writeInt(1);
                Object obj = sortedValues;
                if (obj instanceof String) {
                    output.writeInt(0);
                    output.writeUTF((String) obj);
                } else if (obj instanceof Integer) {
                    output.writeInt(0x100);
                    output.writeInt(((Integer) obj).intValue());
                } else if (obj instanceof Long) {
                    output.writeInt(0x200);
                    output.writeLong(((Long) obj).longValue());
                } else if (obj instanceof Float) {
                    output.writeInt(0x300);
                    output.writeFloat(((Float) obj).floatValue());
                } else if (obj instanceof Double) {
                    output.writeInt(0x400);
                    output.writeDouble(((Double) obj).doubleValue());
                }

            }
        }
    }

    /*
     * Clean up all iterators
     */
    private void transactionCleanup() {

        // Called after commit and rollback. Every iterator id handed out earlier becomes invalid,
        // and trimToSize releases the lists' backing arrays.
        concurrentIndexIterator.clear();
        concurrentIndexIterator.trimToSize();

        indexQueryResultsIterators.clear();
        indexQueryResultsIterators.trimToSize();

        externalIndexKeysIterators.clear();
        externalIndexKeysIterators.trimToSize();
    }

    /**
     * Same batching as writeOidIteratorWithScore, for length iterators. Up to 8 values with
     * optional text lengths are sent, the iterator goes into concurrentIndexIterator when more
     * remain, and the id follows only when n > 0. Example: 5 results give n 5 and id -1.
     */
    private void writeOidIterator(OidWithLengthIterator iterator, boolean needTextlength) throws IOException {
        int n = 0;
        long values[] = null;
        int textlength[] = null;
        int id = -1;
        if (iterator != null && iterator.hasNextValue()) {
            values = new long[INDEX_RESULTS_PER_REQUEST];
            textlength = needTextlength ? new int[INDEX_RESULTS_PER_REQUEST] : null;
            for (;;) {
                values[n] = iterator.nextValue();
                if (needTextlength) {
                    textlength[n] = iterator.getTextLength();
                }

                n++;
                if (n >= values.length || !iterator.hasNextValue()) {
                    break;
                }
            }
            if (iterator.hasNextValue()) {
                id = concurrentIndexIterator.size();
                concurrentIndexIterator.add(iterator);
            }
        }

        ok();
        output.writeInt(n);
        for (int i = 0; i < n; i++) {
            output.writeLong(values[i]);
            if (needTextlength) {
                output.writeInt(textlength[i]);
            }
        }
        if (n > 0) {
            output.writeInt(id);
        }
    }

    /*
     * how we will communicate between server and client for JAAS authentication
     */
    private class JaasCallbackHandler implements CallbackHandler {

        /**
         * Copies every non-static, non-final field, walking from dst's class up through its
         * superclasses, so the caller's callback objects receive the client's answers in place.
         * Field.get throws IllegalArgumentException if src is not an instance of a declaring
         * class.
         */
        private void copyObject(Object src, Object dst) throws IllegalAccessException {
            // copy the fields of src to dst
            for (Class<?> clazz = dst.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                Field[] fields = clazz.getDeclaredFields();
                // setAccessible on the whole array opens private fields as well.
                AccessibleObject.setAccessible(fields, true);
                for (int i = 0; i < fields.length; i++) {
                    Field f = fields[i];
                    int modifiers = f.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                        // skip static and final fields
                    } else {
                        f.set(dst, f.get(src));
                    }
                }
            }
        }

        /**
         * One callback round trip inside a request in progress. Status 0 and false mark a callback
         * round rather than the final case 45 reply. The callbacks are sent and flushed at once,
         * since the client must answer before doJaasConnect can go on. requestOk is reset so a
         * later failure in this request can still be sent as an error reply.
         */
        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            Receiver.this.ok();
            Receiver.this.output.writeBoolean(false);

            // Send callbacks to the client
            Receiver.this.writeObject(callbacks);
            Receiver.this.output.flush();
            Receiver.this.requestOk = false;

            // The client answers true with filled-in callbacks, or false with the
            // UnsupportedCallbackException to throw here.
            boolean ok = Receiver.this.input.readBoolean();

            if (ok) {
                // Let the client fill out the callbacks and return them
                Callback newCallbacks[] = (Callback[]) Receiver.this.readObject();

                // Use the new returned callbacks to fill in the original
                // callbacks provided as the argument of this method
                // (can't change the reference!)
                for (int i = 0; i < callbacks.length; i++) {
                    // Null entries are skipped; newCallbacks must line up index by index with
                    // callbacks.
                    if (callbacks[i] != null) {
                        try {
                            copyObject(newCallbacks[i], callbacks[i]);
                        } catch (IllegalAccessException iae) {
                            UnsupportedCallbackException uce = new UnsupportedCallbackException(callbacks[i]);
                            uce.initCause(iae);
                            throw uce;
                        }
                    }
                }
            } else {
                UnsupportedCallbackException uce = (UnsupportedCallbackException) Receiver.this.readObject();
                throw uce;
            }
        }
    }

    /**
     * Writes one line naming this connection's socket.
     */
    void printSessionInformation(PrintWriter pw) {
        pw.println("Remote connection from " + socket);
    }

    /**
     * Returns the session this receiver created; case 97 reads another receiver's session field
     * directly.
     */
    public Session getSession() {
        return session;
    }

    private final static Logger LOGGER = Loggers.getCoreLogger();
    /**
     * Batch size for paged result replies: cases 66, 69, 95, 104 and 116 send at most this many
     * values per message.
     */
    private static final int INDEX_RESULTS_PER_REQUEST = 8;

    private final Server server;
    private final Thread thread;
    private final Listener listener;
    private final Socket socket;
    private final MinetraDataInputStream input;
    private final MinetraDataOutputStream output;
    private final Session session;
    /**
     * Set by done: the current request's arguments have been read, so the stream is in step for
     * the next request.
     */
    private boolean inputRead;
    /**
     * Set by ok: status 0 is already buffered, so an exception can no longer become an error
     * reply.
     */
    private boolean requestOk;
    /**
     * Paged lookup iterators from writeOidIterator, addressed by list position. Exhausted ones are
     * set to null rather than removed, so positions stay stable.
     */
    private final ArrayList<OidWithLengthIterator> concurrentIndexIterator = Lists.newArrayList();
    /**
     * Scored query iterators with their needScore flag, addressed by list position and read back
     * by case 104.
     */
    private final ArrayList<Pair<OidWithScoreIterator, Boolean>> indexQueryResultsIterators = Lists.newArrayList();
    private final ArrayList<Iterator<List<?>>> externalIndexKeysIterators = Lists.newArrayList();
    /**
     * Set only by halt; makes run skip session rollback and terminate when it ends.
     */
    private boolean halting;
    /**
     * Set by case 54; run's loop ends after the current reply, and terminate then only
     * deregisters.
     */
    private boolean shuttingDown;
}
