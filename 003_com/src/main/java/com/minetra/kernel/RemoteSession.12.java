package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Connection2.ConnectionStream;
import com.minetra.kernel.Connection2.RequestHandler;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;

import org.slf4j.Logger;

public final class RemoteSession extends Session implements LineProtocol
{
	
	private static final Logger LOGGER;

	abstract static class Protocol<T>
	{
		private final int requestCode;

		protected Protocol(int requestCode)
		{
			this.requestCode = requestCode;
		}

		int getRequestCode()
		{
			return requestCode;
		}

		abstract boolean isReadOnly2();

		abstract void writeRequest(ConnectionStream conn) throws IOException;

		/**
		 * Requests that have no reply use this default and leave the result null.
		 */
		T readResponse(ConnectionStream conn) throws IOException
		{
			return null;
		}
	}

	abstract static class WriteProtocol<T> extends Protocol<T>
	{
		protected WriteProtocol(int requestCode)
		{
			super(requestCode);
		}

		@Override
		final boolean isReadOnly2()
		{
			return false;
		}
	}

	/**
	 * Iterates over names and wraps each one in a NamedSegmentRef for the given database.
	 */
	private class NameIterator extends BaseIterator
	{
		private final Database2 database;
		private final int num;
		private final String[] names;
		private int index;

		public NameIterator(Database2 database, int num, String[] names)
		{
			this.database = database;
			this.num = num;
			this.names = names;
		}

		@Override
		public boolean hasNext()
		{
			if (index < num) {
				return true;
			}
			return false;
		}

		public RemoteSegment nextSession()
		{
			// Only the first num entries of names are returned, even if the array is longer.
			if (index == num) {
				throw new NoSuchElementException();
			}
			final String name = names[index++];
			return new NamedSegmentRef(RemoteSession.this, database, name, false);
		}

		@Override
		public Object next()
		{
			return nextSession();
		}
	}

	private final class ProtocolExecutor<T> implements RequestHandler
	{
		private final Protocol<T> protocol;
		private int pendingCount;
		private T result;

		private ProtocolExecutor(Protocol<T> protocol)
		{
			this.protocol = protocol;
			// Read-only requests start at 2 so they stay pending through the send and drop to 1
			// until the reply is read. Write requests start at 0 and are never pending.
			this.pendingCount = protocol.isReadOnly2() ? 2 : 0;
		}

		private boolean isPending()
		{
			if (pendingCount > 0) {
				return true;
			}
			return false;
		}

		@Override
		public void perform2(ConnectionStream conn) throws IOException
		{
			try {
				sendRequest(conn, protocol.getRequestCode());
				if (protocol != null) {
					protocol.writeRequest(conn);
				}
				status(conn);
			} finally {
				// Runs even if sending fails, so a read-only request is still pending (1) between
				// sending and reading.
				pendingCount--;
			}
			try {
				result = protocol.readResponse(conn);
			} finally {
				// The request is no longer pending once the reply is read, even if reading failed.
				pendingCount = 0;
			}
		}
	}

	/**
	 * Turns the IOException from execute into an unchecked MinetraException with code 2006.
	 */
	abstract class CheckedCall<T>
	{
		T call()
		{
			try {
				return execute();
			} catch (IOException ex) {
				throw new MinetraException(2006, ex);
			}
		}

		abstract T execute() throws IOException;
	}

	private static class ReadProtocol<T> extends Protocol<T>
	{
		ReadProtocol(int requestCode)
		{
			super(requestCode);
		}

		@Override
		final boolean isReadOnly2()
		{
			return true;
		}

		/**
		 * A read-only request sends only its request code, with no body.
		 */
		@Override
		final void writeRequest(ConnectionStream conn) throws IOException
		{
		}
	}

	private final class SubSession
	{
		private final Connection2 connection;
		private final String nodeName;

		private String userName;
		private long transactionId;
		private boolean authenticated;

		SubSession(Connection2 conn, String nodeName, String userName)
		{
			this.connection = conn;
			this.nodeName = nodeName;
			this.userName = userName;
			this.transactionId = 0;
			this.authenticated = false;
		}

		Connection2 getConnection2()
		{
			return connection;
		}

		String getNodeName()
		{
			return nodeName;
		}

		void setUserName(String userName1)
		{
			this.userName = userName1;
		}

		String getUserName()
		{
			return userName;
		}

		long getTransactionId()
		{
			return transactionId;
		}

		void setTransactionId(long transactionId1)
		{
			this.transactionId = transactionId1;
		}

		boolean isAuthenticated()
		{
			return authenticated;
		}

		void setAuthenticated(boolean authenticated1)
		{
			this.authenticated = authenticated1;
		}

		void terminate()
		{
			// A sub-session without a connection has nothing to close.
			if (connection != null) {
				closeConnection(connection, nodeName);
			}
		}
	}

	private abstract static class SubSessionAction
	{
		abstract void apply(SubSession subSession);

		// All nodes except the primary and the skipped ones
		Collection<String> selectNodes(Set<String> allNodes, String... skippedNode)
		{
			Set<String> skipped = Sets.newHashSet(skippedNode);
			skipped.add("primary");
			Set<String> nodes = Sets.difference(allNodes, skipped);
			return nodes;
		}

