/*
 * A message queued for the replication slave: writeToStream writes a one-byte type code followed
 * by that type's fields, and each factory returns an anonymous subclass that captures its
 * arguments.
 */
package com.minetra.kernel;

import java.io.DataOutputStream;
import java.io.IOException;

abstract class ReplicationRequest
{
    /**
     * Type codes sent as the first byte; ReplicationMaster reads the same codes from the slave.
     */
    final static byte REPL_REQ_LOGRECORDS           = 0;
    final static byte REPL_REQ_CLOSE_LOGFILE        = 3;
    final static byte REPL_REQ_CHECKPOINT           = 4;

    ReplicationRequest()
    {
        super();
    }
    
    abstract void writeToStream(DataOutputStream output) throws IOException;
    
    static ReplicationRequest createCloseLogfileRequest(final String id, final int fileno)
    {
        return new ReplicationRequest()
        {
            void writeToStream(DataOutputStream output) throws IOException
            {
                // Layout: type byte, replicator id in modified UTF-8, then the log file number as
                // a four-byte int.
                output.writeByte(REPL_REQ_CLOSE_LOGFILE);
                output.writeUTF(id);
                output.writeInt(fileno);
            }
        };
    }
    
    static ReplicationRequest createCheckpointRequest(final long lsn)
    {
        return new ReplicationRequest()
        {
            void writeToStream(DataOutputStream output) throws IOException
            {
                // Layout: type byte, then the LSN as eight bytes.
                output.writeByte(REPL_REQ_CHECKPOINT);
                output.writeLong(lsn);
            }
        };
    }
}
