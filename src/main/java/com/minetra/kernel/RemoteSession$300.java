/*
 * Runs an external index task start or stop request. startStopTask builds a RemoteSession$300$1
 * with request code 232 and the five captured values, performs it on the session and returns the
 * decoded TaskOpCode; execute returns that value as an Object.
 */
package com.minetra.kernel;

import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.trace.RPCMethod;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$300 extends RemoteSession.CheckedCall {
   final RemoteSession remoteSession;

   private final ExternalIndexDescriptor liContext;

   private final boolean trigger;

   private final boolean synchronous;

   private final MinetraMultiPathIndexIf.TaskType type;

   private final SegmentBase segment;

   RemoteSession$300(RemoteSession session, boolean trigger, boolean synchronous, MinetraMultiPathIndexIf.TaskType type, ExternalIndexDescriptor liContext, SegmentBase segment) {
      session.super();
      this.remoteSession = session;
      this.trigger = trigger;
      this.synchronous = synchronous;
      this.type = type;
      this.liContext = liContext;
      this.segment = segment;
   }

   @RPCMethod("REQUEST_EXTERNAL_INDEX_START_STOP_TASK")
   MinetraMultiPathIndexIf.TaskOpCode startStopTask() throws IOException {
      // The cast relies on perform returning what the protocol's readResponse produced, which is
      // the TaskOpCode from readTaskOpCode. The descriptor stored here as liContext is the one the
      // protocol writes as indexContext.
      return (MinetraMultiPathIndexIf.TaskOpCode)this.remoteSession.perform(new RemoteSession$300$1(this, 232, this.trigger, this.synchronous, this.type, this.liContext, this.segment));
   }

   @Override
   Object execute() throws IOException {
      return this.startStopTask();
   }
}
