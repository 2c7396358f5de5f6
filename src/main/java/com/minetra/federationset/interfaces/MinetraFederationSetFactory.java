package com.minetra.federationset.interfaces;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.federationset.FederationSetFactory;

import java.io.IOException;

/**
 * This class allows clients to create, delete and
 * open a MinetraFederationSetIf.
 */
public final class MinetraFederationSetFactory {

    /**
     * private constructor to prevent creation of instances
     */
    private MinetraFederationSetFactory() {
    }

    /**
     * Create a new federation set with the given name.
     *
     * @param federationSet The filename of the new federation set.
     * @throws IOException Thrown when this file cannot be created.
     */
    public static void createFederationSet(final String federationSet) throws IOException {
        // Every static method delegates to the one shared FederationSetFactory instance. This
        // class keeps no state of its own, so the result for a missing or already existing file is
        // whatever that instance does.
        FederationSetFactory.getInstance().createFederationSet(federationSet);
    }

    /**
     * Delete an existing federation set.
     *
     * @param federationSet The filename of the federation set that should be deleted
     * @throws IOException Thrown when the file could not be deleted.
     */
    public static void deleteFederationSet(final String federationSet) throws IOException {
        FederationSetFactory.getInstance().deleteFederationSet(federationSet);
    }

    /**
     * get an instance of the given federation set.
     *
     * @param federationSet The location of the federation set
     * @param pageCache     the page cache in which its pages are stored
     * @return the federation set driver
     * @throws java.io.IOException if the given federation set cannot be opened.
     */
    public static MinetraFederationSetIf getFederationSet(final String federationSet,
                                                        final MinetraPageCacheIf pageCache) throws IOException {
        // The returned set keeps its pages in the given page cache, so the cache must stay usable
        // for as long as the set is open.
        return FederationSetFactory.getInstance().getFederationSet(federationSet, pageCache);
    }

    /**
     * Get an instance of a federation, similar to the
     * getFederationSet method.
     *
     * @param location  the path name of the federation
     * @param pageCache the page cache in which the driver must store its pages
     * @return the Minetra driver for the given federation
     * @throws IOException if the database could not be opened
     */
    public static MinetraDriverIf getFederation(final String location, MinetraPageCacheIf pageCache) throws IOException {
        // Opens a single federation by its own path, without going through a federation set.
        return FederationSetFactory.getInstance().getFederation(location, pageCache);
    }
}
