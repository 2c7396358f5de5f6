/*
 * Counts the objects that use each driver and closes a driver when its last user unregisters. Both
 * the map and the user sets compare by identity, so a user is counted once per driver however
 * often it registers. For example, if the main frame and one other window register the same
 * driver, the first to unregister leaves it open and the second closes it.
 */
package com.minetra.adminclient;

import com.minetra.core.interfaces.MinetraDriverIf;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of the windows and services of the admin client that use a driver; when the last
 * of them stops using it, the driver is closed.
 */
public final class DriverRegistry {

    private static final Map<MinetraDriverIf, Set<Object>> USERS = new IdentityHashMap<MinetraDriverIf, Set<Object>>();

    private DriverRegistry() {
    }

    public static synchronized void registerDriverUser(MinetraDriverIf driver, Object user) {
        Set<Object> users = USERS.get(driver);
        if (users == null) {
            users = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
            USERS.put(driver, users);
        }
        users.add(user);
    }

    public static synchronized void unregisterDriverUser(MinetraDriverIf driver, Object user) {
        Set<Object> users = USERS.get(driver);
        // Unregistering a user that was never registered, or unregistering it twice, does nothing
        // and cannot close the driver.
        if (users == null || !users.remove(user)) {
            return;
        }
        if (users.isEmpty()) {
            // The entry is dropped before the driver is closed, so a later registration starts a
            // fresh set.
            USERS.remove(driver);
            if (driver.isInitialized()) {
                driver.close();
            }
        }
    }
}
