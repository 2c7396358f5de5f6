/*
 * Builds pooled connections to the database engine for a resource adapter. Setters fill
 * configuration fields; createManagedConnection resolves credentials through
 * extractConnectionRequestInfo, gets a lazily created and initialized driver from getDriver, opens
 * a session, applies the read-only, wait and prepared-state options to it, and wraps it in a
 * MinetraManagedConnection. matchManagedConnections lets the container reuse a pooled connection
 * whose resolved request info is equal. Runtime failures from the driver are turned into
 * ResourceExceptions with the cause linked. equals compares configuration, which is also how
 * Subject credentials are tied to this factory.
 */
package com.minetra.j2ee.connector;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.FederationDriver;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.xDB_10_5_11.DatabaseSession;
import com.minetra.error.MinetraException;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

public class MinetraManagedConnectionFactory implements ManagedConnectionFactory {
	private static final long serialVersionUID = 81466035276094L;
	private String userName = "";
	private String password = "";
	private String databaseName = "";
	private String bootstrapLocation = "";
	/**
	 * -1 comes from "WAIT" and 0 from "NO_WAIT"; any other number accepted by setWaitOption is
	 * stored as is and passed to each new session.
	 */
	private int    waitOption = -1; // WAIT
	private long   preparedStateTimeout = 60000;
	private int    cachePages = 1024;
	private boolean readOnlyMode = false; // normal (read-write) mode by default
	/**
	 * The writer and the driver are transient, so a deserialized factory has no log output until
	 * setLogWriter is called, and getDriver fetches a new driver on first use.
	 */
	private transient PrintWriter printWriter; 
	private int logLevel = 0;
	private transient MinetraDriverIf driver; 

	
	/**
	 * The driver is fetched once and cached, so changing the bootstrap location after the first
	 * connection has no effect. cachePages is only applied when the driver reports it is not yet
	 * initialized.
	 */
	private MinetraDriverIf getDriver() {
		if (this.driver==null) {
			this.driver=MinetraDriverFactory.getDriver(getBootstrapLocation());
		}
		if (!this.driver.isInitialized()) {
			this.driver.init(this.cachePages);
		}
		return this.driver;
	}
	
	
	/**
	 * With the default logLevel of 0 only messages of level 0 or lower are printed, and nothing is
	 * printed while no writer is set.
	 */
	void logMessage( String message, int level ) {
		if ( this.logLevel >= level && this.printWriter != null ) {
			this.printWriter.println( message );
		}
		
	}


	public Object createConnectionFactory( ConnectionManager connectionManager )
			throws ResourceException
	{
		return new MinetraCCIConnectionFactory( this, connectionManager );
	}

	
	/**
	 * Only container-managed use is offered; this form always throws.
	 */
	public Object createConnectionFactory() throws ResourceException
	{
		throw new NotSupportedException(MinetraRAExceptionUtil.lookupMessage(16));
	}


