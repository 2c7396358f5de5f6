package com.minetra.kernel;

import com.minetra.core.index.ExternalIndex;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.trace.RPCMethod;
import com.minetra.util.Pair;

import java.io.DataInput;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * RemoteSession is a Session for a remote client.
 */
public final class RemoteSession extends Session implements LineProtocol {

    RemoteConnection connection;

    /*
     * Abstract class to handle a remote request.
     */
    abstract class RemoteRequest<T> {
        T call() {
            try {
                return execute();
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }
        abstract T execute() throws IOException;
    }

    @RPCMethod("REQUEST_CREATE_EXTERNAL_INDEX_STRUCTURES")
    final long requestCreateExternalIndexStructures(final AbstractSegment segment, final ExternalIndex.ExternalStructureType type, final MinetraExternalIndexConfigurationIf config, final UUID uuid) throws IOException {
        sendRequest(121);
        connection.writeObject(type);
        segment.write(connection);
        connection.writeObject(config);
        connection.writeObject(uuid);

        status();

        return connection.readLong();
    }
    
    final List<Pair<String, String>> requestCreateLuceneIndexStorageLayout(final AbstractSegment segment, final String liName, final String tempFilesPath, final List<String> ids, final int useFinalIndexesNum) throws IOException {
        sendRequest(228);
        segment.write(connection);
        connection.writeUTF(liName);
        final boolean hasTempFilesPath = tempFilesPath != null;
        connection.writeBoolean(hasTempFilesPath);
        if (hasTempFilesPath) {
            connection.writeUTF(tempFilesPath);
        }
        final boolean hasIds = ids != null;
        connection.writeBoolean(hasIds);
        if (hasIds) {
            int size = ids.size();
            connection.writeInt(size);
            for (String id : ids) {
                connection.writeUTF(id);
            }
        }
        connection.writeInt(useFinalIndexesNum);

        this.status();

        @SuppressWarnings("unchecked")
        final List<Pair<String, String>> res = (List<Pair<String, String>>) connection.readObject();
        
        return res;
    }

    @Override
    public ConcurrentIndex getConcurrentIndex(final long rootpage, final boolean lockData) {
        return new RemoteConcurrentIndex(this, rootpage, lockData);
    }

    void addToConcurrentIndex(final long rootpage, final byte[] searchKey, final boolean lockData) {
        doRequest(rootpage, new RemoteRequest<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexAdd(rootpage, searchKey, lockData);
                return null;
            }
        }, false);
    }

    void addIndexToConcurrentIndex(final long rootpage, final long indexToAddRootPage, final boolean lockData) {
        doRequest(rootpage, new RemoteRequest<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexAddIndex(rootpage, indexToAddRootPage, lockData);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_ADD")
    final void requestConcurrentIndexAdd(final long rootpage, final byte[] searchKey, final boolean lockData) throws IOException {
        sendRequest(63);
        connection.writeLong(rootpage);
        connection.writeInt(searchKey.length);
        connection.write(searchKey);
        connection.writeBoolean(lockData);

        status();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_ADD_INDEX")
    final void requestConcurrentIndexAddIndex(final long rootpage, final long indexToAddRootPage, final boolean lockData) throws IOException {
        sendRequest(216);
        connection.writeLong(rootpage);
        connection.writeLong(indexToAddRootPage);
        connection.writeBoolean(lockData);

        status();
    }

    boolean removeFromConcurrentIndex(final long rootpage, final byte[] searchKey, final boolean lockData) {
        return doRequest(rootpage, new RemoteRequest<Boolean>() {
            @Override
            Boolean execute() throws IOException {
                return requestConcurrentIndexRemove(rootpage, searchKey, lockData);
            }
        }, false).booleanValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_REMOVE")
    final boolean requestConcurrentIndexRemove(final long rootpage, final byte[] searchKey, final boolean lockData) throws IOException {
        sendRequest(64);
        connection.writeLong(rootpage);
        connection.writeInt(searchKey.length);
        connection.write(searchKey);
        connection.writeBoolean(lockData);

        status();

        return connection.readBoolean();
    }

    long countNumberOfKeysInConcurrentIndex(final long rootpage, final boolean lockData) {
        return doRequest(rootpage, new RemoteRequest<Long>() {
            @Override
            Long execute() throws IOException {
                return requestCountNumberOfKeysInConcurrentIndex(rootpage, lockData);
            }
        }, true).longValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_COUNTKEYS")
    long requestCountNumberOfKeysInConcurrentIndex(final long rootpage, final boolean lockData) throws IOException {
        sendRequest(115);
        connection.writeLong(rootpage);
        connection.writeBoolean(lockData);

        status();

        final long count = connection.readLong();
        return count;
    }

    void getKeysInRangeInConcurrentIndex(final RemoteConcurrentIndexIterator iterator, final long rootpage, final byte[] startKey, final boolean startPrefix,
            final boolean startExclusive, final boolean descending, final boolean lockData) {
        doRequest(rootpage, new RemoteRequest<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexGetKeysInRange(iterator, rootpage, startKey, startPrefix, startExclusive, descending, lockData);
                return null;
            }
        }, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_GETKEYSINRANGE")
    final void requestConcurrentIndexGetKeysInRange(final RemoteConcurrentIndexIterator iterator, final long rootpage, final byte[] startKey, final boolean startPrefix,
            final boolean startExclusive, final boolean descending, final boolean lockData) throws IOException {
        sendRequest(83);
        connection.writeLong(rootpage);
        /* A missing start key is sent as length -1 */
        if (startKey == null) {
            connection.writeInt(-1);
        } else {
            connection.writeInt(startKey.length);
            connection.write(startKey);
        }
        connection.writeBoolean(startPrefix);
        connection.writeBoolean(startExclusive);
        connection.writeBoolean(descending);
        connection.writeBoolean(lockData);

        status();

        iterator.readKeys((DataInput) connection);
    }

    void nextKeyInConcurrentIndex(final RemoteConcurrentIndexIterator iterator) {
        doRequest(iterator.getRootPage(), new RemoteRequest<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexNextKey(iterator);
                return null;
            }
        }, true);
    }

}
