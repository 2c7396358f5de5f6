/*
 * Holds the returned field values of one index entry and turns them into bytes and back. addField
 * fills a path-to-values map and a path-to-flag map, and toBytes hands both to the
 * CompressionMapping to encode, then writes a marker, the entry UUID and the encoded paths and
 * values. parse reads either the older layout, which has no marker and no id, or the newer one. It
 * reports what it reads through a ReturnableFieldHandler, which decodes path and value codes with
 * the entry id, and fromBytes uses a handler that collects the fields into a new set. writeBytes,
 * readBytes, writeObject and readObject produce and read the length-prefixed and tagged pieces of
 * both layouts.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.lucene.store.CompressionMapping;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Field paths mapped to their values for one index entry, plus a compression flag per path,
 * marshalled through the compression mapping.
 */
public class ReturnableFieldSet {

	/**
	 * Format codes passed to the unmarshall handler: 10_2 data has no marker or entry id, 10_3
	 * data starts with a marker byte and the entry UUID.
	 */
	public static final int STORAGE_FORMAT_10_2 = 0;
	public static final int STORAGE_FORMAT_10_3 = 1;
	/**
	 * toBytes always writes the 10_3 layout; parse still tells 10_2 data apart by its first byte.
	 */
	public static final int STORAGE_FORMAT_CURRENT = STORAGE_FORMAT_10_3;

	// maps a fieldpath to a collection of fieldvalues
	private final Map<String, Collection<String>> fieldMap = Maps.newHashMap();
	/**
	 * Compression flag per path, passed to encodeFields together with fieldMap. Only the
	 * three-argument addField sets it, so paths added through the collection overload have no
	 * entry here.
	 */
	private final Map<String, Boolean> flagMap = Maps.newHashMap();

	private final CompressionMapping compressMap;
	/**
	 * Null for sets made with the public constructor; toBytes asks the mapping's entry for the id
	 * it writes.
	 */
	private final UUID entryId;

	/**
	 * The session is the compression mapping's; this set keeps no session of its own.
	 */
	public Session getSession() {
		return compressMap.getSession();
	}
	public ReturnableFieldSet(CompressionMapping compressMap) {
		this(compressMap, null);
	}

	/**
	 * Used by parse and by the collecting handler to build sets tied to an entry id.
	 */
	private ReturnableFieldSet(CompressionMapping compressMap, UUID entryId) {
		this.compressMap = compressMap;
		this.entryId = entryId;
	}

	public UUID getEntryId() {
		return entryId;
	}

	public void addField(String fieldName, Collection<String> fieldValue) {
		// Replaces any earlier values for the path and leaves its compression flag unchanged.
		fieldMap.put(fieldName, fieldValue);
	}

	public void addField(String fieldName, String fieldValue, boolean compressed) {
		Collection<String> values = fieldMap.get(fieldName);
		if (values == null) {
			values = Lists.newArrayList();
			fieldMap.put(fieldName, values);
			// The flag is taken from the first value added for a path; flags given with later
			// values are ignored.
			flagMap.put(fieldName, compressed);
		}

		values.add(fieldValue);
	}

	/**
	 * Returns the live map, so changes made through it are what toBytes encodes next.
	 */
	public Map<String, Collection<String>> getFieldMap() {
		return fieldMap;
	}

	/**
	 * this is a backdoor to some mapping functions that are only used in test
	 * scenarios
	 */
	public CompressionMapping getCompressionMappingTest() {
		return compressMap;
	}

