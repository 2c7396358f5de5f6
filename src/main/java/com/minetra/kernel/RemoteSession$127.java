/*
 * Deferred void request that adds keys to an external index, forwarding the segment, the raw key
 * collection, nodeID, the noLogging flag, the index options and the descriptor to the session.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.Collection;

/**
 * Remote request adding keys to an external index
 */
final class RemoteSession$127 extends RemoteSession.VoidRequest {
	RemoteSession$127(final RemoteSession session, final SegmentBase segment, final Collection tree,
			final long nodeID, final boolean noLogging, final int indexOptions, final ExternalIndexDescriptor liCtx) {
		session.super();
		this.session = session;
		this.segment = segment;
		this.tree = tree;
		this.nodeID = nodeID;
		this.noLogging = noLogging;
		this.indexOptions = indexOptions;
		this.liCtx = liCtx;
	}
	
	final RemoteSession session;
	private final SegmentBase segment;
	private final Collection tree;
	private final long nodeID;
	private final boolean noLogging;
	private final int indexOptions;
	private final ExternalIndexDescriptor liCtx;
	
	@Override
	void executeVoid() throws IOException {
		// The fourth argument is always null from this request; the remaining values keep the
		// constructor's order around it.
		session.requestExternalIndexAddKeys(segment, tree, nodeID, null, noLogging, indexOptions, liCtx);
	}
}
