/*
 * Maps any path to the relative path "log" when no database name is given, and to null otherwise.
 */
package com.minetra.core;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.IOException;

public class LogPathMapper implements MinetraFederationFactoryIf.PathMapper {

    public String getPath(String originalPath, String databaseName, String segmentId) throws IOException {
        if( databaseName != null ) return null;
        return "log";
    }

}
