/*
 * Describes one log directory by its configured name, an optional absolute File and a usable flag
 * that can be cleared later. Equality depends on that flag: two distinct objects match only when
 * both are usable, and then by the same file on disk when both have absolute paths, else by name.
 */
package com.minetra.kernel;

import com.minetra.error.MinetraException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class LogDirectory {
    private final String dir;
    private final File absoluteDir;
    private boolean usable;

    LogDirectory(String dir, File absoluteDir) {
        this(dir, absoluteDir, true);
    }

    LogDirectory(String dir, File absoluteDir, boolean usable) {
        this.dir = dir;
        this.absoluteDir = absoluteDir;
        this.usable = usable;
    }

    public String getDir() {
        return dir;
    }

    public File getAbsoluteDir() {
        return absoluteDir;
    }

    public boolean isUsable() {
        return usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }

    @Override
    public String toString() {
        // Without an absolute path the text is empty, even when a name is set.
        if (absoluteDir == null) {
            return "";
        }

        try {
            return absoluteDir.getCanonicalPath();
        } catch (IOException e) {
            // Falls back to the configured name when the canonical path can't be resolved.
            return dir;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dir == null) ? 0 : dir.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (usable ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof LogDirectory)) {
            return false;
        }
        LogDirectory other = (LogDirectory) obj;
        // only two usable directories can be equal
        if (!(this.usable && other.usable)) {
            return false;
        }
        // If either side lacks an absolute path, the names decide, and two null names count as
        // equal.
        if (this.absoluteDir == null || other.absoluteDir == null) {
            return (dir == null) ? other.dir == null : dir.equals(other.dir);
        }
        Path path1 = this.absoluteDir.toPath();
        Path path2 = other.absoluteDir.toPath();
        if (path1 != null && path2 != null) {
            boolean ret;
            try {
                // Asks the file system, so different paths to one directory match; if that check
                // fails with IOException, such as for a missing file, plain Path equality decides.
                ret = Files.isSameFile(path1, path2);
            } catch (IOException e) {
                ret = path1.equals(path2);
            }
            return ret;
        } else {
            throw new MinetraException(MinetraException.IO_ERROR, "absolute path cannot be null.");
        }
    }
}
