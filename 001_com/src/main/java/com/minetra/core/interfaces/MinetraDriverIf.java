package com.minetra.core.interfaces;

import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
import com.minetra.security.MinetraSecurityConfigIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.util.interfaces.MinetraCSVFileLoaderIf;
import com.minetra.util.interfaces.MinetraFormatterIf;
import com.minetra.util.interfaces.MinetraFtsUtilIf;
import com.minetra.util.interfaces.MinetraSQLDataLoaderIf;
import com.minetra.util.interfaces.MinetraSqlLoaderIf;
import com.minetra.util.interfaces.MinetraTransformerIf;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

import org.w3c.dom.traversal.DocumentTraversal;

/**
 * This interface is implemented by a MinetraDriver and contains another level of connection.<br>
 * <br>
 * A client application connects to an X-Hive database through a remote driver. The remote driver creates connections to the client applications,
 * but these connection are not persistent. They only exist as long as data is being communicated between the client and the driver.
 * Through a driver one can create new sessions and new segments.
 * If required, a remote driver also contacts a master driver to keep the parallel connection alive even when the client temporarily does
 * not communicate through a session.<br>
 * <br>
 * <br>
 */

public interface MinetraDriverIf {

    /**
     * Callback interface to observe a driver.
     * The driver calls the methods of this interface whenever certain events occur.
     */
    public interface MinetraDriverObserverIf {
        /** an internal error occurred, this driver has halted. */
        public static final int DRIVER_HALTED = 1;

        /** connection to a federations master node failed */
        public static final int MASTER_CONNECTION_FAILED = 2;
        /** connection to a federations master node became available */
        public static final int MASTER_CONNECTION_RESTORED = 3;

        /** connection between federation nodes failed */
        public static final int SERVER_CONNECTION_FAILED = 4;
        /** connection between federation nodes became available */
        public static final int SERVER_CONNECTION_RESTORED = 5;

        /**
         * Called when an event occurs.
         */
        public void notify(int eventType, MinetraDriverIf driver, Object data);
    };

    /**
     * Initialises the driver.
     * This method processes the options that were supplied at creation time.
     * This method also starts the background tasks for recovering replicators and keeping master connections alive.
     * It also contacts the master if this driver is a replicator.<br>
     * <br>
     */
    public void init(MinetraPageCacheIf pageCache);

    /**
     * Initializes the driver.
     * If you are building your own RMI communication class, you can use this method to provide the customized Socketfactory class.
     * The provided socketFactory has to implement the abstract class SocketFactory (in the javax.net package).
     * Note that configuration parameters for an X-Hive driver are not only read from the document of a templateNode, but are also
     * read from the pagesize parameter and the options parameter when creating the driver.<br>
     * @param socketFactory Customized socket factory class to be used for the RMI communication between a client and server.
     */
    void init(MinetraPageCacheIf pageCache, SocketFactory socketFactory);

    /**
     * Initializes the driver using a default page cache.
     * <br>
     *
     * @see #init(MinetraPageCacheIf)
     */
    public void init();

    /**
     * Initialises the driver with a defined pagesize.
     *
     *
     * @param PageSizeK page size (in KBytes).
     * Possible values are 2, 4, 8, 16, 32 and 64.
     */
    public void init(int PageSizeK);

    /**
     * Initializes the driver with a defined pagesize.
     * See init(MinetraPageCacheIf,SocketFactory) for socket factory configuration.
     * Contrary to this method MinetraDriverIf uses its default page cache.
     *
     * @see #init(MinetraPageCacheIf,SocketFactory)
     * @param PageSizeK page size (in KBytes).
     * Possible values are 2, 4, 8, 16, 32 and 64.
     */
    void init(int PageSizeK, SocketFactory socketFactory);

    /**
     * Returns whether the driver is initialized.
     *
     * @return true if this driver is running
     */
    public boolean isInitialized();

    /**
     * Starts listening for incoming connections with RMI.
     *
     * @param serverSocket A java.net.ServerSocket that the RMI server process will be using to connect clients to.
     */
    public void startListenerThread(ServerSocket serverSocket);

    /**
     * Get a list of ServerSockets that are currently accepting connections.
     *
     * @return a collection of ServerSockets that are currently accepting connections.
     */
    public Collection<ServerSocket> getListenerThreads();

