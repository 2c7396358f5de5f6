/*
 * Sends a check-pages-by-list request: the segment id, the database page from dbRef and the whole
 * pages list as a serialized object. Unlike the request that reads a pages list back, nothing is
 * read after session.status(), so dbPagesList is only sent and never updated here.
 */
package com.minetra.kernel;

import com.minetra.core.util.BasicPagesList;
import com.minetra.trace.RPCMethod;

import java.io.IOException;

/**
 * Remote request REQUEST_CHECK_PAGES_BY_LIST
 */
final class RemoteSession$120 extends RemoteSession.VoidRequest {
	RemoteSession$120(final RemoteSession session, final SegmentBase segm, final Database dbRef,
			final BasicPagesList dbPagesList) {
		session.super();
		this.session = session;
		this.segm = segm;
		this.dbRef = dbRef;
		this.dbPagesList = dbPagesList;
	}
	
	final RemoteSession session;
	private final SegmentBase segm;
	private final Database dbRef;
	private final BasicPagesList dbPagesList;
	
	@Override
	@RPCMethod("REQUEST_CHECK_PAGES_BY_LIST")
	void executeVoid() throws IOException {
		session.connection.writeShort(204);
		session.connection.writeUTF(segm.getId());
		session.connection.writeLong(dbRef.getDatabasePage());
		
		session.connection.writeObject(dbPagesList);
		
		session.status();
	}
}
