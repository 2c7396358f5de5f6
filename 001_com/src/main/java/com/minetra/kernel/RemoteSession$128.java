/*
 * Deferred lock request for ownerId with the given lock type; execute forwards both to the session
 * and returns its Boolean answer without interpreting it.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request for a lock
 */
final class RemoteSession$128 extends RemoteSession.RemoteRequest<Boolean> {
	RemoteSession$128(final RemoteSession session, final long ownerId, final int lockType) {
		session.super();
		this.session = session;
		this.ownerId = ownerId;
		this.lockType = lockType;
	}
	
	final RemoteSession session;
	private final long ownerId;
	private final int lockType;
	
	@Override
	Boolean execute() throws IOException {
		return session.requestLock(ownerId, lockType);
	}
}
