/*
 * Implements the federation-level administration calls on top of a session that the subclass
 * supplies, so every call reaches the server, the authority checks and the node queries through
 * getSession(). Nearly every public operation first requires the session to be a superuser. The
 * database-creation paths also validate the name and administrator password before they delegate
 * to the subclass hooks doCreateDatabase and doGetDatabase, or to ClusteringConfigLoader.
 * Remote-connection management, replication and backup are checked wrappers around Server,
 * Replicator and the backup overload. setAdministratorPassword opens and disposes of its own
 * separate session.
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
import com.minetra.util.ClusteringConfigLoader;

import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class FederationBase implements MinetraFederationIf {

    /**
     * Subclasses provide the session that every other method here uses for server access,
     * superuser checks and node liveness.
     */
    @Override
    public abstract Session getSession();

    private Server getServer() {
        return getSession().getServer();
    }

    /**
     * Package-visible gate that the public operations call before they touch the server; it
     * delegates the decision entirely to the session.
     */
    final void checkSuperUser() {
        getSession().checkSuperUser();
    }

    /**
     * @see MinetraFederationIf#createDatabase(String, String)
     */
    @Override
    public final MinetraDatabaseIf createDatabase(String databaseName, String dbaPassword) {
        // Uses a null data directory and a size of 0, then goes through the four-argument
        // overload, which in turn passes null options.
        return createDatabase(databaseName, dbaPassword, null, 0L);
    }

    /**
     * Subclass hook that does the actual creation; in this class it is called only from
     * createDatabaseInternal, after the credential checks have run.
     */
    abstract DatabaseImpl doCreateDatabase(String databaseName, String dbaPassword, String dataDirectory, long sizeOf, Set<DatabaseOption> databaseOptions);

    /**
     * Runs the superuser and parameter checks itself, so a caller that reaches it directly still
     * cannot skip validation.
     */
    final DatabaseImpl createDatabaseInternal(String databaseName, String dbaPassword, String dataDirectory, long sizeOf, Set<DatabaseOption> databaseOptions) {
        checkDatabaseCredentials(databaseName, dbaPassword);
        return doCreateDatabase(databaseName, dbaPassword, dataDirectory, sizeOf, databaseOptions);
    }

    /**
     * The superuser check comes first, so a caller without that authority fails on authority even
     * when the arguments are also bad. The password must be non-null before requirePassword sees
     * it, and an empty database name is rejected as well as a null one.
     */
    private void checkDatabaseCredentials(String databaseName, String dbaPassword) {
        checkSuperUser();
        Assert.paramNotNull(databaseName, "databaseName");
        Assert.paramNotEmpty(databaseName, "databaseName");
        Assert.paramNotNull(dbaPassword, "dbaPassword");
        com.minetra.kernel.authority.AbstractUser.requirePassword(dbaPassword);
    }

    /**
     * @see MinetraFederationIf#createDatabaseWithInputSource(String, String, org.xml.sax.InputSource, java.io.PrintStream)
     */
    @Override
    public final MinetraDatabaseIf createDatabaseWithInputSource(String databaseName, String dbaPassword, InputSource configDocument, PrintStream status) throws SAXException, IOException {
        // Credentials are checked before the loader is built, so a rejected call writes nothing to
        // the status stream. The loader receives this federation so that it creates the database
        // through it.
        checkDatabaseCredentials(databaseName, dbaPassword);
        ClusteringConfigLoader loader = new ClusteringConfigLoader(status);
        return loader.createDatabaseFromSource(this, databaseName, dbaPassword, configDocument);
    }

    /**
     * @see MinetraFederationIf#createDatabase(String, String, String, long)
     */
    @Override
    public final MinetraDatabaseIf createDatabase(String databaseName, String dbaPassword, String dataDirectory, long sizeOf) {
        return createDatabase(databaseName, dbaPassword, dataDirectory, sizeOf, null);
    }

    /**
     * @see MinetraFederationIf#createDatabase(String, String, String, long, Set)
     */
    @Override
    public final MinetraDatabaseIf createDatabase(String databaseName, String dbaPassword, String dataDirectory, long sizeOf, Set<DatabaseOption> databaseOptions) {
        // Checks credentials and then calls createDatabaseInternal, which checks them again before
        // the hook runs.
        checkDatabaseCredentials(databaseName, dbaPassword);
        return createDatabaseInternal(databaseName, dbaPassword, dataDirectory, sizeOf, databaseOptions);
    }

    /**
     * @see MinetraFederationIf#createDatabase(String, String, String, java.io.PrintStream)
     */
    @Override
    public final MinetraDatabaseIf createDatabase(String databaseName, String dbaPassword, String configFile, PrintStream status) throws SAXException, IOException {
        // Same order as the input-source variant: validate first, then let the loader read the
        // named configuration file and create the database through this federation.
        checkDatabaseCredentials(databaseName, dbaPassword);
        ClusteringConfigLoader loader = new ClusteringConfigLoader(status);
        return loader.createDatabase(this, databaseName, dbaPassword, configFile);
    }

    /**
     * Subclass hook that resolves a database by name; openDatabase and getDatabase reach it only
     * after the superuser check.
     */
    abstract DatabaseImpl doGetDatabase(String databaseName);

    public final DatabaseImpl openDatabase(String name) {
        checkSuperUser();
        return doGetDatabase(name);
    }

    /**
     * @see MinetraFederationIf#isNodeAlive(String)
     */
    @Override
    public boolean isNodeAlive(String nodeName) {
        // Unlike most operations here, this does not require superuser rights; it asks the session
        // directly.
        return getSession().isNodeAlive(nodeName);
    }

    /**
     * @see MinetraFederationIf#getSchemaVersion()
     */
    @Override
    public final String getSchemaVersion() {
        // Returns a fixed string that does not depend on the session or on any database.
        return "xDB 10.5";
    }

    /**
     * @see MinetraFederationIf#backup(WritableByteChannel, int, String[])
     */
    @Override
    public final void backup(WritableByteChannel out, int options, String[] segmentIds) {
        // The enhanced for loop throws NullPointerException if segmentIds is null, so callers must
        // pass an array; an empty array passes an empty collection on.
        checkSuperUser();
        Collection<MinetraSegmentIf> segmentsToSkip = Lists.newArrayList();
        // Every database is opened for every id, so a segment id that exists in two databases adds
        // both segments. For example, ids {"a"} with databases X and Y that both hold "a" gives
        // two entries, while an id found in no database adds nothing.
        for (String id : segmentIds) {
            for (String dbName : getDatabaseNames()) {
                MinetraDatabaseIf database = openDatabase(dbName);
                if (database.hasSegment(id)) {
                    MinetraSegmentIf segRef = database.getSegment(id);
                    segmentsToSkip.add(segRef);
                }
            }
        }
        backup(out, options, segmentsToSkip);
    }

    /**
     * @see MinetraFederationIf#replicateFully(String, MinetraFederationFactoryIf.PathMapper)
     */
    @Override
    public final void replicateFully(String replicationFileName, MinetraFederationFactoryIf.PathMapper mapper) {
        // The replication file name is validated before the authority check, so an invalid name
        // fails even for a superuser.
        FederationBootstrap.validateBootstrapName(replicationFileName);
        checkSuperUser();
        Replicator.replicate(getSession(), replicationFileName, mapper);
    }

    /**
     * @see MinetraFederationIf#getRemoteConnections()
     */
    @Override
    public final List<SocketAddress> getRemoteConnections() {
        checkSuperUser();
        return getServer().getRemoteConnections();
    }

    /**
     * @see MinetraFederationIf#getRemoteConnections(String)
     */
    @Override
    public final List<SocketAddress> getRemoteConnections(String nodeName) {
        checkSuperUser();
        return getServer().getRemoteConnections(nodeName);
    }

    /**
     * @see MinetraFederationIf#closeRemoteConnection(java.net.SocketAddress)
     */
    @Override
    public final boolean closeRemoteConnection(SocketAddress remoteAddress) {
        // A null address is rejected before the authority check runs.
        Assert.paramNotNull(remoteAddress, "address");
        checkSuperUser();
        return getServer().closeRemoteConnection(remoteAddress);
    }

    /**
     * @see MinetraFederationIf#closeRemoteConnection(String, java.net.SocketAddress)
     */
    @Override
    public final boolean closeRemoteConnection(String nodeName, SocketAddress remoteAddress) {
        Assert.paramNotNull(remoteAddress, "address");
        checkSuperUser();
        return getServer().closeRemoteConnection(nodeName, remoteAddress);
    }

    /**
     * @see MinetraFederationIf#setAdministratorPassword(String, String)
     */
    @Override
    public void setAdministratorPassword(String databaseName, String newPassword) {
        // The password is written through a separate, newly created session, so the caller's
        // session and its transaction are untouched.
        checkSuperUser();
        Server server = getServer();
        Session session = server.createSession();
        try {
            session.setSessionName("set admin password");
            String adminName = "Administrator";
            // Authenticates as the built-in "Administrator" user against the named database; the
            // meaning of the empty string and the true flag lies in Session.authenticate.
            session.authenticate(adminName, "", databaseName, true);
            session.begin();
            AbstractUser adminUser = session.getDatabase().createUserList().getUserByName(adminName);
            adminUser.storePassword(newPassword);
            session.commit();
        } finally {
            // If storing the password or committing throws, the session is still open and gets
            // rolled back; the helper session is always terminated, whatever happens.
            if (session.isOpen()) {
                session.rollback();
            }
            session.terminate();
        }
    }

    /**
     * @see MinetraFederationIf#turnReplicatorIntoMaster()
     */
    @Override
    public final void turnReplicatorIntoMaster() {
        // Passes null for both arguments of reconfigureReplicator.
        reconfigureReplicator(null, null);
    }

    Session getSessionForDatabase(String databaseName) {
        // Builds a session for the named database that is tied to this federation's current
        // session.
        return getServer().createDatabaseSession(databaseName, getSession());
    }

    @Override
    public MinetraFederationConsistencyCheckerIf getConsistencyChecker() {
        // Each call builds a new checker bound to this federation; nothing is cached.
        return new FederationConsistencyChecker(this);
    }

    /**
     * @see MinetraFederationIf#getDatabase(String)
     */
    @Override
    public MinetraDatabaseIf getDatabase(String name) {
        // Goes through openDatabase, so reading a database by name also requires superuser rights.
        return openDatabase(name);
    }
}
