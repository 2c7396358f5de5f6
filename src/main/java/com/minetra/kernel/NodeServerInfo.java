/*
 * Describes where a node's server runs, by host and port, and which log directories it uses, with
 * the first directory's name serving as its log path.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;

import java.util.List;

public class NodeServerInfo implements MinetraNodeServerInfoIf {
    private final String nodeName;
    private final String host;
    private final int port;
    private final List<LogDirectory> logPaths;

    public NodeServerInfo(String nodeName, String host, int port, String logPath) {
        // A single path becomes one usable entry with no absolute file.
        this(nodeName, host, port, Lists.newArrayList(new LogDirectory(logPath, null)));
    }

    public NodeServerInfo(String nodeName, String host, int port, List<LogDirectory> logPaths) {
        this.nodeName = nodeName;
        this.host = host;
        this.port = port;
        this.logPaths = logPaths;
    }

    @Override
    public String getNodeName() {
        return nodeName;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getLogPath() {
        assert logPaths != null && !logPaths.isEmpty();
        // Without assertions enabled, an empty list makes get(0) throw IndexOutOfBoundsException
        // and a null list throws NullPointerException.
        return logPaths.get(0).getDir();
    }

    public List<LogDirectory> getLogDirectories() {
        return logPaths;
    }
}