		void onFailure(Exception e, String node)
		{
		}

	}

	/**
	 * Subclasses implement only invokeVoid, because execute is final here. An IOException becomes
	 * an MinetraException with code 2006, the same as in CheckedCall.
	 */
	abstract class VoidCall extends CheckedCall<Object>
	{
		@Override
		Object call()
		{
			try {
				invokeVoid();
				return null;
			} catch (IOException ex) {
				throw new MinetraException(2006, ex);
			}
		}

		@Override
		final Object execute() throws IOException
		{
			return null;
		}

		abstract void invokeVoid() throws IOException;
	}

	@RPCMethod("REQUEST_HAS_DATABASE")
	boolean hasDatabase(final String name)
	{
		return performWithCatch(new WriteProtocol<Boolean>(24)
		{
			@Override
			void writeRequest(final ConnectionStream conn) throws IOException
			{
				conn.writeUTF(name);
			}

			@Override
			Boolean readResponse(ConnectionStream conn) throws IOException
			{
				return conn.readBoolean();
			}
		});
	}

	@RPCMethod("REQUEST_SET_SUPER_PASSWORD")
	String requestSetSuperUserPassword(final String newPassword)
	{
		return performWithCatch(new WriteProtocol<String>(25)
		{
			@Override
			void writeRequest(final ConnectionStream conn) throws IOException
			{
				conn.writeUTF(newPassword);
			}

			@Override
			String readResponse(ConnectionStream conn) throws IOException
			{
				return conn.readUTF();
			}
		});
	}

	void setSuperUserPassword(final String inputPassword)
	{
		// Connects to every node first. A node that is down gets its sub-session cleaned, and
		// other node errors go to handleExceptionForSubsession, so the loop never stops early.
		for (final String node : getNodeNames()) {
			try {
				getConnectionForNodeWithRetry(node);
			} catch (IOException ioe) {
				LOGGER.debug("Node {} is down", node, ioe);
				cleanSubSession(node);
			} catch (MinetraException xe) {
				handleExceptionForSubsession(xe, node);
			}
		}
		// The other nodes receive the value returned for this request, not the raw input password.
		final String encrypted = requestSetSuperUserPassword(inputPassword);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession)
			{
				requestSetSuperUserPassword(encrypted);
			}
		});
	}

	@RPCMethod("REQUEST_SET_LICENSE_KEY")
	void requestSetLicenseKey(final String key)
	{
		performWithCatch(new WriteProtocol<Void>(26)
		{
			@Override
			void writeRequest(final ConnectionStream conn) throws IOException
			{
				conn.writeUTF(key);
			}
		});
	}

	void setLicenseKey(final String licenseKey)
	{
		requestSetLicenseKey(licenseKey);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession)
			{
				requestSetLicenseKey(licenseKey);
			}
		});
	}

	@RPCMethod("REQUEST_GET_DATABASE")
	Database2 doGetDatabase(final String name)
	{
		return performWithCatch(new WriteProtocol<Database2>(27)
		{
			@Override
			void writeRequest(final ConnectionStream conn) throws IOException
			{
				conn.writeUTF(name);
			}

			@Override
			Database2 readResponse(ConnectionStream conn) throws IOException
			{
				// The reply is a database page id, which getDatabaseRef resolves to a reference.
				final long dbpage = conn.readLong();
				return getDatabaseRef(dbpage);
			}
		});
	}

	String getFileNameForPageid(final long pageid, final boolean makeFullName)
	{
		return doRequest(pageid, new CheckedCall<String>()
		{
			@Override
			String execute() throws IOException
			{
				return requestGetFileName(pageid, makeFullName);
			}
		}, true);
	}

	@RPCMethod("REQUEST_GET_FILENAME")
	final String requestGetFileName(final long pageid, final boolean makeFullName) throws IOException
	{
		return perform(new WriteProtocol<String>(28)
		{
			@Override
			void writeRequest(final ConnectionStream conn) throws IOException
			{
				conn.writeLong(pageid);
				conn.writeBoolean(makeFullName);
			}

			@Override
			String readResponse(ConnectionStream conn) throws IOException
			{
				// The reply starts with a flag. When it is false no name follows and the result is
				// null.
				return conn.readBoolean() ? conn.readUTF() : null;
			}
		});
	}

	long getMaxFileSize(final long pageid)
	{
		return doRequest(pageid, new CheckedCall<Long>()
		{
			@Override
			Long execute() throws IOException
			{
				return requestMaxFileSize(pageid);
			}
		}, true);
	}

	@RPCMethod("REQUEST_GET_MAXFILESIZE")
	final long requestMaxFileSize(final long pageid) throws IOException
	{
		return perform(new WriteProtocol<Long>(29)
		{
			@Override
			void writeRequest(final ConnectionStream conn) throws IOException
			{
				conn.writeLong(pageid);
			}

			@Override
			Long readResponse(ConnectionStream conn) throws IOException
			{
				final long maxSize = conn.readLong();
				return maxSize;
			}
		});
	}

	void setMaxFileSize(final long pageid, final long maxSize)
	{
		doRequest(pageid, new VoidCall()
		{
			@Override
			void invokeVoid() throws IOException
			{
				doSetMaxFileSize(pageid, maxSize);
			}
		}, false);
	}

}
