/*
 * Runs a writing operation and a reading operation on two new threads, so that the bytes one
 * writes become the input the other reads. The producer side fills 16384-byte chunks and puts them
 * on a bounded queue of filled chunks. The consumer takes them in order and returns spent chunks
 * through a second queue for reuse. A shared zero-length marker chunk, compared by identity,
 * signals end of stream. The calling thread waits for both threads and then rethrows the first
 * failure either one recorded.
 */
package com.minetra.util.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Connect an output operation to an input operation using a stream-oriented API.
 */
public final class StreamConnector {
	/**
	 * Bounds both queues; once 64 filled chunks wait unread, the producer's put in nextBuffer or
	 * close blocks until the consumer takes one, which throttles a fast producer.
	 */
	private static final int QUEUE_CAPACITY = 64;
	/**
	 * Only its reference matters, never its contents, since both sides use it just as the
	 * end-of-stream marker.
	 */
	private static final Chunk EOF_CHUNK = new Chunk(0);

	private final BlockingQueue<Chunk> filledChunks = new LinkedBlockingQueue<Chunk>(QUEUE_CAPACITY);
	private final BlockingQueue<Chunk> emptyChunks = new LinkedBlockingQueue<Chunk>(QUEUE_CAPACITY);

	private final Thread producerThread;
	private final Thread consumerThread;

	/**
	 * Written from either worker thread and read by the caller only after both joins.
	 */
	private final AtomicReference<Throwable> error = new AtomicReference<Throwable>();

	/**
	 * An operation that produces output on an OutputStream.
	 */
	public interface Output {
		/**
		 * Write to the given OutputStream.
		 */
		void run(OutputStream out) throws IOException;
	}

	/**
	 * An operation that consumes input from an InputStream.
	 */
	public interface Input {
		/**
		 * Read from the given InputStream.
		 */
		void run(InputStream in) throws IOException;
	}

	/**
	 * Connect the outputOp to the inputOp by "plugging" them into eachother with
	 * producerThread and consumerThread respectively.
	 */
	public static void connect(Output outputOp, Input inputOp) throws IOException {
		StreamConnector connector = new StreamConnector(outputOp, inputOp);
		connector.connect();
	}

	private StreamConnector(Output outputOp, Input inputOp) {
		ProducerStream out = new ProducerStream(outputOp);
		producerThread = new Thread(out, "StreamConnector producer");
		ConsumerStream in = new ConsumerStream(inputOp);
		consumerThread = new Thread(in, "StreamConnector consumer");
	}

	private void connect() throws IOException {
		producerThread.start();
		consumerThread.start();

		try {
			// Both joins finish before the error is read, so a failure from either thread is seen
			// here.
			producerThread.join();
			consumerThread.join();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}

		Throwable t = error.get();
		if (t != null) {
			rethrow(t);
		}
	}

	private static void rethrow(Throwable t) throws IOException {
		// Helper method to re-throw a Throwable that occurred
		// in a producer-thread or consumer-thread with the correct
		// type and preserving the original stack trace.
		if (t instanceof IOException) {
			throw (IOException) t;
		}
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		// Any other checked Throwable is wrapped so it can leave a method that declares only
		// IOException.
		throw new RuntimeException(t);
	}

	private void recordError(Throwable t) {
		// Only record the first throwable
		error.compareAndSet(null, t);
	}

	private static final class Chunk {
		private static final int DEFAULT_SIZE = 16384;

		private Chunk(int size) {
			this.buf = new byte[size];
		}

		private Chunk() {
			this(DEFAULT_SIZE);
		}

		private final byte[] buf;
		/**
		 * Number of valid bytes at the start of buf; the producer raises it as it writes and the
		 * consumer resets it to zero on release.
		 */
		private int count;
	}

	// ************ Producer thread side: ************

	private final class ProducerStream extends OutputStream implements Runnable {
		private final Output output;
		/**
		 * Set to null once the stream is closed or nextBuffer was interrupted, which checkClosed
		 * then reports as a closed stream.
		 */
		private Chunk chunk = new Chunk();

		private ProducerStream(Output output) {
			this.output = output;
		}

		@Override
		public void run() {
			try {
				// The operation writes to this stream directly; close in finally still sends the
				// remaining bytes and the end marker after a failure.
				output.run(this);
			} catch (Throwable t) {
				recordError(t);
			} finally {
				try {
					close();
				} catch (Throwable t) {
					recordError(t);
				}
			}
		}

