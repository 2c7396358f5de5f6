/*
 * Sends a task-statistics query for a multi-path external index over the session connection and
 * reads back the statistics objects. The arguments go out in a fixed order: opcode 233, task type
 * text, index context, then segment. session.status() runs before the reply count and objects are
 * read.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.trace.RPCMethod;
import com.minetra.xDB_10_3_0.IndexContext;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

final class RemoteSession$56 extends RemoteSession.RemoteRequest<Collection<MinetraMultiPathIndexTaskStatsIf>>
{
    final RemoteSession session;
    private final MinetraMultiPathIndexIf.TaskType type;
    private final IndexContext liCtx;
    private final SegmentBase segment;

    RemoteSession$56( final RemoteSession session, final MinetraMultiPathIndexIf.TaskType type, final IndexContext liCtx, final SegmentBase segment )
    {
        session.super();
        this.session = session;
        this.type = type;
        this.liCtx = liCtx;
        this.segment = segment;
    }
    
    @RPCMethod("REQUEST_EXTERNAL_INDEX_GET_TASK_STATS")
    @SuppressWarnings("unchecked")
    @Override
    Collection<MinetraMultiPathIndexTaskStatsIf> execute() throws IOException
    {
        // Each field is written in sequence on one stream, so the order here is the order the
        // other side receives.
        session.sendRequest(233);
        session.connection.writeUTF(type.toString());
        liCtx.write(session.connection);
        segment.write(session.connection);
        session.status();
        final int size = session.connection.readInt();
        // A zero count returns the shared immutable empty list, so callers cannot add to the
        // result in that case; a negative count skips the loop and yields an empty linked list.
        if ( size == 0 )
            return (Collection)Collections.emptyList();
        final Collection<MinetraMultiPathIndexTaskStatsIf> statsList = (Collection)Lists.newLinkedList();
        // With a size of 3, three readObject calls fill a three-element linked list; an object of
        // another type fails the cast with ClassCastException.
        for ( int i = 0; i < size; ++i )
            statsList.add((MinetraMultiPathIndexTaskStatsIf)session.connection.readObject());
        return statsList;
    }
}
