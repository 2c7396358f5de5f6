package com.minetra.kernel;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

	Connection connection;

	@RPCMethod("REQUEST_REMOVE_NODE")
	private void requestRemoveNode(String nodeName) {
		Assert.paramNotNull(nodeName, "nodeName");
		try {
			sendRequest(161);
			connection.writeUTF(nodeName);
			status();
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006,
					e);
		}
	}

	@Override
	public boolean isNodeAlive(String nodeName) {
		boolean isAlive = true;
		Connection conn = null;
		try {
			conn = getConnection(nodeName);
			requestInitialize(conn, nodeName);
		} catch (IOException ioe) {
			// The first connection is closed before the retry replaces it, so it is not left open.
			if (conn != null) {
				closeConnection(conn, nodeName);
			}
			try {
				conn = getConnection(nodeName, ioe);
				requestInitialize(conn, nodeName);
			} catch (IOException e) {
				// Node still dead
				isAlive = false;
			} catch (MinetraException e) {
				if (e.getErrorCode() == 2009
						|| e.getErrorCode() == 2008
						|| e.getErrorCode() == 9501) {
					isAlive = false;
				}
			}
		} catch (MinetraException e) {
			// This outer check also treats 8001 as dead, which the retry branch does not.
			if (e.getErrorCode() == 2009
					|| e.getErrorCode() == 2008
					|| e.getErrorCode() == 9501
					|| e.getErrorCode() == 8001) {
				isAlive = false;
			}
		}
		if (conn != null) {
			closeConnection(conn, nodeName);
		}
		return isAlive;
	}

	/**
	 * Removal is refused while the node still responds. It is removed through the main connection
	 * first, then through every subsession except primary, and only then dropped from nodeSet.
	 */
	void removeNode(final String nodeName) {
		Assert.paramNotNull(nodeName, "nodeName");
		if (isNodeAlive(nodeName)) {
			throw new MinetraException(9619,
					nodeName);
		}
		requestRemoveNode(nodeName);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession) {
				requestRemoveNode(nodeName);
			}
		});
		if (nodeSet != null) {
			// Sets.difference returns a live view, so it is copied into a new immutable set
			// instead of being kept as the field.
			nodeSet = ImmutableSet.copyOf(Sets.difference(nodeSet,
					ImmutableSet.of(nodeName)));
		}

	}

	@RPCMethod("REQUEST_UPDATE_NODE")
	private void requestUpdateNode(String nodeName, String host, int port,
			String logPath) {
		try {
			sendRequest(162);
			connection.writeUTF(nodeName);
			connection.writeUTF(host);
			connection.writeInt(port);
			if (logPath != null) {
				connection.writeUTF(logPath);
			} else {
				// A null log path is sent as an empty string, so the request always carries the
				// same fields in the same order.
				connection.writeUTF("");
			}
			status();
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006,
					e);
		}
	}

	/**
	 * A node's address can only be changed while it is not alive. The change is sent to the main
	 * connection and then to every subsession.
	 */
	void updateNode(String nodeName, String host, int port, String logPath) {
		Assert.paramNotNull(nodeName, "nodeName");
		Assert.paramNotNull(host, "host");
		Assert.paramNotNull(port, "port");
		if (isNodeAlive(nodeName)) {
			throw new MinetraException(9632,
					nodeName);
		}
		requestUpdateNode(nodeName, host, port, logPath);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession) {
				requestUpdateNode(nodeName, host, port, logPath);
			}
		});
	}

	@RPCMethod("REQUEST_ALL_NODE_INFO")
	public List<MinetraNodeServerInfoIf> getAllNodeServerInfo() {
		try {
			retryableRequest(171);
			// The reply is a count followed by that many records of name, host, port and log path.
			// A count of zero or less gives an empty list.
			int count = connection.readInt();
			List<MinetraNodeServerInfoIf> nodes = new ArrayList<MinetraNodeServerInfoIf>();
			while (count > 0) {
				String nodeName = connection.readUTF();
				String host = connection.readUTF();
				int port = connection.readInt();
				String logPath = connection.readUTF();
				nodes.add(new NodeServerInfo(nodeName, host, port, logPath));
				count--;
			}
			return nodes;
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(2006,
					e);
		}

	}

	/**
	 * A map of node names to subsessions.
	 */
	private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();

	/**
	 * Node names known to this remote session.
	 */
	private Set<String> nodeSet;

	/**
	 * Deadlock detection, which can be enabled and disabled.
	 */
	private SegmentTree deadLockDetector;

	/**
	 * Represents the session w.r.t. a node.
	 * 
	 */
	private final class SubSession {

		private final Connection connection;
		private final String nodeName;

		private String userName;
		private long transactionId;
		private boolean authenticated;

		SubSession(Connection connection, String nodeName, String userName) {
			this.connection = connection;
			this.nodeName = nodeName;
			this.userName = userName;
			this.transactionId = 0;
			this.authenticated = false;
		}

		Connection getConnection() {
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
			if (connection != null)
				closeConnection(connection, nodeName);
		}
	}

	@Override
	public void disconnect() {
		super.disconnect();

		// Subsessions keep their connections but are marked unauthenticated, so they must
		// authenticate again after the main session disconnects.
		for (Iterator<SubSession> it = nodeToSessionMap.values().iterator(); it
				.hasNext();) {
			SubSession subSession = it.next();
			subSession.setAuthenticated(false);
		}

	}

	@Override
	public void enableDeadLockDetection() {
		deadLockDetector.enable();
	}

	@Override
	public void disableDeadLockDetection() {
		deadLockDetector.disable();
	}

	@RPCMethod("REQUEST_CHECK_SET_SEGMENT_USAGE_LIB_CREATION")
	final SegmentUsage requestCheckAndSetUsageForLibraryCreation(
			AbstractSegment segment, boolean detachable,
			boolean isParentDetachable, boolean isParentOnDetachableSeg,
			boolean inParent, boolean notInAncestor, String parentSegId)
			throws IOException {
		// The fields must be written in the order the server reads them. The chosen usage is read
		// only after status() succeeds.
		sendRequest(145);
		connection.writeBoolean(detachable);
		connection.writeBoolean(isParentDetachable);
		connection.writeBoolean(isParentOnDetachableSeg);
		connection.writeBoolean(inParent);
		connection.writeBoolean(notInAncestor);
		connection.writeUTF(parentSegId);
		segment.write(connection);
		status();
		return SegmentUsage.valueOf(connection.readUTF());
	}

	/**
	 * The node that owns the segment decides the usage once. The result is then pushed to the main
	 * connection unless that node is primary, to every other subsession except the owner, and into
	 * the local segment info.
	 */
	SegmentUsage checkAndSetUsageForLibraryCreation(
			final AbstractSegment segment, final boolean detachable,
			final boolean isParentDetachable,
			final boolean isParentOnDetachableSeg, final boolean inParent,
			final boolean notInAncestor, final String parentSegId) {
		final SegmentUsage usage = doRequest(segment, new Request<SegmentUsage>() {
			@Override
			SegmentUsage doRequest() throws IOException {
				return requestCheckAndSetUsageForLibraryCreation(segment,
						detachable, isParentDetachable,
						isParentOnDetachableSeg, inParent, notInAncestor,
						parentSegId);
			}
		}, false);
		final String nodeName = getNodeForSegment(segment);
		if (!"primary".equals(nodeName)) {
			requestSetSegmentUsage(segment, usage);
		}
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession) {
				requestSetSegmentUsage(segment, usage);
			}
		}, nodeName);
		getServer().withSegmentInfo(segment, new Server.SegmentAction() {
			@Override
			public void accept(SegmentInfo segInfo) {
				segInfo.setUsage(usage);
			}
		});
		return usage;
	}

	/**
	 * An action to apply to subsessions.
	 * 
	 */
	private static abstract class SubSessionAction {

		abstract void apply(SubSession subSession);

		/**
		 * Gives the nodes the action should be applied to. By default this
		 * method returns all nodes except primary and the skipped nodes.
		 */
		Collection<String> selectNodes(Set<String> nodeSet,
				String... skippedNodes) {
			Set<String> skip = Sets.newHashSet(skippedNodes);
			skip.add("primary");
			// The result is a live view over nodeSet, so it reflects later changes to that set.
			Set<String> restricted = Sets.difference(nodeSet, skip);
			return restricted;
		}

		void onError(Exception e, String nodeName) {
		}
	}

	/**
	 * Iterates over the first {@code num} names as segment references of the
	 * database.
	 */
	private class NodeNameIterator extends
			AbstractIterableIterator<RemoteSegmentBase> {

		private final DatabaseImpl database;
		private final int num;
		private final String[] names;
		private int index;

		public NodeNameIterator(DatabaseImpl database, int num,
				String[] names) {
			this.database = database;
			this.num = num;
			this.names = names;
		}

		@Override
		public boolean hasNext() {
			// Only the first num names are iterated, even if the array is longer.
			if (index < num) {
				return true;
			}
			return false;
		}

		@Override
		public RemoteSegmentBase next() {
			if (index == num) {
				throw new NoSuchElementException();
			}
			String name = names[index++];

			return new DatabaseSegmentRef(RemoteSession.this, database, name,
					false);
		}
	}
}
