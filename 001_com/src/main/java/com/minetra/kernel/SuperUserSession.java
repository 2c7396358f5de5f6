/*
 * Exposes federation-wide administration on top of one TransactionSession: database creation,
 * lookup and deletion, super-user password and license changes, backups, replicator registration,
 * disk-write suspension and node membership. Most of the mutating methods call checkSuperUser
 * first. They then apply guards on the FederationServer (not read-only, not replicating) or on the
 * session (in a transaction, writable) before delegating to the server that the session supplies
 * through getServer. Databases handed back are DatabaseImpl views built over the page that the
 * kernel database reports, read through this same session.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.Assert;
import com.minetra.kernel.authority.PasswordHasher;
import com.minetra.kernel.authority.PasswordValidator;
import com.minetra.util.interfaces.IterableIterator;

import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The SuperUserSession is a MinetraFederationIf that grants access to certain operations (create
 * database for example) to users who provide the required super-user password.
 *
 */
final class SuperUserSession extends AbstractFederation
{

    /**
     * Every call is scoped to this session: it provides the server, the pages read for wrapped
     * databases, and the transaction and writability checks.
     */
    private final TransactionSession session;

    SuperUserSession(final TransactionSession session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    FederationServer getFederationServer() {
        return session.getServer();
    }

    /**
     * Resolves the kernel database's page number to a Page through the session and builds a new
     * DatabaseImpl over it on every call.
     */
    private DatabaseImpl wrapDatabase(final KernelDatabase db) {
        final long dbPage = db.getDatabasePage();
        final Page page = session.getPage(dbPage);
        return new DatabaseImpl(page, 0);
    }

    /**
     * Requires a server that is neither read-only nor replicating and an open transaction on this
     * session; all three checks run before createDatabase is called, and the server creates the
     * database within this session.
     */
    DatabaseImpl doCreateDatabase(final String databaseName, final String dbaPassword,
            final String path, final long maxSize, final Set<MinetraFederationIf.DatabaseOption> options) {
        getFederationServer().checkNotReadOnly();
        getFederationServer().checkNotReplicating();
        session.checkInTransaction();
        final KernelDatabase db = getFederationServer().createDatabase(session, databaseName, dbaPassword,
            path, maxSize, options, false);
        return wrapDatabase(db);
    }

    @Override
    public void deleteDatabase(final String databaseName) {
        checkSuperUser();
        getFederationServer().checkNotReplicating();
        getFederationServer().deleteDatabase(databaseName, false);
    }

    public IterableIterator<String> getDatabaseNames() {
        return getFederationServer().getDatabaseNames();
    }

    public boolean hasDatabase(final String name) {
        return getFederationServer().hasDatabase(name);
    }

    /**
     * PasswordValidator runs before anything is stored. On the primary the stored value is the
     * PasswordHasher hash; on any other node the string is passed to the server exactly as given.
     */
    public void setSuperUserPassword(final String newPassword) {
        checkSuperUser();
        getFederationServer().checkNotReplicating();
        PasswordValidator.checkPassword(newPassword);
        // only hash password on primary
        final FederationServer server = getFederationServer();
        if (server.isPrimary()) {
            server.setSuperUserPassword(PasswordHasher.hash(newPassword), false);
        } else {
            server.setSuperUserPassword(newPassword, false);
        }
    }

    public void setLicenseKey(final String key) {
        checkSuperUser();
        getFederationServer().checkNotReplicating();
        getFederationServer().setLicenseKey(key, false);
    }

    /**
     * Unlike getDatabaseNames and hasDatabase, this lookup requires the super-user check, and an
     * unknown name is handled by findDatabaseOrFail.
     */
    DatabaseImpl doGetDatabase(final String name) {
        checkSuperUser();
        return wrapDatabase(getFederationServer().findDatabaseOrFail(name));
    }

    public boolean getKeepLogFiles() {
        return getFederationServer().getKeepLogFiles();
    }

    public void setKeepLogFiles(final boolean keepLogFiles) {
        checkSuperUser();
        getFederationServer().setKeepLogFiles(keepLogFiles);
    }

    /**
     * Passing an empty set means no root segments are skipped.
     */
    public void backup(final WritableByteChannel out, final int options) {
        checkSuperUser();
        getFederationServer().backup(out, options, new HashSet<MinetraSegmentIf>());
    }

    public void backup(final WritableByteChannel out, final int options,
            final Collection<MinetraSegmentIf> rootSegsToSkip) {
        checkSuperUser();
        getFederationServer().backup(out, options, rootSegsToSkip);
    }

    public void registerReplicator(final String id) {
        Assert.paramNotNull(id, "id");
        checkSuperUser();
        getFederationServer().registerReplicator(id);
    }

    public void unregisterReplicator(final String id) {
        Assert.paramNotNull(id, "id");
        checkSuperUser();
        getFederationServer().unregisterReplicator(id);
    }

    public IterableIterator<String> getReplicators() {
        return getFederationServer().getReplicators();
    }

    /**
     * Only the literal name "primary" maps to the local replicator list; any other name returns
     * null, so callers must handle a null result.
     */
    public IterableIterator<String> getReplicators(final String nodeName) {
        if (nodeName.equals("primary")) {
            return getReplicators();
        } else {
            return null;
        }
    }

    /**
     * Refuses to run while this session has an open transaction; the server receives the
     * replicator ids together with true.
     */
    public void shutdown(final String[] replicatorIds) {
        checkSuperUser();
        session.checkNotInTransaction();
        getFederationServer().shutdown(replicatorIds, true);
    }

    public void shutdown(final String nodeName, final String[] replicatorIds) {
    }

    /**
     * This and resumeDiskWrites need only the super-user check and pass straight to the server.
     */
    public void suspendDiskWrites(final int flags) {
        checkSuperUser();
        getFederationServer().suspendDiskWrites(flags);
    }

    public void resumeDiskWrites() {
        checkSuperUser();
        getFederationServer().resumeDiskWrites();
    }

    public void suspendDiskWrites(final String nodeName, final int flags) {
    }

    public void resumeDiskWrites(final String nodeName) {
    }

    public void reconfigureReplicator(final String master, final String replicatorId) {
        checkSuperUser();
        getFederationServer().reconfigureReplicator(master, replicatorId);
    }

    /**
     * Node changes need a super-user, a server that is not read-only and a writable session; the
     * null checks on name and host run before the super-user check.
     */
    public void addNode(final String nodeName, final String host, final int port,
            final String logPath) {
        Assert.paramNotNull(nodeName, "nodeName");
        Assert.paramNotNull(host, "host");
        Assert.paramNotNull(port, "port");
        checkSuperUser();
        getFederationServer().checkNotReadOnly();
        session.checkWritable();
        getFederationServer().addNode(nodeName, host, port, logPath);
    }

    public void removeNode(final String nodeName) {
        Assert.paramNotNull(nodeName, "nodeName");
        checkSuperUser();
        getFederationServer().checkNotReadOnly();
        session.checkWritable();
        getFederationServer().removeNode(nodeName);
    }

    /**
     * Uses the same guard order as addNode before calling the server's updateNode with false as
     * its last argument.
     */
    public void updateNode(final String nodeName, final String host, final int port,
            final String logPath) {
        Assert.paramNotNull(nodeName, "nodeName");
        Assert.paramNotNull(host, "host");
        Assert.paramNotNull(port, "port");
        checkSuperUser();
        getFederationServer().checkNotReadOnly();
        session.checkWritable();
        getFederationServer().updateNode(nodeName, host, port, logPath, false);
    }

    /**
     * Liveness is answered by the session rather than by the federation server.
     */
    public boolean isNodeAlive(final String nodeName) {
        return session.isNodeAlive(nodeName);
    }

    public List<MinetraNodeServerInfoIf> getAllNodeServerInfo() {
        return getFederationServer().getAllNodeServerInfo();
    }

}
