/*
 * Wraps a request for external index task statistics as a checked call. execute calls
 * getTaskStats, which builds a RemoteSession$302$1 protocol with opcode 233 and the captured task
 * type, descriptor and segment, and passes it to the session's perform. The value perform returns
 * is cast, unchecked, to a collection of task statistics.
 */
package com.minetra.kernel;

import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.trace.RPCMethod;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.Collection;

class RemoteSession$302
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final MinetraMultiPathIndexIf.TaskType taskType;
  private final ExternalIndexDescriptor descriptor;
  private final SegmentBase segment;
  
  RemoteSession$302(RemoteSession session, MinetraMultiPathIndexIf.TaskType taskType, ExternalIndexDescriptor descriptor, SegmentBase segment)
  {
    // session.super() runs the inner superclass constructor with session as its enclosing
    // instance, which ties this call to that session.
    session.super();
    this.session = session;
    this.taskType = taskType;
    this.descriptor = descriptor;
    this.segment = segment;
  }
  
  /**
   * The annotation gives this method its request name for the trace package.
   */
  @RPCMethod("REQUEST_EXTERNAL_INDEX_GET_TASK_STATS")
  Collection<MinetraMultiPathIndexTaskStatsIf> getTaskStats()
    throws IOException
  {
    // 233 is the protocol opcode of this request
    return (Collection)this.session.perform(new RemoteSession$302$1(this, 233, this.taskType, this.descriptor, this.segment));
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return getTaskStats();
  }
}
