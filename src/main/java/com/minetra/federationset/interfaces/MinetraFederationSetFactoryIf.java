package com.minetra.federationset.interfaces;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;

import java.io.IOException;

/**
 * A Factory for creating, deleting and opening federation sets and federations.
 */
public interface MinetraFederationSetFactoryIf {

    /**
     * Create a new federation set with the given name.
     *
     * @param federationSet The filename of the new federation set.
     * @throws IOException Thrown when this file cannot be created.
     */
    public void createFederationSet(String federationSet) throws IOException;

    /**
     * Delete an existing federation set.
     *
     * @param federationSet The filename of the federation set that should be deleted
     * @throws IOException Thrown when the file could not be deleted.
     */
    public void deleteFederationSet(String federationSet) throws IOException;

    /**
     * get an instance of the given federation set.
     *
     * @param federationSet The location of the federation set
     * @param pageCache     the page cache in which its pages are stored
     * @return the federation set driver
     * @throws java.io.IOException if the given federation set cannot be opened.
     */
    public MinetraFederationSetIf getFederationSet(String federationSet, MinetraPageCacheIf pageCache) throws IOException;

    /**
     * Get an instance of a federation, similar to the
     * getFederationSet method.
     *
     * @param location  the path name of the federation
     * @param pageCache the page cache in which the driver must store its pages
     * @return the Minetra driver for the given federation
     * @throws IOException if the database could not be opened
     */
    public MinetraDriverIf getFederation(String location, MinetraPageCacheIf pageCache) throws IOException;

}
