/*
 * Serves one client socket connection on its own thread, turning binary requests into calls on a
 * per-connection Session or on the Server. Each request starts with a short type code.
 * handleRequest reads the arguments, calls startRequest once they are all consumed, does the work,
 * and writes a reply that begins with a status byte: 0 for success, 1 for an exception. run
 * repeats this until a shutdown request, flushes after every reply, and closes the socket when a
 * request failed before all of its input was read. Iterators whose results exceed one batch are
 * kept in per-connection lists, addressed by index and dropped on commit or rollback.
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
import com.minetra.core.index.ClosableIterator;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.TextValueIterator;
import com.minetra.core.index.ValueIterator;
import com.minetra.core.index.MinetraIndexInConstruction;
import com.minetra.core.index.external.ExternalIndexResultReader;
import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraLogConfigurationIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.util.AbstractObjectId;
import com.minetra.core.util.ArrayListLong;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomBasicLibraryChild;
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
import com.minetra.kernel.authority.AbstractUser;
import com.minetra.kernel.authority.LoginTicket;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;
import com.minetra.statistics.core.StatisticsConstants;
import com.minetra.util.ComparableRange;
import com.minetra.util.DataInputReader;
import com.minetra.util.DataOutputWriter;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;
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
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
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
 * The Session held here is created in the constructor and joined by the handler thread at the
 * start of run. It is rolled back and terminated when the connection ends with an I/O failure,
 * unless disconnect requested the close.
 */
final class SocketRequestHandler implements LineProtocol, Runnable {
  private static final Logger LOGGER = Loggers.getCoreLogger();

  /**
   * Number of values sent per reply by writeIteratorValues, writeQueryResult and request types 69
   * and 104. An iterator holding 20 values is delivered as batches of 8, 8 and 4, then one reply
   * with a count of 0.
   */
  private static final int DEFAULT_BATCH_SIZE = 8;

  /**
   * Server that creates the thread and session, answers server-wide requests, and is told to
   * unregister this handler when run ends.
   */
  private final Server server;

  /**
   * Thread created by the server in the constructor with this handler as its Runnable. start
   * launches it, and closeSocket interrupts it when closing the socket fails.
   */
  private final Thread thread;

  /**
   * Listener that hands out backup ids (type 39) and the separate sockets that backup requests 40
   * and 140 stream their data over.
   */
  private final ServerListener connectionListener;

  private final Socket socket;

  /**
   * Request stream, buffered over the socket input; every argument of every request is read from
   * it in wire order.
   */
  private final DataInputReader requestInput;

  /**
   * Reply stream, buffered over the socket output. Replies stay in the buffer until run flushes
   * them after each request, or until getStackTrace or RemoteCallbackHandler flush explicitly.
   */
  private final DataOutputWriter responseOutput;

  private final Session session;

  /**
   * Set by startRequest once every argument of the current request has been read. If a request
   * fails while this is still false, run closes the socket, because the unread argument bytes
   * would otherwise be taken as the next type code.
   */
  private boolean requestCompleted;

  /**
   * Set by writeSuccessHeader. Once true, sendException can no longer report an error in-band,
   * because part of a success reply is already buffered, so it rethrows instead.
   */
  private boolean replyWritten;

  /**
   * Index value iterators parked by writeIteratorValues and addressed by list index in type 69.
   * Slots are set to null rather than removed when an iterator is used up, so the ids of later
   * iterators stay valid.
   */
  private final ArrayList<TextValueIterator> indexIterators = Lists.newArrayList();

  /**
   * Query results parked by writeQueryResult, each paired with whether scores were requested. They
   * are addressed by list index in types 104 and 258.
   */
  private final ArrayList<Pair<ClosableIterator, Boolean>> resultSets = Lists.newArrayList();

  /**
   * Cleared and trimmed together with the other two lists in clearIterators.
   */
  private final ArrayList<Iterator<List<?>>> pendingIterators = Lists.newArrayList();

  /**
   * Set by disconnect so that the I/O failure caused by closing the socket does not roll back or
   * terminate the session in run.
   */
  private boolean connectionClosing;

  /**
   * Set only by the shutdown request (type 54). run stops looping after that request's reply is
   * flushed, and terminate then only unregisters the handler.
   */
  private boolean serverShutdown;

  /**
   * The buffers are sized from the socket's own send and receive buffer sizes, falling back to the
   * default buffer size when the socket cannot report them. The session gets this handler as its
   * receiver and is then left, so that the handler thread can join it at the start of run.
   */
  SocketRequestHandler(final Server srv, final ServerListener lstn, final Socket sock) throws IOException {
    server = srv; 
    thread = srv.createThread(this, "request handler " + sock);
    connectionListener = lstn;
    socket = sock;
    OutputStream out = sock.getOutputStream();
    try {
      // A SocketException here only costs the sizing; the stream is still wrapped, with the
      // default buffer size.
      final int size = sock.getSendBufferSize();
      out = new BufferedOutputStream(out, size);
    } catch (final SocketException e) {
      out = new BufferedOutputStream(out);
    }
    responseOutput = new DataOutputWriter(new DataOutputStream(out));
    // Input gets the same treatment as the output: receive buffer size when available, default
    // size otherwise.
    InputStream in = sock.getInputStream();
    try {
      final int size = sock.getReceiveBufferSize();
      in = new BufferedInputStream(in, size);
    } catch (final SocketException e) {
      in = new BufferedInputStream(in);
    }
    requestInput = new DataInputReader(new DataInputStream(in));
    // The session is created before the thread starts, so getSession and setAdminSession can reach
    // it before any request arrives.
    session = server.createSession();
    session.setReceiver(this);
    session.leave();
  }

  /**
   * Reports a failure in-band as status byte 1 followed by the serialized exception. If
   * writeSuccessHeader already ran for this request, the reply is partly written, so the exception
   * is rethrown. In run it then reaches the outer RuntimeException handler, which logs it and ends
   * the thread after cleanup.
   */
  private void sendException(final RuntimeException exception) throws IOException {
    if (replyWritten) {
      throw exception;
    }
    // Status byte 1 tells the client that an exception object follows instead of result fields.
    responseOutput.writeByte(1);
    writeObject(exception);
  }

  void start() {
    thread.start();
  }

  /**
   * Closing the socket makes a read blocked in run fail with an IOException, which ends the
   * request loop. If close itself fails, the thread is interrupted instead.
   */
  private void closeSocket() {
    try {
      socket.close();
    } catch (final IOException e) {
      thread.interrupt();
    }
  }

  /**
   * Reads one serialized object in SocketConnection's format. Because the return type is generic,
   * the caller's assignment fixes the type, and a mismatched object fails there with a
   * ClassCastException.
   */
  private <T> T readObject() throws IOException {
    return SocketConnection.readObject(requestInput);
  }

  private void writeObject(final Object object) throws IOException {
    SocketConnection.writeObject(responseOutput, object);
  }

  private void writeBitSet(final BitSet bs) throws IOException {
    SocketConnection.writeBitSet(responseOutput, bs);
  }

  /**
   * Processes requests one at a time until a shutdown request. An IOException means the connection
   * is gone: any open transaction of the session is rolled back and the session is terminated,
   * unless disconnect asked for the close. RuntimeExceptions and Errors that escape the loop are
   * logged and rethrown. The finally block always closes the socket, unregisters the handler and
   * closes the session's error channel, logging failures there rather than passing them on.
   */
  @Override
  public void run() {
    try {
      LOGGER.debug("Starting receiver thread for socket {}", socket);
      // Joining binds the session, left in the constructor, to this handler thread before any
      // request uses it.
      session.join();
      while (!serverShutdown) {
        try {
          // Both flags describe only the current request. Resetting them lets startRequest's
          // assertion and sendException's check work per request.
          requestCompleted = false;
          replyWritten = false;
          handleRequest();
        } catch (final RuntimeException rte) {
          // A RuntimeException from the handler becomes an error reply with status 1, and the
          // connection stays open when the request's input was fully read.
          sendException(rte);
        }
        // While a request runs, the reply is only buffered; this flush sends the whole reply, or
        // the error reply, at once.
        responseOutput.flush();
        // A request that threw before startRequest left some arguments unread. Closing the socket
        // stops those bytes from being read as the next type code; the loop then ends through the
        // IOException of the next read.
        if (!requestCompleted) {
          closeSocket();
        }
      }
    } catch (final IOException e) {
      try {
        // After disconnect, the close was requested, so the session is left untouched here.
        if (!connectionClosing) {
          if (session.isOpen()) {
            session.rollback();
          }
          session.terminate();
        }
      } catch (final RuntimeException rte) {
        LOGGER.error("RuntimeException in receiver rollback", rte);
        throw rte;
      } catch (final Error err) {
        LOGGER.error("Error in receiver rollback", err);
        throw err;
      }
    } catch (final RuntimeException rte) {
      LOGGER.error("RuntimeException in receiver", rte);
      throw rte;
    } catch (final Error err) {
      LOGGER.error("Error in receiver", err);
      throw err;
    } finally {
      try {
        LOGGER.debug("Ending receiver thread for socket {}", socket);
        closeSocket();
        server.unregisterReceiver(this);
        // The error channel id was stored on the session by request type 211. It is released here
        // whatever way the loop ended.
        server.closeErrorChannel(session.getErrorChannelId());
      } catch (final Throwable t) {
        LOGGER.warn("Exception in receiver cleanup", t);
      }
    }
  }

  /**
   * Address of the client end, which the server uses to find this handler, as in types 49, 97 and
   * 209.
   */
  SocketAddress getRemoteSocketAddress() {
    return socket.getRemoteSocketAddress();
  }

  /**
   * Interrupts the session's current work and closes the socket, which ends the loop in run
   * through an IOException.
   */
  void interruptAndClose() {
    session.interrupt();
    closeSocket();
  }

  /**
   * Interrupts only the session's work; the connection stays open for further requests.
   */
  void interruptSession() {
    session.interrupt();
  }

  /**
   * Lets another session register this handler's session as admin session for the named database.
   */
  void setAdminSession(final String dbName, final Session superSession) {
    superSession.setSessionAsAdminToTheDatabase(dbName, session);
  }

  /**
   * Called from another thread. It writes status byte 2, which asks the client for a stack trace,
   * flushes, and reads the answer as an array. Any failure, including a failed cast, yields null.
   */
  StackTraceElement[] getStackTrace() {
    try {
      responseOutput.writeByte(2);
      responseOutput.flush();
      final Object stackTrace = readObject();
      return (StackTraceElement[]) stackTrace;
    } catch (final Throwable e) {
      return null;
    }
  }

  /**
   * During server shutdown only the registration is removed, because the loop ends by itself.
   * Otherwise closing the socket ends run, whose cleanup unregisters.
   */
  void terminate() {
    if (serverShutdown) {
      server.unregisterReceiver(this);
    } else {
      closeSocket();
    }
  }

  /**
   * Marks the close as requested before closing, so run's IOException path skips rollback and
   * termination.
   */
  void disconnect() {
    connectionClosing = true;
    closeSocket();
  }

  /**
   * Reads a segment reference and then marks the request as fully read; used when the reference is
   * the last argument.
   */
  private SegmentBase readSegmentRef(final int type) throws IOException {
    return readSegmentRefByType(true, type);
  }

  /**
   * Decodes a segment reference. Kind byte 0 is followed by a page id. Kinds 1 and 2 are followed
   * by a database page id and a segment id, and kind 2 passes useDefault true to getSegmentRef.
   * With needDone false, used when more arguments follow as in types 40, 100, 121 and 228, the
   * caller calls startRequest itself later.
   */
  private SegmentBase readSegmentRefByType(final boolean needDone, final int rType) throws IOException {
    final int type = requestInput.readUnsignedByte();
    switch (type) {
      case 0: {
        final long pageid = requestInput.readLong();
        // startRequest runs after the last byte of the reference is read but before the lookup, so
        // a failed lookup still leaves the stream in step and is reported in-band.
        if (needDone) {
          startRequest(rType);
        }
        return session.getSegmentRef(pageid);
      }
      case 1: // fall-through
      case 2: {
        final long dbPage = requestInput.readLong();
        final DatabaseImpl dbRef = session.getDatabaseRef(dbPage);
        final String id = requestInput.readUTF();
        if (needDone) {
          startRequest(rType);
        }
        // Kinds 1 and 2 differ only in this flag.
        final boolean useDefault = type == 2;
        return session.getSegmentRef(dbRef, id, useDefault);
      }
      // An unknown kind is an IOException, not a RuntimeException, so it ends the connection in
      // run rather than producing an error reply.
      default:
        throw new IOException("Unknown remote segment type " + type);
    }
  }

  /**
   * Marks that every argument of the request has been read. The assertion catches a handler that
   * calls it twice in one request, and the repair-mode check is repeated with the type passed in.
   */
  private void startRequest(final int type) {
    assert !requestCompleted;
    requestCompleted = true;
    checkRemoteAllowed(type);
  }

  /**
   * Starts a success reply with status byte 0 and records that the reply has begun, which turns
   * later exceptions in this request into rethrows in sendException.
   */
  private void writeSuccessHeader() throws IOException {
    replyWritten = true;
    responseOutput.writeByte(0);
  }

