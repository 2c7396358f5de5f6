package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDOMImplementationIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import java.io.PrintWriter;
import java.io.Serializable;

import javax.security.auth.callback.CallbackHandler;

/**
 * A session (connection) used to connect to a database. Most interaction with
 * X-Hive goes through a session.
 * <p>
 * Before doing any queries, a session must be connected to a database.
 *
 * <dl><dt><b>See also:</b></dt>
 *     <dd>{@link MinetraDriverIf#createSession}</dd>
 * </dl>
 *
 */
public interface MinetraSessionIf {

	/** Infinite wait option; if a transaction conflict exists, this setting
	    results in the calling thread blocking until the transaction that
	    was holding the lock completes.
	**/

	public static final int WAIT = -1;

	/** Zero wait option; if a transaction conflict exists, the calling
	    thread does not wait.
	**/

	public static final int NO_WAIT = 0;

	/** Commits not performing disk writes **/

	public static final int COMMIT_NOWRITE_NOSYNC = 0;

	/** Commits using disk writes **/

	public static final int COMMIT_WRITE_NOSYNC = 1;

	/** Commits with disk synchronous writes
	 */

	public static final int COMMIT_WRITE_SYNC = 2;

	/**
	* The name of the Administrator user.
	*/

    public static final String ADMINISTRATOR_NAME = "Administrator";
    
    /**
	* The name of the superuser.
	*/
    
    public static final String SUPERUSER_NAME = "superuser";

    /**
     * Begins a transaction.
     */
    public void begin();

    /**
    * Initiate a checkpoint.
    * @see #checkpoint(boolean)
    * @see #checkpoint(boolean, int)
    */
    public void checkpoint();

    /**
    * Initiate a checkpoint.
    * @see #checkpoint(boolean, int)
    * @param wait whether to wait or not
    */
    public void checkpoint(boolean wait);

    /**
    * Initiate a checkpoint.
    * @param wait whether to wait or not
    * @param saveCache the cache save option
    */
    public void checkpoint(boolean wait, int saveCache);

    /**
     * Commits this transaction.
     */
    public void commit();

    /**
     * Commits this transaction.
     *
     * @param dataMode control synchronous option writes
     * @see com.minetra.core.interfaces.MinetraSessionIf#COMMIT_NOWRITE_NOSYNC
     * @see com.minetra.core.interfaces.MinetraSessionIf#COMMIT_WRITE_NOSYNC
     * @see com.minetra.core.interfaces.MinetraSessionIf#COMMIT_WRITE_SYNC
     */
    public void commit(int dataMode);

    /**
     *  By connecting to a database, the current session knows which
     *  database to work with.
     * @param userName Name of user which the session will pretend to be.
     * @param password The password of that user
     * @param databaseName Name of database to connect to.
     */
    public void connect(String userName, String password, String databaseName);

    /**
     * Connects like session.connect(String userName, String password, String databaseName), but
     * uses a CallbackHandler for the login.
     * @param databaseName Name of database to connect to.
     * @param callbackHandler A CallbackHandler used to retrieve the login information.
     */
    public void connect(String databaseName, CallbackHandler callbackHandler);

    /** Returns the xquery compiler for this session.
     */
    public MinetraXQueryCompilerIf getXQueryCompiler();

    /** Disconnects this session.
     */
    public void disconnect();

    /** Returns the currently
     * connected database
     */
    public MinetraDatabaseIf getDatabase();

    /**
     * Gets the current maximum cache size in pages.
     */
    public int getCacheMaximumPages();

    /**
     * Gets the federation associated with this session.
     *
     */
    public MinetraFederationIf getFederation();

    /**
     * Gets the user that owns this session.
     */
    public MinetraUserIf getUser();

    /** Gets the current wait option.
     * @return wait option
     */
    public int getWaitOption();

    /**
     * Returns true if this session is in connected state.
     */
    public boolean isConnected();

    /**
     * Returns true if this session is open.
     */
    public boolean isOpen();

    /**
     * Returns true if this session is joined to a thread.
     */
    public boolean isJoined();

    /**
     * Returns the thread to which this session is joined or null in case the session is not joined to a thread.
     */
    public Thread getJoinedThread();

    /**
     * Joins this session to the current thread
     */
    public void join();

    /**
     * Another way to join this session to the current thread. As with join(), leave() reverses it,
     * and getJoinedThread reports the thread.
     */
    public void waitedJoin();

    /**
     * Reverses a join
     */
    public void leave();

    /**
     * Rolls back the current transaction.
     */
    public void rollback();

    /** Sets wait option
     *
     * @param waitOption new wait option
     * @see #WAIT
     * @see #NO_WAIT
     */
    public void setWaitOption(int waitOption);