		@Override
		public void write(int b) throws IOException {
			checkClosed();
			chunk.buf[chunk.count++] = (byte) b;
			if (chunk.count == chunk.buf.length) {
				nextBuffer();
			}
		}

		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
			checkClosed();
			while (len > 0) {
				// Example: with 10000 bytes already in the chunk and len 20000, 6384 bytes are
				// copied, the full chunk is queued, and the next pass copies the other 13616 into
				// a fresh chunk.
				int tocopy = Math.min(len, chunk.buf.length - chunk.count);
				System.arraycopy(buf, off, chunk.buf, chunk.count, tocopy);
				chunk.count += tocopy;
				if (chunk.count == chunk.buf.length) {
					nextBuffer();
				}
				off += tocopy;
				len -= tocopy;
			}
		}

		@Override
		public void flush() throws IOException {
			checkClosed();
			if (chunk.count > 0) {
				nextBuffer();
			}
		}

		private void checkClosed() throws IOException {
			if (chunk == null) {
				throw new IOException("Stream closed");
			}
		}

		private void nextBuffer() throws IOException {
			try {
				filledChunks.put(chunk);
			} catch (InterruptedException e) {
				chunk = null;
				throw new InterruptedIOException();
			}

			// Reuses a chunk the consumer released if one is waiting, otherwise allocates a new
			// one.
			Chunk c = emptyChunks.poll();
			if (c == null) {
				c = new Chunk();
			}
			chunk = c;
		}

		@Override
		public void close() throws IOException {
			// Called by the same producer thread
			// So no need to be worried about multiple concurrent calls
			if (chunk == null) {
				return;
			}
			try {
				if (chunk.count > 0) {
					filledChunks.put(chunk);
				}
				filledChunks.put(EOF_CHUNK);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			} finally {
				// Cleared even when a put is interrupted, so a second close returns at once.
				chunk = null;
			}
		}
	}

	// ************ Consumer thread side: ************

	private final class ConsumerStream extends InputStream implements Runnable {
		private final Input input;

		/**
		 * Null at end of stream; pos is the next unread index within it.
		 */
		private Chunk chunk;
		private int pos;

		private ConsumerStream(Input input) {
			this.input = input;
		}

		@Override
		public void run() {
			try {
				// Waits for the first chunk before the operation runs, so the stream starts with
				// data or with chunk null at end of stream.
				takeChunk();
				input.run(this);
			} catch (Throwable t) {
				recordError(t);
			} finally {
				try {
					// ensureChunk returns false only while unread bytes remain; the producer may
					// then be blocked on a full queue, so it is interrupted rather than left
					// waiting.
					if (!ensureChunk()) {
						producerThread.interrupt();
					}
				} catch (Throwable t) {
					recordError(t);
				}
			}
		}

		@Override
		public int read() throws IOException {
			if (ensureChunk()) {
				return -1;
			}

			return (chunk.buf[pos++] & 0xFF);
		}

		@Override
		public int read(byte[] buf, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}

			if (ensureChunk()) {
				return -1;
			}

			int count = 0;

			while (true) {
				int tocopy = Math.min(len, chunk.count - pos);
				System.arraycopy(chunk.buf, pos, buf, off, tocopy);
				pos += tocopy;
				off += tocopy;
				len -= tocopy;
				count += tocopy;

				if (len == 0) {
					return count;
				}

				// Later chunks are polled, not awaited, so a call returns what it has once the
				// queue runs dry; only the first chunk may block.
				Chunk next = filledChunks.poll();
				if (next == null) {
					// Producer has not caught up yet
					// but we have read something
					return count;
				}

				if (next == EOF_CHUNK) {
					// EOF encountered
					chunk = null;
					return count;
				}

				releaseChunk();
				chunk = next;
				pos = 0;
			}
		}

		/**
		 * Advances to the next chunk with unread bytes, blocking on the queue if needed; returns
		 * true at end of stream and false when bytes at pos are readable.
		 */
		private boolean ensureChunk() throws IOException {
			while (chunk != null) {
				if (pos < chunk.count) {
					return false;
				}

				releaseChunk();
				takeChunk();
				pos = 0;
			}
			return true;
		}

		@Override
		public int available() throws IOException {
			return chunk == null ? 0 : chunk.count - pos;
		}

		private void releaseChunk() {
			Chunk c = chunk;
			chunk = null;
			c.count = 0;
			// offer rather than put: if the empty queue is full the chunk is dropped instead of
			// blocking the consumer.
			emptyChunks.offer(c);
		}

		private void takeChunk() throws InterruptedIOException {
			assert chunk == null;
			try {
				Chunk c = filledChunks.take();
				// Maps the end marker to null so callers test for end of stream with chunk ==
				// null.
				chunk = c == EOF_CHUNK ? null : c;
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
	}
}
