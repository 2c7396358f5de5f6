/*
 * Gives a federation view backed by a remote session, forwarding each call with its arguments
 * unchanged. Calls that create, open or delete databases, change the password, license key or log
 * setting, run backups, manage replicators and nodes, or suspend and resume disk writes first run
 * checkSuperUser. Read-only queries such as database names, replicator lists, node liveness and
 * node info go to the session without that check. The class keeps no state besides the session.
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

/**
 * Federation whose operations are delegated to a RemoteSession. Administrative operations
 * require the super user.
 */
final class RemoteFederation extends AbstractFederation {

	private final RemoteSession session;

	RemoteFederation(RemoteSession session) {
		this.session = session;
	}

	@Override
    public Session getSession() {
		return session;
	}

	@Override
    DatabaseImpl doCreateDatabase(String databaseName, String dbaPassword, String path, long maxSize,
            Set<MinetraFederationIf.DatabaseOption> options) {
		// checkSuperUser runs before the session is contacted, so the check comes ahead of any
		// session-side work for this request.
		checkSuperUser();
		return session.doCreateDatabase(databaseName, dbaPassword, path, maxSize, options);
	}

	@Override
    DatabaseImpl doGetDatabase(String name) {
		checkSuperUser();
		return session.doGetDatabase(name);
	}

	@Override
    public void deleteDatabase(String databaseName) {
		checkSuperUser();
		session.deleteDatabase(databaseName);
	}

	@Override
    public IterableIterator<String> getDatabaseNames() {
		// Listing and existence queries skip checkSuperUser, so any session user can see which
		// databases exist.
		return session.getDatabaseNames();
	}

	@Override
    public boolean hasDatabase(String name) {
		return session.hasDatabase(name);
	}

	@Override
    public void setSuperUserPassword(String newPassword) {
		checkSuperUser();
		session.setSuperUserPassword(newPassword);
	}

	@Override
    public void setLicenseKey(String key) {
		checkSuperUser();
		session.setLicenseKey(key);
	}

	@Override
    public boolean getKeepLogFiles() {
		// Reading the keep-log-files setting needs no super user check, while setKeepLogFiles
		// below runs one.
		return session.getKeepLogFiles();
	}

	@Override
    public void setKeepLogFiles(boolean keepLogFiles) {
		checkSuperUser();
		session.setKeepLogFiles(keepLogFiles);
	}

	@Override
    public void backup(WritableByteChannel out, int options) {
		checkSuperUser();
		// Passes a new empty set as the segments to skip, so this overload behaves like the
		// three-argument form given an empty collection.
		session.backup(out, options, new HashSet<MinetraSegmentIf>());
	}

	@Override
    public void backup(WritableByteChannel out, int options, Collection<MinetraSegmentIf> rootSegsToSkip) {
		checkSuperUser();
		session.backup(out, options, rootSegsToSkip);
	}

	@Override
    public void registerReplicator(String id) {
		checkSuperUser();
		session.registerReplicator(id);
	}

	@Override
    public void unregisterReplicator(String id) {
		checkSuperUser();
		session.unregisterReplicator(id);
	}

	@Override
    public IterableIterator<String> getReplicators() {
		return session.getReplicators();
	}

	@Override
    public IterableIterator<String> getReplicators(String nodeName) {
		return session.getReplicators(nodeName);
	}

	@Override
    public void shutdown(String[] replicatorIds) {
		checkSuperUser();
		// The overloads without a node name pass none on, leaving the choice of node to the
		// session.
		session.shutdown(replicatorIds);
	}

	@Override
    public void shutdown(String nodeName, String[] replicatorIds) {
		checkSuperUser();
		session.shutdown(nodeName, replicatorIds);
	}

	@Override
    public void suspendDiskWrites(int options) {
		checkSuperUser();
		session.suspendDiskWrites(options);
	}

	@Override
    public void suspendDiskWrites(String nodeName, int options) {
		checkSuperUser();
		session.suspendDiskWrites(nodeName, options);
	}

	@Override
    public void resumeDiskWrites() {
		checkSuperUser();
		session.resumeDiskWrites();
	}

	@Override
    public void resumeDiskWrites(String nodeName) {
		checkSuperUser();
		session.resumeDiskWrites(nodeName);
	}

	@Override
    public void reconfigureReplicator(String master, String replicatorId) {
		checkSuperUser();
		session.reconfigureReplicator(master, replicatorId);
	}

	@Override
    public void addNode(String nodeName, String host, int port, String logPath) {
		checkSuperUser();
		session.addNode(nodeName, host, port, logPath);
	}

	@Override
    public void removeNode(String nodeName) {
		checkSuperUser();
		session.removeNode(nodeName);
	}

	@Override
    public void updateNode(String nodeName, String host, int port, String logPath) {
		checkSuperUser();
		session.updateNode(nodeName, host, port, logPath);
	}

	@Override
    public boolean isNodeAlive(String nodeName) {
		// Node liveness and server info are read without checkSuperUser, unlike adding, removing
		// or updating nodes.
		return session.isNodeAlive(nodeName);
	}

	@Override
    public List<MinetraNodeServerInfoIf> getAllNodeServerInfo() {
		return session.getAllNodeServerInfo();
	}

}
