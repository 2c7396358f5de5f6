/*
 * Wraps one connected socket in a per-connection lock and a pair of buffered data streams, so that
 * each exchange with the peer runs as a single ConnectionAction while holding that lock. Callers
 * pass an action to execute (which blocks) or tryExecute (which gives up if another thread holds
 * the lock), and the action reads and writes through ConnectionStream. Every primitive read or
 * write in ConnectionStream stamps lastActivity, including failed ones, and another thread can
 * read that time without taking the lock. Objects and bit sets are framed on the wire with a
 * leading int count. Deserialized objects are checked against a package filter.
 */
package com.minetra.kernel;

import com.minetra.util.ComparableRange;
import com.minetra.util.DataInputReader;
import com.minetra.util.DataOutputWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.BitSet;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A socket channel plus a lock for serialized access to it.
 */
public final class SocketConnection {

    // What the peers send: JDK values and exceptions, product objects, guava collections, lucene exceptions
    static final ObjectInputFilter OBJECT_FILTER = ObjectInputFilter.Config.createFilter(
        "java.**;javax.**;com.minetra.**;com.google.common.**;org.apache.lucene.**;!*");

    /**
     * Kept so nodeNameOf and getNodeName can report which node this connection belongs to.
     */
    private String nodeName;
    private Socket socket;
    /**
     * Milliseconds from System.currentTimeMillis, set by markActive. It is volatile so a thread
     * that does not hold the lock still sees the latest stamp. It is first set during construction
     * by the initial byte write.
     */
    private volatile long lastActivity;
    /**
     * Created once per connection; its lock is the only lock that execute and tryExecute use.
     */
    private final ConnectionStream streams;

    /**
     * Building the streams also queues the initial byte 1 in the output buffer, so the peer only
     * receives it after a later flush or once the buffer fills.
     */
    SocketConnection(Socket socket, String nodeName) throws IOException {
        this.nodeName = nodeName;
        this.socket = socket;
        streams = new ConnectionStream(socket);
    }

    /**
     * @return true if the underlying socket is closed
     */
    boolean isClosed() {
        // Socket.isClosed reports only a local close() on this socket; a peer that hung up is not
        // seen here until a read or write fails.
        return socket.isClosed();
    }

    void close() {
        try {
            // Closing the socket also ends any blocked read or write on its streams with an
            // exception in the thread doing it.
            socket.close();
        }
        catch (IOException e) {
            // ignore, can't do anything anyway
        }
    }

    Socket getSocket() {
        return socket;
    }

    void setSoTimeout(int timeout) throws IOException {
        // Applies to reads made later through ConnectionStream: a blocked read throws
        // SocketTimeoutException after timeout milliseconds, and 0 means wait forever.
        socket.setSoTimeout(timeout);
    }

    SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    String getNodeName() {
        return nodeName;
    }

    long getLastActivity() {
        return lastActivity;
    }

    /**
     * This is basically a wrapper for a socket channel that enforces exclusive access to the channel by having the
     * caller include her action as a parameter. All reads and writes are also marked to have happened "right now", so
     * that keep-alive won't check until IDLE_TIMEOUT of inactivity.
     *
     * @param action serialized access action to perform
     * @throws IOException given by {@code action}, or when channel closes
     */
    void execute(ConnectionAction action) throws IOException {
        executeAction(action, false);
    }

    /**
     * This is basically a wrapper for a socket channel that enforces exclusive access to the channel by having the
     * caller include her action as a parameter. All reads and writes are also marked to have happened "right now", so
     * that keep-alive won't check until IDLE_TIMEOUT of inactivity.
     *
     * @param action serialized access action to perform
     * @return true if {@code action} was actually performed
     * @throws IOException given by {@code action}, or when channel closes
     */
    boolean tryExecute(ConnectionAction action) throws IOException {
        return executeAction(action, true);
    }

