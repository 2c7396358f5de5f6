/*
 * Wraps one socket and the name of the node at its other end as a single DataInput and DataOutput,
 * passing every primitive read and write to buffered streams over the socket. Objects travel as
 * frames: a four-byte length, then that many bytes of Java serialization, read back under the
 * object filter from SocketConnection. Writes stay in the output buffer until flush is called or
 * the buffer fills, including the byte written by the constructor.
 */
package com.minetra.kernel;

import com.minetra.util.DataInputWrapper;
import com.minetra.util.DataOutputWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketAddress;

public final class NodeConnection implements DataInput, DataOutput {
	
	private final Socket socket;
	private final String nodeName;
	private final DataInputWrapper input;
	private final DataOutputWrapper output;
	
	// The lifetime of a connection object is managed by the connection
	// manager. When accessed outside the manager, it is assumed that the
	// connection is available.
	
	NodeConnection(Socket connection, String nodeName)
		throws IOException {
		
		this.nodeName = nodeName;
		this.socket = connection;
		// The output buffer is sized to the socket's send buffer, so small writes collect in
		// memory instead of each becoming a separate socket write.
		this.output = new DataOutputWrapper(new DataOutputStream(
			new BufferedOutputStream(socket.getOutputStream(), socket
				.getSendBufferSize())));
		
		// Write an initial byte immediately upon setup of a connection.
		
		output.writeByte(1);
		
		// The input side is built only after the initial byte is queued; that byte still sits in
		// the output buffer until the first flush.
		this.input = new DataInputWrapper(new DataInputStream(
			new BufferedInputStream(socket.getInputStream(),
				socket.getReceiveBufferSize())));
	}
	
	public <T> T readObject()
		throws IOException {
		
		return readObjectFrom(this);
	}
	
	public static <T> T readObjectFrom(DataInput input)
		throws IOException {
		
		// The length prefix is the big-endian int written by writeObjectTo; a frame with size 40
		// is followed by exactly 40 bytes.
		final int size = input.readInt();
		// Rejecting a negative size keeps the failure an IOException; new byte[size] would
		// otherwise throw NegativeArraySizeException.
		if (size < 0) {
			throw new IOException("Negative object size " + size);
		}
		final byte[] data = new byte[size];
		input.readFully(data);
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		// A fresh ObjectInputStream per frame matches writeObjectTo, which creates a new
		// ObjectOutputStream for each object, so every frame carries its own stream header.
		ObjectInputStream ois = new ObjectInputStream(bis);
		// The filter is set before readObject so it applies to every class in the object graph,
		// not only the top-level one.
		ois.setObjectInputFilter(SocketConnection.OBJECT_FILTER);
		try {
			@SuppressWarnings("unchecked")
			T result = (T) ois.readObject();
			return result;
		} catch (ClassNotFoundException cnfe) {
			// Wrapping keeps the method's only checked exception IOException while preserving the
			// missing class as the cause.
			IOException ioe = new IOException();
			ioe.initCause(cnfe);
			throw ioe;
		}
	}
	
	public void writeObject(Object object)
		throws IOException {
		
		writeObjectTo(this, object);
	}
	
	static void writeObjectTo(final DataOutput output, Object object)
		throws IOException {
		
		// This local subclass reaches the protected buf and count, so the serialized bytes go
		// straight to output without the copy that toByteArray makes.
		class ObjectBytes extends ByteArrayOutputStream {
			
			void writeTo(DataOutput output)
				throws IOException {
				
				output.write(buf, 0, count);
			}
		}
		;
		ObjectBytes bos = new ObjectBytes();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(object);
		// Closing first pushes any block data still held by the object stream into bos; size taken
		// before this could be too small.
		oos.close();
		// Example: if serialization produced 40 bytes, the frame is a four-byte 40 followed by
		// those 40 bytes, 44 bytes in all.
		output.writeInt(bos.size());
		bos.writeTo(output);
	}
	
	boolean isClosed() {
		
		return socket.isClosed();
	}
	
