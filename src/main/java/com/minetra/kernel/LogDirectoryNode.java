/*
 * Routes log directory additions and removals for one named node to the local server, after
 * checking that the path is non-empty and that the server accepts changes. The node name given at
 * construction identifies the node in each server call.
 */
package com.minetra.kernel;

import com.minetra.error.MinetraException;

import java.util.List;

/**
 * Log configuration of a node whose log directory changes go through the
 * local server.
 */
public class LogDirectoryNode extends LogConfiguration {
    private final LocalServer server;

    public LogDirectoryNode(String nodeName, List<LogDirectory> paths,
            LocalServer server) {
        super(paths, nodeName);
        this.server = server;
    }

    @Override
    public void addLogDirectory(String path) {
        // Both null and the empty string are rejected here, before the server is touched.
        if (path == null || "".equals(path)) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER,
                    "new log directory cannot be null");
        }
        server.checkNotReadOnly();
        server.addLogDirectory(getNodeName(), path);
    }

    @Override
    public void removeLogDirectory(String path) {
        if (path == null || "".equals(path)) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER,
                    "log directory to remove cannot be null");
        }
        server.checkNotReadOnly();
        server.removeLogDirectory(getNodeName(), path);
    }
}