	/**
	 * Layout: marker 0xff, entry UUID as two longs (msb then lsb), int path count, then per path
	 * the length-prefixed key, an int value count (-1 for a null list) and the tagged values.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// The mapping turns the string paths and values into the encoded keys and values written
		// below, with the per-path flags passed alongside.
		Map<byte[], Collection<?>> encodedFieldMap = compressMap.encodeFields(fieldMap, flagMap);

		try {
			// entryId is null for objects built with the public constructor; the id written is the
			// one reported by the mapping's entry.
			UUID useEntryId = compressMap.getEntry(entryId).getId();
			assert useEntryId != null;

			// new format code:
			dos.writeByte(0xff);
			// entryId
			long msb = useEntryId.getMostSignificantBits();
			long lsb = useEntryId.getLeastSignificantBits();
			dos.writeLong(msb);
			dos.writeLong(lsb);

			// Path count; the reader loops exactly this many times.
			dos.writeInt(encodedFieldMap.size());
			for (Map.Entry<byte[], Collection<?>> entry : encodedFieldMap.entrySet()) {
				byte[] key = entry.getKey();
				// Encoded path keys are bound by the one-byte length rule of writeBytes.
				writeBytes(dos, key);
				Collection<?> values = entry.getValue();
				if (values == null) {
					// A count of -1 stands for a null value list rather than an empty one.
					dos.writeInt(-1);
				} else {
					dos.writeInt(values.size());

					for (Object value : values) {
						// A value of any type other than null, byte array or string makes
						// writeObject throw an IOException, which the catch below turns into a
						// MinetraException.
						writeObject(dos, value);
					}
				}
			}

		} catch (IOException e) {
			// Writing to the in-memory stream does no real I/O, so this catch mainly turns format
			// errors from writeObject and writeUTF into a MinetraException.
			throw new MinetraException(MinetraException.IO_ERROR, e, "IO error during marshalling of returnable fields");
		}

		return baos.toByteArray();
	}

	/**
	 * parse calls onStart, onFormat and onEntryId in that order, then decodePath,
	 * decodeValue and onField for each path.
	 */
	public interface ReturnableFieldHandler {
		void onStart(CompressionMapping compressMap);

		void onFormat(int format);

		void onEntryId(UUID id);

		void onField(String fieldName, Collection<String> fieldValue);

		String decodePath(byte[] pathCodeBytes);

		String decodeValue(byte[] valueCodeBytes);

	}

	/**
	 * Collects fields into the ReturnableFieldSet made in init; the decode and add calls need init to
	 * have run first.
	 */
	private final static class ReturnableFieldHandlerImpl implements ReturnableFieldHandler {
		/**
		 * Set by onEntryId and read by decodePath and decodeValue, so decoding uses the id that
		 * parse found in the data.
		 */
		private UUID entryId;
		private ReturnableFieldSet result;

		@Override
		public void onStart(CompressionMapping compressMap) {
			// result also gives the decoders access to the compression mapping through its
			// compressMap field.
			result = new ReturnableFieldSet(compressMap, entryId);
		}

		/**
		 * The format is not used here; the entry id handed to the decoders is null for 10_2 data.
		 */
		@Override
		public void onFormat(int format) {

		}

		@Override
		public void onEntryId(UUID id) {
			entryId = id;
		}

		@Override
		public void onField(String fieldName, Collection<String> fieldValue) {
			assert result != null;
			result.addField(fieldName, fieldValue);
		}

		@Override
		public String decodePath(byte[] pathCodeBytes) {
			assert result != null;
			return result.compressMap.decodePath(pathCodeBytes, entryId);
		}

		@Override
		public String decodeValue(byte[] valueCodeBytes) {
			assert result != null;
			return result.compressMap.decodeValue(valueCodeBytes, entryId);
		}

	}

	/**
	 * Runs parse with the collecting handler and returns the set that handler filled; only paths
	 * with at least one value reach it.
	 */
	public static ReturnableFieldSet fromBytes(byte[] saved, CompressionMapping compressMap) {
		ReturnableFieldHandlerImpl handler = new ReturnableFieldHandlerImpl();
		ReturnableFieldSet.parse(saved, compressMap, handler);
		assert handler.result != null;
		return handler.result;
	}

