package com.minetra.core;

import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_5_11.NameBase;
import com.minetra.xDB_10_5_11.VersionSpace;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Reads objects from a serialized stream.
 * This class is not thread safe.
 */
public final class Deserializer {

    // The stored index configurations hold strings, enums, JDK and guava collections and product objects
    private static final ObjectInputFilter STORED_OBJECT_FILTER = ObjectInputFilter.Config.createFilter(
        "java.lang.*;java.util.**;com.google.common.collect.*;com.minetra.**;!*");

    /**
     * Input stream.
     */
    private final DataInputStream input;

    /**
     * Database.
     */
    private final DatabaseImpl database;

    /**
     * Namebase being used
     */
    private NameBase currentNamebase;

    /**
     * Deserialization options.
     */
    private final MinetraDeserializeOptionsIf options;

    /**
     * Stack containing the deserializing owner objects.
     */
    private final Stack<StoredObject> ownerStack = new Stack<StoredObject>();

    /**
     * Stack containing the libraries for which the objects are deserialized.
     */
    private final Stack<DomLibrary> libraryStack = new Stack<DomLibrary>();

    /**
     * Version space to use.
     */
    private VersionSpace vspace;

    /**
     * Serialization version.
     */
    private int version;

    /**
     * node cache.
     */
    private final Map<Long, StoredObject> nodeCache = Maps.newHashMap();

    /**
     * Namebase cache.
     */
    private final Map<Long, NameBase> namebaseCache
            = Maps.newHashMap();

    /**
     * Constructs a deserializer.
     * @param in the stream to read from
     * @param database the datababse
     * @param options the serialization options
     * @throws IOException on io error
     */
    public Deserializer(InputStream in, DatabaseImpl database,
                MinetraDeserializeOptionsIf options) throws IOException {
        super();
        this.input = new DataInputStream(in);
        this.database = database;
        this.options = options;
        checkMagic();
    }

    /**
     * Returns the Database.
     * @return the Database
     */
    public DatabaseImpl getDatabase() {
        return database;
    }

    /**
     * Looks up a node by id.
     * @param id the id
     * @return the node
     */
    public SegmentBase getNodeById(String id) {
        return getDatabase().openSegment(id, true);
    }

    /**
     * Returns the Session.
     * @return the Session
     */
    public Session getSession() {
        return database.getSession();
    }
    /**
     * Pushes a library on a stack.
     * @param lib the library
     */
    public void pushLibrary(DomLibrary lib) {
        libraryStack.push(lib);
    }

    /**
     * Pops a library from a stack.
     */
    public void popLibrary() {
        libraryStack.pop();
    }

