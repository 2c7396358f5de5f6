package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.statistics.core.StatisticsConstants;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

	private SocketConnection connection;

	private String connectSessionName;

	/**
	 * <p>Abstract base class for all remote commands.</p>
	 */
	abstract static class Protocol<T> {
		private final int requestCode;

		protected Protocol(int requestCode) {
			this.requestCode = requestCode;
		}

		int getRequestCode() {
			return requestCode;
		}

		abstract boolean isReadOnly2();

		/**
		 * The default reads nothing and returns null, for requests with no response body.
		 */
		T readResponse(SocketConnection.ConnectionStream io)
				throws IOException {
			return null;
		}

		abstract void writeRequest(SocketConnection.ConnectionStream io)
				throws IOException;
	}

	/**
	 * <p>Base class for protocols that only write data.</p>
	 */
	static abstract class WriteProtocol<T> extends Protocol<T> {
		protected WriteProtocol(int requestCode) {
			super(requestCode);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		final boolean isReadOnly2() {
			return false;
		}
	}

	private class NameIterator extends BaseIterator {
		private final DatabaseImpl database;

		private final int num;
		private final String[] names;
		private int index;

		/**
		 * Create a new NameIterator.
		 * 
		 * @param database
		 *            the {@code DatabaseImpl} for which to enumerate the names
		 * @param num
		 *            the number of names
		 * @param names
		 *            the names
		 */
		public NameIterator(DatabaseImpl database, int num, String[] names) {
			this.database = database;
			this.num = num;
			this.names = names;
		}

		@Override
		public boolean hasNext() {
			// Stops at num, even when the names array holds more entries.
			if (index < num) {
				return true;
			} else {
				return false;
			}
		}

		public RemoteSegment nextSession() {
			if (index == num) {
				throw new NoSuchElementException();
			} else {
				String name = names[index++];
				return new NamedSegmentRef(RemoteSession.this, database, name,
						false);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object next() {
			return nextSession();
		}
	}

	private final class ProtocolExecutor<T> implements
			SocketConnection.ConnectionAction {
		private final Protocol<T> protocol;

		private int pendingCount;

		private T result;

		private ProtocolExecutor(Protocol<T> protocol) {
			this.protocol = protocol;
			// Only read-only protocols may be resent, so they get two attempts; write protocols
			// start at zero and are never retried, because a resend could apply the change twice.
			this.pendingCount = protocol.isReadOnly2() ? 2 : 0; // Allow up to two tries
		}

		private boolean isPending() {
			if (pendingCount > 0) {
				return true;
			}
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void perform2(SocketConnection.ConnectionStream io)
				throws IOException {
			try {
				sendRequest(io, protocol.getRequestCode());
				if (protocol != null) {
					protocol.writeRequest(io);
				}
				status(io);
			} finally {
				// Any failure while sending or reading the status uses up one attempt: read-only
				// protocols go 2 -> 1 -> 0, write protocols drop below zero.
				pendingCount--;
			}
			try {
				result = protocol.readResponse(io);
			} finally {
				// Once the status has been read the request has reached the server, so a failure
				// while reading the response must not trigger a retry.
				pendingCount = 0;
			}
		}
	}

	/**
	 * A {@code Call} that throws convenient exceptions.
	 */
	abstract class CheckedCall<T> {

		T call() {
			try {
				return execute();
			} catch (IOException failure) {
				throw new MinetraException(2006, failure);
			}
		}

		/**
		 * Execute the call.
		 * 
		 * @return the result
		 * @throws IOException
		 *             when the call fails
		 */
		abstract T execute() throws IOException;
	}

	private abstract static class SingleNodeAction extends SubSessionAction {

		private final String nodeName;

		private SingleNodeAction(String nodeName) {
			super();
			this.nodeName = nodeName;
		}

		@Override
		Collection<String> selectNodes(Set<String> allNodes,
				String... skippedNode) {
			// "primary" is never selected. For example, with nodes {primary, a, b} and nodeName a,
			// the result is [a, b] with a first; if a is skipped, only b remains.
			Set<String> skipped = Sets.newHashSet(skippedNode);
			skipped.add("primary");
			if (skipped.contains(nodeName)) {
				return Sets.difference(allNodes, skipped);
			} else {
				List<String> nodes = Lists.newLinkedList();
				nodes.add(nodeName);
				skipped.add(nodeName);
				nodes.addAll(Sets.difference(allNodes, skipped));
				return nodes;
			}
		}

		@Override
		void onFailure(Exception e, String node) {
			if (node != null && node.equals(nodeName)) {
				if (e instanceof IOException) {
					throw new MinetraException(2006, e);
				} else if (e instanceof MinetraException) {
					throw (MinetraException) e;
				} else {
					throw new MinetraException(2, e,
							"Unexpected exception type");
				}
			}
		}

	}

	@RPCMethod("REQUEST_SWITCH_OFF_LOGGING")
	private void requestSwitchOffLibraryLogging(final MinetraLibraryIf library) {
		performWithCatch(new WriteProtocol<Void>(254) {
			@Override
			void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
				DomLibrary lib = (DomLibrary) library;
				io.writeLong(lib.getPageid());
			}
		});
	}

	@Override
	public void enableStatistics(StatisticsConstants.Permission permission,
			String sessionContext, String category, boolean enable) {
		getServer().getDriver().enableStatistics(permission,
				sessionContext, category, enable);
		// The local driver is always updated, but only SUPERUSE changes are forwarded to the
		// server.
		if (permission == StatisticsConstants.Permission.SUPERUSE) {
			requestEnableStatistics(sessionContext, category, enable);
		}
	}

	@RPCMethod("REQUEST_ENABLE_STATISTICS")
	private void requestEnableStatistics(final String sessionContext,
			final String category, final boolean enable) {
		performWithCatch(new WriteProtocol<Void>(267) {
			@Override
			void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
				io.writeUTF(sessionContext);
				io.writeUTF(category);
				io.writeBoolean(enable);
			}
		});
	}

	/**
	 * Retrieves the version number of the server to whom this session is
	 * connected.
	 * 
	 * @return a string with version information about the server
	 * @throws MinetraException
	 *             when a connection failure occurs
	 */
	public String getServerVersion() {
		// The version request is sent at most twice; a failure while reconnecting or on the second
		// attempt marks the connection failed.
		try {
			if (connection == null) {
				createConnection();
			}
			try {
				return requestServerVersion();
			} catch (IOException ioe) {
				recreateConnection(ioe);
				return requestServerVersion();
			}
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	@RPCMethod("REQUEST_SERVER_VERSION")
	private String requestServerVersion() throws IOException {
		checkConnection();
		return VersionFetcher.readVersionString(connection);
	}

	void setPrimaryDatabaseAndUserAtServerSide(final long dbPage,
			final int uid, final int[] gid,
			final boolean system, final boolean inTransaction) {
		requestSetPrimaryDatabaseAndUser(dbPage, uid,
				gid, system, inTransaction);
	}

	@RPCMethod("REQUEST_SET_PRIMARY_DATABASE_AND_USER")
	private void requestSetPrimaryDatabaseAndUser(final long dbPage,
			final int uid, final int[] gid,
			final boolean system, final boolean inTransaction) {
		performWithCatch(new WriteProtocol<Void>(268) {
			@Override
			void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
				// The fields are written in the order the server reads them, so the order must not
				// change.
				io.writeLong(dbPage);
				io.writeInt(uid);
				// A presence flag is written before the group ids, so a null array and an empty
				// array reach the server differently.
				io.writeBoolean(gid != null);
				if (gid != null) {
					io.write(gid.length);
					for (int i = 0; i < gid.length; i++) {
						io.writeInt(gid[i]);
					}
				}
				io.writeBoolean(system);
				io.writeBoolean(inTransaction);
			}
		});
	}

	final <T> T perform(Protocol<T> protocol) throws IOException {
		ProtocolExecutor<T> executor = new ProtocolExecutor<T>(protocol);
		// Loops at most twice for read-only protocols; the executor's counter decides whether a
		// failed attempt reconnects and retries or rethrows.
		while (true) {
			// Write protocols are never pending, so they never open a connection here and depend
			// on one already existing.
			if (executor.isPending() && connection == null) {
				createConnection(); // might throw IOException
			}
			try {
				withConnection(executor);
				return executor.result;
			} catch (IOException ioe) {
				if (executor.isPending()) {
					recreateConnection(ioe);
				}
				if (!executor.isPending()) {
					assert ioe != null;
					throw ioe;
				}
			}
		}
	}

	private <T> T performWithCatch(Protocol<T> protocol) {
		try {
			return perform(protocol);
		} catch (IOException e) {
			// The connection is marked failed before the error reaches the caller.
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	private void withConnection(SocketConnection.ConnectionAction action) throws IOException {
		checkConnection();
		connection.execute(action);
	}

}