	/**
	 * Reads either toBytes's layout or the older one and drives the handler in the order
	 * documented on ReturnableFieldHandler. Truncated data ends in an EOFException from the
	 * stream, which is reported as a MinetraException with IO_ERROR.
	 */
	public static void parse(byte[] saved, CompressionMapping compressMap, ReturnableFieldHandler handler) {
		ByteArrayInputStream bais = new ByteArrayInputStream(saved);
		DataInputStream dis = new DataInputStream(bais);

		try {
			// onStart comes first, before the format or the entry id is known.
			handler.onStart(compressMap);

			UUID entryId;
			// Only the first byte's high bit is tested. The 10_2 layout starts with the
			// non-negative int path count, whose first byte never has that bit set. saved must not
			// be empty.
			boolean isEntryCode = (saved[0] & 0x80) != 0;
			handler.onFormat(isEntryCode ? STORAGE_FORMAT_10_3 : STORAGE_FORMAT_10_2);

			if (isEntryCode) {
				dis.readByte(); // skip indication of new format
				long msb = dis.readLong();
				long lsb = dis.readLong();
				// The UUID is rebuilt from msb then lsb, the order toBytes writes them in.
				entryId = new UUID(msb, lsb);
			} else {
				entryId = null;
			}
			handler.onEntryId(entryId);

			ReturnableFieldSet result = new ReturnableFieldSet(compressMap, entryId);

			// For 10_2 data this int starts the array; it is the same int whose first byte was
			// tested above.
			int mapSize = dis.readInt();
			for (int i = 0; i < mapSize; i++) {
				byte[] key = readBytes(dis);
				int listSize = dis.readInt();
				if (listSize == -1) {
					result.addField(handler.decodePath(key), null);
				} else {
					Collection<String> values = Lists.newArrayList();
					for (int j = 0; j < listSize; j++) {
						// readObject returns null, a byte-array code or a plain string; a bytes
						// tag followed by length -1 also yields null.
						Object obj = readObject(dis);
						if (obj == null) {
							values.add(null);
						} else if (obj instanceof byte[]) {
							// Byte arrays are value codes and go through the handler's decoder
							// with the entry id; strings are kept as stored.
							values.add(handler.decodeValue((byte[]) obj));
						} else if (obj instanceof String) {
							values.add((String) obj);
						} else {
							// Only null, byte-array codes and plain strings are accepted as
							// values.
							throw new MinetraException(MinetraException.INTERNAL_ERROR, "the only supported field type is string");
						}
					}
					// Paths whose value list ends up empty are not passed to the handler.
					if (!values.isEmpty()) {
						// The path is decoded here, once for each path that is passed on.
						handler.onField(handler.decodePath(key), values);
					}
				}
			}

		} catch (IOException e) {
			throw new MinetraException(MinetraException.IO_ERROR, e, "IO error during marshalling returnable fields");
		}
	}

	/**
	 * Tag bytes that writeObject writes before each value; -1 is the null tag.
	 */
	public static final int KEYTYPE_BYTES = 1;
	public static final int KEYTYPE_STRING = 2;

	/**
	 * The length is stored in one signed byte, -1 meaning null, so a key reads back only if its
	 * length is 0 to 127.
	 */
	private static void writeBytes(DataOutputStream dos, byte[] obj) throws IOException {
		if (obj == null) {
			dos.writeByte(-1);
		} else {
			// writeByte keeps only the low eight bits of the length, and readBytes reads them back
			// as a signed byte.
			dos.writeByte(obj.length);
			dos.write(obj);
		}
	}

	private static byte[] readBytes(DataInputStream dis) throws IOException {
		// Signed, so it matches the -1 that writeBytes writes for null.
		byte length = dis.readByte();
		if (length == -1) {
			return null;
		} else {
			byte[] bytes = new byte[length];
			// These reads throw EOFException if the data ends before length bytes have been read.
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = dis.readByte();
			}
			return bytes;
		}
	}

	/**
	 * Tag byte: -1 null, 1 byte array with a one-byte length, 2 string written by writeUTF, whose
	 * encoded form is limited to 65535 bytes.
	 */
	private static void writeObject(DataOutputStream dos, Object obj) throws IOException {
		if (obj == null) {
			dos.writeByte(-1);
		} else if (obj instanceof byte[]) {
			dos.writeByte(KEYTYPE_BYTES);
			byte[] bytes = (byte[]) obj;
			// The same one-byte length rule as for path keys.
			dos.writeByte(bytes.length);
			dos.write(bytes);
		} else if (obj instanceof String) {
			dos.writeByte(KEYTYPE_STRING);
			// If the encoded string is longer than the limit, writeUTF throws
			// UTFDataFormatException, an IOException, which toBytes wraps.
			dos.writeUTF((String) obj);
		} else {
			throw new IOException("Unexpected returnable field type in writing: " + obj.getClass().getName());
		}
	}

	private static Object readObject(DataInputStream dis) throws IOException {
		// Read as a signed byte so that the -1 null tag matches case -1.
		int type = dis.readByte();
		switch (type) {
		case -1:
			return null;
		case KEYTYPE_BYTES: {
			byte length = dis.readByte();
			if (length == -1) {
				return null;
			} else {
				byte[] bytes = new byte[length];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = dis.readByte();
				}
				return bytes;
			}
		}
		case KEYTYPE_STRING:
			// readUTF expects the two-byte length and modified UTF-8 that writeUTF produced.
			return dis.readUTF();
		default:
			throw new IOException("Unexpected returnable field type in reading: " + type);
		}

	}
}
