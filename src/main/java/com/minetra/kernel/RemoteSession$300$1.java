/*
 * Serializes a start-or-stop task request for an external index and decodes the reply.
 * writeRequest writes two booleans, the task type as text, then the index descriptor and the
 * segment; readResponse turns one UTF string back into a TaskOpCode.
 */
package com.minetra.kernel;

import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$300$1 extends RemoteSession.CodedProtocol {
   private final ExternalIndexDescriptor indexContext;

   private final MinetraMultiPathIndexIf.TaskType type;

   final RemoteSession$300 owner;

   private final boolean trigger;

   private final SegmentBase segment;

   private final boolean synchronous;

   RemoteSession$300$1(RemoteSession$300 owner, int requestCode, boolean trigger, boolean synchronous, MinetraMultiPathIndexIf.TaskType type, ExternalIndexDescriptor indexContext, SegmentBase segment) {
      super(requestCode);
      this.owner = owner;
      this.trigger = trigger;
      this.synchronous = synchronous;
      this.type = type;
      this.indexContext = indexContext;
      this.segment = segment;
   }

   // The reply carries the op code by its enum name
   MinetraMultiPathIndexIf.TaskOpCode readTaskOpCode(SocketConnection.ConnectionStream io) throws IOException {
      // valueOf throws IllegalArgumentException when the received text names no TaskOpCode
      // constant.
      return MinetraMultiPathIndexIf.TaskOpCode.valueOf(io.readUTF());
   }

   @Override
   void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
      // The wire order is trigger, synchronous, type, descriptor, segment, and the receiving side
      // must read the fields in this same order.
      io.writeBoolean(this.trigger);
      io.writeBoolean(this.synchronous);
      io.writeUTF(this.type.toString());
      this.indexContext.write(io);
      this.segment.write(io);
   }

   @Override
   Object readResponse(SocketConnection.ConnectionStream io) throws IOException {
      return this.readTaskOpCode(io);
   }
}