    /**
     * Accepts a new client socket from RMI and lets driver handle the connection.
     * After a ClientSocket has been closed, (either by a fatal error or ending the communication with this RMI connection) the driver will take
     * measures to terminate the remaining connections to this client (including any sessions).
     */
    public void acceptConnection(Socket clientSocket);

    /**
     * Opens a new session for a driver.
     * Using this you can open multiple sessions, even with the same user.<br>
     *
     * @return the this new MinetraSessionIf object.
     */
    public MinetraSessionIf createSession();

    /**
     * Opens a new session for a user.
     * Using this you can open multiple sessions, even with the same user.<br>
     * <br>
     *
     * @param password The password to create a session with.
     * @return the this new MinetraSessionIf object.
     */
    public MinetraSessionIf createSession(String password);

    /**
     * Closes all sessions and client sockets associated with this driver.
     * The driver is unusable after this call.
     */
    public void close();

    /**
     * Forcefully disconnects all sessions and client sockets associated with this driver.
     * The driver is unusable after this call.
     */
    public void kill();


    /**
     * Obtains the page size of the X-Hive database.
     * The page size is configured at driver creation time.<br>
     *
     * @return the page size in bytes.
     */
    public int getPageSize();

    /**
     * Get the DocumentTraversal
     * @return the DocumentTraversal
     */
    public DocumentTraversal getDocumentTraversal();

    /**
     * Gets a driver attribute as a string.
     *
     * <br>
     * @param name name of the attribute to query
     * @return Value of the attribute.

     * @deprecated
     */
    @Deprecated
    public String getStringProperty(String name);

    /**
     * Sets an attribute to a string. The name must be known, and the value must be correct.
     * <br>
     *
     * @param name name of the attribute to set.
     * @param value For the attribute to set.
     * @deprecated
     */
    @Deprecated
    public void setStringProperty(String name, String value);

    /**
     * Get sql loader.
     *
     * @return sql loader object.
     * @deprecated please use getSQLDataLoader() (attention: result functionality differences)
     */
    @Deprecated
    public MinetraSqlLoaderIf getSqlLoader();

    /**
     * Gets an SQL loader object.
     * This SQL loader object can be used to import data from a JDBC source into X-Hive/DB.
     *
     * @param driverClass Name of the database driver. Used to register the driver with the DriverManager.
     * @param url SQL URL.
     * @param password Password for the database.
     * @return an object used to import data from a JDBC source into X-Hive/DB.
     */
    public MinetraSQLDataLoaderIf getSQLDataLoader(String driverClass, String url, String password);

    /**
     * Get CSV file loader object.
     *
     * @return CSV file loader object.
     */
    public MinetraCSVFileLoaderIf getCSVFileLoader(InputStream in);

    /**
     * Gets the MinetraTransformerIf object to perform transformations
     *
     * @return the MinetraTransformerIf object to perform transformations
     */
    public MinetraTransformerIf getTransformer();

    /**
     * Gets the MinetraFormatterIf object.
     *
     * @return the MinetraFormatterIf object
     */
    public MinetraFormatterIf getFormatter();

    /**
     * Obtains the XLink utility object.
     *
     * @return a MinetraXLinkUtilIf instance holding utility methods.
     */
    public MinetraXLinkUtilIf getXLinkUtil();

    /**
     * Returns the MinetraFtsUtilIf utility object.
     *
     * @return MinetraFtsUtilIf object
     */
    public MinetraFtsUtilIf getFtsUtil();

    /**
     * Sets the classloader for all deserialization tasks on the server.
     * This classloader will now be used to resolve classes during any call to deserialization.
     *
     * @param classloader the classloader to use.
     */
    public void setUserClassLoader(ClassLoader classloader);

    /**
     * Returns the name of the main fed file of the federation.
     * @return the name of the main fed file of the federation.
     */
    public String getFederationBootFileName();

    /**
     * Returns true if and only if this MinetraDriverIf is remote, at the client side of a RMI split.
     *
     * @return true if and only if this driver is remote.
     */
    public boolean isRemote();

    /**
     * Returns the X-Hive license key.
     * <br>
     *
     * @return this driver's license key as a string.
     */
    public String getLicenseKey();

    /**
     * Print information about active database sessions
     *
     * @param out the PrintWriter to print the information to
     */
    public void printSessionInformation(PrintWriter out);