  /**
   * Reads a signed short type code and dispatches it. Most cases follow the same order: read every
   * argument, call startRequest, do the work, then write the success header and the results.
   * Reading first keeps the stream in step even when the work fails. Doing the work before the
   * header lets a failure still go out with status 1 instead of after a half-written success
   * reply.
   */
  private void handleRequest() throws IOException {
    final int type = requestInput.readShort();
    checkRemoteAllowed(type);
    switch (type) {
      // Returns the server's version string as an int length followed by one two-byte char per
      // character, not as modified UTF-8.
      case -1: {
        startRequest(type);
        final String version = MinetraVersion.getMinetraVersionNumber();
        writeSuccessHeader();
        // For a version of 6 characters the reply is the status byte, the int 6 and 12 bytes of
        // chars.
        final int length = version.length();
        responseOutput.writeInt(length);
        for (int i = 0; i < length; i++) {
          responseOutput.writeChar(version.charAt(i));
        }
        break;
      }
      // Session handshake. Protocol version 2 adds a build version string, and versions above 2
      // add the client's expected server id; all of these are read before startRequest. Only
      // version 3 is accepted, the build version must equal the server's own, and a non-empty
      // expected server id must equal this server's id. The reply carries the session's read-only
      // mode and the server id.
      case 0: {
        String buildVersion = null;
        String remoteSessionServerId = null;
        // A version below 2 sends no strings at all, so buildVersion stays null and the version
        // check below rejects it.
        final int protocolVersion = requestInput.readInt();
        if (protocolVersion >= 2) {
          buildVersion = requestInput.readUTF();
          if (protocolVersion > 2) {
            remoteSessionServerId = requestInput.readUTF();
          }
        }
        startRequest(type);
        if (protocolVersion != 3) {
          throw new MinetraException(MinetraException.INVALID_PARAMETER,
              "Unexpected protocol version " + protocolVersion);
        }
        if (!MinetraVersion.getMinetraVersionNumber().equals(buildVersion)) {
          throw new MinetraException(MinetraException.WRONG_MINETRA_JAR_VERSION, MinetraVersion.getMinetraVersionNumber(), buildVersion);
        }
        // An empty expected id skips the server identity check.
        if ((protocolVersion > 2) && !remoteSessionServerId.isEmpty() && !server.getId().equals(remoteSessionServerId)) {
          throw new MinetraException(MinetraException.CLIENT_SERVER_MISMATCH, remoteSessionServerId, server.getId());
        }
        // The session is reinitialized only after all three checks pass.
        session.reinitialize();
        final boolean readonly = session.getReadOnlyMode();
        final String serverId = server.getId();
        writeSuccessHeader();
        responseOutput.writeBoolean(readonly);
        responseOutput.writeUTF(serverId);
        break;
      }
      case 1: {
        startRequest(type);
        final int pagesize = session.getPageSize();
        writeSuccessHeader();
        responseOutput.writeInt(pagesize);
        break;
      }
      // Begins a transaction and returns its id and the namebase cache generation. Type 2 also
      // returns the server's node names as a count and strings; type 270 leaves them out.
      case 2: // fall-through
      case 270: {
        final boolean returnNodeSet = (type == 2);
        startRequest(type);
        session.begin();
        final long transId = session.getTransactionId();
        final int namebaseCacheGeneration = server.getNamebaseCacheGeneration();
        Set<String> nodeSet = null;
        if (returnNodeSet) {
          nodeSet = session.getServer().getNodeNames();
        }
        writeSuccessHeader();
        responseOutput.writeLong(transId);
        responseOutput.writeInt(namebaseCacheGeneration);
        // The bitset of unusable segments is written only when this server is the primary, so the
        // reply layout depends on the server's role.
        if (server.isPrimary()) {
          writeBitSet(session.getUnusableSegments());
        }
        if (returnNodeSet) {
          final int count = nodeSet.size();
          responseOutput.writeInt(count);
          for (final String node : nodeSet) {
            responseOutput.writeUTF(node);
          }
        }
        break;
      }
      // Checkpoint: clears pending Lucene delete segments, checkpoints the transaction with the
      // given lock downgrade flag and commit option, and returns the transaction id. The
      // unusable-segment bitset follows only on a primary server.
      case 3: {
        final boolean downgradelocks = requestInput.readBoolean();
        final int commitOption = requestInput.readInt();
        startRequest(type);
        session.clearLuceneDeleteSegments();
        session.checkpoint(downgradelocks, commitOption);
        final long transId = session.getTransactionId();
        writeSuccessHeader();
        responseOutput.writeLong(transId);
        if (server.isPrimary()) {
          writeBitSet(session.getUnusableSegments());
        }
        break;
      }
      // Commit and rollback (type 5) both end the transaction, so clearIterators drops every
      // parked iterator and result set; ids handed out before are invalid afterwards.
      case 4: {
        final int commitOption = requestInput.readInt();
        startRequest(type);
        session.clearLuceneDeleteSegments();
        session.commit(commitOption);
        clearIterators();
        writeSuccessHeader();
        break;
      }
      // Rollback; like commit, it clears Lucene delete segments first and parked iterators after.
      case 5: {
        startRequest(type);
        session.clearLuceneDeleteSegments();
        session.rollback();
        clearIterators();
        writeSuccessHeader();
        break;
      }
      // Authentication. With authSession set, the session itself authenticates, through
      // doAuthenticate when a secondary database is named. Otherwise the server only checks the
      // credentials, and the reply is the success header alone. A session login replies with the
      // database page and user id, then the group ids, which are left out when the user id is 0.
      case 6: {
        final boolean authSession = requestInput.readBoolean();
        final boolean prechecked = requestInput.readBoolean();
        final boolean secondaryDatabase = requestInput.readBoolean();
        final String username = requestInput.readUTF();
        final String password = requestInput.readUTF();
        // A leading boolean tells whether a database name follows; false gives null. Other
        // optional strings in this method use the same layout.
        final String databaseName = requestInput.readBoolean() ? requestInput.readUTF() : null;
        startRequest(type);
        if (authSession) {
          if (!secondaryDatabase) {
            session.authenticate(username, password, databaseName, prechecked);
          } else {
            session.doAuthenticate(username, password, databaseName, prechecked, secondaryDatabase);
          }
        } else {
          // Server-level checks accept neither flag; these assertions only run when assertions are
          // enabled.
          assert !prechecked;
          assert !secondaryDatabase;
          server.authenticate(username, password, databaseName);
        }
        writeSuccessHeader();
        if (authSession) {
          final long databasePage;
          final int userId;
          final int[] groupIds;
          if (secondaryDatabase) {
            // For a secondary database the page, user and groups come from that database's
            // connection info instead of the session's primary one.
            final Session.SecondaryDbInfo db = session.getSecondaryConnectedDatabaseInfo(databaseName);
            databasePage = db.getDatabasePage();
            userId = db.getUserId();
            groupIds = db.getGroupIds();
          } else {
            databasePage = session.getDatabasePage();
            userId = session.getUserId();
            groupIds = session.getGroupIds();
          }
          responseOutput.writeLong(databasePage);
          responseOutput.writeInt(userId);
          // With user id 0 the reply ends after the id, so the client must not read a group count.
          if (userId != 0) {
            responseOutput.writeInt(groupIds.length);
            for (int i = 0; i < groupIds.length; i++) {
              responseOutput.writeInt(groupIds[i]);
            }
          }
        }
        break;
      }
      // Allocates a free page for an owner. An object id of 0 on the wire stands for no object and
      // is passed on as null.
      case 7: {
        final boolean temporaryPage = requestInput.readBoolean();
        final long ownerId = requestInput.readLong();
        final long objectIdVal = requestInput.readLong();
        final Long objectId = (objectIdVal != 0) ? objectIdVal : null;
        startRequest(type);
        final long pageid = session.allocateFreePage(ownerId, objectId, temporaryPage);
        writeSuccessHeader();
        responseOutput.writeLong(pageid);
        break;
      }
      // Same allocation with the owner given as a segment reference; readSegmentRef calls
      // startRequest.
      case 8: {
        final boolean temporaryPage = requestInput.readBoolean();
        final SegmentBase segment = readSegmentRef(type);
        final long pageid = session.allocateFreePage(segment, temporaryPage);
        writeSuccessHeader();
        responseOutput.writeLong(pageid);
        break;
      }
      // Releases one page by id.
      case 9: {
        final long pageid = requestInput.readLong();
        startRequest(type);
        session.releasePage(pageid);
        writeSuccessHeader();
        break;
      }
      // Maps a page to the page id of the database that owns its segment.
      case 10: {
        final long pageid = requestInput.readLong();
        startRequest(type);
        final SegmentBase segRef = session.getSegmentRef(pageid);
        final DatabaseImpl dbRef = segRef.getDatabaseRef();
        final long dbPage = dbRef.getPageid();
        writeSuccessHeader();
        responseOutput.writeLong(dbPage);
        break;
      }
      // Returns the raw bytes of a page read under the given lock type. The bytes are written with
      // no length prefix; the page size comes from type 1.
      case 11: {
        final long pageid = requestInput.readLong();
        final int lockType = requestInput.readInt();
        startRequest(type);
        final Page page = session.getPage(pageid);
        final byte[] data = page.getDataWithLock(lockType);
        writeSuccessHeader();
        responseOutput.write(data);
        break;
      }
      // Conditional page fetch. The client sends the LSN of its copy, which is compared with the
      // LSN stored in the current page data, and the page bytes follow only when they differ. For
      // example, a client LSN of 500 against a page LSN of 520 gives false followed by the page.
      case 12: {
        final long pageid = requestInput.readLong();
        final int lockType = requestInput.readInt();
        final long receivedLSN = requestInput.readLong();
        startRequest(type);
        final Page page = session.getPage(pageid);
        final byte[] data = page.getDataWithLock(lockType);
        // The LSN is read from the page bytes themselves, so the comparison uses the data just
        // locked.
        final long requiredLSN = CachedPage.readLsn(data);
        final boolean uptodate = (receivedLSN == requiredLSN);
        writeSuccessHeader();
        responseOutput.writeBoolean(uptodate);
        if (!uptodate) {
          responseOutput.write(data);
        }
        break;
      }
      // Locks an owner with the given lock type and sends back the boolean lock returns.
      case 13: {
        final long ownerId = requestInput.readLong();
        final int lockType = requestInput.readInt();
        startRequest(type);
        final boolean add = session.lock(ownerId, lockType);
        writeSuccessHeader();
        responseOutput.writeBoolean(add);
        break;
      }
      // Writes a full page sent by the client, either into an existing page (updated) or into a
      // freshly initialized one. The page bytes are the last argument and are read straight into
      // the buffer from prepareDataForWrite.
      case 14: {
        final long pageid = requestInput.readLong();
        final boolean updated = requestInput.readBoolean();
        boolean startedReading = false;
        try {
          final Page page;
          if (updated) {
            page = session.getPage(pageid);
          } else {
            page = session.initializeFreePage(pageid);
          }
          // Once the buffer exists, the page bytes can go straight into it without an intermediate
          // copy.
          final byte[] data = page.prepareDataForWrite(false);
          startedReading = true;
          requestInput.readFully(data);
          startRequest(type);
          // startRequest comes after the bytes are in but before the flush, so a failed flush is
          // reported in-band.
          page.flush();
        } catch (final Throwable e) {
          // If getting the page or its buffer failed, the page-size bytes are still consumed and
          // dropped and startRequest is called, so the error is reported and the stream stays in
          // step. A failure during reading is passed on as it is and leads run to close the
          // socket.
          if (!startedReading) {
            final int pageSize = server.getPageSize();
            for (int i = 0; i < pageSize; i++) {
              requestInput.readByte();
            }
            startRequest(type);
          }
          throw e;
        }
        writeSuccessHeader();
        break;
      }
      // Sets the read-only mode and replies with the mode read back from the session afterwards.
      case 15: {
        final boolean mode = requestInput.readBoolean();
        startRequest(type);
        session.setReadOnlyMode(mode);
        final boolean actual = session.getReadOnlyMode();
        writeSuccessHeader();
        responseOutput.writeBoolean(actual);
        break;
      }
      // Lists segment ids of a database, all of them or only attached and usable ones.
      case 16: {
        final long dbpage = requestInput.readLong();
        final boolean onlyAttachedAndUsable = requestInput.readBoolean();
        startRequest(type);
        final DatabaseImpl dbRef = session.getDatabaseRef(dbpage);
        final ArrayList<String> segmentIds = new ArrayList<String>();
        // The ids are collected before the header, so a failure while iterating is still reported
        // with status 1 and the count can precede the strings.
        for (final SegmentBase seg : onlyAttachedAndUsable ? dbRef.getUsableSegments() : dbRef.getSegments()) {
          segmentIds.add(seg.getId());
        }
        final int num = segmentIds.size();
        writeSuccessHeader();
        responseOutput.writeInt(num);
        for (int i = 0; i < num; i++) {
          responseOutput.writeUTF(segmentIds.get(i));
        }
        break;
      }
      // Creates a segment on the named node; the storage path is optional and the final flag
      // passed to createSegment is false.
      case 17: {
        final String nodeName = requestInput.readUTF();
        final long dbpage = requestInput.readLong();
        final String id = requestInput.readUTF();
        final String path = requestInput.readBoolean() ? requestInput.readUTF() : null;
        final long maxSize = requestInput.readLong();
        final int segmType = requestInput.readInt();
        startRequest(type);
        final DatabaseImpl dbref = session.getDatabaseRef(dbpage);
        session.createSegment(nodeName, dbref, id, path, maxSize, segmType, false);
        writeSuccessHeader();
        break;
      }
      // Returns the session's wait option; type 19 sets it.
      case 18: {
        startRequest(type);
        final int wait = session.getWaitOption();
        writeSuccessHeader();
        responseOutput.writeInt(wait);
        break;
      }
      case 19: {
        final int wait = requestInput.readInt();
        startRequest(type);
        session.setWaitOption(wait);
        writeSuccessHeader();
        break;
      }
      // Creates a database and replies with its database page id.
      case 20: {
        final String databaseName = requestInput.readUTF();
        final String dbaPassword = requestInput.readUTF();
        final String path = requestInput.readBoolean() ? requestInput.readUTF() : null;
        final long maxSize = requestInput.readLong();
        // A true flag selects the CONCURRENT_ROOT option; false passes null options.
        final Set<MinetraFederationIf.DatabaseOption> options = requestInput.readBoolean()
            ? EnumSet.of(MinetraFederationIf.DatabaseOption.CONCURRENT_ROOT) : null;
        startRequest(type);
        final DatabaseImpl dbref = session.getFederation().doCreateDatabase(databaseName, dbaPassword, path, maxSize,
            options);
        final long dbpage = dbref.getDatabasePage();
        writeSuccessHeader();
        responseOutput.writeLong(dbpage);
        break;
      }
      // The database page id is looked up before the delete so that it can still be returned after
      // the database is gone.
      case 21: {
        final String databaseName = requestInput.readUTF();
        startRequest(type);
        final long dbpage = session.getDatabasePageByDbName(databaseName);
        session.getFederation().deleteDatabase(databaseName);
        writeSuccessHeader();
        responseOutput.writeLong(dbpage);
        break;
      }
      // Database names are copied into a list first so that their count can precede them.
      case 22: {
        startRequest(type);
        final ArrayList<String> names = new ArrayList<String>();
        for (final String name : server.getDatabaseNames()) {
          names.add(name);
        }
        final int num = names.size();
        writeSuccessHeader();
        responseOutput.writeInt(num);
        for (int i = 0; i < num; i++) {
          responseOutput.writeUTF(names.get(i));
        }
        break;
      }
      // The license key is optional; a null key is sent as false with nothing after it.
      case 23: {
        startRequest(type);
        final String key = server.getLicenseKey();
        writeSuccessHeader();
        responseOutput.writeBoolean(key != null);
        if (key != null) {
          responseOutput.writeUTF(key);
        }
        break;
      }
      // Replies whether the federation has a database of the given name.
      case 24: {
        final String name = requestInput.readUTF();
        startRequest(type);
        final boolean result = session.getFederation().hasDatabase(name);
        writeSuccessHeader();
        responseOutput.writeBoolean(result);
        break;
      }
      // Sets the superuser password.
      case 25: {
        final String newPassword = requestInput.readUTF();
        startRequest(type);
        session.getFederation().setSuperUserPassword(newPassword);
        writeSuccessHeader();
        // On the primary server the reply is the server's encrypted password; on any other server
        // it is the password as given.
        if (session.getServer().isPrimary()) {
          responseOutput.writeUTF(server.getEncryptedSuperUserPassword());
        } else {
          responseOutput.writeUTF(newPassword);
        }
        break;
      }
      // Sets the license key through the federation.
      case 26: {
        final String key = requestInput.readUTF();
        startRequest(type);
        session.getFederation().setLicenseKey(key);
        writeSuccessHeader();
        break;
      }
      // Resolves a database name to its database page id.
      case 27: {
        final String name = requestInput.readUTF();
        startRequest(type);
        final DatabaseImpl dbref = session.getFederation().doGetDatabase(name);
        final long dbpage = dbref.getDatabasePage();
        writeSuccessHeader();
        responseOutput.writeLong(dbpage);
        break;
      }
      // Name of the data file holding the page: the full path when the flag is set, the plain file
      // name otherwise. A null name is sent as false.
      case 28: {
        final long pageid = requestInput.readLong();
        final boolean path = requestInput.readBoolean();
        startRequest(type);
        final AbstractDataFile file = session.getDatafileRef(pageid);
        final String name = path ? file.getPathName() : file.getFileName();
        writeSuccessHeader();
        responseOutput.writeBoolean(name != null);
        if (name != null) {
          responseOutput.writeUTF(name);
        }
        break;
      }
      // Maximum size of the data file holding the page; type 30 sets it.
      case 29: {
        final long pageid = requestInput.readLong();
        startRequest(type);
        final AbstractDataFile file = session.getDatafileRef(pageid);
        final long maxSize = file.getMaxFileSize();
        writeSuccessHeader();
        responseOutput.writeLong(maxSize);
        break;
      }
      case 30: {
        final long pageid = requestInput.readLong();
        final long maxSize = requestInput.readLong();
        startRequest(type);
        final AbstractDataFile file = session.getDatafileRef(pageid);
        file.setMaxFileSize(maxSize);
        writeSuccessHeader();
        break;
      }
      // Creates a data file in a segment at an optional path with a maximum size. The value sent
      // back is the new file's getLength().
      case 31: {
        final String path = requestInput.readBoolean() ? requestInput.readUTF() : null;
        final long maxSize = requestInput.readLong();
        final SegmentBase segment = readSegmentRef(type);
        final AbstractDataFile file = segment.createFile(path, maxSize);
        final long pageid = file.getLength();
        writeSuccessHeader();
        responseOutput.writeLong(pageid);
        break;
      }
      // Creates the segment's default file and sends its getLength().
      case 32: {
        final SegmentBase segment = readSegmentRef(type);
        final AbstractDataFile file = segment.createDefaultFile();
        final long pageid = file.getLength();
        writeSuccessHeader();
        responseOutput.writeLong(pageid);
        break;
      }
      // Lists getLength() of each file in the segment, collected into a long list before the
      // reply.
      case 33: {
        final SegmentBase segment = readSegmentRef(type);
        final List<Long> files = new ArrayListLong();
        for (final AbstractDataFile file : segment.getFiles()) {
          final long id = file.getLength();
          files.add(id);
        }
        final int num = files.size();
        writeSuccessHeader();
        responseOutput.writeInt(num);
        for (int i = 0; i < num; i++) {
          responseOutput.writeLong(files.get(i));
        }
        break;
      }
      // Deletes a segment. force selects forced deletion, reserve picks forceDeleteButReserve over
      // forceDelete, and checkAdmin is passed to either. reserve and checkAdmin only matter when
      // force is set.
      case 34: {
        final SegmentBase segment = readSegmentRef(type);
        final boolean force = requestInput.readBoolean();
        final boolean reserve = requestInput.readBoolean();
        final boolean checkAdmin = requestInput.readBoolean();
        if (force) {
          if (reserve) {
            segment.forceDeleteButReserve(checkAdmin);
          } else {
            segment.forceDelete(checkAdmin);
          }
        } else {
          segment.delete();
        }
        writeSuccessHeader();
        break;
      }
      // Segment id of the referenced segment, the inverse of the by-id reference form.
      case 35: {
        final SegmentBase segment = readSegmentRef(type);
        final String id = segment.getId();
        writeSuccessHeader();
        responseOutput.writeUTF(id);
        break;
      }
      // Current size of the data file holding the page.
      case 36: {
        final long pageid = requestInput.readLong();
        startRequest(type);
        final AbstractDataFile file = session.getDatafileRef(pageid);
        final long curSize = file.getCurrentFileSize();
        writeSuccessHeader();
        responseOutput.writeLong(curSize);
        break;
      }
      // Reads the federation's keep-log-files flag; type 38 sets it.
      case 37: {
        startRequest(type);
        final boolean keepLogFiles = session.getFederation().getKeepLogFiles();
        writeSuccessHeader();
        responseOutput.writeBoolean(keepLogFiles);
        break;
      }
      case 38: {
        final boolean keepLogFiles = requestInput.readBoolean();
        startRequest(type);
        session.getFederation().setKeepLogFiles(keepLogFiles);
        writeSuccessHeader();
        break;
      }
      // Backup id from the listener; the client presents it again in type 40 or 140 to claim the
      // matching backup socket.
      case 39: {
        startRequest(type);
        final int id = connectionListener.getBackupId();
        writeSuccessHeader();
        responseOutput.writeInt(id);
        break;
      }
      // Full backup over a separate connection. The listener supplies the backup socket registered
      // under the id, and the root segments listed in the request are skipped. The reply on this
      // connection is only the success header, sent after the backup has finished.
      case 40: {
        final int id = requestInput.readInt();
        final int options = requestInput.readInt();
        final int segCount = requestInput.readInt();
        final Collection<MinetraSegmentIf> rootSegsToSkip = new HashSet<>();
        for (int i = 0; i < segCount; i++) {
          // The segment references are read without startRequest, because startRequest is called
          // once after the loop.
          final SegmentBase segment = readSegmentRefByType(false, type);
          rootSegsToSkip.add(segment);
        }
        startRequest(type);
        final Socket backupSocket = connectionListener.takeBackupSocket(id);
        try {
          // A socket created without a channel gets a channel wrapped around its output stream.
          WritableByteChannel channel = backupSocket.getChannel();
          if (channel == null) {
            final OutputStream stream = backupSocket.getOutputStream();
            channel = java.nio.channels.Channels.newChannel(stream);
          }
          session.getFederation().backup(channel, options, rootSegsToSkip);
        } finally {
          // The backup socket is closed whether or not the backup succeeds.
          backupSocket.close();
        }
        writeSuccessHeader();
        break;
      }
      // XA prepare. The global transaction id and the branch qualifier are each sent as an
      // unsigned length byte, so at most 255 bytes, followed by the format id. The reply is the
      // status from xaPrepare.
      case 41: {
        final int gtridLen = requestInput.readUnsignedByte();
        final byte[] gtrid = new byte[gtridLen];
        requestInput.readFully(gtrid);
        final int bqualLen = requestInput.readUnsignedByte();
        final byte[] bqual = new byte[bqualLen];
        requestInput.readFully(bqual);
        final int formatId = requestInput.readInt();
        startRequest(type);
        final GlobalXid xid = new GlobalXid(gtrid, bqual, formatId);
        final int status = session.xaPrepare(xid);
        writeSuccessHeader();
        responseOutput.writeInt(status);
        break;
      }
      // Session report for the whole server, built in memory and sent as the byte count followed
      // by the UTF-8 bytes.
      case 42: {
        startRequest(type);
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // println is overridden so that lines end with '\n' whatever the platform line separator
        // is.
        final PrintWriter pw = new PrintWriter(new OutputStreamWriter(bos, "UTF-8")) {
          @Override
          public void println() {
            print('\n');
          }
        };
        server.printSessionInformation(pw);
        writeSuccessHeader();
        responseOutput.writeInt(bos.size());
        bos.writeTo(responseOutput);
        break;
      }
      // Schema version string from the server.
      case 43: {
        startRequest(type);
        final String version = server.retrieveSchemaVersion();
        writeSuccessHeader();
        responseOutput.writeUTF(version);
        break;
      }
      // Replies whether the server uses Java authentication; type 45 performs such a login.
      case 44: {
        startRequest(type);
        final boolean enabled = server.usesJavaAuthentication();
        writeSuccessHeader();
        responseOutput.writeBoolean(enabled);
        break;
      }
      // JAAS login. doJaasConnect may call RemoteCallbackHandler.handle several times, and each
      // call sends callbacks to the client under a success header followed by false. The final
      // reply is a success header followed by true, then the user name, database page, user id
      // and, for a non-zero user id, the group ids.
      case 45: {
        final String databaseName = requestInput.readBoolean() ? requestInput.readUTF() : null;
        startRequest(type);
        final String userName = session.doJaasConnect(databaseName, new RemoteCallbackHandler());
        writeSuccessHeader();
        responseOutput.writeBoolean(true);
        responseOutput.writeUTF(userName);
        responseOutput.writeLong(session.getDatabasePage());
        final int userId = session.getUserId();
        responseOutput.writeInt(userId);
        if (userId != 0) {
          final int[] groupIds = session.getGroupIds();
          responseOutput.writeInt(groupIds.length);
          for (int i = 0; i < groupIds.length; i++) {
            responseOutput.writeInt(groupIds[i]);
          }
        }
        break;
      }
      // Free space of a segment as a long.
      case 46: {
        final SegmentBase segment = readSegmentRef(type);
        final long freeSpace = segment.getFreeSpace();
        writeSuccessHeader();
        responseOutput.writeLong(freeSpace);
        break;
      }
      // Runs the session's cleanliness check at object or page level.
      case 47: {
        final boolean objectLevel = requestInput.readBoolean();
        startRequest(type);
        session.checkCleanliness(objectLevel);
        writeSuccessHeader();
        break;
      }
      // Creates a temporary data segment in a database; the path is optional.
      case 48: {
        final long dbpage = requestInput.readLong();
        final String id = requestInput.readUTF();
        final String path = requestInput.readBoolean() ? requestInput.readUTF() : null;
        final long maxSize = requestInput.readLong();
        startRequest(type);
        final DatabaseImpl dbref = session.getDatabaseRef(dbpage);
        session.createTemporaryDataSegment(dbref, id, path, maxSize);
        writeSuccessHeader();
        break;
      }
      // Closes another client connection identified by its socket address, sent as a serialized
      // object, and replies with the server's boolean result.
      case 49: {
        final SocketAddress address = readObject();
        startRequest(type);
        final boolean result = server.closeRemoteConnection(address);
        writeSuccessHeader();
        responseOutput.writeBoolean(result);
        break;
      }
      // Returns the server's maximum number of open data files; type 51 sets it.
      case 50: {
        startRequest(type);
        final int numFiles = server.getMaxOpenDataFiles();
        writeSuccessHeader();
        responseOutput.writeInt(numFiles);
        break;
      }
      case 51: {
        final int numFiles = requestInput.readInt();
        startRequest(type);
        server.setMaxOpenDataFiles(numFiles);
        writeSuccessHeader();
        break;
      }
      // One flag chooses between registering and unregistering the replicator id.
      case 52: {
        final boolean register = requestInput.readBoolean();
        final String id = requestInput.readUTF();
        startRequest(type);
        if (register) {
          session.getFederation().registerReplicator(id);
        } else {
          session.getFederation().unregisterReplicator(id);
        }
        writeSuccessHeader();
        break;
      }
      // Streams replicator ids without a count: true before each id and false at the end, so the
      // size is not needed up front.
      case 53: {
        startRequest(type);
        final Iterator<String> replicators = session.getFederation().getReplicators();
        writeSuccessHeader();
        // The loop ends only through the break after writing false, so the stream always ends with
        // that terminator.
        for (; ;) {
          final boolean next = replicators.hasNext();
          responseOutput.writeBoolean(next);
          if (!next) {
            break;
          }
          responseOutput.writeUTF(replicators.next());
        }
        break;
      }
      // Shutdown. The replicator ids are read in full before startRequest.
      case 54: {
        final int n = requestInput.readInt();
        final String[] replicatorIds = new String[n];
        for (int i = 0; i < n; i++) {
          replicatorIds[i] = requestInput.readUTF();
        }
        startRequest(type);
        // serverShutdown is set before the federation shuts down, so run leaves its loop after
        // flushing this reply even when shutdown throws.
        serverShutdown = true;
        session.getFederation().shutdown(replicatorIds);
        writeSuccessHeader();
        break;
      }
      // Asks the server to start a receiver for the given socket address.
      case 55: {
        final SocketAddress address = readObject();
        startRequest(type);
        server.startReceiver(address);
        writeSuccessHeader();
        break;
      }
      // Clears the session's server-side interrupt status; type 57 reinitializes it.
      case 56: {
        startRequest(type);
        session.clearServerSideInterruptStatus();
        writeSuccessHeader();
        break;
      }
      case 57: {
        startRequest(type);
        session.reinitializeServerSideInterruptStatus();
        writeSuccessHeader();
        break;
      }
      // Streams the addresses of all remote connections as serialized objects, each preceded by
      // true and the list closed by false.
      case 58: {
        startRequest(type);
        final Iterator<SocketAddress> connections = server.getRemoteConnections().iterator();
        writeSuccessHeader();
        for (; ;) {
          final boolean next = connections.hasNext();
          responseOutput.writeBoolean(next);
          if (!next) {
            break;
          }
          writeObject(connections.next());
        }
        break;
      }
      // Returns the session's update timestamp as the long value of its TimeStampImpl; type 60
      // rebuilds a timestamp from that long.
      case 59: {
        startRequest(type);
        final MinetraSessionIf.TimeStamp timeStamp = session.getUpdateTimeStamp();
        final Session.TimeStampImpl ts = (Session.TimeStampImpl) timeStamp;
        final long lsn = ts.longValue();
        writeSuccessHeader();
        responseOutput.writeLong(lsn);
        break;
      }
      // Waits up to the timeout for the given timestamp and replies with the boolean result.
      case 60: {
        final long lsn = requestInput.readLong();
        final long timeout = requestInput.readLong();
        startRequest(type);
        // Only the long travels over the wire, so the timestamp object is rebuilt here.
        final MinetraSessionIf.TimeStamp timeStamp = new Session.TimeStampImpl(lsn);
        final boolean result = session.waitForTimeStamp(timeStamp, timeout);
        writeSuccessHeader();
        responseOutput.writeBoolean(result);
        break;
      }
      // Suspends disk writes with the given options or resumes them; options are read in both
      // cases.
      case 61: {
        final boolean suspend = requestInput.readBoolean();
        final int options = requestInput.readInt();
        startRequest(type);
        if (suspend) {
          session.getFederation().suspendDiskWrites(options);
        } else {
          session.getFederation().resumeDiskWrites();
        }
        writeSuccessHeader();
        break;
      }
      // Creates a concurrent index in a segment and replies with its root page.
      case 62: {
        final int valuesize = requestInput.readInt();
        final int options = requestInput.readInt();
        final boolean lockData = requestInput.readBoolean();
        final SegmentBase segment = readSegmentRef(type);
        final long rootpage = session.createConcurrentIndex(segment, valuesize, options, lockData);
        writeSuccessHeader();
        responseOutput.writeLong(rootpage);
        break;
      }
      // Stores a key in a concurrent index; the key bytes are length-prefixed and followed by the
      // lock flag and the value size.
      case 63: {
        final long rootpage = requestInput.readLong();
        final int len = requestInput.readInt();
        final byte[] searchKey = new byte[len];
        requestInput.readFully(searchKey);
        final boolean lockData = requestInput.readBoolean();
        final int valuesize = requestInput.readInt();
        startRequest(type);
        // The lockData flag decides how getConcurrentIndex opens the index for this one call; no
        // index object is kept in the handler.
        session.getConcurrentIndex(rootpage, lockData).putKeyBytes(searchKey, valuesize);
        writeSuccessHeader();
        break;
      }
      // Removes a key and replies with the boolean remove returns.
      case 64: {
        final long rootpage = requestInput.readLong();
        final int len = requestInput.readInt();
        final byte[] searchKey = new byte[len];
        requestInput.readFully(searchKey);
        final boolean lockData = requestInput.readBoolean();
        startRequest(type);
        final boolean wasRemoved = session.getConcurrentIndex(rootpage, lockData).remove(searchKey);
        writeSuccessHeader();
        responseOutput.writeBoolean(wasRemoved);
        break;
      }
      // Index lookup. The resulting iterator goes through writeIteratorValues, which sends the
      // first batch and parks the iterator when values remain.
      case 66: {
        final long rootpage = requestInput.readLong();
        final int len = requestInput.readInt();
        final byte[] key;
        // A key length of -1 means a null key rather than an empty one.
        if (len == -1) {
          key = null;
        } else {
          key = new byte[len];
          requestInput.readFully(key);
        }
        final boolean needLength = requestInput.readBoolean();
        final int lockType = requestInput.readInt();
        final boolean lockData = requestInput.readBoolean();
        final ComparableRange<Date> dateRange = requestInput.readDateRange();
        startRequest(type);
        final TextValueIterator iterator = session.getConcurrentIndex(rootpage, lockData).lookupWithTextLength(key,
                needLength, lockType, dateRange);
        writeIteratorValues(iterator, needLength);
        break;
      }
      // Releases all pages held by the concurrent index.
      case 67: {
        final long rootpage = requestInput.readLong();
        final boolean lockData = requestInput.readBoolean();
        startRequest(type);
        session.getConcurrentIndex(rootpage, lockData).releaseAllPages();
        writeSuccessHeader();
        break;
      }
      // Next page of a key iterator. Its state is read from the request by readIterator and
      // written back with the reply, so no iterator is kept in this handler between calls.
      case 68: {
        final ConcurrentKeyIterator iterator = ConcurrentKeyIterator.readIterator(session, requestInput);
        startRequest(type);
        iterator.fetchNextPage();
        writeSuccessHeader();
        iterator.writeNextKeyState(responseOutput);
        break;
      }
      // Next batch from an iterator parked by type 66, up to eight values, each with its text
      // length when asked. With 20 values, the first batch comes with the lookup and three calls
      // here return 8, 4 and 0.
      case 69: {
        final int id = requestInput.readInt();
        final boolean needtextlength = requestInput.readBoolean();
        startRequest(type);
        final TextValueIterator iterator = indexIterators.get(id);
        // A slot nulled after exhaustion is reported as a closed object.
        if (iterator == null) {
          throw new MinetraException(MinetraException.OBJECT_CLOSED, ValueIterator.class.getName());
        }
        int n = 0;
        long[] values = null;
        int[] textlength = null;
        // The arrays are allocated only when there is at least one value; with none, n stays 0 and
        // the loop below writes nothing.
        if (iterator.hasNextValue()) {
          values = new long[DEFAULT_BATCH_SIZE];
          textlength = (needtextlength) ? new int[DEFAULT_BATCH_SIZE] : null;
          do {
            values[n] = iterator.nextValue();
            if (needtextlength) {
              textlength[n] = iterator.getTextLength();
            }
            n++;
          } while ((n < values.length) && iterator.hasNextValue());
        } else {
          // An iterator found empty is dropped by nulling its slot rather than removing it, so
          // other ids keep their positions; the client then gets a count of 0.
          indexIterators.set(id, null);
        }
        writeSuccessHeader();
        responseOutput.writeInt(n);
        for (int i = 0; i < n; i++) {
          responseOutput.writeLong(values[i]);
          if (needtextlength) {
            responseOutput.writeInt(textlength[i]);
          }
        }
        break;
      }
      // Sends only the names of the server statistics; type 71 fetches one value by name.
      case 70: {
        startRequest(type);
        final Map<String, Number> stats = server.getStatistics();
        writeSuccessHeader();
        responseOutput.writeInt(stats.size());
        for (final String key : stats.keySet()) {
          responseOutput.writeUTF(key);
        }
        break;
      }
      // Value of one statistic as a long.
      case 71: {
        final String key = requestInput.readUTF();
        startRequest(type);
        final long value = server.getStatistics().get(key).longValue();
        writeSuccessHeader();
        responseOutput.writeLong(value);
        break;
      }
      // Stores a statistic value.
      case 72: {
        final String key = requestInput.readUTF();
        final long oldValue = requestInput.readLong();
        startRequest(type);
        // Map.put returns the value the key held before, so the reply is the previous value, not
        // the one just stored.
        final long newValue = server.getStatistics().put(key, Long.valueOf(oldValue)).longValue();
        writeSuccessHeader();
        responseOutput.writeLong(newValue);
        break;
      }
      // Replies whether the segment is temporary.
      case 73: {
        final SegmentBase segment = readSegmentRef(type);
        final boolean temporary = segment.isTemporary();
        writeSuccessHeader();
        responseOutput.writeBoolean(temporary);
        break;
      }
      // Ends the session's Lucene indexes, committing or not according to the flag.
      case 74: {
        final boolean commit = requestInput.readBoolean();
        startRequest(type);
        session.endLuceneIndexesInternal(commit);
        writeSuccessHeader();
        break;
      }
      // Creates a concurrent namebase in a segment; the two longs of the returned array are sent
      // in order.
      case 75: {
        final SegmentBase segment = readSegmentRef(type);
        final long[] result = session.createConcurrentNamebase(segment);
        writeSuccessHeader();
        responseOutput.writeLong(result[0]);
        responseOutput.writeLong(result[1]);
        break;
      }
      // Looks up the code of a name in a concurrent namebase; assignWhenMissing is passed to
      // lookup.
      case 76: {
        final long rootpage = requestInput.readLong();
        final String name = requestInput.readUTF();
        final boolean assignWhenMissing = requestInput.readBoolean();
        startRequest(type);
        final int code = session.getConcurrentNamebase(rootpage).lookup(name, assignWhenMissing);
        writeSuccessHeader();
        responseOutput.writeInt(code);
        break;
      }
      // Reverse of type 76: name for a code.
      case 77: {
        final long rootpage = requestInput.readLong();
        final int code = requestInput.readInt();
        startRequest(type);
        final String name = session.getConcurrentNamebase(rootpage).get(code);
        writeSuccessHeader();
        responseOutput.writeUTF(name);
        break;
      }
      case 78: {
        final long rootpage = requestInput.readLong();
        startRequest(type);
        session.getConcurrentNamebase(rootpage).releaseAllPages();
        writeSuccessHeader();
        break;
      }
      // Number of namebase entries from getNumEntries.
      case 79: {
        final long rootpage = requestInput.readLong();
        startRequest(type);
        final int capacity = session.getConcurrentNamebase(rootpage).getNumEntries();
        writeSuccessHeader();
        responseOutput.writeInt(capacity);
        break;
      }
      // Types 80, 81 and 82 call getNextId, peekNextId and pokeNextId on the index, the last with
      // an id from the client.
      case 80: {
        final long rootpage = requestInput.readLong();
        final boolean lockData = requestInput.readBoolean();
        startRequest(type);
        final long id = session.getConcurrentIndex(rootpage, lockData).getNextId();
        writeSuccessHeader();
        responseOutput.writeLong(id);
        break;
      }
      case 81: {
        final long rootpage = requestInput.readLong();
        final boolean lockData = requestInput.readBoolean();
        startRequest(type);
        final long id = session.getConcurrentIndex(rootpage, lockData).peekNextId();
        writeSuccessHeader();
        responseOutput.writeLong(id);
        break;
      }
      case 82: {
        final long rootpage = requestInput.readLong();
        final long id = requestInput.readLong();
        final boolean lockData = requestInput.readBoolean();
        startRequest(type);
        session.getConcurrentIndex(rootpage, lockData).pokeNextId(id);
        writeSuccessHeader();
        break;
      }
      // Opens an iterator from a start key, or none when the length is -1, with prefix, exclusive
      // and descending flags; no end key is given and the two end flags are false. Only the
      // iterator's first key state is sent; later pages come through type 68.
      case 83: {
        final long rootpage = requestInput.readLong();
        final int startLen = requestInput.readInt();
        final byte[] startKey;
        if (startLen == -1) {
          startKey = null;
        } else {
          startKey = new byte[startLen];
          requestInput.readFully(startKey);
        }
        final boolean startPrefix = requestInput.readBoolean();
        final boolean startExclusive = requestInput.readBoolean();
        final boolean descending = requestInput.readBoolean();
        final boolean lockData = requestInput.readBoolean();
        final ComparableRange<Date> dateRange = requestInput.readDateRange();
        startRequest(type);
        final ConcurrentKeyIterator iterator = session.getConcurrentIndex(rootpage, lockData).openRangeIterator(startKey,
                null, startPrefix, false, startExclusive, false, descending, dateRange);
        writeSuccessHeader();
        iterator.writeNextKeyState(responseOutput);
        break;
      }
      // Replication master and replicator id, each sent as a presence flag and then the string
      // when present.
      case 84: {
        startRequest(type);
        final String[] replicationMasterAndId = server.getReplicationMasterAndId();
        final String master = replicationMasterAndId[0];
        final String id = replicationMasterAndId[1];
        writeSuccessHeader();
        responseOutput.writeBoolean(master != null);
        if (master != null) {
          responseOutput.writeUTF(master);
        }
        responseOutput.writeBoolean(id != null);
        if (id != null) {
          responseOutput.writeUTF(id);
        }
        break;
      }
      // Reconfigures the replicator; both strings are optional.
      case 85: {
        final String master = requestInput.readBoolean() ? requestInput.readUTF() : null;
        final String replicatorId = requestInput.readBoolean() ? requestInput.readUTF() : null;
        startRequest(type);
        session.getFederation().reconfigureReplicator(master, replicatorId);
        writeSuccessHeader();
        break;
      }
      // Name of the database at the given page.
      case 86: {
        final long dbpage = requestInput.readLong();
        startRequest(type);
        final DatabaseImpl dbref = session.getDatabaseRef(dbpage);
        final String name = dbref.getName();
        writeSuccessHeader();
        responseOutput.writeUTF(name);
        break;
      }
      // Renames the database at the given page.
      case 87: {
        final long dbpage = requestInput.readLong();
        final String newDatabaseName = requestInput.readUTF();
        startRequest(type);
        final DatabaseImpl dbref = session.getDatabaseRef(dbpage);
        dbref.renameDatabase(newDatabaseName);
        writeSuccessHeader();
        break;
      }
      // Reads the server's store-stack-trace-in-lock flag; type 89 sets it.
      case 88: {
        startRequest(type);
        final boolean storeStackTraceInLock = server.getStoreStackTraceInLock();
        writeSuccessHeader();
        responseOutput.writeBoolean(storeStackTraceInLock);
        break;
      }
      case 89: {
        final boolean storeStackTraceInLock = requestInput.readBoolean();
        startRequest(type);
        server.setStoreStackTraceInLock(storeStackTraceInLock);
        writeSuccessHeader();
        break;
      }
      // Session name, optional in both directions; type 91 sets it, and false clears it to null.
      case 90: {
        startRequest(type);
        final String name = session.getSessionName();
        writeSuccessHeader();
        responseOutput.writeBoolean(name != null);
        if (name != null) {
          responseOutput.writeUTF(name);
        }
        break;
      }
      case 91: {
        final String name = requestInput.readBoolean() ? requestInput.readUTF() : null;
        startRequest(type);
        session.setSessionName(name);
        writeSuccessHeader();
        break;
      }
      // Number of storage pages of the concurrent index.
      case 92: {
        final long rootpage = requestInput.readLong();
        final boolean lockData = requestInput.readBoolean();
        startRequest(type);
        final long pages = session.getConcurrentIndex(rootpage, lockData).getStoragePages();
        writeSuccessHeader();
        responseOutput.writeLong(pages);
        break;
      }
      // Sends the first three entries of the index's statistics array.
      case 93: {
        final long rootpage = requestInput.readLong();
        final boolean lockData = requestInput.readBoolean();
        startRequest(type);
        final long[] statistics = session.getConcurrentIndex(rootpage, lockData).getStatistics();
        writeSuccessHeader();
        responseOutput.writeLong(statistics[0]);
        responseOutput.writeLong(statistics[1]);
        responseOutput.writeLong(statistics[2]);
        break;
      }
      // Storage pages of a namebase, as an int.
      case 94: {
        final long rootpage = requestInput.readLong();
        startRequest(type);
        final int pages = session.getConcurrentNamebase(rootpage).getStoragePages();
        writeSuccessHeader();
        responseOutput.writeInt(pages);
        break;
      }
      // Full-text query on a concurrent index. The key type list comes first, then the query
      // object, the position of the full-text key and the fixed key count. The results go through
      // writeQueryResult, with query.isCaseSensitive() passed as its needScore flag.
      case 95: {
        final long rootpage = requestInput.readLong();
        final int keyTypeListSize = requestInput.readInt();
        final List<Integer> keyTypeList = Lists.newArrayListWithExpectedSize(keyTypeListSize);
        for (int i = 0; i < keyTypeListSize; i++) {
          keyTypeList.add(requestInput.readInt());
        }
        final FtsIndexAccess query = readObject();
        final int ftiIndex = requestInput.readInt();
        final int size = requestInput.readInt();
        List<Object> fixedKeys = null;
        // A count of 0 gives a null list. Otherwise the fixed keys are read as objects except at
        // the full-text position, which gets null without reading. With size 3 and position 1, two
        // objects are read and the list is [k0, null, k2].
        if (size != 0) {
          fixedKeys = Lists.newArrayListWithExpectedSize(size);
          for (int i = 0; i < size; i++) {
            if (i == ftiIndex) {
              fixedKeys.add(null);
            } else {
              fixedKeys.add(readObject());
            }
          }
        }
        final Predicate<Object> filter = readObject();
        final long numberOfIndexedValues = requestInput.readLong();
        final boolean lockData = requestInput.readBoolean();
        final ComparableRange<Date> dateRange = requestInput.readDateRange();
        startRequest(type);
        final ClosableIterator iterator = session.getConcurrentIndex(rootpage, lockData).openQueryResults(
                keyTypeList, query, fixedKeys, ftiIndex, filter, numberOfIndexedValues, dateRange);
        writeQueryResult(iterator, query.isCaseSensitive(), null);
        break;
      }
      // Waits up to the timeout for the index's first node under the given lock type and date
      // range, and sends back the long value.
      case 96: {
        final long rootpage = requestInput.readLong();
        final int lockType = requestInput.readInt();
        final long timeout = requestInput.readLong();
        final boolean lockData = requestInput.readBoolean();
        final ComparableRange<Date> dateRange = requestInput.readDateRange();
        startRequest(type);
        final long value = session.getConcurrentIndex(rootpage, lockData).waitForFirstNode(lockType, timeout, dateRange);
        writeSuccessHeader();
        responseOutput.writeLong(value);
        break;
      }
      // Makes this session a copy of another connection's session, found by socket address.
      // Database, user, groups and system flag are copied first, then the database and user names,
      // then the rest through doCloneSessionFrom. The reply is the resulting read-only mode and
      // transaction id.
      case 97: {
        final SocketAddress address = readObject();
        startRequest(type);
        // The other handler's session field is read directly.
        final Session source = server.getReceiver(address).session;
        session.setPrimaryDatabaseAndUser(source.getDatabasePage(), source.getUserId(), source.getGroupIds(),
                source.isSystemSession(), false);
        session.setPrimaryDatabaseAndUserNames(source.getCurrentDatabaseName(), source.getCurrentUserName());
        session.doCloneSessionFrom(source);
        final boolean readonly = session.getReadOnlyMode();
        final long transactionId = session.getTransactionId();
        writeSuccessHeader();
        responseOutput.writeBoolean(readonly);
        responseOutput.writeLong(transactionId);
        break;
      }
      // External index request selected by a sub-code byte: number of keys, number of values,
      // storage size, or removal of all keys. Any other sub-code fails after all arguments are
      // read.
      case 98: {
        final byte requestFlag = requestInput.readByte();
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final SegmentBase segment = readSegmentRef(type);
        final long result;
        if (requestFlag == ExternalIndexSecondaryCode.NUMBER_OF_KEYS.value) {
          result = session.getExternalIndexNumberOfKeys(segment, liCtx);
        } else if (requestFlag == ExternalIndexSecondaryCode.NUMBER_OF_VALUES.value) {
          result = session.getExternalIndexNumberOfValues(segment, liCtx);
        } else if (requestFlag == ExternalIndexSecondaryCode.STORAGE_SIZE.value) {
          result = session.externalIndexGetStorageSize(segment, liCtx);
        } else if (requestFlag == ExternalIndexSecondaryCode.REMOVE_ALL_KEYS.value) {
          session.externalIndexRemoveAllKeys(segment, liCtx);
          // Removal has no count to return, so the reply carries 0.
          result = 0;
        } else {
          throw new MinetraException(MinetraException.INVALID_PARAMETER, "Unexpected request type for External Index "
                  + requestFlag);
        }
        writeSuccessHeader();
        responseOutput.writeLong(result);
        break;
      }
      // Creates an external index for an owner; the root segment id is optional.
      case 99: {
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final long ownerid = requestInput.readLong();
        final Boolean hasRootSegment = requestInput.readBoolean();
        final String rootSegment;
        if (hasRootSegment) {
          rootSegment = requestInput.readUTF();
        } else {
          rootSegment = null;
        }
        startRequest(type);
        session.externalIndexCreate(liCtx, rootSegment, ownerid);
        writeSuccessHeader();
        break;
      }
      // Two descriptors and two segment references. The first reference is read without
      // startRequest, so readSegmentRef on the second marks the end of the arguments.
      case 100: {
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final ExternalIndexDescriptor liCtx2 = ExternalIndexDescriptor.read(requestInput);
        final SegmentBase segment = readSegmentRefByType(false, type);
        final SegmentBase segment2 = readSegmentRef(type);
        session.externalIndexAddIndex(segment, segment2, liCtx, liCtx2);
        writeSuccessHeader();
        break;
      }
      // Adds an entry to an external index; the element tree is a serialized collection read
      // first.
      case 101: {
        final Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree = readObject();
        final long nodeID = requestInput.readLong();
        final boolean noLogging = requestInput.readBoolean();
        final int indexOptions = requestInput.readInt();
        final ComparableRange<Date> dateRange = requestInput.readDateRange();
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final SegmentBase segment = readSegmentRef(type);
        session.externalIndexAddEntry(segment, tree, nodeID, dateRange, noLogging, indexOptions, liCtx);
        writeSuccessHeader();
        break;
      }
      // Removes an entry; the tree is preceded by a presence flag, and false passes null.
      case 102: {
        final Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree = requestInput.readBoolean()
            ? readObject() : null;
        final long nodeID = requestInput.readLong();
        final int indexOptions = requestInput.readInt();
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final SegmentBase segment = readSegmentRef(type);
        session.externalIndexRemoveEntry(segment, tree, nodeID, indexOptions, liCtx);
        writeSuccessHeader();
        break;
      }
      // Creates the segment's internal structures; the two flags are read after the reference.
      case 103: {
        final SegmentBase segment = readSegmentRef(type);
        final boolean liSegm = requestInput.readBoolean();
        final boolean inNewTransaction = requestInput.readBoolean();
        session.createSegmentInternalStructures(segment, liSegm, inNewTransaction);
        writeSuccessHeader();
        break;
      }
      // Next batch from a result set parked by writeQueryResult, in the layout of
      // writeResultValues. Unlike the first reply, no id or size estimate follows the values.
      case 104: {
        final int id = requestInput.readInt();
        startRequest(type);
        final Pair<ClosableIterator, Boolean> pair = getResultSet(id);
        // The score flag stored with the iterator keeps every batch in the same layout as the
        // first.
        final ClosableIterator iterator = pair.first;
        final boolean needScore = pair.second;
        if (iterator == null) {
          throw new MinetraException(MinetraException.OBJECT_CLOSED, MinetraIndexQueryResultIf.class.getName());
        }

        int n = 0;
        long[] values = null;
        double[] scores = null;
        List<List<Collection<String>>> indexPathsValues = null;
        List<Object> sortedFieldsValues = null;
        if (iterator.hasNextValue()) {
          values = new long[DEFAULT_BATCH_SIZE];
          scores = (needScore) ? new double[DEFAULT_BATCH_SIZE] : null;
          indexPathsValues = Lists.newArrayListWithExpectedSize(DEFAULT_BATCH_SIZE);
          sortedFieldsValues = Lists.newArrayListWithExpectedSize(DEFAULT_BATCH_SIZE);
          do {
            values[n] = iterator.nextValue();
            if (needScore) {
              scores[n] = iterator.getScore();
            }
            indexPathsValues.add(iterator.getIndexPathsValues());
            // Sort field values exist only for external index results; other iterators get null,
            // which is sent as -1.
            if (iterator instanceof ExternalIndexResultReader) {
              sortedFieldsValues.add(((ExternalIndexResultReader) iterator).getSortedFieldsValues());
            } else {
              sortedFieldsValues.add(null);
            }
            n++;
          } while ((n < values.length) && iterator.hasNextValue());
        } else {
          // A result set found empty is closed and its slot nulled, and the reply has count 0.
          iterator.close();
          resultSets.set(id, null);
        }
        writeSuccessHeader();
        writeResultValues(n, values, scores, indexPathsValues, sortedFieldsValues);
        break;
      }
      // Warms up an external index for the given extensions; everything warmup prints is returned
      // as one UTF string.
      case 105: {
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final int size = requestInput.readInt();
        final List<String> extensions = Lists.newArrayList();
        for (int i = 0; i < size; i++) {
          final String extension = requestInput.readUTF();
          extensions.add(extension);
        }
        startRequest(type);

        final ByteArrayOutputStream bas = new ByteArrayOutputStream();
        final PrintWriter pw = new PrintWriter(new OutputStreamWriter(bas, "UTF-8"));

        session.externalIndexWarmup(liCtx, extensions, pw);
        pw.flush();

        writeSuccessHeader();
        responseOutput.writeUTF(bas.toString("UTF-8"));
        break;
      }
      // Reads the session's XA option; type 108 sets it.
      case 107: {
        startRequest(type);
        final boolean xa = session.getXaOption();
        writeSuccessHeader();
        responseOutput.writeBoolean(xa);
        break;
      }
      case 108: {
        final boolean xa = requestInput.readBoolean();
        startRequest(type);
        session.setXaOption(xa);
        writeSuccessHeader();
        break;
      }
      // Prepared XA transactions known to the server, each as an int-length global id, an
      // int-length branch qualifier and the format id.
      case 109: {
        startRequest(type);
        final Xid[] xids = server.getPreparedXids();
        writeSuccessHeader();
        responseOutput.writeInt(xids.length);
        for (int i = 0; i < xids.length; i++) {
          final byte[] gtrid = xids[i].getGlobalTransactionId();
          final byte[] bqual = xids[i].getBranchQualifier();
          final int formatId = xids[i].getFormatId();
          responseOutput.writeInt(gtrid.length);
          responseOutput.write(gtrid, 0, gtrid.length);
          responseOutput.writeInt(bqual.length);
          responseOutput.write(bqual, 0, bqual.length);
          responseOutput.writeInt(formatId);
        }
        break;
      }
      // Commits a recovered XA transaction. The outcome follows the success header: true on
      // success, or false with the XAException error code.
      case 110: {
        try {
          final Xid xid = readXid();
          startRequest(type);
          // The success header is written in a finally block, so it precedes the outcome flag both
          // when the commit succeeds and when it throws an XAException.
          try {
            server.commitRecoveredXATransaction(xid);
          } finally {
            writeSuccessHeader();
          }
          responseOutput.writeBoolean(true);
        } catch (final XAException xa) {
          responseOutput.writeBoolean(false);
          responseOutput.writeInt(xa.errorCode);
        }
        break;
      }
      // Rolls back a recovered XA transaction, with the same reply layout as type 110.
      case 111: {
        try {
          final Xid xid = readXid();
          startRequest(type);
          try {
            server.rollbackRecoveredXATransaction(xid);
          } finally {
            writeSuccessHeader();
          }
          responseOutput.writeBoolean(true);
        } catch (final XAException xa) {
          responseOutput.writeBoolean(false);
          responseOutput.writeInt(xa.errorCode);
        }
        break;
      }
      // Forgets a recovered XA transaction, with the same reply layout as type 110.
      case 112: {
        try {
          final Xid xid = readXid();
          startRequest(type);
          try {
            server.forgetRecoveredXaTransaction(xid);
          } finally {
            writeSuccessHeader();
          }
          responseOutput.writeBoolean(true);
        } catch (final XAException xa) {
          responseOutput.writeBoolean(false);
          responseOutput.writeInt(xa.errorCode);
        }
        break;
      }
      // Reads the session's wait-in-prepared-state timeout; type 114 sets it.
      case 113: {
        startRequest(type);
        final long timeout = session.getWaitInPreparedStateTimeout();
        writeSuccessHeader();
        responseOutput.writeLong(timeout);
        break;
      }
      case 114: {
        final long timeout = requestInput.readLong();
        startRequest(type);
        session.setWaitInPreparedStateTimeout(timeout);
        writeSuccessHeader();
        break;
      }
      // Number of keys in the concurrent index.
      case 115: {
        long rootpage = requestInput.readLong();
        boolean lockData = requestInput.readBoolean();
        startRequest(type);
        long count = session.getConcurrentIndex(rootpage, lockData)
                .countNumberOfKeys();
        writeSuccessHeader();
        responseOutput.writeLong(count);
        break;
      }
      // External index query. The order-by-score flag is sent only when scores are required;
      // conditions, order-by clauses, index path lists and the debug object are serialized
      // objects. The debug object goes back to the client before the values when it is enabled.
      case 116: {
        final boolean requiresScore = requestInput.readBoolean();
        final boolean orderByScore;
        if (requiresScore) {
          orderByScore = requestInput.readBoolean();
        } else {
          orderByScore = false;
        }
        final List<ExternallyOptimizableConditionIf> conditions = readObject();
        final List<OrderByClauseIf> clauses = readObject();
        final List<List<PathStep>> indexPathsValues = readObject();
        final int resultsWindowSize = requestInput.readInt();
        final ExternalOptimizerDebugIf debug = readObject();
        final boolean needParallelism = requestInput.readBoolean();
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final SegmentBase segment = readSegmentRef(type);
        final ComparableRange<Date> dateRange = requestInput.readDateRange();
        final ClosableIterator results = session.externalIndexExecute(segment, requiresScore, orderByScore,
                conditions, clauses, indexPathsValues, resultsWindowSize, debug, needParallelism, liCtx, dateRange);
        writeQueryResult(results, requiresScore, debug);
        break;
      }
      // Closes all external indexes on a segment.
      case 117: {
        final SegmentBase segment = readSegmentRef(type);
        session.externalIndexCloseAllOnSegment(segment);
        writeSuccessHeader();
        break;
      }
      // Adds a sub-path to an external index; the plugin object is read as Object and cast to
      // MinetraSubPathIf after the segment reference.
      case 118: {
        final String path = requestInput.readUTF();
        final Object request = readObject();
        final boolean checkConsistency = requestInput.readBoolean();
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final SegmentBase segment = readSegmentRef(type);
        final MinetraSubPathIf requestPlugin = (MinetraSubPathIf) request;
        session.externalIndexAddSubPath(segment, path, requestPlugin, liCtx, checkConsistency);
        writeSuccessHeader();
        break;
      }
      // Replies whether the external index is corrupt.
      case 119: {
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final SegmentBase segment = readSegmentRef(type);
        final boolean isCorrupt = session.externalIndexIsCorrupt(segment, liCtx);
        writeSuccessHeader();
        responseOutput.writeBoolean(isCorrupt);
        break;
      }
      // Replies whether the server has a registered replicator.
      case 120: {
        startRequest(type);
        final boolean result = server.hasRegisteredReplicator();
        writeSuccessHeader();
        responseOutput.writeBoolean(result);
        break;
      }
      // Creates external index structures. Structure type, segment, configuration and UUID are
      // read in that order, the segment without startRequest because two objects follow it.
      case 121: {
        final ExternalIndex.ExternalStructureType opType = readObject();
        final SegmentBase segment = readSegmentRefByType(false, type);
        final MinetraExternalIndexConfigurationIf config = readObject();
        final UUID uuid = readObject();
        startRequest(type);
        final long pageid = session.createExternalIndexStructures(segment, opType, config, uuid);
        writeSuccessHeader();
        responseOutput.writeLong(pageid);
        break;
      }
      // Sends the external index configuration as a serialized object.
      case 122: {
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        startRequest(type);
        final MinetraExternalIndexConfigurationIf config = session.externalIndexGetConfig(liCtx);
        // A configuration that is not Serializable cannot go through writeObject, so it is
        // rejected as an internal error before the success header.
        if (!(config instanceof Serializable)) {
          throw new MinetraException(MinetraException.INTERNAL_ERROR, "");
        }
        writeSuccessHeader();
        writeObject(config);
        break;
      }
      // Segment LI list id as a long.
      case 123: {
        final SegmentBase segment = readSegmentRef(type);
        final long pageid = session.getSegmentLIListId(segment);
        writeSuccessHeader();
        responseOutput.writeLong(pageid);
        break;
      }
      // Sets the allocation extent size of a segment named by id.
      case 124: {
        final String segId = requestInput.readUTF();
        final int size = requestInput.readInt();
        startRequest(type);
        session.setAllocationExtentSize(segId, size);
        writeSuccessHeader();
        break;
      }
      // Deletes an external index and returns the ids of the segments deleted with it.
      case 125: {
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final SegmentBase segment = readSegmentRef(type);
        final Collection<String> deletedSegmIds = session.externalIndexDelete(segment, liCtx);
        writeSuccessHeader();
        responseOutput.writeInt(deletedSegmIds.size());
        for (final String id : deletedSegmIds) {
          responseOutput.writeUTF(id);
        }
        break;
      }
      // All page ids of the external index structures, as a count and longs.
      case 126: {
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        startRequest(type);
        final List<Long> pages = session.getExternalIndexStructuresAllPages(liCtx);
        writeSuccessHeader();
        responseOutput.writeInt(pages.size());
        for (int i = 0; i < pages.size(); i++) {
          responseOutput.writeLong(pages.get(i));
        }
        break;
      }
      // Upgrades external indexes while segments of a database are attached. The reply is the
      // number of index names, then for each name its segment count and, per segment, its id and
      // either 0 or 1 followed by a second string.
      case 127: {
        final String database = requestInput.readUTF();
        final Set<String> segments = Sets.newLinkedHashSet();
        final int count = requestInput.readInt();
        for (int i = 0; i < count; i++) {
          segments.add(requestInput.readUTF());
        }
        startRequest(type);
        final Multimap<String, Pair<String, String>> updates = session
                .upgradeExternalIndexesDuringAttach(null, database, segments);
        writeSuccessHeader();
        // A null result is sent as 0 indexes; the assertions state that a non-null result has at
        // least one name with at least one segment.
        if (updates != null) {
          assert (updates.size() > 0);
          responseOutput.writeInt(updates.keySet().size());
          for (final String key : updates.keySet()) {
            assert (updates.get(key).size() > 0);

            // liName
            responseOutput.writeUTF(key);

            // numSegms
            responseOutput.writeInt(updates.get(key).size());
            for (final Pair<String, String> segInfo : updates.get(key)) {

              // segmName
              responseOutput.writeUTF(segInfo.first);

              // The marker int tells whether a second string follows for this segment.
              if (segInfo.second == null) {
                responseOutput.writeInt(0);
              } else {
                responseOutput.writeInt(1);
                responseOutput.writeUTF(segInfo.second);
              }
            }
          }
        } else {
          responseOutput.writeInt(0); // numEindexes
        }
        break;
      }
      // Sets the server's debug mode.
      case 128: {
        final boolean dm = requestInput.readBoolean();
        startRequest(type);
        server.setDebugMode(dm);
        writeSuccessHeader();
        break;
      }
      // Creates a checkpoint on the server; type 130 destroys the checkpointer.
      case 129: {
        startRequest(type);
        server.createCheckpoint();
        writeSuccessHeader();
        break;
      }
      case 130: {
        startRequest(type);
        server.destroyCheckpointer();
        writeSuccessHeader();
        break;
      }
      // Suspends new read-only transactions; type 132 resumes them with a transaction id and an
      // optional detach point.
      case 131: {
        startRequest(type);
        server.suspendNewReadOnlyTransactions(null);
        writeSuccessHeader();
        break;
      }
      case 132: {
        final long transactionId = requestInput.readLong();
        String detachPoint = null;
        if (requestInput.readBoolean()) {
          detachPoint = requestInput.readUTF();
        }
        startRequest(type);
        server.resumeNewReadOnlyTransactions(null, transactionId, detachPoint);
        writeSuccessHeader();
        break;
      }
      // Segment usage and state travel as enum constant names and are converted with valueOf after
      // startRequest, so an unknown name fails with an in-band IllegalArgumentException.
      case 133: {
        final String usage = requestInput.readUTF();
        final SegmentBase segment = readSegmentRef(type);
        segment.setUsage(MinetraSegmentIf.SegmentUsage.valueOf(usage));
        writeSuccessHeader();
        break;
      }
      // Segment usage as its enum name.
      case 134: {
        final SegmentBase segment = readSegmentRef(type);
        final String usage = segment.getUsage().toString();
        writeSuccessHeader();
        responseOutput.writeUTF(usage);
        break;
      }
      // Sets segment state by enum name, like type 133.
      case 135: {
        final String state = requestInput.readUTF();
        final SegmentBase segment = readSegmentRef(type);
        segment.setState(MinetraSegmentIf.SegmentState.valueOf(state));
        writeSuccessHeader();
        break;
      }
      // Segment state as its enum name.
      case 136: {
        final SegmentBase segment = readSegmentRef(type);
        final String state = segment.getState().toString();
        writeSuccessHeader();
        responseOutput.writeUTF(state);
        break;
      }
      // Attaches a segment, which must be a LocalSegment; the optional binding string comes last
      // before the reference. The reply is the node string from attachSegment.
      case 137: {
        final boolean requireDetachPoint = requestInput.readBoolean();
        final boolean alreadyDetached = requestInput.readBoolean();
        final boolean forced = requestInput.readBoolean();
        final String binding = requestInput.readBoolean() ? requestInput.readUTF() : null;
        final LocalSegment segment = (LocalSegment) readSegmentRef(type);
        final String node = segment.attachSegment(requireDetachPoint, forced, alreadyDetached, binding);
        writeSuccessHeader();
        responseOutput.writeUTF(node);
        break;
      }
      // Detaches a segment, with the flag telling whether it is a detach point.
      case 138: {
        final boolean isDetachPoint = requestInput.readBoolean();
        final SegmentBase segment = readSegmentRef(type);
        segment.detach(isDetachPoint);
        writeSuccessHeader();
        break;
      }
      // Library page id of a segment.
      case 139: {
        final SegmentBase segment = readSegmentRef(type);
        final long pageid = segment.getLibraryPageId();
        writeSuccessHeader();
        responseOutput.writeLong(pageid);
        break;
      }
      // Library backup over a backup socket, as in type 40. Each long is a page-and-slot value
      // from which a DomLibrary is opened.
      case 140: {
        final int id = requestInput.readInt();
        int count = requestInput.readInt();
        // A linked set drops duplicate page-and-slot values while keeping their order.
        final Collection<Long> pageAndSlots = Sets.newLinkedHashSet();
        while (count-- > 0) {
          pageAndSlots.add(requestInput.readLong());
        }
        startRequest(type);
        final Socket backupSocket = connectionListener.takeBackupSocket(id);
        try {
          WritableByteChannel channel = backupSocket.getChannel();
          if (channel == null) {
            final OutputStream stream = backupSocket.getOutputStream();
            channel = Channels.newChannel(stream);
          }
          final Collection<MinetraLibraryIf> libraries = new HashSet<MinetraLibraryIf>();
          for (final Long ps : pageAndSlots) {
            // StoredObject splits the value into the page, loaded through the session, and the
            // slot.
            final Page page = StoredObject.getPageFromPS(session, ps);
            final int slot = StoredObject.getSlotFromPS(ps);
            final DomLibrary library = new DomLibrary(page, slot);
            libraries.add(library);
          }
          session.backupLibrary(libraries, channel);
        } finally {
          backupSocket.close();
        }
        writeSuccessHeader();
        break;
      }
      // Library path of a segment, sent as false when null.
      case 141: {
        final SegmentBase segment = readSegmentRef(type);
        final String libraryPath = segment.getLibraryPath();
        writeSuccessHeader();
        if (libraryPath == null) {
          responseOutput.writeBoolean(false);
        } else {
          responseOutput.writeBoolean(true);
          responseOutput.writeUTF(libraryPath);
        }
        break;
      }
      // Sets the library path of a segment; the path is optional.
      case 142: {
        final String libraryPath = requestInput.readBoolean() ? requestInput.readUTF() : null;
        final SegmentBase segment = readSegmentRef(type);
        segment.setLibraryPath(libraryPath);
        writeSuccessHeader();
        break;
      }
      // Library id of a segment; type 144 sets it.
      case 143: {
        final SegmentBase segment = readSegmentRef(type);
        final long libraryId = segment.getLibraryId();
        writeSuccessHeader();
        responseOutput.writeLong(libraryId);
        break;
      }
      case 144: {
        final long libraryId = requestInput.readLong();
        final SegmentBase segment = readSegmentRef(type);
        segment.setLibraryId(libraryId);
        writeSuccessHeader();
        break;
      }
      // Checks and sets a segment's usage for library creation from five flags and a parent
      // segment id, and replies with the resulting usage name.
      case 145: {
        final boolean detachable = requestInput.readBoolean();
        final boolean isParentDetachable = requestInput.readBoolean();
        final boolean isParentOnDetachableSeg = requestInput.readBoolean();
        final boolean inParent = requestInput.readBoolean();
        final boolean notInAncestor = requestInput.readBoolean();
        final String parentSegId = requestInput.readUTF();
        final SegmentBase segment = readSegmentRef(type);
        final MinetraSegmentIf.SegmentUsage usage = segment.checkAndSetUsageForLibraryCreation(detachable, isParentDetachable,
                isParentOnDetachableSeg, inParent,
                notInAncestor, parentSegId);
        writeSuccessHeader();
        responseOutput.writeUTF(usage.toString());
        break;
      }
      // Same as type 145 for child segment setting, with its own five flags and a parent id.
      case 146: {
        final boolean detachable = requestInput.readBoolean();
        final boolean isOnDetachableSeg = requestInput.readBoolean();
        final boolean inSelf = requestInput.readBoolean();
        final boolean hasAncestor = requestInput.readBoolean();
        final boolean inAncestor = requestInput.readBoolean();
        final String parentId = requestInput.readUTF();
        final SegmentBase segment = readSegmentRef(type);
        final MinetraSegmentIf.SegmentUsage usage = segment.checkAndSetUsageForChildSegmentSetting(detachable, isOnDetachableSeg, inSelf,
                hasAncestor, inAncestor, parentId);
        writeSuccessHeader();
        responseOutput.writeUTF(usage.toString());
        break;
      }
      // processInSC selects isEmptyAfterCleanup over isEmpty.
      case 147: {
        final SegmentBase segment = readSegmentRef(type);
        final boolean processInSC = requestInput.readBoolean();
        final boolean empty;
        if (processInSC) {
          empty = segment.isEmptyAfterCleanup();
        } else {
          empty = segment.isEmpty();
        }
        writeSuccessHeader();
        responseOutput.writeBoolean(empty);
        break;
      }
      // The boolean sent is the result of the segment's isUsable.
      case 148: {
        final SegmentBase segment = readSegmentRef(type);
        final boolean corrupted = segment.isUsable();
        writeSuccessHeader();
        responseOutput.writeBoolean(corrupted);
        break;
      }
      // Sets the segment's usable flag.
      case 149: {
        final boolean usable = requestInput.readBoolean();
        final SegmentBase segment = readSegmentRef(type);
        segment.setUsable(usable);
        writeSuccessHeader();
        break;
      }
      // Unusable libraries of a database, as a count and strings.
      case 150: {
        final long dbpage = requestInput.readLong();
        startRequest(type);
        final DatabaseImpl dbref = session.getDatabaseRef(dbpage);
        final Collection<String> libraries = session.getAllUnusableLibraries(dbref);
        final int num = libraries.size();
        writeSuccessHeader();
        responseOutput.writeInt(num);
        for (final Iterator<String> it = libraries.iterator(); it.hasNext(); ) {
          responseOutput.writeUTF(it.next());
        }
        break;
      }
      // Unusable external indexes are sent as a count and then one serialized object each.
      case 151: {
        startRequest(type);
        final Collection<MinetraExternalIndexInfoIf> indexes = session.getAllUnusableExternalIndexesInternal();
        final int num = indexes.size();
        writeSuccessHeader();
        responseOutput.writeInt(num);
        for (final Iterator<MinetraExternalIndexInfoIf> it = indexes.iterator(); it.hasNext(); ) {
          writeObject(it.next());
        }
        break;
      }
      // Ids of all detachable root descendants of a segment.
      case 152: {
        final SegmentBase segment = readSegmentRef(type);
        final Collection<String> segments = segment.getAllDetachableRootDescendants();
        final int num = segments.size();
        writeSuccessHeader();
        responseOutput.writeInt(num);
        for (final Iterator<String> it = segments.iterator(); it.hasNext(); ) {
          responseOutput.writeUTF(it.next());
        }
        break;
      }
      // Flushes the segment's writable pages to disk.
      case 153: {
        final SegmentBase segment = readSegmentRef(type);
        segment.flushWritablePagesOnDisk();
        writeSuccessHeader();
        break;
      }
      // Adds a page to, or removes it from, the session's pages map for a segment named by id.
      case 154: {
        final String segId = requestInput.readUTF();
        final long pageId = requestInput.readLong();
        final boolean add = requestInput.readBoolean();
        startRequest(type);
        session.setSegmentPagesMap(segId, new Page(session, pageId), add);
        writeSuccessHeader();
        break;
      }
      // Raises or lowers the server's count of backups in progress.
      case 155: {
        final boolean increase = requestInput.readBoolean();
        startRequest(type);
        // The update is made while holding the server's monitor.
        synchronized (server) {
          server.setBackupsInProgress(increase);
        }
        writeSuccessHeader();
        break;
      }
      // Replies whether the segment is empty and its Lucene index deleted.
      case 156: {
        final SegmentBase segment = readSegmentRef(type);
        final boolean result = segment.isEmptyAndLuceneIndexDeleted();
        writeSuccessHeader();
        responseOutput.writeBoolean(result);
        break;
      }
      // Removes a sub-path from an external index; the inverse of type 118, without a plugin
      // object.
      case 157: {
        final String path = requestInput.readUTF();
        final boolean checkConsistency = requestInput.readBoolean();
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final SegmentBase segment = readSegmentRef(type);
        session.externalIndexRemoveSubPath(segment, path, liCtx, checkConsistency);
        writeSuccessHeader();
        break;
      }
      // Casts the session to TransactionSession to set the skip-writable-check flag, passing -1 as
      // the second argument.
      case 158: {
        final boolean skip = requestInput.readBoolean();
        startRequest(type);
        ((TransactionSession) session).setSkipWritableCheck(skip, -1);
        writeSuccessHeader();
        break;
      }
      // Node names of the server, as a count and strings; type 2 sends the same list when
      // beginning a transaction.
      case 159: {
        startRequest(type);
        final Set<String> nodeSet = session.getServer().getNodeNames();
        writeSuccessHeader();
        final int count = nodeSet.size();
        responseOutput.writeInt(count);
        for (final String node : nodeSet) {
          responseOutput.writeUTF(node);
        }
        break;
      }
      // Adds a node with its host, port and log directories; the directories form a new
      // LogConfiguration for that node.
      case 160: {
        final String nodeName = requestInput.readUTF();
        final String host = requestInput.readUTF();
        final int port = requestInput.readInt();
        final int size = requestInput.readInt();
        final List<String> logPaths = Lists.newArrayListWithCapacity(size);
        for (int i = 0; i < size; i++) {
          logPaths.add(requestInput.readUTF());
        }
        startRequest(type);
        final LogConfiguration logConfig = new LogConfiguration(nodeName, logPaths);
        session.getFederation().addNodeWithLogConfig(nodeName, host, port, logConfig);
        writeSuccessHeader();
        break;
      }
      // Removes a node from the federation.
      case 161: {
        final String nodeName = requestInput.readUTF();
        startRequest(type);
        session.getFederation().removeNode(nodeName);
        writeSuccessHeader();
        break;
      }
      // Updates a node's host, port and log path.
      case 162: {
        final String nodeName = requestInput.readUTF();
        final String host = requestInput.readUTF();
        final int port = requestInput.readInt();
        String logPath = requestInput.readUTF();
        // An empty log path is passed as null.
        if (logPath.length() <= 0) {
          logPath = null;
        }
        startRequest(type);
        session.getFederation().updateNode(nodeName, host, port, logPath);
        writeSuccessHeader();
        break;
      }
      // Segment access information, for either a segment reference or a file id. The reply is the
      // database page, segment id, four flags, the binding nodes, the selected node, the file id
      // and all file ids.
      case 163: {
        final boolean isSegmentRef = requestInput.readBoolean();
        final SegmentInfo segAccessInfo;
        // The reference branch gets startRequest from readSegmentRef; the file-id branch calls it
        // directly.
        if (isSegmentRef) {
          segAccessInfo = server.getSegmentInfo(readSegmentRef(type));
        } else {
          final int fileid = requestInput.readInt();
          startRequest(type);
          segAccessInfo = server.getSegmentInfo(fileid);
        }
        writeSuccessHeader();
        responseOutput.writeLong(segAccessInfo.getDatabasePage());
        responseOutput.writeUTF(segAccessInfo.getSegmentId());
        responseOutput.writeBoolean(segAccessInfo.isDetachable());
        responseOutput.writeBoolean(segAccessInfo.isReadOnly());
        responseOutput.writeBoolean(segAccessInfo.isDetachableRoot());
        responseOutput.writeBoolean(segAccessInfo.isTemporary());
        final Collection<String> bindings = segAccessInfo.getBindingNodes();
        responseOutput.writeInt(bindings.size());
        for (final String node : bindings) {
          responseOutput.writeUTF(node);
        }
        responseOutput.writeUTF(segAccessInfo.getSelectedNode());
        responseOutput.writeInt(segAccessInfo.getFileid());
        final Collection<Integer> fileids = segAccessInfo.getFileids();
        responseOutput.writeInt(fileids.size());
        for (final Integer id : fileids) {
          responseOutput.writeInt(id);
        }
        break;
      }
      // Address of a node, plain or SSL.
      case 164: {
        final String nodeName = requestInput.readUTF();
        final boolean ssl = requestInput.readBoolean();
        startRequest(type);
        final String nodeAddress = session.getAddressForNode(nodeName, ssl);
        writeSuccessHeader();
        responseOutput.writeUTF(nodeAddress);
        break;
      }
      // Binding node of a segment; type 166 lists all binding nodes.
      case 165: {
        final SegmentBase segment = readSegmentRef(type);
        final String node = segment.getBindingNode();
        writeSuccessHeader();
        responseOutput.writeUTF(node);
        break;
      }
      case 166: {
        final SegmentBase segment = readSegmentRef(type);
        final Collection<String> nodes = segment.getBindingNodes();
        writeSuccessHeader();
        responseOutput.writeInt(nodes.size());
        for (final String node : nodes) {
          responseOutput.writeUTF(node);
        }
        break;
      }
      // Creates a login ticket for a user and database. When expInterval is 0, createTicket builds
      // the ticket; otherwise generateTicket uses the interval. The ticket paraphrase comes from
      // the server.
      case 167: {
        final String userName = requestInput.readUTF();
        final String dbName = requestInput.readBoolean() ? requestInput.readUTF() : null;
        final long expInterval = requestInput.readLong();
        final boolean secondaryDatabase = requestInput.readBoolean();
        startRequest(type);
        // A ticket for a secondary database, or for a user other than the session's own, requires
        // administrator rights.
        if (secondaryDatabase || !userName.equals(session.getCurrentUserName())) {
          session.checkAdministrator();
        }
        // For any user other than superuser, the database must be the session's current one unless
        // it is secondary, and the user must exist there. Existence is checked in a separate
        // read-only transaction on a second session.
        if (!userName.equals("superuser")) {
          if (!secondaryDatabase && !dbName.equals(session.getCurrentDatabaseName())) {
            throw new MinetraException(MinetraException.INVALID_DATABASE_NAME, dbName);
          }
          final long databasePage;
          final Session session2;
          databasePage = (secondaryDatabase) ? session.getServer().getDatabasePageByDbName(dbName) : session
                  .getDatabasePage();
          // Remote sessions get a new server session whose database and user are set on both
          // sides, with user 0 and the system flag. Local ones borrow a session from the buffer
          // state, which must not already be joined.
          if (session.isRemoteSession()) {
            session2 = server.createSession();
            session2.setPrimaryDatabaseAndUser(databasePage, 0, null, true, false);
            ((RemoteSession) session2).setPrimaryDatabaseAndUserAtServerSide(databasePage, 0, null, true, false);
          } else {
            session2 = ((LocalServer) server).getBufferState().borrowSession("login ticket", databasePage);
            assert !session2.isJoined();
            session2.join();
          }
          // commit ends the read-only transaction on success, and the inner finally rolls back
          // when the user lookup threw. The outer finally returns or terminates the second session
          // on every path.
          try {
            session2.setReadOnlyMode(true);
            session2.begin();
            try {
              final DatabaseImpl dbRef = session2.getDatabaseInternal();
              final AbstractUser user = dbRef.createUserList().getUserByName(userName);
              if (user == null) {
                throw new MinetraException(MinetraException.USER_NOT_EXIST, userName, dbName);
              }
              session2.commit();
            } finally {
              if (session2.isOpen()) {
                session2.rollback();
              }
            }
          } finally {
            if (!session.isRemoteSession()) {
              session2.leave();
              ((LocalServer) server).getBufferState().release((TransactionSession) session2);
            } else {
              session2.terminate();
            }
          }
        }
        final String paraPhrase = server.getTicketParaphrase();
        final String ticket;
        // A zero interval selects createTicket; any other value is passed to generateTicket.
        if (expInterval != 0) {
          ticket = LoginTicket.generateTicket(userName, dbName, expInterval, paraPhrase);
        } else {
          ticket = LoginTicket.createTicket(userName, dbName, paraPhrase);
        }
        writeSuccessHeader();
        responseOutput.writeUTF(ticket);
        break;
      }
      // Types 168, 169 and 170 change, add and remove a segment's binding to a node.
      case 168: {
        final String nodeName = requestInput.readUTF();
        final SegmentBase segment = readSegmentRef(type);
        segment.changeBinding(nodeName);
        writeSuccessHeader();
        break;
      }
      case 169: {
        final String nodeName = requestInput.readUTF();
        final SegmentBase segment = readSegmentRef(type);
        segment.addBinding(nodeName);
        writeSuccessHeader();
        break;
      }
      case 170: {
        final String nodeName = requestInput.readUTF();
        final SegmentBase segment = readSegmentRef(type);
        segment.removeBinding(nodeName);
        writeSuccessHeader();
        break;
      }
      // Sends name, host, port and log path for each node server the driver knows.
      case 171: {
        startRequest(type);
        final List<MinetraNodeServerInfoIf> nodeInfoList = session.getDriver().getAllNodeServerInfo();
        writeSuccessHeader();
        responseOutput.writeInt(nodeInfoList.size());
        for (final MinetraNodeServerInfoIf nodeInfo : nodeInfoList) {
          responseOutput.writeUTF(nodeInfo.getNodeName());
          responseOutput.writeUTF(nodeInfo.getHost());
          responseOutput.writeInt(nodeInfo.getPort());
          responseOutput.writeUTF(nodeInfo.getLogPath());
        }
        break;
      }
      // Checkpoint LSN and system redo LSN from the server.
      case 172: {
        startRequest(type);
        final CheckpointState ckData = server.getCheckpointData();
        writeSuccessHeader();
        responseOutput.writeLong(ckData.getCheckpointLSN());
        responseOutput.writeLong(ckData.getSystemRedoLSN());
        break;
      }
      // Oldest undo LSN across the server.
      case 173: {
        startRequest(type);
        final long lsn = server.getGloballyOldestUndoLSN();
        writeSuccessHeader();
        responseOutput.writeLong(lsn);
        break;
      }
      // Forces the log up to the given LSN.
      case 174: {
        final long lsn = requestInput.readLong();
        startRequest(type);
        server.forceLog(lsn);
        writeSuccessHeader();
        break;
      }
      // Truncates the log at the given LSN.
      case 175: {
        final long truncateLSN = requestInput.readLong();
        startRequest(type);
        server.truncateLog(truncateLSN);
        writeSuccessHeader();
        break;
      }
      // Next LSN the server will assign.
      case 176: {
        startRequest(type);
        final long lsn = server.getNextLSN();
        writeSuccessHeader();
        responseOutput.writeLong(lsn);
        break;
      }
      // needLSN chooses between switching the log at the given LSN and shutting down subsystems.
      case 177: {
        final boolean needLSN = requestInput.readBoolean();
        long lsn = 0;
        // The LSN is on the wire only when the flag is set.
        if (needLSN) {
          lsn = requestInput.readLong();
        }
        startRequest(type);
        if (needLSN) {
          server.switchLogIfNecessary(lsn);
        } else {
          server.shutdownSubsystems();
        }
        writeSuccessHeader();
        break;
      }
      // Sets the external index state of the named segments to a new state, together with a map of
      // segment names to their previous states; states travel as enum names.
      case 178: {
        final Collection<String> segments = Sets.newLinkedHashSet();
        int count = requestInput.readInt();
        for (int i = 0; i < count; i++) {
          segments.add(requestInput.readUTF());
        }
        final MinetraSegmentIf.SegmentState newState = MinetraSegmentIf.SegmentState.valueOf(requestInput.readUTF());
        final Map<String, MinetraSegmentIf.SegmentState> oldStates = Maps.newHashMap();
        final int oldStatesSize = requestInput.readInt();
        for (int i = 0; i < oldStatesSize; i++) {
          final String key = requestInput.readUTF();
          final String value = requestInput.readUTF();
          oldStates.put(key, MinetraSegmentIf.SegmentState.valueOf(value));
        }
        startRequest(type);
        session.setExternalIndexState(segments, newState, oldStates);
        writeSuccessHeader();
        break;
      }
      // Closes external indexes on the named segments, filtered by an include or an exclude
      // string.
      case 179: {
        final Collection<String> segments = Sets.newLinkedHashSet();
        int count = requestInput.readInt();
        for (int i = 0; i < count; i++) {
          segments.add(requestInput.readUTF());
        }
        String include = null;
        String exclude = null;
        // One flag chooses which filter string follows: true for exclude, false for include. The
        // other stays null.
        if (requestInput.readBoolean()) {
          exclude = requestInput.readUTF();
        } else {
          include = requestInput.readUTF();
        }
        startRequest(type);
        session.closeExternalIndexes(segments, include, exclude);
        writeSuccessHeader();
        break;
      }
      // Prepares a tree segment; the reference must resolve to a LocalSegment.
      case 180: {
        final LocalSegment segment = (LocalSegment) readSegmentRef(type);
        segment.prepareTreeSegment();
        writeSuccessHeader();
        break;
      }
      // Replies whether the segment is reserved.
      case 185: {
        final SegmentBase segment = readSegmentRef(type);
        final boolean reserved = segment.isReserved();
        writeSuccessHeader();
        responseOutput.writeBoolean(reserved);
        break;
      }
      // Ids of the database's reserved segments.
      case 186: {
        final long dbpage = requestInput.readLong();
        startRequest(type);
        final DatabaseImpl dbref = session.getDatabaseRef(dbpage);
        final ArrayList<String> segments = new ArrayList<String>();
        for (final SegmentBase seg : dbref.getReservedSegments()) {
          segments.add(seg.getId());
        }
        final int num = segments.size();
        writeSuccessHeader();
        responseOutput.writeInt(num);
        for (int i = 0; i < num; i++) {
          responseOutput.writeUTF(segments.get(i));
        }
        break;
      }
      // Removes reserved segments of a database, all of them or only those under a library path.
      case 187: {
        final long dbpage = requestInput.readLong();
        final String libraryPath = requestInput.readBoolean() ? requestInput.readUTF() : null;
        final boolean returnSegments = requestInput.readBoolean();
        startRequest(type);
        final DatabaseImpl dbref = session.getDatabaseRef(dbpage);
        final Collection<String> removedSegments = (libraryPath == null) ? dbref.removeReservedSegments()
            : dbref.removeReservedSegments(libraryPath);
        // The removed ids are sent only when the client asks for them; otherwise the reply is the
        // header alone.
        if (returnSegments) {
          final int num = removedSegments.size();
          writeSuccessHeader();
          responseOutput.writeInt(num);
          for (final String segId : removedSegments) {
            responseOutput.writeUTF(segId);
          }
        } else {
          writeSuccessHeader();
        }
        break;
      }
      // Whole-database consistency check with the requested options, replied through
      // writeConsistencyResult.
      case 190: {
        final long dbPage = requestInput.readLong();
        final Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> checkOptions = readObject();
        final DatabaseImpl dbRef = session.getDatabaseRef(dbPage);
        startRequest(type);
        final MinetraConsistencyCheckerIf checker = session.getConsistencyChecker(dbRef);
        writeConsistencyResult(checker, checkOptions, null);
        break;
      }
      // Segment consistency check. The checker prints into an in-memory writer, whose text follows
      // the boolean result.
      case 191: {
        final long dbPage = requestInput.readLong();
        final String segmId = requestInput.readUTF();
        final DatabaseImpl dbRef = session.getDatabaseRef(dbPage);
        startRequest(type);
        final ConsistencyChecker checker = (ConsistencyChecker) session.getConsistencyChecker(dbRef);
        final ByteArrayOutputStream bas = new ByteArrayOutputStream();
        final PrintWriter pw = new PrintWriter(new OutputStreamWriter(bas, "UTF-8"));
        checker.setPrintWriter(pw);
        final boolean result = checker.isSegmentConsistent(segmId);
        pw.flush();
        final String message = bas.toString("UTF-8");
        writeSuccessHeader();
        responseOutput.writeBoolean(result);
        responseOutput.writeUTF(message);
        break;
      }
      // Calls corruptSegment on the checker with a corruption type and a parameter, both read as
      // objects.
      case 192: {
        final long dbPage = requestInput.readLong();
        final String segmId = requestInput.readUTF();
        final Segment.SegmentCorruptionType corrType = readObject();
        final Object param = readObject();
        final DatabaseImpl dbRef = session.getDatabaseRef(dbPage);
        startRequest(type);
        final KernelConsistencyChecker checker = session.getConsistencyChecker(dbRef);
        checker.corruptSegment(segmId, corrType, param);
        writeSuccessHeader();
        break;
      }
      // Opens a segment by id and replies whether its segment queue is empty.
      case 193: {
        final long dbPage = requestInput.readLong();
        final String segmId = requestInput.readUTF();
        final DatabaseImpl dbRef = session.getDatabaseRef(dbPage);
        startRequest(type);
        final SegmentBase segm = dbRef.openSegment(segmId, false);
        final boolean result = segm.isSegmentQueueEmpty();
        writeSuccessHeader();
        responseOutput.writeBoolean(result);
        break;
      }
      // Page ids of a namebase, as a count and longs.
      case 194: {
        final long rootpage = requestInput.readLong();
        startRequest(type);
        final List<Long> pages = session.getConcurrentNamebase(rootpage).getPageIds();
        writeSuccessHeader();
        responseOutput.writeInt(pages.size());
        for (final Long page : pages) {
          responseOutput.writeLong(page);
        }
        break;
      }
      // Page ids of a concurrent index.
      case 195: {
        final long rootpage = requestInput.readLong();
        final boolean lockData = requestInput.readBoolean();
        startRequest(type);
        final List<Long> result = session.getConcurrentIndex(rootpage, lockData).getPageIds();
        writeSuccessHeader();
        responseOutput.writeInt(result.size());
        for (final Long pageid : result) {
          responseOutput.writeLong(pageid);
        }
        break;
      }
      // Checks the owner of the namebase's pages; the report text is sent only when the check
      // fails.
      case 196: {
        final long rootpage = requestInput.readLong();
        final String ownerName = requestInput.readUTF();
        startRequest(type);
        final ByteArrayOutputStream bas = new ByteArrayOutputStream();
        final ReportPrinter pw = new ReportPrinter(new OutputStreamWriter(bas, "UTF-8"));
        final boolean result = session.getConcurrentNamebase(rootpage).checkPagesOwner(pw, ownerName);
        pw.flush();
        final String message = bas.toString("UTF-8");
        writeSuccessHeader();
        responseOutput.writeBoolean(result);
        if (!result) {
          responseOutput.writeUTF(message);
        }
        break;
      }
      // Same owner check for a concurrent index, always opened with lockData true.
      case 197: {
        final long rootpage = requestInput.readLong();
        final String ownerName = requestInput.readUTF();
        startRequest(type);
        final ByteArrayOutputStream bas = new ByteArrayOutputStream();
        final ReportPrinter pw = new ReportPrinter(new OutputStreamWriter(bas, "UTF-8"));
        final boolean result = session.getConcurrentIndex(rootpage, true).checkPagesOwner(pw, ownerName);
        pw.flush();
        final String message = bas.toString("UTF-8");
        writeSuccessHeader();
        responseOutput.writeBoolean(result);
        if (!result) {
          responseOutput.writeUTF(message);
        }
        break;
      }
      // Checks index nodes against a set of accepted node types. The report follows only on
      // failure.
      case 199: {
        final long rootpage = requestInput.readLong();
        final int indexOptions = requestInput.readInt();
        final Set<Integer> set = new HashSet<Integer>();
        final int size = requestInput.readInt();
        for (int i = 0; i < size; i++) {
          set.add(requestInput.readInt());
        }
        final String indexName = requestInput.readUTF();
        final boolean checkIndexNodeidValues = requestInput.readBoolean();
        startRequest(type);
        final ByteArrayOutputStream bas = new ByteArrayOutputStream();
        final ReportPrinter pw = new ReportPrinter(new OutputStreamWriter(bas, "UTF-8"));
        final Pair<Boolean, List<Long>> ret = session.getConcurrentIndex(rootpage, true).checkIndexNodes(set,
            pw, indexName, indexOptions, checkIndexNodeidValues);
        final boolean result = ret.first.booleanValue();
        pw.flush();
        final String message = bas.toString("UTF-8");
        writeSuccessHeader();
        responseOutput.writeBoolean(result);
        if (!result) {
          responseOutput.writeUTF(message);
        }
        // The list in the second field of the returned pair is sent only when node id values were
        // not checked.
        if (!checkIndexNodeidValues) {
          writeObject(ret.second);
        }
        break;
      }
      // Calls corruptLeafPageNextLink on the index with the given flag.
      case 200: {
        final long rootpage = requestInput.readLong();
        final boolean checkNextLink = requestInput.readBoolean();
        startRequest(type);
        session.getConcurrentIndex(rootpage, true).corruptLeafPageNextLink(checkNextLink);
        writeSuccessHeader();
        break;
      }
      // Consistency check of one library child. The page-and-slot value is split into page and
      // slot to build the DomLibrary passed to writeConsistencyResult.
      case 201: {
        final long ps = requestInput.readLong();
        final long dbPage = requestInput.readLong();
        final Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> checkOptions = readObject();
        final Page page = StoredObject.getPageFromPS(session, ps);
        final int slot = StoredObject.getSlotFromPS(ps);
        final DomLibrary library = new DomLibrary(page, slot);
        final DatabaseImpl dbRef = session.getDatabaseRef(dbPage);
        startRequest(type);
        final MinetraConsistencyCheckerIf checker = session.getConsistencyChecker(dbRef);
        writeConsistencyResult(checker, checkOptions, library);
        break;
      }
      // The page list object is read, marked by the segment and sent back, so the client receives
      // the list as the segment left it.
      case 202: {
        final String segmId = requestInput.readUTF();
        final long dbPage = requestInput.readLong();
        final BasicPagesList dbPagesList = readObject();
        startRequest(type);
        final DatabaseImpl dbRef = session.getDatabaseRef(dbPage);
        session.getSegmentRef(dbRef, segmId, false).markFreePagesList(dbPagesList);
        writeSuccessHeader();
        writeObject(dbPagesList);
        break;
      }
      // Same round trip as type 202 with markAdministrationPagesList.
      case 203: {
        final String segmId = requestInput.readUTF();
        final long dbPage = requestInput.readLong();
        final BasicPagesList dbPagesList = readObject();
        startRequest(type);
        final DatabaseImpl dbRef = session.getDatabaseRef(dbPage);
        session.getSegmentRef(dbRef, segmId, false).markAdministrationPagesList(dbPagesList);
        writeSuccessHeader();
        writeObject(dbPagesList);
        break;
      }
      // Checks the segment's pages against the list; unlike 202 and 203, the list is not sent
      // back.
      case 204: {
        final String segmId = requestInput.readUTF();
        final long dbPage = requestInput.readLong();
        final BasicPagesList dbPagesList = readObject();
        startRequest(type);
        final DatabaseImpl dbRef = session.getDatabaseRef(dbPage);
        session.getSegmentRef(dbRef, segmId, false).checkPagesByList(dbPagesList);
        writeSuccessHeader();
        break;
      }
      // Replies whether a page is in the segment's free pages list.
      case 205: {
        final String segmId = requestInput.readUTF();
        final long dbPage = requestInput.readLong();
        final long pageid = requestInput.readLong();
        startRequest(type);
        final DatabaseImpl dbRef = session.getDatabaseRef(dbPage);
        final boolean result = session.getSegmentRef(dbRef, segmId, false).isPageInFreePagesList(pageid);
        writeSuccessHeader();
        responseOutput.writeBoolean(result);
        break;
      }
      // External index consistency check; the report text always follows the result.
      case 206: {
        final int indexOptions = requestInput.readInt();
        final Set<Integer> acceptedNodeTypes = new HashSet<Integer>();
        final int size = requestInput.readInt();
        for (int i = 0; i < size; i++) {
          acceptedNodeTypes.add(requestInput.readInt());
        }
        final boolean basicCheck = requestInput.readBoolean();
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final SegmentBase segment = readSegmentRef(type);
        final ByteArrayOutputStream bas = new ByteArrayOutputStream();
        final ReportPrinter pw = new ReportPrinter(new OutputStreamWriter(bas, "UTF-8"));
        final boolean result = session.externalIndexCheckConsistency(segment, acceptedNodeTypes, pw, indexOptions,
            basicCheck, liCtx);
        pw.flush();
        writeSuccessHeader();
        responseOutput.writeBoolean(result);
        responseOutput.writeUTF(bas.toString("UTF-8"));
        break;
      }
      // Repair or statistics action on an external index, chosen by the last flag. Parameters are
      // read as pairs of a serialized key and a UTF value, and the printed report is the reply.
      case 207: {
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final Object option = readObject();
        final long blackLists = requestInput.readLong();
        final int size = requestInput.readInt();
        final Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params = Maps.newHashMap();
        for (int i = 0; i < size; i++) {
          final MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams key = readObject();
          final String value = requestInput.readUTF();
          params.put(key, value);
        }
        final boolean repair = requestInput.readBoolean();
        startRequest(type);
        final ByteArrayOutputStream bas = new ByteArrayOutputStream();
        final ReportPrinter pw = new ReportPrinter(new OutputStreamWriter(bas, "UTF-8"));
        if (repair) {
          session.doRepairIndexAction(option, blackLists, params, pw, liCtx);
        } else {
          session.doStatisticsIndexAction(option, blackLists, params, pw, liCtx);
        }
        pw.flush();
        writeSuccessHeader();
        responseOutput.writeUTF(bas.toString("UTF-8"));
        break;
      }
      // Database page id for a database name.
      case 208: {
        final String dbName = requestInput.readUTF();
        startRequest(type);
        final long pageid = session.getDatabasePageByDbName(dbName);
        writeSuccessHeader();
        responseOutput.writeLong(pageid);
        break;
      }
      // Passes this handler's session to the server with a database name and another connection's
      // address.
      case 209: {
        final String dbName = requestInput.readUTF();
        final SocketAddress address = readObject();
        startRequest(type);
        server.attachSession(dbName, address, session);
        writeSuccessHeader();
        break;
      }
      // Library paths of a database on a given node.
      case 210: {
        final long dbpage = requestInput.readLong();
        final String nodeName = requestInput.readUTF();
        startRequest(type);
        final DatabaseImpl dbref = session.getDatabaseRef(dbpage);
        final Collection<String> libPaths = session.getAllLibraries(dbref, nodeName);
        writeSuccessHeader();
        responseOutput.writeInt(libPaths.size());
        for (final String libPath : libPaths) {
          responseOutput.writeUTF(libPath);
        }
        break;
      }
      // Gets a new error channel id from the server and stores it on the session; run closes that
      // channel when the connection ends.
      case 211: {
        startRequest(type);
        final int id = server.getErrorChannelId();
        session.setErrorChannelId(id);
        writeSuccessHeader();
        responseOutput.writeInt(id);
        break;
      }
      // Waits until the segment cleaner's queue is empty.
      case 212: {
        startRequest(type);
        session.waitForSegmentCleanerEmptyQueue();
        writeSuccessHeader();
        break;
      }
      // Pairs of index name and segment id, as a count and two strings each.
      case 213: {
        startRequest(type);
        final List<Pair<String, String>> pairs = session.getAllIndexNamesAndSegmIds();
        writeSuccessHeader();
        responseOutput.writeInt(pairs.size());
        for (final Pair<String, String> pair : pairs) {
          responseOutput.writeUTF(pair.first);
          responseOutput.writeUTF(pair.second);
        }
        break;
      }
      // Stores a segment object reference page id in the superblock.
      case 214: {
        final long pageid = requestInput.readLong();
        startRequest(type);
        session.setSegmnetObjectRefPageIdInSuperblock(pageid);
        writeSuccessHeader();
        break;
      }
      // Sets the detachable library page id of the segment found by that same page id.
      case 215: {
        final long pageid = requestInput.readLong();
        final boolean inNewTransaction = requestInput.readBoolean();
        startRequest(type);
        session.getSegmentRef(pageid).setDetachableLibraryPageId(pageid, inNewTransaction);
        writeSuccessHeader();
        break;
      }
      // Adds another concurrent index, given by root page, to this one.
      case 216: {
        final long rootpage = requestInput.readLong();
        final long indexToAddRootPage = requestInput.readLong();
        final boolean lockData = requestInput.readBoolean();
        startRequest(type);
        session.getConcurrentIndex(rootpage, lockData).addIndex(indexToAddRootPage);
        writeSuccessHeader();
        break;
      }
      // Current namebase cache generation; type 2 also returns it when beginning a transaction.
      case 217: {
        startRequest(type);
        final int namebaseCacheGeneration = server.getNamebaseCacheGeneration();
        writeSuccessHeader();
        responseOutput.writeInt(namebaseCacheGeneration);
        break;
      }
      // Server's encrypted superuser password.
      case 218: {
        startRequest(type);
        final String encriptedSuperuserPassword = server.getEncryptedSuperUserPassword();
        writeSuccessHeader();
        responseOutput.writeUTF(encriptedSuperuserPassword);
        break;
      }
      // Sends the server's ticket paraphrase, the value type 167 uses when building tickets.
      case 219: {
        startRequest(type);
        final String encriptedSuperuserPassword = server.getTicketParaphrase();
        writeSuccessHeader();
        responseOutput.writeUTF(encriptedSuperuserPassword);
        break;
      }
      // Closes an error channel by id.
      case 220: {
        final int id = requestInput.readInt();
        startRequest(type);
        server.closeErrorChannel(id);
        writeSuccessHeader();
        break;
      }
      // Replies whether the server runs in repair mode, the condition checkRemoteAllowed tests.
      case 221: {
        startRequest(type);
        final boolean isRepairMode = server.isRepairMode();
        writeSuccessHeader();
        responseOutput.writeBoolean(isRepairMode);
        break;
      }
      // Mapping ids of a namebase.
      case 223: {
        final long rootpage = requestInput.readLong();
        startRequest(type);
        final List<Integer> mappingIds = session.getConcurrentNamebase(rootpage).getMappingIds();
        writeSuccessHeader();
        responseOutput.writeInt(mappingIds.size());
        for (final Integer mappingId : mappingIds) {
          responseOutput.writeInt(mappingId);
        }
        break;
      }
      // Applies a change to an index under construction; the change byte is decoded with
      // InConstructionChange.fromCode.
      case 224: {
        final long iicPageSlot = requestInput.readLong();
        final long lcPageSlot = requestInput.readLong();
        final byte change = requestInput.readByte();
        final byte nodeType = requestInput.readByte();
        startRequest(type);
        session.getIndexInConstruction(iicPageSlot).applyChange(lcPageSlot,
            MinetraIndexInConstruction.InConstructionChange.fromCode(change), nodeType);
        writeSuccessHeader();
        break;
      }
      // Backlog count of an index under construction, optionally only the oldest.
      case 225: {
        final long iicPageSlot = requestInput.readLong();
        final boolean oldestOnly = requestInput.readBoolean();
        startRequest(type);
        final long count = session.getIndexInConstruction(iicPageSlot).getBackLogCount(oldestOnly);
        writeSuccessHeader();
        responseOutput.writeLong(count);
        break;
      }
      // Up to n pending changes, sent as a count and then a long and a byte for each.
      case 226: {
        final long iicPageSlot = requestInput.readLong();
        final int n = requestInput.readInt();
        startRequest(type);
        final List<Pair<Long, Byte>> result = session.getIndexInConstruction(iicPageSlot).pendingChanges(n);
        writeSuccessHeader();
        responseOutput.writeInt(result.size());
        for (final Pair<Long, Byte> val : result) {
          responseOutput.writeLong(val.first.longValue());
          responseOutput.writeByte(val.second.byteValue());
        }
        break;
      }
      // Releases an index under construction.
      case 227: {
        final long iicPageSlot = requestInput.readLong();
        startRequest(type);
        session.getIndexInConstruction(iicPageSlot).release();
        writeSuccessHeader();
        break;
      }
      // Storage layout of an external index. The segment reference comes first without
      // startRequest, then the index name, an optional temporary files path, an optional list of
      // paths and the number of final indexes. The result list goes back as one serialized object.
      case 228: {
        final SegmentBase segment = readSegmentRefByType(false, type);
        final String liName = requestInput.readUTF();
        final boolean tempNotNull = requestInput.readBoolean();
        String tempFilesPath = null;
        if (tempNotNull) {
          tempFilesPath = requestInput.readUTF();
        }
        List<String> paths = null;
        final boolean idsNotNull = requestInput.readBoolean();
        if (idsNotNull) {
          paths = Lists.newArrayList();
          final int size = requestInput.readInt();
          for (int i = 0; i < size; i++) {
            final String id = requestInput.readUTF();
            paths.add(id);
          }
        }
        final int useFinalIndexesNum = requestInput.readInt();
        startRequest(type);
        final List<Pair<String, String>> result = session.externalIndexCreateStorageLayout(segment, liName,
            tempFilesPath, paths, useFinalIndexesNum);
        writeSuccessHeader();
        writeObject(result);
        break;
      }
      // Number of nodes still to index for an index under construction.
      case 229: {
        final long iicPageSlot = requestInput.readLong();
        startRequest(type);
        final long count = session.getIndexInConstruction(iicPageSlot).getNodesToIndexCount();
        writeSuccessHeader();
        responseOutput.writeLong(count);
        break;
      }
      // Upgrades a segment reference of the session's current database, looked up by id.
      case 230: {
        final String segmId = requestInput.readUTF();
        final boolean newSession = requestInput.readBoolean();
        startRequest(type);
        final SegmentBase segmRef = session.getSegmentRef(session.getDatabase(), segmId, false);
        segmRef.upgradeSegmentRefIfNecessary(newSession);
        writeSuccessHeader();
        break;
      }
      // Replies whether a compression mapping of the external index is mergeable.
      case 231: {
        final SegmentBase segment = readSegmentRef(type);
        final long compressMap = requestInput.readLong();
        final boolean mergeable = session.externalIndexIsCompressionMappingMergeable(segment, compressMap);
        writeSuccessHeader();
        responseOutput.writeBoolean(mergeable);
        break;
      }
      // Starts or stops an external index task of the named TaskType; the TaskOpCode name is the
      // reply.
      case 232: {
        final boolean isStart = requestInput.readBoolean();
        final boolean synchronous = requestInput.readBoolean();
        final MinetraMultiPathIndexIf.TaskType taskType = MinetraMultiPathIndexIf.TaskType.valueOf(requestInput.readUTF());
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final SegmentBase segment = readSegmentRef(type);
        final MinetraMultiPathIndexIf.TaskOpCode code = session.externalIndexControlTask(taskType, segment, liCtx,
            isStart, synchronous);
        writeSuccessHeader();
        responseOutput.writeUTF(code.toString());
        break;
      }
      // Task statistics of an external index, sent as a count and one serialized object each.
      case 233: {
        final MinetraMultiPathIndexIf.TaskType taskType = MinetraMultiPathIndexIf.TaskType.valueOf(requestInput.readUTF());
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final SegmentBase segment = readSegmentRef(type);
        final Collection<MinetraMultiPathIndexTaskStatsIf> statsList = session.externalIndexGetTaskStats(segment,
            liCtx, taskType);
        writeSuccessHeader();
        responseOutput.writeInt(statsList.size());
        for (final MinetraMultiPathIndexTaskStatsIf stats : statsList) {
          writeObject(stats);
        }
        break;
      }
      // The map type byte selects the segment ids map when it equals SEGMENTS and the descendant
      // map for any other value.
      case 240: {
        final byte mapType = requestInput.readByte();
        final String key = requestInput.readUTF();
        startRequest(type);
        final boolean result = mapType == SegmentListCacheTypeCode.SEGMENTS.value
            ? session.keyExistsInSegmentIdsMap(key) : session.keyExistsInDescendantSegmentIdsMap(key);
        writeSuccessHeader();
        responseOutput.writeBoolean(result);
        break;
      }
      // Values for a key from the map chosen as in type 240.
      case 241: {
        final byte mapType = requestInput.readByte();
        final String key = requestInput.readUTF();
        startRequest(type);
        final Collection<String> segs = mapType == SegmentListCacheTypeCode.SEGMENTS.value
            ? session.getSegmentIds(key) : session.getDescendantSegmentIds(key);
        writeSuccessHeader();
        responseOutput.writeInt(segs.size());
        for (final String seg : segs) {
          responseOutput.writeUTF(seg);
        }
        break;
      }
      // Updates the segment list cache, with the op byte selecting one of nine operations.
      // Single-item operations use the first id of the set, remove-all operations expect none, and
      // add-all and replace take the whole set. The assertions check these counts only when
      // assertions are enabled. Ids go through a linked set, so duplicates are dropped and order
      // is kept.
      case 242: {
        final byte op = requestInput.readByte();
        final String key = requestInput.readUTF();
        final int cnt = requestInput.readInt();
        final Collection<String> segs = Sets.newLinkedHashSet();
        for (int i = 0; i < cnt; i++) {
          segs.add(requestInput.readUTF());
        }
        startRequest(type);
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
          throw new MinetraException(MinetraException.INVALID_PARAMETER, "Unexpected request type for segment list cache update " + op);
        }
        writeSuccessHeader();
        break;
      }
      // Reverse lookup of a segment ids map key by value; a null result is sent as false.
      case 243: {
        final String value = requestInput.readUTF();
        startRequest(type);
        final String result = session.findKeyInSegmentIdsMap(value);
        writeSuccessHeader();
        if (result == null) {
          responseOutput.writeBoolean(false);
        } else {
          responseOutput.writeBoolean(true);
          responseOutput.writeUTF(result);
        }
        break;
      }
      // Registers a segment as modified with its state, given by enum name.
      case 244: {
        final String segmentId = requestInput.readUTF();
        final MinetraSegmentIf.SegmentState segmentState = MinetraSegmentIf.SegmentState.valueOf(requestInput.readUTF());
        startRequest(type);
        session.registerModifiedSegment(segmentId, segmentState);
        writeSuccessHeader();
        break;
      }
      // Changes library paths of segments, given as pairs read in order.
      case 245: {
        final long dbPage = requestInput.readLong();
        final DatabaseImpl database = session.getDatabaseRef(dbPage);
        final int size = requestInput.readInt();
        final List<Pair<String, String>> changeList = Lists.newArrayListWithCapacity(size);
        for (int i = 0; i < size; i++) {
          final String first = requestInput.readUTF();
          final String second = requestInput.readUTF();
          changeList.add(new Pair<>(first, second));
        }
        startRequest(type);
        session.libraryChangeSegmentsLibraryPath(database, changeList);
        writeSuccessHeader();
        break;
      }
      // Sets library ids of segments from pairs of segment id and long.
      case 246: {
        final long dbPage = requestInput.readLong();
        final DatabaseImpl database = session.getDatabaseRef(dbPage);
        final int size = requestInput.readInt();
        final List<Pair<String, Long>> changeList = Lists.newArrayListWithCapacity(size);
        for (int i = 0; i < size; i++) {
          final String first = requestInput.readUTF();
          final Long second = requestInput.readLong();
          changeList.add(new Pair<>(first, second));
        }
        startRequest(type);
        session.librarySetSegmentsLibraryId(database, changeList);
        writeSuccessHeader();
        break;
      }
      // Detaches segments from pairs of segment id and a flag.
      case 247: {
        final long dbPage = requestInput.readLong();
        final DatabaseImpl database = session.getDatabaseRef(dbPage);
        final int size = requestInput.readInt();
        final List<Pair<String, Boolean>> list = Lists.newArrayListWithCapacity(size);
        for (int i = 0; i < size; i++) {
          final String first = requestInput.readUTF();
          final Boolean second = requestInput.readBoolean();
          list.add(new Pair<>(first, second));
        }
        startRequest(type);
        session.detachSegments(database, list);
        writeSuccessHeader();
        break;
      }
      // Library statistics for a path. Options are serialized objects, and the printed report is
      // the reply.
      case 248: {
        final String path = requestInput.readUTF();
        final boolean recursive = requestInput.readBoolean();
        final boolean allEntries = requestInput.readBoolean();
        final int size = requestInput.readInt();
        final List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> options = Lists.newArrayList();
        for (int i = 0; i < size; i++) {
          final MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions option = readObject();
          options.add(option);
        }
        startRequest(type);
        final ByteArrayOutputStream bas = new ByteArrayOutputStream();
        final ReportPrinter pw = new ReportPrinter(new OutputStreamWriter(bas, "UTF-8"));
        ((TransactionSession) session).printLibraryStatistics(path, recursive, allEntries, options, pw);
        pw.flush();
        writeSuccessHeader();
        responseOutput.writeUTF(bas.toString("UTF-8"));
        break;
      }
      // Sets the final merge schedule of an external index; the schedule is read as a serialized
      // string.
      case 249: {
        final String schedule = readObject();
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final SegmentBase segment = readSegmentRef(type);
        session.externalIndexSetFinalMergeSchedule(segment, schedule, liCtx);
        writeSuccessHeader();
        break;
      }
      // Locks or unlocks final merges on commit.
      case 250: {
        final boolean lock = requestInput.readBoolean();
        startRequest(type);
        if (lock) {
          session.lockFinalMergesOnCommit();
        } else {
          session.unlockFinalMergesOnCommit();
        }
        writeSuccessHeader();
        break;
      }
      // Sets the final merge logging option of an external index.
      case 251: {
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value = readObject();
        final SegmentBase segment = readSegmentRef(type);
        session.externalIndexSetFinalMergeNoLogging(segment, liCtx, value);
        writeSuccessHeader();
        break;
      }
      // Synchronizes the bootstrap.
      case 253: {
        startRequest(type);
        session.syncBootstrap();
        writeSuccessHeader();
        break;
      }
      // Opens the library at slot 0 of the given page and switches off its logging.
      case 254: {
        final long pageid = requestInput.readLong();
        startRequest(type);
        final DomLibrary lib = DomLibrary.newDomLibrary(session.getPage(pageid), 0);
        session.switchOffLibraryLoggingInternal(lib);
        writeSuccessHeader();
        break;
      }
      // Closes a segment on a node.
      case 255: {
        final String node = requestInput.readUTF();
        final SegmentBase segment = readSegmentRef(type);
        segment.closeOnNode(node);
        writeSuccessHeader();
        break;
      }
      // Attaches a segment for a move; type 257 moves it to another database under a new id.
      case 256: {
        final boolean detachPoint = requestInput.readBoolean();
        final SegmentBase segment = readSegmentRef(type);
        segment.attachForMove(detachPoint);
        writeSuccessHeader();
        break;
      }
      case 257: {
        final String targetDB = requestInput.readUTF();
        final String newId = requestInput.readUTF();
        final SegmentBase segment = readSegmentRef(type);
        segment.moveToDatabase(targetDB, newId);
        writeSuccessHeader();
        break;
      }
      // Closes a parked result set by id. The slot itself stays in the list until clearIterators
      // runs on commit or rollback.
      case 258: {
        final int id = requestInput.readInt();
        startRequest(type);
        final Pair<ClosableIterator, Boolean> pair = getResultSet(id);
        if (pair != null) {
          pair.first.close();
        }
        writeSuccessHeader();
        break;
      }
      // Oldest undo LSN for a transaction set given as a serialized object id.
      case 259: {
        final AbstractObjectId setId = (AbstractObjectId) readObject();
        startRequest(type);
        final long lsn = server.getOldestUndoLSNForSet(setId);
        writeSuccessHeader();
        responseOutput.writeLong(lsn);
        break;
      }
      // Adds the session's transaction to a set under this server's node name.
      case 260: {
        final AbstractObjectId setId = (AbstractObjectId) readObject();
        startRequest(type);
        session.addTransactionToSet(session.getServer().getNodeName(), setId);
        writeSuccessHeader();
        break;
      }
      // Sets whether an external index is concurrent.
      case 261: {
        final boolean isConcurrent = requestInput.readBoolean();
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final SegmentBase segment = readSegmentRef(type);
        session.externalIndexSetConcurrent(segment, liCtx, isConcurrent);
        writeSuccessHeader();
        break;
      }
      // mode 0 adds the log directory and 1 removes it; any other value changes nothing but still
      // gets a success reply.
      case 262: {
        final String nodeName = requestInput.readUTF();
        final String path = requestInput.readUTF();
        final int mode = requestInput.readInt();
        startRequest(type);
        final MinetraLogConfigurationIf logConfig = session.getFederation().getNodeLogConfiguration(nodeName);
        if (mode == 0) {
          logConfig.addLogDirectory(path);
        } else if (mode == 1) {
          logConfig.removeLogDirectory(path);
        }
        writeSuccessHeader();
        break;
      }
      // Marks log directories of a node as unusable; they are sent as int indices.
      case 263: {
        final String nodeName = requestInput.readUTF();
        final int length = requestInput.readInt();
        final Integer[] unusableLogPaths = new Integer[length];
        for (int i = 0; i < length; i++) {
          unusableLogPaths[i] = requestInput.readInt();
        }
        startRequest(type);
        session.syncBootstrapLogDirsUnusable(nodeName, unusableLogPaths);
        writeSuccessHeader();
        break;
      }
      // mode 0 returns all log paths of the node; any other value returns a one-element list with
      // its primary path.
      case 264: {
        final String nodeName = requestInput.readUTF();
        final int mode = requestInput.readInt();
        startRequest(type);
        final List<String> paths;
        paths = (mode == 0) ? session.getFederation().getNodeLogConfiguration(nodeName).getPaths() :
                Lists.newArrayList(session.getFederation().getNodeLogConfiguration(nodeName).getPrimaryPath());
        final int num = paths.size();
        writeSuccessHeader();
        responseOutput.writeInt(num);
        for (final Iterator<String> it = paths.iterator(); it.hasNext(); ) {
          responseOutput.writeUTF(it.next());
        }
        break;
      }
      // Clears the server's statistics map.
      case 266: {
        startRequest(type);
        server.getStatistics().clear();
        writeSuccessHeader();
        break;
      }
      // Enables or disables statistics for a session context and category with superuse
      // permission.
      case 267: {
        final String sessionContext = requestInput.readUTF();
        final String category = requestInput.readUTF();
        final boolean enable = requestInput.readBoolean();
        startRequest(type);
        session.enableStatistics(StatisticsConstants.Permission.SUPERUSE, sessionContext, category, enable);
        writeSuccessHeader();
        break;
      }
      // Sets the session's primary database and user.
      case 268: {
        final long dbPage = requestInput.readLong();
        final int uid = requestInput.readInt();
        // The group ids are preceded by a presence flag and a count: with a count of 3, three ints
        // follow; with the flag false, gid is null.
        final int[] gid = requestInput.readBoolean() ? new int[requestInput.readInt()] : null;
        if (gid != null) {
          for (int i = 0; i < gid.length; i++) {
            gid[i] = requestInput.readInt();
          }
        }
        final boolean system = requestInput.readBoolean();
        final boolean inTransaction = requestInput.readBoolean();
        startRequest(type);
        session.setPrimaryDatabaseAndUser(dbPage, uid, gid, system, inTransaction);
        writeSuccessHeader();
        break;
      }
      // No work: only the success header is sent, an empty round trip.
      case 269: {
        startRequest(type);
        writeSuccessHeader();
        break;
      }
      // Updates the name of an external index on a segment.
      case 271: {
        final ExternalIndexDescriptor liCtx = ExternalIndexDescriptor.read(requestInput);
        final SegmentBase segment = readSegmentRef(type);
        session.externalIndexUpdateName(segment, liCtx);
        writeSuccessHeader();
        break;
      }
      // Unknown type codes are reported in-band. Since startRequest was not called, run also
      // closes the socket after the reply.
      default:
        throw new MinetraException(MinetraException.INVALID_PARAMETER, "Unexpected request type " + type);
    }
  }

  /**
   * In repair mode, rejects the fourteen listed request types with NOT_SUPPORTED. handleRequest
   * calls this before reading arguments, so a rejected request leaves its arguments unread, and
   * run closes the socket after sending the error.
   */
  private void checkRemoteAllowed(final int type) {
    if (server.isRepairMode()) {
      if (type == 98 ||
              type == 99 ||
              type == 100 ||
              type == 101 ||
              type == 102 ||
              type == 116 ||
              type == 118 ||
              type == 119 ||
              type == 121 ||
              type == 125 ||
              type == 127 ||
              type == 151 ||
              type == 178 ||
              type == 179) {
        throw new MinetraException(MinetraException.NOT_SUPPORTED,
            "Functionality cannot be executed remotely when the xDB server runs in repair mode");
      }
    }
  }

  /**
   * Result set pair at a list index, null for a slot nulled after exhaustion; an index outside the
   * list throws IndexOutOfBoundsException.
   */
  private Pair<ClosableIterator, Boolean> getResultSet(final int id) {
    return resultSets.get(id);
  }

  /**
   * Runs a database check, or a library-child check, with one in-memory writer per requested
   * option. The reply is the result object and then five report strings in fixed order: segment
   * administration structures, admin free data pages usage, pages owner, indexes and DOM nodes.
   */
  private void writeConsistencyResult(final MinetraConsistencyCheckerIf checker,
                                      final Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> checkOptions,
                                      final DomBasicLibraryChild child) throws IOException {
    // Writers are kept only for requested options, so only they are flushed below.
    HashMap<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions, PrintWriter> printWriters =
        new HashMap<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions, PrintWriter>();
    HashMap<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions, ByteArrayOutputStream> byteArrayOutputs =
        new HashMap<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions, ByteArrayOutputStream>();
    // Every report is written below, an option not asked for as an empty one.
    for (final MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option : MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.values()) {
      byteArrayOutputs.put(option, new ByteArrayOutputStream());
    }

    // A requested option replaces its empty buffer with one fed by a writer bound to the checker
    // for that option alone.
    for (final MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option : checkOptions) {
      ByteArrayOutputStream bas = new ByteArrayOutputStream();
      byteArrayOutputs.put(option, bas);
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(bas, "UTF-8"));
      printWriters.put(option, pw);
      checker.setPrintWriter(EnumSet.of(option), pw);
    }
    MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult result;
    // A null child means the whole database is checked.
    if (child == null) {
      result = checker.checkDatabaseConsistency(checkOptions);
    } else {
      result = checker.checkLibraryChildConsistency(child, checkOptions);
    }

    // Flushing moves each writer's encoded text into its buffer before the buffers are turned into
    // strings.
    for (final PrintWriter pw : printWriters.values()) {
      pw.flush();
    }

    writeSuccessHeader();
    writeObject(result);
    responseOutput.writeUTF(byteArrayOutputs
        .get(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES)
        .toString("UTF-8"));
    responseOutput.writeUTF(byteArrayOutputs
        .get(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY)
        .toString("UTF-8"));
    responseOutput.writeUTF(byteArrayOutputs
        .get(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_PAGES_OWNER).toString("UTF-8"));
    responseOutput.writeUTF(byteArrayOutputs
        .get(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY).toString("UTF-8"));
    responseOutput.writeUTF(byteArrayOutputs
        .get(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_DOM_NODES_CONSISTENCY).toString("UTF-8"));

  }

  /**
   * Reads an XID with int lengths, unlike type 41, which reads byte lengths.
   */
  private Xid readXid() throws IOException {
    final int gtridLen = requestInput.readInt();
    final byte[] gtrid = new byte[gtridLen];
    requestInput.readFully(gtrid);
    final int bqualLen = requestInput.readInt();
    final byte[] bqual = new byte[bqualLen];
    requestInput.readFully(bqual);
    final int formatId = requestInput.readInt();
    return new GlobalXid(gtrid, bqual, formatId);
  }

  /**
   * Sends the first batch of a query result, with up to eight values and their optional scores,
   * index path values and sort field values. If more remain, the iterator is parked at the end of
   * resultSets and its index is sent as id; otherwise it is closed and id stays -1. The id and the
   * result size estimate follow the values only when at least one value was sent.
   */
  private void writeQueryResult(final ClosableIterator oidIter, final boolean needScore,
                                final ExternalOptimizerDebugIf debug)
      throws IOException {
    int n = 0;
    long[] values = null;
    double[] scores = null;
    int countEstimation = 0;
    List<List<Collection<String>>> indexPathsValues = null;
    List<Object> sortedFieldsValues = null;
    int id = -1;

    // A null or empty iterator is closed at once, and only a count of 0 is sent.
    if ((oidIter != null) && oidIter.hasNextValue()) {
      values = new long[DEFAULT_BATCH_SIZE];
      scores = (needScore) ? new double[DEFAULT_BATCH_SIZE] : null;
      indexPathsValues = Lists.newArrayListWithExpectedSize(DEFAULT_BATCH_SIZE);
      sortedFieldsValues = Lists.newArrayListWithExpectedSize(DEFAULT_BATCH_SIZE);
      do {
        values[n] = oidIter.nextValue();
        if (needScore) {
          scores[n] = oidIter.getScore();
        }
        indexPathsValues.add(oidIter.getIndexPathsValues());
        if (oidIter instanceof ExternalIndexResultReader) {
          sortedFieldsValues.add(((ExternalIndexResultReader) oidIter).getSortedFieldsValues());
        } else {
          sortedFieldsValues.add(null);
        }
        n++;
      } while ((n < values.length) && oidIter.hasNextValue());
      // The check after the loop decides between parking the iterator for type 104 and closing it
      // now.
      if (oidIter.hasNextValue()) {
        // The new id is the list size before adding, so ids count up from 0 until clearIterators
        // empties the list.
        id = resultSets.size();
        resultSets.add(Pair.of(oidIter, Boolean.valueOf(needScore)));
      } else {
        oidIter.close();
      }
      // The estimate is taken after the batch, whether the iterator was parked or closed.
      countEstimation = oidIter.getQueryResultSizeEstimation();
    } else {
      if (oidIter != null) {
        oidIter.close();
      }
    }

    writeSuccessHeader();

    // An enabled debug object comes right after the header and before the count, so the client
    // reads it first.
    if ((debug != null) && debug.isEnabled()) {
      writeObject(debug);
    }

    writeResultValues(n, values, scores, indexPathsValues, sortedFieldsValues);

    // With no values, neither id nor estimate is written, and the reply ends after the count.
    if (n > 0) {
      responseOutput.writeInt(id);
      responseOutput.writeInt(countEstimation);
    }
  }

  /**
   * Layout per value: the long, the score if scores is non-null, the index path values, then the
   * sort field values. Index path values use -1 for a null list or null path; otherwise a count
   * precedes the strings. For n of 0, only the count is written.
   */
  private void writeResultValues(final int n, final long[] values, final double[] scores,
                                 final List<List<Collection<String>>> indexPathsValues, final List<Object> sortedFieldsValues)
      throws IOException {
    responseOutput.writeInt(n);
    for (int i = 0; i < n; i++) {
      responseOutput.writeLong(values[i]);
      if (scores != null) {
        responseOutput.writeDouble(scores[i]);
      }
      final List<Collection<String>> paths = indexPathsValues.get(i);
      if (paths != null) {
        final int size = paths.size();
        responseOutput.writeInt(size);
        for (int j = 0; j < size; j++) {
          final Collection<String> path = paths.get(j);
          if (path != null) {
            final int size2 = path.size();
            responseOutput.writeInt(size2);
            // Strings come from the collection's iterator, bounded by the size written first.
            final Iterator<String> pathIterator = path.iterator();
            for (int k = 0; k < size2; k++) {
              responseOutput.writeUTF(pathIterator.next());
            }
          } else {
            responseOutput.writeInt(-1);
          }
        }
      } else {
        responseOutput.writeInt(-1);
      }

      final Object sortedValues = sortedFieldsValues.get(i);
      // A null sort value is written as -1. A list sends its size and one tagged entry per
      // element, with -1 for a null element.
      if (sortedValues == null) {
        responseOutput.writeInt(-1);
      } else if (sortedValues instanceof List) {
        final List<Object> listRef = (List<Object>) sortedValues;
        final int size = listRef.size();
        responseOutput.writeInt(size);
        for (int j = 0; j < size; j++) {
          final Object obj = listRef.get(j);
          if (obj == null) {
            responseOutput.writeInt(-1);
          } else if (obj instanceof String) {
            responseOutput.writeInt(0);
            responseOutput.writeUTF((String) obj);
          } else if (obj instanceof Integer) {
            // Type tags: 0 for String, 256 for Integer, 512 for Long, 768 for Float and 1024 for
            // Double, each followed by the value in its own encoding.
            responseOutput.writeInt(256);
            responseOutput.writeInt(((Integer) obj).intValue());
          } else if (obj instanceof Long) {
            responseOutput.writeInt(512);
            responseOutput.writeLong(((Long) obj).longValue());
          } else if (obj instanceof Float) {
            responseOutput.writeInt(768);
            responseOutput.writeFloat(((Float) obj).floatValue());
          } else if (obj instanceof Double) {
            responseOutput.writeInt(1024);
            responseOutput.writeDouble(((Double) obj).doubleValue());
          }
        }
      } else { // non-compound sort field index
        // A single value that is not a list is sent as a list of one, so the client reads both
        // forms the same way.
        responseOutput.writeInt(1);
        final Object obj = sortedValues;
        if (obj instanceof String) {
          responseOutput.writeInt(0);
          responseOutput.writeUTF((String) obj);
        } else if (obj instanceof Integer) {
          responseOutput.writeInt(256);
          responseOutput.writeInt(((Integer) obj).intValue());
        } else if (obj instanceof Long) {
          responseOutput.writeInt(512);
          responseOutput.writeLong(((Long) obj).longValue());
        } else if (obj instanceof Float) {
          responseOutput.writeInt(768);
          responseOutput.writeFloat(((Float) obj).floatValue());
        } else if (obj instanceof Double) {
          responseOutput.writeInt(1024);
          responseOutput.writeDouble(((Double) obj).doubleValue());
        }
      }
    }
  }

  /**
   * Called on commit and rollback. Trimming also shrinks the backing arrays, so a connection that
   * once parked many iterators does not keep them at that size.
   */
  private void clearIterators() {
    indexIterators.clear();
    indexIterators.trimToSize();
    resultSets.clear();
    resultSets.trimToSize();
    pendingIterators.clear();
    pendingIterators.trimToSize();
  }

  /**
   * First batch of an index lookup, like writeQueryResult but with text lengths instead of scores
   * and without paths or sort values. The iterator is parked in indexIterators only when values
   * remain after eight.
   */
  private void writeIteratorValues(final TextValueIterator iterator, final boolean needTextlength) throws IOException {
    int n = 0;
    long[] values = null;
    int[] textlength = null;
    int id = -1;
    if ((iterator != null) && iterator.hasNextValue()) {
      values = new long[DEFAULT_BATCH_SIZE];
      textlength = (needTextlength) ? new int[DEFAULT_BATCH_SIZE] : null;
      do {
        values[n] = iterator.nextValue();
        if (needTextlength) {
          textlength[n] = iterator.getTextLength();
        }
        n++;
      } while ((n < values.length) && iterator.hasNextValue());
      // A parked iterator's id is its index in indexIterators, so the client continues it with
      // type 69.
      if (iterator.hasNextValue()) {
        id = indexIterators.size();
        indexIterators.add(iterator);
      }
    }

    writeSuccessHeader();

    responseOutput.writeInt(n);
    for (int i = 0; i < n; i++) {
      responseOutput.writeLong(values[i]);
      if (needTextlength) {
        responseOutput.writeInt(textlength[i]);
      }
    }

    // With no values the reply ends after the count; otherwise the id follows, or -1 when nothing
    // was parked.
    if (n > 0) {
      responseOutput.writeInt(id);
    }
  }

  /**
   * Relays JAAS callbacks to the client during a type 45 request and copies the client's answers
   * back into the server's callback objects.
   */
  private class RemoteCallbackHandler implements CallbackHandler {

    /**
     * Copies all fields that are neither static nor final, declared in the class of the destination object or in
     * any of its super-classes.
     */
    private void copyNonFinalFields(final Object src, final Object dst) throws IllegalAccessException {
      // Walks from the destination's class up to Object. Each field is read from src with the same
      // Field object, so src must be an instance of every class visited.
      for (Class<?> clazz = dst.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
        final Field[] fields = clazz.getDeclaredFields();
        AccessibleObject.setAccessible(fields, true);
        for (int i = 0; i < fields.length; i++) {
          final Field field = fields[i];
          final int modifiers = field.getModifiers();
          if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
            field.set(dst, field.get(src));
          }
        }
      }
    }

    /**
     * Sends the callbacks under a success header followed by false, which tells a callback round
     * apart from the final type 45 reply, marked with true. The client answers with true and
     * filled-in callbacks, or with false and an UnsupportedCallbackException that is thrown here.
     */
    @Override
    public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
      writeSuccessHeader();
      responseOutput.writeBoolean(false);
      writeObject(callbacks);
      responseOutput.flush();
      // Resetting the flag after the flush lets an error later in the same request still go out
      // with status 1, since the callback round is already complete on the wire.
      replyWritten = false;
      // The client's answer is read from the same request stream before the handler continues.
      if (requestInput.readBoolean()) {
        // SUCCESS
        final Callback[] newCallbacks = (Callback[]) readObject();
        for (int i = 0; i < callbacks.length; i++) {
          // Null entries are skipped; the answers are matched to the originals by position, and
          // their fields are copied into the original objects.
          if (callbacks[i] != null) {
            try {
              copyNonFinalFields(newCallbacks[i], callbacks[i]);
            } catch (final IllegalAccessException iae) {
              final UnsupportedCallbackException uce = new UnsupportedCallbackException(callbacks[i]);
              uce.initCause(iae);
              throw uce;
            }
          }
        }
      } else {
        // The exception object comes from the client and is thrown unchanged to the login code.
        final UnsupportedCallbackException uce = readObject();
        throw uce;
      }
    }
  }

  /**
   * Adds this connection's socket to a session report, one line per connection.
   */
  void printSessionInformation(final PrintWriter pw) {
    pw.println("Remote connection from " + socket);
  }

  /**
   * Session bound to this connection; it stays the same object for the handler's whole lifetime.
   */
  public Session getSession() {
    return session;
  }

}
