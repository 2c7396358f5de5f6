package com.minetra.kernel;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.index.EmptyIterators;
import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.util.ComparableRange;
import com.minetra.util.Pair;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

    /**
     * Iteration is bounded by num, not names.length, so num must not exceed the array length.
     * Every call creates a new NamedSegmentRef.
     */
    private class NameIterator extends BaseIterator {

        private final DatabaseImpl database;

        private final int num;

        private final String[] names;

        private int index;

        public NameIterator(DatabaseImpl database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            return index < num;
        }

        public RemoteSegment nextSession() {
            // An exhausted iterator throws NoSuchElementException here instead of indexing past
            // num.
            if (this.index == this.num) {
                throw new NoSuchElementException();
            }
            String name = this.names[this.index++];
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            return nextSession();
        }
    }

    /**
     * This turns the checked IOException from execute() into MinetraException 2006, so callers only
     * deal with unchecked errors.
     */
    abstract class CheckedCall<T> {

        T call() {
            try {
                return execute();
            } catch (final IOException e) {
                throw new MinetraException(2006, e);
            }
        }

        abstract T execute() throws IOException;
    }

    /**
     * Subclasses implement invokeVoid(). execute() is final and unused, and call() always returns
     * null.
     */
    abstract class VoidCall extends CheckedCall<Object> {

        @Override
        Object call() {
            try {
                invokeVoid();
                return null;
            } catch (final IOException e) {
                throw new MinetraException(2006, e);
            }
        }

        @Override
        final Object execute() throws IOException {
            return null;
        }

        abstract void invokeVoid() throws IOException;
    }

    private abstract static class SingleNodeAction extends SubSessionAction {

        private final String nodeName;

        private SingleNodeAction(String nodeName) {
            this.nodeName = nodeName;
        }

        // the given node first, then all other nodes that are neither skipped nor primary
        @Override
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            // "primary" is never selected. When nodeName itself is skipped or is "primary", the
            // result is the unordered remainder, a live view over allNodes and the skip set.
            // Example: allNodes {primary, a, b} and nodeName a give [a, b]. nodeName is put first
            // even when it is absent from allNodes.
            final Set<String> skipped = Sets.<String> newHashSet(skippedNode);
            skipped.add("primary");
            if (skipped.contains(nodeName)) {
                return Sets.difference(allNodes, skipped);
            }
            final List<String> nodes = Lists.<String> newLinkedList();
            nodes.add(nodeName);
            skipped.add(nodeName);
            nodes.addAll(Sets.difference(allNodes, skipped));
            return nodes;
        }

        /**
         * Only a failure on the preferred node is raised. Failures on other nodes, or with a null
         * node, are ignored. IOExceptions become error 2006, MinetraExceptions are rethrown as they
         * are, and anything else becomes error 2.
         */
        @Override
        void onFailure(Exception e, String node) {
            if (node == null || !node.equals(nodeName)) {
                return;
            }
            if (e instanceof IOException) {
                throw new MinetraException(2006, e);
            }
            if (e instanceof MinetraException) {
                throw (MinetraException) e;
            }
            throw new MinetraException(2, e, "Unexpected exception type");
        }
    }

    /**
     * readResponse returns null by default, for requests whose reply carries no data that needs
     * parsing.
     */
    abstract static class Protocol<T> {

        private final int requestCode;

        protected Protocol(int request) {
            this.requestCode = request;
        }

        int getRequestCode() {
            return requestCode;
        }

        abstract boolean isReadOnly2();

        abstract void writeRequest(ConnectionStream connectionStream) throws IOException;

        T readResponse(ConnectionStream connectionStream) throws IOException {
            return null;
        }
    }

    /**
     * Every request built on this class reports itself as not read-only, even when it only fetches
     * data.
     */
    abstract static class WriteProtocol<T> extends Protocol<T> {

        protected WriteProtocol(int request) {
            super(request);
        }

        @Override
        final boolean isReadOnly2() {
            return false;
        }
    }

    // general /////////////////////////////

    Pair<long[], int[]> getNextValueInOidIterator(final SegmentBase segment, final int id,
            final boolean hasTextlength) {
        // -1 means there is no server-side iterator to continue, so no request is sent and null is
        // returned.
        if (id == -1) {
            return null;
        }
        return doRequest(segment, new CheckedCall<Pair<long[], int[]>>() {

            @Override
            Pair<long[], int[]> execute() throws IOException {
                return requestConcurrentIndexNextValue(id, hasTextlength);
            }
        }, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_NEXTVALUE")
    final Pair<long[], int[]> requestConcurrentIndexNextValue(final int id, final boolean hasTextlength)
            throws IOException {
        Protocol<Pair<long[], int[]>> protocol = new WriteProtocol<Pair<long[], int[]>>(69) {

            @Override
            void writeRequest(ConnectionStream connectionStream) throws IOException {
                connectionStream.writeInt(id);
                connectionStream.writeBoolean(hasTextlength);
            }

            Pair<long[], int[]> readPair(ConnectionStream connectionStream) throws IOException {
                // A count of zero yields null, which the caller takes as the end of the iteration.
                // Otherwise the textlength array exists only when hasTextlength is set.
                int n = connectionStream.readInt();
                if (n == 0) {
                    return null;
                }
                final long[] values = new long[n];
                final int[] textlength = hasTextlength ? new int[n] : null;
                for (int i = 0; i < n; i++) {
                    values[i] = connectionStream.readLong();
                    if (hasTextlength) {
                        textlength[i] = connectionStream.readInt();
                    }
                }
                return new Pair<long[], int[]>(values, textlength);
            }

            @Override
            Pair<long[], int[]> readResponse(ConnectionStream connectionStream) throws IOException {
                return readPair(connectionStream);
            }
        };
        return perform(protocol);
    }

    // Concurrent index
    // ////////////////////////////////////////////////

    long waitForFirstNodeInConcurrentIndex(final long rootpage, final int lockType,
            final long timeout, final boolean lockData, final ComparableRange<Date> dateRange) {

        // The result is unboxed with longValue(), so a null from the request would throw
        // NullPointerException.
        return doRequest(rootpage, new CheckedCall<Long>() {

            @Override
            Long execute() throws IOException {
                return requestConcurrentIndexFirstNode(rootpage, lockType, timeout, lockData, dateRange);
            }
        }, false).longValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_LOOKUP")
    final com.minetra.core.index.TextValueIterator requestConcurrentIndexLookup(final long rootpage,
            final byte[] key, final boolean textlength, final int lockType,
            final boolean lockData, final ComparableRange<Date> dateRange) throws IOException {

        Protocol<com.minetra.core.index.TextValueIterator> protocol = new WriteProtocol<com.minetra.core.index.TextValueIterator>(
                66) {

            @Override
            void writeRequest(ConnectionStream connectionStream) throws IOException {
                connectionStream.writeLong(rootpage);
                // -1 marks a null key, which keeps it distinct from an empty key (length 0
                // followed by no bytes).
                if (key == null) {
                    connectionStream.writeInt(-1);
                } else {
                    connectionStream.writeInt(key.length);
                    connectionStream.write(key);
                }
                connectionStream.writeBoolean(textlength);
                connectionStream.writeInt(lockType);
                connectionStream.writeBoolean(lockData);
                connectionStream.writeRange(dateRange);
            }

            com.minetra.core.index.TextValueIterator readData(ConnectionStream connectionStream)
                    throws IOException {
                SegmentBase segment = getSegmentRef(rootpage);
                return readValues(connectionStream, segment, textlength);
            }

            private com.minetra.core.index.TextValueIterator readValues(
                    ConnectionStream connectionStream, SegmentBase segment, boolean readTextlength)
                    throws IOException {
                // The iterator id follows the values only when at least one value was sent. An
                // empty result returns the shared empty iterator without reading an id.
                int n = connectionStream.readInt();
                if (n == 0) {
                    return EmptyIterators.emptyLongIterator;
                }
                final long[] values = new long[n];
                final int[] tlength = readTextlength ? new int[n] : null;
                // When text lengths are requested they are interleaved per entry (long, int, long,
                // int, ...), not sent as two separate arrays.
                for (int i = 0; i < n; i++) {
                    values[i] = connectionStream.readLong();
                    if (readTextlength) {
                        tlength[i] = connectionStream.readInt();
                    }
                }
                int id = connectionStream.readInt();
                return new OidValuesIterator(RemoteSession.this, segment, id, values, tlength);
            }

            @Override
            com.minetra.core.index.TextValueIterator readResponse(ConnectionStream connectionStream)
                    throws IOException {
                return readData(connectionStream);
            }
        };

        return perform(protocol);
    }

    // fulltext
    // /////////////////////////////////////////////////////

    com.minetra.core.index.ScoredValueIterator fullTextSearchInConcurrentIndex(
            final long rootpage, final List<Integer> keyTypeList, final FtsIndexAccess query,
            final List<?> fixedKeys, final int ftiIndex, final Predicate<Object> filter,
            final long numberOfIndexedValues, final boolean lockData,
            final ComparableRange<Date> dateRange) {
        return doRequest(rootpage, new CheckedCall<com.minetra.core.index.ScoredValueIterator>() {

            @Override
            com.minetra.core.index.ScoredValueIterator execute() throws IOException {
                return requestConcurrentIndexFullTextSearch(rootpage, keyTypeList, query,
                        fixedKeys, ftiIndex, filter, numberOfIndexedValues, lockData,
                        dateRange);
            }
        }, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_FULLTEXTSEARCH")
    final com.minetra.core.index.ScoredValueIterator requestConcurrentIndexFullTextSearch(
            final long rootpage, final List<Integer> keyTypeList, final FtsIndexAccess query,
            final List<?> fixedKeys, final int ftiIndex, final Predicate<Object> filter,
            final long numberOfIndexedValues, final boolean lockData,
            final ComparableRange<Date> dateRange) throws IOException {

        Protocol<com.minetra.core.index.ScoredValueIterator> protocol = new WriteProtocol<com.minetra.core.index.ScoredValueIterator>(
                95) {

            @Override
            void writeRequest(ConnectionStream connectionStream) throws IOException {
                connectionStream.writeLong(rootpage);
                connectionStream.writeInt(keyTypeList.size());
                for (int keyType : keyTypeList) {
                    connectionStream.writeInt(keyType);
                }

                connectionStream.writeObject(query);
                connectionStream.writeInt(ftiIndex);
                // The full size is written, but the slot at ftiIndex is skipped. Example: size 3
                // with ftiIndex 1 writes 3 followed by keys 0 and 2 only. A null list is sent as
                // size 0.
                if (fixedKeys != null) {
                    int size = fixedKeys.size();
                    connectionStream.writeInt(size);
                    // the key at the full text index position is not sent
                    for (int i = 0; i < size; i++) {
                        if (i != ftiIndex) {
                            connectionStream.writeObject(fixedKeys.get(i));
                        }
                    }
                } else {
                    connectionStream.writeInt(0);
                }

                connectionStream.writeObject(filter);
                connectionStream.writeLong(numberOfIndexedValues);
                connectionStream.writeBoolean(lockData);
                connectionStream.writeRange(dateRange);
            }

            com.minetra.core.index.ScoredValueIterator readIndexResults(
                    ConnectionStream connectionStream) throws IOException {
                SegmentBase segment = getSegmentRef(rootpage);
                // Scores are read only when query.isCaseSensitive() is true. The server has to
                // write them under the same condition, or every later field is read misaligned.
                return readIndexQueryResults(RemoteSession.this, connectionStream, segment,
                        query.isCaseSensitive());
            }

            @Override
            com.minetra.core.index.ScoredValueIterator readResponse(ConnectionStream connectionStream)
                    throws IOException {
                return readIndexResults(connectionStream);
            }
        };

        return perform(protocol);
    }

    private static com.minetra.core.index.ClosableIterator readIndexQueryResults(
            RemoteSession session, ConnectionStream connectionStream, SegmentBase segment,
            boolean needScore) throws IOException {
        // Order on the stream is the values block, then the iterator id, then the size estimate.
        // An empty block returns before the id and estimate are read, so the server must send
        // neither in that case.
        IndexQueryIterator.IndexQueryResults valuesObject = readQueryValuesObject(connectionStream, needScore);
        if (valuesObject == null) {
            return EmptyIterators.emptyScoredIterator;
        }
        int id = connectionStream.readInt();
        int resultSizeEstimation = connectionStream.readInt();
        return new IndexQueryIterator(session, segment, id, valuesObject, resultSizeEstimation);
    }

    /**
     * Per entry the stream holds: long value, a double score only when needScore, then the index
     * paths, then the sorted field values. A count of zero returns null, and no per-entry data
     * follows.
     */
    @SuppressWarnings("null")
    private static IndexQueryIterator.IndexQueryResults readQueryValuesObject(
            ConnectionStream connectionStream, boolean needScore) throws IOException {

        int n = connectionStream.readInt();
        if (n == 0) {
            return null;
        }
        long[] values = new long[n];
        double[] scores = null;
        if (needScore) {
            scores = new double[n];
        }
        List<List<Collection<String>>> indexPathsValues = Lists.newArrayListWithExpectedSize(n);
        List<Object> sortedFieldsValues = Lists.newArrayListWithExpectedSize(n);

        for (int i = 0; i < n; i++) {
            values[i] = connectionStream.readLong();

            if (needScore) {
                scores[i] = connectionStream.readDouble();
            }

            // -1 marks a null path list, as opposed to an empty one (0). Each inner path uses the
            // same convention for its string count.
            int pathsSize = connectionStream.readInt();
            List<Collection<String>> paths = null;
            if (pathsSize != -1) {
                paths = Lists.newArrayListWithExpectedSize(pathsSize);
                for (int j = 0; j < pathsSize; j++) {
                    int size2 = connectionStream.readInt();
                    List<String> path = null;
                    if (size2 != -1) {
                        path = Lists.newArrayListWithExpectedSize(size2);
                        for (int k = 0; k < size2; k++) {
                            path.add(connectionStream.readUTF());
                        }
                    }
                    paths.add(path);
                }
            }
            indexPathsValues.add(paths);

            // value type codes: 0 string, 256 int, 512 long, 768 float, 1024 double
            int fieldsSize = connectionStream.readInt();
            // A field count of -1 stores null. A count of 1 stores the bare value rather than a
            // one-element list. Counts above 1 store a list whose entries may be null (type -1).
            if (fieldsSize == -1) {
                sortedFieldsValues.add(null);

            } else if (fieldsSize == 1) {
                Object value = null;
                int type = connectionStream.readInt();
                switch (type) {
                case 0:
                    value = connectionStream.readUTF();
                    break;
                case 256:
                    value = connectionStream.readInt();
                    break;
                case 512:
                    value = connectionStream.readLong();
                    break;
                case 768:
                    value = connectionStream.readFloat();
                    break;
                case 1024:
                    value = connectionStream.readDouble();
                    break;
                default:
                    break;
                }
                sortedFieldsValues.add(value);

            } else if (fieldsSize > 1) {
                List<Object> listValue = Lists.newArrayListWithExpectedSize(fieldsSize);
                for (int j = 0; j < fieldsSize; j++) {
                    int type = connectionStream.readInt();
                    if (type == -1) {
                        listValue.add(null);
                    } else {
                        switch (type) {
                        case 0:
                            listValue.add(connectionStream.readUTF());
                            break;
                        case 256:
                            listValue.add(connectionStream.readInt());
                            break;
                        case 512:
                            listValue.add(connectionStream.readLong());
                            break;
                        case 768:
                            listValue.add(connectionStream.readFloat());
                            break;
                        case 1024:
                            listValue.add(connectionStream.readDouble());
                            break;
                        default:
                            break;
                        }
                    }
                }
                sortedFieldsValues.add(listValue);
            }
        }

        return new IndexQueryIterator.IndexQueryResults(values, scores, indexPathsValues,
                sortedFieldsValues);
    }

}
