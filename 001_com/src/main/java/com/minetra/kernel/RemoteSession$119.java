/*
 * Sends the pages type, the segment id, dbpage and the caller's pages list, then reads a
 * BasicPagesList back and copies it into that same list, so the caller sees the result through the
 * list it passed in.
 */
package com.minetra.kernel;

import com.minetra.core.util.BasicPagesList;

import java.io.IOException;

/**
 * Remote request reading the pages list of the given type into the given list
 */
final class RemoteSession$119 extends RemoteSession.VoidRequest {
	RemoteSession$119(final RemoteSession session, final int pagesType, final SegmentBase segm,
			final long dbpage, final BasicPagesList dbPagesList) {
		session.super();
		this.session = session;
		this.pagesType = pagesType;
		this.segm = segm;
		this.dbpage = dbpage;
		this.dbPagesList = dbPagesList;
	}
	
	final RemoteSession session;
	private final int pagesType;
	private final SegmentBase segm;
	private final long dbpage;
	private final BasicPagesList dbPagesList;
	
	@Override
	void executeVoid() throws IOException {
		session.connection.writeShort(pagesType);
		session.connection.writeUTF(segm.getId());
		session.connection.writeLong(dbpage);
		session.connection.writeObject(dbPagesList);
		
		session.status();
		
		// The returned object is not kept; copyFrom moves its contents into dbPagesList, so
		// references the caller already holds see the update.
		final BasicPagesList pageList = (BasicPagesList) session.connection.readObject();
		dbPagesList.copyFrom(pageList);
	}
}
