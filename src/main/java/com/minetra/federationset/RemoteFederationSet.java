/*
 * Client for a federation set served over TCP: each operation opens a socket from the configured
 * factory, sends one serialized request and reads one serialized reply. Errors thrown on the
 * server come back as reply objects and are rethrown locally with both stack traces joined. Opened
 * federations and nested sets use the same host and port, with their connections made through a
 * SocketFactoryProxy carrying the member's name. Restore uses one connection to answer path
 * mapping questions and a second one to stream the backup from a background thread.
 */
package com.minetra.federationset;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Client side implementation of a remote MinetraFederationSetIf.
 */
final class RemoteFederationSet extends FederationSet {
    private final String host;
    private final int port;
    private final boolean ssl;
    private final InetAddress address;

    /**
     * Create a federation set at a remote location.
     *
     * @param host      the name of the host containing the federation
     * @param port      the port number of the federation set
     * @param ssl       whether the port uses SSL
     * @param pageCache the shared page cache
     * @throws IOException if there was a problem resolving the host
     */
    RemoteFederationSet(String host, int port, boolean ssl, MinetraPageCacheIf pageCache) throws IOException {
        super(pageCache);
        this.host = host;
        this.port = port;
        this.ssl = ssl;
        // The host is resolved once here, so an unknown host fails at construction and every later
        // connection uses the same address.
        address = InetAddress.getByName(host);
        SocketFactory socketFactory;
        // The default factory follows the ssl flag; getFederationSet later gives the nested set a
        // proxy wrapping this set's factory instead.
        if(ssl) socketFactory = SSLSocketFactory.getDefault();
        else socketFactory = SocketFactory.getDefault();
        setSocketFactory(socketFactory);
    }

    /**
     * Forward a request to the server and return the reply.
     *
     * @param socket  the socket to connect with
     * @param close  whether to close the socket after the reply
     * @param type  the type of request
     * @param args  the arguments
     * @return the reply
     * @throws IOException if the forwarded server returned an IOException or there was an error communicating
     */
    static Object sendRequest(Socket socket, boolean close, byte type, Object... args) throws IOException {
        // Request frame: an int 2, the type byte, the argument count, then each argument as a
        // serialized object, all flushed together. The reply is a single object; a normal result
        // is returned at once, and the socket is closed only when close is true.
        boolean closeSocket = close;
        OutputStream outputStream = socket.getOutputStream();
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
        ObjectOutputStream out = new ObjectOutputStream(bufferedOutputStream);
        out.writeInt(2);
        out.writeByte(type);
        out.writeInt(args.length);
        for(int i = 0; i < args.length; i++)
            out.writeObject(args[i]);
        out.flush();
        Object result;
        try {
            InputStream inputStream = socket.getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            ObjectInputStream in = new ObjectInputStream(bufferedInputStream);

            result = in.readObject();
            if(!(result instanceof Throwable))
                return result;
            // A Throwable reply or an unknown class closes the socket even when the caller asked
            // to keep it open.
            closeSocket = true;
        } catch(ClassNotFoundException cnfe) {
            closeSocket = true;
            throw new IOException("Returned unknown class", cnfe);
        } catch(IOException t) {
            // Any read failure, such as a connection reset, is reported as a communication error
            // with the original kept as cause.
            throw new IOException("Server communication error. Is it a federation set server?", t); //connection reset for example
        } finally {
            if(closeSocket)
                socket.close();
        }
        // Server frames come first, then the local frames of this call, so the trace shows both
        // where the error arose and which client call received it.
        Throwable throwable = (Throwable)result;
        StackTraceElement[] top = throwable.getStackTrace();
        StackTraceElement[] bottom = new Throwable().getStackTrace();
        StackTraceElement[] total = new StackTraceElement[top.length + bottom.length];
        System.arraycopy(top, 0, total, 0, top.length);
        System.arraycopy(bottom, 0, total, top.length, bottom.length);
        throwable.setStackTrace(total);
        throwThrowable(throwable);
        return null; //never executed
    }

    /**
     * Rethrows without wrapping when the type allows it; any other checked throwable becomes a
     * RuntimeException.
     */
    private static void throwThrowable(Throwable throwable) throws IOException {
        if(throwable instanceof IOException)
            throw (IOException)throwable;
        if(throwable instanceof RuntimeException)
            throw (RuntimeException)throwable;
        if(throwable instanceof Error)
            throw (Error)throwable;
        throw new RuntimeException(throwable);
    }
    
    /**
     * Uses one connection per request, closed after the reply.
     */
    private Object doRequest(byte type, Object... args) throws IOException {
        Socket socket = connect();
        return sendRequest(socket, true, type, args);
    }
    private Socket connect() throws IOException {
        Socket socket = getSocketFactory().createSocket(address, port);
        // Disables Nagle's algorithm so the small request frames go out without delay.
        socket.setTcpNoDelay(true);
        return socket;
    }

    @Override
    public void createFederationSet(String newFilename) throws IOException {
        doRequest((byte) 1, newFilename);
    }

    @Override
    public void deleteFederationSet(String filename) throws IOException {
        doRequest((byte) 2, filename);
    }

    @Override
    public void createFederation(String bootstrapFilename, String logDirectory, int pagesize, String superUserPassword) throws IOException {
        doRequest((byte) 3, bootstrapFilename, logDirectory, pagesize, superUserPassword);
    }

    @Override
    public void deleteFederation(String bootstrapFilename) throws IOException {
        doRequest((byte) 11, bootstrapFilename);
    }

