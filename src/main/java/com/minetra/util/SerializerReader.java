/*
 * Turns code that writes characters to a Writer into a Reader by running it on a background daemon
 * thread. That thread copies its output straight into the buffers passed to read. The two threads
 * take turns on the PipeWriter's monitor: read publishes its buffer and waits, and write fills it
 * and, once it is full, parks its leftover characters until the next read. Each side leaves the
 * session while it is blocked on the other. Closing the reader interrupts the writer thread, and a
 * failure on the writer thread is rethrown from read once that thread has finished.
 */
package com.minetra.util;

import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.Writer;

public class SerializerReader extends Reader
{
    /**
     * Source of the text; its write is called once, on the writer thread, with the pipe as its
     * Writer.
     */
    public interface Writable
    {
        public void write(Writer writer) throws IOException;
    }

    private final PipeWriter writer;

    /**
     * Set by close; after that read fails with an IOException.
     */
    private boolean closed;

    public SerializerReader(MinetraSessionIf session, Writable writable)
    {
        writer = new PipeWriter(session, writable);
    }

    private void checkOpen() throws IOException
    {
        if (closed)
            throw new IOException("Reader closed");
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        checkOpen();
        try
        {
            // An InterruptedException here means the calling thread was interrupted while waiting
            // for data. The reader is then closed, which stops the writer thread, and the
            // interruption is reported as an InterruptedIOException with the original as its
            // cause.
            return writer.read(cbuf, off, len);
        }
        catch (InterruptedException ie)
        {
            InterruptedIOException iioe = new InterruptedIOException();
            iioe.initCause(ie);
            try
            {
                // A failure of close is ignored so the interruption is what the caller sees.
                close();
            }
            catch (Throwable t)
            {
            }
            throw iioe;
        }
    }

    @Override
    public void close()
    {
        if (closed)
            return;
        // Set before terminate so repeated close calls interrupt the writer thread only once.
        closed = true;
        writer.terminate();
    }

    @Override
    protected void finalize() throws Throwable
    {
        // A reader dropped without close still interrupts its writer thread when it is collected.
        close();
    }

    private final static class PipeWriter extends Writer implements Runnable
    {
        private final MinetraSessionIf session;

        private final Writable writable;

        private final Thread thread;

        /**
         * Leftover of the writer's last chunk that did not fit the reader's buffer. It is the
         * writer's own array and is valid only while write is blocked waiting for the next read.
         */
        private char[] writeBuffer;

        private int writeOffset;

        private int writeRemaining;

        /**
         * Reader's destination array, offset and count still wanted; readRemaining above zero is
         * the writer's signal to go on.
         */
        private char[] readBuffer;

        private int readOffset;

        private int readRemaining;

        /**
         * Set when the Writable returns or fails; throwable holds the failure, if any.
         */
        private boolean finished;

        private Throwable throwable;

