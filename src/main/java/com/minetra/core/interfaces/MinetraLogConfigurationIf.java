package com.minetra.core.interfaces;

import java.util.List;

/** Represents the configuration of a log, comprising several paths. The first path is the primary
 * one where new log entries must be written to.
 */
public interface MinetraLogConfigurationIf {

    /**
     * The path that receives new log entries. It is the first element of getPaths.
     */
    public String getPrimaryPath();

    /**
     * All paths managed by the log, primary first. The list reflects addLogDirectory and
     * removeLogDirectory.
     */
    public List<String> getPaths();

    /** Add a new path to the log configuration.
     * @param path the path to add
     */
    public void addLogDirectory(String path);

    /** Remove a path from the list of paths managed by the log.
     * @param path the log path to remove
     */
    public void removeLogDirectory(String path);

}
