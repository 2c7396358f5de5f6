/*
 * Holds a node name and an ordered list of log directories whose first entry is the primary one.
 * String paths become entries with no absolute path and the usable flag set; the string-based
 * interface methods read only directory names, while changes go through the LogDirectory-based
 * methods, which edit the same list that getLogDirectories returns.
 */
package com.minetra.kernel;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraLogConfigurationIf;

import java.util.List;

public class LogConfiguration implements MinetraLogConfigurationIf {
    private final String nodeName;
    private final List<LogDirectory> paths;

    public LogConfiguration(String aPrimaryPath) {
        this("primary", aPrimaryPath);
    }

    public LogConfiguration(String aNodeName, String aPrimaryPath) {
        // A null primary path gives an empty list, so getPrimaryPath later returns null rather
        // than an entry with a null name.
        this(aNodeName, aPrimaryPath == null ? Lists.newArrayList() : Lists.newArrayList(aPrimaryPath));
    }

    public LogConfiguration(String aNodeName, List<String> aPaths) {
        nodeName = aNodeName;
        paths = Lists.newArrayListWithExpectedSize(aPaths.size());
        for (String path : aPaths) {
            paths.add(new LogDirectory(path, null));
        }
    }

    public LogConfiguration(List<LogDirectory> paths, String aNodeName) {
        this.nodeName = aNodeName;
        // The given list is kept, not copied, so the caller and this object share it.
        this.paths = paths;
    }

    private final static Function<LogDirectory, String> dirExtractor = new Function<LogDirectory, String>() {
        @Override
        public String apply(LogDirectory path) {
            return path.getDir();
        }
    };

    @Override
    public List<String> getPaths() {
        // Copies the transformed view, so the result is a snapshot of the names that later list
        // changes don't alter.
        return ImmutableList.copyOf(Lists.transform(paths, dirExtractor));
    }

    public List<LogDirectory> getLogDirectories() {
        return paths;
    }

    @Override
    public String getPrimaryPath() {
        return paths.isEmpty() ? null : paths.get(0).getDir();
    }

    public LogDirectory getPrimaryDirectory() {
        return paths.isEmpty() ? null : paths.get(0);
    }

    public void setPrimaryPath(String aPrimary) {
        // Replaces the first entry with a new usable one that has no absolute path; on an empty
        // list List.set throws IndexOutOfBoundsException.
        paths.set(0, new LogDirectory(aPrimary, null));
    }

    @Override
    public void addLogDirectory(String path) {
        throw new UnsupportedOperationException();
    }

    public void addDirectory(LogDirectory path) {
        paths.add(path);
    }

    @Override
    public void removeLogDirectory(String path) {
        throw new UnsupportedOperationException();
    }

    public void removeDirectory(LogDirectory path) {
        // List.remove matches with LogDirectory.equals, so an entry marked unusable is removed
        // only when this exact instance is passed.
        paths.remove(path);
    }

    public String getNodeName() {
        return nodeName;
    }

    public void disableDirectory(int idx) {
        assert idx >= 0 && idx < getLogDirectories().size();
        getLogDirectories().get(idx).setUsable(false);
    }

    public boolean isDirectoryUsable(int idx) {
        assert idx >= 0 && idx < getLogDirectories().size();
        return getLogDirectories().get(idx).isUsable();
    }

    public boolean isEmpty() {
        return paths.isEmpty();
    }

    public int getSize() {
        return paths.size();
    }
}
