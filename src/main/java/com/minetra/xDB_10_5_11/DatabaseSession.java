/*
 * Adapts the database's kernel sessions to the JTA XAResource contract, and to a simple local
 * transaction API, for one set of credentials. At most one session is associated at a time through
 * activeSession. It is either a lazily created local session for beginTransaction,
 * commitTransaction and rollbackTransaction, or an XA branch session from the session manager
 * between start and end. Completion by xid (prepare, commit, rollback, forget) does not use
 * activeSession: it looks the branch up in the manager, and falls back to the manager itself when
 * no open session holds the xid. Kernel MinetraExceptions are turned into XAER_RMFAIL with the
 * original as cause.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraXAResourceIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XA resource of one user and database, opened by {@link XaSessionManager#openSession}.
 */
public class DatabaseSession implements MinetraXAResourceIf
{
    /**
     * Resources built on the same manager count as one resource manager; isSameRM compares this
     * reference.
     */
    private final XaSessionManager sessionFactory;

    /**
     * Local session for beginTransaction, commitTransaction and rollbackTransaction. It is created
     * on first use and terminated in destroy.
     */
    private Session autoSession;

    /**
     * Session currently associated with this resource. It is autoSession for a local transaction,
     * or an XA branch session between start and end. Null when nothing is associated.
     */
    private Session activeSession;

    /**
     * The credentials are used by every connect in this class, for the local session and for each
     * new XA branch.
     */
    private final String userName;

    private final String password;

    private final String databaseName;

    /**
     * Copied into a session only when a local or XA transaction begins, so changing it does not
     * affect a transaction already running.
     */
    private int waitOption = -1;

    /**
     * Like waitOption, this is read only when a transaction begins. It affects the next
     * beginTransaction or a start with TMNOFLAGS, not a joined or resumed branch.
     */
    private boolean readOnly;

    /**
     * Copied into each new XA branch in start; XaPrepareLog later writes it into the prepare
     * record.
     */
    private long preparedStateTimeout = 60000;

    /**
     * Kept per instance, so a scan opened through one resource cannot be continued or closed
     * through another.
     */
    private boolean recoverPending;                                                                             //true while a recovery scan is in progress.

    /**
     * Creates XA resource implementation.
     *
     * @param factory   session factory
     * @param user      user name
     * @param pw        password
     * @param db        database name
     */
    DatabaseSession(XaSessionManager factory, String user, String pw, String db)
    {
        // No connection is made here; the local session connects on first use, and each XA branch
        // connects in start.
        sessionFactory = factory;
        userName = user;
        password = pw;
        databaseName = db;
    }

    /**
     * The first call creates and connects the session; later calls return the same instance.
     */
    private Session ensureAutoSession()
    {
        // Because the local session is created lazily, a resource used only for XA never connects
        // one.
        if (autoSession == null)
        {
            autoSession = sessionFactory.createSession();
            autoSession.connect(userName, password, databaseName);
        }
        return autoSession;
    }

    /**
     * Error 400 when no transaction is associated with this resource.
     */
    private Session requireActiveSession()
    {
        if (activeSession == null)
        {
            // Thrown, for example, by getSession between commitTransaction and the next
            // beginTransaction.
            throw new MinetraException(MinetraException.NO_TRANSACTION_ACTIVE);
        }
        return activeSession;
    }

    /**
     * When destroying the XaResource, a possible auto session must be terminated.
     */
    public void destroy()
    {
        if (autoSession != null)
        {
            // A transaction still open on the local session is rolled back before terminate so its
            // work is not kept; terminate then runs in either case.
            if (autoSession.isOpen())                                                                           //If open it is associated with transaction
            {
                // The session is joined to this thread before rollback, as every session call in
                // this class runs between join and leave.
                autoSession.join();
                autoSession.rollback();
            }
            autoSession.terminate();
        }
    }

    /**
     * Sets the way this xa session waits for locks.
     *
     * @param waitOption    wait option
     */
    @Override
    public void setWaitOption(int waitOption)
    {
        // Stored only; the default -1 is passed through to sessions as it is.
        this.waitOption = waitOption;
    }

