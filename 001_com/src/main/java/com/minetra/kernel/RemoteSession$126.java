/*
 * Deferred void request that creates an external index: the descriptor, root segment name and
 * ownerid are captured at construction and passed unchanged, in that order, to the session's
 * creation method.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

/**
 * Remote request creating an external index
 */
final class RemoteSession$126 extends RemoteSession.VoidRequest {
	RemoteSession$126(final RemoteSession session, final ExternalIndexDescriptor liCtx, final String rootSegment,
			final long ownerid) {
		session.super();
		this.session = session;
		this.liCtx = liCtx;
		this.rootSegment = rootSegment;
		this.ownerid = ownerid;
	}
	
	final RemoteSession session;
	private final ExternalIndexDescriptor liCtx;
	private final String rootSegment;
	private final long ownerid;
	
	@Override
	void executeVoid() throws IOException {
		session.requestExternalIndexCreation(liCtx, rootSegment, ownerid);
	}
}
