package com.minetra.j2ee.connector.interfaces;

import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;

/**
 * Interface that a Connection Factory implements.
 */
public interface MinetraCCIConnectionFactoryIf extends ConnectionFactory
{
	/**
	 * Creates a Connection Specification holding information about how to connect with xDB.
	 * @param federationBootFileName The boot file used to access xDB.
	 * @param databaseName The database to connect to
	 * @param userName The name of the user that connects.
	 * @return A new ConnectionSpec.
	 */
	public ConnectionSpec createConnectionSpec(String federationBootFileName, String databaseName, String userName);

	/**
	 * Creates a Connection Specification holding information about how to connect with xDB.
	 * @param federationBootFileName The boot file used to access xDB.
	 * @param databaseName The database to connect to
	 * @param userName The name of the user that connects.
	 * @param autoActivateUser Whether to automatically activate the user
	 * @return A new ConnectionSpec.
	 */
	public ConnectionSpec createConnectionSpec(String federationBootFileName, String databaseName, String userName, boolean autoActivateUser);

}
