/*
 * A checked call whose execute fetches compression mapping ids for a root page. It passes a
 * RemoteSession$78$1 protocol with request type 223 to the session's perform and returns the
 * resulting list.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;

import java.io.IOException;
import java.util.List;

class RemoteSession$78 extends RemoteSession.CheckedCall
{

	final RemoteSession session;

	private final long rootpage;

	RemoteSession$78(RemoteSession session, long rootpage)
	{
		session.super();
		this.session = session;
		this.rootpage = rootpage;
	}

	@RPCMethod(value = "REQUEST_CONCURRENT_NAMEBASE_COMRESSION_MAPPING_IDS")
	List<Integer> getCompressionMappingIds() throws IOException
	{
		// The cast depends on RemoteSession$78$1.readResponse producing a List of Integer.
		return (List<Integer>) session.perform(new RemoteSession$78$1(this, 223, rootpage));
	}

    /* (non-Javadoc)
     * @see com.minetra.kernel.RemoteSession.CheckedCall#execute()
     */
    @Override
    List<Integer> execute() throws IOException
    {
        return getCompressionMappingIds();
    }
}
