/*
 * Carries out federation administration on the local server: each operation checks its
 * preconditions on the session and server, then hands the work to the server. Most changing
 * operations first require the super user; node changes also need a writable session on a server
 * that is not read-only. Databases come back as DatabaseImpl views built from their database page,
 * read through this session.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraLogConfigurationIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.Assert;
import com.minetra.kernel.authority.PasswordUtil;
import com.minetra.kernel.authority.AbstractUser;
import com.minetra.util.interfaces.IterableIterator;

import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Federation accessed through a local session.
 */
final class LocalFederation extends FederationBase
{
    private final TransactionSession session;

    LocalFederation(TransactionSession session) {
        this.session = session;
    }

    @Override
    public Session getSession() {
        return this.session;
    }

    LocalServer getServer() {
        return session.getServer();
    }

    /**
     * A new DatabaseImpl is built on every call from the database page, which is read through this
     * session.
     */
    private DatabaseImpl getDatabaseRef(Database2 db) {
        long dbPage = db.getDatabasePage();
        Page page = session.getPage(dbPage);
        return new DatabaseImpl(page, 0);
    }

    @Override
    DatabaseImpl doCreateDatabase(String databaseName, String dbaPassword, String path, long maxSize, Set<MinetraFederationIf.DatabaseOption> options) {
        // Creation is refused on a read-only server, on a replica, or from a session outside a
        // transaction, and all three checks run before anything is created.
        getServer().checkNotReadOnly();
        getServer().checkNotReplica();
        session.checkInTransaction();

        Database2 db = getServer().createDatabase(session, databaseName, dbaPassword, path, maxSize, options, 0L);
        return getDatabaseRef(db);
    }

    @Override
    public void deleteDatabase(String databaseName) {
        checkSuperUser();
        getServer().checkNotReplica();
        getServer().dropDatabaseSession(databaseName, 0L);
    }

    @Override
    public IterableIterator<String> getDatabaseNames() {
        return getServer().getDatabaseNames();
    }

    @Override
    public boolean hasDatabase(String name) {
        return getServer().hasDatabase(name);
    }

    @Override
    public void setSuperUserPassword(String newPassword) {
        checkSuperUser();
        getServer().checkNotReplica();
        // The password is validated first; a primary server receives it encrypted by PasswordUtil,
        // while any other server receives it as given.
        AbstractUser.requirePassword(newPassword);
        LocalServer ls = getServer();
        if (ls.isPrimary()) {
            ls.setLicenseKeyReplay(PasswordUtil.encrypt(newPassword), 0L);
        }
        else {
            ls.setLicenseKeyReplay(newPassword, 0L);
        }
    }

    @Override
    public void setLicenseKey(String key) {
        checkSuperUser();
        getServer().checkNotReplica();
        getServer().createDatabaseLog(key, 0L);
    }

    @Override
    DatabaseImpl doGetDatabase(String name) {
        // Unlike creation, fetching an existing database requires the super user; the returned
        // view is freshly built on every call.
        checkSuperUser();
        return getDatabaseRef(getServer().getDatabaseOrFail(name));
    }

    @Override
    public boolean getKeepLogFiles() {
        return getServer().getKeepLogFiles();
    }

    @Override
    public void setKeepLogFiles(boolean keepLogFiles) {
        checkSuperUser();
        getServer().setKeepLogFiles(keepLogFiles);
    }

    @Override
    public void backup(WritableByteChannel out, int options) {
        checkSuperUser();
        // With no skip list, an empty set is passed, so no root segment is left out of the backup.
        getServer().backup(out, options, new HashSet<MinetraSegmentIf>());
    }

    @Override
    public void backup(WritableByteChannel out, int options, Collection<MinetraSegmentIf> rootSegsToSkip) {
        checkSuperUser();
        getServer().backup(out, options, rootSegsToSkip);
    }

    @Override
    public void registerReplicator(String id) {
        // A null id is rejected before the super-user check.
        Assert.paramNotNull(id, "id");
        checkSuperUser();
        getServer().registerReplicator(id);
    }

