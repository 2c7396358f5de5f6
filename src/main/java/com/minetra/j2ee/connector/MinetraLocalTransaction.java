/*
 * Local transaction over the managed connection's DatabaseSession, implementing both the CCI and
 * the SPI LocalTransaction interfaces. When it is built for an application handle, each step first
 * checks that the handle is open and then notifies the managed connection's listeners. When it is
 * built with a null handle for the container, both the check and the notifications are skipped. A
 * commit failure reports a connection error in both cases.
 */
package com.minetra.j2ee.connector;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.xDB_10_5_11.DatabaseSession;

import javax.resource.ResourceException;
import javax.resource.cci.LocalTransaction;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.LocalTransactionException;

public class MinetraLocalTransaction implements LocalTransaction, javax.resource.spi.LocalTransaction {
	private final MinetraCCIConnection cciConnection;
	private final MinetraManagedConnection managedConnection;
	private final DatabaseSession transactionalResource;

	public MinetraLocalTransaction(MinetraManagedConnection managedConnection, DatabaseSession transactionalResource, MinetraCCIConnection cciConnection) {
		this.managedConnection = managedConnection;
		this.cciConnection = cciConnection;
		this.transactionalResource = transactionalResource;
	}
	
    /**
     * A null handle comes only from MinetraManagedConnection.getLocalTransaction, the container's
     * entry point.
     */
    public boolean isContainerManaged() {
        return cciConnection == null;
    }

	/**
	 * @return session for this
	 */
	public MinetraSessionIf getSession() {
		return managedConnection.getSession();
	}

	private void fireConnectionEvent(int event) {
		// The container's own transaction produces no started, committed or rolled-back events.
		if (!isContainerManaged()) {
			managedConnection.fireConnectionEvent(event, null);
		}
	}

	private void checkOpen() throws ResourceException {
		if (cciConnection != null) {
			cciConnection.checkOpen();
		}
	}

	public void begin() throws ResourceException {
        checkOpen();

		transactionalResource.beginTransaction();

		managedConnection.log("begin LocalTransaction", 2);
		fireConnectionEvent(ConnectionEvent.LOCAL_TRANSACTION_STARTED);
	}

	public void commit() throws ResourceException {
	    checkOpen();
		try {
			transactionalResource.commitTransaction();

			managedConnection.log("commit LocalTransaction", 2);
			fireConnectionEvent(ConnectionEvent.LOCAL_TRANSACTION_COMMITTED);
		} catch (Exception xe) {
			// This error event is sent even for the container-managed transaction, unlike the
			// events above. The original exception is kept as the linked exception.
			managedConnection.fireConnectionEvent(ConnectionEvent.CONNECTION_ERROR_OCCURRED, null);
			LocalTransactionException lte = new LocalTransactionException(xe.getMessage());
			lte.setLinkedException(xe);
			throw lte;
		}
	}

	public void rollback() throws ResourceException {
	    checkOpen();
		// Unlike commit, nothing here catches a failure, so no error event is fired.
		transactionalResource.rollbackTransaction();

		managedConnection.log("rollback LocalTransaction", 2);
		fireConnectionEvent(ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK);
	}
}
