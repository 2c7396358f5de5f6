package com.minetra.core;

import com.google.common.collect.Maps;
import com.minetra.error.Assert;
import com.minetra.util.Pair;

import java.util.Map;

/**
 * Federation driver that caches further drivers by boot file url and node name.
 * Closing or killing it closes or kills all cached drivers as well.
 */
public final class DriverCache extends FederationDriver {
  
  private final Map<Pair<String,String>, FederationDriver> drivers = Maps.newHashMap();
  
  DriverCache(String bootFileName, String nodeName) {
    super(bootFileName, nodeName);
  }

  /**
   * Returns the cached driver for this url and node name, and creates and caches it on the first
   * request.
   */
  public synchronized FederationDriver getCachedDriver(String url, String nodeName) {
    Assert.paramNotNull(nodeName, "nodeName");
    FederationDriver driver = drivers.get(createKey(url, nodeName));
    if (driver == null) {
      driver = new FederationDriver(url, nodeName);
      drivers.put(createKey(url, nodeName), driver);
    }
    return driver;
  }

  @Override
  public synchronized void close() {
    // Cached drivers are closed before this one. The map is then emptied, so a later getCachedDriver
    // call creates new drivers.
    for(FederationDriver driver: drivers.values()) {
      driver.close();
    }
    drivers.clear();
    super.close();
  }
  
  @Override
  public synchronized void kill() {
    for(FederationDriver driver: drivers.values()) {
      driver.kill();
    }
    drivers.clear();
    super.kill();
  }
}
