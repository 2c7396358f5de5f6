package com.minetra.core;

import com.google.common.collect.Maps;
import com.minetra.error.Assert;
import com.minetra.util.Pair;

import java.util.Map;

/**
 * The driver for a node of a FDS federation.
 */
public final class RemotePrimaryDriver extends MinetraDriver {

    /**
     * The driver Map key is a pair of boot file and node name.
     */
    private final Map<Pair<String, String>, MinetraDriver> subDriverMap = Maps.newHashMap();

    /**
     * Creates a new federated driver
     * 
     * @param bootfileURL The URL to the federation boot file to use
     * @param nodeName The node name to use.
     */
    RemotePrimaryDriver(String bootfileURL, String nodeName) {
        super(bootfileURL, nodeName);
    }

    /**
     * This method provides the driver responsible for the databases the user linked on behalf of the given node. If none
     * is available it creates a new one and returns that. Also keeps track of all existing sub-drivers.
     * 
     * @param bootfileURL The url to the boot file responsible for the federated database
     * @param nodeName The name of the node for which a driver is wanted.
     */
    public synchronized MinetraDriver getSubDriver(String bootfileURL, String nodeName) {
        Assert.paramNotNull(nodeName, "nodeName");
        // At most one sub-driver exists per boot file and node name pair; later calls with the
        // same pair return it.
        MinetraDriver driver = this.subDriverMap.get(composeDriverMapKey(bootfileURL, nodeName));
        if (driver == null) {
            driver = new MinetraDriver(bootfileURL, nodeName);
            this.subDriverMap.put(composeDriverMapKey(bootfileURL, nodeName), driver);
        }
        return driver;
    }

    @Override
    public synchronized void close() {
        // Sub-drivers are closed before this driver, and the map is cleared so a later
        // getSubDriver creates new ones.
        for (MinetraDriver driver : this.subDriverMap.values()) {
            driver.close();
        }
        this.subDriverMap.clear();
        super.close();
    }

    @Override
    public synchronized void kill() {
        // Same order as close: sub-drivers first, then this driver itself.
        for (MinetraDriver driver : this.subDriverMap.values()) {
            driver.kill();
        }
        this.subDriverMap.clear();
        super.kill();
    }

}
