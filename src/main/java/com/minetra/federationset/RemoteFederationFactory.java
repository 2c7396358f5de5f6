/*
 * Federation set served by a remote server. Each operation opens a socket, sends one request of
 * serialized arguments and reads one serialized reply, and exceptions returned by the server are
 * rethrown locally. Map reads and writes go through RemoteMap views that call back into
 * getMapFromServer and setEntryOnServer. Drivers and nested sets obtained here use the same host
 * and port, but through a RequestSocketFactory that first names the federation or set for each of
 * their connections. A restore uses two sockets: one carries path mapper callbacks and the other
 * streams the backup data from a background thread.
 */
package com.minetra.federationset;

import com.minetra.core.DriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraLogConfigurationIf;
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

final class RemoteFederationFactory extends FederationSetBase {

    private final String host;
    private final int port;
    private final boolean ssl;
    private final InetAddress address;

    /**
     * The host is looked up once, so an unknown host fails at construction time and later sockets
     * connect to that address. The default SSL or plain factory is chosen by the ssl flag.
     */
    RemoteFederationFactory(String host, int port, boolean ssl, MinetraPageCacheIf pageCache) throws IOException {
        super(pageCache);
        this.host = host;
        this.port = port;
        this.ssl = ssl;
        this.address = InetAddress.getByName(host);
        final SocketFactory socketFactory;
        if (ssl) {
            socketFactory = SSLSocketFactory.getDefault();
        } else {
            socketFactory = SocketFactory.getDefault();
        }
        setSocketFactory(socketFactory);
    }

    /**
     * Request frame: int 2, the request type byte, the argument count, then each argument as a
     * serialized object. The reply is a single serialized object. The socket is closed afterwards
     * only when close is true, except that an unknown reply class or an error reply always closes
     * it.
     */
    static Object sendRequest(Socket socket, boolean close, byte type, Object... args) throws IOException {
        boolean closeSocket = close;
        final OutputStream outputStream = socket.getOutputStream();
        final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
        final ObjectOutputStream out = new ObjectOutputStream(bufferedOutputStream);
        out.writeInt(2);
        out.writeByte(type);
        out.writeInt(args.length);
        for (int i = 0; i < args.length; i++) {
            out.writeObject(args[i]);
        }
        out.flush();
        final Object result;
        try {
            try {
                final InputStream inputStream = socket.getInputStream();
                final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                final ObjectInputStream in = new ObjectInputStream(bufferedInputStream);
                // A new ObjectInputStream is created for every call, so every reply starts with
                // its own stream header, just as each request does on the output side.
                result = in.readObject();
            } catch (ClassNotFoundException cnfe) {
                closeSocket = true;
                throw new IOException("Returned unknown class", cnfe);
            } catch (IOException t) {
                throw new IOException("Server communication error. Is it a federation set server?", t);
            }
        } catch (Throwable e) {
            if (closeSocket) {
                socket.close();
            }
            throw e;
        }
        // An exception object returned by the server is rethrown here. Its stack trace is extended
        // with the current stack, so the trace shows both the server side and the calling side.
        if (result instanceof Throwable) {
            socket.close();
            final Throwable throwable = (Throwable) result;
            final StackTraceElement[] top = throwable.getStackTrace();
            final StackTraceElement[] bottom = new Throwable().getStackTrace();
            final StackTraceElement[] total = new StackTraceElement[top.length + bottom.length];
            System.arraycopy(top, 0, total, 0, top.length);
            System.arraycopy(bottom, 0, total, top.length, bottom.length);
            throwable.setStackTrace(total);
            rethrow(throwable);
            return null;
        }
        if (close) {
            socket.close();
        }
        return result;
    }

    /**
     * IOException and unchecked throwables are rethrown as they are; any other checked exception
     * is wrapped in RuntimeException.
     */
    private static void rethrow(Throwable throwable) throws IOException {
        if (throwable instanceof IOException) {
            throw (IOException) throwable;
        }
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        throw new RuntimeException(throwable);
    }

    /**
     * One socket per request, which sendRequest closes after reading the reply.
     */
    private Object invokeServer(byte type, Object... args) throws IOException {
        Socket socket = openSocket();
        return sendRequest(socket, true, type, args);
    }

