package com.minetra.core.interfaces;

import java.io.File;
import java.nio.channels.SeekableByteChannel;

/**
 * Entry point for obtaining drivers. getMinetraVersion reports this driver's version; the server's
 * version comes from MinetraDriverIf.getServerVersion. getDriver(String) accepts either a local
 * bootstrap file path or a host:port string naming the server that runs the federation. A backup
 * driver reads the first volume from a File and any further volumes from the channels, which may
 * be omitted.
 */
public interface MinetraDriverFactoryIf {
    /** Returns the version of this X-Hive driver. This is not the version of
     * the server that you will be connecting to.
     * @return the version string of the driver
     */
    public String getMinetraVersion();

    /** Returns the bootstrap file for X-Hive.
     * @return Returns the bootstrap file name.
     */
    public String getBootstrapFileName();

    /** Returns the default driver
     * @return the default driver
     */
    public MinetraDriverIf getDriver();

    /**
     * Returns a driver that uses the bootstrap file specified by {@code adminBootFileName}.
     * @param adminBootFileName the path to the bootstrap file of the local federation or
     *                     the host:port string pointing to the server that runs the federation
     * @return the driver
     */
  public MinetraDriverIf getDriver(String adminBootFileName);

  /** Allows client to specify Administrator password
     * @param adminBootFileName The path of the administration boot file
     * @param password The password of the Administrator
     * @return The driver object
     */
    public MinetraDriverIf getDriver(String adminBootFileName, String password);

    /** Gets backup driver for single backup volume
     *
     * @param backupFile a source for backup driver
     * @param channels additional sources of backup volumes
     * @return MinetraDriver
     */
    public MinetraDriverIf getBackupDriver(File backupFile, SeekableByteChannel... channels);

    /** Gets backup driver for single backup volume
     *
     * @param adminBootFileName The path of the administration boot file
     * @param backupFile a source for backup driver
     * @param channels additional sources of backup volumes
     * @return MinetraDriver
     */
    public MinetraDriverIf getBackupDriver(String adminBootFileName, File backupFile, SeekableByteChannel... channels);

    /** Get the object that is used to manage X-Hive federations
     *  (such as creating, deleting, backing up).
     * @return The object that implements the MinetraFederationFactoryIf interface.
     */
    public MinetraFederationFactoryIf getFederationFactory();

}
