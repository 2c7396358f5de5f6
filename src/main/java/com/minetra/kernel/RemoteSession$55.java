/*
 * Starts or stops a multi-path external index task over the session connection and reads back the
 * resulting task op code. It writes opcode 232, the trigger and synchronous flags, the task type
 * text, the index context and the segment. It then calls session.status() and reads one UTF
 * string.
 */
package com.minetra.kernel;

import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.trace.RPCMethod;
import com.minetra.xDB_10_3_0.IndexContext;

import java.io.IOException;

final class RemoteSession$55 extends RemoteSession.RemoteRequest<MinetraMultiPathIndexIf.TaskOpCode>
{
    final RemoteSession session;
    private final boolean trigger;
    private final boolean synchronous;
    private final MinetraMultiPathIndexIf.TaskType type;
    private final IndexContext liContext;
    private final SegmentBase segment;

    RemoteSession$55( final RemoteSession session, final boolean trigger, final boolean synchronous, final MinetraMultiPathIndexIf.TaskType type, final IndexContext liContext, final SegmentBase segment )
    {
        session.super();
        this.session = session;
        this.trigger = trigger;
        this.synchronous = synchronous;
        this.type = type;
        this.liContext = liContext;
        this.segment = segment;
    }
    
    @RPCMethod("REQUEST_EXTERNAL_INDEX_START_STOP_TASK")
    @Override
    MinetraMultiPathIndexIf.TaskOpCode execute() throws IOException
    {
        // The field order on the stream is fixed; swapping the two boolean writes would send each
        // flag in the other's place.
        session.sendRequest(232);
        session.connection.writeBoolean(trigger);
        session.connection.writeBoolean(synchronous);
        session.connection.writeUTF(type.toString());
        liContext.write(session.connection);
        segment.write(session.connection);
        session.status();
        // Enum.valueOf throws IllegalArgumentException if the reply text names no TaskOpCode
        // constant.
        return MinetraMultiPathIndexIf.TaskOpCode.valueOf(session.connection.readUTF());
    }
}
