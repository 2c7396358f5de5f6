/*
 * Deferred request that creates a concurrent namebase in the given segment; execute forwards the
 * segment to the session and returns the long array it yields.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request creating a concurrent namebase
 */
final class RemoteSession$107 extends RemoteSession.RemoteRequest<long[]> {
	RemoteSession$107(final RemoteSession session, final SegmentBase segment) {
		session.super();
		this.session = session;
		this.segment = segment;
	}
	
	final RemoteSession session;
	private final SegmentBase segment;
	
	@Override
	long[] execute() throws IOException {
		return session.requestCreateConcurrentNamebase(segment);
	}
}
