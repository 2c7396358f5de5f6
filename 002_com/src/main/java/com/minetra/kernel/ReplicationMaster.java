/*
 * Serves one replication slave over a socket on its own thread. After a handshake that validates
 * the slave and picks a starting log position, the thread alternates between reading one request
 * and sending one reply that carries the next batch of log records. Every slave request also
 * reports the slave's oldest undo LSN, which is published to the transaction table. Checkpoint
 * requests move a position that waitForCheckpoint callers block on. Other threads can queue
 * close-logfile messages that ride on the next reply, and can stop the thread with terminate or
 * halt, which close the socket so the blocked read fails.
 */
package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 *  The replication master for the replication of log records
 */
final class ReplicationMaster implements Runnable
{
    private static final Logger LOGGER = Loggers.getCoreLogger();
	private final Thread replicationThread;
	private final LocalServer server;
	private final Socket socket;
	private final DataInputStream input;
	private final DataOutputStream output;
	/**
	 * Synchronized list; sendCloseLogFileRequest appends, and the replication thread removes at
	 * most one entry per reply, oldest first.
	 */
	private final List<ReplicationRequest> requestQueue = Collections.synchronizedList(new LinkedList<ReplicationRequest>());
	/**
	 * Log position for the next read; set by the handshake and advanced by every sendReply.
	 */
	private long currentLSN;
	/**
	 * Sized page size plus 10 and reused for every reply: readRecordsForReplication fills it and
	 * sendReply sends a prefix of it.
	 */
	private final byte[] logRecordBuffer;
	private String replicatorId;
	/**
	 * Guarded by this object's monitor; written on checkpoint requests and read by
	 * waitForCheckpoint.
	 */
	private long lastCheckpointLSN;
	/**
	 * Volatile so getOldestUndoLSN sees the value last written by receiveRequest without taking a
	 * lock.
	 */
	private volatile long oldestUndoLSN;
	
	private ReplicationMaster(Server srv, Socket sock) throws IOException
	{
		// The thread is only created here; createReplicationMaster starts it after construction so
		// run never sees unset fields.
		this.replicationThread = srv.createThread(this, "replication master " + sock);
		// A non-local server leaves server null, which initialize answers with status byte 2.
		if (srv instanceof LocalServer) this.server = (LocalServer)srv;
		else server = null;
		socket = sock;
		OutputStream out = sock.getOutputStream();
		try
		{
			// Buffer sized to the socket's send buffer when that can be read; a SocketException
			// falls back to the default size, and the receive side below does the same.
			int size = sock.getSendBufferSize();
			out = new BufferedOutputStream(out, size);
		}
		catch (SocketException ex)
		{
			out = new BufferedOutputStream(out);
		}
		output = new DataOutputStream(out);
		InputStream in = sock.getInputStream();
		try
		{
			int size = sock.getReceiveBufferSize();
			in = new BufferedInputStream(in, size);
		}
		catch (SocketException ex)
		{
			in = new BufferedInputStream(in);
		}
		input = new DataInputStream(in);
		logRecordBuffer = new byte[srv.getPageSize() + 10];
	}
	
	static ReplicationMaster createReplicationMaster(Server server, Socket socket) throws IOException
	{
		ReplicationMaster master = new ReplicationMaster(server, socket);
		master.replicationThread.start();
		return master;
	}
	
