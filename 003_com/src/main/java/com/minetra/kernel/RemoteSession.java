package com.minetra.kernel;
import com.google.common.collect.Maps;
import com.minetra.trace.RPCTracingConfig;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public final class RemoteSession extends Session implements LineProtocol
{

    // Per-node session state: the node's connection and the user identified on it.
    private final class SubSession
    {

        /**
         * Final but may be null, which terminate checks before closing.
         */
        private final Connection2 connection;

        private final String nodeName;

        /**
         * Not final, because setUserName can replace the user after construction.
         */
        private String userName;

        private long transactionId;

        private boolean authenticated;

        SubSession(Connection2 connection, String nodeName, String userName)
        {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            // A new sub-session starts unauthenticated with transaction id 0, and only the setters
            // below change either value.
            transactionId = 0L;
            authenticated = false;
        }

        Connection2 getConnection2()
        {
            return connection;
        }

        String getNodeName()
        {
            return nodeName;
        }

        void setUserName(String name)
        {
            userName = name;
        }

        String getUserName()
        {
            return userName;
        }

        long getTransactionId()
        {
            return transactionId;
        }

        void setTransactionId(long id)
        {
            transactionId = id;
        }

        boolean isAuthenticated()
        {
            return authenticated;
        }

        void setAuthenticated(boolean authenticated)
        {
            this.authenticated = authenticated;
        }

        void terminate()
        {
            // A sub-session may have no connection. When one exists, the enclosing session closes
            // it by node name; when it is null, nothing is closed.
            if(connection != null)
                RemoteSession.this.closeConnection(connection, nodeName);
        }
    }

    private static final Logger LOGGER;
    private Server2 server;
    private Connection2 connection;
    private Connection2 primaryConnection;
    private String currentNode;
    private String connectSessionName;
    private int connectWaitOption;
    private boolean connectXaOption;
    private long connectPreparedStateTimeout;
    /**
     * Holds at most one sub-session per node name, since map keys are unique.
     */
    private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();
    private DeadLockDetector deadLockDetector;
    private String currentPassword;
    private boolean skipDistributedDeadlockDetection;
    private boolean setBySession;
    private String serverId = "";
    private RPCTracingConfig tracingConfig;
    private Set<String> nodeSet;

}
