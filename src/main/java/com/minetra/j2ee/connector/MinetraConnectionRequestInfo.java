/*
 * Value object holding a user name, password, database name and read-only mode. It serves as the
 * application's ConnectionSpec and as the container's ConnectionRequestInfo. Its equals decides
 * whether MinetraManagedConnection.getConnection accepts a request.
 */
package com.minetra.j2ee.connector;

import java.util.Objects;

import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionRequestInfo;

public class MinetraConnectionRequestInfo implements ConnectionSpec, ConnectionRequestInfo {
    /**
     * These are the three read-only modes. The short constructor and setReadOnly store any short
     * without checking it against them.
     */
    public final static short READONLY_UNSPECIFIED = 0;
    public final static short READONLY_FALSE = 1;
    public final static short READONLY_TRUE = 2;

	private String userName;
	private String password;
	private String databaseName;
	private short readOnlyMode = READONLY_UNSPECIFIED;

	public MinetraConnectionRequestInfo(String user, String password, String databaseName) {
		setUserName(user);
		setPassword(password);
		setDatabaseName(databaseName);
	}

	public MinetraConnectionRequestInfo(String user, String password, String databaseName, boolean readOnly) {
		this(user, password, databaseName);
		setReadOnly(readOnly? READONLY_TRUE : READONLY_FALSE);
	}
	
	public MinetraConnectionRequestInfo(String user, String password, String databaseName, short mode) {
		this(user, password, databaseName);
		setReadOnly(mode);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public short isReadOnly() {
		return readOnlyMode;
	}

	public void setReadOnly(short readOnlyMode) {
		this.readOnlyMode = readOnlyMode;
	}

	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o instanceof MinetraConnectionRequestInfo) {
			MinetraConnectionRequestInfo info = (MinetraConnectionRequestInfo) o;
			// A null field equals only null, and the read-only mode must match exactly.
			isEqual = Objects.equals(userName, info.getUserName())
					&& Objects.equals(password, info.getPassword())
					&& Objects.equals(databaseName, info.getDatabaseName())
					&& readOnlyMode == info.isReadOnly();
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		int result = 1;
		// readOnlyMode is left out of the hash although equals checks it. So two infos that differ
		// only in mode, say READONLY_TRUE against READONLY_FALSE, get the same hash but are not
		// equal. A null field hashes like the string "null".
		result = 37 * result + String.valueOf(userName).hashCode();
		result = 37 * result + String.valueOf(password).hashCode();
		result = 37 * result + String.valueOf(databaseName).hashCode();
		return result;
	}
}
