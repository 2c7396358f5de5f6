package com.minetra.core;

import com.minetra.kernel.Server;
import com.minetra.kernel.PageCacheImpl;
import com.minetra.kernel.WorkFileManager;

import java.io.File;
import java.nio.channels.SeekableByteChannel;

import javax.net.SocketFactory;

/**
 * A BackupDriver can be used to create a backup federation.
 */
final class BackupDriver extends FederationDriver {

	private final WorkFileManager store;
	
	/**
	 * True while a temporary server is started under the primary node name
	 */
	private boolean runningAsPrimary;
	
	BackupDriver(String nodeName, File workDir, SeekableByteChannel... backups) {
		// There is no bootstrap file. Storage comes from the work file manager built below.
		super(null, nodeName);
		// Without a work directory, temporary files are placed in java.io.tmpdir.
		this.store = new WorkFileManager(
				workDir == null ? new File(System.getProperty("java.io.tmpdir")) : workDir,
				backups);
	}  

	@Override
	protected Server createServer(PageCacheImpl pageCache, SocketFactory socketFactory) {
		// The store is initialized before any server is created on it.
		store.init();
		// For a non-primary node, first start and stop a server that reports itself as primary
		if (!"primary".equals(getNodeName())) {
			// getNodeName takes the same lock, so other threads wait until the temporary server is
			// stopped. Only calls made on this thread during Server.create see "primary".
			synchronized (this) {
				try {
					runningAsPrimary = true;
					Server primary = Server.openBackupServer(this, store, pageCache, isRecoveryForced());
					primary.shutdown(null, 0L);
				}
				finally {
					// Reset in finally so a failed start does not leave the node reporting itself
					// as primary.
					runningAsPrimary = false;
				}				
			}
		}
		return Server.openBackupServer(this, store, pageCache, isRecoveryForced());
	}

	@Override
	public String getNodeName() {
		synchronized (this) {
			return runningAsPrimary ? "primary" : super.getNodeName();
		}
	}
	
	@Override
	public String toString() {
		return MinetraVersion.getMinetraVersionNumber() + " backup driver";
	}

	/**
	 * Intentionally empty; this driver has no MBeans to unregister.
	 */
	@Override
	protected void unregisterMBeans() {    	
	}

}
