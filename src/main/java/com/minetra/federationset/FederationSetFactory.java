/*
 * Entry point for creating, deleting and opening federation sets, and for resolving a federation
 * reference to a driver. A reference without '#' goes straight to the driver factory and is
 * initialized with the page cache if needed. A reference with '#' is split into a federation set
 * bootstrap, then a slash-separated path of nested set names that ends in a federation name.
 */
package com.minetra.federationset;

import com.minetra.core.DriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.error.MinetraException;
import com.minetra.federationset.interfaces.MinetraFederationSetFactoryIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Factory class for creating, opening and getting information about a 
 * federation set.
 * @see FederationSetBase
 */
public final class FederationSetFactory implements MinetraFederationSetFactoryIf {
    /** 
     * Returns a factory object for managing federation sets.
     */
    public static MinetraFederationSetFactoryIf getInstance() {
        // A new factory is returned on each call; it holds no state.
        return new FederationSetFactory();
    }

    /* (non-Javadoc)
     * @see com.minetra.federationset.interfaces.MinetraFederationSetFactoryIf#createFederationSet(java.lang.String)
     */
    @Override
    public void createFederationSet(String filename) throws IOException {
        FileFederationFactory.createFile(new File(filename));
    }
    
    /* (non-Javadoc)
     * @see com.minetra.federationset.interfaces.MinetraFederationSetFactoryIf#deleteFederationSet(java.lang.String)
     */
    @Override
    public void deleteFederationSet(String filename) throws IOException {
        FileFederationFactory.deleteFile(new File(filename));
    }

    
    /* (non-Javadoc)
     * @see com.minetra.federationset.interfaces.MinetraFederationSetFactoryIf#getFederationSet(java.lang.String, com.minetra.core.interfaces.MinetraPageCacheIf)
     */
    @Override
    public MinetraFederationSetIf getFederationSet(String federationSet, 
            MinetraPageCacheIf pageCache) throws IOException {
        return FederationSetBase.create(federationSet, pageCache);
    }
    
    /* (non-Javadoc)
     * @see com.minetra.federationset.interfaces.MinetraFederationSetFactoryIf#getFederation(java.lang.String, com.minetra.core.interfaces.MinetraPageCacheIf)
     */
    @Override
    public MinetraDriverIf getFederation(String federation, 
            MinetraPageCacheIf pageCache) throws IOException {
        MinetraFederationSetIf fs = null;
        
        // A null reference yields -1 and takes the direct driver path.
        int hash = federation == null ? -1 : federation.indexOf('#');
        
        if (hash == -1) {
            try {
            	final MinetraDriverIf driver = DriverFactory.getInstance().getDriver(federation);
				// Only a driver that is not yet initialized receives the page cache; one that is
				// already initialized is returned unchanged.
				if(!driver.isInitialized()) {
					driver.init(pageCache);
				}
            	return driver;
            }
            catch (final MinetraException e) {
            	throw new MinetraException(MinetraException.IO_ERROR, e, "Failed to connect to federation: " + federation);
            }
        }
        
        // For "sets.xml#inner/deep/fed" this opens "sets.xml", descends into "inner" and then
        // "deep", and returns federation "fed".
        String federationSet = federation.substring(0, hash);
        fs = getFederationSet(federationSet, pageCache);
        
        federation = federation.substring(hash + 1);
        final StringTokenizer st = new StringTokenizer(federation, "/");
        
        // A reference with nothing, or only slashes, after '#' returns null instead of a driver.
        if (!st.hasMoreTokens()) {
            return null;
        }
        
        String name = st.nextToken();
        
        // Every token except the last names a nested set, and the last token names the federation.
        while (st.hasMoreTokens()) {
            fs = fs.getFederationSet(name);
            name = st.nextToken();
        }
                
        return fs.getFederation(name);
    }
}
