package com.minetra.j2ee.connector.interfaces;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;

/**
 * Interface that a connection implements.
 */
public interface MinetraCCIConnectionIf extends Connection 
{
	/**
	 * Returns the federation that the connection connects to.
	 */
	public MinetraFederationIf getFederation()
	throws ResourceException;

	/**
	 * Returns the database that the connection connects to.
	 */
	public MinetraDatabaseIf getDatabase()
	throws ResourceException;
	/**
	 * Returns the user that is used in the connection.
	 */
	public MinetraUserIf getUser()
	throws ResourceException;

	/**
	 * Returns the session that the connection connects to.
	 */
	public MinetraSessionIf getSession();
}
