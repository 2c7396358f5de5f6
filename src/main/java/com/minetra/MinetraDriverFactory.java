package com.minetra;

import com.minetra.core.DriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.File;
import java.nio.channels.SeekableByteChannel;

/**
 * See {@link DriverFactory}.
 */
public final class MinetraDriverFactory {

    /**
     * Private constructor.
     */
    private MinetraDriverFactory() {
    }

    /**
     * Returns the current version of xDB as a string.
     * 
     * @return the current Minetra version
     */
    public static String getMinetraVersion() {
        // Every method delegates to DriverFactory.getInstance(), so this class keeps no state of
        // its own and all callers share the same underlying factory.
        return DriverFactory.getInstance().getMinetraVersion();
    }

    /**
     * Returns the bootstrap file name of the default driver.
     * 
     * @return the bootstrap file name
     */
    public static String getBootstrapFileName() {
        return DriverFactory.getInstance().getBootstrapFileName();
    }

    /**
     * Returns the default Minetra driver/environment.
     * 
     * @return the default Minetra driver
     */
    public static MinetraDriverIf getDriver() {
        // Uses the default bootstrap file, the one reported by getBootstrapFileName().
        return DriverFactory.getInstance().getDriver();
    }

    /**
     * Returns an Minetra driver/environment for the given bootstrap file name and
     * the default node name.
     * 
     * @param bootstrapFileName
     *            full path of the bootstrap file, or a URL of the server, ie
     *            minetra://server:port/filename
     * @return an Minetra driver
     */
    public static MinetraDriverIf getDriver(String bootstrapFileName) {
        return DriverFactory.getInstance().getDriver(bootstrapFileName);
    }

    /**
     * Returns an Minetra driver/environment for the given bootstrap file name and
     * the given node name.
     * 
     * @param bootstrapFileName
     *            full path of the bootstrap file, or a URL of the server, ie
     *            minetra://server:port/filename
     * @param nodeName
     *            name of the node created when starting this driver
     * 
     * @return an Minetra driver
     */
    public static MinetraDriverIf getDriver(String bootstrapFileName,
            String nodeName) {
        // The node name given here names the node that is created when this driver starts.
        return DriverFactory.getInstance().getDriver(bootstrapFileName,
                nodeName);
    }

    /**
     * Returns an Minetra driver for the given backups.
     * 
     * @param workDir
     *            a working directory for the driver
     * 
     * @param backups
     *            a SeekableByteChannel or a set of SeekableByteChannel(s).
     * 
     * @return an Minetra driver
     */
    public static MinetraDriverIf getBackupDriver(File workDir,
            SeekableByteChannel... backups) {
        // The varargs form accepts a single channel or several; they are passed on as one array,
        // in the caller's order.
        return DriverFactory.getInstance().getBackupDriver(workDir, backups);
    }

    /**
     * Returns an Minetra driver for the given backups, using the given node name.
     * 
     * @param nodeName
     *            name of the node of the backup driver
     * @param workDir
     *            a working directory for the driver
     * @param backups
     *            a SeekableByteChannel or a set of SeekableByteChannel(s).
     * 
     * @return an Minetra driver
     */
    public static MinetraDriverIf getBackupDriver(String nodeName, File workDir,
            SeekableByteChannel... backups) {
        // Same as the overload without a node name, except that the backup driver's node is named
        // explicitly.
        return DriverFactory.getInstance().getBackupDriver(nodeName, workDir,
                backups);
    }

    /**
     * Returns the factory that creates {@link com.minetra.core.interfaces.MinetraFederationIf}s.
     * 
     * @return the current {@link com.minetra.core.interfaces.MinetraFederationFactoryIf}
     */
    public static MinetraFederationFactoryIf getFederationFactory() {
        // The returned federation factory also reads backup metadata, as BackupManagementFrame
        // does.
        return DriverFactory.getInstance().getFederationFactory();
    }

}
