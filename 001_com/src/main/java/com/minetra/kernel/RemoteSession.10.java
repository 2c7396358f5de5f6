package com.minetra.kernel;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.Iterators2;
import com.minetra.util.interfaces.IterableIterator;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;

final public class RemoteSession extends Session implements LineProtocol
{

    NodeConnection connection;

@RPCMethod ("REQUEST_GET_DATABASE_NAMES")
    IterableIterator<String> getDatabaseNames ()
    {
        IterableIterator<String> databaseNames;
        try
        {
            retryableRequest (22);
            // The reply is a count followed by that many UTF strings. A count of zero yields an
            // empty iterator, and a negative count throws NegativeArraySizeException.
            int count = connection.readInt ();
            String[] names = new String[count];
            for (int i = 0; i < count; i++)
            {
                names[i] = connection.readUTF ();
            }
            databaseNames = Iterators2.toIterableIterator (Arrays.asList (names).iterator ());
        }
        catch (IOException e)
        {
            // On any I/O failure the connection is marked failed before error 2006 is thrown, so
            // callers never see a raw IOException.
            connectionFailure ();
            throw new MinetraException (2006, e);
        }
        return databaseNames;
    }

@RPCMethod ("REQUEST_GET_LICENSE_KEY")
    String getLicenseKey ()
    {
        try
        {
            retryableRequest (23);
            String licenseKey = null;
            // A boolean flag comes before the key. The method returns null when the flag is false
            // and no string follows.
            if (connection.readBoolean ()) licenseKey = connection.readUTF ();
            return licenseKey;
        }
        catch (IOException e)
        {
            connectionFailure ();
            throw new MinetraException (2006, e);
        }
    }

@RPCMethod ("REQUEST_GET_LOGIN_TICKET")
    String getLoginTicket (String userName, String databaseName, long expirationInterval)
    {
        // The superuser is not bound to a database, so a placeholder name is sent instead
        if (userName.equals ("superuser") && databaseName == null) databaseName = "fakeDatabase";
        try
        {
            sendRequest (167);
            // Fields must be written in this order, because the reply is read only after status()
            // has been checked. A null userName throws at the equals check above.
            connection.writeUTF (userName);
            connection.writeUTF (databaseName);
            connection.writeLong (expirationInterval);
            status ();
            return connection.readUTF ();
        }
        catch (IOException e)
        {
            connectionFailure ();
            throw new MinetraException (2006, e);
        }
    }

    String getLoginTicket (String userName, String databaseName)
    {
        // Uses an expiration interval of 0.
        return getLoginTicket (userName, databaseName, 0);
    }

@RPCMethod ("REQUEST_HAS_DATABASE")
    boolean hasDatabase (String databaseName)
    {
        try
        {
            sendRequest (24);
            connection.writeUTF (databaseName);
            status ();
            return connection.readBoolean ();
        }
        catch (IOException e)
        {
            connectionFailure ();
            throw new MinetraException (2006, e);
        }
    }

@RPCMethod ("REQUEST_SET_SUPER_PASSWORD")
    String requestSetSuperUserPassword (String password)
    {
        try
        {
            sendRequest (25);
            connection.writeUTF (password);
            status ();
            return connection.readUTF ();
        }
        catch (IOException e)
        {
            connectionFailure ();
            throw new MinetraException (2006, e);
        }
    }

    void setSuperUserPassword (String password)
    {
        // The first request sends the plain password and returns its encrypted form. Each
        // sub-session pass repeats the request with that returned value, not the plain password.
        final String encrypted = requestSetSuperUserPassword (password);
        applyForEverySubSession (new SubSessionAction ()
        {
            @Override
            void apply (SubSession ss)
            {
                requestSetSuperUserPassword (encrypted);
            }
        });
    }

@RPCMethod ("REQUEST_SET_LICENSE_KEY")
    void requestSetLicenseKey (String licenseKey)
    {
        try
        {
            sendRequest (26);
            connection.writeUTF (licenseKey);
            status ();
        }
        catch (IOException e)
        {
            connectionFailure ();
            throw new MinetraException (2006, e);
        }
    }

