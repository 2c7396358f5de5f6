package com.minetra.kernel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.PageIds;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.trace.RPCMethod;
import com.minetra.xDB_10_3_0.ExternalIndexDescriptor;
import com.minetra.util.AbstractIterableIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Session that talks to a server over a NodeConnection. Besides its own connection it can hold one
 * SubSession per extra node, and terminate hands all of them back.
 */
public final class RemoteSession extends Session implements LineProtocol {
	private RemoteServer server;
	NodeConnection connection;
	private String currentNode;

	/**
	 * Keyed by node name. terminate returns each entry's connection but does not empty the map.
	 */
	private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();

	@RPCMethod("REQUEST_CHECK_CLEANLINESS")
	public void requestCheckCleanliness(boolean objectLevel) {
		try {
			// Each request writes its code, then its arguments in a fixed order, then reads the
			// reply through status(). The argument order is part of the wire format.
			sendRequest(47);
			connection.writeBoolean(objectLevel);
			status();
		} catch (final IOException ioException) {
			// The connection is reported as failed before the I/O error is rethrown as
			// MinetraException 2006.
			connectionFailure();
			throw new MinetraException(2006, ioException);
		}
	}
	
	@RPCMethod("REQUEST_EMPTY_SEGMENT_CLEANER_QUEUE")
	public void requestWaitForSegmentCleanerEmptyQueue() {
		try {
			sendRequest(212);
			status();
		} catch (final IOException ioException) {
			connectionFailure();
			throw new MinetraException(2006, ioException);
		}
	}
	
