/*
 * Holds one cluster node's settings. The name, log id, primary flag and server id are fixed at
 * construction. The host, port, log path and keep-log-files flag can be changed through
 * package-private setters. All access is package-private.
 */
package com.minetra.kernel;

public final class Node {
    private final String name;
    private String host;
    private String logPath;
    private final long logId;
    private boolean keepLogFiles;
    private int port;
    /**
     * No setter exists, so a node's primary role stays as constructed for the life of the object.
     */
    private final boolean primary;
    private final String serverId;

    Node(String name, String host, String logPath, long logId, boolean keepLogFiles, int port, boolean primary,
            String serverId) {
        this.name = name;
        this.host = host;
        this.logPath = logPath;
        this.logId = logId;
        this.keepLogFiles = keepLogFiles;
        this.port = port;
        this.primary = primary;
        this.serverId = serverId;
    }

    String getName() {
        return name;
    }

    String getHost() {
        return host;
    }

    String getLogPath() {
        return logPath;
    }

    void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    long getLogId() {
        return logId;
    }

    boolean isKeepLogFiles() {
        return keepLogFiles;
    }

    void setKeepLogFiles(boolean keepLogFiles) {
        this.keepLogFiles = keepLogFiles;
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