	/**
	 * @return true if initialization was successful.
	 */
	private boolean initialize() throws IOException
	{
	    boolean ok = false;
	    // The handshake fields are read in this fixed order, all before any check, so the stream
	    // stays aligned whatever the outcome.
	    int version = input.readInt();
	    replicatorId = input.readUTF();
	    boolean override = input.readBoolean();
	    currentLSN = input.readLong();
	    // Checks run in order and the first one that fails decides the single status byte; only 1
	    // means accepted, so a known replicator sending version 2 gets 5 even if it is also
	    // already connected.
	    if (server == null) 
	    {
	        output.write(2);
	    }
	    else if (!server.hasReplicationSlave(replicatorId))
	    {
	        output.write(3);
	    }
	    else if (version != 1)
	    {
	        output.write(5);
	    }
	    else if (alreadyConnected(override))
	    {
	        output.write(6);
	    }
	    else if ((currentLSN = server.getLogManager().getInitialReplicationLSN(currentLSN)) == 0L)
	    {
	        output.write(7);
	    }
	    else
	    {
	        output.write(1);
	        // After registration getReplicationMaster returns this master, so a later handshake
	        // for the same id waits in alreadyConnected.
	        server.connectReplicator(replicatorId, this);
	        ok = true;
	    }
	    // Output is buffered, so without this flush the slave would not receive the status byte.
	    output.flush();
	    return ok;
	}
	
	private boolean alreadyConnected(boolean override)
	{
        // Polls up to 10 times, one second apart, for the registered master to go away, closing
        // its socket on each try when override is set; returns false as soon as none is registered
        // and true if one is still there after the last try.
        for (int retry = 0; retry < 10; ++retry)
        {
            ReplicationMaster master = server.getReplicationMaster(replicatorId);
            if (master == null) return false;
            if (override) master.closeSocket();
            notifyLogReadWaiter();
            try
            {
                Thread.sleep(1000L);
            }
            catch (InterruptedException ignore) {}
        }
        return true;
	}
	
	private void notifyLogReadWaiter()
	{
	    server.getLogManager().forceUnconditionally();
	}

    /**
     * The thread execution body. This thread receives requests from the slave, processes them, and 
     * sends replies back. 
     */
    public void run()
	{
    	try
    	{
    	    LOGGER.debug("Starting replication master thread for socket {}", socket);
    	    // A rejected handshake ends the thread, but still runs the cleanup in finally.
    	    if (!initialize()) return;
    		// Strict lockstep: each request is answered by exactly one reply before the next read.
    		while (true)
    		{
    			receiveRequest();
    			sendReply();
    		}
    	}
    	catch (IOException ignore) 
    	{
    		// Let thread end
    	}
    	catch (RuntimeException rte)
    	{
    		LOGGER.error("RuntimeException in replication master", rte);
    		throw rte;
    	}
    	catch (Error err)
    	{
    		LOGGER.error("Error in replication master", err);
    		throw err;
    	}
    	finally
    	{
    		// Cleanup failures are logged, not thrown, so they cannot replace an exception that is
    		// already propagating.
    		try
    		{
                LOGGER.debug("Ending replication master thread for socket {}", socket);
    			closeSocket();
    			server.disconnectReplicator(replicatorId, this);
    		}
			catch (Throwable t) // NOPMD
			{
				LOGGER.warn("Exception in replication master cleanup", t);
			}
    	}
	}
	
	/**
	 * Receives replication request from the slave. 
	 */
	private void receiveRequest() throws IOException
	{
		// The type is one unsigned byte; types 3 and 4 carry extra fields, and any unknown type
		// ends the connection through IOException.
		int request = input.readUnsignedByte();
		switch (request)
		{
			case ReplicationRequest.REPL_REQ_LOGRECORDS:
				break;
			case ReplicationRequest.REPL_REQ_CLOSE_LOGFILE:
				String id = input.readUTF();
				int openLogFileNr = input.readInt();
				server.receiveReplicatorLogFileMessage(id, openLogFileNr, false);
				break;
			case ReplicationRequest.REPL_REQ_CHECKPOINT:
				long lsn = input.readLong();
				// Set and notifyAll under the monitor so waitForCheckpoint callers wake and
				// re-test their target.
				synchronized (this)
				{
				    lastCheckpointLSN = lsn;
                    notifyAll();
				}
				break;
		    default:
		        throw new IOException("Unknown request type " + request);
		}
        // Every request type ends with the slave's oldest undo LSN, which must not decrease: 500
        // then 700 passes, while 700 then 500 fails the assertion when assertions are enabled.
        long lsn = input.readLong();
        assert lsn >= oldestUndoLSN;
        long previousOldestUndoLSN = oldestUndoLSN;
        oldestUndoLSN = lsn;
        // The transaction table is given the replaced value, not the new one.
        server.getTransactionTable().notifyNewOldestUndoLSN(previousOldestUndoLSN);
	}
	