	void flush()
		throws IOException {
		
		output.flush();
	}
	
	/**
	 * Errors while closing are dropped; isClosed still reports the socket's own state afterwards.
	 */
	void close() {
		
		try {
			socket.close();
		} catch (IOException ignored) {}
	}
	
	Socket getSocket() {
		
		return socket;
	}
	
	/**
	 * The timeout governs blocking reads through input, which then fail with a
	 * SocketTimeoutException once it expires.
	 */
	void setSoTimeout(int milliseconds)
		throws IOException {
		
		socket.setSoTimeout(milliseconds);
	}
	
	SocketAddress getLocalSocketAddress() {
		
		return socket.getLocalSocketAddress();
	}
	
	public boolean readBoolean()
		throws IOException {
		
		return input.readBoolean();
	}
	
	public byte readByte()
		throws IOException {
		
		return input.readByte();
	}
	
	public char readChar()
		throws IOException {
		
		return input.readChar();
	}
	
	public double readDouble()
		throws IOException {
		
		return input.readDouble();
	}
	
	public float readFloat()
		throws IOException {
		
		return input.readFloat();
	}
	
	public void readFully(byte[] target, int offset, int length)
		throws IOException {
		
		input.readFully(target, offset, length);
	}
	
	public void readFully(byte[] target)
		throws IOException {
		
		input.readFully(target);
	}
	
	public int readInt()
		throws IOException {
		
		return input.readInt();
	}
	
	@Deprecated
	public String readLine()
		throws IOException {
		
		return input.readLine();
	}
	
	public long readLong()
		throws IOException {
		
		return input.readLong();
	}
	
	public short readShort()
		throws IOException {
		
		return input.readShort();
	}
	
	public int readUnsignedByte()
		throws IOException {
		
		return input.readUnsignedByte();
	}
	
	public int readUnsignedShort()
		throws IOException {
		
		return input.readUnsignedShort();
	}
	
	public String readUTF()
		throws IOException {
		
		return input.readUTF();
	}
	
	/**
	 * May skip fewer bytes than asked; the return value is the count actually skipped.
	 */
	public int skipBytes(int numBytes)
		throws IOException {
		
		return input.skipBytes(numBytes);
	}
	
	public void write(int value)
		throws IOException {
		
		output.write(value);
	}
	
	public void write(byte[] bytes)
		throws IOException {
		
		output.write(bytes);
	}
	
	public void write(byte[] bytes, int offset, int length)
		throws IOException {
		
		output.write(bytes, offset, length);
	}
	
	public void writeBoolean(boolean value)
		throws IOException {
		
		output.writeBoolean(value);
	}
	
	public void writeByte(int value)
		throws IOException {
		
		output.writeByte(value);
	}
	
	public void writeBytes(String string)
		throws IOException {
		
		output.writeBytes(string);
	}
	
	public void writeChar(int value)
		throws IOException {
		
		output.writeChar(value);
	}
	
	public void writeChars(String string)
		throws IOException {
		
		output.writeChars(string);
	}
	
	public void writeDouble(double value)
		throws IOException {
		
		output.writeDouble(value);
	}
	
	public void writeFloat(float value)
		throws IOException {
		
		output.writeFloat(value);
	}
	
	public void writeInt(int value)
		throws IOException {
		
		output.writeInt(value);
	}
	
	public void writeLong(long value)
		throws IOException {
		
		output.writeLong(value);
	}
	
	public void writeShort(int value)
		throws IOException {
		
		output.writeShort(value);
	}
	
	public void writeUTF(String string)
		throws IOException {
		
		output.writeUTF(string);
	}
	
	String getNodeName() {
		
		return nodeName;
	}
	
	/**
	 * These static accessors expose the name and socket to code outside the package, where the
	 * package-private getters are not visible.
	 */
	public static String nodeNameOf(NodeConnection connection) {
		return connection.nodeName;
	}
	
	public static Socket socketOf(NodeConnection connection) {
		return connection.socket;
	}
}
