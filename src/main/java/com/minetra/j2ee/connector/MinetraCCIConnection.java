/*
 * Application-level connection handle that a MinetraManagedConnection hands out, where each call
 * delegates to the managed connection it is currently bound to or else fails. Once close has run,
 * the closed flag makes checkOpen throw, so local transaction, metadata, federation, database and
 * user lookups fail after that, while getSession and getId keep delegating. Closing reports
 * CONNECTION_CLOSED with this handle to the managed connection's listeners. associateConnection
 * can move the handle to another managed connection through rebind.
 */
package com.minetra.j2ee.connector;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.j2ee.connector.interfaces.MinetraCCIConnectionIf;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;
import javax.resource.spi.ConnectionEvent;

public class MinetraCCIConnection implements MinetraCCIConnectionIf {

	/**
	 * Not final, because rebind replaces it when the handle is moved to another managed
	 * connection.
	 */
	private MinetraManagedConnection managedConnection;
	private boolean closed;

	public MinetraCCIConnection(MinetraManagedConnection managedConnection) {
		this.managedConnection = managedConnection;
		managedConnection.log("Creating CCIConnection", 3);
	}

	void rebind(MinetraManagedConnection managedConnection) {
		// Takes the handle off the old managed connection's list first; the new managed connection
		// adds it in associateConnection.
		this.managedConnection.removeConnectionHandle(this);
		this.managedConnection = managedConnection;
	}

	void checkOpen() throws ResourceException {
		if (closed) {
			// Throws the SPI IllegalStateException carrying the bundle's CONNECTION_CLOSED
			// message.
			throw new javax.resource.spi.IllegalStateException(MinetraRAExceptionUtil.lookupMessage(MinetraRAExceptionUtil.CONNECTION_CLOSED));
		}
	}

	public MinetraManagedConnection getManagedConnection() {
		return managedConnection;
	}

	@Override
	public MinetraSessionIf getSession() {
		return managedConnection.getSession();
	}

	private MinetraSessionIf getJoinedSession() {
		MinetraSessionIf result = getSession();
		// join is called on every lookup that goes through this helper, before the session's
		// federation, database or user is read.
		result.join();
		return result;
	}

	public void close() throws ResourceException {
		// A second close does nothing, so this handle reports CONNECTION_CLOSED only once. The
		// flag is set before the event fires, so listeners already see the handle as closed.
		if (!closed) {
			closed = true;
			managedConnection.log("closing CCIConnection", 3);
			managedConnection.fireConnectionEvent(ConnectionEvent.CONNECTION_CLOSED, this);
		}
	}

	public Interaction createInteraction() throws ResourceException {
		throw new javax.resource.NotSupportedException(MinetraRAExceptionUtil.lookupMessage(MinetraRAExceptionUtil.NON_SUPP_CREATEINTERACTION));
	}

	public LocalTransaction getLocalTransaction() throws ResourceException {
		checkOpen();
		managedConnection.log("returning local transaction", 3);
		// The cast works because MinetraLocalTransaction implements both the CCI and the SPI
		// LocalTransaction interfaces.
		return (LocalTransaction) managedConnection.newLocalTransaction(this);
	}

	public ConnectionMetaData getMetaData() throws ResourceException {
		checkOpen();
		// The cast works because MinetraManagedConnectionMetaData implements both the CCI and the
		// SPI metadata interfaces.
		return (ConnectionMetaData) managedConnection.getMetaData();
	}

	public ResultSetInfo getResultSetInfo() throws ResourceException {
		throw new javax.resource.NotSupportedException(MinetraRAExceptionUtil.lookupMessage(MinetraRAExceptionUtil.NON_SUPP_GETRESULTSETINFO));
	}

	public int getId() {
		return managedConnection.getId();
	}

	@Override
	public MinetraFederationIf getFederation() throws ResourceException {
		checkOpen();
		return getJoinedSession().getFederation();
	}

	@Override
	public MinetraDatabaseIf getDatabase() throws ResourceException {
		checkOpen();
		return getJoinedSession().getDatabase();
	}

	@Override
	public MinetraUserIf getUser() throws ResourceException {
		checkOpen();
		return getJoinedSession().getUser();
	}
}
