/*
 * Runs a check request whose type the caller chooses, sending rootpage and ownerName and reading
 * back a pass flag; only on failure does the reply carry a message, which goes to the given
 * printer.
 */
package com.minetra.kernel;

import com.minetra.util.ReportPrinter;

import java.io.IOException;

/**
 * Remote check request of the given request type; a failure message is printed to the writer
 */
final class RemoteSession$114 extends RemoteSession.RemoteRequest<Boolean> {
	RemoteSession$114(final RemoteSession session, final int requestType, final long rootpage,
			final String ownerName, final ReportPrinter pw) {
		session.super();
		this.session = session;
		this.requestType = requestType;
		this.rootpage = rootpage;
		this.ownerName = ownerName;
		this.pw = pw;
	}
	
	final RemoteSession session;
	private final int requestType;
	private final long rootpage;
	private final String ownerName;
	private final ReportPrinter pw;
	
	@Override
	Boolean execute() throws IOException {
		session.connection.writeShort(requestType);
		session.connection.writeLong(rootpage);
		session.connection.writeUTF(ownerName);
		
		session.status();
		
		// On false the reply continues with a UTF message, which is read and printed before
		// returning; on true nothing more is read.
		final boolean result = session.connection.readBoolean();
		if (!result) {
			pw.print(session.connection.readUTF());
		}
		return result;
	}
}
