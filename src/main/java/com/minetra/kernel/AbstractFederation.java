/*
 * Provides federation-level administration on top of a session supplied by the subclass: creating
 * and looking up databases, backup, replication, remote-connection control and resetting an
 * administrator password. Most public operations first require the current session to be a
 * superuser, then reach the server through that session or delegate to the doCreateDatabase and
 * doGetDatabase hooks. Every database-creation path runs checkCredentials, which checks the
 * caller, the name and the password before any subclass or configuration-loader work starts.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFederationConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.Assert;
import com.minetra.kernel.authority.PasswordValidator;
import com.minetra.util.ClusterConfigLoader;

import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class AbstractFederation implements MinetraFederationIf {
    @Override
    public abstract Session getSession();

    /**
     * Resolved through getSession on each call, so the server is whichever one the subclass's
     * current session belongs to.
     */
    private Server getServer() {
        return getSession().getServer();
    }


    final void checkSuperUser() {
        getSession().checkSuperUser();
    }


    /**
     * Trace: createDatabase(n, p) becomes (n, p, null, 0L) and then (n, p, null, 0L, null), so a
     * database created this way gets no page file, a zero size argument and no options.
     */
    @Override
    public final MinetraDatabaseIf createDatabase(String name, String adminPwd) {
        return createDatabase(name, adminPwd, null, 0L);
    }

    abstract Database doCreateDatabase(String name, String adminPwd, String pagefile, long maxSize, Set<DatabaseOption> options);

    /**
     * Runs the credential checks before the subclass hook, so doCreateDatabase is never reached
     * with a null or empty name or a password that failed validation.
     */
    final Database createDatabaseWithPath(String databaseName, String adminPwd, String pagefile, long maxSize,
            Set<DatabaseOption> options) {
        checkCredentials(databaseName, adminPwd);
        return doCreateDatabase(databaseName, adminPwd, pagefile, maxSize, options);
    }



    /**
     * The superuser check runs first, so a non-superuser is refused before anything about the
     * arguments is reported; the password is validated only after it is known to be non-null.
     */
    private void checkCredentials(String databaseName, String adminPwd) {
        checkSuperUser();
        Assert.paramNotNull(databaseName, "databaseName");
        Assert.paramNotEmpty(databaseName, "databaseName");

        Assert.paramNotNull(adminPwd, "dbaPassword");
        PasswordValidator.validatePassword(adminPwd);
    }


    @Override
    public final MinetraDatabaseIf createDatabaseWithInputSource(String databaseName, String adminPwd, InputSource configurationDocument, PrintStream out)
            throws SAXException, IOException {
        checkCredentials(databaseName, adminPwd);
        return new ClusterConfigLoader(out).createDatabaseFromSource(this, databaseName, adminPwd, configurationDocument);
    }

    @Override
    public final MinetraDatabaseIf createDatabase(String name, String adminPwd, String pageFile, long maxCacheSize) {
        return createDatabase(name, adminPwd, pageFile, maxCacheSize, null);
    }

    @Override
    public final MinetraDatabaseIf createDatabase(String name, String adminPwd, String pagefile, long maxSize, Set<DatabaseOption> options) {
        checkCredentials(name, adminPwd);
        return createDatabaseWithPath(name, adminPwd, pagefile, maxSize, options);
    }

    @Override
    public final MinetraDatabaseIf createDatabase(String databaseName, String adminPwd, String configurationFile, PrintStream out)
            throws SAXException, IOException {
        checkCredentials(databaseName, adminPwd);
        return new ClusterConfigLoader(out).createDatabaseFromFile(this, databaseName, adminPwd, configurationFile);
    }


    abstract Database doGetDatabase(String name);

    /**
     * Every lookup repeats the superuser check, including each call made from the backup loop.
     */
    @Override
    public final Database getDatabase(String name) {
        checkSuperUser();
        return doGetDatabase(name);
    }



    @Override
    public boolean isNodeAlive(final String node) {
        return getSession().isNodeAlive(node);
    }

    @Override
    public final String getSchemaVersion() {
        return "xDB 10.3";
    }

    /**
     * Turns skip ids into segment objects by looking each id up in every database. A database that
     * lacks the id is passed over, so an unknown id adds nothing and an id found in two databases
     * adds two segments; an empty array gives an empty collection.
     */
    @Override
    public final void backup(WritableByteChannel out, int flags, String[] segmentsToSkip) {
        checkSuperUser();
        Collection<MinetraSegmentIf> segments = Lists.newArrayList();
        for (String id : segmentsToSkip) {
            for (String dbName : getDatabaseNames()) {
                MinetraDatabaseIf database = getDatabase(dbName);
                if (database.hasSegment(id)) {
                    MinetraSegmentIf segRef = database.getSegment(id);
                    segments.add(segRef);
                }
            }
        }
        backup(out, flags, segments);
    }


    @Override
    public final void replicateFully(String newSecondary, MinetraFederationFactoryIf.PathMapper mapper) {
        checkSuperUser();
        FederationReplicator.replicateFully(getSession(), newSecondary, mapper);
    }



    @Override
    public final List<SocketAddress> getRemoteConnections() {
        checkSuperUser();
        return getServer().getRemoteConnections();
    }

    @Override
    public final List<SocketAddress> getRemoteConnections(String databaseName) {
        checkSuperUser();
        return getServer().getRemoteConnections(databaseName);
    }

    @Override
    public final boolean closeRemoteConnection(SocketAddress address) {
        // The null check comes before the superuser check, so a null address fails on the
        // parameter even for callers without superuser rights.
        Assert.paramNotNull(address, "address");
        checkSuperUser();
        return getServer().closeRemoteConnection(address);
    }

    @Override
    public final boolean closeRemoteConnection(String databaseName, SocketAddress address) {
        Assert.paramNotNull(address, "address");
        checkSuperUser();
        return getServer().closeRemoteConnection(databaseName, address);
    }


    @Override
    public void setAdministratorPassword(String databaseName, String newPassword) {
        checkSuperUser();
        // Works in a separate helper session authenticated as the named database's administrator,
        // leaving the caller's own session untouched.
        Session session = getServer().createSession();
        try {
            session.setSessionName("set admin password");
            final String adminName = "Administrator";
            session.authenticate(adminName, "", databaseName, true);
            session.begin();
            PasswordValidator administrator = session.getDatabase().getUserListImpl().getUser(adminName);
            administrator.setPassword(newPassword);
            session.commit();
        }
        finally {
            // Rolls back only while the session still reports being open, for example when a step
            // before commit threw; terminate is called on every path so the helper session does
            // not outlive this method.
            if (session.isOpen()) {
                session.rollback();
            }
            session.terminate();
        }
    }

    @Override
    public final void turnReplicatorIntoMaster() {
        // Passes null for both arguments of reconfigureReplicator.
        reconfigureReplicator(null, null);
    }

    /**
     * Opens an administrator session for the named database through the server, handing over the
     * current session; unlike the public operations it performs no superuser check itself.
     */
    Session getDatabaseSession(String databaseName) {
        return getServer().createAdminSession(databaseName, getSession());
    }


    @Override
    public MinetraFederationConsistencyCheckerIf getConsistencyChecker() {
        // Builds a new checker bound to this federation on every call.
        return new FederationConsistencyChecker(this);
    }
}