    @Override
    public void restoreFederation(ReadableByteChannel in, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper) throws IOException {
        Socket socket = connect();
        // This control request returns an id that links the second, data connection to this
        // restore; both sockets stay open across requests.
        Integer id = (Integer)sendRequest(socket, false, (byte) 8, bootstrapFilename, mapper != null);

        Socket dataSocket = connect();
        sendRequest(dataSocket, false, (byte) 9, id);

        // The backup is streamed on its own thread so the loop below can answer path mapping
        // questions while the data flows.
        RestoreThread restoreThread = new RestoreThread(in, dataSocket);
        restoreThread.start();

        String mapperReply = null;
        // Each round sends the previous answer (null at first) and receives the next MapperData,
        // and a null reply ends the loop. The answer comes from MapperData.getPath with the
        // caller's mapper, which may be null.
        while(true) {
            PathMapperProxy.MapperData mapperData = (PathMapperProxy.MapperData)sendRequest(socket, false, (byte) 10, mapperReply);
            if(mapperData == null)
                break;
            mapperReply = mapperData.getPath(mapper);
        }
        socket.close();

        // Waits for the copy to finish before the data socket is closed; an interrupt becomes an
        // InterruptedIOException with the cause kept.
        try {
            restoreThread.join();
        } catch(InterruptedException ie) {
            InterruptedIOException iioe = new InterruptedIOException("Interrupted wait for restore thread");
            iioe.initCause(ie);
            throw iioe;
        }
        dataSocket.close();
        // An error from the copy thread is rethrown here, after both sockets are closed.
        Throwable error = restoreThread.getError();
        if(error != null)
            throwThrowable(error);
    }

    @Override
    public Map<String, String> getFederationMap() {
        return new RemoteFederationMap(this);
    }
    
    @Override
    public MinetraDriverIf getFederation(String name, boolean initialize) {
        // A remote map read checks the name first, so an unknown name returns null without a
        // driver.
        if(getFederationMap().get(name) == null)
            return null;
        // Builds the driver address from scheme "minetra" plus "s" when ssl, then "://", host,
        // ':', port, '/' and the federation name.
        StringBuilder buf = new StringBuilder("minetra");
        if(ssl)
            buf.append('s');
        buf.append("://");
        buf.append(host);
        buf.append(':');
        buf.append(port);
        buf.append('/');
        buf.append(name);
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(buf.toString());
        if(initialize && !driver.isInitialized()) {
            // On first initialization, the driver's connections go through a proxy carrying the
            // federation name and this set's path mapper and replication settings.
            SocketFactory socketFactory = new SocketFactoryProxy(getSocketFactory(), (byte) 6, name, getPathMapper(), getReplicationMaster(), getReplicationId());
            driver.init(getPageCache(), socketFactory);
        }
        return driver;
    }

    @Override
    public Map<String, String> getFederationSetMap() {
        return new RemoteFederationSetMap(this);
    }
    @Override
    public MinetraFederationSetIf getFederationSet(String name) throws IOException {
        if(getFederationSetMap().get(name) == null)
            return null;
        // The child uses the same host and port; its connections go through a proxy carrying the
        // nested set's name and this set's settings.
        SocketFactory socketFactory = new SocketFactoryProxy(getSocketFactory(), (byte) 7, name, getPathMapper(), getReplicationMaster(), getReplicationId());

        RemoteFederationSet federationSet = new RemoteFederationSet(host, port, ssl, getPageCacheUnchecked());
        federationSet.setSocketFactory(socketFactory);
        federationSet.setPathMapper(getPathMapper());
        federationSet.configureReplicator(getReplicationMaster(), getReplicationId());
        federationSet.setParent(this);
        return federationSet;
    }

    /**
     * The server's reply is the map itself; the type byte from the RemoteMap subclass selects
     * either federations or nested sets.
     */
    Map<String, String> getReadOnlyMap(byte typeByte) throws IOException {
        return (Map)doRequest((byte) 4, typeByte);
    }

    /**
     * Returns the String the server replies with, which RemoteMap passes back as the key's
     * previous value.
     */
    String put(byte typeByte, String key, String value) throws IOException {
        return (String)doRequest((byte) 5, typeByte, key, value);
    }

    /**
     * Copies the backup channel to the data socket. It runs as a daemon so it cannot keep the JVM
     * alive, and it stores any failure for the caller.
     */
    private static final class RestoreThread extends Thread {
        private static final int DATA_BUFFER_SIZE = 8192;
        private final ReadableByteChannel in;
        private final WritableByteChannel out;
        private final ByteBuffer buf = ByteBuffer.allocateDirect(DATA_BUFFER_SIZE);

        private Throwable error;

        RestoreThread(ReadableByteChannel in, Socket dataSocket) throws IOException {
            super("Federation restore thread");
            setDaemon(true);
            this.in = in;
            // Sockets from a plain factory have no channel, so their output stream is wrapped in
            // one.
            WritableByteChannel channel = dataSocket.getChannel();
            if(channel == null) {
                OutputStream stream = dataSocket.getOutputStream();
                channel = Channels.newChannel(stream);
            }
            this.out = channel;
        }

        private void copyRestoreStream() throws IOException {
            while(true) {
                buf.clear();
                int bytes;
                // Fills the whole 8192-byte buffer unless the end of the stream comes first, then
                // writes all of it; the loop ends after writing the last, partial buffer.
                do {
                    bytes = in.read(buf);
                } while(buf.hasRemaining() && bytes >= 0);
                buf.flip();
                while(buf.hasRemaining())
                    out.write(buf);
                if(bytes < 0)
                    return;
            }
        }

        @Override
        public void run() {
            try {
                copyRestoreStream();
            } catch(Throwable t) {
                error = t;
            }
        }
        
        Throwable getError() {
            return error;
        }
    }
}