    private Socket openSocket() throws IOException {
        final Socket socket = getSocketFactory().createSocket(address, port);
        // Small request frames are sent at once instead of being held back by Nagle's algorithm.
        socket.setTcpNoDelay(true);
        return socket;
    }

    @Override
    public void createFederationSet(String newFilename) throws IOException {
        invokeServer(ProtocolConstants.REQUEST_CREATE_FEDERATION_SET, newFilename);
    }

    @Override
    public void deleteFederationSet(String filename) throws IOException {
        invokeServer(ProtocolConstants.REQUEST_DELETE_FEDERATION_SET, filename);
    }

    @Override
    public void createFederation(String bootstrapFilename, String logDirectory, int pagesize, String superUserPassword) throws IOException {
        createFederationOnServer(bootstrapFilename, new String[]{logDirectory}, pagesize, superUserPassword);
    }

    @Override
    public void createFederationWithLogConfig(String bootstrapFilename, MinetraLogConfigurationIf logConfig, int pagesize, String superUserPassword) throws IOException {
        // Only the log paths of the configuration are sent to the server.
        createFederationOnServer(bootstrapFilename, logConfig.getPaths().toArray(new String[0]), pagesize, superUserPassword);
    }

    private void createFederationOnServer(String bootstrapFilename, String[] logDirectory, int pagesize, String superUserPassword) throws IOException {
        // The order on the wire is bootstrap name, page size, password, log directories, which
        // differs from this method's parameter order.
        invokeServer(ProtocolConstants.REQUEST_CREATE_FEDERATION, new Object[]{bootstrapFilename, pagesize, superUserPassword, logDirectory});
    }

    @Override
    public void deleteFederation(String bootstrapFilename) throws IOException {
        invokeServer(ProtocolConstants.REQUEST_DELETE_FEDERATION, bootstrapFilename);
    }

    @Override
    public void restoreFederation(ReadableByteChannel in, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper) throws IOException {
        final Socket socket = openSocket();
        // The control socket stays open. The server returns an id that ties the data socket,
        // opened next, to this restore.
        final Integer id = (Integer) sendRequest(socket, false, ProtocolConstants.REQUEST_RESTORE_FEDERATION, bootstrapFilename, mapper != null);
        {
            final Socket dataSocket = openSocket();
            sendRequest(dataSocket, false, ProtocolConstants.REQUEST_ACCEPT_DATA_SOCKET, id);
            // A background thread streams the backup bytes over the data socket while this thread
            // answers path mapping questions on the control socket.
            final RestoreThread restoreThread = new RestoreThread(in, dataSocket);
            restoreThread.start();
            String mapperReply = null;
            PathMapperProxy.MapperData mapperData;
            // Each reply is a MapperData applied to the local mapper. Its answer goes out with the
            // next request, starting with null, until the server returns null.
            while ((mapperData = (PathMapperProxy.MapperData) sendRequest(socket, false, ProtocolConstants.REQUEST_PATH_MAP, mapperReply)) != null) {
                mapperReply = mapperData.invokeOn(mapper);
            }
            socket.close();
            try {
                // The control socket is closed before the wait; the data socket is closed only
                // after the pump has finished writing.
                restoreThread.join();
            } catch (InterruptedException ie) {
                final InterruptedIOException iioe = new InterruptedIOException("Interrupted wait for restore thread");
                iioe.initCause(ie);
                throw iioe;
            }
            dataSocket.close();
            // A failure in the pump thread shows up here after join, which also makes the thread's
            // error field visible to this thread.
            final Throwable error = restoreThread.getError();
            if (error != null) {
                rethrow(error);
            }
        }
    }

    @Override
    public Map<String, String> getFederationMap() {
        return new FederationMap(this);
    }