        PipeWriter(MinetraSessionIf session, Writable writable)
        {
            this.session = session;
            this.writable = writable;
            thread = new Thread(this, "SerializerReader thread");
            // A daemon thread does not keep the JVM alive if a reader is abandoned.
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * run holds the monitor except while waiting, so the Writable only runs while the reader
         * thread is waiting in read.
         */
        public synchronized void run()
        {
            try
            {
                // Nothing is written, and the session is not joined, until the first read asks for
                // data.
                awaitReader();
                session.join();
                try
                {
                    writable.write(this);
                }
                finally
                {
                    session.leave();
                }
            }
            catch (Throwable t)
            {
                // Kept for read to rethrow; this includes the InterruptedIOException raised when
                // terminate interrupts a write.
                throwable = t;
            }
            finally
            {
                finished = true;
                // Wakes a reader waiting for data so it can return what it has, or -1.
                notify();
            }
        }

        private void awaitReader() throws InterruptedException
        {
            while (readRemaining == 0)
                wait();
        }

        /**
         * Example: a read of 8 while the writer sends 5 then 10. The 5 are copied, 3 more fill the
         * buffer, read returns 8 and 7 stay parked. A read of 4 is then served from the park
         * without waking the writer; a read of 10 takes the last 3 and waits for 7 more.
         */
        synchronized int read(char[] cbuf, int off, int len) throws InterruptedException, IOException
        {
            if (len <= 0)
                return 0;
            int startlen = len;
            // Leftover from the previous write is drained first; if it covers the request, the
            // writer stays parked.
            if (writeBuffer != null)
            {
                if (len <= writeRemaining)
                {
                    System.arraycopy(writeBuffer, writeOffset, cbuf, off, len);
                    writeOffset += len;
                    writeRemaining -= len;
                    return len;
                }
                // The leftover is used up; the writer discards it when it wakes, so the write
                // offsets need no update.
                System.arraycopy(writeBuffer, writeOffset, cbuf, off, writeRemaining);
                off += writeRemaining;
                len -= writeRemaining;
            }
            session.leave();
            try
            {
                readBuffer = cbuf;
                readOffset = off;
                readRemaining = len;
                // Wakes the writer, which is parked either before its first write or inside write
                // after filling the previous buffer.
                notify();
                do
                {
                    // Once the writer has finished, read returns what was copied, or -1 when
                    // nothing was, so every later read ends with -1 or the same failure.
                    if (finished)
                    {
                        if (throwable != null)
                            rethrow(throwable);
                        int result = startlen - readRemaining;
                        return (result == 0) ? -1 : result;
                    }
                    wait();
                }
                while (readRemaining > 0);
            }
            finally
            {
                readBuffer = null;
                session.join();
            }
            return startlen;
        }

        /**
         * Appends the reading thread's stack to the writer's, so the trace shows both where the
         * failure arose and the read that reported it. Unchecked exceptions and the two declared
         * checked types are rethrown as they are; others are wrapped.
         */
        private static void rethrow(Throwable t) throws InterruptedException, IOException
        {
            StackTraceElement[] top = t.getStackTrace();
            StackTraceElement[] bottom = new Throwable().getStackTrace();
            StackTraceElement[] total = new StackTraceElement[top.length + bottom.length];
            System.arraycopy(top, 0, total, 0, top.length);
            System.arraycopy(bottom, 0, total, top.length, bottom.length);
            t.setStackTrace(total);

            if (t instanceof Error)
                throw (Error)t;
            if (t instanceof RuntimeException)
                throw (RuntimeException)t;
            if (t instanceof InterruptedException)
                throw (InterruptedException)t;
            if (t instanceof IOException)
                throw (IOException)t;
            throw new RuntimeException("Unexpected checked exception", t);
        }

        public synchronized void write(char[] cbuf, int off, int len) throws IOException
        {
            if (len <= 0)
                return;
            // The comparison is strict: a chunk that exactly fills the reader's buffer takes the
            // blocking path, so the reader wakes with a full buffer and nothing stays parked.
            if (len < readRemaining)
            {
                System.arraycopy(cbuf, off, readBuffer, readOffset, len);
                readOffset += len;
                readRemaining -= len;
                return;
            }
            System.arraycopy(cbuf, off, readBuffer, readOffset, readRemaining);
            off += readRemaining;
            len -= readRemaining;
            readRemaining = 0;
            notify();
            session.leave();
            try
            {
                writeBuffer = cbuf;
                writeOffset = off;
                writeRemaining = len;
                // Blocks until a read needs more than the parked characters; an interrupt from
                // terminate surfaces here as an InterruptedIOException, which ends the Writable.
                awaitReader();
            }
            catch (InterruptedException ie)
            {
                InterruptedIOException iioe = new InterruptedIOException();
                iioe.initCause(ie);
                throw iioe;
            }
            finally
            {
                writeBuffer = null;
                session.join();
            }
        }

        public void flush()
        {
            // No need to flush
        }

        public void close()
        {
            // The reader must call terminate
        }

        void terminate()
        {
            // Ends a wait in awaitReader: a running Writable fails with an exception, and an
            // unstarted writer finishes without writing.
            thread.interrupt();
        }
    }
}
