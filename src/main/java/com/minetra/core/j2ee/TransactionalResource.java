package com.minetra.core.j2ee;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraXAResourceIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Serves as the XAResource for one user and database. It owns one lazily created local session,
 * and it takes XA branch sessions from the shared factory. At most one session is current at a
 * time.
 */
public class TransactionalResource implements MinetraXAResourceIf {
   private final ResourceFactory resourceFactory;
   /**
    * The <code>Session</code> that the client uses to access the database
    * without using XA.It is created during the first request to perform a
    * non-XA operation like {@link #beginLocalTx()}.
    */
   private Session localSession; // create on demand
   /**
    * The current <code>Session</code> that is used for either XA or non-XA
    * transactions. This is also set NULL when the session is not in use.
    */
   private Session currentSession;
   private final String userName;
   private final String password;
   private final String databaseName;
   /**
    * Applied at every beginLocalTx and at every new XA branch in start. It is passed through
    * unchanged.
    */
   private int waitOption = -1;
   private boolean readOnlyMode;
   // a default of 60 seconds is used
   private long preparedStateTimeout = 1000 * 60;
   /**
    * Whether we are currently scanning for recoverable XA transactions started
    * by {@link #recover(int)}.
    */
   private boolean isRecoveryScanOpened;

   TransactionalResource(ResourceFactory rf, String user, String pw, String db) {
      resourceFactory = rf;
      userName = user;
      password = pw;
      databaseName = db;
   }

   /**
    * Gets the local (non-XA) session. If not yet created, it is created and
    * connected to the database.
    */
   private Session getLocalSession() {
      if (localSession == null) {
         Session session = resourceFactory.createSession();
         // Connects only on first use, with the credentials fixed at construction. The session is
         // kept only once connected, so a failed connect is tried again on the next call.
         session.connect(userName, password, databaseName);
         localSession = session;
      }
      return localSession;
   }

   /**
    * Gets the current <code>Session</code> of either the XA transaction in
    * progress or a local transaction. If there is no current transaction, an
    * exception is thrown.
    */
   private Session getCurrentSession() {
      if (currentSession == null) {
         // Reached when no local or XA transaction is active.
         throw new MinetraException(MinetraException.NO_TRANSACTION_ACTIVE);
      }
      return currentSession;
   }

   /**
    * Destroy this connection. If a local session exists, its open transaction
    * is rolled back and the session is terminated.
    */
   public void destroy() {
      // Only the local session is released. XA branch sessions stay registered in the factory.
      if (localSession != null) {
         if (localSession.isOpen()) {
            localSession.join();
            localSession.rollback();
         }
         localSession.terminate(); // release all resources
      }
   }

   @Override
   public void setWaitOption(int waitOption) {
      this.waitOption = waitOption;
   }

   @Override
   public void setReadOnlyMode(boolean readOnly) {
      readOnlyMode = readOnly;
   }

   @Override
   public long getPreparedStateTimeout() {
      return preparedStateTimeout;
   }

   @Override
   public void setPreparedStateTimeout(long timeout) {
      preparedStateTimeout = timeout;
   }

   @Override
   public MinetraSessionIf getSession() {
      return getCurrentSession();
   }

   public void beginLocalTx() {
      Session session = getLocalSession();
      session.join(); // join database
      try {
         // Options are reapplied at every begin, so changes made between local transactions take
         // effect.
         session.setWaitOption(waitOption);
         session.setReadOnlyMode(readOnlyMode);
         session.begin();
      } finally {
         // The finally block leaves even if begin throws. currentSession is set only after begin
         // succeeds.
         session.leave();
      }
      currentSession = session;
   }

   public void commitLocalTx() {
      Session session = getLocalSession();
      session.join();
      try {
         session.commit();
      } finally {
         session.leave();
      }
      // Cleared only when commit returns. If commit throws, the session stays current.
      currentSession = null;
   }

   public void rollbackLocalTx() {
      Session session = getLocalSession();
      session.join();
      try {
         session.rollback();
      } finally {
         session.leave();
      }
      currentSession = null;
   }

