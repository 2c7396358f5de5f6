/*
 * Deferred lookup of a read-only page by pageid under the given lock type; execute forwards both
 * values to the session's internal page-finding method and returns the CachedPage.
 */
package com.minetra.kernel;

import java.io.IOException;

/**
 * Remote request finding a read-only page
 */
final class RemoteSession$117 extends RemoteSession.RemoteRequest<CachedPage> {
	RemoteSession$117(final RemoteSession session, final long pageid, final int lockType) {
		session.super();
		this.session = session;
		this.pageid = pageid;
		this.lockType = lockType;
	}
	
	final RemoteSession session;
	private final long pageid;
	private final int lockType;
	
	@Override
	CachedPage execute() throws IOException {
		return session.findReadOnlyPageImplInternal(pageid, lockType);
	}
}