	@SuppressWarnings("deprecation")
	public ManagedConnection createManagedConnection( Subject subject, ConnectionRequestInfo connectionRequestInfo )
			throws ResourceException
	{
		final MinetraConnectionRequestInfo requestInfo = extractConnectionRequestInfo( subject, connectionRequestInfo );

		ResourceException resourceException;
		try
		{
			// The driver is cast to FederationDriver; if it is another type the ClassCastException
			// is caught below and reported as an EISSystemException.
			final DatabaseSession xaResource = ( ( FederationDriver ) getDriver() ).connect(
					requestInfo.getUserName(),
					requestInfo.getPassword(),
					requestInfo.getDatabaseName());

			// 0 = use the factory default, 2 = read-only
			final boolean readOnlyMode = requestInfo.isReadOnly() == MinetraConnectionRequestInfo.READONLY_UNSPECIFIED ? isReadOnlyMode() :  requestInfo.isReadOnly() == MinetraConnectionRequestInfo.READONLY_TRUE;
			// Example: request value READONLY_UNSPECIFIED with factory readOnlyMode true gives a
			// read-only session; READONLY_TRUE gives read-only regardless of the factory; any
			// other value gives read-write.
			xaResource.setReadOnlyMode( readOnlyMode );
			xaResource.setWaitOption( this.waitOption );
			xaResource.setPreparedStateTimeout( this.preparedStateTimeout );

			return new MinetraManagedConnection( this, requestInfo, xaResource, getLogWriter() );
		}
		catch (RuntimeException e)
		{
			final int errorCode;
			// Only these four MinetraException codes become a SecurityException; every other
			// runtime failure becomes an EISSystemException. Checked exceptions are not caught
			// here.
			if ( e instanceof MinetraException && ( ( errorCode = ( ( MinetraException ) e ).getErrorCode() ) == 304 || errorCode == 451 || errorCode == 313 || errorCode == 301 ) )
			{
				resourceException = new javax.resource.spi.SecurityException( e.getMessage() );
			}
			else
			{
				resourceException = new EISSystemException( e.getMessage() );
			}
			resourceException.setLinkedException( e );
			// The stack trace is written only when logLevel is above 0 and a writer is set; the
			// exception is thrown either way.
			if ( this.logLevel > 0 && this.printWriter != null ) {
				e.printStackTrace( this.printWriter );
			}
			throw resourceException;
		}
	}

	
	/**
	 * Scans linearly and returns the first connection whose request info equals the resolved one;
	 * null tells the container to create a new connection. Every element is cast, so a set holding
	 * another connection type throws ClassCastException.
	 */
	public ManagedConnection matchManagedConnections( Set connections, Subject subject, ConnectionRequestInfo connectionRequestInfo ) throws ResourceException {
		MinetraConnectionRequestInfo cri = extractConnectionRequestInfo( subject, connectionRequestInfo );

		for ( Iterator iterator = connections.iterator(); iterator.hasNext(); )
		{
			MinetraManagedConnection managedConnection = ( MinetraManagedConnection ) iterator.next();
			if ( managedConnection.getConnectionRequestInfo().equals( cri ) )
			{
				return managedConnection;
			}
		}
		return null;
	}

	
	/**
	 * Sources are checked in priority order: request info, then Subject, then factory settings. A
	 * non-null request info that is not an MinetraConnectionRequestInfo yields null user, password
	 * and database, and the Subject is ignored.
	 */
	private MinetraConnectionRequestInfo extractConnectionRequestInfo( Subject subject, ConnectionRequestInfo connectionRequestInfo ) {
		String userName = null;
		String password = null;
		String databaseName = null;
		// The Subject and factory-settings paths leave readOnly at 0, so those sessions take the
		// factory's read-only default.
		short readOnly = 0;
		if ( connectionRequestInfo != null )
		{
			if ( connectionRequestInfo instanceof MinetraConnectionRequestInfo )
			{
				MinetraConnectionRequestInfo requestInfo = ( MinetraConnectionRequestInfo ) connectionRequestInfo;
				if ( requestInfo.getUserName() != null )
				{
					userName = requestInfo.getUserName();
				}
				if ( requestInfo.getPassword() != null )
				{
					password = requestInfo.getPassword();
				}
				if ( requestInfo.getDatabaseName() != null )
				{
					databaseName = requestInfo.getDatabaseName();
				}
				readOnly = requestInfo.isReadOnly();
			}
		}
		else if ( subject != null )
		{
			// Only PasswordCredentials whose factory equals this one by configuration are used,
			// and a later match overwrites an earlier one. This path never sets databaseName, so
			// it stays null.
			Set privateCredentials = subject.getPrivateCredentials();
			if ( privateCredentials != null )
			{
				for ( Iterator iterator = privateCredentials.iterator(); iterator.hasNext(); )
				{
					Object privateCredential = iterator.next();
					if ( privateCredential instanceof PasswordCredential )
					{
						PasswordCredential passwordCredential = ( PasswordCredential ) privateCredential;
						if ( equals( passwordCredential.getManagedConnectionFactory() ) )
						{
							if ( passwordCredential.getUserName() != null ) {
								userName = passwordCredential.getUserName();
							}
							if ( passwordCredential.getPassword() != null ) {
								// The credential holds the password as a char array, copied here
								// into a String.
								password = new String( passwordCredential.getPassword() );
							}   
						}
					}
				}
			}
		}
		else
		{
			// Factory settings are used only when both the request info and the Subject are null.
			userName = getUserName();
			password = getPassword();
			databaseName = getDatabaseName();
		}

		return new MinetraConnectionRequestInfo( userName, password, databaseName, readOnly );
	}

	
	public void setLogWriter( PrintWriter writer ) throws ResourceException
	{
		this.printWriter = writer; 
	}

	
	public PrintWriter getLogWriter() throws ResourceException
	{
		return this.printWriter;
	}
	
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.userName == null) ? 0 : this.userName.hashCode());
		result = prime * result + ((this.password == null) ? 0 : this.password.hashCode());
		result = prime * result + ((this.databaseName == null) ? 0 : this.databaseName.hashCode());
		result = prime * result + ((this.bootstrapLocation == null) ? 0 : this.bootstrapLocation.hashCode());
		result = prime * result + this.waitOption;
		result = prime * result + this.cachePages;
		// Folds the 64-bit timeout into an int by XOR of its high and low halves.
		result = prime * result + (int) (this.preparedStateTimeout ^ (this.preparedStateTimeout >>> 32));
		
		// readOnlyMode, logLevel and printWriter are not included

		return result;
	}

	
	
	@Override
	public boolean equals(Object other) {
		try {
			if (other instanceof MinetraManagedConnectionFactory) {
				MinetraManagedConnectionFactory  mf1 = (MinetraManagedConnectionFactory) other;
				// String.valueOf and string concatenation turn a null field on this side into the
				// text "null" instead of throwing; the other side is read through its getters.
				boolean reply = String.valueOf(this.userName).equals(mf1.getUserName()) && 
								String.valueOf(this.password).equals(mf1.getPassword()) && 
								String.valueOf(this.databaseName).equals(mf1.getDatabaseName()) &&
								(""+this.bootstrapLocation).equals(mf1.getBootstrapLocation()) && 
								this.waitOption==mf1.getWaitOption() &&
								this.preparedStateTimeout==mf1.getPreparedStateTimeout() &&
								this.cachePages==mf1.getCachePages() && 
								this.readOnlyMode==mf1.isReadOnlyMode();

				// logLevel and printWriter are not compared

				return reply;
			} 
			return false;			
		} catch (ClassCastException ce) {
			return false;
		}
	}


	public void setUserName(String userName) {
		this.userName = userName;
	}


	public void setPassword(String password) {
		this.password = password;
	}


	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}


	public void setBootstrapLocation(String bootstrapLocation) {
		this.bootstrapLocation = bootstrapLocation;
	}

	
	public void setLogLevel( String logLevel ) { 
		// Text that is not a number, including null, sets the level to 0.
		this.logLevel = parseInt( logLevel, 0 ); 
	}
	
		
	public void setWaitOption(String waitOption) {
		// The value must not be null because it is trimmed first. Example: "5000" stores 5000,
		// while "abc" or "-1" leaves the previous option unchanged, since -1 is also the parse
		// fallback.
		String value = waitOption.trim();
		if ("WAIT".equals(value)) {
			this.waitOption=-1; // WAIT
		} else if ("NO_WAIT".equals(value)) {
			this.waitOption=0;  // NO_WAIT
		} else {
			int noMillis = parseInt(value,-1); // -1 when the value is not a number
			if (noMillis!=-1) {
				this.waitOption = noMillis;
			}			
		}
	}


	public void setPreparedStateTimeout(String timeout) {
		// Unlike setWaitOption, unparseable text resets the timeout to 60000 rather than keeping
		// the old value.
		this.preparedStateTimeout = parseLong(timeout,60000); 
	}


	public void setCachePages(String cachePages) {
		// Unparseable text resets the value to 1024; it only reaches the engine if the driver is
		// not yet initialized.
		this.cachePages = parseInt(cachePages,1024); 
	}


	public void setReadOnlyMode(String readOnlyMode) {
		this.readOnlyMode = false;
		// Matching ignores case, so "TRUE" enables read-only; null or any other text gives false.
		if (readOnlyMode!=null && "true".equals(readOnlyMode.toLowerCase())) {
			this.readOnlyMode = true;
		}
	}


	public String getUserName() {
		return userName;
	}


	public String getPassword() {
		return password;
	}


	public String getDatabaseName() {
		return databaseName;
	}


	public String getBootstrapLocation() {
		return bootstrapLocation;
	}
	

	public int getLogLevel() {
		return this.logLevel;
	}
	
	
	public int getCachePages() {
		return this.cachePages;
	}


	public int getWaitOption() {
		return this.waitOption;
	}


	public long getPreparedStateTimeout() {
		return this.preparedStateTimeout;
	}


	public boolean isReadOnlyMode() {
		return this.readOnlyMode;
	}


	/**
	 * Integer.parseInt throws NumberFormatException for null as well as bad text, so both return
	 * the fallback i.
	 */
	private int parseInt(String value, int i) {
		int result=0;
		try {
			result = Integer.parseInt( value );
		} catch (NumberFormatException e) {
			result = i;
		}
		return result;
	}

	private long parseLong(String value, long i) {
		long result=0;
		try {
			result = Long.parseLong( value );
		} catch (NumberFormatException e) {
			result = i;
		}
		return result;
	}
}
