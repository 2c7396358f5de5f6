/*
 * Adapts database sessions to the XA resource contract and also offers a local transaction path.
 * One lazily connected session serves beginTransaction, commitTransaction and rollbackTransaction,
 * while start creates or looks up a session for each Xid through the session factory.
 * transactionSession holds whichever session is active, and getSession requires one. commit,
 * rollback and prepare find the branch's session by Xid and fall back to factory-level Xid
 * handling when no live session exists. Engine failures are wrapped as XAER_RMFAIL.
 */
package com.minetra.xDB_10_5_13;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraXAResourceIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XaResourceImpl implements MinetraXAResourceIf {

    private final XaSessionFactory sessionFactory;
    /**
     * Opened on first use by openConnection and reused for every local transaction until destroy
     * terminates it.
     */
    private Session connectedSession;
    /**
     * Set while a local or XA transaction is associated; comparing it with connectedSession tells
     * the two kinds apart in start and end.
     */
    private Session transactionSession;
    private final String userName;
    private final String password;
    private final String databaseName;
    /**
     * Applied to each session at local begin or at XA branch creation; it stays -1 until set.
     */
    private int waitOption = -1;
    private boolean readOnly;
    /**
     * Holds milliseconds: 60 * 1000 gives 60000, handed to each newly created XA session.
     */
    private long preparedStateTimeout = 60 * 1000;
    /**
     * True between a TMSTARTRSCAN call and the matching TMENDRSCAN call to recover.
     */
    private boolean recovering;

    XaResourceImpl(final XaSessionFactory sessionFactory, final String user, final String pw, final String db) {
        this.sessionFactory = sessionFactory;
        userName = user;
        password = pw;
        databaseName = db;
    }

    private Session openConnection() {
        if (connectedSession == null) {
            final Session session = sessionFactory.createSession();
            session.connect(userName, password, databaseName);
            connectedSession = session;
        }
        return connectedSession;
    }

    private Session requireTransaction() {
        if (transactionSession == null) {
            // Throws when neither a local begin nor an XA start has associated a session.
            throw new MinetraException(400);
        } else {
            return transactionSession;
        }
    }

    public void destroy() {
        if (connectedSession != null) {
            // An open session is joined and rolled back before termination, so uncommitted local
            // work is discarded.
            if (connectedSession.isOpen()) {
                connectedSession.join();
                connectedSession.rollback();
            }
            connectedSession.terminate();
        }
    }

    @Override
    public void setWaitOption(int waitOption) {
        this.waitOption = waitOption;
    }

    @Override
    public void setReadOnlyMode(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public long getPreparedStateTimeout() {
        return preparedStateTimeout;
    }

    @Override
    public void setPreparedStateTimeout(final long timeout) {
        preparedStateTimeout = timeout;
    }

    @Override
    public MinetraSessionIf getSession() {
        return requireTransaction();
    }

    public void beginTransaction() {
        final Session session = openConnection();
        session.join();
        // Settings and begin run between join and leave, and leave runs even on failure; in that
        // case transactionSession is not set.
        try {
            session.setWaitOption(waitOption);
            session.setReadOnlyMode(readOnly);
            session.begin();
        } finally {
            session.leave();
        }
        transactionSession = session;
    }

    public void commitTransaction() {
        final Session session = openConnection();
        session.join();
        try {
            session.commit();
        } finally {
            session.leave();
        }
        // Cleared only after a successful commit; if commit throws, the session stays associated.
        transactionSession = null;
    }

    public void rollbackTransaction() {
        final Session session = openConnection();
        session.join();
        try {
            session.rollback();
        } finally {
            session.leave();
        }
        transactionSession = null;
    }

    @Override
    public void start(final Xid xid, final int flags) throws XAException {
        // Only TMNOFLAGS, TMRESUME and TMJOIN are accepted; any other flag yields XAER_INVAL.
        if (!(flags == TMNOFLAGS || flags == TMRESUME || flags == TMJOIN)) {
            throw new XAException(XAException.XAER_INVAL);
        }

        try {
            // Check if we already have a transaction.
            if (transactionSession != null) {
                // The error is XAER_OUTSIDE when a local transaction is active, and XAER_PROTO
                // when another XA branch is already associated.
                final int code = (transactionSession == connectedSession) ? XAException.XAER_OUTSIDE : XAException.XAER_PROTO;
                throw new XAException(code);
            }

            final Session session;
            if (flags == TMRESUME || flags == TMJOIN) {
                session = sessionFactory.lookupSession(xid, false);
                if (session == null) {
                    throw new XAException(XAException.XAER_NOTA);
                }
            } else {
                // A new branch gets the current wait, read-only and prepared-state timeout
                // settings, then connects, begins and leaves before xaStart.
                session = sessionFactory.createXaSession(xid);
                session.setWaitOption(waitOption);
                session.setReadOnlyMode(readOnly);
                session.setXaOption(true);
                session.setWaitInPreparedStateTimeout(preparedStateTimeout);
                session.connect(userName, password, databaseName);
                session.begin();
                session.leave();
            }
            session.xaStart();
            transactionSession = session;

        } catch (final MinetraException xe) {
            // Engine errors become XAER_RMFAIL with the cause attached; XAExceptions thrown inside
            // the block pass through unchanged.
            final XAException xa = new XAException(XAException.XAER_RMFAIL);
            xa.initCause(xe);
            throw xa;
        }
    }

    @Override
    public void end(final Xid xid, final int flags) throws XAException {

        // Verify arguments
        if (!(flags == TMSUSPEND || flags == TMFAIL || flags == TMSUCCESS)) {
            throw new XAException(XAException.XAER_INVAL);
        }

        // Reference to the session will be lost after this method
        // is called, so we have to forget about it.
        if (transactionSession == null) {
            return;
        }
        // A local transaction cannot be ended through the XA interface.
        if (transactionSession == connectedSession) {
            throw new XAException(XAException.XAER_OUTSIDE);
        }
        transactionSession.xaEnd();
        transactionSession = null;
    }

    @Override
    public void commit(final Xid xid, final boolean onePhase) throws XAException {
        try {
            // Clean-up and delegate
            final Session session = sessionFactory.lookupSession(xid, true);
            if (session != null) {
                commitSession(session, onePhase);
            } else {
                // When no live session matches the Xid, the commit is handed to the factory by Xid
                // alone.
                removeXid(xid);
            }
        } catch (final MinetraException xe) {
            final XAException xa = new XAException(XAException.XAER_RMFAIL);
            xa.initCause(xe);
            throw xa;
        }
    }

    private void commitSession(final Session session, final boolean onePhase) throws XAException {
        session.join();
        try {
            session.commit();
        } catch (final Exception e) {
            // A failed commit is rolled back: one-phase callers get XA_RBROLLBACK and two-phase
            // callers XA_HEURRB. The session is terminated in every outcome.
            session.rollback();
            final int code = onePhase ? XAException.XA_RBROLLBACK : XAException.XA_HEURRB;
            final XAException xa = new XAException(code);
            xa.initCause(e);
            throw xa;
        } finally {
            session.terminate();
        }
    }

    private void removeXid(final Xid xid) throws XAException {
        sessionFactory.commitXid(xid);
    }

    @Override
    public void rollback(final Xid xid) throws XAException {
        try {
            // Clean-up and delegate
            final Session session = sessionFactory.lookupSession(xid, true);
            if (session != null) {
                rollbackSession(session);
            } else {
                abortXid(xid);
            }
        } catch (final MinetraException xe) {
            final XAException xa = new XAException(XAException.XAER_RMFAIL);
            xa.initCause(xe);
            throw xa;
        }
    }

    private void rollbackSession(final Session session) {
        session.join();
        try {
            session.rollback();
        } finally {
            session.terminate();
        }
    }

    private void abortXid(final Xid xid) throws XAException {
        sessionFactory.rollbackXid(xid);
    }

    @Override
    public void forget(final Xid xid) throws XAException {
        // The assertion, run only when assertions are enabled, checks that no live session remains
        // for the Xid.
        assert sessionFactory.lookupSession(xid, true) == null;
        sessionFactory.forgetXid(xid);
    }

    @Override
    public int getTransactionTimeout() throws XAException {
        // Zero is reported, and setTransactionTimeout returns false, so no timeout is ever
        // accepted.
        return 0;
    }

    @Override
    public boolean isSameRM(final XAResource xares) throws XAException {
        if (xares instanceof XaResourceImpl) {
            final XaResourceImpl other = (XaResourceImpl) xares;
            // Two resources count as the same resource manager only when built from the same
            // factory instance.
            return other.sessionFactory == this.sessionFactory;
        } else {
            return false;
        }
    }

    @Override
    public int prepare(final Xid xid) throws XAException {
        try {
            final Session session = sessionFactory.lookupSession(xid, false);
            if (session == null) {
                throw new XAException(XAException.XAER_NOTA);
            }
            session.join();
            // The status starts at -1, so a throwing xaPrepare also counts as not XA_OK below.
            int status = -1;
            Exception exception = null;

            try {
                try {
                    status = session.xaPrepare(xid);
                } catch (final Exception e) {
                    exception = e;
                }
                // a branch that did not prepare cleanly is rolled back and dropped
                if (status != XAResource.XA_OK) {
                    // Any status other than XA_OK leads to a second lookup with true, then
                    // rollback and terminate. XA_RDONLY takes this path too, so a read-only branch
                    // is ended here and its status still returned.
                    sessionFactory.lookupSession(xid, true);
                    session.rollback();
                    session.terminate();
                }
                if (exception != null) {
                    // An xaPrepare exception is reported as XA_RBROLLBACK after the rollback above
                    // has run.
                    final XAException xa = new XAException(XAException.XA_RBROLLBACK);
                    xa.initCause(exception);
                    throw xa;
                }
                return status;
            } finally {
                session.leave();
            }
        } catch (final MinetraException xe) {
            final XAException xa = new XAException(XAException.XAER_RMFAIL);
            xa.initCause(xe);
            throw xa;
        }
    }

    @Override
    public Xid[] recover(final int flags) throws XAException {
        if (!(flags == TMNOFLAGS || flags == TMSTARTRSCAN || flags == TMENDRSCAN)) {
            throw new XAException(XAException.XAER_INVAL);
        }
        try {
            // Only the start of a scan returns prepared Xids; TMNOFLAGS calls during the scan and
            // the closing TMENDRSCAN return empty arrays, and both are rejected when no scan is
            // open.
            if (flags == TMSTARTRSCAN) {
                recovering = true;
                return sessionFactory.getPreparedXids();
            } else if (flags == TMNOFLAGS) {
                if (recovering) {
                    return new Xid[0];
                } else {
                    throw new XAException(XAException.XAER_INVAL);
                }
            } else {
                if (recovering) {
                    recovering = false;
                    return new Xid[0];
                } else {
                    throw new XAException(XAException.XAER_INVAL);
                }
            }
        } catch (final MinetraException xe) {
            final XAException xa = new XAException(XAException.XAER_RMFAIL);
            xa.initCause(xe);
            throw xa;
        }
    }

    @Override
    public boolean setTransactionTimeout(final int seconds) throws XAException {
        // The timeout cannot be changed; false tells the caller it was not applied.
        return false;
    }

}
