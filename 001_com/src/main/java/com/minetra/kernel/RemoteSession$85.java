/*
 * Request that creates the storage structures for an external index in a segment and yields the
 * Long the session returns. The structure type, configuration object and UUID are captured at
 * construction and passed unchanged to requestCreateExternalIndexStructures when execute() runs.
 */
package com.minetra.kernel;

import com.minetra.core.index.ExternalIndex;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;

import java.io.IOException;
import java.util.UUID;

final class RemoteSession$85 extends RemoteSession.RemoteRequest<Long>
{
    final RemoteSession session;
    private final SegmentBase segment;
    private final ExternalIndex.ExternalStructureType type;
    private final MinetraExternalIndexConfigurationIf config;
    private final UUID uuid;

    RemoteSession$85( final RemoteSession session, final SegmentBase segment, final ExternalIndex.ExternalStructureType type, final MinetraExternalIndexConfigurationIf config, final UUID uuid )
    {
        // The base RemoteRequest is an inner class, so its constructor is invoked on the enclosing
        // session.
        session.super();
        this.session = session;
        this.segment = segment;
        this.type = type;
        this.config = config;
        this.uuid = uuid;
    }
    
    @Override
    Long execute() throws IOException
    {
        return session.requestCreateExternalIndexStructures(segment, type, config, uuid);
    }
}
