package com.minetra.kernel;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SocketConnection.ConnectionStream;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Session proxy, used on clients.
 */
public final class RemoteSession extends Session implements LineProtocol {
	abstract static class Protocol<T> {
		private final int code;
		int getCode() {return code;}
		abstract boolean isReadOnly2();
		abstract void sendData(ConnectionStream out) throws IOException;
		/**
		 * Protocols that expect no reply payload keep this default, so their result is null.
		 */
		T readData(ConnectionStream in) throws IOException {return null;}
		protected Protocol(int code) {this.code = code;}
	}

	/**
	 * Runs one request on a connection stream and keeps its decoded reply; pendingCount is
	 * positive only while a read-only request is still in flight.
	 */
	private final class ProtocolExecutor<T> implements SocketConnection.ConnectionAction {
		private final Protocol<T> protocol;
		private ProtocolExecutor(Protocol<T> protocol) {
			this.protocol = protocol;
			// read-only requests stay pending until their reply has been read
			pendingCount = protocol.isReadOnly2() ? 2 : 0;
		}

		/**
		 * Write requests start at 0 and only go down, so this is only ever true for read-only
		 * requests.
		 */
		private boolean isPending() {return pendingCount > 0;}

		@Override
		public void perform2(ConnectionStream auxStream) throws IOException {
			try {
				sendRequest(auxStream, protocol.getCode());
				if (protocol != null) {
					protocol.sendData(auxStream);
				}
				status(auxStream);
			} finally {
				// Runs even when sending fails. A read-only request drops from 2 to 1 here, so it
				// is still pending while its reply is read. A write request goes from 0 to -1 and
				// is never pending.
				pendingCount--;
			}

			try {
				result = protocol.readData(auxStream);
			} finally {
				// Reset even when readData throws, so a failed reply never leaves the executor
				// pending.
				pendingCount = 0;
			}
		}

		private int pendingCount;
		private T result;
	}

	abstract class IOCall<T> {
		T call() {
			try {
				return doCall();
			} catch (IOException e) {
				throw new MinetraException(2006, e);
			}
		}

		abstract T doCall() throws IOException;
	}

	private static class ReadProtocol<T> extends Protocol<T> {
		/**
		 * Subclasses of ReadProtocol provide only readData() without sendData() method
		 */
		ReadProtocol(int code) {super(code);}

		@Override
		final boolean isReadOnly2() {return true;}
		@Override
		final void sendData(ConnectionStream out) throws IOException {}
	}

	abstract static class WriteProtocol<T> extends Protocol<T> {
		protected WriteProtocol(int code) {super(code);}

		@Override
		final boolean isReadOnly2() {return false;}
	}

	private final class SubSession {
		SubSession(SocketConnection connection, String nodeName, String userName) {
			this.connection = connection;
			this.nodeName = nodeName;
			this.userName = userName;
			transactionId = 0L;
			authenticated = false;
		}

		SocketConnection getConnection2() {return connection;}
		String getNodeName() {return nodeName;}
		void setUserName(String v) {userName = v;}
		String getUserName() {return userName;}
		long getTransactionId() {return transactionId;}
		void setTransactionId(long v) {transactionId = v;}
		boolean isAuthenticated() {return authenticated;}
		void setAuthenticated(boolean v) {authenticated = v;}

		void terminate() {if (connection != null) closeConnection(connection, nodeName);}

		private final SocketConnection connection;
		private final String nodeName;
		private String userName;
		private long transactionId;
		private boolean authenticated;
	}

	private class NameIterator extends BaseIterator {
		public NameIterator(DatabaseImpl db, int num, String[] names) {
			this.database = db;
			this.num = num;
			this.names = names;
		}

		@Override
		public boolean hasNext() {
			// Only the first num entries of names are used, so num may be smaller than the array.
			if (index < num) {
				return true;
			}
			return false;
		}

		public RemoteSegment nextSession() {
			if (index == num) throw new NoSuchElementException();
			String name = names[index++];
			return new NamedSegmentRef(RemoteSession.this, database, name, false);
		}

		@Override
		public Object next() {
			return nextSession();
		}

		private final DatabaseImpl database;
		private final int num;
		private final String[] names;
		private int index;
	}

	private static abstract class SubSessionAction {
		abstract void apply(SubSession conn);

		/**
		 * Returns the nodes minus the skipped ones and minus "primary", which is always excluded.
		 * For example, nodes {primary, a, b} with skipped {a} gives {b}. The result is a Guava
		 * view backed by both sets, not a copy.
		 */
		Collection<String> selectNodes(Set<String> nodes, String ... skippedNodes) {
			Set<String> skipped = Sets.newHashSet(skippedNodes);
			skipped.add("primary");
			Set<String> altNodes = Sets.difference(nodes, skipped);
			return altNodes;
		}

		void onFailure(Exception e, String node) {}
	}

	private Server2 server;
	private SocketConnection connection;
	private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();

	private String currentNode;
	private String connectSessionName;

	@RPCMethod("REQUEST_STATISTICS_CLEAR")
	private void requestClearStatistics() throws IOException {
		perform(new ReadProtocol<>(266));
	}

