package com.minetra.j2ee.connector;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * The ManagedConnectionMetaData provides information about an established connection to the EIS.
 */
public class MinetraManagedConnectionMetaData implements ConnectionMetaData, ManagedConnectionMetaData {

	/**
	 * The user name.
	 */
	private String userName;

	/**
	 * Creates an MinetraManagedConnectionMetaData.
	 * @param userName
	 */
	public MinetraManagedConnectionMetaData(String userName) {
		this.userName = userName;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.resource.cci.ConnectionMetaData#getEISProductName()
	 */
	public String getEISProductName() throws ResourceException {
		// Fixed value; it is not read from the database.
		return "MineTra/DB";
	}

	/*
	 * (non-Javadoc)
	 * @see javax.resource.cci.ConnectionMetaData#getEISProductVersion()
	 */
	public String getEISProductVersion() throws ResourceException {
		// Fixed value; it is not read from the database.
		return "1.2";
	}

	/*
	 * (non-Javadoc)
	 * @see javax.resource.cci.ConnectionMetaData#getUserName()
	 */
	public String getUserName() throws ResourceException {
		return userName;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.resource.spi.ManagedConnectionMetaData#getMaxConnections()
	 */
	public int getMaxConnections() throws ResourceException {
		// This limit of 8 is only reported. Nothing in this class enforces it.
		return 8;
	}

}
