/*
 * Deferred void request that closes every external index on the given segment by forwarding
 * segmentRef to the session; it returns nothing.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request closing all external indexes on a segment
 */
final class RemoteSession$130 extends RemoteSession.VoidRequest {
	RemoteSession$130(final RemoteSession session, final SegmentBase segmentRef) {
		session.super();
		this.session = session;
		this.segmentRef = segmentRef;
	}
	
	final RemoteSession session;
	private final SegmentBase segmentRef;
	
	@Override
	void executeVoid() throws IOException {
		session.requestExternalIndexCloseAllOnSegment(segmentRef);
	}
}
