/*
 * Wraps one socket in buffered data streams and implements DataInput and DataOutput by passing
 * each primitive read or write straight to those wrappers. Whole objects travel as a four-byte
 * length followed by that many bytes of Java serialization; the static readObject undoes exactly
 * what the static writeObject produces. Writes stay in the output buffer until flush is called, so
 * callers must flush after each request they want the peer to see.
 */
package com.minetra.kernel;

import com.minetra.util.MinetraDataInputStream;
import com.minetra.util.MinetraDataOutputStream;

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

/**
 * A connection with server, including socket I/O.<br>
 * <b>WARNING</b> : The connection is <i>not</i> thread safe.
 */
public final class Connection implements DataInput, DataOutput {
	
	private String serverNodeName;

	private Socket socket;
	
	private final MinetraDataInputStream input;
	
	private final MinetraDataOutputStream output;
	
	Connection(Socket socket, String nodeName) throws IOException {
		this.serverNodeName = nodeName;
		this.socket = socket;
		// The output buffer is sized to the socket's send buffer. It is built before the input
		// side so that the first byte can be queued at once.
		this.output = new MinetraDataOutputStream(new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), socket.getSendBufferSize())));
		// Queues a single byte 1 as the first thing on the output stream. The peer only receives
		// it on the first flush, ahead of any later writes.
		this.output.writeByte(1);
		this.input = new MinetraDataInputStream(new DataInputStream(new BufferedInputStream(socket.getInputStream(), socket.getReceiveBufferSize())));
	}
	
	/**
	 * Read an object from the stream.
	 * @return The object read
	 * @throws IOException If stream broken.
	 */
	@SuppressWarnings("unchecked")
	public <T> T readObject() throws IOException {
		return (T) readObject(this);
	}
	
	/**
	 * Read an object from the stream.
	 * @return The object read
	 * @throws IOException If stream broken.
	 */
	public static <T> T readObject(DataInput stream) throws IOException {
		// Wire format: a 120-byte serialized object arrives as readInt() == 120 followed by 120
		// bytes.
		int size = stream.readInt();
		// A negative length is rejected here because otherwise the array allocation below would
		// throw NegativeArraySizeException instead of an IOException.
		if (size < 0) {
			throw new IOException("Negative object size " + size);
		}
		byte[] data = new byte[size];
		// Blocks until all size bytes have arrived. If the stream ends first, the call throws, so
		// a partial object is never deserialized.
		stream.readFully(data);
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ObjectInputStream ois = new ObjectInputStream(bis);
		// The filter is installed before readObject so every class in the object graph is checked
		// while it is being deserialized.
		ois.setObjectInputFilter(SocketConnection.OBJECT_FILTER);
		try {
			@SuppressWarnings("unchecked") T tmp = (T) ois.readObject(); 
			return tmp;
		} catch (ClassNotFoundException cnfe) {
			// Wraps ClassNotFoundException so callers only have to handle IOException, with the
			// original kept as the cause.
			IOException ioe = new IOException();
			ioe.initCause(cnfe);
			throw ioe;
		}
	}
	
	/**
	 * Writes o to the stream.
	 * @param o The object to be written
	 * @throws IOException If stream broken.
	 */
	public void writeObject(Object o) throws IOException {
		writeObject(this, o);
	}
	
	/**
	 * Writes o to the stream.
	 * @param stream The stream to write to
	 * @param o The object to be written
	 * @throws IOException If stream broken.
	 */
	static void writeObject(DataOutput stream, Object o) throws IOException {
		// A local subclass is used to reach ByteArrayOutputStream's protected buf and count
		// fields.
		class MyByteArrayOutputStream extends ByteArrayOutputStream {
			
			// writes the internal buffer directly, without copying it first
			void writeTo(DataOutput out) throws IOException { 
				out.write(buf, 0, count);
			}
		}
		MyByteArrayOutputStream bos = new MyByteArrayOutputStream();		
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(o);
		// Closing the ObjectOutputStream flushes its buffered block data into bos, so size() below
		// counts the complete serialized form.
		oos.close();
		// The length goes out before the bytes, matching the readInt then readFully order in
		// readObject.
		stream.writeInt(bos.size());
		bos.writeTo(stream);	
	}
	
	boolean isClosed() {
		return this.socket.isClosed();
	}
	
	/**
	 * Pushes everything buffered onto the socket, including the byte queued by the constructor.
	 */
	void flush() throws IOException {
		this.output.flush();
	}
	
	/**
	 * Closes the socket without flushing first, so writes still sitting in the output buffer are
	 * dropped. Any failure during close is swallowed.
	 */
	void close() {
		try {
			this.socket.close();
		} catch (IOException e) {
			// ignore
		}
	}

	Socket getSocket() {
		return this.socket;
	}

	/**
	 * Applies to reads from the socket: a blocked read throws SocketTimeoutException after timeout
	 * milliseconds, and 0 means wait forever.
	 */
	void setSoTimeout(int timeout) throws IOException {
		this.socket.setSoTimeout(timeout);
	}

	SocketAddress getLocalSocketAddress() {
		return this.socket.getLocalSocketAddress();
	}

	/*
	 * DataInput, DataOutput methods
	 */
	public boolean readBoolean() throws IOException {
		return this.input.readBoolean();
	}

	public byte readByte() throws IOException {
		return this.input.readByte();
	}

	public char readChar() throws IOException {
		return this.input.readChar();
	}

	public double readDouble() throws IOException {
		return this.input.readDouble();
	}

	public float readFloat() throws IOException {
		return this.input.readFloat();
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		this.input.readFully(b, off, len);
	}

	public void readFully(byte[] b) throws IOException {
		this.input.readFully(b);
	}

	public int readInt() throws IOException {
		return this.input.readInt();
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	public String readLine() throws IOException {
		return this.input.readLine();
	}

	public long readLong() throws IOException {
		return this.input.readLong();
	}

	public short readShort() throws IOException {
		return this.input.readShort();
	}

	public int readUnsignedByte() throws IOException {
		return this.input.readUnsignedByte();
	}

	public int readUnsignedShort() throws IOException {
		return this.input.readUnsignedShort();
	}

	public String readUTF() throws IOException {
		return this.input.readUTF();
	}

	public int skipBytes(int n) throws IOException {
		return this.input.skipBytes(n);
	}

	public void write(int b) throws IOException {
		this.output.write(b);
	}

	public void write(byte[] b) throws IOException {
		this.output.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		this.output.write(b, off, len);
	}

	public void writeBoolean(boolean v) throws IOException {
		this.output.writeBoolean(v);
	}

	public void writeByte(int v) throws IOException {
		this.output.writeByte(v);
	}

	public void writeBytes(String s) throws IOException {
		this.output.writeBytes(s);
	}

	public void writeChar(int v) throws IOException {
		this.output.writeChar(v);
	}

	public void writeChars(String s) throws IOException {
		this.output.writeChars(s);
	}

	public void writeDouble(double v) throws IOException {
		this.output.writeDouble(v);
	}

	public void writeFloat(float v) throws IOException {
		this.output.writeFloat(v);
	}

	public void writeInt(int v) throws IOException {
		this.output.writeInt(v);
	}

	public void writeLong(long v) throws IOException {
		this.output.writeLong(v);
	}

	public void writeShort(int v) throws IOException {
		this.output.writeShort(v);
	}

	public void writeUTF(String s) throws IOException {
		this.output.writeUTF(s);
	}
	
	/**
	 * Returns the node name given to the constructor. Nothing in this class reassigns it.
	 */
	String getServerNodeName() {
		return this.serverNodeName;
	}
	
}
