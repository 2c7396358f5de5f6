/*
 * Map view of the nested federation set entries of a description file. Each read turns the list of
 * name-to-file mappings into a fresh HashMap, and each write edits that list in place under the
 * inherited lock.
 */
package com.minetra.federationset;

import com.minetra.federationset.schema.FederationSetType;
import com.minetra.federationset.schema.Mapping;
import com.minetra.federationset.schema.NestedFederationSetListType;
import com.minetra.federationset.schema.ObjectFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class NestedFederationSetMap extends LockedFederationFile {

    NestedFederationSetMap(String filename) {
        super(filename);
    }

    @Override
    Map<String, String> getBackingMap() {
        final FederationSetType fs = readFederationSet();
        final NestedFederationSetListType list = fs.getNestedFederationSetList();
        // A document without the list yields an empty map. If a name appears twice, the later
        // mapping wins.
        Map<String, String> map = new HashMap<String, String>();
        if (list != null) {
            for (Mapping mapping : list.getNestedFederationSet()) {
                map.put(mapping.getName(), mapping.getFile());
            }
        }
        return map;
    }

    @Override
    String updateEntry(FederationSetType fs, String key, String value) {
        NestedFederationSetListType list = fs.getNestedFederationSetList();
        // The list element is created when absent, even if the call only removes a key.
        if (list == null) {
            list = new ObjectFactory().createNestedFederationSetListType();
            fs.setNestedFederationSetList(list);
        }
        for (Iterator<Mapping> iterator = list.getNestedFederationSet().iterator(); iterator.hasNext();) {
            Mapping mapping = iterator.next();
            // Only the first mapping with the key is replaced or removed, and its previous file is
            // returned in either case.
            if (mapping.getName().equals(key)) {
                String oldValue = mapping.getFile();
                if (value == null) {
                    iterator.remove();
                } else {
                    mapping.setFile(value);
                }
                return oldValue;
            }
        }
        // Removing a key that is absent changes nothing and returns null.
        if (value != null) {
            final Mapping newmapping = new ObjectFactory().createMapping();
            list.getNestedFederationSet().add(newmapping);
            newmapping.setName(key);
            newmapping.setFile(value);
        }
        return null;
    }
}