    /**
     * In try mode a lock already held by another thread makes this return false without running
     * the action. Because ReentrantLock is reentrant, a thread that already holds the lock still
     * gets it and runs the action.
     */
    private boolean executeAction(ConnectionAction action, boolean tryMode) throws IOException {
        if (tryMode) {
            if (!streams.lock.tryLock()) {
                return false;
            }
        }
        else {
            streams.lock.lock();
        }
        return runLocked(action);
    }

    /**
     * Returns true whenever the action finishes normally; if the action throws, the exception
     * propagates and no value is returned.
     */
    private boolean runLocked(ConnectionAction action) throws IOException {
        assert streams.lock.isHeldByCurrentThread();
        try {
            action.perform(streams);
        }
        finally {
            // Unlocking in finally releases the lock even when perform throws, so a failed
            // exchange does not block later callers.
            streams.lock.unlock();
        }
        return true;
    }

    /**
     * Expects an int word count followed by that many longs, which is the layout writeBitSet
     * produces. A count of 0 gives an empty BitSet.
     */
    private static BitSet readBitSet(DataInput dis) throws IOException {
        int num = dis.readInt();
        long[] st = new long[num];
        for (int i = 0; i < num; i++) {
            st[i] = dis.readLong();
        }
        return BitSet.valueOf(st);
    }

    /**
     * Frame layout is an int byte length followed by exactly that many bytes of Java
     * serialization. Reading the whole frame first means a rejected or unknown class still leaves
     * the stream positioned at the next frame. A size of 0 makes the ObjectInputStream constructor
     * fail with EOFException, since no stream header is present.
     */
    @SuppressWarnings("unchecked")
    static <T> T readObject(DataInput stream) throws IOException {
        int size = stream.readInt();
        if (size < 0) {
            // Checked before allocating, because new byte[size] with a negative size would throw a
            // runtime exception instead of an IOException.
            throw new IOException("Negative object size " + size);
        }
        byte[] data = new byte[size];
        stream.readFully(data);

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ObjectInputStream ois = new ObjectInputStream(bais);
        // Under this filter, classes in the listed packages and their subpackages are accepted and
        // any other class is rejected with InvalidClassException.
        ois.setObjectInputFilter(OBJECT_FILTER);

        try {
            return (T)ois.readObject();
        }
        catch (ClassNotFoundException cnfe) {
            // Wrapping keeps the method's contract to IOException only while still carrying the
            // missing class as the cause.
            IOException newer = new IOException();
            newer.initCause(cnfe);
            throw newer;
        }
    }

    /**
     * Serializes into memory first, because the length prefix must be written before the bytes.
     * For example, a 57-byte serialized form goes out as int 57 followed by those 57 bytes, 61
     * bytes in total.
     */
    static void writeObject(DataOutput stream, Object object) throws IOException {
        // Subclassing gives access to the protected buf and count, so the bytes go straight to the
        // output without the copy that toByteArray makes.
        class ObjectByteStream extends ByteArrayOutputStream {

            void writeTo(DataOutput output) throws IOException {
                output.write(buf, 0, count);
            }

        }
        ObjectByteStream output = new ObjectByteStream();
        ObjectOutputStream oos = new ObjectOutputStream(output);
        oos.writeObject(object);
        // The close has to come before size() is read; otherwise block data still buffered inside
        // ObjectOutputStream would be left out of both the length and the payload.
        oos.close(); // close object stream and flush
        stream.writeInt(output.size());
        output.writeTo(stream);
    }

    public static String nodeNameOf(SocketConnection connection) {
        return connection.nodeName;
    }

    public static Socket socketOf(SocketConnection connection) {
        return connection.socket;
    }