	/**
	 * Opens the connection lazily and retries once on a recreated connection. If the retry also
	 * fails, or the connection cannot be made, connectionFailure runs and error 2006 is thrown.
	 */
	long setStatistic(String name, long value) {
		try {
			if (connection == null) {
				createConnection();
			}
			try {
				return requestSetStatistic(name, value);
			} catch (IOException ioe) {
				recreateConnection(ioe);
				return requestSetStatistic(name, value);
			}
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}

	}

	long setStatistic(String nodeName, final String key, final long value) {
		try {
			switchConnectionIfNecessary(nodeName, true);
			return setStatistic(key, value);
		} finally {
			restoreConnectionIfNecessary();
		}
	}

	@RPCMethod("REQUEST_GET_STORE_STACK_TRACE_IN_LOCK")
	boolean getStoreStackTraceInLock() {
		return performWithCatch(new ReadProtocol<Boolean>(88) {
			@Override
			Boolean readData(ConnectionStream in) throws IOException {
				return in.readBoolean();
			}
		});
	}

	@RPCMethod("REQUEST_SET_STORE_STACK_TRACE_IN_LOCK")
	private void requestSetStoreStackTraceInLock(final boolean storeStackTraceInLock) throws IOException {
		perform(new WriteProtocol<Void>(89) {
			@Override
			void sendData(ConnectionStream out) throws IOException {
				out.writeBoolean(storeStackTraceInLock);
			}
		});
	}

	void setStoreStackTraceInLockInternal(final boolean storeStackTraceInLock) {
		try {
			if (connection == null) {
				createConnection();
			}

			try {
				requestSetStoreStackTraceInLock(storeStackTraceInLock);
			} catch (IOException ioe) {
				recreateConnection(ioe);
				requestSetStoreStackTraceInLock(storeStackTraceInLock);
			}
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	void setStoreStackTraceInLock(final boolean storeStackTraceInLock) {
		setStoreStackTraceInLockInternal(storeStackTraceInLock);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			void apply(SubSession conn) {
				setStoreStackTraceInLockInternal(storeStackTraceInLock);
			}
		});
	}

	@Override
	public String getSessionName() {
		return connectSessionName;
	}

	@RPCMethod("REQUEST_SET_SESSION_NAME")
	private void requestSetSessionName(final String sessionName) throws IOException {
		perform(new WriteProtocol<Void>(91) {
			@Override
			void sendData(ConnectionStream out) throws IOException {
				// A presence flag comes first, so a null name sends only false and no string.
				out.writeBoolean(sessionName != null);
				if (sessionName != null) {
					out.writeUTF(sessionName);
				}
			}
		});
		// Only set after the request went out without an IOException.
		connectSessionName = sessionName;
	}

	@Override
	public void setSessionName(String name) {
		try {
			if (connection == null) {
				createConnection();
			}
			try {
				requestSetSessionName(name);
				// The context is rebuilt after every successful rename, and again on the retry
				// path.
				createContext();
			} catch (IOException ioe) {
				recreateConnection(ioe);
				requestSetSessionName(name);
				createContext();
			}
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	@RPCMethod("REQUEST_CHECK_CLEANLINESS")
	public void requestCheckCleanliness(final boolean objectLevel) {
		performWithCatch(new WriteProtocol<Void>(47) {
			@Override
			void sendData(ConnectionStream out) throws IOException {
				out.writeBoolean(objectLevel);
			}
		});
	}

	@RPCMethod("REQUEST_EMPTY_SEGMENT_CLEANER_QUEUE")
	public void requestWaitForSegmentCleanerEmptyQueue() {
		performWithCatch(new ReadProtocol<Void>(212));
	}

	@Override
	public void checkCleanliness(final boolean objectLevel) {
		requestCheckCleanliness(objectLevel);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			void apply(SubSession conn) {
				requestCheckCleanliness(objectLevel);
			}
		});
	}

	@Override
	public void waitForSegmentCleanerEmptyQueue() {
		requestWaitForSegmentCleanerEmptyQueue();
		applyForEverySubSession(new SubSessionAction() {
			@Override
			void apply(SubSession conn) {
				requestWaitForSegmentCleanerEmptyQueue();
			}
		});
	}

	@Override
	public void terminate() {
		// Once fields are cleared a second terminate does nothing.
		if (server == null) return;
		checkNotInTransaction();

		try {
			SocketConnection auxConnection = connection;
			if (auxConnection != null) {
				returnConnection(auxConnection, currentNode);
			}
			for (SubSession subSession : nodeToSessionMap.values()) {
				auxConnection = subSession.getConnection2();
				if (auxConnection != null) {
					returnConnection(auxConnection, subSession.getNodeName());
				}
			}
		} finally {
			getSessionMonitor().sessionTerminated();
			clearConnectionFields();
		}
	}

	private void clearConnectionFields() {
		server = null;
		connection = null;
	}

	@Override
	protected void finalize() {
		if (server == null) return;
		// An open session has its connection closed instead of returned through terminate.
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
		SocketConnection auxConnection = connection;
		if (auxConnection != null) {
			closeConnection(connection, currentNode);
			connection = null;
		}
	}
}
