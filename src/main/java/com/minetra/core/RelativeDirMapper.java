package com.minetra.core;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.IOException;

/**
 * Path mapper that maps paths without a database to the relative "log" directory and leaves database paths unmapped.
 */
public class RelativeDirMapper implements MinetraFederationFactoryIf.PathMapper {

    @Override
    public String getPath(String originalPath, String databaseName, String segmentId) throws IOException {
        if (databaseName != null)
            return null; // database paths are not mapped
        // Every path without a database maps to the same relative directory, whatever the original
        // path or segment.
        return "log";
    }
}
