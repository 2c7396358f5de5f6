/*
 * Remote federation map; requests carry type byte 1.
 */
package com.minetra.federationset;

final class RemoteFederationMap extends RemoteMap {
    RemoteFederationMap(RemoteFederationSet federationSet) {
        super(federationSet);
    }

    @Override
    byte getTypeByte() {
        return 1;
    }
}
