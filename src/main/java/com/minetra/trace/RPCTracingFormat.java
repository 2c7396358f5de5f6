package com.minetra.trace;

/**
 * Picks the builder: PLAIN selects the space-separated line, any other value selects the XML
 * builder.
 */
public enum RPCTracingFormat {

	PLAIN,

	XML;

}
