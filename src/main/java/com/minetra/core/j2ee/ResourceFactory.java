package com.minetra.core.j2ee;

import com.minetra.core.FederationDriver;
import com.minetra.kernel.Session;

import java.util.HashMap;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * Factory for <code>TransactionalResource</code> instances, which implement
 * XAResource. It uses a driver instance to create the sessions and keeps track
 * of the sessions that are associated with an XA transaction branch.
 * 
 * @see com.minetra.core.interfaces.MinetraDriverIf
 */
public class ResourceFactory {
   private final FederationDriver driver;
   /**
    * Keys are XidImpl copies, so lookups use value equality on gtrid, bqual and formatId, whatever
    * Xid class the caller passes in.
    */
   private final HashMap<XidImpl, Session> xidMap = new HashMap<XidImpl, Session>();

   /**
    * Creates a new ResourceFactory which acts as a factory for
    * TransactionalResource implementations of XAResource.
    * 
    * @param drv
    *           the MinetraDriver instance to use.
    */
   public ResourceFactory(FederationDriver drv) {
      driver = drv;
   }

   /**
    * Creates a transactional resource for the specified parameters.
    * 
    * @param userName
    *           the user name to use.
    * @param password
    *           the password to use.
    * @param databaseName
    *           the database name (URI) to use.
    * @return the new TransactionalResource.
    */
   public TransactionalResource getTransactionalResource(String userName, String password, String databaseName) {
      return new TransactionalResource(this, userName, password, databaseName);
   }

   /**
    * Creates a new and unconnected Session.
    * 
    * @return the newly created Session. It is not connected to the database
    *         instance.
    */
   Session createSession() {
      return (Session) driver.createSession();
   }

   /**
    * Gets a new <code>Session</code> instance, and associates it with the XID.
    * If the <code>Session</code> instance already exists, an exception is
    * thrown.
    * 
    * @param xid
    *           the identifier of the XA transaction branch.
    * @return a new <code>Session</code> instance.
    * @throws XAException
    *            if a session is already associated with the XID.
    * @see #getSessionWithOldXid(Xid, boolean)
    */
   Session getSessionWithNewXid(Xid xid) throws XAException {
      // The copy gives the key value-based equals and hashCode and its own byte arrays.
      XidImpl xidCopy = new XidImpl(xid); // make it safe
      if (xidMap.containsKey(xidCopy)) {
         // On a duplicate XID no session is created and the map is unchanged.
         throw new XAException(XAException.XAER_DUPID);
      }
      Session session;
      session = createSession();
      // The session is registered and returned before it is connected. The caller connects and
      // begins it.
      xidMap.put(xidCopy, session);
      return session;
   }

   /**
    * Gets the <code>Session</code> instance associated with the XID. If the
    * <code>Session</code> instance does not exist, then <code>null</code> is
    * returned.
    * 
    * @param xid
    *           the identifier of the XA transaction branch.
    * @param remove
    *           whether to remove the session from the internally maintained
    *           list.
    * @return the associated session or <code>null</code>.
    * @see #getSessionWithNewXid(Xid)
    */
   Session getSessionWithOldXid(Xid xid, boolean remove) {
      // Passing remove as true unregisters the branch, so later lookups for this XID return null.
      Xid xidCopy = new XidImpl(xid);
      return remove ? xidMap.remove(xidCopy) : xidMap.get(xidCopy);
   }

   /**
    * Gets the number of open XA sessions.
    */
   public int getNumberOfOpenXASessions() {
      // Counts branches that were started and are not yet committed, rolled back or removed by a
      // failed prepare.
      return xidMap.size();
   }

   /**
    * Gets the XIDs of all transactions in the prepared/heuristically complete
    * state.
    * 
    * @return an array of XIDs of prepared transactions
    */
   public Xid[] getPreparedOrHeristicallyCompletedXaTransactionsXids() {
      return driver.recoverXids();
   }

   /**
    * Recovered transactions have no entry in xidMap, so these go straight to the driver.
    */
   void commitRecoveredXATransaction(Xid xid) throws XAException {
      driver.xaCommit(xid);
   }

   void rollbackRecoveredXATransaction(Xid xid) throws XAException {
      driver.xaRollback(xid);
   }

   void forgetRecoveredXaTransaction(Xid xid) throws XAException {
      driver.xaForget(xid);
   }
}
// end ResourceFactory
