/*
 * Adapts a map view to a RemoteFederationSet: every read and write goes to the server, tagged with
 * the subclass's type byte. Checked IOExceptions are rethrown wrapped in RuntimeException because
 * the overridden methods cannot throw them.
 */
package com.minetra.federationset;

import java.io.IOException;
import java.util.Map;

abstract class RemoteMap extends FSMap {
    private final RemoteFederationSet federationSet;

    RemoteMap(RemoteFederationSet federationSet) {
        this.federationSet = federationSet;
    }

    abstract byte getTypeByte();

    @Override
    final Map<String, String> getReadOnlyMap() {
        try {
            return federationSet.getReadOnlyMap(getTypeByte());
        } catch(IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    @Override
    final String setInMap(String key, String value) {
        try {
            return federationSet.put(getTypeByte(), key, value);
        } catch(IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }
}