    /**
     * Writes the int word count, then each long word. For example, a set with bits 0 and 64 gives
     * toLongArray [1, 1], written as int 2, long 1, long 1: 20 bytes.
     */
    static void writeBitSet(DataOutput stream, BitSet bs) throws IOException {
        long[] st = bs.toLongArray();
        stream.writeInt(st.length);
        for (int i = 0; i < st.length; i++) {
            stream.writeLong(st[i]);
        }
    }

/**
 * The unit of work run under the connection lock; all reads and writes for one exchange belong
 * inside a single perform call.
 */
interface ConnectionAction {
        void perform(ConnectionStream streams) throws IOException;
    }

    /**
     * Implementing DataInput and DataOutput lets the static readObject, readBitSet, writeObject
     * and writeBitSet work on it directly, so their nested reads and writes also stamp activity.
     */
    public final class ConnectionStream implements DataInput, DataOutput {
        private final DataInputReader reader;
        private final DataOutputWriter writer;
        private final ReentrantLock lock = new ReentrantLock();
        private ConnectionStream(Socket socket) throws IOException {
            // The buffer is sized to the socket's send buffer, so writes collect in memory until
            // flush is called or the buffer fills.
            writer = new DataOutputWriter(new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), socket.getSendBufferSize())));

            reader = new DataInputReader(new DataInputStream(new BufferedInputStream(socket.getInputStream(), socket.getReceiveBufferSize())));

            // send the initial byte 1 to the peer
            writeByte(1);
        }
        SocketConnection outerConnection() {
            return SocketConnection.this;
        }
        /**
         * Writes the outer connection's lastActivity field. It is called in a finally block
         * throughout, so a read that times out or hits end of stream still counts as activity.
         */
        private void markActive() {
            lastActivity = System.currentTimeMillis();
        }
        @Override
        public boolean readBoolean() throws IOException {
            boolean got;
            try {
                got = reader.readBoolean();
            }
            finally {
                markActive();
            }
            return got;
        }

        @Override
        public byte readByte() throws IOException {
            byte got;
            try {
                got = reader.readByte();
            }
            finally {
                markActive();
            }
            return got;
        }

        @Override
        public char readChar() throws IOException {
            char got;
            try {
                got = reader.readChar();
            }
            finally {
                markActive();
            }
            return got;
        }

        @Override
        public double readDouble() throws IOException {
            double got;
            try {
                got = reader.readDouble();
            }
            finally {
                markActive();
            }
            return got;
        }

        @Override
        public float readFloat() throws IOException {
            float got;
            try {
                got = reader.readFloat();
            }
            finally {
                markActive();
            }
            return got;
        }

        @Override
        public void readFully(byte[] b, int off, int len) throws IOException {
            try {
                reader.readFully(b, off, len);
            }
            finally {
                markActive();
            }
        }

        @Override
        public void readFully(byte[] b) throws IOException {
            try {
                reader.readFully(b);
            }
            finally {
                markActive();
            }
        }

        @Override
        public int readInt() throws IOException {
            int got;
            try {
                got = reader.readInt();
            }
            finally {
                markActive();
            }
            return got;
        }

        @Override
        @Deprecated
        public String readLine() throws IOException {
            try {
                return reader.readLine();
            }
            finally {
                markActive();
            }
        }

        @Override
        public long readLong() throws IOException {
            long got;
            try {
                got = reader.readLong();
            }
            finally {
                markActive();
            }
            return got;
        }

        @Override
        public short readShort() throws IOException {
            short got;
            try {
                got = reader.readShort();
            }
            finally {
                markActive();
            }
            return got;
        }

        @Override
        public int readUnsignedByte() throws IOException {
            int got;
            try {
                got = reader.readUnsignedByte();
            }
            finally {
                markActive();
            }
            return got;
        }

        @Override
        public int readUnsignedShort() throws IOException {
            int got;
            try {
                got = reader.readUnsignedShort();
            }
            finally {
                markActive();
            }
            return got;
        }

        @Override
        public String readUTF() throws IOException {
            String got;
            try {
                got = reader.readUTF();
            }
            finally {
                markActive();
            }
            return got;
        }

        public ComparableRange<Date> readDateRange() throws IOException {
            try {
                return reader.readDateRange();
            }
            finally {
                markActive();
            }
        }

        /**
         * Follows the DataInput contract and may skip fewer than n bytes; the return value is the
         * number actually skipped.
         */
        @Override
        public int skipBytes(int n) throws IOException {
            int got;
            try {
                got = reader.skipBytes(n);
            }
            finally {
                markActive();
            }
            return got;
        }

        /**
         * Each inner readInt and readFully already stamps activity; this final stamp also covers
         * the moment deserialization finishes or fails.
         */
        @SuppressWarnings("unchecked")
        public <T> T readObject()
            throws IOException {

            try {
                return SocketConnection.readObject(this);
            }
            finally {
                markActive();
            }
        }

        public BitSet readBitSet()
            throws IOException {

            try {
                return SocketConnection.readBitSet(this);
            }
            finally {
                markActive();
            }
        }

        @Override
        public void write(int b) throws IOException {
            try {
                writer.write(b);
            }
            finally {
                markActive();
            }
        }

        @Override
        public void write(byte[] value) throws IOException {
            try {
                writer.write(value);
            }
            finally {
                markActive();
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                writer.write(b, off, len);
            }
            finally {
                markActive();
            }
        }

        @Override
        public void writeBoolean(boolean v) throws IOException {
            try {
                writer.writeBoolean(v);
            }
            finally {
                markActive();
            }
        }

        @Override
        public void writeByte(int v) throws IOException {
            try {
                writer.writeByte(v);
            }
            finally {
                markActive();
            }
        }

        @Override
        public void writeBytes(String s) throws IOException {
            try {
                writer.writeBytes(s);
            }
            finally {
                markActive();
            }
        }

        @Override
        public void writeChar(int v) throws IOException {
            try {
                writer.writeChar(v);
            }
            finally {
                markActive();
            }
        }

        @Override
        public void writeChars(String s) throws IOException {
            try {
                writer.writeChars(s);
            }
            finally {
                markActive();
            }
        }

        @Override
        public void writeDouble(double v) throws IOException {
            try {
                writer.writeDouble(v);
            }
            finally {
                markActive();
            }
        }

        @Override
        public void writeFloat(float v) throws IOException {
            try {
                writer.writeFloat(v);
            }
            finally {
                markActive();
            }
        }

        @Override
        public void writeInt(int v) throws IOException {
            try {
                writer.writeInt(v);
            }
            finally {
                markActive();
            }
        }

        @Override
        public void writeLong(long v) throws IOException {
            try {
                writer.writeLong(v);
            }
            finally {
                markActive();
            }
        }

        @Override
        public void writeShort(int v) throws IOException {
            try {
                writer.writeShort(v);
            }
            finally {
                markActive();
            }
        }

        @Override
        public void writeUTF(String s) throws IOException {
            try {
                writer.writeUTF(s);
            }
            finally {
                markActive();
            }
        }

        /**
         * Writes through the writer's writeDateRange, so the peer must read it with readDateRange
         * to stay in step.
         */
        public void writeRange(ComparableRange<Date> range) throws IOException {
            try {
                writer.writeDateRange(range);
            }
            finally {
                markActive();
            }
        }

        /**
         * Serializes with SocketConnection.writeObject using this stream as the target, so the
         * length prefix and payload both pass through the stamped write methods.
         */
        public void writeObject(Object object) throws IOException {
            try {
                SocketConnection.writeObject(this, object);
            }
            finally {
                markActive();
            }
        }

        /**
         * Package-private, so only code in this package can push the buffered bytes to the socket.
         * This includes the initial byte written when the stream was created.
         */
        void flush() throws IOException {
            try {
                writer.flush();
            }
            finally {
                markActive();
            }
        }

        /**
         * Lets code that only holds the stream, such as a ConnectionAction, reach the connection
         * that owns it.
         */
        public SocketConnection getConnection() {
            return outerConnection();
        }
    }
}
