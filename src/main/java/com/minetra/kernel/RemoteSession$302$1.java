/*
 * Encodes and decodes one coded request on a session connection. writeRequest sends the task
 * type's text, then the descriptor, then the segment. readResponse turns the reply into a
 * collection of task statistics through readTaskStats. The write order is the wire layout, so it
 * must match what the reading side expects.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

class RemoteSession$302$1
  extends RemoteSession.CodedProtocol
{
  final RemoteSession$302 outerRequest;
  private final MinetraMultiPathIndexIf.TaskType taskType;
  private final ExternalIndexDescriptor descriptor;
  private final SegmentBase segment;
  
  RemoteSession$302$1(RemoteSession$302 outerRequest, int opcode, MinetraMultiPathIndexIf.TaskType taskType, ExternalIndexDescriptor descriptor, SegmentBase segment)
  {
    super(opcode);
    this.outerRequest = outerRequest;
    this.taskType = taskType;
    this.descriptor = descriptor;
    this.segment = segment;
  }
  
  @Override
  void writeRequest(SocketConnection.ConnectionStream io)
    throws IOException
  {
    // The task type travels as its toString text, so any change to that text changes the value
    // sent.
    io.writeUTF(this.taskType.toString());
    this.descriptor.write(io);
    this.segment.write(io);
  }
  
  // Reads a count followed by that many serialized task statistics
  Collection<MinetraMultiPathIndexTaskStatsIf> readTaskStats(SocketConnection.ConnectionStream io)
    throws IOException
  {
    int size = io.readInt();
    // A zero count returns Collections.emptyList, which cannot be modified, instead of allocating
    // a list. Callers must not add to the result in that case.
    if (size == 0) {
      return Collections.emptyList();
    }
    Collection<MinetraMultiPathIndexTaskStatsIf> statsList = Lists.newLinkedList();
    for (int i = 0; i < size; i++) {
      // Each element comes from readObject and is cast, so an element of another type fails here
      // with ClassCastException. For example, a count of 3 means three readObject calls in stream
      // order. A negative count never enters the loop and yields an empty linked list.
      statsList.add((MinetraMultiPathIndexTaskStatsIf)io.readObject());
    }
    return statsList;
  }
  
  @Override
  Object readResponse(SocketConnection.ConnectionStream io)
    throws IOException
  {
    return readTaskStats(io);
  }
}
