/*
 * Turns a set of returnable fields, each a name with a collection of string values, into a compact
 * byte record and back again. Fields are gathered with addField or putField; toBytes asks the
 * CompressionMapping to encode names and values, then writes a marker byte, the entry UUID, the
 * field count and each encoded key with its tagged values. parse reads the same layout and reports
 * the entry id and each decoded field to a ReturnableFieldHandler. fromBytes runs parse with the
 * private builder handler to produce a new instance.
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

public class CompactTextFactory {

    /**
     * Tags written ahead of each serialized value: writeValue and readObject use FLAG_BYTES for a
     * length-prefixed byte array and FLAG_STRING for a UTF string, while a null value gets the tag
     * -1 rather than FLAG_NONE.
     */
    public static final int FLAG_BYTES = 1;
    public static final int FLAG_STRING = 2;
    public static final int FLAG_NONE = 0;


    public static final int FLAG_ENTRY = 1;
    public static final int FLAG_DEFAULT = 1;

    /**
     * The session comes from the compression mapping; this object holds no session of its own.
     */
    public Session getSession() {
        return compressMap.getSession();
    }


    /**
     * Callback target for parse, which calls onStart first, then onEntryId, then onField once per
     * field with a non-empty value list, and asks decodePath and decodeValue to turn encoded keys
     * and values back into strings; parse never calls onFormat.
     */
    public static interface ReturnableFieldHandler {
        void onStart(CompressionMapping compressMap);

        void onFormat(int format);

        void onEntryId(UUID entryId);

        void onField(String fieldName, Collection<String> fieldValue);

        String decodePath(byte[] pathCodeBytes);

        String decodeValue(byte[] valueCodeBytes);
    }

    /**
     * Collects the fields reported by parse into a new CompactTextFactory, which fromBytes reads
     * from the result field once parse returns.
     */
    private static final class ReturnableFieldBuilder implements ReturnableFieldHandler {
        private UUID entryId;
        private CompactTextFactory result;

        public void onStart(CompressionMapping compressMap) {
            result = new CompactTextFactory(compressMap, entryId);
        }

        public void onFormat(int format) {
            // not needed
        }

        public void onEntryId(UUID id) {
            entryId = id;
        }

        public void onField(String fieldName, Collection<String> fieldValue) {
            // The result must already exist, so onStart has to run before any field arrives.
            assert result != null;
            result.putField(fieldName, fieldValue);
        }

        public String decodePath(byte[] pathCodeBytes) {
            assert result != null;
            // Decoding uses the entryId this builder received through onEntryId, together with the
            // mapping held by the built instance.
            return result.compressMap.decodePath(pathCodeBytes, entryId);
        }

        public String decodeValue(byte[] valueCodeBytes) {
            assert result != null;
            return result.compressMap.decodeValue(valueCodeBytes, entryId);
        }
    }

    /**
     * Maps each field name to its values; a value collection may be null when it was set through
     * putField.
     */
    private final Map<String, Collection<String>> fieldMap = Maps.newHashMap();
    /**
     * Per field, whether its values are compressed; recorded only when addField creates the
     * field's list, and passed to the mapping by toBytes.
     */
    private final Map<String, Boolean> compressedFlags = Maps.newHashMap();
    private final CompressionMapping compressMap;
    private final UUID entryId;

    /**
     * Leaves entryId null, which toBytes hands to compressMap.getEntry to resolve the entry to
     * write.
     */
    public CompactTextFactory(CompressionMapping compressMap) {
        this(compressMap, null);
    }


    /**
     * Used when rebuilding from bytes, so that the instance carries the entry id that was read.
     */
    private CompactTextFactory(CompressionMapping compressMap, UUID entryId) {
        this.compressMap = compressMap;
        this.entryId = entryId;
    }

    public UUID getEntryId() {
        return entryId;
    }


    /**
     * Replaces any values already stored under the name and leaves compressedFlags untouched.
     */
    public void putField(String fieldName, Collection<String> fieldValue) {
        this.fieldMap.put(fieldName, fieldValue);
    }

    /**
     * Appends one value, creating the list on first use; the compressed flag is fixed by that
     * first call. Example: addField("a","x",true) then addField("a","y",false) gives values [x, y]
     * with flag true.
     */
    public void addField(String fieldName, String fieldValue, boolean compressed) {

        Collection<String> values = fieldMap.get(fieldName);
        if (values == null) {
            values = Lists.newArrayList();
            fieldMap.put(fieldName, values);
            compressedFlags.put(fieldName, compressed);
        }
        values.add(fieldValue);
    }

    public Map<String, Collection<String>> getFieldMap() {
        return fieldMap;
    }

    public CompressionMapping getCompressMap() {
        return compressMap;
    }

    /**
     * @return marshalled returnable fields
     */
    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // The mapping turns names into byte keys and values into byte arrays or strings;
        // writeValue rejects any other value type with an IOException.
        Map<byte[], Collection<?>> encodedFieldMap = compressMap.encodeFields(fieldMap, compressedFlags);
        try {
            // The id written is the one the mapping resolves for entryId, not entryId itself,
            // which is null for instances from the public constructor.
            UUID useEntryId = compressMap.getEntry(entryId).getId();

            assert useEntryId != null;
            // The leading -1 (0xFF) sets the high bit that parse checks to know a 16-byte UUID
            // follows.
            dos.writeByte(-1);
            dos.writeLong(useEntryId.getMostSignificantBits());
            dos.writeLong(useEntryId.getLeastSignificantBits());
            // After the UUID: the field count, then per field a length-prefixed key and either -1
            // for no value collection or a value count followed by tagged values.
            dos.writeInt(encodedFieldMap.size());
            for (Map.Entry<byte[], Collection<?>> entry : encodedFieldMap.entrySet()) {
                byte[] key = entry.getKey();
                writeBytes(dos, key);
                Collection<?> values = entry.getValue();
                if (values == null) {
                    // -1 keeps a field with no value collection apart from one whose collection is
                    // empty.
                    dos.writeInt(-1);
                } else {
                    dos.writeInt(values.size());
                    for (Object value : values) {
                        writeValue(dos, value);
                    }
                }
            }
        } catch (IOException e1) {
            throw new MinetraException(MinetraException.IO_ERROR, e1, "IO error during marshalling of returnable fields");
        }
        return baos.toByteArray();
    }

    /**
     * @return a new object restored from the saved bytes
     */
    public static CompactTextFactory fromBytes(byte[] saved, CompressionMapping compressMap) {
        // The returned instance holds only the fields that parse reported through onField.
        ReturnableFieldBuilder handler = new ReturnableFieldBuilder();
        parse(saved, compressMap, handler);
        assert handler.result != null;
        return handler.result;
    }

    public static void parse(byte[] saved, CompressionMapping compressMap, ReturnableFieldHandler handler) {
        ByteArrayInputStream bais = new ByteArrayInputStream(saved);
        DataInputStream dis = new DataInputStream(bais);
        try {
            handler.onStart(compressMap);
            // When the high bit of the first byte is set, a marker byte and a UUID come first;
            // otherwise the field count starts at offset 0 and the entry id stays null.
            boolean isEntryCode = (saved[0]&0x80) != 0;
            UUID entryId;
            if (isEntryCode) {
                dis.readByte(); // ENTRY
                long msb = dis.readLong();
                long lsb = dis.readLong();
                entryId = new UUID(msb, lsb);
            } else {
                entryId = null;
            }
            handler.onEntryId(entryId);
            CompactTextFactory result = new CompactTextFactory(compressMap, entryId);
            int mapSize = dis.readInt();
            for (int i = 0; i < mapSize; i++) {
                byte[] key = readBytes(dis);
                int listSize = dis.readInt();
                if (listSize == -1) {
                    // this is a field that does not return any value
                    result.putField(handler.decodePath(key), null);
                } else {
                    Collection<String> values = Lists.newArrayList();
                    for (int j = 0; j < listSize; j++) {
                        // Each value is read as null, as an encoded byte array decoded through the
                        // handler, or as a plain string kept as is.
                        Object obj = readObject(dis);
                        if (obj == null) {
                            values.add(null);
                        } else if (obj instanceof byte[]) {
                            values.add(handler.decodeValue((byte[]) obj));
                        } else if (obj instanceof String) {
                            values.add((String) obj);
                        } else {
                            throw new MinetraException(MinetraException.INTERNAL_ERROR, "the only supported field type is string");
                        }
                    }

                    // A field whose value count is zero is not reported to the handler.
                    if (!values.isEmpty()) {
                        handler.onField(handler.decodePath(key), values);
                    }
                }
            }
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e, "IO error during marshalling returnable fields");
        }
    }

    /**
     * A null array is written as length -1; otherwise the length takes one byte, which readBytes
     * reads back as a signed byte.
     */
    private static void writeBytes(DataOutputStream dos, byte[] obj) throws IOException {
        if (obj == null) {
            dos.writeByte(-1);
        } else {
            dos.writeByte(obj.length);
            dos.write(obj);
        }
    }

    private static byte[] readBytes(DataInputStream dis) throws IOException {
        byte length = dis.readByte();
        if (length == -1) {
            return null;
        }
        byte[] bytes = new byte[length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = dis.readByte();
        }
        return bytes;
    }


    /**
     * A null value is tagged -1; a byte array gets FLAG_BYTES and a one-byte length, and a string
     * gets FLAG_STRING followed by writeUTF.
     */
    private static void writeValue(DataOutputStream dos, Object obj) throws IOException {

        if (obj == null) {
            dos.writeByte(-1);
        } else if (obj instanceof byte[]) {
            dos.writeByte(CompactTextFactory.FLAG_BYTES);
            dos.writeByte(((byte[]) obj).length);
            dos.write((byte[]) obj);
        } else if (obj instanceof String) {
            dos.writeByte(CompactTextFactory.FLAG_STRING);
            dos.writeUTF((String) obj);
        } else {
            throw new IOException("Unexpected returnable field type in writing: " + obj.getClass().getName());
        }
    }

    /**
     * Mirror of writeValue. An unknown tag throws an IOException, which parse wraps in an
     * MinetraException.
     */
    private static Object readObject(DataInputStream dis) throws IOException {
        int type = dis.readByte();
        switch (type) {
            case -1:
                return null;
            case CompactTextFactory.FLAG_BYTES:
                // A byte array value carries a one-byte length like a key, where -1 again stands
                // for null.
                byte length = dis.readByte();
                if (length == -1) {
                    return null;
                }
                byte[] bytes = new byte[length];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = dis.readByte();
                }
                return bytes;
            case CompactTextFactory.FLAG_STRING:
                return dis.readUTF();
            default:
                throw new IOException("Unexpected returnable field type in reading: " + type);
        }
    }


}
