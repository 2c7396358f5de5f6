package com.minetra.kernel;

import com.minetra.core.index.external.SubPathXmlConfiguration;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xquery.pathexpr.debug.ExternalOptimizerDebug;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

public final class RemoteSession extends Session implements LineProtocol {
    @Override
    public com.minetra.core.index.ClosableIterator externalIndexExecute(final SegmentBase segment, final boolean requiresScore, final boolean orderByScore, final List<ExternallyOptimizableConditionIf> conditions, final List<OrderByClauseIf> clauses, final List<List<PathStep>> indexPathsValues, final int resultsWindowSize, final ExternalOptimizerDebugIf debug, final boolean needParallelism, final ExternalIndexDescriptor liCtx, final com.minetra.util.ComparableRange<Date> dateRange) {
        return doRequest(segment, new CheckedCall<com.minetra.core.index.ClosableIterator>() {
            @Override
            com.minetra.core.index.ClosableIterator execute() throws IOException {
                return requestExecuteExternalIndexQuery(segment, requiresScore, orderByScore, conditions, clauses, indexPathsValues, resultsWindowSize, debug, needParallelism, liCtx, dateRange);
            }
        }, true);
    }

    @Override
    public MultiPathConfigurationDocument externalIndexGetConfigurationDocument(ExternalIndexDescriptor liContext, DomDocument doc) {
        // The configuration is parsed locally from the given document; no server request is made.
        return SubPathXmlConfiguration.readConfiguration(doc);
    }

