/*
 * Serves one client connection per thread. It reads a versioned request from the socket (version,
 * type byte, argument count, serialized arguments), has the federation set manager carry it out,
 * and writes one serialized reply: the result, or the Throwable that was raised. The
 * get-federation and get-federation-set requests hand the socket to the driver or federation set,
 * and accept-data-socket parks it in a static table shared by all handlers and keyed by id. A
 * restore request replies with a fresh id, then blocks until another handler parks a data socket
 * under that id, and reads the backup from that socket.
 */
package com.minetra.federationset;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;
import com.minetra.kernel.LogConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles a request received by a {@link FederationSetBase} server.
 */
final class RequestHandler extends Thread {
	/**
	 * Counter for data socket ids used by restore requests.
	 */
	private static int nextId;
	
	/**
	 * Holds the current data sockets (requestors).
	 */
	private static final HashMap<Integer, Socket> pendingDataSockets = new HashMap<Integer, Socket>();
	
    private final FederationSetBase federationSet;
    private final Socket socket;
    /**
     * Replaced on each call to openResponseStream; the restore request reopens it after closing it
     * to send the id.
     */
    private ObjectOutputStream responseStream;

    /**
     * Creates a new request handler.
     * Each request is handled by a handler. The handlers manages
     * the <code>FederationSet</code> instance, which handles the request and a 
     * socket.
     * 
     * @param federationSet is the manager of the federation which is queried.
     * @param socket is the socket on which data is received and send.
     */
    public RequestHandler(FederationSetBase federationSet, Socket socket) {
        // The thread name carries the socket's string form, so each handler thread can be told
        // apart.
        super("Federation set server on " + socket);
        this.federationSet = federationSet;
        this.socket = socket;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        try {
            this.socket.setKeepAlive(true);
            this.socket.setTcpNoDelay(true);

            final ObjectInputStream in = openRequestStream();
            // The filter is set before any readObject call; it admits classes in java.lang and
            // rejects every other class.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;!*"));
            openResponseStream();
            final boolean closeSocket;
            try {
                closeSocket = processRequest(in);
            }
            catch (Throwable t) {
                try {
                    // Any failure in processRequest becomes the reply; the finally closes the
                    // stream and socket even if the Throwable cannot be written.
                    this.responseStream.writeObject(t);
                }
                finally {
                    this.responseStream.close();
                    this.socket.close();
                }
                return;
            }
            // A socket handed over to another handler must stay open
            if (closeSocket) {
                this.responseStream.close();
                this.socket.close();
            }
        }
        catch (final IOException ioe) {
            // run cannot throw checked exceptions, so socket and stream errors are rethrown
            // unchecked.
            throw new RuntimeException(ioe);
        }
    }
    