    /**
     * Sets read only mode
     *
     * @param readOnly  set to true for read only mode, false for read/write mode
     */
    @Override
    public void setReadOnlyMode(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    /**
     * Returns timeout used when waiting in the prepared state.
     *
     * @return transaction timeout
     */
    @Override
    public long getPreparedStateTimeout()
    {
        return preparedStateTimeout;
    }

    /**
     * Set timeout used when waiting in the prepared state.
     *
     * @param preparedStateTimeout  transaction timeout
     */
    @Override
    public void setPreparedStateTimeout(long preparedStateTimeout)
    {
        // Affects branches started with TMNOFLAGS after this call; running branches keep the value
        // they were given.
        this.preparedStateTimeout = preparedStateTimeout;
    }

    /**
     * Returns minetra session associated with this wrapper if a transaction is started, otherwise throws an exception.
     *
     * @return active session
     */
    @Override
    public MinetraSessionIf getSession()
    {

        // Returns the local session during a local transaction, or the XA branch between start and
        // end, whichever is associated.
        return requireActiveSession();
    }

    /**
     * Begins transaction.
     */
    public void beginTransaction()
    {
        // leave runs in finally so the thread is detached even if begin throws. activeSession is
        // set only after begin succeeds.
        Session session = ensureAutoSession();
        session.join();
        try
        {
            session.setWaitOption(waitOption);
            session.setReadOnlyMode(readOnly);
            session.begin();
        }
        finally
        {
            session.leave();
        }
        activeSession = session;
    }

    /**
     * Commits transaction.
     */
    public void commitTransaction()
    {
        // Commit goes to the local session, creating and connecting it if no local transaction was
        // ever begun.
        Session session = ensureAutoSession();
        session.join();
        try
        {
            session.commit();
        }
        finally
        {
            session.leave();
        }
        // Reached only if commit did not throw; otherwise the local transaction stays associated.
        activeSession = null;
    }

    /**
     * Rolls back transaction.
     */
    public void rollbackTransaction()
    {
        Session session = ensureAutoSession();
        session.join();
        try
        {
            session.rollback();
        }
        finally
        {
            session.leave();
        }
        // As in commitTransaction, the association is cleared only when rollback returns normally.
        activeSession = null;
    }

    /**
     * @see XAResource#start(Xid, int)
     */
    @Override
    public void start(Xid xid, int flags) throws XAException
    {
        // Only these three flags are accepted; combinations of them are rejected as well.
        if (flags != TMNOFLAGS &&
            flags != TMRESUME &&
            flags != TMJOIN)
        {
            throw new XAException(XAException.XAER_INVAL);
        }
        Session session;
        try
        {
            // For example, start after beginTransaction without commitTransaction fails with
            // XAER_OUTSIDE, and two starts without an end fail with XAER_PROTO.
            if (activeSession != null)                                                                  //A transaction is already active
            {
                // A local transaction from beginTransaction gives XAER_OUTSIDE; another XA branch
                // still associated gives XAER_PROTO.
                int code = (activeSession == autoSession) ? XAException.XAER_OUTSIDE : XAException.XAER_PROTO;
                throw new XAException(code);
            }
            // Joining or resuming needs a branch the manager already holds; false leaves it
            // registered there.
            if (flags == TMJOIN || flags == TMRESUME)
            {
                session = sessionFactory.findSession(xid, false);
                if (session == null)
                {
                    throw new XAException(XAException.XAER_NOTA);                                        //No such transaction
                }
            }
            else
            {
                // Options are set before connect and begin so the new branch uses them. leave
                // detaches this thread before xaStart.
                session = sessionFactory.beginSession(xid);
                session.setWaitOption(waitOption);
                session.setReadOnlyMode(readOnly);
                // setXaOption marks this as an XA branch before connect, and the prepared state
                // timeout is copied from this resource at the same point.
                session.setXaOption(true);
                session.setWaitInPreparedStateTimeout(preparedStateTimeout);
                session.connect(userName, password, databaseName);
                session.begin();
                session.leave();
            }
            // Both new and found branches are attached with xaStart; activeSession is set only if
            // that succeeds.
            session.xaStart();
            activeSession = session;
        }
        catch (MinetraException xe)
        {
            // Only MinetraException is mapped to XAER_RMFAIL, with the original as cause;
            // XAExceptions thrown above propagate unchanged.
            XAException xa = new XAException(XAException.XAER_RMFAIL);
            xa.initCause(xe);
            throw xa;
        }
    }

    /**
     * @see XAResource#end(Xid, int)
     */
    @Override
    public void end(Xid xid, int flags) throws XAException
    {
        // Combined flags are rejected, as in start.
        if (flags != TMSUSPEND && flags != TMFAIL && flags != TMSUCCESS)
        {
            throw new XAException(XAException.XAER_INVAL);
        }
        // end without an associated transaction is a no-op, and the xid is not compared with the
        // active session.
        if (activeSession == null)                                                                      //No transaction active
        {
            return;
        }
        // A local transaction cannot be ended through the XA interface.
        if (activeSession == autoSession)
        {
            throw new XAException(XAException.XAER_OUTSIDE);
        }
        // TMSUCCESS, TMFAIL and TMSUSPEND are handled alike here. The branch is detached but stays
        // with the manager, so a later start with TMRESUME or TMJOIN can find it.
        activeSession.xaEnd();
        activeSession = null;
    }

    /**
     * @see XAResource#commit(Xid, boolean)
     */
    @Override
    public void commit(Xid xid, boolean onePhase) throws XAException
    {
        try
        {
            // Passing true takes the branch out of the manager, so after this commit the xid is no
            // longer found as an open session.
            Session session = sessionFactory.findSession(xid, true);
            if (session != null)
            {
                commitSession(session, onePhase);
            }
            else
            {
                // With no open session, the outcome is left to the manager's commit for xid.
                commitUnknownXid(xid);
            }
        }
        catch (MinetraException xe)
        {
            XAException xa = new XAException(XAException.XAER_RMFAIL);
            xa.initCause(xe);
            throw xa;
        }
    }

    /**
     * On commit failure the branch is rolled back and reported as XA_RBROLLBACK for one-phase or
     * XA_HEURRB for two-phase. The session is terminated in every case.
     */
    private void commitSession(Session session, boolean onePhase) throws XAException
    {
        session.join();
        try
        {
            // commit is not followed by leave; terminate in the finally block ends the session
            // whatever happens.
            session.commit();
        }
        catch (Exception e)
        {
            session.rollback();
            // For example, a failing two-phase commit after a successful prepare is reported as
            // XA_HEURRB, and a failing one-phase commit as XA_RBROLLBACK.
            int code = onePhase ? XAException.XA_RBROLLBACK : XAException.XA_HEURRB;
            XAException xa = new XAException(code);
            xa.initCause(e);
            throw xa;
        }
        finally
        {
            // Commit's lookup has already removed the branch from the manager, so the terminated
            // session is not found again by xid.
            session.terminate();
        }
    }

    //No open session holds this xid, so the session manager has to complete it.

    private void commitUnknownXid(Xid xid) throws XAException
    {
        sessionFactory.commit(xid);
    }

    /**
     * @see XAResource#rollback(Xid)
     */
    @Override
    public void rollback(Xid xid) throws XAException
    {
        try
        {
            // As in commit, true removes the branch from the manager before it is rolled back.
            Session session = sessionFactory.findSession(xid, true);
            if (session != null)
            {
                rollbackSession(session);
            }
            else
            {
                rollbackUnknownXid(xid);
            }
        }
        catch (MinetraException xe)
        {
            XAException xa = new XAException(XAException.XAER_RMFAIL);
            xa.initCause(xe);
            throw xa;
        }
    }

    private void rollbackSession(Session session)
    {
        session.join();
        try
        {
            // The session is terminated even when rollback throws. That exception then reaches
            // rollback, which maps it to XAER_RMFAIL if it is a MinetraException.
            session.rollback();
        }
        finally
        {
            session.terminate();
        }
    }

    private void rollbackUnknownXid(Xid xid) throws XAException
    {
        sessionFactory.rollback(xid);
    }

    /**
     * @see XAResource#forget(Xid)
     */
    @Override
    public void forget(Xid xid) throws XAException
    {
        assert sessionFactory.findSession(xid, true) == null;
        // forget is passed to the manager by xid; no open session is involved.
        sessionFactory.forget(xid);
    }

    /**
     * @see XAResource#getTransactionTimeout()
     */
    @Override
    public int getTransactionTimeout() throws XAException
    {
        // 0 reports no timeout; setTransactionTimeout likewise returns false and stores nothing.
        return 0;
    }

    /**
     * @see XAResource#isSameRM(XAResource)
     */
    @Override
    public boolean isSameRM(XAResource xares) throws XAException
    {
        // An XAResource of any other class is never the same resource manager.
        if (xares instanceof DatabaseSession)
        {
            // Compares references: two resources on the same manager instance count as one
            // resource manager, even for different users or databases.
            return ((DatabaseSession) xares).sessionFactory == sessionFactory;
        }
        return false;
    }

    /**
     * @see XAResource#prepare(Xid)
     */
    @Override
    public int prepare(Xid xid) throws XAException
    {
        try
        {
            // false keeps the branch registered, so a successful prepare leaves it for commit or
            // rollback to find by xid.
            Session session = sessionFactory.findSession(xid, false);
            if (session == null)
            {
                throw new XAException(XAException.XAER_NOTA);
            }
            session.join();
            // Stays -1 if xaPrepare throws, so a failed prepare takes the rollback path below.
            int status = -1;
            Exception exception = null;
            try
            {
                try
                {
                    // For example, XA_OK returns XA_OK with the branch still open, and XA_RDONLY
                    // returns XA_RDONLY after the cleanup below. A thrown exception leaves status
                    // at -1 and ends as XA_RBROLLBACK.
                    status = session.xaPrepare(xid);
                }
                catch (Exception e)
                {
                    exception = e;
                }
                // Any result other than XA_OK, XA_RDONLY included, removes the branch from the
                // manager, rolls it back and terminates it.
                if (status != XAResource.XA_OK)
                {
                    // The returned session is ignored; the call is made only to remove the branch.
                    sessionFactory.findSession(xid, true);
                    session.rollback();
                    session.terminate();
                }
                if (exception != null)
                {
                    // The exception is raised only after that cleanup, as XA_RBROLLBACK with the
                    // original as cause.
                    XAException xa = new XAException(XAException.XA_RBROLLBACK);
                    xa.initCause(exception);
                    throw xa;
                }
                return status;
            }
            finally
            {
                // leave runs even after terminate, since this finally block encloses the cleanup.
                session.leave();
            }
        }
        catch (MinetraException xe)
        {
            XAException xa = new XAException(XAException.XAER_RMFAIL);
            xa.initCause(xe);
            throw xa;
        }
    }

    /**
     * @see XAResource#recover(int)
     */
    @Override
    public Xid[] recover(int flags) throws XAException
    {
        // Flags must match exactly, so TMSTARTRSCAN|TMENDRSCAN is rejected with XAER_INVAL.
        if (flags != TMSTARTRSCAN && flags != TMENDRSCAN && flags != TMNOFLAGS)
        {
            throw new XAException(XAException.XAER_INVAL);
        }
        try
        {
            // The whole list comes back on the first call. TMNOFLAGS then returns an empty array
            // until TMENDRSCAN closes the scan.
            if (flags == TMSTARTRSCAN)
            {
                recoverPending = true;
                // A full scan goes like this: TMSTARTRSCAN returns the manager's list, TMNOFLAGS
                // returns an empty array, and TMENDRSCAN returns an empty array and closes the
                // scan. A further TMENDRSCAN then fails with XAER_INVAL.
                return sessionFactory.recover();
            }
            else if (flags == TMNOFLAGS)
            {
                // Outside an open scan, TMNOFLAGS and TMENDRSCAN both fail with XAER_INVAL.
                if (recoverPending)
                {
                    return new Xid[0];
                }
                else
                {
                    throw new XAException(XAException.XAER_INVAL);
                }
            }
            else
            {
                if (recoverPending)
                {
                    recoverPending = false;
                    return new Xid[0];
                }
                else
                {
                    throw new XAException(XAException.XAER_INVAL);
                }
            }
        }
        catch (MinetraException xe)
        {
            XAException xa = new XAException(XAException.XAER_RMFAIL);
            xa.initCause(xe);
            throw xa;
        }
    }

    /**
     * @see XAResource#setTransactionTimeout(int)
     */
    @Override
    public boolean setTransactionTimeout(int seconds) throws XAException
    {
        // The requested seconds are ignored.
        return false;
    }
}
