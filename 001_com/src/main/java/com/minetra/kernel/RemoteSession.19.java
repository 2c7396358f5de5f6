package com.minetra.kernel;
import com.minetra.trace.RPCMethod;
import com.minetra.util.PageWriter;
import java.io.IOException;
import java.util.List;

/**
 *  RemoteSession forwards kernel requests over a connection to a remote kernel.
 */

public final class RemoteSession extends Session implements LineProtocol {
    NodeConnection connection;


    /////////// requestConcurrentIndexPokeNextId ////////////
    /**
     *  Sends a poke-next-id request for the concurrent index rooted at the given page.
     */
    @RPCMethod("REQUEST_CONCURRENT_INDEX_POKE_NEXT_ID")
    final void requestConcurrentIndexPokeNextId(long rootpage, long id, boolean lockData) throws IOException
    {
        // The request code and the order of the writes after it form the message, so reordering
        // them changes what the remote kernel reads.
        sendRequest(82);
        connection.writeLong(rootpage);
        connection.writeLong(id);
        connection.writeBoolean(lockData);
        status();
    }

    // ///// CONCURRENT NAMEBASE ///////////////////////////

    /**
     * Creates a concurrent namebase in the given segment on the server.
     */
    @Override
    public long[] createConcurrentNamebase(AbstractSegment segment)
    {
        return doRequest(segment, new ConcurrentRequest<long[]>() {
            public long[] doRequest() throws IOException
            {
                return requestCreateConcurrentNamebase(segment); 
            }
        }, false);
    }
    @RPCMethod("REQUEST_CREATE_CONCURRENT_NAMEBASE")
    final long[] requestCreateConcurrentNamebase(AbstractSegment segment) throws IOException
    {
        sendRequest(75);
        segment.write(connection);
        status();

        // The reply carries exactly two longs after the status, read in this order, so both are
        // consumed before returning.
        long t[] = new long[2];
        t[0]=connection.readLong();
        t[1]=connection.readLong();
        return t;
    }


    @Override
    public AbstractStringTable getConcurrentNamebase(final long rootpage)
    {
        // No round trip happens here; the returned RemoteNamebase only holds this session and the
        // root page.
        return new RemoteNamebase(this, rootpage);   
    }
    int getOrMaybeSetInConcurrentNamebase(final long rootpage, final String name, final boolean create)
    {
        // Passes false like the other calls that may change the namebase (create, release), since
        // create may add the name.
        return doRequest(rootpage, new ConcurrentRequest<Integer>() {
            public Integer doRequest() throws IOException
            {
                return requestConcurrentNamebaseGetCodeForName(rootpage,name,create);
            }
        }, false).intValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_GETCODEFORNAME")
    final int requestConcurrentNamebaseGetCodeForName(final long rootpage, final String str, final boolean create) throws IOException
    {
        sendRequest(76);
        connection.writeLong(rootpage);
        connection.writeUTF(str);
        connection.writeBoolean(create);
        status();

        // The code is read only after status(), because the reply's values follow it on the
        // connection.
        return connection.readInt();
    }

    String getInConcurrentNamebase(final long rootpage, final int n)
    {
        // Passes true like the other lookups that only read (storage pages, entry count, pages
        // list, consistency check).
        return doRequest(rootpage, new ConcurrentRequest<String>() {
            public String doRequest() throws IOException
            {
                return requestConcurrentNamebaseGetNameForCode(rootpage,n);
            }
        }, true);
    }
    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_GETNAMEFORCODE")
    final String requestConcurrentNamebaseGetNameForCode(final long rootpage, final int n) throws IOException
    {
        // Same layout as the other namebase requests: the root page comes first, then the
        // request's own arguments.
        sendRequest(77);
        connection.writeLong(rootpage);
        connection.writeInt(n);
        status();
        String result;
        result=connection.readUTF();
        return result;
    }

    void releaseAllPagesOfConcurrentNamebase(final long rootpage)
    {
        doRequest(rootpage, new ConcurrentRequest<Void>() {
            public Void doRequest() throws IOException
            {
                requestConcurrentNamebaseReleasePages(rootpage);
                return null;
            }
        }, false);
    }
    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_RELEASE_PAGES")
    final void requestConcurrentNamebaseReleasePages(final long rootpage) throws IOException
    {
        sendRequest(78);
        connection.writeLong(rootpage);
        status();

        return ;
    }

    int getStoragePagesOfConcurrentNamebase(final long rootpage)
    {
        return doRequest(rootpage, new ConcurrentRequest<Integer>() {
            public Integer doRequest() throws IOException
            {
                return requestConcurrentNamebaseGetStoragePages(rootpage);
            }
        }, true).intValue();
    }
    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_GETSTORAGEPAGES")
    final int requestConcurrentNamebaseGetStoragePages(final long rootpage) throws IOException
    {
        sendRequest(94);
        connection.writeLong(rootpage);
        status();

        return connection.readInt();
    }

    int getNumEntriesOfConcurrentNamebase(final long rootpage)
    {
        return doRequest(rootpage, new ConcurrentRequest<Integer>() {
            public Integer doRequest() throws IOException
            {
                return requestConcurrentNamebaseGetNumEntries(rootpage);
            }
        }, true).intValue();     
    }
    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_GETNUMENTRIES")
    final int requestConcurrentNamebaseGetNumEntries(final long rootpage) throws IOException
    {
        sendRequest(79);
        connection.writeLong(rootpage);
        status();

        return connection.readInt();
    }

    List<Long> getNamebasePagesList(final long rootpage)
    {
        return doRequest(rootpage, new ConcurrentRequest<List<Long>>() {
            public List<Long> doRequest() throws IOException
            {
                // Sends no request of its own; it builds a namebase from the kernel for this
                // session and asks it for its pages, wrapped in doRequest like the remote calls.
                return kernel.createConcurrentNamebase(rootpage, RemoteSession.this).getPagesList();
            }
        }, true);
    }

    /**
     * Asks the server to check the consistency of the concurrent object rooted at the given page.
     */
    private boolean checkConcurrentObjectConsistency(final int requestType, final long rootpage, final PageWriter pw,
            final String ownerName)
    {
        // The request type is passed through so one helper serves the consistency checks of
        // different concurrent objects.
        return doRequest(rootpage, new ConcurrentRequest<Boolean>() {
            public Boolean doRequest() throws IOException
            {
                return requestCheckConcurrentObjectConsistency(requestType, rootpage, pw, ownerName);
            }
        }, true).booleanValue();
    }
}