    @Override
    public MinetraDriverIf getFederationInternal(String name, boolean initPageCache) {
        // A round trip first checks that the name exists, so an unknown name gives null instead of
        // a driver.
        if (getFederationMap().get(name) == null) {
            return null;
        }
        final StringBuilder buf = new StringBuilder("minetra");
        if (ssl) {
            buf.append('s');
        }
        buf.append("://");
        buf.append(host);
        buf.append(':');
        buf.append(port);
        buf.append('/');
        buf.append(name);
        final MinetraDriverIf driver = DriverFactory.getInstance().getDriver(buf.toString());
        if (initPageCache && !driver.isInitialized()) {
            // Before the driver uses a connection, that connection first sends
            // REQUEST_GET_FEDERATION with the name, path mapper and replication settings.
            final SocketFactory socketFactory = new RequestSocketFactory(getSocketFactory(), ProtocolConstants.REQUEST_GET_FEDERATION, name, getPathMapper(), getReplicationMaster(), getReplicationId());
            driver.init(requirePageCache(), socketFactory);
        }
        return driver;
    }

    @Override
    public Map<String, String> getFederationSetMap() {
        return new FederationSetMap(this);
    }

    @Override
    public MinetraFederationSetIf getFederationSet(String name) throws IOException {
        if (getFederationSetMap().get(name) == null) {
            return null;
        }
        // The nested set talks to the same server, but each of its sockets first sends
        // REQUEST_GET_FEDERATION_SET with the name, so its requests apply to that nested set.
        final SocketFactory socketFactory = new RequestSocketFactory(getSocketFactory(), ProtocolConstants.REQUEST_GET_FEDERATION_SET, name, getPathMapper(), getReplicationMaster(), getReplicationId());
        final RemoteFederationFactory federationSet = new RemoteFederationFactory(host, port, ssl, getPageCache());
        // This replaces the plain factory that the constructor installed.
        federationSet.setSocketFactory(socketFactory);
        federationSet.setPathMapper(getPathMapper());
        federationSet.configureReplicator(getReplicationMaster(), getReplicationId());
        federationSet.setParent(this);
        return federationSet;
    }

    /*package*/ Map<String, String> getMapFromServer(byte typeByte) throws IOException {
        // The map type byte selects which map the server returns; the reply is cast without a
        // check.
        return (Map<String, String>) invokeServer(ProtocolConstants.REQUEST_GET_MAP, typeByte);
    }

    /*package*/ String setEntryOnServer(byte typeByte, String key, String value) throws IOException {
        // The reply is handed back as the previous value for RemoteMap.putValue.
        return (String) invokeServer(ProtocolConstants.REQUEST_PUT_MAP, typeByte, key, value);
    }

    // Copies the restore data from the input channel to the data socket
    private static final class RestoreThread extends Thread {

        private static final int BUFFER_SIZE = 8192;
        private final ReadableByteChannel source;
        private final WritableByteChannel out;
        private final ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        /**
         * The pump thread writes this field, and the caller reads it only after join.
         */
        private Throwable error;

        RestoreThread(ReadableByteChannel in, Socket dataSocket) throws IOException {
            super("Federation restore thread");
            // A daemon thread, so a stuck restore does not keep the JVM alive.
            setDaemon(true);
            source = in;
            WritableByteChannel channel = dataSocket.getChannel();
            // getChannel is null for sockets not created from a SocketChannel, such as those from
            // the default socket factories, so the output stream is wrapped instead.
            if (channel == null) {
                final OutputStream stream = dataSocket.getOutputStream();
                channel = Channels.newChannel(stream);
            }
            this.out = channel;
        }

        private void pump() throws IOException {
            for (;;) {
                int bytes;
                buffer.clear();
                // Reads until the buffer is full or the input ends, so data goes out in chunks of
                // up to 8192 bytes; a read that returns 0 just loops.
                do {
                    bytes = source.read(buffer);
                } while (buffer.hasRemaining() && bytes >= 0);
                buffer.flip();
                while (buffer.hasRemaining()) {
                    out.write(buffer);
                }
                // End of input shows up as -1, and the loop stops only after the last partial
                // buffer has been written.
                if (bytes < 0) {
                    break;
                }
            }
        }

        @Override
        public void run() {
            try {
                pump();
            } catch (Throwable t) {
                error = t;
            }
        }

        Throwable getError() {
            return error;
        }
    }
}
