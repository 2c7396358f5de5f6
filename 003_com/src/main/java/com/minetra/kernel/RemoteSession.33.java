package com.minetra.kernel;
import com.minetra.core.util.AbstractObjectId;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.trace.aspects.RPCTracing;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.NoSuchElementException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public final class RemoteSession extends Session implements LineProtocol {

    /**
     * Iterates over the first num entries of names, creating a fresh segment reference per name.
     * Entries at or beyond num are never visited.
     */
    private class NameIterator extends BaseIterator {
        private final DatabaseImpl database;
        private final int num;
        private final String names[];
        private int index;

        public NameIterator(DatabaseImpl database, int num, String names[]) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            // index starts at 0 and only grows in nextSession, so this becomes false once num
            // names have been handed out. With num 0 it is false from the start.
            if(index < num) {
                return true;
            } else {
                return false;
            }
        }

        public RemoteSegment nextSession() {
            // At index == num there is nothing left. Without this check names[num] would be read,
            // which is past the end when num equals names.length.
            if(index == num)
                throw new NoSuchElementException();
            String name = names[index++];
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            return nextSession();
        }
    }

    /**
     * A request that writes a body after its request code. Subclasses must implement writeRequest,
     * since only the read-only flag is fixed here.
     */
    abstract static class WriteProtocol<T> extends Protocol<T> {

        @Override
        final boolean isReadOnly2() {
            return false;
        }

        protected WriteProtocol(int receivemessagewantedout) {
            super(receivemessagewantedout);
        }
    }

    /**
     * Wraps a request so that an IOException becomes MinetraException 2006. Other exceptions pass
     * through unchanged.
     */
    abstract class CheckedCall<T> {

        T call() {
            try {
                return execute();
            } catch(IOException ioe) {
                throw new MinetraException(2006, ioe);
            }
        }

        abstract T execute()
            throws IOException;
    }

    /**
     * For requests with no result: subclasses implement only invokeVoid, and call always returns
     * null.
     */
    abstract class VoidCall extends CheckedCall<Object> {

        @Override
        Object call() {
            try {
                invokeVoid();
                return null;
            } catch(IOException ioe) {
                throw new MinetraException(2006, ioe);
            }
        }

        /**
         * Final and never used by call, so overriding execute in a subclass has no effect.
         */
        @Override
        final Object execute()
            throws IOException {
            return null;
        }

        abstract void invokeVoid()
            throws IOException;

        VoidCall() {
            super();
        }
    }

    // A request that sends no data after its request code.
    private static class ReadProtocol<T> extends Protocol<T> {

        /**
         * Marks the request as read-only, in contrast to WriteProtocol.
         */
        @Override
        final boolean isReadOnly2() {
            return true;
        }

        @Override
        final void writeRequest(com.minetra.kernel.SocketConnection.ConnectionStream io)
            throws IOException {
        }

        ReadProtocol(int receivemessagewantedout) {
            super(receivemessagewantedout);
        }
    }

    /**
     * Null until createConnection runs; the getters test it before each request.
     */
    private SocketConnection connection;
    /**
     * Static join-point and annotation slots, one pair per traced RPC method. Each annotation slot
     * is filled on the first traced call of its method.
     */
    private static JoinPoint.StaticPart ajc$tjp_165;
    private static Annotation ajc$anno$165;
    private static JoinPoint.StaticPart ajc$tjp_166;
    private static Annotation ajc$anno$166;
    private static JoinPoint.StaticPart ajc$tjp_167;
    private static Annotation ajc$anno$167;
    private static JoinPoint.StaticPart ajc$tjp_168;
    private static Annotation ajc$anno$168;
    private static JoinPoint.StaticPart ajc$tjp_169;
    private static Annotation ajc$anno$169;
    private static JoinPoint.StaticPart ajc$tjp_170;
    private static Annotation ajc$anno$170;

    // The RPC methods below carry the RPCTracing advice (before, after returning, after throwing).
    @RPCMethod(value = "REQUEST_SYNC_BOOTSTRAP")
    void requestSyncBootstrap()
    {
        try {
            try {
                // Tracing advice runs only when this condition holds for the session. The RPC
                // itself is sent either way.
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$165;
                    // The RPCMethod annotation is looked up by reflection on the first traced call
                    // and kept in a static field. Two threads racing here both store the same
                    // annotation.
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestSyncBootstrap")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$165 = annotation;
                    }
                    tracing.ajc$before$com_minetra_trace_aspects_RPCTracing$1$dc9a30bd(this, (RPCMethod) annotation,
                            ajc$tjp_165, Factory.makeJP(ajc$tjp_165, this, this));
                }
                performWithCatch(new ReadProtocol<>(253));
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$165;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestSyncBootstrap")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$165 = annotation;
                    }
                    tracing.ajc$afterReturning$com_minetra_trace_aspects_RPCTracing$2$dc9a30bd(this,
                            (RPCMethod) annotation, null, ajc$tjp_165);
                }
                return;
            } catch (Throwable thrown) {
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$165;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestSyncBootstrap")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$165 = annotation;
                    }
                    tracing.ajc$afterThrowing$com_minetra_trace_aspects_RPCTracing$3$dc9a30bd(this,
                            (RPCMethod) annotation, thrown, ajc$tjp_165);
                }
                throw thrown;
            }
        } catch (Throwable undeclared) {
            // Every throwable, including a failed reflective lookup, leaves the method through
            // rethrow$.
            throw rethrow$(undeclared);
        }
    }

    /**
     * Delegates with no connection check or reconnect. Failures surface through the traced request
     * method.
     */
    @Override
    void syncBootstrap()
    {
        requestSyncBootstrap();
    }

    @RPCMethod(value = "REQUEST_SYNC_BOOTSTRAP_LOGDIRS_UNUSABLE")
    private void requestSyncBootstrapLogDirsUnusable(final String nodeName, final Integer dirs[])
    {
        try {
            String nodeNameArg = nodeName;
            Integer[] dirsArg = dirs;
            try {
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$166;
                    if (annotation == null) {
                        annotation = RemoteSession.class
                                .getDeclaredMethod("requestSyncBootstrapLogDirsUnusable", String.class, Integer[].class)
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$166 = annotation;
                    }
                    tracing.ajc$before$com_minetra_trace_aspects_RPCTracing$1$dc9a30bd(this, (RPCMethod) annotation,
                            ajc$tjp_166, Factory.makeJP(ajc$tjp_166, this, this, nodeNameArg, dirsArg));
                }
                // The anonymous writer reads nodeName and dirs when the request is written, not
                // when it is created.
                performWithCatch(new WriteProtocol<Void>(263) {

                    @Override
                    void writeRequest(com.minetra.kernel.SocketConnection.ConnectionStream io)
                        throws IOException {
                        // Wire order is the UTF node name, the count, then one int per entry. For
                        // dirs {2, 5} this writes the name, 2, 2, 5. The receiver relies on the
                        // count coming before the entries.
                        io.writeUTF(nodeName);
                        io.writeInt(dirs.length);
                        Integer dirArray[];
                        int length = (dirArray = dirs).length;
                        for(int i = 0; i < length; i++) {
                            // Each entry is unboxed, so a null element throws NullPointerException
                            // partway through the request. A null array fails earlier, at
                            // dirs.length.
                            int dir = dirArray[i];
                            io.writeInt(dir);
                        }
                    }
                });
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$166;
                    if (annotation == null) {
                        annotation = RemoteSession.class
                                .getDeclaredMethod("requestSyncBootstrapLogDirsUnusable", String.class, Integer[].class)
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$166 = annotation;
                    }
                    tracing.ajc$afterReturning$com_minetra_trace_aspects_RPCTracing$2$dc9a30bd(this,
                            (RPCMethod) annotation, null, ajc$tjp_166);
                }
                return;
            } catch (Throwable thrown) {
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$166;
                    if (annotation == null) {
                        annotation = RemoteSession.class
                                .getDeclaredMethod("requestSyncBootstrapLogDirsUnusable", String.class, Integer[].class)
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$166 = annotation;
                    }
                    tracing.ajc$afterThrowing$com_minetra_trace_aspects_RPCTracing$3$dc9a30bd(this,
                            (RPCMethod) annotation, thrown, ajc$tjp_166);
                }
                throw thrown;
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    @Override
    void syncBootstrapLogDirsUnusable(String nodeName, Integer unusableDirs[])
    {
        requestSyncBootstrapLogDirsUnusable(nodeName, unusableDirs);
    }

    @RPCMethod(value = "REQUEST_GET_CHECKPOINT_DATA")
    CheckpointState requestGetCheckpointData()
        throws IOException {
        try {
            try {
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$167;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetCheckpointData")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$167 = annotation;
                    }
                    tracing.ajc$before$com_minetra_trace_aspects_RPCTracing$1$dc9a30bd(this, (RPCMethod) annotation,
                            ajc$tjp_167, Factory.makeJP(ajc$tjp_167, this, this));
                }
                CheckpointState checkpointstate = (CheckpointState)perform(new ReadProtocol(172) {

                    CheckpointState readCheckpoint(com.minetra.kernel.SocketConnection.ConnectionStream io)
                        throws IOException {
                        // The two longs are read in the order the peer sends them, checkpoint LSN
                        // first and redo LSN second. Swapping these reads silently swaps the two
                        // values.
                        long checkpointLSN = io.readLong();
                        long redoLSN = io.readLong();
                        // A new CheckpointState is built per reply, so callers never share one
                        // instance.
                        final CheckpointState ckData = new CheckpointState();
                        ckData.set(checkpointLSN, redoLSN);
                        return ckData;
                    }

                    @Override
                    Object readResponse(com.minetra.kernel.SocketConnection.ConnectionStream stream)
                        throws IOException {
                        return readCheckpoint(stream);
                    }
                });
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$167;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetCheckpointData")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$167 = annotation;
                    }
                    tracing.ajc$afterReturning$com_minetra_trace_aspects_RPCTracing$2$dc9a30bd(this,
                            (RPCMethod) annotation, checkpointstate, ajc$tjp_167);
                }
                return checkpointstate;
            } catch (Throwable thrown) {
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$167;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetCheckpointData")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$167 = annotation;
                    }
                    tracing.ajc$afterThrowing$com_minetra_trace_aspects_RPCTracing$3$dc9a30bd(this,
                            (RPCMethod) annotation, thrown, ajc$tjp_167);
                }
                throw thrown;
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    CheckpointState getCheckpointData()
    {
        CheckpointState checkpointstate;
        try {
            // The connection is opened lazily on first use, so a null field here means no request
            // has been sent yet.
            if(connection == null)
                createConnection();
            try {
                checkpointstate = requestGetCheckpointData();
            } catch(IOException ioe) {
                recreateConnection(ioe);
                checkpointstate = requestGetCheckpointData();
            }
        } catch(IOException ioe) {
            connectionFailure();
            throw new MinetraException(2006, ioe);
        }
        return checkpointstate;
    }

    @RPCMethod(value = "REQUEST_GET_NEXT_LSN")
    long requestGetNextLSN()
        throws IOException {
        try {
            try {
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$168;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetNextLSN")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$168 = annotation;
                    }
                    tracing.ajc$before$com_minetra_trace_aspects_RPCTracing$1$dc9a30bd(this, (RPCMethod) annotation,
                            ajc$tjp_168, Factory.makeJP(ajc$tjp_168, this, this));
                }
                // The reply is one long, boxed by readResponse and unboxed here. A reply of
                // another type would fail the cast.
                long lsn = ((Long)perform(new ReadProtocol(176) {

                    Long readLongValue(com.minetra.kernel.SocketConnection.ConnectionStream io)
                        throws IOException {
                        return Long.valueOf(io.readLong());
                    }

                    @Override
                    Object readResponse(com.minetra.kernel.SocketConnection.ConnectionStream stream)
                        throws IOException {
                        return readLongValue(stream);
                    }
                })).longValue();
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$168;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetNextLSN")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$168 = annotation;
                    }
                    tracing.ajc$afterReturning$com_minetra_trace_aspects_RPCTracing$2$dc9a30bd(this,
                            (RPCMethod) annotation, Conversions.longObject(lsn), ajc$tjp_168);
                }
                return lsn;
            } catch (Throwable thrown) {
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$168;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetNextLSN")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$168 = annotation;
                    }
                    tracing.ajc$afterThrowing$com_minetra_trace_aspects_RPCTracing$3$dc9a30bd(this,
                            (RPCMethod) annotation, thrown, ajc$tjp_168);
                }
                throw thrown;
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    /**
     * Same lazy-connect and single-retry pattern as getCheckpointData.
     */
    long getNextLSN()
    {
        long nextLSN;
        try {
            if(connection == null)
                createConnection();
            try {
                nextLSN = requestGetNextLSN();
            } catch(IOException ioe) {
                recreateConnection(ioe);
                nextLSN = requestGetNextLSN();
            }
        } catch(IOException ioe) {
            connectionFailure();
            throw new MinetraException(2006, ioe);
        }
        return nextLSN;
    }

    /**
     * Unlike getNextLSN(), this variant does not retry after an IOException. It may talk to
     * another node's connection for the duration of this one request.
     */
    @Override
    public long getNextLSN(String nodeName) {
        long nextLsn;
        try {
            // A failed switch lands in the catch below, and the finally still restores the
            // connection.
            switchConnectionIfNecessary(nodeName, true);
            nextLsn = requestGetNextLSN();
        } catch(IOException ioe) {
            connectionFailure();
            throw new MinetraException(2006, ioe);
        } finally {
            // Runs on success and on failure, so the session's own connection is put back even
            // after connectionFailure has run.
            restoreConnectionIfNecessary();
        }
        return nextLsn;
    }

    @RPCMethod(value = "REQUEST_GLOBAL_OLDEST_UNDO_LSN")
    private long requestGetGloballyOldestUndoLSN()
        throws IOException {
        try {
            try {
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$169;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetGloballyOldestUndoLSN")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$169 = annotation;
                    }
                    tracing.ajc$before$com_minetra_trace_aspects_RPCTracing$1$dc9a30bd(this, (RPCMethod) annotation,
                            ajc$tjp_169, Factory.makeJP(ajc$tjp_169, this, this));
                }
                long lsn = ((Long)perform(new ReadProtocol(173) {

                    Long readLongValue(com.minetra.kernel.SocketConnection.ConnectionStream io)
                        throws IOException {
                        return Long.valueOf(io.readLong());
                    }

                    @Override
                    Object readResponse(com.minetra.kernel.SocketConnection.ConnectionStream stream)
                        throws IOException {
                        return readLongValue(stream);
                    }
                })).longValue();
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$169;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetGloballyOldestUndoLSN")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$169 = annotation;
                    }
                    tracing.ajc$afterReturning$com_minetra_trace_aspects_RPCTracing$2$dc9a30bd(this,
                            (RPCMethod) annotation, Conversions.longObject(lsn), ajc$tjp_169);
                }
                return lsn;
            } catch (Throwable thrown) {
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$169;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetGloballyOldestUndoLSN")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$169 = annotation;
                    }
                    tracing.ajc$afterThrowing$com_minetra_trace_aspects_RPCTracing$3$dc9a30bd(this,
                            (RPCMethod) annotation, thrown, ajc$tjp_169);
                }
                throw thrown;
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    /**
     * Same lazy-connect and single-retry pattern as getCheckpointData.
     */
    public long getGloballyOldestUndoLSN()
    {
        long globallyOldestUndoLSN;
        try {
            if(connection == null)
                createConnection();
            try {
                globallyOldestUndoLSN = requestGetGloballyOldestUndoLSN();
            } catch(IOException ioe) {
                recreateConnection(ioe);
                globallyOldestUndoLSN = requestGetGloballyOldestUndoLSN();
            }
        } catch(IOException ioe) {
            connectionFailure();
            throw new MinetraException(2006, ioe);
        }
        return globallyOldestUndoLSN;
    }

    @RPCMethod(value = "REQUEST_OLDEST_UNDO_LSN_FOR_SET")
    private long requestGetOldestUndoLSNForSet(final AbstractObjectId setId)
        throws IOException {
        try {
            AbstractObjectId setIdArg = setId;
            try {
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$170;
                    if (annotation == null) {
                        annotation = RemoteSession.class
                                .getDeclaredMethod("requestGetOldestUndoLSNForSet", AbstractObjectId.class)
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$170 = annotation;
                    }
                    tracing.ajc$before$com_minetra_trace_aspects_RPCTracing$1$dc9a30bd(this, (RPCMethod) annotation,
                            ajc$tjp_170, Factory.makeJP(ajc$tjp_170, this, this, setIdArg));
                }
                long lsn = ((Long)perform(new WriteProtocol(259) {

                    @Override
                    void writeRequest(com.minetra.kernel.SocketConnection.ConnectionStream io)
                        throws IOException {
                        // The only request body is the serialized set id. The reply is a single
                        // long.
                        io.writeObject(setId);
                    }

                    Long readLongValue(com.minetra.kernel.SocketConnection.ConnectionStream io)
                        throws IOException {
                        return Long.valueOf(io.readLong());
                    }

                    @Override
                    Object readResponse(com.minetra.kernel.SocketConnection.ConnectionStream stream)
                        throws IOException {
                        return readLongValue(stream);
                    }
                })).longValue();
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$170;
                    if (annotation == null) {
                        annotation = RemoteSession.class
                                .getDeclaredMethod("requestGetOldestUndoLSNForSet", AbstractObjectId.class)
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$170 = annotation;
                    }
                    tracing.ajc$afterReturning$com_minetra_trace_aspects_RPCTracing$2$dc9a30bd(this,
                            (RPCMethod) annotation, Conversions.longObject(lsn), ajc$tjp_170);
                }
                return lsn;
            } catch (Throwable thrown) {
                if (RPCTracing.ajc$if$c47d12b3(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$170;
                    if (annotation == null) {
                        annotation = RemoteSession.class
                                .getDeclaredMethod("requestGetOldestUndoLSNForSet", AbstractObjectId.class)
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$170 = annotation;
                    }
                    tracing.ajc$afterThrowing$com_minetra_trace_aspects_RPCTracing$3$dc9a30bd(this,
                            (RPCMethod) annotation, thrown, ajc$tjp_170);
                }
                throw thrown;
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    /**
     * Rejects a null setId, then uses the same lazy-connect and single-retry pattern as
     * getCheckpointData.
     */
    public long getOldestUndoLSNForSet(AbstractObjectId setId)
    {
        long oldestUndoLSN;
        // Checked before any connection is opened, so a null id fails without network traffic.
        Assert.paramNotNull(setId, "setId");
        try {
            if(connection == null)
                createConnection();
            try {
                oldestUndoLSN = requestGetOldestUndoLSNForSet(setId);
            } catch(IOException ioe) {
                recreateConnection(ioe);
                oldestUndoLSN = requestGetOldestUndoLSNForSet(setId);
            }
        } catch(IOException ioe) {
            connectionFailure();
            throw new MinetraException(2006, ioe);
        }
        return oldestUndoLSN;
    }

    /**
     * Same as the single-node form, but without the null check on setId and without the retry.
     */
    long getOldestUndoLSNForSet(String nodeName, AbstractObjectId setId) {
        long oldestUndoLSNForSet;
        try {
            switchConnectionIfNecessary(nodeName, true);
            oldestUndoLSNForSet = requestGetOldestUndoLSNForSet(setId);
        } catch(IOException ioe) {
            connectionFailure();
            throw new MinetraException(2006, ioe);
        } finally {
            restoreConnectionIfNecessary();
        }
        return oldestUndoLSNForSet;
    }

}
