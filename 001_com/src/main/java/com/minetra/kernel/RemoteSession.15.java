package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.core.index.ExternalIndex;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.Pair;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

public final class RemoteSession extends Session implements LineProtocol
{

	NodeConnection connection;

	private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase> {

		private final Database database;
		private final int num;
		private final String[] names;
		private int index;

		public NodeNameIterator(Database database, int num, String[] names) {
			this.database = database;
			this.num = num;
			this.names = names;
		}

		@Override
		public boolean hasNext() {
			// Only the first num entries of names are returned, even if the array is longer.
			if(index < num) {
				return true;
			}
			return false;
		}

		@Override
		public RemoteSegmentBase next() {
			// Once num names have been returned, further calls throw instead of reading past the
			// range.
			if(index == num) {
				throw new NoSuchElementException();
			}
			String name = names[index++];
			return new DatabaseSegmentRef(RemoteSession.this, database, name, false);
		}
	}

	private final class SubSession {
		private final NodeConnection connection;
		private final String nodeName;
		private String userName;
		private long transactionId;
		private boolean authenticated;

		SubSession(NodeConnection connection, String nodeName, String userName) {
			this.connection = connection;
			this.nodeName = nodeName;
			this.userName = userName;
			// A new sub-session starts with transaction id 0 and unauthenticated.
			this.transactionId = 0;
			this.authenticated = false;
		}

		NodeConnection getConnection2() {
			return connection;
		}

		String getNodeName() {
			return nodeName;
		}

		void setUserName(String name) {
			this.userName = name;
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
			// A sub-session without a connection has nothing to close, so terminate does nothing.
			if(connection != null) {
				RemoteSession.this.closeConnection(connection, nodeName);
			}
		}
	}

	private abstract static class SubSessionAction {
		abstract void apply(SubSession session);

		// All given nodes except the skipped ones and the primary node
		Collection<String> selectNodes(Set<String> nodes, String... skippedNode) {
			Set<String> ignoreNodes = Sets.newHashSet(skippedNode);
			ignoreNodes.add("primary");
			// Sets.difference returns a live view backed by nodes, so later changes to nodes show
			// in the result.
			Set<String> selected = Sets.difference(nodes, ignoreNodes);
			return selected;
		}

		/**
		 * Errors are ignored by default. Subclasses override this to react per node.
		 */
		void onError(Exception e, String nodeName) {
			// No-op
		}
	}

