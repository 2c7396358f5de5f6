package com.minetra.kernel;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SocketConnection.ConnectionAction;
import com.minetra.kernel.SocketConnection.ConnectionStream;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.util.Pair;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;
import javax.transaction.xa.Xid;

public final class RemoteSession extends Session implements LineProtocol
{
	private SocketConnection connection;
	private SocketConnection primaryConnection;

	private final class SubSession
	{
		private final SocketConnection connection;
		private final String nodeName;
		private String userName;
		private long transactionId;
		private boolean authenticated;

		/**
		 * A new subsession starts with transaction id 0 and is not authenticated.
		 */
		SubSession(final SocketConnection connection, final String nodeName, final String userName)
		{
			this.connection = connection;
			this.nodeName = nodeName;
			this.userName = userName;
			this.transactionId = 0;
			this.authenticated = false;
		}

		SocketConnection getConnection()
		{
			return this.connection;
		}

		String getNodeName()
		{
			return this.nodeName;
		}

		void setUserName(String userName)
		{
			this.userName = userName;
		}

		String getUserName()
		{
			return this.userName;
		}

		long getTransactionId()
		{
			return this.transactionId;
		}

		void setTransactionId(long transactionId)
		{
			this.transactionId = transactionId;
		}

		boolean isAuthenticated()
		{
			return this.authenticated;
		}

		void setAuthenticated(boolean authenticated)
		{
			this.authenticated = authenticated;
		}

		void terminate()
		{
			// A subsession without a connection has nothing to close.
			if (this.connection != null)
				closeConnection(this.connection, this.nodeName);
		}
	}

	private abstract static class SubSessionAction
	{
		abstract void apply(SubSession subSession);

		/**
		 * "primary" is always skipped, whatever the caller passes. Guava's Sets.difference returns
		 * a live view over allNodes, not a copy.
		 */
		Collection<String> selectNodes(Set<String> allNodes, String... skippedNodesIn)
		{
			final Set<String> skipped = Sets.newHashSet(skippedNodesIn); 
			skipped.add("primary");
			final Set<String> nodes = Sets.difference(allNodes, skipped);
			return nodes;
		}
		
		void onFailure(Exception e, String nodeName)
		{
		}
	}
	
	abstract static class Protocol<T>
	{
		private final int requestCode;

		protected Protocol(final int requestCode)
		{
			this.requestCode = requestCode;
		}

		int getRequestCode()
		{
			return this.requestCode;
		}

		abstract boolean isReadOnly2();

		abstract void writeRequest(ConnectionStream connectionStream) throws IOException;
		
		/**
		 * The default reads nothing and yields null, as the Void request 55 relies on.
		 */
		T readResponse(final ConnectionStream connection) throws IOException 
		{
			return null;
		}
	}
  
	private static class ReadProtocol<T> extends Protocol<T> 
	{
		ReadProtocol(final int requestCode)
		{
			super(requestCode);
		}
	
		@Override
		final boolean isReadOnly2()
		{
			return true;
		} 
		
		/**
		 * Read requests carry no payload beyond the request code.
		 */
		@Override
		final void writeRequest(final ConnectionStream connectionStream) throws IOException 
		{
		}
	}
	
	abstract static class WriteProtocol<T> extends Protocol<T> 
	{
		protected WriteProtocol(final int requestCode)
		{
			super(requestCode);
		}
	
		@Override
		final boolean isReadOnly2()
		{
			return false;
		} 
	}
	
	private final class ProtocolExecutor<T> implements ConnectionAction 
	{
		private final Protocol<T> protocol;
		private int pendingCount;
		private T result;

		private ProtocolExecutor(final Protocol<T> protocol)
		{
			this.protocol = protocol;
			// Read-only protocols start at 2 and write protocols at 0; perform2 subtracts one once
			// the request is sent and sets 0 after the response. A read therefore stays pending (2
			// to 1) until its response is read, while a write drops to -1 and is never pending.
			this.pendingCount = protocol.isReadOnly2() ? 2 : 0;
		}

