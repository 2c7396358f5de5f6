/*
 * Physical connection that the container pools. It wraps one DatabaseSession, which also serves as
 * the XAResource and backs every local transaction. getConnection hands out MinetraCCIConnection
 * handles only for a matching or null request info and tracks them in connectionHandles, while
 * associateConnection moves a handle here from another managed connection. Handles and
 * transactions call back into fireConnectionEvent, which builds one ConnectionEvent per registered
 * listener. Most methods synchronize on this object, but event dispatch locks the listener list
 * instead.
 */
package com.minetra.j2ee.connector;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.xDB_10_5_11.DatabaseSession;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

public class MinetraManagedConnection implements ManagedConnection {

	private PrintWriter printWriter;
	private final DatabaseSession transactionalResource;
	/**
	 * Created lazily by getLocalTransaction and then reused for every container request.
	 */
	private LocalTransaction localTransaction;
	private final MinetraManagedConnectionFactory connectionFactory;
	private final MinetraConnectionRequestInfo connectionRequestInfo;
	private final List<ConnectionEventListener> connectionEventListeners;
	private final List<MinetraCCIConnection> connectionHandles;
	private final int id;
	/**
	 * Shared by all instances and touched only by nextId under the class lock, so concurrent
	 * constructors get distinct ids, starting at 1.
	 */
	private static int idCounter;

	public MinetraManagedConnection(MinetraManagedConnectionFactory connectionFactory, 
            MinetraConnectionRequestInfo connectionRequestInfo,
            DatabaseSession transactionalResource, PrintWriter logWriter) {
		this.connectionFactory = connectionFactory;
		this.printWriter = logWriter;
		this.transactionalResource = transactionalResource;
		this.connectionRequestInfo = connectionRequestInfo;
		connectionEventListeners = new ArrayList<ConnectionEventListener>();
		connectionHandles = new ArrayList<MinetraCCIConnection>();
		id = nextId();
	}

	private static synchronized int nextId() {
		idCounter++;
		return idCounter;
	}

