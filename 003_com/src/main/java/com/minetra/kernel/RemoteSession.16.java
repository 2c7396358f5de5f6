package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

public final class RemoteSession extends Session implements LineProtocol {
	private SocketConnection connection;

	private abstract static class SubSessionAction {
		abstract void apply(SubSession subSession);

		Collection<String> selectNodes(Set<String> allNodes, String... skippedNodes) {
			Set<String> skipped = Sets.newHashSet(skippedNodes);
			skipped.add("primary");
			Set<String> nodes = Sets.difference(allNodes, skipped);
			return nodes;
		}

		void onFailure(final Exception e, String nodeName) {
		}
	}
	
	private abstract static class SingleNodeAction extends SubSessionAction {
		private final String nodeName;
		
		private SingleNodeAction(final String nodeName) {
			super();
			this.nodeName = nodeName;
		}

		// The action's own node comes first, unless it is skipped.
		@Override
		Collection<String> selectNodes(Set<String> allNodes, String... skippedNodes) {
			Set<String> skipped = Sets.newHashSet(skippedNodes);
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
		void onFailure(final Exception e, String thisNodeName) {
			if (thisNodeName !=  null && thisNodeName.equals(nodeName)) {
				if (e instanceof IOException) {
					throw new MinetraException(2006, e);
				} else if (e instanceof MinetraException) {
					throw (MinetraException) e;
				} else {
					throw new MinetraException(2, e, "Unexpected exception type");
				}
			}
		}
	}

	abstract class CheckedCall<T> {
		T call() {
			try {
				return execute();
			} catch (IOException error) {
				throw new MinetraException(2006, error);
			}
		}

		abstract T execute() throws IOException;
	}

	abstract class VoidCall extends CheckedCall<Object> {
		abstract void invokeVoid() throws IOException;

		@Override
		final Object execute() throws IOException {
			return null;
		}

		@Override
		Object call() {
			try {
				invokeVoid();
			} catch (IOException e) {
				throw new MinetraException(2006, e);
			}
			return null;
		}
	}

	// A request sent over the connection: writes the request body and reads the response.
	abstract static class Protocol<T> {
		private final int requestCode;

		protected Protocol(final int requestCode) {
			this.requestCode = requestCode;
		}

		int getRequestCode() {
			return this.requestCode;
		}

		abstract boolean isReadOnly2();

		abstract void writeRequest(ConnectionStream connectionStream) throws IOException;

		T readResponse(ConnectionStream connectionStream) throws IOException {
			return null;
		}
	}

	abstract static class WriteProtocol<T> extends Protocol<T> {
		protected WriteProtocol(final int requestCode) {
			super(requestCode);
		}

		@Override
		final boolean isReadOnly2() {
			return false;
		}
	}

	private static class ReadProtocol<T> extends Protocol<T> {

		ReadProtocol(final int requestCode) {
			super(requestCode);
		}

		@Override
		final boolean isReadOnly2() {
			return true;
		}

		@Override
		final void writeRequest(ConnectionStream connectionStream) throws IOException {
		}
	}

	private final class SubSession {
		private final SocketConnection connection;

		private final String nodeName;

		private String userName;

		private long transactionId;

		private boolean authenticated;

		SubSession(SocketConnection connection, String nodeName, String userName) {
			this.connection = connection;
			this.nodeName = nodeName;
			this.userName = userName;
			this.transactionId = 0;
			this.authenticated = false;
		}

		SocketConnection getConnection() {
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
			if (null != connection) {
				closeConnection(connection, nodeName);
			}
		}
	}

	@RPCMethod("REQUEST_SESSION_INFORMATION")
	private byte[] requestPrintSessionInformation() throws IOException {
		return perform(new ReadProtocol<byte[]>(42) {
			@Override
			byte[] readResponse(ConnectionStream connectionStream) throws IOException {
				int l = connectionStream.readInt();
				byte[] result = new byte[l];
				connectionStream.readFully(result);
				return result;
			}
		});
	}

	void printSessionInformation(PrintWriter pw) {
		byte[] data;
		try {
			if (connection == null) {
				createConnection();
			}
			try {
				data = requestPrintSessionInformation();
			} catch (IOException ioe) {
				recreateConnection(ioe);
				data = requestPrintSessionInformation();
			}
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}

		String info;
		try {
			info = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			throw new MinetraException(2, e1);
		}

		StringTokenizer tokenizer = new StringTokenizer(info, "\n");
		while (tokenizer.hasMoreTokens()) {
			pw.println(tokenizer.nextToken());
		}
		pw.flush();
	}

