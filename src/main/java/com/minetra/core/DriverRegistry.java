/*
 * Caches one driver per URL and node name, building it on first request. On close or kill it shuts
 * down all cached drivers, then itself, holding the registry lock.
 */
package com.minetra.core;

import com.google.common.collect.Maps;
import com.minetra.error.Assert;
import com.minetra.util.Pair;

import java.util.Map;

public final class DriverRegistry extends MinetraDriverImpl {

    private final Map<Pair<String, String>, MinetraDriverImpl> driverCache = Maps.newHashMap();

    DriverRegistry(String bootFileName, String nodeName) {
        super(bootFileName, nodeName);
    }

    /**
     * A second call with an equal URL and node name returns the cached instance.
     */
    public synchronized MinetraDriverImpl getDriver(String url, String nodeName) {
        Assert.paramNotNull(nodeName, "nodeName");
        MinetraDriverImpl driver = driverCache.get(pairKey(url, nodeName));
        if (driver == null) {
            driver = new MinetraDriverImpl(url, nodeName);
            driverCache.put(pairKey(url, nodeName), driver);
        }
        return driver;
    }

    public synchronized void close() {
        for (MinetraDriverImpl driver : driverCache.values()) {
            driver.close();
        }
        // Clearing the cache lets a later getDriver build new drivers instead of returning closed
        // ones.
        driverCache.clear();
        super.close();
    }

    public synchronized void kill() {
        for (MinetraDriverImpl driver : driverCache.values()) {
            driver.kill();
        }
        driverCache.clear();
        super.kill();
    }

}
