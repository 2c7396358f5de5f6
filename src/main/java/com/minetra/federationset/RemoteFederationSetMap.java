/*
 * Remote nested federation set map; requests carry type byte 2.
 */
package com.minetra.federationset;

final class RemoteFederationSetMap extends RemoteMap {
    RemoteFederationSetMap(RemoteFederationSet federationSet) {
        super(federationSet);
    }

    @Override
    byte getTypeByte() {
        return 2;
    }
}
