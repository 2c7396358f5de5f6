/*
 * Map whose contents live on a remote federation set server. Each read fetches the whole map and
 * each write sends a single entry; subclasses choose the map by its type byte.
 */
package com.minetra.federationset;

import java.io.IOException;
import java.util.Map;

abstract class RemoteMap extends AbstractFederationMap {

    private final RemoteFederationFactory remoteFederationSet;

    RemoteMap(RemoteFederationFactory federationSet) {
        this.remoteFederationSet = federationSet;
    }

    abstract byte getMapType();

    @Override
    final Map<String, String> getBackingMap() {
        try {
            return remoteFederationSet.getMapFromServer(getMapType());
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    @Override
    final String putValue(String key, String value) {
        try {
            return remoteFederationSet.setEntryOnServer(getMapType(), key, value);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }
}
