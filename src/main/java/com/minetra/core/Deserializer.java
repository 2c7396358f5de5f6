/*
 * Reads a binary stream of stored objects for a database and rebuilds them. The constructor checks
 * a leading magic number, and close() checks a matching one at the end. Between them, callers read
 * values with the compact variable-length int, long and string decoders, or build whole objects
 * through readObject's step chain. While reading, the instance holds context shared with those
 * steps: stacks of libraries and owners, the current namebase and version space, and caches of
 * namebases and nodes keyed by id.
 */
package com.minetra.core;

import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.versioning.VersionSpace;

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

public final class Deserializer {

	// The stored index configurations hold strings, enums, JDK and guava collections and product objects
	private static final ObjectInputFilter STORED_OBJECT_FILTER = ObjectInputFilter.Config.createFilter(
		"java.lang.*;java.util.**;com.google.common.collect.*;com.minetra.**;!*");

	private final DataInputStream in;

	private final DatabaseImpl database;

	/**
	 * Pushes and pops must pair up; peeking or popping an empty java.util.Stack throws
	 * EmptyStackException.
	 */
	private final Stack<DomLibrary> libraries = new Stack<DomLibrary>();

	/**
	 * Keyed by the id read in readNamebase; a value may be null when the stream marked that
	 * namebase as absent.
	 */
	private final Map<Long, Namebase> namebases = Maps.newHashMap();

	private Namebase currentNamebase;

	private final Stack<StoredObject> owners = new Stack<StoredObject>();

	private VersionSpace currentVersionSpace;

	private int version;

	private final MinetraDeserializeOptionsIf options;

	/**
	 * node cache.
	 */
	private final Map<Long, StoredObject> nodeCache = Maps.newHashMap();

	public Deserializer(InputStream in, DatabaseImpl database, MinetraDeserializeOptionsIf options) throws IOException {
		this.in = new DataInputStream(in);
		this.database = database;
		this.options = options;
		// The stream must start with the magic value, or construction fails with a format error.
		readMagic();
	}

	public DatabaseImpl getDatabase() {
		return database;
	}
	
	public SegmentBase getNodeById(String id) {
		return getDatabase().openSegment(id, true);
	}

	public Session getSession() {
		return database.getSession();
	}

	public void beginCurrentLibrary(DomLibrary lib) {
		libraries.push(lib);
	}

	public void endCurrentLibrary() {
		libraries.pop();
	}

	public DomLibrary currentLibrary() {
		return libraries.peek();
	}

