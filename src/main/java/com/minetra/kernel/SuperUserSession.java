/*
 * Performs federation-level administration through a remote session, forwarding each call to it.
 * Calls that change the federation call checkSuperUser first. These include creating, fetching and
 * deleting databases, setting passwords and the license key, backups, replicator registration,
 * shutdown, suspending disk writes and node membership. Read-only queries, such as database names,
 * keep-log-files status, replicator lists, node liveness and node server info, skip that check. A
 * node's log configuration comes back as a NodeLogConfiguration, which queries the session on each
 * call and checks super-user rights itself when directories change.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraLogConfigurationIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.util.interfaces.IterableIterator;

import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class SuperUserSession extends FederationBase {
    private final RemoteSession session;

    SuperUserSession(final RemoteSession session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    DatabaseImpl doCreateDatabase(final String databaseName, final String dbaPassword, final String path, final long maxSize,
            final Set<MinetraFederationIf.DatabaseOption> options) {
        checkSuperUser();
        return session.doCreateDatabase(databaseName, dbaPassword, path, maxSize, options);
    }

    DatabaseImpl doGetDatabase(final String name) {
        checkSuperUser();
        return session.doGetDatabase(name);
    }

    public void deleteDatabase(final String databaseName) {
        checkSuperUser();
        session.deleteDatabase(databaseName);
    }

    public IterableIterator<String> getDatabaseNames() {
        return session.getDatabaseNames();
    }

    public boolean hasDatabase(final String name) {
        return session.hasDatabase(name);
    }

    public void setSuperUserPassword(final String newPassword) {
        checkSuperUser();
        session.setSuperUserPassword(newPassword);
    }

    public void setLicenseKey(final String key) {
        checkSuperUser();
        session.setLicenseKey(key);
    }

    public boolean getKeepLogFiles() {
        return session.getKeepLogFiles();
    }

    public void setKeepLogFiles(final boolean keepLogFiles) {
        checkSuperUser();
        session.setKeepLogFiles(keepLogFiles);
    }

    public void backup(final WritableByteChannel out, final int options) {
        checkSuperUser();
        // This form skips no root segments; it passes an empty set to the same session backup
        // call.
        session.backup(out, options, new HashSet<MinetraSegmentIf>());
    }

    public void backup(final WritableByteChannel out, final int options, final Collection<MinetraSegmentIf> rootSegsToSkip) {
        checkSuperUser();
        session.backup(out, options, rootSegsToSkip);
    }

    public void registerReplicator(final String id) {
        checkSuperUser();
        session.registerReplicator(id);
    }

    public void unregisterReplicator(final String id) {
        checkSuperUser();
        session.unregisterReplicator(id);
    }

    public IterableIterator<String> getReplicators() {
        return session.getReplicators();
    }

    public IterableIterator<String> getReplicators(final String nodeName) {
        return session.getReplicators(nodeName);
    }

    public void shutdown(final String replicatorIds[]) {
        checkSuperUser();
        session.shutdown(replicatorIds);
    }

    public void shutdown(final String nodeName, final String replicatorIds[]) {
        checkSuperUser();
        session.shutdown(nodeName, replicatorIds);
    }

    public void suspendDiskWrites(final int options) {
        checkSuperUser();
        session.suspendDiskWrites(options);
    }

    public void suspendDiskWrites(final String nodeName, final int options) {
        checkSuperUser();
        session.suspendDiskWrites(nodeName, options);
    }

    public void resumeDiskWrites() {
        checkSuperUser();
        session.resumeDiskWrites();
    }

    public void resumeDiskWrites(final String nodeName) {
        checkSuperUser();
        session.resumeDiskWrites(nodeName);
    }

    public void reconfigureReplicator(final String master, final String replicatorId) {
        checkSuperUser();
        session.reconfigureReplicator(master, replicatorId);
    }

    public void addNode(final String nodeName, final String host, final int port, final String logPath) {
        // No check here, because addNodeWithLogConfig performs it. The single path is wrapped in a
        // LogConfiguration for the node.
        addNodeWithLogConfig(nodeName, host, port, new LogConfiguration(nodeName, logPath));
    }

    public void addNodeWithLogConfig(final String nodeName, final String host, final int port, final MinetraLogConfigurationIf logConfig) {
        checkSuperUser();
        // A null configuration becomes a LogConfiguration with a null path for the node, so the
        // session always receives a configuration object.
        session.addNode(nodeName, host, port, logConfig == null ? new LogConfiguration(nodeName, (String) null) : logConfig);
    }

    public void removeNode(final String nodeName) {
        checkSuperUser();
        session.removeNode(nodeName);
    }

    public void updateNode(final String nodeName, final String host, final int port, final String logPath) {
        checkSuperUser();
        // Unlike addNode, updateNode hands the plain path to the session without wrapping it in a
        // LogConfiguration.
        session.updateNode(nodeName, host, port, logPath);
    }

    public boolean isNodeAlive(final String nodeName) {
        return session.isNodeAlive(nodeName);
    }

    public List<MinetraNodeServerInfoIf> getAllNodeServerInfo() {
        return session.getAllNodeServerInfo();
    }

    public MinetraLogConfigurationIf getNodeLogConfiguration(final String nodeName) {
        // A new view is built on each call, bound to this session and node name. Nothing is
        // fetched until one of its methods runs.
        return new NodeLogConfiguration(session, nodeName);
    }

}
