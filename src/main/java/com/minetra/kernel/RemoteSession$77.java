/*
 * A checked call that runs a password check for a root page and owner name. execute calls
 * requestPasswordCheck, which builds a RemoteSession$77$1 protocol from the stored request type
 * and arguments. It hands that protocol to the session's perform and casts the result to Boolean.
 */
package com.minetra.kernel;

import com.minetra.util.ReportPrinter;

import java.io.IOException;

class RemoteSession$77 extends RemoteSession.CheckedCall {
	final RemoteSession session;

	/**
	 * The request type comes from the caller and is not fixed in this class, so the same check can
	 * be sent under whichever type the caller chooses.
	 */
	private final int requestType;

	private final long rootpage;

	private final String ownerName;

	private final ReportPrinter printer;

	RemoteSession$77(RemoteSession session, int requestType, long rootpage,
			String ownerName, ReportPrinter printer) {
		session.super();
		this.session = session;
		this.requestType = requestType;
		this.rootpage = rootpage;
		this.ownerName = ownerName;
		this.printer = printer;
	}

	Boolean requestPasswordCheck() throws IOException {
		return (Boolean) session.perform(new RemoteSession$77$1(this, requestType,
				rootpage, ownerName, printer));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.kernel.RemoteSession.CheckedCall#execute()
	 */
	@Override
	Boolean execute() throws IOException {
		return requestPasswordCheck();
	}
}