    void setLicenseKey (final String licenseKey)
    {
        requestSetLicenseKey (licenseKey);
        applyForEverySubSession (new SubSessionAction ()
        {
            @Override
            void apply (SubSession ss)
            {
                requestSetLicenseKey (licenseKey);
            }
        });
    }

@RPCMethod ("REQUEST_GET_DATABASE")
    DatabaseImpl doGetDatabase (String databaseName)
    {
        try
        {
            sendRequest (27);
            connection.writeUTF (databaseName);
            status ();
            // The reply is a page number, which getDatabaseRef resolves to the database object.
            long page = connection.readLong ();
            return getDatabaseRef (page);
        }
        catch (IOException e)
        {
            connectionFailure ();
            throw new MinetraException (2006, e);
        }
    }

    String getFileNameForPageid (final long pageid, final boolean path)
    {
        return doRequest (pageid, new RemoteRequest<String> ()
        {
            @Override
            String doConnectedOnce (KernelSegmentRef segment)
            {
                // Assumes every segment passed here is a DatabaseSegmentRef whose sid is a
                // RemoteSession. Any other kind fails with a ClassCastException.
                DatabaseSegmentRef dsegref = (DatabaseSegmentRef) segment;
                RemoteSession rs = (RemoteSession) dsegref.sid;
                try
                {
                    // The request goes over the connection of the session that owns the segment,
                    // which may not be this session.
                    rs.sendRequest (REQUEST_GET_FILENAME_FOR_PAGEID);
                    rs.connection.writeLong (pageid);
                    rs.connection.writeFlag (path);
                    status ();
                    return rs.connection.readUTF ();
                }
                catch (IOException e)
                {
                    connectionFailure ();
                    throw new MinetraException (2006, e);
                }
            }
        }, true);
    }

    /**
     * Yields the first num entries of names, so num must not exceed names.length. Each next()
     * builds a new segment ref bound to this session.
     */
    private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase>
    {
        private final DatabaseImpl database;
        private final int num;
        private final String[] names;
        private int index;

        public NodeNameIterator (DatabaseImpl DatabaseImpl, int num, String names[])
        {
            database = DatabaseImpl;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext ()
        {
            if (index < num) return true;
            return false;
        }

        @Override
        public RemoteSegmentBase next ()
        {
            if (index == num) throw new NoSuchElementException ();
            String name = names[index++];
            return new DatabaseSegmentRef (RemoteSession.this, database, name,
                    false);
        }
    }

    private final class SubSession
    {
        private final NodeConnection connection;
        private final String nodeName;
        private String userName;
        private long transactionId;
        private boolean authenticated;

        SubSession (NodeConnection connection, String nodeName, String userName)
        {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            // A sub-session starts unauthenticated, with transaction id 0.
            this.transactionId = 0;
            this.authenticated = false;
        }

        NodeConnection getConnection ()
        {
            return connection;
        }

        String getNodeName ()
        {
            return nodeName;
        }

        void setUserName (String userName)
        {
            this.userName = userName;
        }

        String getUserName ()
        {
            return userName;
        }

        long getTransactionId ()
        {
            return transactionId;
        }

        void setTransactionId (long transactionId)
        {
            this.transactionId = transactionId;
        }

        boolean isAuthenticated ()
        {
            return authenticated;
        }

        void setAuthenticated (boolean authenticated)
        {
            this.authenticated = authenticated;
        }

        void terminate ()
        {
            // A sub-session without a connection has nothing to close.
            if (connection != null) closeConnection (connection, nodeName);
        }
    }

    private abstract static class SubSessionAction
    {
        abstract void apply (SubSession ss);

        // All nodes except the skipped ones and the primary node
        Collection<String> selectNodes (Set<String> keys, String... excl)
        {
            // "primary" is always excluded, even when excl is empty. The result is a
            // Sets.difference view that follows later changes to keys.
            Set<String> exclude = Sets.newHashSet (excl);
            exclude.add ("primary");
            return Sets.difference (keys, exclude);
        }

        /**
         * By default errors are ignored; subclasses override this to react per node.
         */
        void onError (Exception e, String nodeName)
        {
        }
    }

}
