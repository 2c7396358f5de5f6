/*
 * Defines the constants that client and server share. They include the protocol version, which
 * both sides must match, selectors for the two name maps and the codes for each request type. The
 * server reads the version as an int and the request type as a byte, and it rejects a wrong
 * version or an unknown code.
 */
package com.minetra.federationset;

/**
 * Protocol constants used between a FederationSet client and server.
 */
interface FSProtocol
{
	// Version of the federation set client-server protocol.
	//
	static final int PROTOCOL_VERSION = 2;

	// Possible name maps.
	// These are the values that can be supplied as the first argument
	// of REQUEST_GET_READONLY_MAP and REQUEST_SET_IN_MAP requests.
	//
	static final byte MAPTYPE_FEDERATION = 1;
	/**
	 * The server rejects any other map selector with an IOException.
	 */
	static final byte MAPTYPE_FEDERATIONSET = 2;

	// Request types.
	// These are the values that can be supplied as the REQUEST_TYPE
	// argument in the FederationSet client-server protocol.
	//
	static final byte REQUEST_CREATE_FEDERATION_SET = 1;
	static final byte REQUEST_DELETE_FEDERATION_SET = 2;
	static final byte REQUEST_CREATE_FEDERATION = 3;
	static final byte REQUEST_GET_READONLY_MAP = 4;
	static final byte REQUEST_SET_IN_MAP = 5;
	static final byte REQUEST_DRIVER = 6;
	static final byte REQUEST_FEDERATION_SET = 7;
	static final byte REQUEST_RESTORE_FEDERATION = 8;
	static final byte REQUEST_RESTORE_DATACHANNEL = 9;
	static final byte REQUEST_RESTORE_STATUS = 10;
	static final byte REQUEST_DELETE_FEDERATION = 11;

}