	/**
	 * Reads log records and sends a replication reply back to the 
	 * slave. 
	 */
	private void sendReply() throws IOException
	{
		currentLSN = server.getLogManager().readRecordsForReplication(currentLSN, logRecordBuffer);
		// A queued request is written in place of the plain log-records type byte, so each reply
		// carries at most one queued message.
		if (requestQueue.isEmpty())
		{
			output.writeByte(ReplicationRequest.REPL_REQ_LOGRECORDS);
		}
		else
		{
			ReplicationRequest request = requestQueue.remove(0);
			request.writeToStream(output);
		}
		// The first two buffer bytes hold the length: with 100 the reply carries 118 bytes, and
		// with 0 only the two length bytes are sent.
		int length = Page.readUnsignedShort(logRecordBuffer, 0);
		// If length is zero, there are no remaining log records. 
		// Return buffer with length zero to indicate end of log. 
		int datalength = (length == 0) ? 2 : (length + 18);
		output.write(logRecordBuffer, 0, datalength);
		output.flush();
	}
	
	/**
	 * Adds a replication request to close a logfile to the request queue. 
	 */
	void sendCloseLogFileRequest(final String id, final int fileno)
	{
	    // Only queues the message; the slave receives it in the reply to its next request.
	    ReplicationRequest request = ReplicationRequest.createCloseLogfileRequest(id, fileno);
	    addToRequestQueue(request);
	}
	
	private void addToRequestQueue(ReplicationRequest request)
	{
	    requestQueue.add(request);
	}
	
	private void closeSocket()
	{
	    try
	    {
    		// Closing makes the blocked read in run fail with IOException, which ends the thread.
    		if (!socket.isClosed()) socket.close();
        }
    	catch (IOException ignore)
    	{
    		// Ignore, this thread may be blocked in socket IO. 
    		replicationThread.interrupt();
    	}
    	finally
    	{
    	    // Runs in finally so waitForCheckpoint callers always wake, see the closed socket and
    	    // throw.
    	    synchronized(this)
    	    {
    	        notifyAll();
    	    }
    	}
	}
	
    long getOldestUndoLSN()
	{
		return oldestUndoLSN;
	}
    
    /**
     * Blocks until the slave reports a checkpoint at or past fromLSN. Interrupts are deferred and
     * restored afterwards. A closed socket ends the wait with MinetraException 2006.
     */
    synchronized void waitForCheckpoint(long fromLSN)
    {
        boolean interrupted = false;
        // The condition is re-tested after every wake, so a notify for a checkpoint below fromLSN
        // just resumes the wait.
        while (lastCheckpointLSN < fromLSN && !socket.isClosed())
        { 
            try
            {
                wait();
            }
            catch (InterruptedException ignore)
            {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        // The socket is tested again after the loop, so this throws whenever the socket is closed,
        // even if the checkpoint was also reached.
        if (socket.isClosed()) throw new MinetraException(2006, new IOException("Replicator " + replicatorId + " disconnected"));
    }

	void terminate()
	{
	    // Closes the socket so the thread's read fails, forces the log manager, then waits for the
	    // thread to end.
	    closeSocket();
	    notifyLogReadWaiter();
        boolean interrupted = false;
		// The join is retried until it succeeds; an interrupt does not shorten the wait and is
		// re-raised on the caller afterwards.
		while (true)
		{
			try
			{
			    replicationThread.join();
			    break;
			}
			catch (InterruptedException ignore)
			{
			    interrupted = true;
			}
		}
		if (interrupted) Thread.currentThread().interrupt();
	}
	
	void halt()
	{
	    // Unlike terminate, this does not wait for the replication thread to end.
	    closeSocket();
	}

}