		private boolean isPending()
		{
			return this.pendingCount > 0;
		}

		@Override
		public void perform2(final ConnectionStream connection) throws IOException
		{
			try
			{
				sendRequest(connection, this.protocol.getRequestCode());
				if (this.protocol != null)
				{
					this.protocol.writeRequest(connection);
				}

				status(connection);
			}
			finally
			{
				// Runs even if sending fails, so a failed send never leaves the count unchanged.
				this.pendingCount--;
			}
			try
			{
				this.result = this.protocol.readResponse(connection);
			}
			finally
			{
				// Runs even if the response read throws, so isPending is false once perform2
				// returns.
				this.pendingCount = 0;
			}
		}
	}

	abstract class CheckedCall<T>
	{
		/**
		 * Only IOException is wrapped as error 2006; other exceptions pass through unchanged.
		 */
		T call()
		{
			try
			{
				return execute();
			}
			catch (final IOException error)
			{
				throw new MinetraException(2006, error);
			}
		}

		abstract T execute() throws IOException;
	}
	
	private class NameIterator extends BaseIterator
	{
		private final DatabaseImpl database;
		private final int num;
		private final String[] names;
		private int index;

		public NameIterator(final DatabaseImpl database, final int num, final String[] names)
		{
			this.database = database;
			this.num = num;
			this.names = names;
		}

		@Override
		public boolean hasNext()
		{
			// Bounded by num, not names.length, so num must not exceed the array length.
			return this.index < this.num;
		}

		public RemoteSegment nextSession()
		{
			// Past the last name this throws NoSuchElementException, matching the Iterator
			// contract.
			if (this.index == this.num)
				throw new NoSuchElementException();

			final String name = this.names[this.index++];
			return new NamedSegmentRef(RemoteSession.this, this.database, name, false);
		}

		@Override
		public Object next()
		{
			return nextSession();
		}
	}

	@RPCMethod("REQUEST_ROLLBACK_RECOVERED_XA_TR")
	public Pair<Boolean, Integer> rollbackRecoveredXaTransactionsXids(final Xid xid) { return doCompletionWork(xid, 111); }

	@RPCMethod("REQUEST_FORGET_RECOVERED_XA_TR")
	public Pair<Boolean, Integer> forgetRecoveredXaTransactionsXids(final Xid xid)
	{
		return doCompletionWork(xid, 112);
	}

	@RPCMethod("REQUEST_SET_READONLY")
	private boolean requestSetReadOnlyMode(final boolean readOnly) throws IOException 
	{
		return perform(new WriteProtocol<Boolean>(15) 
		{
			@Override
			void writeRequest(final ConnectionStream connectionStream) throws IOException 
			{
				connectionStream.writeBoolean(readOnly);
			}
			
			Boolean readBoolean(final ConnectionStream connectionStream) throws IOException
			{
				return connectionStream.readBoolean();
			}
			
			@Override
			Boolean readResponse(final ConnectionStream connectionStream) throws IOException 
			{
				return readBoolean(connectionStream);
			}
		});
	}

