/*
 * Implements the federation-level administration calls on top of a concrete session: database
 * creation and lookup, backup, replication, remote connection management and administrator
 * password changes. Subclasses supply getSession and the doCreateDatabase and doGetDatabase
 * primitives. The final methods here wrap those primitives with a super-user check and argument
 * validation first. Server work goes through getSession().getServer(), so each call uses whatever
 * session the subclass returns at that moment.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFederationConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.Assert;
import com.minetra.kernel.authority.AbstractUser;
import com.minetra.util.MinetraDatabaseBuilder;

import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class Federation implements MinetraFederationIf
{

    @Override
    abstract public Session getSession();

    private Server getServer()
    {
        return getSession().getServer();
    }

    /**
     * If the session does not have super user rights, throw an exception.
     */
    final void checkSuperUser()
    {
        // Delegates to the session, which throws when its user lacks super-user rights; every
        // administrative method below calls this before doing any work.
        getSession().checkSuperUser();
    }

    @Override
    final public MinetraDatabaseIf createDatabase( String databaseName, String dbaPassword )
    {
        // A null page file path and a zero maximum size are passed unchanged to the fuller
        // overload.
        return createDatabase( databaseName, dbaPassword, null, 0 );
    }

    abstract DatabaseImpl doCreateDatabase( String databaseName, String dbaPassword, String pageFilePath, long maxFileSize, Set<DatabaseOption> options );

    /**
     * Package-level creation path that validates the same way as the public overloads and then
     * calls the subclass primitive, with options possibly null.
     */
    final DatabaseImpl createDatabaseInternal( String databaseName, String dbaPassword, String pageFilePath, long maxFileSize, Set<DatabaseOption> options )
    {
        checkDatabaseCreationConditions( databaseName, dbaPassword );
        return doCreateDatabase( databaseName, dbaPassword, pageFilePath, maxFileSize, options );
    }

    /**
     * checks common arguments for createDatabase method
     */
    private void checkDatabaseCreationConditions( String databaseName, String dbaPassword )
    {
        // Rights are checked before arguments, so a caller without rights gets that error even for
        // a null name. The name must be non-null and non-empty, and the password must be non-null
        // and acceptable to AbstractUser.requirePassword.
        checkSuperUser();
        Assert.paramNotNull( databaseName, "databaseName" );
        Assert.paramNotEmpty( databaseName, "databaseName" );
        Assert.paramNotNull( dbaPassword, "dbaPassword" );
        AbstractUser.requirePassword( dbaPassword );
    }

    @Override
    final public MinetraDatabaseIf createDatabaseWithInputSource( String databaseName, String dbaPassword, InputSource configDocument, PrintStream progressOuput )
        throws SAXException, IOException
    {
        checkDatabaseCreationConditions( databaseName, dbaPassword );
        // The builder receives this federation and creates the database from the XML
        // configuration, reporting to progressOuput.
        return new MinetraDatabaseBuilder( progressOuput ).buildDatabaseWithInputSource( this, databaseName, dbaPassword, configDocument );
    }

    @Override
    final public MinetraDatabaseIf createDatabase( String databaseName, String dbaPassword, String pageFilePath, long maxFileSize )
    {
        // A null options set is handed on as is.
        return createDatabase( databaseName, dbaPassword, pageFilePath, maxFileSize, null );
    }

    @Override
    final public MinetraDatabaseIf createDatabase( String databaseName, String dbaPassword, String pageFilePath, long maxFileSize, Set<DatabaseOption> options )
    {
        checkDatabaseCreationConditions( databaseName, dbaPassword );
        // Validation runs here and once more inside createDatabaseInternal before doCreateDatabase
        // is reached.
        return createDatabaseInternal( databaseName, dbaPassword, pageFilePath, maxFileSize, options );
    }

    @Override
    final public MinetraDatabaseIf createDatabase( String databaseName, String dbaPassword, String configFilename, PrintStream progressOuput ) throws SAXException, IOException
    {
        checkDatabaseCreationConditions( databaseName, dbaPassword );
        return new MinetraDatabaseBuilder( progressOuput ).buildDatabase( this, databaseName, dbaPassword, configFilename );
    }

    abstract DatabaseImpl doGetDatabase( String databaseName );

    @Override
    final public DatabaseImpl getDatabase( String databaseName )
    {
        // Lookup needs only super-user rights; the name itself is not validated here.
        checkSuperUser();
        return doGetDatabase( databaseName );
    }

    @Override
    public boolean isNodeAlive( String nodeName )
    {
        // No permission check is made, so any session may ask.
        return getSession().isNodeAlive( nodeName );
    }

    @Override
    final public String getSchemaVersion()
    {
        return "xDB 10.3";
    }

    @Override
    final public void backup( WritableByteChannel out, int flags, String[] segmentIds )
    {
        checkSuperUser();
        // Turns segment ids into segment references by searching every database. An id found in
        // several databases adds a reference from each, an unknown id adds nothing, and an empty
        // array yields an empty list.
        Collection<MinetraSegmentIf> segmentsToSkip = Lists.newArrayList();                                    // Collect the set of segments to be skipped.

        for( String segmentId : segmentIds )
        {                                                    // For each segment id...
            for( String dbName : getDatabaseNames() )
            {                                                            // For each database...
                // getDatabase repeats the super-user check on each pass.
                MinetraDatabaseIf database = getDatabase( dbName );                          // Get db...

                if( database.hasSegment( segmentId ) )
                {                                        // If it has the segment, get it...
                    MinetraSegmentIf segRef = database.getSegment( segmentId );                // Get segment...
                    segmentsToSkip.add( segRef );                                         //   add the reference to be skipped.
                }
            }
        }

        // Delegates to the overload taking segment references.
        backup( out, flags, segmentsToSkip );
    }

    /**
     * Pulls all data from a master node onto the current (empty) node.
     * 
     * It is advisable to turn this node into a replicator before this call, to keep it converged with the master.
     * 
     * @param bootstrapFilename
     *        the filename of the bootstrap file on the client, used for the replication process.
     * @param filemapper
     * <br>
     *        optional; use <code>null</code> to ignore<br>
     *        a mapper for the filenames. A filename is passed and (possibly) modified by the mapper. For instance, if you
     *        move your page files on the master from /home/user/pages to /home/user/pages2, you could pass in a
     *        filenameMapper to adapt the replicated page files. You could also use it to (re)move the byte prefix in your
     *        filenames for replication. If no filenameMapper is supplied, the files are replicated to the same path and
     *        filename they have on the master server.
     * 
     * @throws com.minetra.error.MinetraException
     *         when the node is no replicator and a full node copy cannot be made
     */
    @Override
    final public void replicateFully( String bootstrapFilename, MinetraFederationFactoryIf.PathMapper filemapper )
    {
        checkSuperUser();
        // Replicator.replicate performs the copy using this federation's session.
        Replicator.replicate( getSession(), bootstrapFilename, filemapper );
    }

    @Override
    final public List<SocketAddress> getRemoteConnections()
    {
        checkSuperUser();
        return getServer().getRemoteConnections();
    }

    @Override
    final public List<SocketAddress> getRemoteConnections( final String database )
    {
        checkSuperUser();
        return getServer().getRemoteConnections( database );
    }

    @Override
    final public boolean closeRemoteConnection( SocketAddress remoteAddress )
    {
        // The address is checked before rights, so a null address fails on the argument even for a
        // caller without super-user rights.
        Assert.paramNotNull( remoteAddress, "address" );
        checkSuperUser();
        return getServer().closeRemoteConnection( remoteAddress );
    }

    @Override
    final public boolean closeRemoteConnection( final String database, SocketAddress remoteAddress )
    {
        Assert.paramNotNull( remoteAddress, "address" );
        checkSuperUser();
        return getServer().closeRemoteConnection( database, remoteAddress );
    }

    /**
     * Set the DBA password.
     */
    @Override
    public void setAdministratorPassword( String databaseName, String password )
    {
        checkSuperUser();
        // Uses a separate session, so the password change commits in its own transaction,
        // independent of the caller's.
        Session session = getServer().createSession();
        try
        {
            session.setSessionName( "set admin password" );
            String userName = "Administrator";
            // Authenticates as the administrator of databaseName with an empty password string.
            session.authenticate( userName, "", databaseName, true );
            session.begin();
            DatabaseImpl database = session.getDatabase();
            // The user list is read inside the transaction begun above, so the stored password
            // takes effect only on commit.
            AbstractUser user = database.createUserList().getUserByName( userName );
            user.storePassword( password );
            session.commit();
        }
        finally
        {
            // If the session still reports open, as when a step before commit threw, the partial
            // change is rolled back; terminate runs on every path and releases the session.
            if( session.isOpen() )
            {
                session.rollback();
            }
            session.terminate();
        }
    }

    /**
     * After this, The node can be used a master again.
     */
    @Override
    final public void turnReplicatorIntoMaster()
    {
        // Passes null for both arguments of reconfigureReplicator.
        reconfigureReplicator( null, null );
    }

    Session createAdministratorSession( String databaseName )
    {
        // The server creates the administrator session for databaseName, with this federation's
        // current session passed along.
        return getServer().createAdministratorSession( databaseName, getSession() );
    }

    @Override
    public MinetraFederationConsistencyCheckerIf getConsistencyChecker()
    {
        // Each call returns a new checker bound to this federation.
        return new FederationConsistencyChecker( this );
    }
}
