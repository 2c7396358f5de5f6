package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public final class RemoteSession extends Session implements LineProtocol {

	NodeConnection connection;
	private String currentNode;
	private SegmentTree deadLockDetector;

	private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase> {

		private final DatabaseImpl database;
		private final int num;
		private final String[] names;
		private int index;

		public NodeNameIterator(DatabaseImpl database, int num, String[] names) {
			this.database = database;
			this.num = num;
			this.names = names;
		}

		@Override
		public boolean hasNext() {
			if (index < num) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public RemoteSegmentBase next() {
			if (index == num) {
				throw new NoSuchElementException();
			} else {
				String name = names[index++];
				return new DatabaseSegmentRef(RemoteSession.this, database, name, false);
			}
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
			transactionId = 0;
			authenticated = false;
		}
		
		NodeConnection getConnection() {
			return connection;
		}
		
		String getNodeName() {
			return nodeName;
		}
		
		void setUserName(String userName) {
			this.userName = userName;
		}
		
		String getUserName() {
			return userName;
		}
		
		long getTransactionId() {
			return transactionId;
		}
		
		void setTransactionId(long transactionId) {
			this.transactionId = transactionId;
		}
		
		boolean isAuthenticated() {
			return authenticated;
		}
		
		void setAuthenticated(boolean authenticated) {
			this.authenticated = authenticated;
		}
	
		void terminate() {
			if (connection != null) {
				closeConnection(connection, nodeName);
			}
		}
	}

	private abstract static class SubSessionAction {
		abstract void apply(SubSession session);

		// NB does not return primary
		Collection<String> selectNodes(Set<String> nodeNames, String ... nodeName) {
			Set<String> omitted = Sets.newHashSet(nodeName);
			omitted.add("primary");
			Set<String> selectedNodes = Sets.difference(nodeNames, omitted);
			return selectedNodes;
		}
		
		void onError(Exception exception, String nodeName) {}
	}

	@Override
	void doCheckpoint(final boolean downgradeLocks, final int commitOption) {
		long transactionId = doCheckpointInternal(downgradeLocks, commitOption);
		setTransactionId(transactionId);
		try {
			applyForOpenSubSession(new SubSessionAction() {
				@Override
				public void apply(SubSession session) {
					connection = session.getConnection();
					currentNode = session.getNodeName();
					long subTransactionId = doCheckpointInternal(downgradeLocks, commitOption);
					session.setTransactionId(subTransactionId);
				}
			});
		} finally {
			restoreConnectionIfNecessary();
		}
	}

	private void doCleanupTransactionInternal(final boolean commit, final int commitOption) {
		try {
			if (commit) {
				requestCommitTransaction(commitOption);
			} else {
				requestRollbackTransaction();
			}
		} catch (IOException e) {
			connectionFailure();
			if (commit) {
				throw new MinetraException(2006, e);
			} // else just ignore
		}
	}

	@RPCMethod("REQUEST_COMMIT_TRANSACTION")
	private void requestCommitTransaction(final int commitOption) throws IOException {
		sendRequest(4);
		connection.writeInt(commitOption);
		status();	
	}
	
	@RPCMethod("REQUEST_ROLLBACK_TRANSACTION")
	private void requestRollbackTransaction() throws IOException {
		if (connection != null) {
			sendRequest(5);
			status();
		}
	}

	@Override
	void doCleanupTransaction(final boolean commit, final int commitOption) {
		closeAndRemoveAllParallelResults();
		doCleanupTransactionInternal(commit, commitOption);
		clearCachedConsistencyCheckers();
		setTransactionId(0);
		try {
			applyForOpenSubSessionWithoutReconnect(new SubSessionAction() {
				@Override
				public void apply(SubSession session) {
					doCleanupTransactionInternal(commit, commitOption);
					session.setTransactionId(0);
				}
			});
		} finally {
			deadLockDetector.reset();
			restoreConnectionIfNecessary();
		}
		Collection<String> ids = Lists.newArrayList(getLuceneDeleteSegments());
		clearLuceneDeleteSegments();
		if (commit) {
			deleteLuceneSegments(ids, true);
		}
	}

	@Override
	Collection<String> endLuceneIndexesInternal(final boolean commit) {
		final Collection<String> result = Lists.newArrayList();
		Collection<String> ids = endIndexPluginSessionsRemote(commit);
		result.addAll(ids);
		try {
			applyForOpenSubSessionWithoutReconnect(new SubSessionAction() {
				@Override
				public void apply(SubSession session) {
					Collection<String> ids = endIndexPluginSessionsRemote(commit);
					result.addAll(ids);
				}
			});
		} finally {
			restoreConnectionIfNecessary();
		}
		return result;
	}

	@RPCMethod("REQUEST_END_EXT_INDEX_SESSIONS")
	private Collection<String> endIndexPluginSessionsRemote(final boolean commit) {
		Collection<String> result = Lists.newArrayList();
		try {
			if (commit || connection != null) {
				sendRequest(74);
				connection.writeBoolean(commit);
				status();
				int numSegments = connection.readInt();
				for (int i = 0; i < numSegments; ++i) {
					result.add(connection.readUTF());
				}
			}
		} catch (IOException exp) {
			connectionFailure();
			if (commit) {
				throw new MinetraException(2006, exp);
			} // else just ignore
		}
		return result;
	}

	@Override
	void doAuthenticate(String userName, String password, final String databaseName, boolean prechecked) {
		authenticateRemote(userName, password, databaseName, true, prechecked);
	}

	@Override
	@RPCMethod("REQUEST_JAAS_CONNECT")
	String doJaasConnect(final String databaseName, CallbackHandler handler) {
		try {
			sendRequest(45);
			connection.writeBoolean(databaseName != null);
			if (databaseName != null) {
				connection.writeUTF(databaseName);
			}

			// the server either reports the connected user or asks for callbacks to be handled
			while (true) {
				status();
				if (connection.readBoolean()) {
					String name = connection.readUTF();
					long page = connection.readLong();
					int userid = connection.readInt();
					int[] groups = null;
					if (userid != 0) {
						int numberOfGroups = connection.readInt();
						groups = new int[numberOfGroups];
						for (int i = 0; i < numberOfGroups; i++) {
							groups[i] = connection.readInt();
						}
					}
					setCurrentDatabaseAndUser(page, userid, groups);
					return name;
				}
				Callback[] callbacks = (Callback[]) connection.readObject();
				try {
					handler.handle(callbacks);
					connection.writeBoolean(true);
					connection.writeObject(callbacks);
				} catch (UnsupportedCallbackException ce) {
					connection.writeBoolean(false); // error
					connection.writeObject(ce);
				}
			}
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}
	
	@Override
	void rollbackAllUpdates(boolean forceRecovery) {
		// do nothing for a client connection
	}
	
	public void notifySegmentCreated(final String nodeName, final DatabaseImpl database, final String id, final String path, final long maxSegmentSize) {
		if (!"primary".equals(nodeName)) { // primary node is treated separately
			createSegmentInternal(nodeName, database, id, path, maxSegmentSize, 1);
		}
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession session) {
				createSegmentInternal(nodeName, database, id, path, maxSegmentSize, 1);
			}
		}, nodeName);
	}

	@Override
	AbstractSegment createSegment(final String nodeName, final DatabaseImpl database, final String id, final String path, final long maxSegmentSize, final int type, boolean forceCreateOnPrimary) {
		assert !forceCreateOnPrimary;
		final AbstractSegment result = createSegmentInternal(nodeName, database, id, path, maxSegmentSize, type);
		applyForEverySubSession(new NodeAction(nodeName) {
			@Override
			public void apply(SubSession session) {
				createSegmentInternal(nodeName, database, id, path, maxSegmentSize, type);
			}
		});
		getServer().withSegmentInfo(result, null);
		return result;
	}

	@RPCMethod("REQUEST_CREATE_SEGMENT")
	private AbstractSegment createSegmentInternal(String nodeName, DatabaseImpl database, String id, final String path, long maxSegmentSize, int type) {
		try {
			sendRequest(17);
			connection.writeUTF(nodeName);
			connection.writeLong(database.getDatabasePage());
			connection.writeUTF(id);
			connection.writeBoolean(path != null);
			if (path != null) {
				connection.writeUTF(path);
			}
			connection.writeLong(maxSegmentSize);
			connection.writeInt(type);
			status();
			DatabaseSegmentRef segment = new DatabaseSegmentRef(this, database, id, false);
			return segment;
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	@Override
	void createSegmentInternalStructures(AbstractSegment segment, final boolean createIndex) {
		doRequest(segment, new RemoteRequest<Integer>(segment) {
			@Override
			public Integer block() throws IOException {
				connection.writeBoolean(createIndex);
				status();
				return null;
			}
		}, false);
	}
	
	@Override
	AbstractSegment createTemporaryDataSegment(DatabaseImpl database, final String id, final String path, final long maxSegmentSize) {
		final AbstractSegment result = createTemporaryDataSegmentInternal(database, id, path, maxSegmentSize);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession session) {
				createTemporaryDataSegmentInternal(database, id, path, maxSegmentSize);
			}
		});
		return result;
	}
}
