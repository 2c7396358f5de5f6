/*
 * Maps federation names to federation file names, using the federation list in a federation set
 * XML document. Each read rebuilds a fresh HashMap from the document. Each write goes through
 * updateEntry, which edits the document in place and returns the previous file.
 */
package com.minetra.federationset;

import com.minetra.federationset.schema.FederationListType;
import com.minetra.federationset.schema.FederationSetType;
import com.minetra.federationset.schema.Mapping;
import com.minetra.federationset.schema.ObjectFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * XML based administration backbone for a collection of named federations.
 * The <code>FileFederationSet</code> maps federation names to federation files,
 * using the federation list of a federation set XML file on disk.
 * 
 * @see FederationSetBase
 * @see FederationSetFactory
 * @see com.minetra.federationset.schema.Mapping
 */

final class FileFederationSet extends LockedFederationFile {

    /**
     * Create a new <code>FileFederationSet</code>, which is loaded from disk.
     * 
     * @param filename denotes the filename of the <code>FileFederationSet</code> 
     *        of this object.
     */
    FileFederationSet(String filename) {
        super(filename);
    }

    /* (non-Javadoc)
     * @see com.minetra.federationset.AbstractFederationMap#getBackingMap()
     */
    @Override
    Map<String, String> getBackingMap() {
        // The document is read again on every call, so the map reflects the file at that moment,
        // and changes made to the returned map are not written back.
        final FederationSetType fs = readFederationSet();
        final FederationListType list = fs.getFederationList();
        
        final Map<String, String> map = new HashMap<String, String>();
        
        // A document without a federation list gives an empty map.
        if (list != null) {
            for (final Mapping mapping : list.getFederation()) {
                // If a name appears twice, the later mapping wins in the returned map.
                map.put(mapping.getName(), mapping.getFile());
            }
        }
        
        return map;
    }
    
    /* (non-Javadoc)
     * @see com.minetra.federationset.LockedFederationFile#updateEntry(com.minetra.federationset.schema.FederationSetType, java.lang.String, java.lang.String)
     */
    @Override
    String updateEntry(FederationSetType fs, String key, String value) {
        FederationListType list = fs.getFederationList();
        
        // The list is created on demand so the first insert into a document without one has
        // somewhere to go.
        if (list == null) {
            list = new ObjectFactory().createFederationListType();
            fs.setFederationList(list);
        }
        
        for (final Iterator<Mapping> i = list.getFederation().iterator(); i.hasNext(); ) {
            final Mapping mapping = i.next();
            
            // Only the first mapping with this name is updated or removed, and its old file is
            // returned as the previous value.
            if (mapping.getName().equals(key)) {
                final String oldValue = mapping.getFile();
                if (value == null) {
                    i.remove();
                } else {
                    mapping.setFile(value);
                }
                
                return oldValue;
            }
        }
        
        // An unknown key with a null value changes nothing and returns null; an unknown key with a
        // value appends a new mapping.
        if (value != null) {
            final Mapping newmapping = new ObjectFactory().createMapping();
            list.getFederation().add(newmapping);
            newmapping.setName(key);
            newmapping.setFile(value);
        }
        
        return null;
    }
}
