package com.minetra.kernel;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class RemoteSession extends Session implements LineProtocol {

	// Protocol -----------------------------------------------
	abstract static class Protocol<T> {
		private final int requestCode;

		protected Protocol(int request) {
			requestCode = request;
		}

		int getRequestCode() {
			return requestCode;
		}

		abstract void writeRequest(Connection2.ConnectionStream io) throws IOException;

		/**
		 * The default returns null, which suits Void protocols that have no response body.
		 */
		T readResponse(Connection2.ConnectionStream io) throws IOException {
			return null;
		}

		abstract boolean isReadOnly2();
	}

	abstract static class WriteProtocol<T> extends Protocol<T> {
		protected WriteProtocol(int request) {
			super(request);
		}

		@Override
		final boolean isReadOnly2() {
			return false;
		}
	}

	private static class ReadProtocol<T> extends Protocol<T> {
		ReadProtocol(int request) {
			super(request);
		}

		@Override
		final boolean isReadOnly2() {
			return true;
		}

		/**
		 * A read protocol sends nothing after the request code.
		 */
		@Override
		final void writeRequest(Connection2.ConnectionStream io) throws IOException {
		}
	}

	abstract class CheckedCall<T> {
		T call() {
			try {
				return execute();
			} catch (IOException ioException) {
				// Every IOException is turned into MinetraException code 2006.
				throw new MinetraException(2006, ioException);
			}
		}

		abstract T execute() throws IOException;
	}

	private final class SubSession {

		/**
		 * The connection used for communication with the server.
		 */
		private final Connection2 connection;

		/**
		 * The node name of this subsession.
		 */
		private final String nodeName;

		/**
		 * The userName of this subsession.
		 */
		private String userName;

		/**
		 * When this subsession is active in a transaction this field contains
		 * its id. It is set to 0 when a transaction ends.
		 */
		private long transactionId;

		/**
		 * A boolean to indicate if this subsession has been authenticated.
		 */
		private boolean authenticated;

		/**
		 * @param connection The connection used for communication with
		 *                   the server.
		 * @param nodeName   The name of the node, maintained by this
		 *                   subsession.
		 * @param userName   The userName for this subsession.
		 */
		SubSession(Connection2 connection, String nodeName, String userName) {
			this.connection = connection;
			this.nodeName = nodeName;
			this.userName = userName;
			transactionId = 0L;
			authenticated = false;
		}

		Connection2 getConnection2() {
			return connection;
		}

		String getNodeName() {
			return nodeName;
		}

		void setUserName(String name) {
			userName = name;
		}

		String getUserName() {
			return userName;
		}

		long getTransactionId() {
			return transactionId;
		}

		void setTransactionId(long id) {
			transactionId = id;
		}

		boolean isAuthenticated() {
			return authenticated;
		}

		void setAuthenticated(boolean authenticated) {
			this.authenticated = authenticated;
		}

		void terminate() {
			// A subsession without a connection has nothing to close.
			if (connection != null) {
				closeConnection(connection, nodeName);
			}
		}
	}

	private abstract static class SubSessionAction {
		abstract void apply(SubSession subSession);

		/**
		 * "primary" is always excluded along with the skipped nodes. The result is a live Guava
		 * view of allNodes, not a copy.
		 */
		Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
			final Set<String> skipped = Sets.newHashSet(skippedNode);
			skipped.add("primary");
			final Set<String> nodes = Sets.difference(allNodes, skipped);
			return nodes;
		}

		void onFailure(Exception e, String node) {

		}
	}

	// RPC and utility methods ----------------------
	@RPCMethod("REQUEST_BACKUP_LIBRARY")
	private void requestBackupLibrary(final Collection<MinetraLibraryIf> libraries,
									  final WritableByteChannel out,
									  final int id,
									  final Socket backupSocket)
		throws IOException {
		withConnection(new Connection2.ConnectionAction() {

			@Override
			public void perform2(final Connection2.ConnectionStream io) throws IOException {
				ExecutorService es = null;
				try {
					// connect
					byte[] buf = new byte[5];
					buf[0] = 0x02;
					Page.writeInt(buf, 1, id);
					backupSocket.getOutputStream().write(buf);
					InputStream backupStream = backupSocket.getInputStream();
					backupStream.read(); // wait till the backup stream is established
					sendRequest(io, 140);
					io.writeInt(id);
					io.writeInt(libraries.size());
					for (MinetraLibraryIf library : libraries) {
						// Every library must be a DomLibrary, or this cast throws
						// ClassCastException. Each one is sent as a single long page-and-slot
						// value.
						final DomLibrary impl = (DomLibrary) library;
						io.writeLong(impl.getPageAndSlot());
					}
					io.flush();

					// The copy and the status read run on separate threads, so both the backup
					// socket and the control connection are drained at the same time.
					es = Executors.newFixedThreadPool(2);
					final Future<?> backupFuture = es.submit(new Runnable() {

						@Override
						public void run() {
							ReadableByteChannel channel = backupSocket.getChannel();
							if (channel == null) {
								channel = Channels.newChannel(backupStream);
							}
							try {
								copyBackupStream(channel, out);
							} catch (IOException e) {
								throw new MinetraException(2006, e);
							}
						}
					});
					final Future<?> statusFuture = es.submit(new Runnable() {

						@Override
						public void run() {
							try {
								status(io);
							} catch (IOException e) {
								throw new MinetraException(2006, e);
							}
						}
					});
					// Both futures are always awaited, the copy first. A wrapped MinetraException is
					// rethrown as-is, and any other failure becomes an IOException.
					try {
						backupFuture.get();
						statusFuture.get();
					} catch (Exception e) {
						if (e.getCause() instanceof MinetraException) {
							throw (MinetraException) e.getCause();
						} else {
							throw new IOException(e);
						}
					}
				} finally {
					if (es != null) {
						// shutdown() does not wait for or interrupt running tasks. The socket is
						// closed right after it in every case.
						es.shutdown();
					}
					backupSocket.close();
				}
			}
		});
	}

	@RPCMethod("REQUEST_BACKUP1")
	private int requestBackup1() throws IOException {
		return perform(new ReadProtocol<Integer>(39) {
			/**
			 * {@inheritDoc}
			 */
			@Override
			protected Integer readResponse(Connection2.ConnectionStream io) throws IOException {
				// The int read here is the value that backup() uses as the backup id.
				return readMaxOpenDataFiles(io);
			}

			Integer readMaxOpenDataFiles(Connection2.ConnectionStream io) throws IOException {
				int id = io.readInt();
				return id;
			}
		});
	}

	void backup(WritableByteChannel out, int options, Collection<MinetraSegmentIf> rootSegsToSkip) {
		// Final merges are locked before the backup id is requested, and the finally block always
		// unlocks them, including when the backup fails.
		try {
			syncBootstrap();
			lockFinalMergesOnCommit();

			int id = requestBackup1();

			Socket backupSocket = getServer().getSocket();

			requestBackup2(out, options, rootSegsToSkip, id, backupSocket);
		} catch (IOException e) {
			// An IOException marks the connection as failed before it is rethrown as
			// MinetraException 2006.
			connectionFailure();
			throw new MinetraException(2006, e);
		} finally {
			unlockFinalMergesOnCommit();
		}
	}

	@Override
	public void lockFinalMergesOnCommit() {
		this.lockFinalMergesOnCommitInternal(true);
	}

	@Override
	public void unlockFinalMergesOnCommit() {
		this.lockFinalMergesOnCommitInternal(false);
	}

	public void lockFinalMergesOnCommitInternal(final boolean lock) {
		// The lock request is sent once for this session, then once for each subsession that
		// applyForEverySubSession visits.
		requestLockFinalMergesOnCommit(lock);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession) {
				requestLockFinalMergesOnCommit(lock);
			}
		});
	}

	private void requestLockFinalMergesOnCommit(final boolean lock) {
		performWithCatch(new WriteProtocol<Void>(250) {
			@Override
			void writeRequest(Connection2.ConnectionStream io) throws IOException {
				io.writeBoolean(lock);
			}
		});
	}

	@RPCMethod("REQUEST_BACKUP2")
	private void requestBackup2(final WritableByteChannel out, final int options,
								final Collection<MinetraSegmentIf> rootSegsToSkip, final int id,
								final Socket backupSocket) throws IOException {

		withConnection(new Connection2.ConnectionAction() {

			@Override
			public void perform2(final Connection2.ConnectionStream io) throws IOException {
				try {
					// connect
					byte[] buf = new byte[5];
					// The handshake is 5 bytes: the tag 0x02 followed by the backup id as an int
					// at offset 1, so the server can match this socket to the id returned by
					// requestBackup1.
					buf[0] = 0x02;
					Page.writeInt(buf, 1, id);
					backupSocket.getOutputStream().write(buf);
					InputStream backupStream = backupSocket.getInputStream();
					// Blocks until the server sends one byte back. Request 40 must not be sent
					// before this, or the server could start streaming before the socket is
					// paired.
					backupStream.read(); // wait till the backup stream is established
					sendRequest(io, 40);
					io.writeInt(id);
					io.writeInt(options);
					int segCount = 0;
					// A null or empty collection both send a count of 0 with no segment entries.
					if (rootSegsToSkip != null && !rootSegsToSkip.isEmpty()) {
						segCount = rootSegsToSkip.size();
					}
					io.writeInt(segCount);
					if (segCount > 0) {
						for (MinetraSegmentIf segment : rootSegsToSkip) {
							SegmentRef segmentRef = (SegmentRef) segment;
							segmentRef.write(io);
						}
					}
					io.flush();
					ReadableByteChannel channel = backupSocket.getChannel();
					if (channel == null) {
						channel = Channels.newChannel(backupStream);
					}
					copyBackupStream(channel, out);
				} finally {
					// The socket is closed even if copying fails, and only after the whole stream
					// has been copied. status(io) is read after that, so a copy failure skips
					// reading the status.
					backupSocket.close();
				}
				status(io);
			}
		});
	}

	@RPCMethod("REQUEST_REGISTER_REPLICATOR")
	private void requestRegisterReplicator(final boolean register, final String id) {
		// id is checked before anything is sent to the server.
		Assert.paramNotNull(id, "id");
		performWithCatch(new WriteProtocol<Void>(52) {
			@Override
			void writeRequest(Connection2.ConnectionStream io) throws IOException {
				io.writeBoolean(register);
				io.writeUTF(id);
			}
		});
	}

	void registerReplicator(String id) {
		requestRegisterReplicator(true, id);
	}

	void unregisterReplicator(String id) {
		requestRegisterReplicator(false, id);
	}

	private class NameIterator extends BaseIterator {
		private final Database2 database;
		private final int num;
		private final String[] names;
		private int index;

		public NameIterator(Database2 database, int num, String[] names) {
			this.database = database;
			this.num = num;
			this.names = names;
		}

		@Override
		public boolean hasNext() {
			// Only the first num entries of names are returned, and num may be smaller than the
			// array length.
			if (index < num) {
				return true;
			}
			return false;
		}

		public RemoteSegment nextSession() {
			// Once all num names have been returned, further calls throw instead of reading past
			// num.
			if (index == num) {
				throw new NoSuchElementException();
			}
			final String name = names[index++];
			return new NamedSegmentRef(RemoteSession.this, database, name, false);
		}

		@Override
		public Object next() {
			return nextSession();
		}
	}

}