   @Override
   public void start(Xid xid, int flags) throws XAException {
      // check flags
      if (flags != XAResource.TMNOFLAGS && flags != XAResource.TMRESUME && flags != XAResource.TMJOIN) {
         throw new XAException(XAException.XAER_INVAL);
      }
      // check if we are already in an XA transaction
      try {
         // A local transaction still in progress gives XAER_OUTSIDE. A branch that was started and
         // not yet ended gives XAER_PROTO.
         if (currentSession != null) {
            int code = (currentSession == localSession) ? XAException.XAER_OUTSIDE
                  : XAException.XAER_PROTO;
            throw new XAException(code);
         }

         Session session;
         // Resuming or joining reuses the session registered by an earlier start for this XID. An
         // unknown XID gives XAER_NOTA.
         if (flags == XAResource.TMRESUME || flags == XAResource.TMJOIN) {
            // trying to get back into a transaction we've left
            session = resourceFactory.getSessionWithOldXid(xid, false);
            if (session == null) {
               throw new XAException(XAException.XAER_NOTA);
            }
         } else {
            // start a completely new transaction
            session = resourceFactory.getSessionWithNewXid(xid);
            // Options are set on the fresh session before it connects and begins, so they apply to
            // this branch. Later setter calls do not affect it.
            session.setWaitOption(waitOption);
            session.setReadOnlyMode(readOnlyMode);
            session.setXaOption(true);
            session.setWaitInPreparedStateTimeout(preparedStateTimeout);
            session.connect(userName, password, databaseName);
            session.begin();
            session.leave();
         }

         session.xaStart();
         currentSession = session;
      } catch (MinetraException xe) {
         XAException xa = new XAException(XAException.XAER_RMFAIL);
         xa.initCause(xe);
         throw xa;
      }
   }

   @Override
   public void end(Xid xid, int flags) throws XAException {
      if (flags != XAResource.TMFAIL && flags != XAResource.TMSUSPEND && flags != XAResource.TMSUCCESS) {
         throw new XAException(XAException.XAER_INVAL);
      }

      if (currentSession == null) {
         // end called without start is tolerated
         return;
      }
      if (currentSession == localSession) {
         throw new XAException(XAException.XAER_OUTSIDE);
      }
      // All three end flags are handled alike once validated. The given XID is not compared with
      // the current branch.
      currentSession.xaEnd();
      currentSession = null;
   }

   @Override
   public void commit(Xid xid, boolean onePhase) throws XAException {
      try {
         // The branch is unregistered before committing, so after this call the XID is unknown
         // whether the commit succeeds or fails. An XID with no registered session is treated as a
         // recovered transaction and handed to the driver.
         Session session = resourceFactory.getSessionWithOldXid(xid, true);
         if (session != null) {
            commitRegularXaTransaction(session, onePhase);
         } else {
            commitRecoveredXaTransaction(xid);
         }
      } catch (MinetraException xe) {
         XAException xa = new XAException(XAException.XAER_RMFAIL);
         xa.initCause(xe);
         throw xa;
      }
   }

   private void commitRegularXaTransaction(Session session, boolean onePhase) throws XAException {
      session.join();
      try {
         session.commit();
      } catch (Exception e) {
         session.rollback();
         // Without a prior prepare, the failed one-phase commit is reported as a rollback. After
         // prepare, the rollback is reported as a heuristic outcome.
         int code = onePhase ? XAException.XA_RBROLLBACK : XAException.XA_HEURRB;
         XAException xa = new XAException(code);
         xa.initCause(e);
         throw xa;
      } finally {
         // Runs on success and failure alike, so a committed or failed branch never keeps its
         // session.
         session.terminate(); // release all resources
      }
   }

   private void commitRecoveredXaTransaction(Xid xid) throws XAException {
      resourceFactory.commitRecoveredXATransaction(xid);
   }

   @Override
   public void rollback(Xid xid) throws XAException {
      try {
         Session session = resourceFactory.getSessionWithOldXid(xid, true);
         if (session != null) {
            rollbackRegularXaTransaction(session);
         } else {
            rollbackRecoveredXaTransaction(xid);
         }
      } catch (MinetraException xe) {
         XAException xa = new XAException(XAException.XAER_RMFAIL);
         xa.initCause(xe);
         throw xa;
      }
   }

