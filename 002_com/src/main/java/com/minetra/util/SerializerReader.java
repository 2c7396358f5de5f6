package com.minetra.util;

import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.Writer;

/**
 * A {@link Reader} that reads its data by running a {@link Writable} in 
 * its own {@link Thread}.
 * <p>
 * The reading thread and the writing thread hand the X-Hive session over to each other:
 * whichever thread is waiting leaves the session, and joins it again when it resumes.
 * <p>
 * A Throwable raised by the Writable is rethrown on the reading thread, with the stack
 * trace of the reading thread appended to it.
 */
public class SerializerReader extends Reader {
 
    /**
     * Writes the content that is read through the {@link SerializerReader}.
     */
    public interface Writable {
        void write(Writer out) throws IOException;
    }
    
    /** The Writable and accompanying Thread. */
    private final SerializerWriter writer;
    
    /** Flag set to {@code true} in {@link #close()}. */
    private boolean closed;

    /**
     * Constructor.
     * @param session the X-Hive session
     * @param writable for doing the actual write operation.  
     */
    public SerializerReader(MinetraSessionIf session, Writable writable) {
        // The writer thread starts here but blocks until the first read() offers a destination.
        writer = new SerializerWriter(session, writable);    
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Reader closed");
        }
    }
    
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        checkOpen();
        try {
            return writer.read(cbuf, off, len);
        } catch (InterruptedException ie) {
            InterruptedIOException iioe = new InterruptedIOException();
            iioe.initCause(ie);
            try {
                // The interruption is always reported as InterruptedIOException; closing also
                // interrupts the writer thread.
                close();
            } catch (Throwable t) {
                // the interruption is reported rather than a failure on close
                throw iioe;                
            }
            throw iioe;
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Set before terminate(), so a repeated close() returns at once and later reads throw
        // IOException.
        closed = true;
        writer.terminate();
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Interrupts a writer thread still waiting when the reader is dropped without close().
        close();
    }

    private static final class SerializerWriter extends Writer implements Runnable { 
        
        private final MinetraSessionIf session;
        private final Writable writable;
        private final Thread thread;
        
        private char[] srcbuf;
        private int srcoff;
        private int srclen;
        private char[] dstbuf;
        private int dstoff;
        private int dstlen;
        private boolean finished;
        private Throwable throwable;
        
        SerializerWriter(MinetraSessionIf session, Writable writable) {
            this.session = session;
            this.writable = writable;
            thread = new Thread(this, "SerializerReader thread");
            // Daemon, so a blocked writer thread never keeps the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }
        
        @Override
        public synchronized void run() {
            try {
                // check for join permission
                waitForJoinPermission();
                                
                // Joined only after waitForJoinPermission(), by which time the reader has left the
                // session.
                session.join();
                try {
                    writable.write(this);
                } finally {
                    session.leave();
                }
            } catch (Throwable t) {
                // Any Throwable, Error included, is kept for the reader rather than lost on this
                // thread.
                throwable = t;
            } finally {
                // In finally, so a waiting reader always wakes, also after a failure.
                finished = true;
                notify();
            }
        }

        private void waitForJoinPermission() throws InterruptedException {
            /* wait until the reader has made a destination area available; 
             * the reader has left the session by then (see also the finally-branch in read()) */
            while (dstlen == 0) {
                wait();
            }
        }
        
        /**
         * Read characters into a portion of an array, blocking until the writer has filled
         * it or has finished.
         */
        synchronized int read(char[] cbuf, int off, int len) throws InterruptedException, IOException {
            // A zero length returns at once, without leaving the session.
            if (len <= 0) {
                return 0;
            }
            
            int startlen = len;
            
            // Leftover characters from the writer's last write are served first; if they suffice,
            // the writer is not woken. With len 10 and 4 left over, 4 are copied and 6 are
            // requested from the writer.
            if (srcbuf != null) {
                if (len <= srclen) {
                    System.arraycopy(srcbuf, srcoff, cbuf, off, len);
                    srcoff += len;
                    srclen -= len;
                    return len;
                }              
                System.arraycopy(srcbuf, srcoff, cbuf, off, srclen);
                off += srclen;
                len -= srclen;
            }
            
            // leave and wait for the write to complete.
            session.leave();
            
            try {
                // Update input parameters with updated values:
                dstbuf = cbuf;
                dstoff = off;
                dstlen = len;
                
                notify();
                
                do {
                    if (finished) {
                        if (throwable != null) {
                            throwThrowable(throwable);
                        }
                        // startlen counts the leftover characters too, so -1 comes only when
                        // nothing was copied. With 4 left over and 2 written before the end, the
                        // result is 6.
                        return startlen - dstlen == 0 ? -1 : startlen - dstlen;
                    }
                    // Releases the monitor so the writer can fill dstbuf; loops until the buffer
                    // is full or the writer has finished.
                    wait();
                } while (dstlen > 0);
                
                return startlen;
            } finally {
                // Drops the reference to the caller's array and rejoins the session, also when an
                // exception leaves this method.
                dstbuf = null;
                session.join();
            }
        }
        
        /**
         * The throwable was created on a different thread. Append the stack trace of this 
         * thread for a meaningful stack trace, and rethrow it.
         */
        private static void throwThrowable(Throwable t) throws InterruptedException, IOException {
            // Writer frames come first, then those of the reading thread.
            StackTraceElement[] top = t.getStackTrace();
            StackTraceElement[] bottom = (new Throwable()).getStackTrace();
            StackTraceElement[] total = new StackTraceElement[top.length + bottom.length];
            System.arraycopy(top, 0, total, 0, top.length);
            System.arraycopy(bottom, 0, total, top.length, bottom.length);
            t.setStackTrace(total);
            
            if (t instanceof Error) {
                throw (Error) t;
            } else if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else if (t instanceof InterruptedException) {
                throw (InterruptedException) t;
            } else if (t instanceof IOException) {
                throw (IOException) t;
            } else {
                // Other checked exceptions cannot be declared here and are wrapped.
                throw new RuntimeException("Unexpected checked exception", t);
            }
        }

        /**
         * Write an array of characters. Blocking call. 
         */
        @Override
        public synchronized void write(char[] cbuf, int off, int len) throws IOException {
            if (len <= 0) {
                return;
            } 
            
            // Strictly less: a write that exactly fills the buffer falls through, so the reader is
            // woken with srclen 0.
            if (len < dstlen) {
                System.arraycopy(cbuf, off, dstbuf, dstoff, len);
                dstoff += len;
                dstlen -= len;
                return;
            }
            
            // The rest stays in cbuf as srcbuf; this call blocks until the next read() has copied
            // it, so cbuf stays in use meanwhile.
            System.arraycopy(cbuf, off, dstbuf, dstoff, dstlen);
            off += dstlen;
            len -= dstlen;
            dstlen = 0;
            
            notify();
            // Leaves before waiting so the woken reader can join.
            session.leave();
            try {
                srcbuf = cbuf;
                srcoff = off;
                srclen = len;
                waitForJoinPermission();
            } catch (InterruptedException ie) {
                InterruptedIOException iioe = new InterruptedIOException();
                iioe.initCause(ie);
                throw iioe;
            } finally {
                srcbuf = null;
                session.join();
            }
        }
        
        @Override
        public void flush() {
            // do nothing
        }

        @Override
        public void close() {
            // do nothing
        }
        
        /**
         * Interrupts the writer thread.
         */
        void terminate() {
            // A writer blocked in wait() gets InterruptedException; inside write() it is rethrown
            // as InterruptedIOException.
            thread.interrupt();
        }
    }
             
}