	void printSessionInformation(final String nodeName, final PrintWriter pw) {
		try {
			switchConnectionIfNecessary(nodeName, true);
			printSessionInformation(pw);
		} finally {
			restoreConnectionIfNecessary();
		}
	}

	@RPCMethod("REQUEST_SCHEMA_VERSION")
	String retrieveSchemaVersion() {
		return performWithCatch(new ReadProtocol<String>(43) {
			@Override
			String readResponse(final ConnectionStream connectionStream) throws IOException {
				return connectionStream.readUTF();
			}
		});
	}

	@RPCMethod("REQUEST_GET_MAX_OPEN_DATA_FILES")
	int getMaxOpenDataFiles() {
		return performWithCatch(new ReadProtocol<Integer>(50) {
			@Override
			Integer readResponse(final ConnectionStream connectionStream) throws IOException {
				return connectionStream.readInt();
			}
		});
	}

	@RPCMethod("REQUEST_SET_MAX_OPEN_DATA_FILES")
	private void requestSetMaxOpenDataFiles(final int numFiles) throws IOException {
		perform(new WriteProtocol<Void>(51) {
			@Override
			void writeRequest(final ConnectionStream connectionStream) throws IOException {
				connectionStream.writeInt(numFiles);
			}
		});
	}

	void setMaxOpenDataFilesInternal(final int numFiles) {
		try {
			if (connection == null) {
				createConnection();
			}
			try {
				requestSetMaxOpenDataFiles(numFiles);
			} catch (IOException ioe) {
				recreateConnection(ioe);
				requestSetMaxOpenDataFiles(numFiles);
			}
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	void setMaxOpenDataFiles(final int numOpenDataFiles) {
		setMaxOpenDataFilesInternal(numOpenDataFiles);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession) {				
				setMaxOpenDataFilesInternal(numOpenDataFiles);
			}
		});
	}

	@RPCMethod("REQUEST_JAVA_AUTHENTICATION")
	boolean usesJavaAuthentication() {
		return performWithCatch(new ReadProtocol<Boolean>(44) {
			@Override
			Boolean readResponse(final ConnectionStream connectionStream) throws IOException {
				return connectionStream.readBoolean();
			}
		});
	}

	@RPCMethod("REQUEST_GET_CONNECTIONS")
	private void requestGetRemoteConnectionsAtServer(final List<SocketAddress> addresses) throws IOException {
		perform(new ReadProtocol<Void>(58) {
			@Override
			Void readResponse(final ConnectionStream connectionStream) throws IOException {
				boolean data = connectionStream.readBoolean();
				while (data) {
					SocketAddress sa = (SocketAddress)connectionStream.readObject();
					addresses.add(sa);
					data = connectionStream.readBoolean();
				}
				return null;
			}
		});
	}

	void getRemoteConnectionsAtServer(List<SocketAddress> addresses) {
		try {
			if (connection == null) {
				createConnection();
			}
			try {
				requestGetRemoteConnectionsAtServer(addresses);
			} catch (IOException ioe) {
				recreateConnection(ioe);
				requestGetRemoteConnectionsAtServer(addresses);
			}
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}
	
	void getRemoteConnectionsAtServer(String nodeName, List<SocketAddress> addresses) {
		try {
			switchConnectionIfNecessary(nodeName, true);
			getRemoteConnectionsAtServer(addresses);
		} finally {
			restoreConnectionIfNecessary();
		}
	}
	

	private class NameIterator extends BaseIterator {
		private final DatabaseImpl database;

		private final int num;

		private final String[] names;

		private int index;

		public NameIterator(DatabaseImpl database, int num, String[] names) {
			this.database = database;
			this.num = num;
			this.names = names;
		}

		@Override
		public Object next() {
			return nextSession();
		}

		@Override
		public boolean hasNext() {
			if (index < num) {
				return true;
			}
			return false;
		}

		public RemoteSegment nextSession() {
			if (index == num) {
				throw new NoSuchElementException();
			}
			String name = names[index++];
			return new NamedSegmentRef(RemoteSession.this, database, name, false);
		}
	}
}