    /**
     * Print detailed information about active database sessions for a database
     *
     * @param databaseName the name of the database to print information for
     * @param out          the PrintWriter to print the information to
     */
    public void printSessionInformation(String databaseName, PrintWriter out);

    /**
     * Returns an IterableIterator which returns the names of the databases associated with this driver.
     *
     * @return an IterableIterator which returns the names of the databases associated.
     */
    public IterableIterator<String> getDatabaseNames();

    /**
     * Returns the security configuration.
     * <br>
     *
     * @return the MinetraSecurityConfigIf instance of this driver.
     */
    public MinetraSecurityConfigIf getSecurityConfig();

    /**
     * @return Maximum number of open data files
     */
    public int getMaxOpenDataFiles();

    /**
     * @param max Maximum number of open data files
     */
    public void setMaxOpenDataFiles(int max);

    /**
     * Returns the maximum number of seconds a client thread waits for a response from the server.
     *
     * @return the maximum number of seconds an X-Hive/DB client waits for the response before stopping.
     */
    public int getConnectionTimeout();

    /**
     * Sets the connection time-out.
     * Sets the maximum number of seconds a client thread waits for a response from the server.<br>
     * <br>
     *
     * @param secondsTimeout the maximum number of seconds to wait.
     */
    public void setConnectionTimeout(int secondsTimeout);

    /**
     * Get the path mapper of this driver.
     *
     * @return the path mapper.
     */
    public MinetraFederationFactoryIf.PathMapper getPathMapper();

    /**
     * Set the path mapper of this driver.
     * @param pathMapper the path mapper.
     */
    public void setPathMapper(MinetraFederationFactoryIf.PathMapper pathMapper);

    /**
     * Sets the identification strings for replication.
     * <br>
     *
     * @param master     name of the replicated masters fed file.
     * @param instanceId name of the federation file to use for replication.
     */
    public void configureReplicator(String master, String instanceId);

    /**
     * Returns the a 'unique' identifier to identify the master.
     * In practice this is the name of the master's fed file.
     *
     * @return the a 'unique' identifier to identify the master.
     */
    public String getReplicatorMaster();

    /**
     * Returns the internal 'unique' identifier of the replicator.
     * In practice this is the name of the replicator's fed file.<br>
     * <br>
     *
     * @return the internal 'unique' identifier of the replicator.
     */
    public String getReplicatorId();

    /**
     * Returns some driver statistics.
     *
     * @return a Map with statistics names and values.
     */
    public Map<String, Number> getStatistics();

    /**
     * Returns selected driver statistics.
     *
     * @param prefix selects only statistics with this prefix
     * @return a Map with statistics names and values.
     */
    public Map<String, Number> getStatistics(String prefix);

    /**
     * Add an observer (event listener) to the driver.
     * This observer will be called when an relevant event has been detected.
     * An example of an event is a broken connection to the master driver.<br>
     * <br>
     *
     * @param observer interface of an event listener
     */
    public void addObserver(MinetraDriverObserverIf observer);

    /**
     * Returns whether or not we're storing the exception stacktraces.
     *
     * @return whether or not we're storing the exception stacktraces.
     */
    public boolean getStoreStackTraceInLock();

    /**
     * Set whether or not we're storing the exception stacktraces.
     *
     * @param storeStackTraceInLock whether or not we're storing the exception stacktraces.
     */
    public void setStoreStackTraceInLock(boolean storeStackTraceInLock);

    /**
     * Returns a list of node names for this database along with other server connection information.
     */
    public List<MinetraNodeServerInfoIf> getAllNodeServerInfo();

    /**
     * Force recovery of the database.
     */
    public void forceRecovery();

    /**
     * Returns the driver name.
     * <br>
     *
     * @return the driver name.
     */
    public String getName();

    /**
     * Sets the driver name.
     * <br>
     *
     * @param name of a driver.
     */
    public void setName(String name);

    /**
     * Returns an XA-capable resource for the database with the given name.
     * <br>
     *
     * @param databaseName name of a database
     * @param user         name of a user
     * @param password     user's password
     */
    public MinetraXAResourceIf getXAResource(String databaseName, String user, String password);

    /**
     * Return name of the node associated with this driver.
     *
     * @return name of the node associated with this driver.
     */
    public String getNodeName();

}
