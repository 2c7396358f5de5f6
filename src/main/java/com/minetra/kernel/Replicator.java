/*
 * Feeds a backup of the session's federation into a federation restore running on a second thread,
 * with this object serving as the byte channel between them. A write parks its buffer until a
 * reader drains it. A read either takes bytes from a parked writer buffer or parks its own buffer
 * for the next write to fill, and each side wakes the other through the object's monitor.
 * signalEnd marks the end of the stream for readers, and finish records the restore thread's
 * outcome so that pending writes fail instead of blocking.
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

final class Replicator implements Runnable, ByteChannel {
    private final String bootstrapFilename;
    private final MinetraFederationFactoryIf.PathMapper mapper;
    private ByteBuffer writeBuffer;
    private ByteBuffer readBuffer;
    private boolean closed;
    private boolean finished;
    private Throwable throwable;

    private Replicator(String bootstrapFilename,
                       MinetraFederationFactoryIf.PathMapper mapper) {
        this.bootstrapFilename = bootstrapFilename;
        this.mapper = mapper;
    }

    @Override
    public void run() {
        try {
            BackupRestore.restoreFederation(this, bootstrapFilename, mapper, null);
        } catch (Throwable t) {
            finish(t);
            return;
        }
        finish(null);
    }

    /**
     * Copies only as many bytes as dst has room for. For example, with 10 bytes left in src and
     * room for 4, src's limit is cut to position+4, the put moves 4 bytes and the old limit is
     * restored, leaving 6 in src. Callers hold the monitor, which notify requires.
     */
    private void transfer(ByteBuffer src, ByteBuffer dst) {
        final int dstbytes = dst.remaining();
        if (src.remaining() <= dstbytes) {
            dst.put(src);
        } else {
            final int limit = src.limit();
            src.limit(src.position() + dstbytes);
            dst.put(src);
            src.limit(limit);
        }
        notify();
    }

    @Override
    public synchronized int read(ByteBuffer dst) throws IOException {
        final int oldposition = dst.position();
        if (writeBuffer != null) {
            transfer(writeBuffer, dst);
        } else if (finished) {
            return -1;
        } else {
            readBuffer = dst;
            try {
                wait();
            } catch (InterruptedException ie) {
                InterruptedIOException iioe = new InterruptedIOException();
                iioe.initCause(ie);
                throw iioe;
            } finally {
                readBuffer = null;
            }
        }
        return dst.position() - oldposition;
    }

    @Override
    public synchronized int write(ByteBuffer src) throws IOException {
        final int bytes = src.remaining();
        // A reader parked in read is filled first, and anything left over is parked as writeBuffer
        // until readers drain it, so write returns only after all of src is consumed or an
        // exception is thrown.
        if (readBuffer != null) transfer(src, readBuffer);
        while (src.hasRemaining()) {
            // Once the restore thread has finished, nothing will read again, so the pending bytes
            // are rejected, carrying the restore error as the cause when there is one.
            if (closed) {
                ClosedChannelException cce = new ClosedChannelException();
                if (throwable != null) cce.initCause(throwable);
                throw cce;
            }
            writeBuffer = src;
            try {
                wait();
            } catch (InterruptedException ie) {
                InterruptedIOException iioe = new InterruptedIOException();
                iioe.initCause(ie);
                throw iioe;
            } finally {
                writeBuffer = null;
            }
        }
        return bytes;
    }

    private synchronized void finish(Throwable t) {
        throwable = t;
        closed = true;
        notify();
    }

    private synchronized void signalEnd() {
        finished = true;
        notify();
    }

    @Override
    public void close() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Do not expect Replicator.close() to be called");
    }

    @Override
    public boolean isOpen() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Do not expect Replicator.isOpen() to be called");
    }

    static void replicate(Session session,
                          String bootstrapFilename,
                          MinetraFederationFactoryIf.PathMapper mapper) {
        final Replicator replicator = new Replicator(bootstrapFilename, mapper);
        final Thread thread = session.getServer().createThread(replicator, "replicator thread");
        thread.start();
        try {
            // The finally guarantees signalEnd, so a read on the restore thread sees -1 instead of
            // waiting forever, even if backup throws.
            session.getFederation().backup(replicator, 4);
        } finally {
            replicator.signalEnd();
        }
        try {
            thread.join();
        } catch (InterruptedException ie) {
            throw new MinetraInterruptedException(ie);
        }
        // Read only after join, so the value that finish wrote on the restore thread is visible
        // here.
        final Throwable throwable = replicator.throwable;
        if (throwable != null) {
            throw new MinetraException(MinetraException.IO_ERROR, throwable);
        }
    }
}