	@Override
	public void checkCleanliness(final boolean objectLevel) {
		// This session's own connection is handled first, then the action runs once for every
		// sub-session.
		requestCheckCleanliness(objectLevel);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession) {
				requestCheckCleanliness(objectLevel);

			}
		});
	}

	@Override
	public void waitForSegmentCleanerEmptyQueue() {
		requestWaitForSegmentCleanerEmptyQueue();
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession) {
				requestWaitForSegmentCleanerEmptyQueue();
			}
		});
	}

	/**
	 * Terminates the current session and returns its connections
	 */
	@Override
	public void terminate() {
		// A null server marks a terminated session, so calling terminate again does nothing.
		if (server == null) {
			return; // Already terminated
		}
		// Checked before any connection is returned, so a failure here leaves every connection and
		// field untouched.
		checkNotInTransaction();
		try {
			final NodeConnection myConnection = connection;
			if (myConnection != null) {
				returnConnection(myConnection, currentNode);
			}
			for (SubSession subSession : nodeToSessionMap.values()) {
				final NodeConnection myConnection2 = subSession.getConnection();
				if (myConnection2 != null) {
					returnConnection(myConnection2, subSession.nodeName);
				}
			}
		} finally {
			// Runs even if returning a connection throws, so a later terminate or finalize still
			// sees the session as terminated.
			clearConnectionFields();
		}
	}

	private void clearConnectionFields() {
		server = null;
		connection = null;
	}

	/**
	 * Try to close the session before its connection is garbage collected
	 */
	@Override
	protected void finalize() {
		if (server == null) {
			return; // Already terminated
		}
		// An open session has its connection closed rather than returned; only a session that is
		// not open goes through terminate.
		if (isOpen()) {
			closeConnectionAndClear();
		} else {
			terminate();
		}
	}

	private void closeConnectionAndClear() {
		try {
			closeConnection();
		} finally {
			clearConnectionFields();
		}
	}

	private void closeConnection() {
		final NodeConnection myConnection = connection;
		if (myConnection != null) {
			closeConnection(connection, currentNode);
			connection = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void externalIndexCreate(final ExternalIndexDescriptor liCtx, final String rootSegment, final long ownerid) {
		// The page id taken from the descriptor's node id decides where doRequest sends the
		// request.
		final long pageId = PageIds.getPageidFromPS(liCtx.getMinetraIdxNodeId());
		doRequest(pageId, new RemoteRequest<Void>() {
			@Override
			public Void execute() throws IOException {
				requestExternalIndexCreation(liCtx, rootSegment, ownerid);
				return null;
			}

		}, false);
	}
	
	@RPCMethod("REQUEST_EXTERNAL_INDEX_CREATION")
	final void requestExternalIndexCreation(ExternalIndexDescriptor liCtx, String rootSegment, long ownerid) throws IOException {
		sendRequest(99);
		liCtx.writeTo(connection);
		connection.writeLong(ownerid);
		// A boolean flag comes before the optional root segment, so null is sent as false and
		// writeUTF never sees null.
		if (rootSegment != null) {
			connection.writeBoolean(true);
			connection.writeUTF(rootSegment);
		} else {
			connection.writeBoolean(false);
		}
		status();
	}

	/**
	 * {@inheritDoc}
	 */	
	@Override
	public void externalIndexAddEntry(final AbstractSegment segment,
			final Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, final long nodeID,
			final boolean noLogging, final int indexOptions, final ExternalIndexDescriptor liCtx) {
		doRequest(segment, new RemoteRequest<Void>() {
			@Override
			public Void execute() throws IOException {
				requestExternalIndexAddKeys(segment, tree, nodeID, noLogging, indexOptions, liCtx);
				return null;
			}
		}, false);
	}

	@RPCMethod("REQUEST_EXTERNAL_INDEX_ADD_KEYS")
	final void requestExternalIndexAddKeys(AbstractSegment segment,
			Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, long nodeID,
			boolean noLogging, int indexOptions, ExternalIndexDescriptor liCtx)
			throws IOException {
		sendRequest(101);
		connection.writeObject(tree);
		connection.writeLong(nodeID);
		connection.writeBoolean(noLogging);
		connection.writeInt(indexOptions);
		liCtx.writeTo(connection);
		segment.write(connection);
		status();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void externalIndexAddIndex(final AbstractSegment segmentRef,
			final AbstractSegment segmentRef2, final ExternalIndexDescriptor liCtx,
			final ExternalIndexDescriptor liCtx2) {
		doRequest(segmentRef, new RemoteRequest<Void>() {
			@Override
			public Void execute() throws IOException {
				requestExternalIndexAddIndex(segmentRef, segmentRef2, liCtx, liCtx2);
				return null;
			}
		}, false);		
	}
	
	@RPCMethod("REQUEST_EXTERNAL_INDEX_INSERT_INDEX_CONTENTS")
	final void requestExternalIndexAddIndex(AbstractSegment segment, AbstractSegment segment2, ExternalIndexDescriptor liCtx,
			ExternalIndexDescriptor liCtx2) throws IOException {
		sendRequest(100);
		liCtx.writeTo(connection);
		liCtx2.writeTo(connection);
		segment.write(connection);
		segment2.write(connection);
		status();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void externalIndexCloseAllOnSegment(final AbstractSegment segmentRef) {
		doRequest(segmentRef, new RemoteRequest<Void>() {
			@Override
			public Void execute() throws IOException {
				requestExternalIndexCloseAllOnSegment(segmentRef);
				return null;
			}
		}, false);				
	}
	
	@RPCMethod("REQUEST_EXTERNAL_INDEX_CLOSE_ALL_ON_SEGMENT")
	final void requestExternalIndexCloseAllOnSegment(AbstractSegment segmentRef) throws IOException {
		sendRequest(117);
		segmentRef.write(connection);
		status();		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<String> externalIndexDelete(final AbstractSegment segment, final ExternalIndexDescriptor liCtx) {
		return doRequest(segment, new RemoteRequest<Collection<String>>() {
			@Override
			public Collection<String> execute() throws IOException {
				return requestExternalIndexDelete(segment, liCtx);
			}
		}, false);
	}

	/**
	 * Yields a DatabaseSegmentRef for each of the first num names. num must not exceed
	 * names.length.
	 */
	private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase> {
		private final DatabaseImpl database;
		private final int num;
		private final String[] names;

		private int index;

		public NodeNameIterator(DatabaseImpl database, int num, String[] namesGotten) {
			this.database = database;
			this.num = num;
			this.names = namesGotten;
		}

		@Override
		public boolean hasNext() {
			if (index < num)
				return true;
			return false;
		}

		@Override
		public RemoteSegmentBase next() {
			// Once num names have been returned, further calls throw NoSuchElementException.
			if (index == num)
				throw new NoSuchElementException();
			String name = names[index++];
			return new DatabaseSegmentRef(RemoteSession.this, database, name, false);
		}
	}

	/**
	 * Facade for a connection on a single node.
	 */
	private final class SubSession {
		private final NodeConnection connection;
		private final String nodeName;
		private String userName;
		private long transactionId;
		/**
		 * Is this Session authenticated?
		 */
		private boolean authenticated;

		SubSession(NodeConnection connection, String nodeName, String userName) {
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

		/**
		 * Closes the connection instead of returning it. A null connection is skipped.
		 */
		void terminate() {
			if (connection != null) {
				closeConnection(connection, nodeName);
			}
		}
	}

	private abstract static class SubSessionAction {
		abstract void apply(SubSession subSession);

		// all nodes except the skipped ones and the primary node
		Collection<String> selectNodes(Set<String> allNodes, String... exclude) {
			Set<String> toExclude = Sets.newHashSet(exclude);
			toExclude.add("primary");
			return Sets.difference(allNodes, toExclude);
		}

		/**
		 * Errors are ignored unless a subclass overrides this.
		 */
		void onError(Exception e, String nodeName) {
		}
	}

}
