/*
 * Reads and changes the log directories of one node through the remote session, with the node name
 * fixed at construction. getPaths passes 0 to the session's path query, and getPrimaryPath passes
 * 1 and expects a one-element list. Adding or removing a directory first requires super-user
 * rights and then passes 0 or 1 to the session.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraLogConfigurationIf;

import java.util.List;

public class NodeLogConfiguration implements MinetraLogConfigurationIf {
    private final RemoteSession session;
    private final String nodeName;

    public NodeLogConfiguration(final RemoteSession session, final String nodeName) {
        this.session = session;
        this.nodeName = nodeName;
    }

    public List<String> getPaths() {
        return session.getNodeLogPaths(nodeName, 0);
    }

    public String getPrimaryPath() {
        // With assertions enabled, the session is queried twice.
        assert session.getNodeLogPaths(nodeName, 1).size() == 1;
        return session.getNodeLogPaths(nodeName, 1).get(0);
    }

    public void addLogDirectory(final String path) {
        session.checkSuperUser();
        session.manageNodeLogPath(nodeName, path, 0);
    }

    public void removeLogDirectory(final String path) {
        session.checkSuperUser();
        session.manageNodeLogPath(nodeName, path, 1);
    }
}
