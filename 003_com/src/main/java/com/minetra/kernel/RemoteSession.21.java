package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;

final public class RemoteSession extends Session implements LineProtocol {


    // namebase
    @RPCMethod("REQUEST_CONCURRENT_INDEX_PEEK_NEXT_ID")
    final long requestConcurrentIndexPeekNextId(final long rootpage, final boolean lockData) throws IOException {
        // Request code 81. The server reads rootpage and then lockData by position, so the write
        // order must not change. The reply is one long, unboxed on return.
        return perform(new WriteProtocol<Long>(81) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
                io.writeBoolean(lockData);
            }

            Long readPeekedId(ConnectionStream io) throws IOException {
                return io.readLong();
            }

            @Override
            Long readResponse(ConnectionStream io) throws IOException {
                return readPeekedId(io);
            }
        }).longValue();
    }


    /**
     * The poke has no reply body, so execute only sends it and returns null.
     */
    void pokeNextIdInConcurrentIndex(final long rootpage, final long id, final boolean lockData) {
        doRequest(rootpage, new CheckedCall<Object>() {
            public Object execute() throws IOException {
                requestConcurrentIndexPokeNextId(rootpage, id, lockData);
                return null;
            }
        }, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_POKE_NEXT_ID")
    final void requestConcurrentIndexPokeNextId(final long rootpage, final long id, final boolean lockData) throws IOException {
        // Request code 82 sends rootpage, id and lockData in that order. readResponse is not
        // overridden here, so this method reads no value back.
        perform(new WriteProtocol<Void>(82) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
                io.writeLong(id);
                io.writeBoolean(lockData);
            }
        });
    }

    @Override
    public long[] createConcurrentNamebase(final SegmentBase segment) {

        return doRequest(segment, new CheckedCall<long[]>() {
            public long[] execute() throws IOException {
                return requestCreateConcurrentNamebase(segment);
            }
        }, false);
    }

    @RPCMethod("REQUEST_CREATE_CONCURRENT_NAMEBASE")
    final long[] requestCreateConcurrentNamebase(final SegmentBase segment) throws IOException {
        // Request code 75. The only request body is whatever segment.write puts on the stream.
        return perform(new WriteProtocol<long[]>(75) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                segment.write(io);
            }

            long[] readNamebaseCodes(ConnectionStream io) throws IOException {
                // The reply is exactly two longs, kept in the order they were read.
                return new long[]{io.readLong(), io.readLong()};
            }

            @Override
            long[] readResponse(ConnectionStream io) throws IOException {
                return readNamebaseCodes(io);
            }
        });
    }

    @Override
    public NameTable getConcurrentNamebase(final long rootpage) {
        return new RemoteConcurrentNamebase(this, rootpage);
    }

    int getOrMaybeSetInConcurrentNamebase(final long rootpage, final String name,
                                                 final boolean assignWhenMissing) {

        return doRequest(rootpage, new CheckedCall<Integer>() {
            public Integer execute() throws IOException {
                return requestConcurrentNamebaseGetCodeForName(rootpage, name, assignWhenMissing);
            }
        }, false).intValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_GETCODEFORNAME")
    final int requestConcurrentNamebaseGetCodeForName(final long rootpage, final String name,
                                               final boolean assignWhenMissing) throws IOException {
        // Request code 76 sends rootpage, name and assignWhenMissing in that order. The reply is
        // one int code.
        return perform(new WriteProtocol<Integer>(76) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
                io.writeUTF(name);
                io.writeBoolean(assignWhenMissing);
            }

            Integer readCode(ConnectionStream io) throws IOException {
                return io.readInt();
            }

            @Override
            Integer readResponse(ConnectionStream io) throws IOException {
                return readCode(io);
            }
        }).intValue();
    }

    String getInConcurrentNamebase(final long rootpage, final int code) {

        return doRequest(rootpage, new CheckedCall<String>() {
            public String execute() throws IOException {
                return requestConcurrentNamebaseGetNameForCode(rootpage, code);
            }
        }, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_GETNAMEFORCODE")
    final String requestConcurrentNamebaseGetNameForCode(final long rootpage, final int code) throws IOException {
        // Request code 77 sends rootpage and then code. The reply is one UTF string.
        return perform(new WriteProtocol<String>(77) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
                io.writeInt(code);
            }

            String readName(ConnectionStream io) throws IOException {
                return io.readUTF();
            }

            @Override
            String readResponse(ConnectionStream io) throws IOException {
                return readName(io);
            }
        });
    }

    void releaseAllPagesOfConcurrentNamebase(final long rootpage) {
        doRequest(rootpage, new CheckedCall<Object>() {
            @Override
            public Object execute() throws IOException {
                requestConcurrentNamebaseReleasePages(rootpage);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_RELEASE_PAGES")
    final void requestConcurrentNamebaseReleasePages(final long rootpage) throws IOException {
        perform(new WriteProtocol<Void>(78) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
            }
        });
    }


    int getStoragePagesOfConcurrentNamebase(final long rootpage) {
        return doRequest(rootpage, new CheckedCall<Integer>() {
            @Override
            public Integer execute() throws IOException {
                return requestConcurrentNamebaseGetStoragePages(rootpage);
            }
        }, true).intValue();
    }

    /**
     * This lets callers run remote requests without declaring IOException. An IOException from
     * execute is rethrown as MinetraException 2006 with the cause kept. Runtime exceptions pass
     * through unchanged.
     */
    abstract class CheckedCall<T> {

        T call() {
            try {
                return execute();
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }

        abstract T execute() throws IOException;
    }

    /**
     * Subclasses implement only invokeVoid. Because call is overridden, execute is never reached
     * through call. execute is final so it cannot be brought back.
     */
    abstract class VoidCall extends CheckedCall<Object> {

        @Override
        Object call() {
            try {
                invokeVoid();
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
            return null;
        }

        @Override
        final Object execute() throws IOException {
            return null; // Unused (we override call directly)
        }

        abstract void invokeVoid() throws IOException;
    }


    abstract static class WriteProtocol<T> extends Protocol<T> {

        protected WriteProtocol(int request) {
            super(request);
        }

        /**
         * Every WriteProtocol reports itself as not read-only.
         */
        @Override
        final boolean isReadOnly2() {
            return false;
        }
    }

    private static class ReadProtocol<T> extends Protocol<T> {

        ReadProtocol(int request) {
            super(request);
        }

        @Override
        final boolean isReadOnly2() {
            return true;
        }

        /**
         * Read requests carry only the request code and write no body.
         */
        @Override
        final void writeRequest(ConnectionStream io) throws IOException {
            // No data
        }
    }

    /**
     * Walks only the first num entries of names. If num is larger than names.length, next fails
     * with ArrayIndexOutOfBoundsException.
     */
    private class NameIterator extends BaseIterator {
        private final Database2 database;
        private final int num;
        private final String[] names;
        private int index;

        public NameIterator(Database2 database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            if (index < num) return true;
            else return false;
        }

        public Segment nextSession() {
            // A guard against running past num. When it throws, index stays unchanged.
            if (index == num) throw new NoSuchElementException();
            String name = names[index++];
            // Each call builds a new reference bound to this session.
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            return nextSession();
        }
    }

    private static abstract class SubSessionAction {

        abstract void apply(SubSession secondarySession);

        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            // "primary" is always excluded, even when no skipped nodes are given. For example,
            // allNodes {primary, a, b} with skippedNode "a" gives {b}.
            Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
            // Sets.difference returns an unmodifiable live view over allNodes. Later changes to
            // allNodes show through in the result.
            final Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }

        /**
         * By default failures are ignored. Subclasses override this to react for each node.
         */
        void onFailure(Exception e, String nodeName) {
        }


    }
}