	boolean doSetReadOnlyModeInternal(final boolean readOnly)
	{
		try
		{
			if (this.connection == null)
				createConnection();
			// One retry on a fresh connection; a second IOException goes to the outer handler.
			try
			{
				return requestSetReadOnlyMode(readOnly);
			}
			catch (final IOException ioe)
			{
				recreateConnection(ioe);
				return requestSetReadOnlyMode(readOnly);
			}
		}
		catch (final IOException e)
		{
			// Marks the connection as failed before converting to MinetraException 2006.
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	@Override
	boolean doSetReadOnlyMode(final boolean readOnly)
	{
		// Each subsession's result is discarded; only the final call's result is returned.
		applyForEverySubSession(new SubSessionAction()
		{
			@Override
			public void apply(SubSession subSession)
			{
				RemoteSession.this.doSetReadOnlyModeInternal(readOnly);
			}
		});
		return doSetReadOnlyModeInternal(readOnly);
	}

	@Override
	public void interruptInternal()
	{
		incrementSessionInterrupted();
		// Primary connection first, then every open subsession through its own node's server, each
		// with that subsession's local address.
		getServer().interruptLockWaitAndStatus(this.primaryConnection.getLocalSocketAddress());
		applyForOpenSubSessionsWithoutSwitchConnection(new SubSessionAction()
		{
			@Override
			public void apply(SubSession subSession)
			{
				final Server2 server = getServer().getServerForNode(subSession.nodeName);
				server.interruptLockWaitAndStatus(subSession.getConnection().getLocalSocketAddress());
			}
		});
	}

	@Override
	void clearInterruptStatus()
	{
		clearClientSideInterruptStatus(false);
		clearServerSideInterruptStatus();
	}

	@Override
	void reinitializeInterruptStatus()
	{
		clearClientSideInterruptStatus(true);
		reinitializeServerSideInterruptStatus();
	}

	@RPCMethod("REQUEST_INTERRUPT_LOCKWAIT_AND_STATUS")
	private void requestInterruptLockWaitAndStatus(final SocketAddress address) throws IOException
	{
		perform(new WriteProtocol<Void>(55)
		{
			@Override
			void writeRequest(final ConnectionStream connectionStream) throws IOException
			{
				connectionStream.writeObject(address);
			}
		});
	}

	void interruptLockWaitAndStatus(final SocketAddress address)
	{
		try
		{
			if (this.connection == null)	
				createConnection();
			// Only the primary connection sends the caller's address; any other node gets this
			// connection's own local address instead.
			final SocketAddress useAddress = this.connection.getNodeName().equals("primary") ? address : this.connection.getLocalSocketAddress();
			try
			{
				requestInterruptLockWaitAndStatus(useAddress);
			}
			catch (final IOException ioe)
			{
				recreateConnection(ioe);				
				requestInterruptLockWaitAndStatus(useAddress);
			}
		}
		catch (final IOException e)
		{
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}

	@Override
	@RPCMethod("REQUEST_GET_UPDATE_TIMESTAMP")
	public MinetraSessionIf.TimeStamp getUpdateTimeStamp() 
	{
		return performWithCatch(new ReadProtocol<MinetraSessionIf.TimeStamp>(59) 
		{
			MinetraSessionIf.TimeStamp readTimeStamp(final ConnectionStream connectionStream) throws IOException 
			{
				// The timestamp arrives as one long, wrapped without change.
				final long lsn = connectionStream.readLong();
				return new TimeStampImpl(lsn);
			}
			
			@Override
			MinetraSessionIf.TimeStamp readResponse(final ConnectionStream connectionStream) throws IOException 
			{
				return readTimeStamp(connectionStream);
			}
		});
	}
		
	@Override
	public MinetraSessionIf.TimeStamp getUpdateTimeStamp(final String nodeName) 
	{
		try
		{
			switchConnectionIfNecessary(nodeName, true);
			return getUpdateTimeStamp();
		}
		finally
		{
			restoreConnectionIfNecessary();
		}
	}
	
	@RPCMethod("REQUEST_WAIT_FOR_TIMESTAMP")
	private boolean requestWaitForTimeStamp(final long lsn, final long timeout) throws IOException 
	{
		return perform(new WriteProtocol<Boolean>(60) 
		{
			@Override
			void writeRequest(final ConnectionStream connectionStream) throws IOException 
			{
				connectionStream.writeLong(lsn);
				connectionStream.writeLong(timeout);
			}
			
			Boolean readBoolean(final ConnectionStream connectionStream) throws IOException
			{
				return connectionStream.readBoolean();
			}
			
			@Override
			Boolean readResponse(final ConnectionStream connectionStream) throws IOException 
			{
				final boolean result = readBoolean(connectionStream);
				return result;
			}
		});
	}
}