    ObjectInputStream openRequestStream() throws IOException {
    	final InputStream inputStream = this.socket.getInputStream();
		final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);       
    	// The ObjectInputStream constructor reads the peer's stream header, so this blocks until
    	// the client has started sending.
    	return new ObjectInputStream(bufferedInputStream);
    }
    
    ObjectOutputStream openResponseStream() throws IOException {
    	final OutputStream outputStream = this.socket.getOutputStream();
    	// Close is swallowed here, so closing the object stream only flushes the buffers and the
    	// socket stays open for a handover or a later reply.
    	final FilterOutputStream filterOutputStream = new FilterOutputStream(outputStream) {
            @Override
            public void close() {
                // Ignore close
            }
        };
		final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(filterOutputStream);
        final ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
        this.responseStream = objectOutputStream;
        return objectOutputStream;
    }
    
    private Map<String,String> getMapForType(Object typeByte) throws IOException {
        final Map<String,String> map;
        // A non-Byte argument fails this cast with ClassCastException, which run sends back to the
        // client.
        switch((Byte)typeByte) {
        case ProtocolConstants.MAP_TYPE_FEDERATION:
            map = this.federationSet.getFederationMap();
            break;
        case ProtocolConstants.MAP_TYPE_FEDERATION_SET:
            map = this.federationSet.getFederationSetMap();
            break;
        default:
            throw new IOException("Unknown map type " + typeByte);
        }
        return map;
    }

    private boolean processRequest(ObjectInputStream in) throws IOException {
        // Wire order: int version, byte type, int argument count, then that many objects.
        final int version = in.readInt();
        if (version != ProtocolConstants.PROTOCOL_VERSION) {
        	throw new IllegalArgumentException("Incorrect protocol version");
        }
        final int type = in.readByte();
        final int nargs = in.readInt();
        // A negative count throws NegativeArraySizeException, and that exception is sent back as
        // the reply.
        final Object[] args = new Object[nargs];
        for (int i = 0; i < nargs; i++) {
        	try {
				args[i] = in.readObject();
			}
			catch (final ClassNotFoundException e) {
				// Wrapped as an IOException subtype so the method's throws clause still holds,
				// with the original kept as cause.
				final InvalidClassException ice = new InvalidClassException(e.getMessage());
				ice.initCause(e);
				throw ice;
			}
        }
        // Requests that compute nothing reply with null, which the client receives as an
        // acknowledgement.
        Object result = null;
        switch (type) {
        case ProtocolConstants.REQUEST_CREATE_FEDERATION_SET: {
            final String bootstrapFilename = (String) args[0];
            this.federationSet.createFederationSet(bootstrapFilename);
            break;
        }
        case ProtocolConstants.REQUEST_DELETE_FEDERATION_SET: {
            final String bootstrapFilename = (String) args[0];
            this.federationSet.deleteFederationSet(bootstrapFilename);
            break;
        }
        case ProtocolConstants.REQUEST_CREATE_FEDERATION: {
            final String bootstrapFilename = (String) args[0];
            final int pagesize = (Integer) args[1];
            final String superUserPassword = (String) args[2];
            final String[] logPaths = (String[]) args[3];
            final LogConfiguration logConfig = new LogConfiguration(null, Lists.newArrayList(logPaths));
            this.federationSet.createFederationWithLogConfig(
                	bootstrapFilename, logConfig, pagesize, superUserPassword);
            break;
        }
        case ProtocolConstants.REQUEST_GET_MAP: {
            final Map<String,String> map = getMapForType(args[0]);
            // The reply is a HashMap copy of the manager's map, not the live map.
            result = new HashMap<String, String>(map);
            break;
        }
        case ProtocolConstants.REQUEST_PUT_MAP: {
            final Map<String,String> map = getMapForType(args[0]);
            // Writes straight into the live map the manager returned.
            map.put((String) args[1], (String) args[2]);
            break;
        }
        case ProtocolConstants.REQUEST_GET_FEDERATION: {
        	final String name = applyReplicationSettings(args);
            final MinetraDriverIf driver = this.federationSet.getFederation(name);
            // Acknowledge the request before handing over the socket
            this.responseStream.writeObject(null);
            this.responseStream.close();
            // Returning false tells run not to close the socket the driver now owns.
            driver.acceptConnection(this.socket);
            return false;
        }
        case ProtocolConstants.REQUEST_GET_FEDERATION_SET: {
            final String name = applyReplicationSettings(args);
            final MinetraFederationSetIf fs = this.federationSet.getFederationSet(name);
            // Acknowledge the request before handing over the socket
            this.responseStream.writeObject(null);
            this.responseStream.close();
            fs.acceptConnection(this.socket);
            return false;
        }
        case ProtocolConstants.REQUEST_RESTORE_FEDERATION: {
            final String bootstrapFilename = (String) args[0];
            final boolean hasMapper = (Boolean) args[1];
        	// Post-increment, so the first restore gets id 0 and the next gets 1.
        	final Integer id = nextId++;
        	this.responseStream.writeObject(id);
        	// Flushing the id lets the client open a second connection that sends
        	// accept-data-socket with this id, which restoreFromDataSocket below waits for.
        	this.responseStream.close();
        	restoreFromDataSocket(id, bootstrapFilename, hasMapper);
        	// The closed stream cannot write again, so a new one is opened; it writes a new stream
        	// header before the final reply.
        	openResponseStream();
        	break;
        }
        case ProtocolConstants.REQUEST_ACCEPT_DATA_SOCKET: {
        	final int id = (Integer) args[0];
        	this.responseStream.writeObject(null);
        	this.responseStream.close();
        	// The data socket is parked for the waiting restore, so it must not be closed here.
        	registerDataSocket(id, this.socket);
        	return false;
        }
        case ProtocolConstants.REQUEST_DELETE_FEDERATION: {
            final String bootstrapFilename = (String) args[0];
        	this.federationSet.deleteFederation(bootstrapFilename);
        	break;
        }
        default:
        	throw new IllegalArgumentException("Unknown request type " + type);
        }
        // Only requests that reach here get this reply; run then closes the connection.
        this.responseStream.writeObject(result);
		return true;
    }
    
    /**
     * Arguments are name, path mapper, replication master and replication id; the mapper and
     * replicator are set on the manager before the caller looks up the name.
     */
    private String applyReplicationSettings(Object[] args) {
        final String name = (String) args[0];
    	final MinetraFederationFactoryIf.PathMapper pathMapper = (MinetraFederationFactoryIf.PathMapper) args[1];
    	final String replicationMaster = (String) args[2];
        final String replicationId = (String) args[3];
        this.federationSet.setPathMapper(pathMapper);
        this.federationSet.configureReplicator(replicationMaster, replicationId);
        return name;
    }
    
    private void restoreFromDataSocket(Integer id, String bootstrapFilename, boolean hasMapper)
			throws IOException {
		final Socket dataSocket = takeDataSocket(id);
		// getChannel is null unless the socket was created from a channel, so the input stream is
		// wrapped instead.
		ReadableByteChannel channel = dataSocket.getChannel();
		if (channel == null) {
			final InputStream stream = dataSocket.getInputStream();
			channel = Channels.newChannel(stream);
		}
    	// The proxy is passed to the restore only when the client said it has a mapper.
    	final MinetraFederationFactoryIf.PathMapper mapper = new PathMapperProxy(this);
    	this.federationSet.restoreFederation(channel, bootstrapFilename, hasMapper ? mapper : null);
	}

	private static Socket takeDataSocket(Integer id) throws IOException {
		synchronized (pendingDataSockets) {
			Socket socket;
			// remove hands each socket to exactly one restore; the loop rechecks after every
			// wake-up, because notifyAll also fires for other ids.
			while ((socket = pendingDataSockets.remove(id)) == null) {
				try {
					pendingDataSockets.wait();
				}
				catch (final InterruptedException ie) {
					// An interrupt while waiting surfaces as InterruptedIOException, keeping the
					// original as its cause.
					final InterruptedIOException iioe = new InterruptedIOException(ie.getMessage());
					iioe.initCause(ie);
					throw iioe;
				}
			}
			return socket;
		}
	}
	
	private static void registerDataSocket(Integer id, Socket socket) {
		synchronized (pendingDataSockets) {
			// A second socket registered under the same id replaces the first one if it has not
			// been taken yet.
			pendingDataSockets.put(id, socket);
			// notifyAll wakes every waiting restore, since each waits for a different id.
			pendingDataSockets.notifyAll();
		}
	}
}
