/*
 * Remote map view whose requests to the server carry the federation map type constant.
 */
package com.minetra.federationset;

final class FederationMap extends RemoteMap {

    FederationMap(RemoteFederationFactory federationSet) {
        super(federationSet);
    }

    @Override
    byte getMapType() {
        return ProtocolConstants.MAP_TYPE_FEDERATION;
    }
}
