package com.minetra.lucene.subpath.sort;

import com.minetra.error.MinetraException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class simulates a regular document in Lucene index, to contain multiple
 * fields.<br>
 * <br>
 * Each field is a name/value pair. As the ordering field is designed to create
 * on and only on indexable subpath node, we assume the names are unique.
 * 
 */
public class SortPayloadField {
    /** The encoding instruction used by marshalling/unmarshalling methods */
    public static final String ENCODING_UTF8 = "UTF-8";
    // cache of decoded field names, keyed by their encoded bytes
    private static final Map<ByteBuffer, String> FIELD_BUFFER = new ConcurrentHashMap<ByteBuffer, String>();

    private final Map<String, Object> fields;

    /**
     * No argument constructor.
     */
    public SortPayloadField() {
        fields = new HashMap<String, Object>();
    }

    /**
     * Add a field
     * 
     * @param fieldName
     *            name of the field
     * @param value
     *            value of the field
     */
    public void addField(String fieldName, byte[] value) {
        // Names are assumed unique. A repeated name replaces the earlier value.
        fields.put(fieldName, value);
    }

    /**
     * @param fieldName
     *            name of the field
     * @return value of the field, null if field not found
     */
    public byte[] getField(String fieldName) {
        // The cast cannot fail because addField is the only writer and it stores byte[] values
        // only.
        return (byte[]) fields.get(fieldName);
    }

    /**
     * Unmarshall the given byte array into a {@link SortPayloadField} object
     * 
     * @param bytes
     *            bytes to unmarshall
     * @return a new {@link SortPayloadField} object
     */
    public static SortPayloadField unmarshall(byte[] bytes) {
        SortPayloadField payloadField = new SortPayloadField();
        // An empty field set is marshalled as a single byte, so any array of length 1 reads back
        // as empty. A non-empty encoding starts with a 4-byte count and is never that short.
        if (bytes == null || bytes.length == 1)
            return payloadField;
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);
        try {
            // Layout: int field count, then for each field an int name length, the name bytes, an
            // int value length and the value bytes. For example, name "a" with value {7} takes
            // 4+4+1+4+1 = 14 bytes.
            int size = dis.readInt();
            for (int i = 0; i < size; i++) {
                // field name
                int nameLength = dis.readInt();
                byte[] keyNameBytes = new byte[nameLength];
                dis.readFully(keyNameBytes);
                ByteBuffer keyBuffer = ByteBuffer.wrap(keyNameBytes);
                // ByteBuffer equality and hash depend on content, so equal name bytes from
                // different payloads hit the same cache entry. The wrapped array is local and
                // never changed afterwards.
                String key = FIELD_BUFFER.get(keyBuffer);
                if (key == null) {
                    // Uses the default charset, as does getBytes() in marshall, so names
                    // round-trip on the same platform.
                    key = new String(keyNameBytes);
                    FIELD_BUFFER.put(keyBuffer, key);
                }
                // field value
                int valueLength = dis.readInt();
                byte[] valueBytes = new byte[valueLength];
                dis.readFully(valueBytes);
                payloadField.addField(key, valueBytes);
            }
        } catch (IOException ioe) {
            // Input that ends before the declared lengths surfaces here as an EOFException.
            throw new MinetraException(MinetraException.IO_ERROR, ioe,
                    "IO error during unmarshalling payload fields");
        }
        return payloadField;
    }

    /**
     * Convert the fields to a byte array
     * 
     * @return a new byte array to represent the fields
     */
    public byte[] marshall() {
        int size = fields.size();
        // Matches the length-1 check in unmarshall, which reads this back as an empty field set.
        if (size == 0)
            return new byte[1];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(size);
            // HashMap order is unspecified, but unmarshall rebuilds a map, so field order in the
            // bytes does not matter.
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                String key = entry.getKey();
                byte[] keyNameBytes = key.getBytes();
                byte[] value = (byte[]) entry.getValue();
                // field key
                dos.writeInt(keyNameBytes.length);
                dos.write(keyNameBytes);
                // field value
                dos.writeInt(value.length);
                dos.write(value);
            }
        } catch (IOException ioe) {
            throw new MinetraException(MinetraException.IO_ERROR, ioe,
                    "IO error during marshalling payload fields");
        }
        return baos.toByteArray();
    }
}