    @Override
    public void unregisterReplicator(String id) {
        Assert.paramNotNull(id, "id");
        checkSuperUser();
        getServer().unregisterReplicator(id);
    }

    @Override
    public IterableIterator<String> getReplicators() {
        return getServer().getReplicators();
    }

    @Override
    public IterableIterator<String> getReplicators(String nodeName) {
        // Only the name "primary" yields the replicator list; any other name gives null, and a
        // null name throws NullPointerException from equals.
        return (nodeName.equals("primary")) ? getReplicators() : null;
    }

    @Override
    public void shutdown(String[] replicatorIds) {
        checkSuperUser();
        // Shutdown must run outside an open transaction, the opposite of doCreateDatabase, which
        // needs one.
        session.checkNotInTransaction();
        getServer().shutdown(replicatorIds, 0L);
    }

    @Override
    public void shutdown(String nodeName, String[] replicatorIds) {
    }

    @Override
    public void suspendDiskWrites(int options) {
        checkSuperUser();
        getServer().suspendDiskWrites(options);
    }

    @Override
    public void resumeDiskWrites() {
        checkSuperUser();
        getServer().resumeDiskWrites();
    }

    @Override
    public void suspendDiskWrites(String nodeName, int options) {
    }

    @Override
    public void resumeDiskWrites(String nodeName) {
    }

    @Override
    public void reconfigureReplicator(String master, String replicatorId) {
        checkSuperUser();
        getServer().reconfigureReplicator(master, replicatorId);
    }

    @Override
    public void addNode(String nodeName, String host, int port, String logPath) {
        Assert.paramNotNull(nodeName, "nodeName");
        Assert.paramNotNull(host, "host");
        Assert.paramNotNull(port, "port");
        this.checkSuperUser();
        getServer().checkNotReadOnly();
        session.checkWritable();

        // The node name and logPath together become the node's LogConfiguration.
        getServer().addNode(nodeName, host, port, new LogConfiguration(nodeName, logPath));
    }

    /**
     * A null configuration gives the node its default log directory; any other configuration is
     * taken over by its paths.
     */
    @Override
    public void addNodeWithLogConfig(String nodeName, String host, int port, MinetraLogConfigurationIf logConfig) {
        Assert.paramNotNull(nodeName, "nodeName");
        Assert.paramNotNull(host, "host");
        this.checkSuperUser();
        getServer().checkNotReadOnly();
        session.checkWritable();

        LogConfiguration config = (logConfig == null)
            ? new LogConfiguration(nodeName, (String) null)
            : new LogConfiguration(nodeName, logConfig.getPaths());
        getServer().addNode(nodeName, host, port, config);
    }

    @Override
    public void removeNode(String nodeName) {
        Assert.paramNotNull(nodeName, "nodeName");
        this.checkSuperUser();
        getServer().checkNotReadOnly();
        session.checkWritable();

        getServer().removeNode(nodeName);
    }

    @Override
    public void updateNode(String nodeName, String host, int port, String logPath) {
        Assert.paramNotNull(nodeName, "nodeName");
        Assert.paramNotNull(host, "host");
        Assert.paramNotNull(port, "port");
        this.checkSuperUser();
        getServer().checkNotReadOnly();
        session.checkWritable();

        getServer().updateNode(nodeName, host, port, logPath, false);
    }

    @Override
    public boolean isNodeAlive(String nodeName) {
        // Liveness is asked of the session rather than of the server.
        return session.isNodeAlive(nodeName);
    }

    @Override
    public List<MinetraNodeServerInfoIf> getAllNodeServerInfo() {
        return getServer().getAllNodeServerInfo();
    }

    /**
     * The node's own configuration: adding or removing a directory goes through the server.
     */
    @Override
    public MinetraLogConfigurationIf getNodeLogConfiguration(String nodeName) {
        return getServer().getNodeOrFail(nodeName).getLogConfiguration();
    }

}
