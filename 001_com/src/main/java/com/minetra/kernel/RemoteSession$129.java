/*
 * Deferred void request that adds an external index, forwarding two segment references and two
 * descriptors to the session. They are passed as segmentRef, segmentRef2, liCtx, liCtx2, so
 * swapping constructor arguments changes which segment and descriptor the session receives in each
 * position.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

/**
 * Remote request adding an external index
 */
final class RemoteSession$129 extends RemoteSession.VoidRequest {
	RemoteSession$129(final RemoteSession session, final SegmentBase segmentRef, final SegmentBase segmentRef2,
			final ExternalIndexDescriptor liCtx, final ExternalIndexDescriptor liCtx2) {
		session.super();
		this.session = session;
		this.segmentRef = segmentRef;
		this.segmentRef2 = segmentRef2;
		this.liCtx = liCtx;
		this.liCtx2 = liCtx2;
	}
	
	final RemoteSession session;
	private final SegmentBase segmentRef;
	private final SegmentBase segmentRef2;
	private final ExternalIndexDescriptor liCtx;
	private final ExternalIndexDescriptor liCtx2;
	
	@Override
	void executeVoid() throws IOException {
		session.requestExternalIndexAddIndex(segmentRef, segmentRef2, liCtx, liCtx2);
	}
}
