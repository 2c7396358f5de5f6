/*
 * Applications use this factory to get connections. Each getConnection asks the container's
 * ConnectionManager to allocate a handle from the MinetraManagedConnectionFactory, optionally
 * passing a MinetraConnectionRequestInfo built by createConnectionSpec. The ConnectionManager is
 * fixed at construction, and the Reference is only stored and returned through setReference and
 * getReference. Asking for a record factory throws NotSupportedException.
 */
package com.minetra.j2ee.connector;

import com.minetra.j2ee.connector.interfaces.MinetraCCIConnectionFactoryIf;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;

public class MinetraCCIConnectionFactory implements MinetraCCIConnectionFactoryIf {

	private static final long serialVersionUID = 627824490252513L;

	private Reference reference;
	private MinetraManagedConnectionFactory managedConnectionFactory;
	private ConnectionManager connectionManager;

	/**
	 * Creates a new MinetraCCIConnectionFactory.
	 */
	public MinetraCCIConnectionFactory(MinetraManagedConnectionFactory managedConnectionFactory, ConnectionManager connectionManager) {
		this.managedConnectionFactory = managedConnectionFactory;
		this.connectionManager = connectionManager;
	}

	public Connection getConnection() throws ResourceException {
		// No request info is passed. When null reaches MinetraManagedConnection.getConnection, its
		// credential check is skipped.
		return (Connection) connectionManager.allocateConnection(managedConnectionFactory, null);
	}

	public Connection getConnection(ConnectionSpec connectionSpec) throws ResourceException {
		// The spec is cast to ConnectionRequestInfo, so a spec that does not implement it fails
		// with ClassCastException; specs from createConnectionSpec always pass the cast.
		return (Connection) connectionManager.allocateConnection(managedConnectionFactory, (ConnectionRequestInfo) connectionSpec);
	}

	public ResourceAdapterMetaData getMetaData() throws ResourceException {
		// A new metadata object is built on every call.
		return new MinetraResourceAdapterMetaData();
	}

	public RecordFactory getRecordFactory() throws ResourceException {
		throw new NotSupportedException(MinetraRAExceptionUtil.lookupMessage(MinetraRAExceptionUtil.NON_SUPP_GETRECORDFACTORY));
	}

	public void setReference(Reference r) {
		reference = r;
	}

	public Reference getReference() {
		return reference;
	}

	@Override
	public ConnectionSpec createConnectionSpec(String userName, String password, String dbName) {
		// With this overload the read-only mode stays READONLY_UNSPECIFIED.
		return new MinetraConnectionRequestInfo(userName, password, dbName);
	}

	@Override
	public ConnectionSpec createConnectionSpec(String userName, String password, String dbName, boolean readOnly) {
		// true maps to READONLY_TRUE and false to READONLY_FALSE.
		return new MinetraConnectionRequestInfo(userName, password, dbName, readOnly);
	}
}
