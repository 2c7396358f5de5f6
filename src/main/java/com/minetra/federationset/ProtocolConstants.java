package com.minetra.federationset;

/**
 * Defines protocol markers.
 * 
 * Defines the lower level protocol for communication between the 
 * FederationSet server and client.
 */
interface ProtocolConstants {
    /**
     * The basic format for a command is:
     * <br><br>
     * [int: version][byte: type] 
     * <br><br>
     * followed by parameters, depending on the type.
     */
    static final int PROTOCOL_VERSION = 2;

    /*
     * Request types and their parameters:
     */
    /**
     * REQUEST_CREATE_FEDERATION_SET: [String: bootstrap]
     */
    static final byte REQUEST_CREATE_FEDERATION_SET = (byte) 1;
    /**
     * REQUEST_DELETE_FEDERATION_SET: [String: bootstrap]
     */
    static final byte REQUEST_DELETE_FEDERATION_SET = (byte) 2;
    /**
     * MAP_TYPE_FEDERATION: Type of map that holds federations.
     */
    static final byte MAP_TYPE_FEDERATION = (byte) 1;
    /**
     * MAP_TYPE_FEDERATION_SET: Type of map that holds federation sets.
     */
    static final byte MAP_TYPE_FEDERATION_SET = (byte) 2;
    /**
     * REQUEST_CREATE_FEDERATION: [String: bootstrap, Integer: pageSize, String: secret, String[]: logPaths]
     */
    static final byte REQUEST_CREATE_FEDERATION = (byte) 3;
    /**
     * REQUEST_GET_MAP: [Byte: maptype] 
     */
    static final byte REQUEST_GET_MAP = (byte) 4;
    /**
     * REQUEST_PUT_MAP: [Byte: maptype, String: key, String: value]
     */
    static final byte REQUEST_PUT_MAP = (byte) 5;
    /**
     * REQUEST_GET_FEDERATION: [String: name, PathMapper: mapper, String: masterURL, String: replicatorId]
     */
    static final byte REQUEST_GET_FEDERATION = (byte) 6;
    /**
     * REQUEST_GET_FEDERATION_SET: [String: name, PathMapper: mapper, String: masterURL, String: replicatorId]
     */
    static final byte REQUEST_GET_FEDERATION_SET = (byte) 7;
    /**
     * REQUEST_RESTORE_FEDERATION: [String: bootstrap, boolean: hasPathMapper]
     */
    static final byte REQUEST_RESTORE_FEDERATION = (byte) 8;
    /**
     * REQUEST_ACCEPT_DATA_SOCKET: [int: id]
     */
    static final byte REQUEST_ACCEPT_DATA_SOCKET = (byte) 9;
    /**
     * REQUEST_PATH_MAP: [String: mapped path]
     */
    static final byte REQUEST_PATH_MAP = (byte) 10;
    /**
     * REQUEST_DELETE_FEDERATION: [String: file]
     */
    static final byte REQUEST_DELETE_FEDERATION = (byte) 11;
}
