/*
 * Remote map view whose requests to the server carry the nested federation set map type constant.
 */
package com.minetra.federationset;

final class FederationSetMap extends RemoteMap {

    FederationSetMap(RemoteFederationFactory federationSet) {
        super(federationSet);
    }

    @Override
    byte getMapType() {
        return ProtocolConstants.MAP_TYPE_FEDERATION_SET;
    }
}
