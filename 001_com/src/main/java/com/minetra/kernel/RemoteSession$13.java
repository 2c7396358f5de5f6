/*
 * Deferred query for the list id of the given segment; execute forwards the segment to the session
 * and returns the Long it produces.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request getting the segment list id
 */
final class RemoteSession$13 extends RemoteSession.RemoteRequest<Long> {
	RemoteSession$13(final RemoteSession session, final SegmentBase segment) {
		session.super();
		this.session = session;
		this.segment = segment;
	}
	
	final RemoteSession session;
	private final SegmentBase segment;
	
	@Override
	Long execute() throws IOException {
		return session.requestGetSegmentListId(segment);
	}
}
