/*
 * Copies a database into the local server by piping a backup into a restore. replicate() starts a
 * thread that runs Backup.restore, reading from this object as a channel, while the calling thread
 * writes the federation's backup output into the same object. No buffering happens in between: a
 * write parks its buffer until the reader has copied from it, and a read parks its buffer until a
 * writer fills it, all under this object's monitor. closeWriter signals end of input to the
 * reader. closeReader records any restore failure, which replicate() rethrows after joining the
 * thread.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;

/** Thread to replicate a master database. Using the output stream of a callback to backup().*/
final class Replicator implements Runnable, ByteChannel {
    private final String bootstrapFilename;
    private final MinetraFederationFactoryIf.PathMapper mapper;
    /**
     * The writer's buffer while it waits to be drained, and the reader's buffer while it waits to
     * be filled; each is non-null only during its wait.
     */
    private ByteBuffer source;
    private ByteBuffer destination;
    private boolean readerClosed;
    private boolean writerClosed;
    /**
     * Failure raised by the restore, read by replicate() after the join.
     */
    private Throwable throwable;

    private Replicator(String bsFile, MinetraFederationFactoryIf.PathMapper mp) {
        bootstrapFilename = bsFile;
        mapper = mp;
    }

    @Override
    public void run() {
        Throwable t = null;
        try {
            Backup.restore(this, bootstrapFilename, mapper, null);
        } catch (Throwable caught) {
            t = caught;
        } finally {
            closeReader(t);
        }
    }

    /**
     * Copies as many bytes as dst can take; for example, with 10 bytes in src and 4 free in dst,
     * the limit is cut to position+4, 4 bytes move and 6 stay for later. Callers already hold the
     * monitor, which notify needs.
     */
    private void transfer(ByteBuffer src, ByteBuffer dst) {
        int dstbytes = dst.remaining();
        if (src.remaining() <= dstbytes) {
            dst.put(src);
        } else {
            int limit = src.limit();
            src.limit(src.position() + dstbytes);
            dst.put(src);
            src.limit(limit);
        }
        notify();
    }

    @Override
    public synchronized int read(ByteBuffer dst) throws IOException {
        int oldposition = dst.position();
        if (source != null) {
            transfer(source, dst);
        } else if (writerClosed) {
            return -1;
        } else {
            destination = dst;
            try {
                wait();
            } catch (InterruptedException ie) {
                InterruptedIOException iioe = new InterruptedIOException();
                iioe.initCause(ie);
                throw iioe;
            } finally {
                destination = null;
            }
        }
        return dst.position() - oldposition;
    }

    @Override
    public synchronized int write(ByteBuffer src) throws IOException {
        int bytes = src.remaining();
        if (destination != null) {
            transfer(src, destination);
        }
        while (src.hasRemaining()) {
            if (readerClosed) {
                ClosedChannelException cce = new ClosedChannelException();
                if (throwable != null) {
                    cce.initCause(throwable);
                }
                throw cce;
            }
            source = src;
            try {
                wait();
            } catch (InterruptedException ie) {
                InterruptedIOException iioe = new InterruptedIOException();
                iioe.initCause(ie);
                throw iioe;
            } finally {
                source = null;
            }
        }
        return bytes;
    }

    /**
     * Called from run()'s finally, so a writer parked in write() is released even when the restore
     * fails.
     */
    private synchronized void closeReader(Throwable t) {
        throwable = t;
        readerClosed = true;
        notify();
    }

    private synchronized void closeWriter() {
        writerClosed = true;
        notify();
    }

    @Override
    public void close() {
        throw new MinetraException(2, "Do not expect Replicator.close() to be called");
    }

    @Override
    public boolean isOpen() {
        throw new MinetraException(2, "Do not expect Replicator.isOpen() to be called");
    }

    static void replicate(Session session, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper) {
        Replicator replicator = new Replicator(bootstrapFilename, mapper);
        Thread thread = session.getServer().createThread(replicator, "replicator thread");
        thread.start();
        try {
            session.getFederation().backup(replicator, 4);
        } finally {
            // Closing the writer in finally lets the reader see end of stream even when backup
            // throws, so the join below cannot hang on a waiting read.
            replicator.closeWriter();
        }
        try {
            thread.join();
        } catch (InterruptedException ie) {
            throw new MinetraInterruptedException(ie);
        }
        Throwable throwable = replicator.throwable;
        if (throwable != null) {
            throw new MinetraException(2006, throwable);
        }
    }
}
