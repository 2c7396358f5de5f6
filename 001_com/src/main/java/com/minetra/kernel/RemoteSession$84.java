/*
 * Packages an owner allocation: the owner id, an optional boxed object id and the temporary-page
 * flag are forwarded to requestAllocateOwner, whose Long becomes the request's result.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$84 extends RemoteSession.RemoteRequest<Long>
{
    final RemoteSession session;
    private final long ownerId;
    /**
     * Kept as a boxed Long, so this field can hold null.
     */
    private final Long objectId;
    private final boolean temporaryPage;

    RemoteSession$84( final RemoteSession session, final long ownerId, final Long objectId, final boolean temporaryPage )
    {
        session.super();
        this.session = session;
        this.ownerId = ownerId;
        this.objectId = objectId;
        this.temporaryPage = temporaryPage;
    }
    
    @Override
    Long execute() throws IOException
    {
        return session.requestAllocateOwner(ownerId, objectId, temporaryPage);
    }
}
