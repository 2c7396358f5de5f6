package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Connector.ConnectionStream;
import com.minetra.kernel.Connector.RequestHandler;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.util.ReportPrinter;
import java.io.IOException;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol
{
    /**
     * A protocol that writes request data and is not safe to resend.
     */
    abstract static class WriteProtocol<T>
        extends Protocol<T>
    {
        protected WriteProtocol(int requestCode)
        {
            super(requestCode);
        }
        @Override
        final boolean isReadOnly2()
        {
            // A write request is never retried once it may have reached the server.
            return false;
        }
    }

    /**
     * Iterates over a fixed list of names, returning a remote segment for each.
     */
    private class NameIterator extends BaseIterator
    {
        private final DatabaseImpl database;
        private final int num;
        private final String[] names;
        private int index;

        public NameIterator(DatabaseImpl database, int num, String[] names)
        {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext()
        {
            // Only the first num entries of names are visited, so num must not exceed
            // names.length.
            if (index < num)
                return true;
            return false;
        }

        public NamedSegment nextSegment()
        {
            // Past the last name this throws instead of reading beyond num. Each call creates a
            // new remote segment and does not reuse one.
            if (index == num)
                throw new NoSuchElementException();
            String name = names[index++];
            return new RemoteNamedSegment(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next()
        {
            return nextSegment();
        }
    }

    /**
     * Runs a protocol over a connection: sends the request, checks the status
     * and reads the response. Tracks whether a failure may still be retried.
     */
    private final class ProtocolRunner<T> implements RequestHandler
    {
        private final Protocol<T> protocol;
        private int retryState;
        private T result;

        private ProtocolRunner(Protocol<T> protocol)
        {
            this.protocol = protocol;
            // Read-only protocols start at 2 and write protocols at 0. One failed send leaves 1 or
            // -1, so only a read-only request is retried, and only once.
            retryState = protocol.isReadOnly2() ? 2 : 0;
        }

        /**
         * This is true only while a failure occurred before the response was read and the retry
         * allowance is not yet spent.
         */
        private boolean canRetry()
        {
            if (retryState > 0)
                return true;
            return false;
        }

        @Override
        public void perform(ConnectionStream io) throws IOException
        {
            try
            {
                RemoteSession.this.sendRequest(io, protocol.getRequestCode());
                if (protocol != null)
                    protocol.writeRequest(io);
                RemoteSession.this.status(io);
            }
            finally
            {
                // This runs even when the send or status check throws. Every attempt uses up one
                // retry, so a failed read-only request can be resent once and a failed write
                // request never.
                retryState--;
            }
            try
            {
                result = protocol.readResponse(io);
            }
            finally
            {
                // Once the response has been read, or reading it has failed, the request may have
                // taken effect, so no further retry is allowed.
                retryState = 0;
            }
        }
    }

    /**
     * A call that turns IO errors into an MinetraException.
     */
    abstract class CheckedCall<T>
    {
        T call()
        {
            try
            {
                return execute();
            }
            catch (IOException e1)
            {
                // Only IOException is wrapped, under code 2006. Runtime exceptions pass through
                // unchanged.
                throw new MinetraException(2006, e1);
            }
        }

        abstract T execute() throws IOException;
    }

    /**
     * A protocol without request data that is safe to resend.
     */
    private static class ReadProtocol<T>
        extends Protocol<T>
    {
        ReadProtocol(int requestCode)
        {
            super(requestCode);
        }
        @Override
        final boolean isReadOnly2()
        {
            return true;
        }
        @Override
        final void writeRequest(ConnectionStream io)
            throws IOException { /* no data to write */ }
    }

    @RPCMethod("REQUEST_SET_LIBRARY_ID")
    private void requestSetLibraryId(final SegmentBase segment,
                                     final long libraryId)
    {
        performWithCatch(new WriteProtocol<Void>(144)
        {
            @Override
            void writeRequest(ConnectionStream io) throws IOException
            {
                // The library id goes before the segment. The server reads them in this order.
                io.writeLong(libraryId);
                segment.write(io);
            }
        });
    }

    @RPCMethod("REQUEST_SET_DEBUG_MODE")
    void setDebugMode(final boolean value)
    {
        performWithCatch(new WriteProtocol<Void>(128)
        {
            @Override
            void writeRequest(ConnectionStream io) throws IOException
            {
                io.writeBoolean(value);
            }
        });
    }

    @RPCMethod("REQUEST_CREATE_CHECKPOINT")
    void createCheckpoint()
    {
        // This is a read-only protocol with no request data, so a failure before the response may
        // lead to one resend.
        performWithCatch(new ReadProtocol<Void>(129));
    }

    @RPCMethod("REQUEST_DESTROY_CHECKPOINTER")
    void destroyCheckpointer()
    {
        performWithCatch(new ReadProtocol<Void>(130));
    }

    @Override
    public KernelConsistencyChecker getConsistencyCheckerInternal(DatabaseImpl database)
    {
        return new RemoteDatabaseChecker(database, this);
    }

    @RPCMethod("REQUEST_LIBRARY_CONSISTENCY_CHECK")
    MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkLibraryConsistency(final MinetraLibraryIf lib,
                                       final DatabaseImpl database,
                                       final Set<DatabaseCheckOptions> checkOptions,
                                       final HashMap<DatabaseCheckOptions, ReportPrinter> printWriters) {

        return performWithCatch(new WriteProtocol<MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult>(201) {

            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                // The library must be a DomLibrary. The field order here (library page/slot,
                // database page, options) must match what the server reads.
                long libPs = ((DomLibrary) lib).getPageAndSlot();
                io.writeLong(libPs);
                long dbpage = database.getDatabasePage();
                io.writeLong(dbpage);
                io.writeObject(checkOptions);
            }

            MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult readCheckResult(ConnectionStream io) throws IOException {
                // The response is the result object followed by the five report strings.
                MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult result =  (MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult) io.readObject();
                processPrintWriters(io, printWriters);
                return result;
            }
            @Override
            MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult readResponse(ConnectionStream io) throws IOException {
                return readCheckResult(io);
            }
        });
    }

    @RPCMethod("REQUEST_DATABASE_CONSISTENCY_CHECK")
    MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkDatabaseConsistency(final DatabaseImpl database,
                                                                                     final Set<DatabaseCheckOptions> checkOptions,
                                                                                     final HashMap<DatabaseCheckOptions, ReportPrinter> printWriters) {

        return performWithCatch(new WriteProtocol<MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult>(190) {

        @Override
        void writeRequest(ConnectionStream io) throws IOException {
            // Database page, then options. This order must match the server side.
            long dbpage = database.getDatabasePage();
            io.writeLong(dbpage);
            io.writeObject(checkOptions);
            }

            MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult readCheckResult(ConnectionStream io) throws IOException {
                MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult result =  (MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult) io.readObject();
                processPrintWriters(io, printWriters);
                return result;
            }

            @Override
            MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult readResponse(ConnectionStream io) throws IOException {
                return readCheckResult(io);
            }
        });
    }

    static void processPrintWriters(ConnectionStream io, HashMap<DatabaseCheckOptions, ReportPrinter> printWriters) throws IOException {
        // All five reports are read in this fixed order before any is printed, so the stream is
        // fully consumed whichever reports are empty. The order must match the order the server
        // writes them.
        String adminStructuresReport = io.readUTF();
        String freeUsedPagesReport = io.readUTF();
        String pagesOwnerReport = io.readUTF();
        String indexesReport =io.readUTF();
        String domNodesReport =io.readUTF();
        // An empty report is skipped. A non-empty one needs a printer for its option in the map,
        // or the lookup yields null.
        if(adminStructuresReport.length() != 0)
            printWriters.get(DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES).getWriter().print(adminStructuresReport);
        if(freeUsedPagesReport.length() != 0)
            printWriters.get(DatabaseCheckOptions.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY).getWriter().print(freeUsedPagesReport);
        if(pagesOwnerReport.length() != 0)
            printWriters.get(DatabaseCheckOptions.CHECK_PAGES_OWNER).getWriter().print(pagesOwnerReport);
        if(indexesReport.length() != 0)
            printWriters.get(DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY).getWriter().print(indexesReport);
        if(domNodesReport.length() != 0)
            printWriters.get(DatabaseCheckOptions.CHECK_DOM_NODES_CONSISTENCY).getWriter().print(domNodesReport);
    }
}
