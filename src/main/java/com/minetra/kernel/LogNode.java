/*
 * Bundles a log node's fixed identity (name, log ID, primary flag and server ID) with a host, a
 * port and a keep-log-files flag that stay changeable. Directory operations are passed through to
 * the node's LogConfiguration, so they change the list that configuration shares with its other
 * holders.
 */
package com.minetra.kernel;

public final class LogNode {
    private final String name;
    private String host;
    private final LogConfiguration logConfiguration;
    private final long logId;
    private boolean keepLogFiles;
    private int port;
    private final boolean primary;
    private final String serverId;

    LogNode(String name, String host, LogConfiguration logConfiguration, long logId, boolean keepLogFiles, int port, boolean primary, String serverId) {
        this.name = name;
        this.host = host;
        this.logConfiguration = logConfiguration;
        this.logId = logId;
        this.keepLogFiles = keepLogFiles;
        this.port = port;
        this.primary = primary;
        this.serverId = serverId;
    }

    /**
     * name of the log node
     */
    String getName() {
        return name;
    }

    String getHost() {
        return host;
    }

    /**
     * configuration of the log node
     */
    LogConfiguration getLogConfiguration() {
        return logConfiguration;
    }

    void addDirectory(LogDirectory aPath) {
        logConfiguration.addDirectory(aPath);
    }

    void removeDirectory(LogDirectory aPath) {
        // Removal matches by LogDirectory.equals, so a disabled directory is removed only by
        // passing the same instance.
        logConfiguration.removeDirectory(aPath);
    }

    void setPrimaryPath(String aPrimary) {
        // The configuration must already hold at least one directory, since its first entry is
        // overwritten.
        logConfiguration.setPrimaryPath(aPrimary);
    }

    /**
     * ID of the log node
     */
    long getLogId() {
        return logId;
    }

    /**
     * Indicates if log files should be kept
     */
    boolean isKeepLogFiles() {
        return keepLogFiles;
    }

    void setKeepLogFiles(boolean aKeepLogFiles) {
        keepLogFiles = aKeepLogFiles;
    }

    /**
     * Indexes are checked only by assertions in LogConfiguration; an index outside the list makes
     * List.get throw.
     */
    boolean isDirectoryUsable(int idx) {
        return logConfiguration.isDirectoryUsable(idx);
    }

    void disableDirectory(int index) {
        logConfiguration.disableDirectory(index);
    }

    int getPort() {
        return port;
    }

    boolean isPrimary() {
        return primary;
    }

    void setHost(String host) {
        this.host = host;
    }

    void setPort(int port) {
        this.port = port;
    }

}