   private void rollbackRegularXaTransaction(Session session) {
      session.join();
      try {
         session.rollback();
      } finally {
         session.terminate(); // release all resources
      }
   }

   private void rollbackRecoveredXaTransaction(Xid xid) throws XAException {
      resourceFactory.rollbackRecoveredXATransaction(xid);
   }

   @Override
   public void forget(Xid xid) throws XAException {
      // Forget only applies to recovered transactions, so no session should be registered for the
      // XID. This is checked only when assertions are enabled.
      assert resourceFactory.getSessionWithOldXid(xid, true) == null;
      resourceFactory.forgetRecoveredXaTransaction(xid);
   }

   /**
    * Always 0.
    */
   @Override
   public int getTransactionTimeout() throws XAException {
      // transaction timeouts are not supported
      return 0;
   }

   @Override
   public boolean isSameRM(XAResource xares) throws XAException {
      // The same RM means the same factory, and so the same XID map. That lets start with TMJOIN
      // on another resource from this factory find the session.
      if (xares instanceof TransactionalResource) {
         TransactionalResource cj = (TransactionalResource) xares;
         return cj.resourceFactory == resourceFactory;
      } else {
         return false;
      }
   }

   @Override
   public int prepare(Xid xid) throws XAException {
      try {
         Session session = resourceFactory.getSessionWithOldXid(xid, false);
         if (session == null) {
            throw new XAException(XAException.XAER_NOTA);
         }

         session.join();
         try {
            // Starting at -1 means a thrown exception counts as "not XA_OK". Any result other than
            // XA_OK, including XA_RDONLY, unregisters the branch, rolls it back and terminates its
            // session, so no commit or rollback is expected for that XID afterwards.
            int status = -1;
            Exception exception = null;
            try {
               status = session.xaPrepare(xid);
            } catch (Exception e) {
               exception = e;
            }
            if (status != XAResource.XA_OK) {
               resourceFactory.getSessionWithOldXid(xid, true);
               session.rollback();
               session.terminate(); // release all resources
            }
            if (exception != null) {
               // The branch was already rolled back above, so the failure is reported as
               // XA_RBROLLBACK.
               XAException xa = new XAException(XAException.XA_RBROLLBACK);
               xa.initCause(exception);
               throw xa;
            }
            return status;
         } finally {
            session.leave();
         }
      } catch (MinetraException xe) {
         XAException xa = new XAException(XAException.XAER_RMFAIL);
         xa.initCause(xe);
         throw xa;
      }
   }

   @Override
   public Xid[] recover(int flags) throws XAException {
      // Flags are compared by equality, so only these three single values are accepted.
      if (flags != XAResource.TMSTARTRSCAN && flags != XAResource.TMENDRSCAN
            && flags != XAResource.TMNOFLAGS) {
         throw new XAException(XAException.XAER_INVAL);
      }
      try {
         // The whole recovery list is returned at scan start. TMNOFLAGS during an open scan then
         // yields an empty batch, and TMENDRSCAN closes the scan.
         if (flags == XAResource.TMSTARTRSCAN) {
            isRecoveryScanOpened = true;
            return resourceFactory.getPreparedOrHeristicallyCompletedXaTransactionsXids();
         } else if (flags == XAResource.TMNOFLAGS) {
            if (isRecoveryScanOpened) {
               return new Xid[0];
            } else { // scan not started before continuing it
               throw new XAException(XAException.XAER_INVAL);
            }
         } else {
            if (!isRecoveryScanOpened) {
               throw new XAException(XAException.XAER_INVAL);
            }
            isRecoveryScanOpened = false;
            return new Xid[0];
         }
      } catch (MinetraException xe) {
         XAException xa = new XAException(XAException.XAER_RMFAIL);
         xa.initCause(xe);
         throw xa;
      }
   }

   /**
    * Always false; the requested value is ignored.
    */
   @Override
   public boolean setTransactionTimeout(int seconds) throws XAException {
      // setting the transaction timeout is not supported
      return false;
   }
}
// end TransactionalResource
