/*
 * Encodes a string-keyed map of byte arrays with DataOutputStream and decodes it with
 * DataInputStream, and wraps any IOException in a MinetraException with the IO_ERROR code. Both
 * directions use one layout: a big-endian int entry count, then for each entry an int key length,
 * the UTF-8 key bytes, an int value length and the value bytes. An empty map is written as a
 * single zero byte instead of this layout.
 */
package com.minetra.lucene.subpath.sort;

import com.minetra.error.MinetraException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Named byte-array fields stored in a document payload, marshalled to and
 * unmarshalled from bytes. A one-byte payload stands for no fields.
 */
public class PayloadFields {
	public static final String CHARSET_NAME = "UTF-8";
	private final Map<String, Object> fields = new HashMap<String, Object>();

	public PayloadFields() {
	}

	public void setField(String name, byte[] value) {
		fields.put(name, value);
	}

	public byte[] getField(String name) {
		return (byte[]) fields.get(name);
	}

	public static PayloadFields unmarshal(byte[] payload) {
		PayloadFields payloadField = new PayloadFields();
		// A null payload also yields an empty result, which SortingCollector relies on when its
		// similarity has not copied any payload.
		if (payload == null || payload.length == 1) {
			return payloadField;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(payload);
		DataInputStream dis = new DataInputStream(bais);
		try {
			int size = dis.readInt();
			for (int i = 0; i < size; i++) {
				int keyLen = dis.readInt();
				byte[] keyBytes = new byte[keyLen];
				// A truncated payload ends in an EOFException here, which becomes MinetraException
				// 2006. A later duplicate key overwrites the earlier one.
				dis.readFully(keyBytes);
				String key = new String(keyBytes, CHARSET_NAME);

				int valueLen = dis.readInt();
				byte[] valueBytes = new byte[valueLen];
				dis.readFully(valueBytes);

				payloadField.setField(key, valueBytes);
			}
		} catch (IOException ioe) {
			throw new MinetraException(MinetraException.IO_ERROR, ioe,
					"IO error during unmarshalling payload fields");
		}
		return payloadField;
	}

	public byte[] marshal() {
		int size = fields.size();
		if (size == 0) {
			return new byte[1];
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeInt(size);
			// Entries are written in HashMap iteration order, and unmarshal does not depend on
			// that order. Example: one field "a" with value {7} gives 13 bytes: count 1, key
			// length 1, one key byte, value length 1, then 7.
			for (Map.Entry<String, Object> entry : fields.entrySet()) {
				String key = entry.getKey();
				byte[] keyBytes = key.getBytes(CHARSET_NAME);
				byte[] value = (byte[]) entry.getValue();
				dos.writeInt(keyBytes.length);
				dos.write(keyBytes);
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