    @Override
    public void externalIndexWarmup(final ExternalIndexDescriptor liCtx, final Collection<String> extensions, final PrintWriter pw) {
        doRequest(liCtx.getIndexRecordId(), new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestLuceneIndexWarmup(liCtx, extensions, pw);
                return null;
            }
        }, false);
    }

    final void requestLuceneIndexWarmup(final ExternalIndexDescriptor liCtx, final Collection<String> extensions, final PrintWriter pw) throws IOException {
        perform(new WriteProtocol<Void>(105) {
            @Override
            void writeRequest(RemoteConnection.ConnectionStream io) throws IOException {
                liCtx.write(io);
                // A null collection is sent as a count of zero, so the server cannot tell null
                // from empty.
                int size = extensions != null ? extensions.size() : 0;
                io.writeInt(size);
                if (size > 0) {
                    for (String extension : extensions) {
                        io.writeUTF(extension);
                    }
                }
            }

            @Override
            Void readResponse(RemoteConnection.ConnectionStream io) throws IOException {
                // The server's warmup output arrives as one UTF string and is printed to pw
                // without a trailing newline.
                pw.print(io.readUTF());
                return null;
            }
        });
    }

    public IndexQueryIterator.IndexQueryResults getNextValueInIndexQueryIterator(SegmentBase segment, final int id, final boolean needScore) {
        // An id of -1 returns null without contacting the server.
        if (id == -1) {
            return null;
        }
        return doRequest(segment, new CheckedCall<IndexQueryIterator.IndexQueryResults>() {
            @Override
            IndexQueryIterator.IndexQueryResults execute() throws IOException {
                return requestIndexNextValueWithScore(id, needScore);
            }
        }, true);
    }

    public void closeIterator(final int id, SegmentBase segment) {
        doRequest(segment, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestCloseIterator(id);
                return null;
            }
        }, true);
    }

    @Override
    public void externalIndexRemoveEntry(final SegmentBase segment, final Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, final long value, final int indexOptions, final ExternalIndexDescriptor liCtx) {
        doRequest(segment, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestExternalIndexRemoveKeys(segment, tree, value, indexOptions, liCtx);
                return null;
            }
        }, false);
    }

    /** A request that sends nothing beyond its request code. */
    private static class ReadProtocol<T> extends Protocol<T> {
        @Override
        final boolean isReadOnly2() {
            return true;
        }

        ReadProtocol(int requestCode) {
            super(requestCode);
        }

        @Override
        final void writeRequest(RemoteConnection.ConnectionStream io) throws IOException {
        }
    }

    /** One request/response exchange with the server, identified by its request code. */
    abstract static class Protocol<T> {
        /**
         * The request code identifies the operation to the server and cannot change after
         * construction.
         */
        private final int requestCode;

        abstract boolean isReadOnly2();

        abstract void writeRequest(RemoteConnection.ConnectionStream connectionStream) throws IOException;

        int getRequestCode() {
            return this.requestCode;
        }

        /**
         * Requests without a reply body, such as closing an iterator or removing keys, keep this
         * default and yield null.
         */
        T readResponse(RemoteConnection.ConnectionStream io) throws IOException {
            return null;
        }

        protected Protocol(int requestCode) {
            this.requestCode = requestCode;
        }
    }

    /**
     * A server call whose I/O failures are turned into MinetraException.
     */
    abstract class CheckedCall<T> {
        abstract T execute() throws IOException;

        /**
         * Only IOException is wrapped, as MinetraException code 2006; unchecked exceptions from
         * execute propagate unchanged.
         */
        T call() {
            try {
                return execute();
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }
    }

    /**
     * Marks a request as not read-only; subclasses still decide what is written and read.
     */
    abstract static class WriteProtocol<T> extends Protocol<T> {
        @Override
        final boolean isReadOnly2() {
            return false;
        }

        protected WriteProtocol(int requestCode) {
            super(requestCode);
        }
    }

    private class NameIterator extends BaseIterator {
        private final DatabaseImpl database;
        private int index;
        private final String[] names;
        private final int num;

        public NameIterator(DatabaseImpl database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            // The bound is num, not names.length, so names must hold at least num entries.
            return this.index < this.num;
        }

        /**
         * Each name becomes a NamedSegmentRef bound to this session; no request is made per
         * element.
         */
        public RemoteSegment nextSession() {
            // Once all num names have been returned, a further call throws instead of reading past
            // the bound.
            if (this.index == this.num) {
                throw new NoSuchElementException();
            }
            String name = this.names[this.index++];
            return new NamedSegmentRef(RemoteSession.this, this.database, name, false);
        }

        @Override
        public Object next() {
            return nextSession();
        }
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_OVERLOADED")
    final long externalIndexOverloadedRequest(final SegmentBase segment, final ExternalIndexSecondaryCode secondaryCode, final ExternalIndexDescriptor liCtx) {
        return performWithCatch(new WriteProtocol<Long>(98) {
            @Override
            void writeRequest(RemoteConnection.ConnectionStream io) throws IOException {
                // The secondary code travels as a single byte ahead of the descriptor and segment.
                io.writeByte(secondaryCode.value);
                liCtx.write(io);
                segment.write(io);
            }

            Long readLongValue(RemoteConnection.ConnectionStream io) throws IOException {
                return io.readLong();
            }

            @Override
            Long readResponse(RemoteConnection.ConnectionStream io) throws IOException {
                return readLongValue(io);
            }
        }).longValue();
    }

    @RPCMethod("REQUEST_EXECUTE_EXTERNAL_INDEX_QUERY")
    final com.minetra.core.index.ClosableIterator requestExecuteExternalIndexQuery(final SegmentBase segment, final boolean requiresScore, final boolean orderByScore, final List<ExternallyOptimizableConditionIf> conditions, final List<OrderByClauseIf> clauses, final List<List<PathStep>> indexPathsValues, final int resultsWindowSize, final ExternalOptimizerDebugIf debug, final boolean needParallelism, final ExternalIndexDescriptor liCtx, final com.minetra.util.ComparableRange<Date> dateRange) throws IOException {
        return perform(new WriteProtocol<com.minetra.core.index.ClosableIterator>(116) {
            @Override
            void writeRequest(RemoteConnection.ConnectionStream io) throws IOException {
                io.writeBoolean(requiresScore);
                // orderByScore goes on the wire only when requiresScore is true, so the server
                // must read it under the same condition or every later field shifts.
                if (requiresScore) {
                    io.writeBoolean(orderByScore);
                }
                io.writeObject(conditions);
                io.writeObject(clauses);
                io.writeObject(indexPathsValues);
                io.writeInt(resultsWindowSize);
                io.writeObject(debug);
                io.writeBoolean(needParallelism);
                liCtx.write(io);
                segment.write(io);
                io.writeRange(dateRange);
            }

            com.minetra.core.index.ClosableIterator readIndexResults(RemoteConnection.ConnectionStream io) throws IOException {
                // the server sends back its own optimizer debug tree when debugging is on
                if (debug.isEnabled()) {
                    // The debug tree comes before the results in the response, so it has to be
                    // read first whenever debugging is enabled, even if it turns out null.
                    ExternalOptimizerDebugIf returnedOD = (ExternalOptimizerDebugIf) io.readObject();
                    if (returnedOD != null) {
                        ((ExternalOptimizerDebug) debug).addTopElement(returnedOD.getTopElement());
                    }
                }
                // requiresScore tells the reader whether a score accompanies each result, matching
                // what was requested.
                return RemoteSession.readIndexQueryResults(RemoteSession.this, io, segment, requiresScore);
            }

            @Override
            com.minetra.core.index.ClosableIterator readResponse(RemoteConnection.ConnectionStream io) throws IOException {
                return readIndexResults(io);
            }
        });
    }

    @RPCMethod("REQUEST_INDEX_NEXT_VALUE_WITH_SCORE")
    final IndexQueryIterator.IndexQueryResults requestIndexNextValueWithScore(final int id, final boolean needScore) throws IOException {
        return perform(new WriteProtocol<IndexQueryIterator.IndexQueryResults>(104) {
            @Override
            void writeRequest(RemoteConnection.ConnectionStream io) throws IOException {
                io.writeInt(id);
            }

            IndexQueryIterator.IndexQueryResults readQueryValues(RemoteConnection.ConnectionStream io) throws IOException {
                // needScore must match what the iterator was opened with, since it decides whether
                // a score is read with each value.
                return RemoteSession.readQueryValuesObject(io, needScore);
            }

            @Override
            IndexQueryIterator.IndexQueryResults readResponse(RemoteConnection.ConnectionStream io) throws IOException {
                return readQueryValues(io);
            }
        });
    }

    @RPCMethod("REQUEST_CLOSE_ITERATOR")
    void requestCloseIterator(final int id) throws IOException {
        // Only the iterator id is sent; nothing is read back.
        perform(new WriteProtocol<Void>(258) {
            @Override
            void writeRequest(RemoteConnection.ConnectionStream io) throws IOException {
                io.writeInt(id);
            }
        });
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_REMOVE_KEYS")
    void requestExternalIndexRemoveKeys(final SegmentBase segment, final Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, final long value, final int indexOptions, final ExternalIndexDescriptor liCtx) throws IOException {
        perform(new WriteProtocol<Void>(102) {
            @Override
            void writeRequest(RemoteConnection.ConnectionStream io) throws IOException {
                // A presence flag precedes the tree so a null tree can be sent; value, options,
                // descriptor and segment are always written after it.
                if (tree != null) {
                    io.writeBoolean(true);
                    io.writeObject(tree);
                } else {
                    io.writeBoolean(false);
                }
                io.writeLong(value);
                io.writeInt(indexOptions);
                liCtx.write(io);
                segment.write(io);
            }
        });
    }
}