	public boolean readBoolean() throws IOException {
		byte b = in.readByte();
		switch (b) {
			case 0: {
				return false;
			}
			case 1: {
				return true;
			}
			default: {
				throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR);
			}
		}
	}

	public byte readByte() throws IOException {
		return in.readByte();
	}

	/**
	 * The first byte selects the width: 0..127 is the value itself; 0x80..0xBF adds one byte for
	 * 14 bits; 0xC0..0xDF adds two for 21 bits; 0xE0..0xEF adds three for 28 bits; 0xF0..0xFF
	 * ignores its own bits and takes the next four bytes. Example: bytes 0x81 0x02 give (1 << 8) |
	 * 2 = 258.
	 */
	public int readInt() throws IOException {
		int b1 = in.readByte();
		if (b1 >= 0) {
			return b1;
		}
		int b2 = in.readUnsignedByte();
		if (b1 < -64) {
			return (b1 & 0x3F) << 8 | b2;
		}
		int b3 = in.readUnsignedByte();
		if (b1 < -32) {
			return (b1 & 0x1F) << 16 | b2 << 8 | b3;
		}
		int b4 = in.readUnsignedByte();
		if (b1 < -16) {
			return (b1 & 0xF) << 24 | b2 << 16 | b3 << 8 | b4;
		}
		int b5 = in.readUnsignedByte();
		return b2 << 24 | b3 << 16 | b4 << 8 | b5;
	}

	/**
	 * Same prefix scheme as readInt, extended: each further range of the first byte adds one more
	 * byte, up to 0xFF followed by eight full bytes (nine in all). The (long) casts keep shifts of
	 * 24 or more from overflowing int.
	 */
	public long readLong() throws IOException {
		int b1 = in.readByte();
		if (b1 >= 0) {
			return b1;
		}
		int b2 = in.readUnsignedByte();
		if (b1 < -64) {
			return (b1 & 0x3F) << 8 | b2;
		}
		int b3 = in.readUnsignedByte();
		if (b1 < -32) {
			return (b1 & 0x1F) << 16 | b2 << 8 | b3;
		}
		int b4 = in.readUnsignedByte();
		if (b1 < -16) {
			return (b1 & 0xF) << 24 | b2 << 16 | b3 << 8 | b4;
		}
		int b5 = in.readUnsignedByte();
		if (b1 < -8) {
			return (long) (b1 & 0x07) << 32 | (long) b2 << 24 | b3 << 16 | b4 << 8 | b5;
		}
		int b6 = in.readUnsignedByte();
		if (b1 < -4) {
			return (long) (b1 & 0x03) << 40 | (long) b2 << 32 | (long) b3 << 24 | b4 << 16 | b5 << 8 | b6;
		}
		int b7 = in.readUnsignedByte();
		if (b1 < -2) {
			return (long) (b1 & 0x01) << 48 | (long) b2 << 40 | (long) b3 << 32 | (long) b4 << 24 | b5 << 16 | b6 << 8 | b7;
		}
		int b8 = in.readUnsignedByte();
		if (b1 < -1) {
			return (long) b2 << 48 | (long) b3 << 40 | (long) b4 << 32 | (long) b5 << 24 | b6 << 16 | b7 << 8 | b8;
		}
		int b9 = in.readUnsignedByte();
		return (long) b2 << 56 | (long) b3 << 48 | (long) b4 << 40 | (long) b5 << 32 | (long) b6 << 24 | b7 << 16 | b8 << 8 | b9;
	}

	/**
	 * Length 0 encodes null; otherwise the count is one more than the number of chars. Each char
	 * is one byte holding value plus one (0x42 gives 'A'), two bytes when the lead is 0x80..0xBF,
	 * or three bytes taking only the last two.
	 */
	public String readString() throws IOException {
		int length = readInt();
		if (length == 0) {
			return null;
		}
		length--;
		char[] buf = new char[length];
		for (int i = 0; i < length; i++) {
			int b1 = in.readByte();
			char c;
			if (b1 >= 0) {
				c = (char) (b1 - 1);
			} else {
				int b2 = in.readUnsignedByte();
				if (b1 < -64) {
					c = (char) ((b1 & 0x3F) << 8 | b2);
				} else {
					int b3 = in.readUnsignedByte();
					c = (char) (b2 << 8 | b3);
				}
			}
			buf[i] = c;
		}
		return new String(buf);
	}

	public String[] readStringArray() throws IOException {
		int total = readInt();
		if (total == 0) {
			// A zero count yields a one-element array holding null, not an empty array.
			return new String[] { null };
		}
		total--;
		List<String> result = new ArrayList<String>();
		char[] buf = new char[total];
		int i = 0;
		for (int k = 0; k < total; k++) {
			int b1 = in.readByte();
			char c;
			if (b1 >= 0) {
				c = (char) (b1 - 1);
			} else {
				// A 0xFF byte ends the current entry and restarts the shared buffer; it still
				// counts toward total, so "a", separator, "b" has total 3 and yields ["a", "b"].
				if (b1 == -1) {
					// separator between list entries
					result.add(new String(buf, 0, i));
					i = 0;
					continue;
				}
				int b2 = in.readUnsignedByte();
				if (b1 < -64) {
					c = (char) ((b1 & 0x3F) << 8 | b2);
				} else {
					int b3 = in.readUnsignedByte();
					c = (char) (b2 << 8 | b3);
				}
			}
			buf[i++] = c;
		}
		result.add(new String(buf, 0, i));
		return result.toArray(new String[result.size()]);
	}

	public void readObject(StoredObject object) throws IOException {
		DeserializeStep stack = new ObjectDeserializeStep(object, null);
		do {
			// Each step returns the step to run next; reading ends when a step returns null.
			stack = stack.execute(this, stack.getNext());
		} while (stack != null);
	}

	@SuppressWarnings("unchecked")
	public <T> T readObjectSerialization() throws IOException {
		// A length-prefixed block of standard Java serialization, read whole before decoding so a
		// failure cannot leave the main stream partway through it.
		int size = readInt();
		byte[] data = new byte[size];
		in.readFully(data, 0, size);
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ObjectInputStream ois = new ObjectInputStream(bis);
		ois.setObjectInputFilter(STORED_OBJECT_FILTER);
		Object obj;
		try {
			obj = ois.readObject();
		} catch (ClassNotFoundException cnfe) {
			// Callers only handle IOException, so a missing class is wrapped with the original as
			// cause.
			IOException ioe = new IOException();
			ioe.initCause(cnfe);
			throw ioe;
		}
		return (T) obj;
	}

	/**
	 * The returned stream reads straight from the shared input; the caller must consume all size
	 * bytes before reading anything else from this deserializer, or the two reads interleave.
	 */
	public InputStream readInputStream(final long size) {
		return new InputStream() {

			private long remaining = size;

			@Override
			public int read() throws IOException {
				if (remaining == 0) {
					return -1;
				} else {
					remaining--;
					return in.readUnsignedByte();
				}
			}

			@Override
			public int read(byte[] buf, int off, int len) throws IOException {
				if (remaining == 0) {
					return -1;
				} else {
					// Clamps so reads never run past the block's end.
					if (len > remaining) {
						len = (int) remaining;
					}
					remaining -= len;
					in.readFully(buf, off, len);
					return len;
				}
			}
		};
	}

	public Namebase readNamebase() throws IOException {
		// Only the first reference to a key carries a type byte and body; later references are
		// resolved from the cache. Type -128 marks an absent namebase, cached as null.
		long key = readLong();
		Namebase namebase = namebases.get(key);
		if (namebase == null) {
			int type = readByte();
			if (type != -128) {
				namebase = Namebase.newNamebase(null, 0, type);
				readObject(namebase);
			}
			namebases.put(key, namebase);
		}
		Namebase oldNamebase = currentNamebase;
		currentNamebase = namebase;
		// Returns the previous namebase so the caller can put it back with restoreNamebase when
		// done.
		return oldNamebase;
	}

	public Namebase currentNamebase() {
		return currentNamebase;
	}

	public void restoreNamebase(Namebase namebase) {
		currentNamebase = namebase;
	}

	public void pushOwner(StoredObject owner) {
		owners.push(owner);
	}

	public void popOwner() {
		owners.pop();
	}

	public StoredObject currentOwner() {
		return owners.peek();
	}

	public void setCurrentVersionSpace(VersionSpace vspace) {
		currentVersionSpace = vspace;
	}

	public VersionSpace currentVersionSpace() {
		return currentVersionSpace;
	}

	private void readMagic() throws IOException {
		int magic = readInt();
		if (magic != -559038737) {
			throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR);
		}
	}

	public void close() throws IOException {
		// Checks the trailing magic value before releasing the stream and every namebase this
		// reader created.
		readMagic();
		in.close();
		Iterator<Namebase> itr = namebases.values().iterator();
		while (itr.hasNext()) {
			Namebase namebase = itr.next();
			namebase.deleteNamebase();
		}
	}

	
	public int getSerializationVersion() {
		// Zero until setSerializationVersion is called.
		return version;
	}

	public void setSerializationVersion(int serializationVersion) {
		this.version = serializationVersion;
	}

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
		// Returns null for an id not yet stored.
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