	@RPCMethod("REQUEST_GET_MAX_OPEN_DATA_FILES")
	int getMaxOpenDataFiles() {
		try {
			// The request is sent through the retry path, and the reply int is read from whichever
			// connection that left in place.
			retryableRequest(50);
			return connection.readInt();
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	@RPCMethod("REQUEST_SET_MAX_OPEN_DATA_FILES")
	private void requestSetMaxOpenDataFiles(final int maxFiles) throws IOException {
		sendRequest(51);
		connection.writeInt(maxFiles);
		status();
	}

	void setMaxOpenDataFilesInternal(final int maxFiles) {
		try {
			// With no open connection, one is opened before the first attempt.
			if (connection == null) {
				recreateConnection();
			}
			try {
				requestSetMaxOpenDataFiles(maxFiles);
			} catch (final IOException ioe) {
				// Only one retry: the request is resent once on a fresh connection. A second
				// IOException reaches the outer catch, which marks the connection failed and
				// throws MinetraException 2006.
				recreateConnection(ioe);
				requestSetMaxOpenDataFiles(maxFiles);
			}
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}

	}

	void setMaxOpenDataFiles(final int maxFiles) {
		setMaxOpenDataFilesInternal(maxFiles);

		applyForEverySubSession(new SubSessionAction() {

			@Override
			public void apply(SubSession session) {
				RemoteSession.this.setMaxOpenDataFilesInternal(maxFiles);
			}

		});
	}

	@RPCMethod("REQUEST_JAVA_AUTHENTICATION")
	boolean usesJavaAuthentication() {
		try {
			retryableRequest(44);
			return connection.readBoolean();
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	@RPCMethod("REQUEST_GET_CONNECTIONS")
	private void requestGetRemoteConnectionsAtServer(List<SocketAddress> nodes) throws IOException {
		sendRequest(58);
		status();
		// The server sends a true flag before each address and false after the last one. Addresses
		// are appended to the caller's list, which is not cleared first.
		while (connection.readBoolean()) {
			final SocketAddress node = (SocketAddress) connection.readObject();
			nodes.add(node);
		}
	}

	void getRemoteConnectionsAtServer(List<SocketAddress> nodes) {
		try {
			if (connection == null) {
				recreateConnection();
			}
			try {
				requestGetRemoteConnectionsAtServer(nodes);
			} catch (final IOException ioe) {
				recreateConnection(ioe);
				requestGetRemoteConnectionsAtServer(nodes);
			}
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}

	}

	void getRemoteConnectionsAtServer(String nodeName, List<SocketAddress> nodes) {
		try {
			// Requests issued inside this block go over the named node's connection. The finally
			// block restores the previous connection even when the request throws.
			switchConnectionIfNecessary(nodeName, true);
			getRemoteConnectionsAtServer(nodes);
		} finally {
			restoreConnectionIfNecessary();
		}
	}

	@RPCMethod("REQUEST_CLOSE_CONNECTION")
	private boolean requestCloseRemoteConnectionAtServer(final SocketAddress socketAddress) throws IOException {
		sendRequest(49);
		connection.writeObject(socketAddress);
		// The status must be consumed before the result boolean can be read.
		status();
		return connection.readBoolean();
	}

	boolean closeRemoteConnectionAtServer(SocketAddress socketAddress) {
		try {
			if (connection == null) {
				recreateConnection();
			}
			try {
				return requestCloseRemoteConnectionAtServer(socketAddress);
			} catch (final IOException ioe) {
				recreateConnection(ioe);
				return requestCloseRemoteConnectionAtServer(socketAddress);
			}
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	boolean closeRemoteConnectionAtServer(String nodeName, SocketAddress socketAddress) {
		try {
			switchConnectionIfNecessary(nodeName, true);
			return closeRemoteConnectionAtServer(socketAddress);
		} finally {
			restoreConnectionIfNecessary();
		}
	}

	@Override
	public long createExternalIndexStructures(final AbstractSegment segmentRef,
			final ExternalIndex.ExternalStructureType structureId, final MinetraExternalIndexConfigurationIf xpc,
			final UUID externalName) {

		return doRequest(segmentRef, new RemoteRequest<Long>() {

			@Override
			Long apply(NodeConnection conn, AbstractSegment segment) throws IOException {
				return conn.externalIndexCreateStructures(segmentRef, structureId, xpc, externalName);
			}
		}, false);
	}


	@Override
	public List<Pair<String, String>> externalIndexCreateStorageLayout(final AbstractSegment segmentRef, final String liName, final String primaryTempFileName,
			final List<String> gsPaths, final int useNumFinalIndexes) {

		return doRequest(segmentRef, new RemoteRequest<List<Pair<String, String>>>() {

			@Override
			List<Pair<String, String>> apply(NodeConnection conn, AbstractSegment segment) throws IOException {
				return conn.externalIndexCreateStorageLayout(segmentRef, liName, primaryTempFileName, gsPaths, useNumFinalIndexes);
			}
		}, false);
	}


	/**
	 * Create new index for value of size valuesize.
	 */
	@Override
	public long createConcurrentIndex(final AbstractSegment segmentRef, final int valuesize, final int options, final boolean lockData) {
		return doRequest(segmentRef, new RemoteRequest<Long>() {

			@Override
			Long apply(NodeConnection conn, AbstractSegment segment) throws IOException {
				return requestCreateConcurrentIndex(segmentRef, valuesize, options, lockData);
			}
		}, false);
	}

	@RPCMethod("REQUEST_CREATE_CONCURRENT_INDEX")
	final long requestCreateConcurrentIndex(AbstractSegment segmentRef, int valuesize, int options, boolean lockData) throws IOException {
		// The write order (value size, options, lock flag, segment) is the wire format. The status
		// is read before the returned long, so a reordering breaks the exchange with the server.
		sendRequest(62);
		connection.writeInt(valuesize);
		connection.writeInt(options);
		connection.writeBoolean(lockData);
		segmentRef.write(connection);
		status();
		return connection.readLong();
	}

}
