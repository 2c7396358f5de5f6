package com.minetra.xDB_10_5_11;

import com.minetra.core.FederationDriver;
import com.minetra.kernel.Session;

import java.util.HashMap;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * Manager for database sessions when using XA transactions
 */
public class XaSessionManager {
    private final FederationDriver driver;
    /**
     * Keys are GlobalXid copies, so storing and lookup use the same Xid type regardless of which
     * implementation the caller passes.
     */
    private final HashMap<GlobalXid, Session> sessionsByXid = new HashMap<>();

    public XaSessionManager(FederationDriver drv) {
        driver = drv;
    }

    /**
     * Create a database session for the given user and database
     *
     * @param userName      name of the user
     * @param password      password to connect to the specified database
     * @param databaseName  name of the database
     *
     * @return database session
     */
    public DatabaseSession openSession(String userName, String password, String databaseName) {
        return new DatabaseSession(this, userName, password, databaseName);
    }

    /** internal createSession that creates a session through the driver */
    Session createSession() {
        return (Session) this.driver.createSession();
    }

    /** begin a session as part of an XA transaction */
    Session beginSession(Xid xid) throws XAException {
        GlobalXid xidCopy = new GlobalXid(xid);
        // A duplicate XID is rejected with XAER_DUPID before any session is created.
        if (sessionsByXid.containsKey(xidCopy))
            throw new XAException(XAException.XAER_DUPID);
        Session session = createSession();
        sessionsByXid.put(xidCopy, session);
        return session;
    }

    /** find session with specified XID */
    Session findSession(Xid xid, boolean remove) {
        Xid xidCopy = new GlobalXid(xid);
        // With remove true the XID is unbound. Either way the result is null if the XID was never
        // bound.
        return remove ? sessionsByXid.remove(xidCopy) : sessionsByXid.get(xidCopy);
    }

    /** number of sessions bound to an XID */
    public int sessionCount() {
        // This counts only sessions in sessionsByXid.
        return sessionsByXid.size();
    }

    /** return the XIDs recovered by the driver */
    public Xid[] recover() {
        return this.driver.recoverXids();
    }

    void commit(Xid xid) throws XAException {
    	driver.xaCommit(xid);
    }

    void rollback(Xid xid) throws XAException {
    	driver.xaRollback(xid);
    }

    void forget(Xid xid) throws XAException {
    	driver.xaForget(xid);
    }
}
