/*
 * Path mapper that returns "log" only when no database name is given, and null otherwise. basePath
 * and type are not used.
 */
package com.minetra.core;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.IOException;

public class LogPathMapper implements MinetraFederationFactoryIf.PathMapper {
  @Override
  public String getPath(String basePath, String databaseName, String type) throws IOException {
    if (databaseName != null) {
      return null;
    }
    return "log";
  }
}
