/*
 * Asks whether pageid is in the free pages list, identifying the place by the segment id and the
 * database page taken from dbRef, and returns the peer's boolean answer.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;

import java.io.IOException;

/**
 * Remote request REQUEST_IS_PAGE_IN_FREE_PAGES_LIST
 */
final class RemoteSession$121 extends RemoteSession.RemoteRequest<Boolean> {
	RemoteSession$121(final RemoteSession session, final SegmentBase segm, final Database dbRef,
			final long pageid) {
		session.super();
		this.session = session;
		this.segm = segm;
		this.dbRef = dbRef;
		this.pageid = pageid;
	}
	
	final RemoteSession session;
	private final SegmentBase segm;
	private final Database dbRef;
	private final long pageid;
	
	@Override
	@RPCMethod("REQUEST_IS_PAGE_IN_FREE_PAGES_LIST")
	Boolean execute() throws IOException {
		// The request number is written directly as a short, not through session.sendRequest as
		// some sibling requests do.
		session.connection.writeShort(205);
		session.connection.writeUTF(segm.getId());
		session.connection.writeLong(dbRef.getDatabasePage());
		session.connection.writeLong(pageid);
		
		session.status();
		
		return session.connection.readBoolean();
	}
}
