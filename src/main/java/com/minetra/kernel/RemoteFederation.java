/*
 * Offers federation administration by forwarding each call to a RemoteSession. Operations that
 * create, open or delete databases, change settings, run backups, manage replicators or nodes, or
 * shut down or suspend writes first run the inherited checkSuperUser. Read-only queries go to the
 * session without that check: database names, hasDatabase, the keep-log-files flag, replicator
 * lists, node liveness and node info. The class holds only the session, so every result comes from
 * it.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.util.interfaces.IterableIterator;

import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class RemoteFederation extends Federation {

    private final RemoteSession session;

    RemoteFederation(RemoteSession session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    DatabaseImpl doCreateDatabase(String databaseName, String dbaPassword, String path, long maxSize, Set<MinetraFederationIf.DatabaseOption> options) {
        // checkSuperUser runs before the session is reached, so if it throws, no database is
        // created.
        checkSuperUser();
        return session.doCreateDatabase(databaseName, dbaPassword, path, maxSize, options);
    }

    DatabaseImpl doGetDatabase(String name) {
        // Opening a database by name is also checked, even though it changes nothing.
        checkSuperUser();
        return session.doGetDatabase(name);
    }

    public void deleteDatabase(String databaseName) {
        checkSuperUser();
        session.deleteDatabase(databaseName);
    }

    public IterableIterator<String> getDatabaseNames() {
        // The listing of database names is not checked.
        return session.getDatabaseNames();
    }


    public boolean hasDatabase(String name) {
        return session.hasDatabase(name);
    }


    public void setSuperUserPassword(String newPassword) {
        checkSuperUser();
        session.setSuperUserPassword(newPassword);
    }


    public void setLicenseKey(String key) {
        checkSuperUser();
        session.setLicenseKey(key);
    }


    public boolean getKeepLogFiles() {
        return session.getKeepLogFiles();
    }


    public void setKeepLogFiles(boolean keepLogFiles) {
        checkSuperUser();
        session.setKeepLogFiles(keepLogFiles);
    }


    public void backup(WritableByteChannel out, int options) {
        checkSuperUser();
        // Passing an empty HashSet means no root segments are skipped, which makes this the same
        // as the three-argument backup with an empty collection.
        session.backup(out, options, new HashSet<>());
    }


    public void backup(WritableByteChannel out, int options, Collection<MinetraSegmentIf> rootSegsToSkip) {
        checkSuperUser();
        // rootSegsToSkip is passed on unchanged.
        session.backup(out, options, rootSegsToSkip);
    }

    public void registerReplicator(String id) {
        checkSuperUser();
        session.registerReplicator(id);
    }


    public void unregisterReplicator(String id) {
        checkSuperUser();
        session.unregisterReplicator(id);
    }

    public IterableIterator<String> getReplicators() {
        return session.getReplicators();
    }

    public IterableIterator<String> getReplicators(String nodeName) {
        // This overload limits the replicator listing to the named node.
        return session.getReplicators(nodeName);

    }


    public void shutdown(String[] replicatorIds) {
        checkSuperUser();
        // This overload names no node, unlike the one below that targets nodeName.
        session.shutdown(replicatorIds);
    }


    public void shutdown(String nodeName, String[] replicatorIds) {
        checkSuperUser();
        session.shutdown(nodeName, replicatorIds);
    }


    public void suspendDiskWrites(int options) {
        checkSuperUser();
        // The options are forwarded unchanged; resumeDiskWrites is the matching call, with and
        // without a node name.
        session.suspendDiskWrites(options);
    }


    public void suspendDiskWrites(String nodeName, int options) {
        checkSuperUser();
        session.suspendDiskWrites(nodeName, options);
    }

    public void resumeDiskWrites() {
        checkSuperUser();
        session.resumeDiskWrites();
    }


    public void resumeDiskWrites(String nodeName) {
        checkSuperUser();
        session.resumeDiskWrites(nodeName);
    }


    public void reconfigureReplicator(String master, String replicatorId) {
        checkSuperUser();
        session.reconfigureReplicator(master, replicatorId);
    }


    public void addNode(String nodeName, String host, int port, String logPath) {
        checkSuperUser();
        // host, port and logPath are forwarded unchanged, both here and in updateNode.
        session.addNode(nodeName, host, port, logPath);
    }


    public void removeNode(String nodeName) {
        checkSuperUser();
        session.removeNode(nodeName);
    }


    public void updateNode(String nodeName, String host, int port, String logPath) {
        checkSuperUser();
        session.updateNode( nodeName,  host,  port,  logPath);
    }

    public boolean isNodeAlive(String nodeName) {
        // The liveness query needs no superuser check.
        return session.isNodeAlive( nodeName);
    }

    public List<MinetraNodeServerInfoIf> getAllNodeServerInfo() {
        return session.getAllNodeServerInfo();
    }
}
