/*
 * Server-side path mapper that forwards each getPath call to the remote client over the handler's
 * connection during a restore. A call writes its arguments as a MapperData object on a new
 * response stream, then reads a path-map request whose first argument is the mapped path. The
 * constructor consumes one initial message from the client before any mapping is requested.
 */
package com.minetra.federationset;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Proxy for a {@link MinetraFederationFactoryIf.PathMapper} that forwards path mapping requests
 * to the client application that requested the restore.
 */
final class PathMapperProxy implements MinetraFederationFactoryIf.PathMapper {
    private final RequestHandler server;

    /**
     * Creates a new command stream based path proxy object.
     * This object implements {@link com.minetra.core.interfaces.MinetraFederationFactoryIf.PathMapper} by
     * sending requests over the request/response stream.
     *
     * @param server The main entry point of the FederationSet server, which handles a single connection.
     * @throws java.io.IOException if sending or receiving a message fails.
     */
    PathMapperProxy(RequestHandler server) throws IOException {
        this.server = server;
        // The first message is expected to carry no path; reading it here means the next readReply
        // gets the answer to an actual request.
        String reply = this.readReply();
        assert reply == null: reply;
    }

    /**
     * Reads the reply of a path mapping request. As each response is of type String, 
     * the answer is casted to a String.
     * 
     * @return The reply received on the stream.
     * @throws java.io.IOException if an I/O error occurs.
     */
    private String readReply() throws IOException {
        try {
        	final ObjectInputStream in = this.server.openRequestStream();
        	// The filter admits only String objects, so any other class in the reply makes
        	// readObject fail.
        	in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));

        	final int version = in.readInt();
        	if (version != ProtocolConstants.PROTOCOL_VERSION) {
        		throw new IllegalArgumentException("Incorrect protocol version");
        	}
        	final int type = in.readByte();
        	if (type != ProtocolConstants.REQUEST_PATH_MAP) {
        		throw new IllegalArgumentException("Unexpected request type " + type);
        	}
        	// All arguments are read so the stream ends up past the message, but only the first is
        	// returned; with zero arguments the result is null.
        	final int nargs = in.readInt();
        	Object first = null;
        	for (int i = 0; i < nargs; i++) {
        		final Object arg = in.readObject();
        		if (i == 0) {
        			first = arg;
        		}
        	}
        	return (String) first;
        }
        catch (final ClassNotFoundException cnfe) {
        	// Wrapped as an IOException subtype so callers handle it together with other stream
        	// errors.
        	final InvalidClassException ioe = new InvalidClassException("Returned unknown class");
        	ioe.initCause(cnfe);
        	throw ioe;
        }
    }

	@Override
	public String getPath(String originalPath, String databaseName, String segmentId) throws IOException {
		final MapperData data = new MapperData(originalPath, databaseName, segmentId);
		// Closing flushes the request; the handler's output wrapper ignores close, so the socket
		// stays open for the reply.
		final ObjectOutputStream out = this.server.openResponseStream();
		out.writeObject(data);
		out.close();
		return this.readReply();
	}

	/**
	 * Ordered data set describing a getPath() invocation.
	 */
	static final class MapperData implements Serializable {
		private static final long serialVersionUID = -8259749065126692198L;
		
		private String originalPath;
		private String databaseName;
		private String segmentId;
		
		MapperData(String originalPath, String databaseName, String segmentId) {
			this.originalPath = originalPath;
			this.databaseName = databaseName;
			this.segmentId = segmentId;
		}
		
		/**
		 * Replays the recorded call on a local mapper with the arguments in the order they were
		 * captured.
		 */
		String invokeOn(MinetraFederationFactoryIf.PathMapper mapper) throws IOException {
			return mapper.getPath(this.originalPath, this.databaseName, this.segmentId);
		}
	}
}
