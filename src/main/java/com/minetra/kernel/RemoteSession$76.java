/*
 * Wraps one remote request as a checked call. execute delegates to getConcurrentNamebasePages,
 * which creates an empty ArrayListLong and lets the session's requestConcurrentNamebasePagesList
 * fill it for the stored root page. It then returns that same list, so the result is whatever the
 * session added to it.
 */
package com.minetra.kernel;

import com.minetra.core.util.ArrayListLong;

import java.io.IOException;
import java.util.List;

class RemoteSession$76
extends RemoteSession.CheckedCall
{

	final RemoteSession session;

	private final long rootpage;

	RemoteSession$76(RemoteSession session, long rootpage)
	{
		session.super();
		this.session = session;
		this.rootpage = rootpage;
	}

	List<Long> getConcurrentNamebasePages()
		throws IOException
	{
		List<Long> ids = new ArrayListLong();
		session.requestConcurrentNamebasePagesList(rootpage, ids);
		return ids;
	}

    /* (non-Javadoc)
     * @see com.minetra.kernel.RemoteSession.CheckedCall#execute()
     */
    @Override
    List<Long> execute() throws IOException
    {
        return getConcurrentNamebasePages();
    }
}