    /** Gets the current read-only mode.
     *
     * @return whether read-only mode is on or off
     */
    public boolean getReadOnlyMode();

    /** Sets read-only mode.
     * @param modeOn the value to use
     */
    public void setReadOnlyMode(boolean modeOn);

    /** Turns statistics on or off for operations
     * starting with the given prefix.
     */
    public void enableStatistics(String prefix, boolean b);

    /**
     * Returns whether this session is terminated.
     */
    public boolean isTerminated();

    /**
     * Terminates this session. isTerminated reports whether this has happened.
     */
    public void terminate();

    /** Set a ClassLoader that can be used to load the user classes in this session
     */
    public void setUserClassLoader(ClassLoader userClassLoader);

    /** Creates a new temporary document.
     */
    public MinetraDocumentIf createTemporaryDocument();

    /**
    * Returns a new BlobNodeIf that is not attached to a database.
    */
    public MinetraBlobNodeIf createTemporaryBlob();

    /**
     * DOM implementation for nodes not attached to a database, like those from
     * createTemporaryDocument and createTemporaryBlob.
     */
    public MinetraDOMImplementationIf getTemporaryDOMImplementation();

    /**
     * Returns true if the current transaction can only be rolled back.
     */
    public boolean isRollbackOnly();

    /**
     * Marks the current transaction as rollback only.
     */
    public void setRollbackOnly();

    /**
     * Flags this session as interrupted.
     */
    public void interrupt();

    /**
     * One of two readers of the flag set by interrupt(). The shown code does not say whether
     * either reader resets the flag, so the two should not be treated as interchangeable.
     */
    public boolean interrupted();

    /**
     * Second reader of the interrupt() flag. See interrupted().
     */
    public boolean isInterrupted();

    /**
     * Returns the driver which created this session.
     */
    public MinetraDriverIf getDriver();

    /**
     * Returns the update TimeStamp.
     * This is the TimeStamp used in waitForTimeStamp.
     */
    public TimeStamp getUpdateTimeStamp();

    /**
     * Returns the update TimeStamp of the nodeset or namespace specified by name.
     * This is the TimeStamp used in waitForTimeStamp.
     */
    public TimeStamp getUpdateTimeStamp(String nodesetOrNamespaceLocalId);

    /**
     * Waits until an update that has at least the same TimeStamp as the argument.
     */
    public void waitForTimeStamp(TimeStamp timeStamp);

    /**
     * Waits until an update of the nodeset or namespace that has at least the same TimeStamp
     * as the argument.
     */
    public void waitForTimeStamp(String nodesetOrNamespaceLocalId, TimeStamp timeStamp);

    /**
     * Waits until an update that has at least the same TimeStamp as the argument. The maximum
     * wait timeout is specified via the timeout param.
     */
    public boolean waitForTimeStamp(TimeStamp timeStamp, long timeout);

    /**
     * Waits until an update of the nodeset or namespace that has at least
     * the same TimeStamp as the argument. The maximum wait timeout is specified via the timeout param.
     */
    public boolean waitForTimeStamp(String nodesetOrNamespaceLocalId, TimeStamp timeStamp, long timeout);

    /**
     * Gets the name of this session. Used for debugging.
     */
    public String getSessionName();

    /**
     * Sets the name of this session for debugging purposes.
     */
    public void setSessionName(String name);

    /**
     * Enables remote procedure call tracing.
     * @param logParams whether to log the parameters or not
     * @param logStackTrace whether to log the complete stack trace or not
     * @param out the place to write the results
     */
    public void enableRPCTracing(boolean logParams, boolean logStackTrace, PrintWriter out);

    /**
     * Disables RPC tracing.
     */
    public void disableRPCTracing();

    /**
     * @param skip if true no test for distributed deadlock will be run, otherwise a test is run.
     */
    public void setSkipDistributedDeadlockDetection(boolean skip);

    /**
     * Returns the value last given to setSkipDistributedDeadlockDetection. true means the
     * distributed deadlock test is not run.
     */
    public boolean getSkipDistributedDeadlockDetection();
    /**
     * Utility method to find out if a node is up
     */
    public boolean isNodeAlive(String clusterId);

    /**Switches off logging for the given library in this session.
     */
    public void switchOffLibraryLogging(MinetraLibraryIf library);

    /**
     * Opaque token obtained from getUpdateTimeStamp and passed back to waitForTimeStamp. No
     * ordering or comparison is exposed, so only the session interprets it. Because it is
     * Serializable, a token can be passed between processes and then waited on elsewhere. The
     * timed waitForTimeStamp forms return a boolean, while the untimed forms block.
     */
    public interface TimeStamp extends Serializable{}
}
