/*
 * Deferred void request forwarding the segment and the newSession flag to the session's
 * upgrade-if-necessary method; both are fixed at construction and nothing is returned.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request upgrading a segment reference if necessary
 */
final class RemoteSession$12 extends RemoteSession.VoidRequest {
	RemoteSession$12(final RemoteSession session, final SegmentBase segment, final boolean newSession) {
		session.super();
		this.session = session;
		this.segment = segment;
		this.newSession = newSession;
	}
	
	final RemoteSession session;
	private final SegmentBase segment;
	private final boolean newSession;
	
	@Override
	void executeVoid() throws IOException {
		session.requestUpgradeSegmentRefIfNecessary(segment, newSession);
	}
}
