package com.minetra.kernel;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

	NodeConnection connection;
	private NodeConnection primaryConnection;

	private final class SubSession {

		private final NodeConnection connection;
		private final String nodeName;
		private String userName;
		private long transactionId;
		private boolean authenticated;

		SubSession(final NodeConnection connection, final String nodeName,
				final String userName) {
			super();
			this.connection = connection;
			this.nodeName = nodeName;
			this.userName = userName;

			this.transactionId = 0;
			this.authenticated = false;
		}
		
		NodeConnection getConnection() {
			return connection;
		}

		String getNodeName() {
			return nodeName;
		}

		void setUserName(final String userName) {
			this.userName = userName;
		}

		String getUserName() {
			return userName;
		}

		long getTransactionId() {
			return transactionId;
		}

		void setTransactionId(final long transactionId) {
			this.transactionId = transactionId;
		}

		boolean isAuthenticated() {
			return authenticated;
		}

		void setAuthenticated(final boolean authenticated) {
			this.authenticated = authenticated;
		}

		/**
		 * A sub-session without a connection has nothing to close, so terminate does nothing for
		 * it.
		 */
		void terminate() {
			if (connection != null) {
				closeConnection(connection, nodeName);
			}
		}

	}

	private abstract static class SubSessionAction {
		
		abstract void apply(final SubSession subSession);
		
		Collection<String> selectNodes(final Set<String> nodeNames,
				final String... excludedNodes) {
			final Set<String> excludedNodeNames = Sets.newHashSet(excludedNodes);
			// Every action skips the primary node, even when the caller excludes nothing, because
			// the primary is always handled through the session's own connection.
			excludedNodeNames.add("primary");
			// This is a live view over nodeNames, so later changes to that set show through in the
			// result.
			return Sets.difference(nodeNames, excludedNodeNames);
		}
		
		/**
		 * Errors are ignored unless a subclass overrides this.
		 */
		void onError(final Exception e, final String nodeName) {
			// does nothing
		}
		
	}
	
	/**
	 * Yields one segment reference for each of the first num entries of names, so num must not
	 * exceed names.length.
	 */
	private class NodeNameIterator extends BaseIterator<RemoteSegmentBase> {

		private final DatabaseImpl database;
		private final int num;
		private final String[] names;
		private int index;

		public NodeNameIterator(final DatabaseImpl database, final int num,
				final String[] names) {
			super();
			this.database = database;
			this.num = num;
			this.names = names;
		}

		@Override
		public boolean hasNext() {
			return index < num;
		}

		@Override
		public RemoteSegmentBase next() {
			// Calling next past the end throws, matching the Iterator contract instead of reading
			// beyond num.
			if (index == num) {
				throw new NoSuchElementException();
			}
			final String nodeName = names[index++];
			return new DatabaseSegmentRef(RemoteSession.this, database,
						nodeName, false);
		}

	}

	@RPCMethod("REQUEST_SET_READONLY")
	private boolean requestSetReadOnlyMode(final boolean readOnly) throws IOException {
		sendRequest(15);
		connection.writeBoolean(readOnly);
		status();
		return connection.readBoolean();
	}

	boolean doSetReadOnlyModeInternal(final boolean readOnly){
		try {
			if (connection == null) {
				recreateConnection();
			}
			// A failed request is retried once on a recreated connection; a second IOException
			// ends up as connectionFailure and MinetraException 2006.
			try {
				return requestSetReadOnlyMode(readOnly);
			} catch (final IOException e) {
				recreateConnection(e);
				return requestSetReadOnlyMode(readOnly);
			}
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006,e);
		}
	}

	@Override
	boolean doSetReadOnlyMode(final boolean readOnly) {

		// Each sub-session is handled first and the primary connection last, so only the primary's
		// answer is returned and the sub-session answers are dropped.
		applyForEverySubSession(new SubSessionAction() {

			@Override
			public void apply(final SubSession subSession) {
				doSetReadOnlyModeInternal(readOnly);
			}

		});

		return doSetReadOnlyModeInternal(readOnly);
	}

	@Override
	void interruptLockWait() {
		// The primary connection's local address goes to the local server, and each open
		// sub-session sends its own connection address to the server for its node.
		getServer().interruptLockWait(primaryConnection.getLocalSocketAddress());
		applyForOpenSubSessionWithoutSwitchConnection(new SubSessionAction() {
			
			@Override
			void apply(SubSession subSession) {
				final RemoteServer server = RemoteSession.this.getServer()
						.getServerForNode(subSession.getNodeName());
				server.interruptLockWait(subSession.getConnection().getLocalSocketAddress());
			}
			
		});
	}

	@RPCMethod("REQUEST_INTERRUPT_LOCKWAIT")
	private void requestInterruptLockWait(
			final SocketAddress clientSocketAddress) throws IOException {
		sendRequest(55);
		connection.writeObject(clientSocketAddress);
		status();
	}

	void interruptLockWait(final SocketAddress clientSocketAddress) {
		try {
			if (connection == null) {
				recreateConnection();
			}
			// The primary node gets the given address, any other node the address of this connection
			final SocketAddress localSocketAddress = connection.getNodeName()
					.equals("primary") ? clientSocketAddress
					: connection.getLocalSocketAddress();
			try {
				requestInterruptLockWait(localSocketAddress);
			} catch (final IOException e) {
				recreateConnection(e);
				requestInterruptLockWait(localSocketAddress);
			}
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006,e);
		}
	}
	
	@RPCMethod("REQUEST_GET_UPDATE_TIMESTAMP")	
	@Override
	public MinetraSessionIf.TimeStamp getUpdateTimeStamp() {
		try {
			retryableRequest(59);					
			return new TimeStampImpl(connection.readLong());
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006,e);
		}
	}

	@Override
	public MinetraSessionIf.TimeStamp getUpdateTimeStamp(final String nodeName) {
		try {
			switchConnectionIfNecessary(nodeName, true);
			return getUpdateTimeStamp();
		} finally {
			restoreConnectionIfNecessary();
		}
	}

	@RPCMethod("REQUEST_WAIT_FOR_TIMESTAMP")
	private boolean requestWaitForTimeStamp(final long lsn, final long timeout)
			throws IOException {
		sendRequest(60);
		connection.writeLong(lsn);
		connection.writeLong(timeout);
		status();
		return connection.readBoolean();
	}
	
	@Override
	public boolean waitForTimeStamp(final MinetraSessionIf.TimeStamp time, final long timeout) {
		// The time stamp must be a TimeStampImpl; any other implementation throws
		// ClassCastException here.
		final long lsn = ((TimeStampImpl) time).longValue();
		try {
			if (connection == null) {
				recreateConnection();
			}
			try {
				return requestWaitForTimeStamp(lsn,timeout);
			} catch (final IOException e) {
				recreateConnection(e);
				return requestWaitForTimeStamp(lsn,timeout);					
			}
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006,e);
		}
	}	

	@Override
	public boolean waitForTimeStamp(final String nodeName, final MinetraSessionIf.TimeStamp time, final long timeout) {
		try {
			switchConnectionIfNecessary(nodeName, true);
			return waitForTimeStamp(time,timeout);			
		} finally {	
			restoreConnectionIfNecessary();
		}
	}

	@RPCMethod("REQUEST_CREATE_DATABASE")
	DatabaseImpl requestCreateDatabase(
			final String databaseName,
			final String dbaPassword,
			final String path,
			final long maxSize,
			final Set<MinetraFederationIf.DatabaseOption> options) {
		try {
			sendRequest(20);
			connection.writeUTF(databaseName);
			connection.writeUTF(dbaPassword);
			// The flag tells the server whether a path string follows, so a null path sends no
			// string at all.
			connection.writeBoolean(path != null);
			if (path != null) {
				connection.writeUTF(path);
			}
			connection.writeLong(maxSize);
			// Only CONCURRENT_ROOT is sent from the options, and null options are sent as false;
			// the server reads the fields in exactly this order.
			connection.writeBoolean(options != null && options.contains(MinetraFederationIf.DatabaseOption.CONCURRENT_ROOT));

			status();

			final long databasePage = connection.readLong();
			return getDatabaseRef(databasePage);
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006,e);
		}
	}

	DatabaseImpl doCreateDatabase(
			final String databaseName,
			final String dbaPassword,
			final String path,
			final long maxSize,
			final Set<MinetraFederationIf.DatabaseOption> options) {
		final DatabaseImpl database = requestCreateDatabase(
				databaseName, dbaPassword, path, maxSize, options);
		// Every sub-session gets the same create request, but the database reference returned
		// always comes from the primary's reply.
		applyForEverySubSession(new SubSessionAction() {
			
			@Override
			public void apply(final SubSession subSession) {
				requestCreateDatabase(databaseName,
						dbaPassword, path, maxSize, options);
			}
			
		});
		return database;
    }

	@RPCMethod("REQUEST_DELETE_DATABASE")
	long requestDeleteDatabase(final String databaseName) {
		try {
			sendRequest(21);
			connection.writeUTF(databaseName);
			status();
			return connection.readLong();
		} catch (final IOException e) {
			connectionFailure();
			throw new MinetraException(2006,e);
		}
	}

    void deleteDatabase(final String databaseName) {
    	final long databasePage = requestDeleteDatabase(databaseName);
    	applyForEverySubSession(new SubSessionAction() {
    		
			@Override
			public void apply(final SubSession subSession) {
				requestDeleteDatabase(databaseName);
			}
    		
		});
	    // Segments are dropped for the page number the primary reported, and only after every
	    // sub-session has processed the delete.
	    getServer().removeSegmentsForDatabasePage(databasePage);
	}

}
