package com.minetra.kernel;

import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.external.SubPathXmlConfiguration;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.trace.RPCMethod;
import com.minetra.xDB_10_3_0.ExternalIndexDescriptor;
import com.minetra.xquery.pathexpr.debug.ExternalOptimizerDebug;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import org.aspectj.lang.JoinPoint;

/**
 * Client side of the external-index calls that talks to a server over a NodeConnection. Each
 * request writes a numeric request code, then its arguments in a fixed order that the server reads
 * back in the same order. The status is checked before any result is read, so reordering a write
 * or a read breaks the exchange.
 */
public final class RemoteSession
extends Session
implements LineProtocol
{
    NodeConnection connection;
    private static final JoinPoint.StaticPart overloadedRequestJp;
    private static Annotation overloadedRequestAnnotation;
    private static final JoinPoint.StaticPart executeQueryJp;
    private static Annotation executeQueryAnnotation;
    private static final JoinPoint.StaticPart nextValueJp;
    private static Annotation nextValueAnnotation;
    private static final JoinPoint.StaticPart removeKeysJp;
    private static Annotation removeKeysAnnotation;
    private static final JoinPoint.StaticPart mergeScheduleJp;
    private static Annotation mergeScheduleAnnotation;

    @Override
    public void externalIndexUpgrade(AbstractSegment indexContainer, final ExternalIndexDescriptor liCtx) {
        this.doRequest(indexContainer, new RemoteRequest<Void>(){

            @Override
            public Void run(final NodeConnection connection) throws IOException {
                connection.sendRequest(125);
                liCtx.writeTo(connection);
                // The container is written as the reference returned by getContainerRef, not as
                // indexContainer itself. The same applies in the other calls that build
                // containerRef.
                AbstractSegment containerRef = indexContainer.getContainerRef(RemoteSession.this, false);
                containerRef.write(connection);
                connection.checkStatus();
                return null;
            }
        }, false);
    }

    @Override
    public List<Long> getExternalIndexStructuresAllPages(final ExternalIndexDescriptor liCtx) {
        // Routed by the descriptor's configuration segment rather than by an index container. The
        // record ids are read only after the status check.
        return this.doRequest(liCtx.getConfigSegmentRef(this), new RemoteRequest<List<Long>>(){

            @Override
            public List<Long> run(final NodeConnection connection) throws IOException {
                connection.sendRequest(106);
                liCtx.writeTo(connection);
                connection.checkStatus();
                return connection.readRecordIds();
            }
        }, true);
    }

    @Override
    public long getExternalIndexNumberOfKeys(AbstractSegment indexContainer, final ExternalIndexDescriptor liCtx) {
        // The result is unboxed from Long, so a null from doRequest would throw
        // NullPointerException here.
        return (Long)this.doRequest(indexContainer, new RemoteRequest<Long>(){

            @Override
            public Long run(final NodeConnection connection) throws IOException {
                connection.sendRequest(107);
                liCtx.writeTo(connection);
                AbstractSegment containerRef = indexContainer.getContainerRef(RemoteSession.this, false);
                containerRef.write(connection);
                connection.checkStatus();
                return connection.readLong();
            }
        }, true);
    }

    @Override
    public long getExternalIndexNumberOfValues(AbstractSegment indexContainer, final ExternalIndexDescriptor liCtx) {
        return (Long)this.doRequest(indexContainer, new RemoteRequest<Long>(){

            @Override
            public Long run(final NodeConnection connection) throws IOException {
                connection.sendRequest(108);
                liCtx.writeTo(connection);
                AbstractSegment containerRef = indexContainer.getContainerRef(RemoteSession.this, false);
                containerRef.write(connection);
                connection.checkStatus();
                return connection.readLong();
            }
        }, true);
    }

    @Override
    public long externalIndexGetStorageSize(AbstractSegment indexContainer, final ExternalIndexDescriptor liCtx) {
        return (Long)this.doRequest(indexContainer, new RemoteRequest<Long>(){

            @Override
            public Long run(final NodeConnection connection) throws IOException {
                connection.sendRequest(113);
                liCtx.writeTo(connection);
                AbstractSegment containerRef = indexContainer.getContainerRef(RemoteSession.this, false);
                containerRef.write(connection);
                connection.checkStatus();
                return connection.readLong();
            }
        }, true);
    }

    @Override
    public void externalIndexRemoveAllKeys(AbstractSegment indexContainer, final ExternalIndexDescriptor liCtx) {
        this.doRequest(indexContainer, new RemoteRequest<Void>(){

            @Override
            public Void run(final NodeConnection connection) throws IOException {
                connection.sendRequest(99);
                liCtx.writeTo(connection);
                AbstractSegment containerRef = indexContainer.getContainerRef(RemoteSession.this, false);
                containerRef.write(connection);
                connection.checkStatus();
                return null;
            }
        }, false);
    }

    @RPCMethod(value="REQUEST_EXTERNAL_INDEX_OVERLOADED")
    final long externalIndexOverloadedRequest(AbstractSegment indexContainer, LineProtocol.ExternalIndexSecondaryCode code, ExternalIndexDescriptor liCtx) {
        try {
            this.sendRequest(98);
            // The secondary code byte picks the operation that request 98 carries. It must come
            // before the descriptor and container.
            this.connection.writeByte(code.value);
            liCtx.writeTo(this.connection);
            indexContainer.write(this.connection);
            this.status();
            return this.connection.readLong();
        }
        catch (IOException e) {
            this.connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    public FullTextResults externalIndexExecute(AbstractSegment indexContainer, final boolean needScore, final List<ExternallyOptimizableConditionIf> conditions, final List<OrderByClauseIf> orderByClauses, final List<List<PathStep>> values, final int maxResults, final ExternalOptimizerDebugIf optimizerDebug, final boolean queryEntireCluster, final ExternalIndexDescriptor liCtx) {
        // The request body lives in requestExecuteExternalIndexQuery, which writes to this
        // session's connection field.
        return this.doRequest(indexContainer, new RemoteRequest<FullTextResults>(){

            @Override
            public FullTextResults run(final NodeConnection connection) throws IOException {
                return RemoteSession.this.requestExecuteExternalIndexQuery(indexContainer, needScore, conditions, orderByClauses, values, maxResults, optimizerDebug, queryEntireCluster, liCtx);
            }
        }, true);
    }

    @Override
    public void externalIndexWarmup(final ExternalIndexDescriptor liCtx, final Collection<String> warmupTypes, final PrintWriter warnings) {
        // Routed by the descriptor's index record id, since no container is passed.
        this.doRequest(liCtx.getIndexRecordId(), new RemoteRequest<Void>(){

            @Override
            public Void run(final NodeConnection connection) throws IOException {
                RemoteSession.this.requestLuceneIndexWarmup(liCtx, warmupTypes, warnings);
                return null;
            }
        }, false);
    }

    /**
     * Warmup request. A null warmupTypes is sent as a count of 0 with no names, so the server
     * always gets a count. The warnings writer must not be null, because the server's warning text
     * is printed to it after the status check.
     */
    final void requestLuceneIndexWarmup(final ExternalIndexDescriptor liCtx, final Collection<String> warmupTypes, final PrintWriter warnings) throws IOException {
        this.sendRequest(105);
        liCtx.writeTo(this.connection);
        final int n = warmupTypes != null ? warmupTypes.size() : 0;
        this.connection.writeInt(n);
        if (n > 0) {
            for (final String warmupType : warmupTypes) {
                this.connection.writeUTF(warmupType);
            }
        }
        this.status();
        final String warnings2 = this.connection.readUTF();
        warnings.print(warnings2);
    }

    /**
     * Argument order is score flag, conditions, order-by clauses, values, maxResults, debug
     * object, cluster flag, descriptor, then container. The results are read only after the
     * optional debug object.
     */
    @RPCMethod(value="REQUEST_EXECUTE_EXTERNAL_INDEX_QUERY")
    final FullTextResults requestExecuteExternalIndexQuery(AbstractSegment indexContainer, boolean needScore, List<ExternallyOptimizableConditionIf> conditions, List<OrderByClauseIf> orderByClauses, List<List<PathStep>> values, int maxResults, ExternalOptimizerDebugIf optimizerDebug, boolean queryEntireCluster, ExternalIndexDescriptor liCtx) throws IOException {
        this.sendRequest(116);
        this.connection.writeBoolean(needScore);
        this.connection.writeObject(conditions);
        this.connection.writeObject(orderByClauses);
        this.connection.writeObject(values);
        this.connection.writeInt(maxResults);
        this.connection.writeObject(optimizerDebug);
        this.connection.writeBoolean(queryEntireCluster);
        liCtx.writeTo(this.connection);
        indexContainer.write(this.connection);
        this.status();
        // optimizerDebug must not be null. When it is enabled, the server sends a debug object
        // after the status and before the results, so it has to be read here first. The cast
        // assumes the caller passed an ExternalOptimizerDebug. A null reply leaves its top element
        // unchanged.
        if (optimizerDebug.isEnabled()) {
            ExternalOptimizerDebugIf returnValue = (ExternalOptimizerDebugIf)this.connection.readObject();
            if (returnValue != null) {
                ((ExternalOptimizerDebug)optimizerDebug).setTopElement(returnValue.getTopElement());
            }
        }
        return this.readIndexQueryResults(indexContainer, needScore);
    }

    @Override
    public MultiPathConfigurationDocument externalIndexGetConfigurationDocument(ExternalIndexDescriptor liCtx, DomDocument doc) {
        return SubPathXmlConfiguration.unmarshal(doc);
    }

    /**
     * Fetches the next value from a server-side iterator by its id. needScore controls how the
     * returned values are read.
     */
    public QueryResults.Values getNextValueInIndexQueryIterator(AbstractSegment indexContainer, int iteratorID, boolean needScore) {
        // -1 is treated as "no iterator": the method returns null without sending any request.
        if (iteratorID == -1) {
            return null;
        }
        return this.doRequest(indexContainer, new RemoteRequest<QueryResults.Values>(){

            @Override
            public QueryResults.Values run(final NodeConnection connection) throws IOException {
                return RemoteSession.this.requestIndexNextValueWithScore(iteratorID, needScore);
            }
        }, true);
    }

    @RPCMethod(value="REQUEST_INDEX_NEXT_VALUE_WITH_SCORE")
    final QueryResults.Values requestIndexNextValueWithScore(int iteratorID, boolean needScore) throws IOException {
        // Only the iterator id is sent. The reply is decoded by readQueryValuesObject once the
        // status is checked.
        this.sendRequest(104);
        this.connection.writeInt(iteratorID);
        this.status();
        return this.readQueryValuesObject(needScore);
    }

    @Override
    public void externalIndexRemoveEntry(AbstractSegment indexContainer, final Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> key, final long element, final int hint, final ExternalIndexDescriptor liCtx) {
        this.doRequest(indexContainer, new RemoteRequest<Void>(){

            @Override
            public Void run(final NodeConnection connection) throws IOException {
                RemoteSession.this.requestExternalIndexRemoveKeys(indexContainer, key, element, hint, liCtx);
                return null;
            }
        }, false);
    }

    @RPCMethod(value="REQUEST_EXTERNAL_INDEX_REMOVE_KEYS")
    void requestExternalIndexRemoveKeys(AbstractSegment indexContainer, Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> pathSteps, long recordId, int zValueOrNull, ExternalIndexDescriptor liCtx) throws IOException {
        this.sendRequest(102);
        // A leading boolean tells the server whether a path-step collection follows. A null
        // collection therefore sends false with no object, and the record id and int still follow
        // in every case.
        if (pathSteps != null) {
            this.connection.writeBoolean(true);
            this.connection.writeObject(pathSteps);
        } else {
            this.connection.writeBoolean(false);
        }
        this.connection.writeLong(recordId);
        this.connection.writeInt(zValueOrNull);
        liCtx.writeTo(this.connection);
        indexContainer.write(this.connection);
        this.status();
    }

    @Override
    public void externalIndexAddSubPath(AbstractSegment indexContainer, final String uri, final MinetraSubPathIf fulltextSubPathData, final ExternalIndexDescriptor liCtx, final boolean isLastOne) {
        this.doRequest(indexContainer, new RemoteRequest<Void>(){

            @Override
            public Void run(final NodeConnection connection) throws IOException {
                connection.sendRequest(101);
                liCtx.writeTo(connection);
                // The last-entry flag goes before the URI and the sub-path object. The server
                // reads them in this order.
                connection.writeBoolean(isLastOne);
                connection.writeUTF(uri);
                connection.writeObject(fulltextSubPathData);
                AbstractSegment containerRef = indexContainer.getContainerRef(RemoteSession.this, false);
                containerRef.write(connection);
                connection.checkStatus();
                return null;
            }
        }, false);
    }

    @Override
    public void externalIndexRemoveSubPath(AbstractSegment indexContainer, final String uri, final ExternalIndexDescriptor liCtx, final boolean lastEntry) {
        this.doRequest(indexContainer, new RemoteRequest<Void>(){

            @Override
            public Void run(final NodeConnection connection) throws IOException {
                connection.sendRequest(103);
                liCtx.writeTo(connection);
                // The flag precedes the URI, matching the add-sub-path layout minus the sub-path
                // object.
                connection.writeBoolean(lastEntry);
                connection.writeUTF(uri);
                AbstractSegment containerRef = indexContainer.getContainerRef(RemoteSession.this, false);
                containerRef.write(connection);
                connection.checkStatus();
                return null;
            }
        }, false);
    }

    @Override
    public void externalIndexSetFinalMergeSchedule(AbstractSegment indexContainer, final String mergeSchedule, final ExternalIndexDescriptor liCtx) {
        this.doRequest(indexContainer, new RemoteRequest<Void>(){

            @Override
            public Void run(final NodeConnection connection) throws IOException {
                RemoteSession.this.requestExternalIndexSetFinalMergeSchedule(indexContainer, mergeSchedule, liCtx);
                return null;
            }
        }, false);
    }

    @RPCMethod(value="REQUEST_EXTERNAL_INDEX_SET_FINAL_MERGE_SCHEDULE")
    final void requestExternalIndexSetFinalMergeSchedule(AbstractSegment containerRef, String mergeSchedule, ExternalIndexDescriptor liCtx) throws IOException {
        // The merge schedule is written as an object, ahead of the descriptor and container.
        this.sendRequest(249);
        this.connection.writeObject(mergeSchedule);
        liCtx.writeTo(this.connection);
        containerRef.write(this.connection);
        this.status();
    }

    /**
     * Yields segment references for the first num entries of names. num may be smaller than the
     * array, and entries beyond it are never read.
     */
    private class NodeNameIterator
    extends com.minetra.util.AbstractIterator<RemoteSegmentBase> {
        private final DatabaseImpl database;
        private final int num;
        private final String[] names;
        private int index;

        public NodeNameIterator(DatabaseImpl database2, int n, String[] stringArray) {
            this.database = database2;
            this.num = n;
            this.names = stringArray;
        }

        @Override
        public boolean hasNext() {
            int n = this.index < this.num ? 1 : 0;
            return (byte)n == 1;
        }

        @Override
        public RemoteSegmentBase next() {
            // Past the last name, next() throws NoSuchElementException rather than reading beyond
            // num.
            if (this.index == this.num) {
                throw new NoSuchElementException();
            }
            String name2 = this.names[this.index++];
            // Each name becomes a new DatabaseSegmentRef bound to this session and database. No
            // reference is reused across calls.
            return new DatabaseSegmentRef(RemoteSession.this, this.database, name2, false);
        }
    }
}
