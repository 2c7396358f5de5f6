/*
 * Models one message for the other side of the replication link. write puts a one-byte request
 * code first and then that code's payload, and each factory method captures its arguments in an
 * anonymous subclass.
 */
package com.minetra.kernel;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Replication request.
 */
abstract class ReplicationRequest {
    static final byte REQUEST_NOOP = 0;
    static final byte REQUEST_OPEN_LOG = 3;
    static final byte REQUEST_LSN = 4;

    /**
     * Writes but does not flush; each caller flushes after appending its own trailing data.
     */
    abstract void write(final DataOutputStream output) throws IOException;

    static ReplicationRequest createOpenLogRequest(final String id, final int fileno) {
        return new ReplicationRequest() {
            @Override
            void write(final DataOutputStream output) throws IOException {
                output.writeByte(REQUEST_OPEN_LOG);
                output.writeUTF(id);
                output.writeInt(fileno);
            }
        };
    }

    static ReplicationRequest createLsnRequest(final long lsn) {
        return new ReplicationRequest() {
            @Override
            void write(final DataOutputStream output) throws IOException {
                output.writeByte(REQUEST_LSN);
                output.writeLong(lsn);
            }
        };
    }
}
