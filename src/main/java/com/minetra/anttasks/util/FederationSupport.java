/*
 * Opens federation drivers from a bootstrap string. A string containing '#' names a federation
 * inside a federation set, which is opened through the federation set factory on a page cache. Any
 * other string, including null, goes to the driver factory. The one-argument and int overloads
 * initialize the driver if it is not yet initialized. The page-cache overload only initializes
 * federation set members, leaving other drivers for the caller to initialize.
 */
package com.minetra.anttasks.util;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.error.MinetraException;
import com.minetra.federationset.interfaces.MinetraFederationSetFactory;

import java.io.IOException;

/**
 * Opens the driver of a federation for the tools, the Ant tasks and the Spring data source. A
 * bootstrap of the form "set#name" names a federation inside a federation set; any other
 * bootstrap (a file, a minetra:// URL, or null for the default) is opened directly.
 */
public final class FederationSupport {

    /**
     * Created eagerly; all callers share the one instance, which holds no state.
     */
    private static final FederationSupport INSTANCE = new FederationSupport();

    private FederationSupport() {
    }

    public static FederationSupport getInstance() {
        return INSTANCE;
    }

    /**
     * The bootstrap used when none is given.
     */
    public static String getBootstrapFileName() {
        return MinetraDriverFactory.getBootstrapFileName();
    }

    /**
     * True when the bootstrap names a federation inside a federation set.
     */
    public static boolean isInFederationSet(String bootstrap) {
        // "set#main" is in a federation set; a file name or null is not.
        return bootstrap != null && bootstrap.indexOf('#') != -1;
    }

    /**
     * Returns the driver, initialized with the default page cache if it was not yet.
     */
    public MinetraDriverIf getDriver(String bootstrap) {
        if (isInFederationSet(bootstrap)) {
            // A federation set member is sent to the int overload with 0 pages.
            return getDriver(bootstrap, 0);
        }
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        // Initializes only when the driver is not yet initialized, so repeated calls return the
        // same driver without another init.
        if (!driver.isInitialized()) {
            driver.init();
        }
        return driver;
    }

    /**
     * Returns the driver, initialized with a cache of the given number of pages if it was not yet.
     */
    public MinetraDriverIf getDriver(String bootstrap, int cachePages) {
        if (isInFederationSet(bootstrap)) {
            // A page cache of the given size is created and the federation is opened on it.
            return getDriver(bootstrap, MinetraDriverFactory.getFederationFactory().createPageCache(cachePages));
        }
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (!driver.isInitialized()) {
            // The page count applies only if this call is the one that initializes the driver; a
            // driver already initialized keeps its cache.
            driver.init(cachePages);
        }
        return driver;
    }

    /**
     * Returns the driver; a federation of a federation set is opened on the given page cache, any
     * other driver is returned for the caller to initialize with that cache.
     */
    public MinetraDriverIf getDriver(String bootstrap, MinetraPageCacheIf pageCache) {
        if (!isInFederationSet(bootstrap)) {
            // The driver returned here is not initialized by this method.
            return MinetraDriverFactory.getDriver(bootstrap);
        }
        try {
            return MinetraFederationSetFactory.getFederation(bootstrap, pageCache);
        } catch (IOException e) {
            // Wraps the I/O failure with the bootstrap string in the message.
            throw new MinetraException(MinetraException.IO_ERROR, e, "Failed to connect to federation: " + bootstrap);
        }
    }
}
