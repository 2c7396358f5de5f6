/*
 * One link in a chain of serialization work. serializeStep writes its part and returns the next
 * frame to run, or null when done.
 */
package com.minetra.core;

import java.io.IOException;

public abstract class SerialFrame {
  private final SerialFrame next;

  protected SerialFrame(SerialFrame next) {
    this.next = next;
  }

  public SerialFrame getNext() {
    return this.next;
  }

  protected abstract SerialFrame serializeStep(DataStreamWriter streamWriter, SerialFrame next) throws IOException;
}
