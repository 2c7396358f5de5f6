/*
 * Deferred query asking the session whether the given segment is empty and its Lucene index
 * deleted; execute forwards the segment and returns the Boolean answer.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request checking whether a segment is empty and its Lucene index deleted
 */
final class RemoteSession$11 extends RemoteSession.RemoteRequest<Boolean> {
	RemoteSession$11(final RemoteSession session, final SegmentBase segment) {
		session.super();
		this.session = session;
		this.segment = segment;
	}
	
	final RemoteSession session;
	private final SegmentBase segment;
	
	@Override
	Boolean execute() throws IOException {
		return session.requestIsEmptyAndLuceneIndexDeleted(segment);
	}
}