    /**
     * The library for which the current object is being deserialized.
     * @return the library
     */
    public DomLibrary currentLibrary() {
        return libraryStack.peek();
    }
    /**
     * Reads a boolean value.
     * @return the boolean
     * @throws IOException on io error
     */
    public boolean readBoolean() throws IOException {
        byte b = input.readByte();
        switch (b) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                throw new MinetraException(200);
        }
    }

    /**
     * Reads a byte value.
     * @return the byte
     * @throws IOException on io error
     */
    public byte readByte() throws IOException {
        return input.readByte();
    }

    /**
     * Reads an int value.
     * @return the int
     * @throws IOException on io error
     */
    public int readInt() throws IOException {
        int b1 = input.readByte();
        if (b1 >= 0) {
            return b1;
        }
        int b2 = input.readUnsignedByte();
        if (b1 < -64) {
            return ((b1 & 0x3F) << 8) | b2;
        }
        int b3 = input.readUnsignedByte();
        if (b1 < -32) {
            return ((b1 & 0x1F) << 16) | (b2 << 8) | b3;
        }
        int b4 = input.readUnsignedByte();
        if (b1 < -16) {
            return ((b1 & 0xF) << 24) | (b2 << 16) | (b3 << 8) | b4;
        }
        int b5 = input.readUnsignedByte();
        return (b2 << 24) | (b3 << 16) | (b4 << 8) | b5;
    }

    /**
     * Reads a long value.
     * @return the long
     * @throws IOException on io error
     */
    public long readLong() throws IOException {
        int b1 = input.readByte();
        if (b1 >= 0) {
            return b1;
        }
        int b2 = input.readUnsignedByte();
        if (b1 < -64) {
            return ((b1 & 0x3F) << 8) | b2;
        }
        int b3 = input.readUnsignedByte();
        if (b1 < -32) {
            return ((b1 & 0x1F) << 16) | (b2 << 8) | b3;
        }
        int b4 = input.readUnsignedByte();
        if (b1 < -16) {
            return ((b1 & 0xF) << 24) | (b2 << 16) | (b3 << 8) | b4;
        }
        int b5 = input.readUnsignedByte();
        if (b1 < -8) {
            return (((long)(b1 & 0x7)) << 32)
                    | (((long)b2) << 24) | (b3 << 16) | (b4 << 8) | b5;
        }
        int b6 = input.readUnsignedByte();
        if (b1 < -4) {
            return (((long)(b1 & 0x3)) << 40) | (((long)b2) << 32)
                    | (((long)b3) << 24) | (b4 << 16) | (b5 << 8) | b6;
        }
        int b7 = input.readUnsignedByte();
        if (b1 < -2) {
            return (((long)(b1 & 0x1)) << 48) | (((long)b2) << 40)
                    | (((long)b3) << 32) | (((long)b4) << 24)
                    | (b5 << 16) | (b6 << 8) | b7;
        }
        int b8 = input.readUnsignedByte();
        if (b1 < -1) {
            return (((long)b2) << 48) | (((long)b3) << 40) | (((long)b4) << 32)
                    | (((long)b5) << 24) | (b6 << 16) | (b7 << 8) | b8;
        }
        int b9 = input.readUnsignedByte();
        return (((long)b2) << 56) | (((long)b3) << 48) | (((long)b4) << 40)
                | (((long)b5) << 32) | (((long)b6) << 24) | (b7 << 16)
                | (b8 << 8) | b9;
    }

    /**
     * Reads a String.
     * @return the String
     * @throws IOException on io error
     */
    public String readString() throws IOException {
        int length = readInt();
        if (length == 0) {
            return null;
        }
        length--;
        char[] buf = new char[length];
        for (int i = 0; i < length; i++) {
            int b1 = input.readByte();
            char c;
            if (b1 >= 0) {
                c = (char) (b1 - 1);
            } else {
                int b2 = input.readUnsignedByte();
                if (b1 < -64) {
                    c = (char) (((b1 & 0x3F) << 8) | b2);
                } else {
                    int b3 = input.readUnsignedByte();
                    c = (char) ((b2 << 8) | b3);
                }
            }
             buf[i] = c;
         }
         return new String(buf);
    }

    /**
     * Reads multiple strings stored as one delimited sequence.
     * @return set of corresponding strings
     * @throws IOException on io error
     */
    public String[] readStringArray() throws IOException {
        int total = readInt();
        if (total == 0) {
            return new String[] { null };
        }
        total--;
        List<String> result = new ArrayList<String>();
        char[] buf = new char[total];
        int i = 0;
        for (int k = 0; k < total; k++) {
            int b1 = input.readByte();
            char c;
            if (b1 >= 0) {
                c = (char) (b1 - 1);
            } else {
                if (b1 == -1) {
                    // delimiter
                    result.add(new String(buf, 0, i));
                    i = 0;
                    continue;
                }
                int b2 = input.readUnsignedByte();
                if (b1 < -64) {
                    c = (char) (((b1 & 0x3F) << 8) | b2);
                } else {
                    int b3 = input.readUnsignedByte();
                    c = (char) ((b2 << 8) | b3);
                }
            }
            buf[i++] = c;
        }
        // insert last string
        result.add(new String(buf, 0, i));
        return result.toArray(new String[result.size()]);
    }

    /**
     * Deserializes an object.
     * @param object the object
     * @throws IOException on io error
     */
    public void deserializeObject(StoredObject object) throws IOException {
        DeserializeStep entry = new ObjectDeserializeStep(object, null);
        do {
            entry = entry.execute(this, entry.getNext());
        } while (entry != null);
    }

    /**
     * Reads a Java-serialized object preceded by its length.
     * @return the object
     * @throws IOException on io error
     */
    public <T> T readSerialized() throws IOException {
        int size = readInt();
        byte[] data = new byte[size];
        input.readFully(data, 0, size);
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ObjectInputStream ois = new ObjectInputStream(bis);
        ois.setObjectInputFilter(STORED_OBJECT_FILTER);
        try {
            @SuppressWarnings("unchecked")
            T result = (T) ois.readObject();
            return result;
        } catch (final ClassNotFoundException cnfe) {
            IOException ioe = new IOException();
            ioe.initCause(cnfe);
            throw ioe;
        }
    }

    /**
     * Exposes a stream containing a limited amount of bytes.
     * @param size the number of bytes
     * @return the stream
     */
    public InputStream limitedStream(final long size) {
        return new InputStream() {
            private long remaining = size;

            @Override
            public int read() throws IOException {
                if (remaining == 0) {
                    return -1;
                }
                remaining--;
                return input.readUnsignedByte();
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                if (remaining == 0) {
                    return -1;
                }
                if (len > remaining) {
                    len = (int)remaining;
                }
                remaining -= len;
                input.readFully(buf, off, len);
                return len;
            }
        };
    }

    /**
     * Reads a namebase id and makes that namebase the current one,
     * deserializing it on first use.
     * @return the previous namebase
     * @throws IOException  on io error
     */
    public NameBase readNamebase() throws IOException {
        long key = readLong();
        NameBase namebase = namebaseCache.get(key);
        if (namebase == null) {
            int type = readByte();
            if (type != ((byte) 0x80)) {
                namebase = NameBase.create(null, 0, type);
                deserializeObject((StoredObject)namebase);
            }
            namebaseCache.put(key, namebase);
        }
        NameBase oldNamebase = currentNamebase;
        currentNamebase = namebase;
        return oldNamebase;
    }

    /**
     * Returns the current namebase.
     * @return current namebase
     */
    public NameBase getCurrentNamebase() {
        return currentNamebase;
    }

    /**
     * Sets the current namebase.
     * @param namebase new namebase
     */
    public void setNamebase(NameBase namebase) {
        currentNamebase = namebase;
    }
    /**
     * Pushes an owner on a stack.
     * @param owner the owner
     */
    public void pushOwner(StoredObject owner) {
        ownerStack.push(owner);
    }

    /**
     * Pops an owner from a stack.
     */
    public void popOwner() {
        ownerStack.pop();
    }

    /**
     * The owner for which the current object is being deserialized.
     * @return the owner
     */
    public StoredObject currentOwner() {
        return ownerStack.peek();
    }

    /**
     * Sets the version space.
     * @param vspace version space
     */
    public void setVspace(VersionSpace vspace) {
        this.vspace = vspace;
    }

    /**
     * Returns the version space.
     * @return the version space
     */
    public VersionSpace getVspace() {
        return vspace;
    }

    /**
     * Checks the serialization format magic number.
     * @throws IOException on io error
     */
    private void checkMagic() throws IOException {
        int magic = readInt();
        if (magic != 0xDEADBEEF) {
            throw new MinetraException(200);
        }
    }

    /**
     * Closes the deserializer and checks the serialization format magic number.
     * @throws IOException  on io error
     */
    public void close() throws IOException {
        checkMagic();
        input.close();
        Iterator<NameBase> itr = namebaseCache.values().iterator();
        while (itr.hasNext()) {
            NameBase namebase = (NameBase) itr.next();
            namebase.completeDeserialization();
        }
    }

    /**
     * Returns the serialization version.
     *
     * @return the version
     */
    public int getVersion() {
        return version;
    }

    /**
     * Sets the serialization version.
     *
     * @param serializationVersion the version for this stream
     */
    public void setVersion(final int serializationVersion) {
        this.version = serializationVersion;
    }

    /**
     * Returns the deserialize options.
     * @return options
     */
    public MinetraDeserializeOptionsIf getOptions() {
        return options;
    }

    /**
     * Clears node cache.
     */
    public void clearNodeCache() {
        nodeCache.clear();
    }

    /**
     * Gets a node from the node cache.
     * @param nodeId the id
     * @return the node
     */
    public StoredObject getNode(long nodeId) {
        return nodeCache.get(nodeId);
    }

    /**
     * Adds a node to the node cache.
     * @param nodeId id under which to store the node
     * @param object the node
     */
    public void putNode(long nodeId, StoredObject object) {
        nodeCache.put(nodeId, object);
    }
}
