/*
 * Reads stored database objects back from a binary stream that must open and close with a fixed
 * marker value. Integers, longs and strings use a variable-length encoding whose first byte
 * selects how many bytes follow. Configuration objects come through filtered Java serialization,
 * and blobs through a length-limited view of the same stream. Object graphs are rebuilt by a chain
 * of DeserializeStep objects, which share context through the library and owner stacks, the
 * current namebase and version space, and the namebase cache.
 */
package com.minetra.core;

import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.Namebase;
import com.minetra.xDB_10_3_0.VersionSpace;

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

	private final DataInputStream dataInput;
	/**
	 * Pushes and pops must pair up; peek or pop on an empty stack throws EmptyStackException.
	 */
	private final Stack<DomLibrary> libraryStack = new Stack<DomLibrary>();
	private final DatabaseImpl database;
	private final MinetraDeserializeOptionsIf options;

	private final Map<Long, Namebase> namebaseById = Maps.newHashMap();
	private Namebase currentNamebase;
	private final Stack<StoredObject> ownerStack = new Stack<StoredObject>();
	private VersionSpace currentVspace;
	private int version;

	public Deserializer(InputStream in, DatabaseImpl database, MinetraDeserializeOptionsIf options) throws IOException {
		this.dataInput = new DataInputStream(in);
		this.database = database;
		this.options = options;
		// The header marker is consumed here, so the stream must be positioned at its start.
		checkMagic();
	}

	public DatabaseImpl getDatabase() {
		return database;
	}

	public SegmentBase getNodeById(String id) {
		return getDatabase().getSegmentByIdOrDefault(id, true);
	}

	public Session getSession() {
		return database.getSession();
	}

	public void pushLibrary(DomLibrary lib) {
		this.libraryStack.push(lib);
	}

	public void popLibrary() {
		this.libraryStack.pop();
	}

	public DomLibrary peekLibrary() {
		return this.libraryStack.peek();
	}

	public boolean readBoolean() throws IOException {
		final byte b = dataInput.readByte();
		// Only 0 and 1 are valid; any other byte fails with the same error code as a bad marker.
		switch (b) {
			case 0:
				return false;

			case 1:
				return true;

			default:
				throw new MinetraException(200);
		}
	}
	
	public byte readByte() throws IOException {
		return dataInput.readByte();
	}

	/**
	 * The first byte selects the form: 0x00–0x7F is the value itself; 0x80–0xBF keeps 6 low bits
	 * plus one byte; 0xC0–0xDF 5 bits plus two; 0xE0–0xEF 4 bits plus three; 0xF0–0xFF ignores its
	 * own bits and takes the next four bytes, the only form giving negatives.
	 */
	public int readInt() throws IOException {
		int b1 = dataInput.readByte();

		if (b1 >= 0) {
			return b1;
		}

		int b2 = dataInput.readUnsignedByte();

		if (b1 < -64) {
			// Example: bytes 0x81 0x02 give b1 = -127, so (1 << 8) | 2 = 258.
			return ((b1 & 0x3f) << 8) | b2;
		}

		int b3 = dataInput.readUnsignedByte();

		if (b1 < -32) {
			return ((b1 & 0x1f) << 16) | (b2 << 8) | b3;
		}

		int b4 = dataInput.readUnsignedByte();

		if (b1 < -16) {
			return ((b1 & 0xf) << 24) | (b2 << 16) | (b3 << 8) | b4;
		}

		int b5 = dataInput.readUnsignedByte();

		return (b2 << 24) | (b3 << 16) | (b4 << 8) | b5;
	}

	/**
	 * Same scheme as readInt extended to nine bytes: leading 0xF0–0xF7, 0xF8–0xFB, 0xFC–0xFD and
	 * 0xFE keep 3, 2, 1 and 0 low bits before four to seven more bytes, and 0xFF takes the next
	 * eight bytes whole.
	 */
	public long readLong() throws IOException {
		int b1 = dataInput.readByte();

		if (b1 >= 0) {
			return b1;
		}

		int b2 = dataInput.readUnsignedByte();

		if (b1 < -64) {
			return ((b1 & 0x3f) << 8) | b2;
		}

		int b3 = dataInput.readUnsignedByte();

		if (b1 < -32) {
			return ((b1 & 0x1f) << 16) | (b2 << 8) | b3;
		}

		int b4 = dataInput.readUnsignedByte();

		if (b1 < -16) {
			return ((b1 & 0xf) << 24) | (b2 << 16) | (b3 << 8) | b4;
		}

		int b5 = dataInput.readUnsignedByte();

		if (b1 < -8) {
			// Terms shifted by 24 or more are cast to long first, since as int a byte of 0x80 or
			// more would turn negative and sign-extend.
			return ((long) (b1 & 0x7) << 32) | ((long) b2 << 24) | (b3 << 16) | (b4 << 8) | b5;
		}

		int b6 = dataInput.readUnsignedByte();

		if (b1 < -4) {
			return ((long) (b1 & 0x3) << 40) | ((long) b2 << 32) | ((long) b3 << 24) | (b4 << 16) | (b5 << 8) | b6;
		}

		int b7 = dataInput.readUnsignedByte();

		if (b1 < -2) {
			return ((long) (b1 & 0x1) << 48) | ((long) b2 << 40) | ((long) b3 << 32) | ((long) b4 << 24) | (b5 << 16) | (b6 << 8) | b7;
		}

		int b8 = dataInput.readUnsignedByte();

		if (b1 < -1) {
			return ((long) b2 << 48) | ((long) b3 << 40) | ((long) b4 << 32) | ((long) b5 << 24) | (b6 << 16) | (b7 << 8) | b8;
		}

		int b9 = dataInput.readUnsignedByte();

		return ((long) b2 << 56) | ((long) b3 << 48) | ((long) b4 << 40) | ((long) b5 << 32) | ((long) b6 << 24) | (b7 << 16) | (b8 << 8) | b9;
	}

	public String readString() throws IOException {
		// The prefix is the char count plus one, so 0 means null and 1 an empty string.
		int length = readInt();

		if (length == 0) {
			return null;
		} else {
			length--;
			char[] buf = new char[length];
			for (int i = 0; i < length; i++) {
				final int b1 = dataInput.readByte();

				char c;
				// Bytes 0x01–0x7F store a char one above its code (0x42 gives 'A'); 0x80–0xBF form
				// a 14-bit char with the next byte; 0xC0–0xFF are followed by the full char in two
				// bytes.
				if (b1 >= 0) {
					c = (char) (b1 - 1);
				} else {
					int b2 = dataInput.readUnsignedByte();

					if (b1 < -64) {
						c = (char) (((b1 & 0x3f) << 8) | b2);
					} else {
						int b3 = dataInput.readUnsignedByte();
						c = (char) ((b2 << 8) | b3);
					}
				}

				buf[i] = c;
			}

			return new String(buf);
		}
	}

	public String[] readStringArray() throws IOException {
		// The prefix counts chars and separators plus one; 0 yields a one-element array holding
		// null.
		int total = readInt();

		if (total == 0) {
			return new String[] { null };
		} else {
			total--;
			List<String> result = new ArrayList<String>();
			char[] buf = new char[total];
			int i = 0;
			for (int k = 0; k < total; k++) {
				final int b1 = dataInput.readByte();

				char c;
				if (b1 >= 0) {
					c = (char) (b1 - 1);
				} else if (b1 == -1) {
					result.add(new String(buf, 0, i));
					i = 0;
					continue;
				} else {
					int b2 = dataInput.readUnsignedByte();

					if (b1 < -64) {
						c = (char) (((b1 & 0x3f) << 8) | b2);
					} else {
						int b3 = dataInput.readUnsignedByte();
						c = (char) ((b2 << 8) | b3);
					}
				}

				buf[i++] = c;
			}

			// The last string has no separator after it; a prefix of 1 gives one empty string.
			result.add(new String(buf, 0, i));

			return result.toArray(new String[result.size()]);
		}
	}

	public void deserialize(StoredObject object) throws IOException {
		// Each advance gets this deserializer and the step's next and returns the step to run
		// after it; reading stops at null.
		DeserializeStep stack = new DeserializeObjectStep(object, null);
		do {
			stack = stack.advance(this, stack.getNext());
		} while (stack != null);
	}

	@SuppressWarnings("unchecked")
	public <T> T readSerializable() throws IOException {
		// The byte length comes first, so exactly that many bytes leave the main stream even if
		// readObject uses fewer.
		int size = readInt();
		byte[] data = new byte[size];
		dataInput.readFully(data, 0, size);
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ObjectInputStream ois = new ObjectInputStream(bis);
		ois.setObjectInputFilter(STORED_OBJECT_FILTER);
		try {
			return (T) ois.readObject();
		} catch (ClassNotFoundException cnfe) {
			IOException ioe = new IOException();
			ioe.initCause(cnfe);
			throw ioe;
		}
	}

	/**
	 * The view shares dataInput and closes nothing; the caller must drain it before other reads,
	 * or they start mid-blob.
	 */
	public InputStream openBlobStream(final long size) {
		return new InputStream() {
			private long remaining = size;

			public int read() throws IOException {
				if (remaining == 0) {
					return -1;
				}
				remaining--;
				return dataInput.readUnsignedByte();
			}

			public int read(byte[] buf, int off, int len) throws IOException {
				if (remaining == 0) {
					return -1;
				}

				// Requests are clamped to what is left, and readFully throws at end of stream
				// rather than returning short.
				if (len > remaining) {
					len = (int) remaining;
				}
				remaining -= len;

				dataInput.readFully(buf, off, len);
				return len;
			}
		};
	}

	public Namebase readNamebase() throws IOException {
		final long key = readLong();
		Namebase namebase = namebaseById.get(key);

		if (namebase == null) {
			// Namebase id not found
			int type = readByte();
			// Type byte 0x80 stores null for the id; any other type creates the namebase and reads
			// its body through a nested deserialize run.
			if (type != -128) {
				namebase = Namebase.createForType(null, 0, type);
				deserialize(namebase);
			}
			namebaseById.put(key, namebase);
		}

		// Returns the previous namebase so the caller can restore it with setNamebase afterwards.
		Namebase oldNamebase = currentNamebase;
		currentNamebase = namebase;

		return oldNamebase;
	}

	public Namebase getNamebase() {
		return currentNamebase;
	}

	public void setNamebase(Namebase namebase) {
		currentNamebase = namebase;
	}

	public void pushOwner(StoredObject owner) {
		ownerStack.push(owner);
	}

	public void popOwner() {
		ownerStack.pop();
	}

	public StoredObject peekOwner() {
		return ownerStack.peek();
	}

	public void setVspace(VersionSpace vspace) {
		this.currentVspace = vspace;
	}

	public VersionSpace getVspace() {
		return this.currentVspace;
	}

	private void checkMagic() throws IOException {
		int magic = readInt();
		if (magic != 0xDEADBEEF) {
			throw new MinetraException(200);
		}
	}

	public void close() throws IOException {
		// The trailing marker is checked before closing, so truncated or overlong data fails
		// before any namebase is finished.
		checkMagic();
		dataInput.close();
		Iterator<Namebase> itr = namebaseById.values().iterator();
		while (itr.hasNext()) {
			Namebase namebase = itr.next();
			namebase.finishDeserialization();
		}
	}

	public int getSerializationVersion() {
		// Stays 0 until setSerializationVersion is called; this class never reads it from the
		// stream.
		return version;
	}

	public void setSerializationVersion(int serializationVersion) {
		version = serializationVersion;
	}

	public MinetraDeserializeOptionsIf getOptions() {
		return options;
	}

}
