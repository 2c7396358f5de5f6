package com.minetra.core.interfaces;

/**
 * Obtain information about an X-Hive server node.
 */
public interface MinetraNodeServerInfoIf {

    /** Name of the node of which info is being collected */ 
    public String getNodeName();
    /** Returns the hostname or address string of the node (possible null) */
    public String getHost();
    /** Returns the port on which the server is running */ 
    public int getPort();
    /** Path to the log files that this instance is running off of */
    public String getLogPath();
}