	/**
	 * @see javax.resource.spi.ManagedConnection#getConnection(javax.security.auth.Subject, javax.resource.spi.ConnectionRequestInfo)
	 */
	public synchronized Object getConnection(Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException {
        
        // Equality covers user, password, database name and read-only mode. A request for another
        // database or mode is therefore refused with SecurityException even for the same user,
        // while a null request skips the check.
        if (cxRequestInfo != null && !this.connectionRequestInfo.equals(cxRequestInfo)) {
			throw new javax.resource.spi.SecurityException("Re-auhentication not supported");
		}
		// Every call creates a new handle; handles are never reused between calls.
		MinetraCCIConnection result = new MinetraCCIConnection(this);
		connectionHandles.add(result);
        
        log("returning new application level connection handle", 3);
		return result;
	}

	/**
	 * @see javax.resource.spi.ManagedConnection#destroy()
	 */
	public synchronized void destroy() throws ResourceException {
        log("Destroying ManagedConnection", 3);

		try {
			// On failure, listeners first receive CONNECTION_ERROR_OCCURRED, and then the
			// MinetraException is rethrown as a linked ResourceException.
			transactionalResource.destroy();
		} catch (MinetraException xe) {
			notifyConnectionError();
			ResourceException resEx = new ResourceException(xe.getMessage());
			resEx.setLinkedException(xe);
			throw resEx;
		}
	}

	/**
	 * @see javax.resource.spi.ManagedConnection#cleanup()
	 */
	public synchronized void cleanup() throws ResourceException {
        // Only logs; the handle list and the cached local transaction stay as they are.
        log("cleaning up ManagedConnection", 3);
	}

	synchronized void removeConnectionHandle(MinetraCCIConnection minetraConnection) {
		if (connectionHandles.contains(minetraConnection)) {
			connectionHandles.remove(minetraConnection);
		}
	}

	MinetraConnectionRequestInfo getConnectionRequestInfo() {
		return connectionRequestInfo;
	}

	/**
	 * @see javax.resource.spi.ManagedConnection#associateConnection(java.lang.Object)
	 */
	public synchronized void associateConnection(Object connection) throws ResourceException {
		// Throws ClassCastException for anything other than an MinetraCCIConnection. If the handle
		// is already bound here, rebind removes it and the add below puts it back.
		MinetraCCIConnection minetraConnection = (MinetraCCIConnection) connection;
		minetraConnection.rebind(this);
		if (!connectionHandles.contains(connection)) {
			connectionHandles.add(minetraConnection);
		}
	}

	/**
	 * @see javax.resource.spi.ManagedConnection#addConnectionEventListener(javax.resource.spi.ConnectionEventListener)
	 */
	public synchronized void addConnectionEventListener(ConnectionEventListener eventListener) {
		if (!connectionEventListeners.contains(eventListener)) {
            log("adding connectionEventListener " + eventListener, 3);
			connectionEventListeners.add(eventListener);
		}
	}

	/**
	 * @see javax.resource.spi.ManagedConnection#removeConnectionEventListener(javax.resource.spi.ConnectionEventListener)
	 */
	public synchronized void removeConnectionEventListener(ConnectionEventListener eventListener) {
        log("removing connectionEventListener " + eventListener, 3);
		connectionEventListeners.remove(eventListener);
	}

	/**
	 * @see javax.resource.spi.ManagedConnection#getXAResource()
	 */
	public synchronized XAResource getXAResource() throws ResourceException {
		log("returning XAResource", 3);
        // The DatabaseSession itself is returned as the XAResource, so XA and local transactions
        // act on the same session.
        return transactionalResource;
	}

	LocalTransaction newLocalTransaction(MinetraCCIConnection cciConnection) {
		return new MinetraLocalTransaction(this, transactionalResource, cciConnection);
	}

	public synchronized LocalTransaction getLocalTransaction() throws ResourceException {
        if (localTransaction == null) {
            // The null handle marks this transaction as container-managed, so it skips the open
            // check and sends no transaction events.
            localTransaction = newLocalTransaction(null);
        }
        log("returning containerManaged local transaction", 3);
        return localTransaction;
	}

	public ManagedConnectionMetaData getMetaData() throws ResourceException {
		log("returning metadata", 3);
		try {
			// The metadata reports the user name from this connection's request info and is built
			// anew on each call. A MinetraException is handled as in destroy: an error event, then
			// a linked ResourceException.
			return new MinetraManagedConnectionMetaData(connectionRequestInfo.getUserName());
		} catch (MinetraException xe) {
			notifyConnectionError();
			ResourceException resEx = new ResourceException(xe.getMessage());
			resEx.setLinkedException(xe);
			throw resEx;
		}
	}

	public synchronized void setLogWriter(PrintWriter printWriter) throws ResourceException {
		this.printWriter = printWriter;
	}

	public synchronized PrintWriter getLogWriter() throws ResourceException {
		return printWriter;
	}

	/**
	 *
	 * @return {@link MinetraSessionIf}
	 */
	MinetraSessionIf getSession() {
		return transactionalResource.getSession();
	}

	/**
	 * @return the transactional resource of this connection
	 */
	DatabaseSession getTransactionalResource() {
		return transactionalResource;
	}

	void notifyConnectionError() {
		fireConnectionEvent(ConnectionEvent.CONNECTION_ERROR_OCCURRED, null);
	}

	synchronized void log(String message, int logForLevel) {
		// Transaction steps log at level 2 and lifecycle messages at level 3. For example, with
		// the factory at level 2 only the begin, commit and rollback lines are printed.
		if (connectionFactory.getLogLevel() >= logForLevel && printWriter != null) {
			printWriter.println("X-Hive RA MC (" + getId() + ") : " + message);
		}
	}

	public int getId() {
		return id;
	}

	void fireConnectionEvent(int event, Object minetraConnection) {
		// Locks the listener list itself rather than this object.
		synchronized (connectionEventListeners) {
			ConnectionEvent ce;
			for (ConnectionEventListener eventListener : connectionEventListeners) {
				// A fresh event is built per listener. For example, closing a handle with two
				// listeners creates two events, each passed to connectionClosed with the handle
				// set.
				ce = new ConnectionEvent(this, event);
				ce.setConnectionHandle(minetraConnection);
				switch (event) {
					case ConnectionEvent.CONNECTION_CLOSED:
						// A CONNECTION_CLOSED event must carry its handle. The check runs per
						// listener, so with no listeners a null handle passes unnoticed. Event
						// types not listed in this switch reach no listener method.
						if (minetraConnection == null) {
							throw new RuntimeException("Internal error, expected connection handle");
						}
						eventListener.connectionClosed(ce);
						break;
					case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
						eventListener.connectionErrorOccurred(ce);
						break;
					case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
						eventListener.localTransactionCommitted(ce);
						break;
					case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
						eventListener.localTransactionRolledback(ce);
						break;
					case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
						eventListener.localTransactionStarted(ce);
						break;
				}
			}
		}
	}
}
