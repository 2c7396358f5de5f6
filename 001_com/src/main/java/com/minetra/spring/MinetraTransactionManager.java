/*
 * Implements Spring transactions over pooled sessions, using the MinetraDataSource instance as the
 * resource key, the same key MinetraSessionAccess reads. Normally doGetTransaction() borrows a
 * session, doBegin() configures it, begins and binds it, commit or rollback act directly on the
 * session, and cleanup unbinds the session and returns it to the pool. In close-after-view mode,
 * the filter binds a transaction with terminateAfterView set. doCommit() and doRollback() then
 * only record the outcome, cleanup is postponed, and afterView() applies the last outcome and
 * clears the flag so that cleanup runs.
 */
package com.minetra.spring;

import com.minetra.core.interfaces.MinetraSessionIf;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class MinetraTransactionManager extends AbstractPlatformTransactionManager {
	
	/**
	 * Serves both as the session source and as the key under which transactions are bound to the
	 * thread.
	 */
	private final transient MinetraDataSource sessionPool;
	
	@Autowired	
	public MinetraTransactionManager(MinetraDataSource sessionPool) {
		this.sessionPool = sessionPool;
	}				
	
	@Override
	protected void doBegin(Object ta, TransactionDefinition definition) {
		logger.debug("Beginning transaction " + definition);
		MinetraTransaction transaction = (MinetraTransaction) ta;
		MinetraSessionIf session = transaction.session;
		session.setReadOnlyMode(definition.isReadOnly());
		if (definition.getName() != null)
			session.setSessionName(definition.getName());
		// Spring timeouts are in seconds: a timeout of 5 becomes 5000 ms, and the default becomes
		// 60000 ms.
		if (definition.getTimeout() != TransactionDefinition.TIMEOUT_DEFAULT)
			session.setWaitOption(definition.getTimeout() * 1000);
		else
			session.setWaitOption(60000);
		session.begin();
		// The filter has already bound a close-after-view transaction, and Spring's bindResource
		// throws if the key is already bound.
		if (!transaction.terminateAfterView)
			TransactionSynchronizationManager.bindResource(sessionPool, ta);
	}

	@Override
	protected void doCommit(DefaultTransactionStatus status) {
		MinetraTransaction transaction = (MinetraTransaction) status.getTransaction();
		// Commit is deferred until afterView(), so work done while rendering the view stays in the
		// same transaction.
		if (transaction.terminateAfterView) {
			transaction.shouldCommit = true;
			logger.debug("Marking transaction for commit after view " + status);
			return;
		}
		logger.debug("Committing " + status);
		MinetraSessionIf session = transaction.session;
		session.commit();	
	}	
	
	/**
	 * Marks the session itself rollback-only, rather than only the Spring status.
	 */
	@Override
	protected void doSetRollbackOnly(DefaultTransactionStatus status) {		
		((MinetraTransaction) status.getTransaction()).session.setRollbackOnly();
	}
	
	@Override
	protected MinetraTransaction doGetTransaction() {
		// Reuses a bound transaction, including one bound by the filter; otherwise a new session
		// is borrowed but not bound until doBegin().
		MinetraTransaction transaction = (MinetraTransaction) TransactionSynchronizationManager.getResource(sessionPool);
		if (transaction != null)
			return transaction;
		MinetraSessionIf session = sessionPool.getSession();
		// doBegin() later replaces this wait option with the definition's timeout or 60000 ms.
		session.setWaitOption(getTimeoutTranslated());
		return new MinetraTransaction(session, false);
	}
	
	@Override
	protected boolean isExistingTransaction(Object transaction) {
		// A filter-bound transaction counts as not existing, so Spring calls doBegin() on it for
		// each transactional call within the request.
		return !((MinetraTransaction) transaction).terminateAfterView && TransactionSynchronizationManager.hasResource(sessionPool);
	}
	
	protected MinetraTransaction bindTransactionForCloseAfterView() {
		// Fails if any transaction is already bound to this thread.
		MinetraTransaction transaction = (MinetraTransaction) TransactionSynchronizationManager.getResource(sessionPool);
		if (transaction != null)
			throw new IllegalStateException("transaction already bound");
		
		MinetraSessionIf session = sessionPool.getSession();
		session.setWaitOption(getTimeoutTranslated());		
		transaction = new MinetraTransaction(session, true);
		TransactionSynchronizationManager.bindResource(sessionPool, transaction);		
		return transaction;
	}

	private int getTimeoutTranslated() {
		// Spring's default of -1 passes through as -1; otherwise seconds become milliseconds, so
		// 30 becomes 30000.
		if (getDefaultTimeout() == TransactionDefinition.TIMEOUT_DEFAULT)
			return -1;
		return getDefaultTimeout() * 1000;
	}
	
	@Override
	protected void doCleanupAfterCompletion(Object transaction) {
		MinetraTransaction transaction2 = (MinetraTransaction) transaction;
		// Unbinding and returning the session wait until afterView() clears the flag.
		if (transaction2.terminateAfterView) {
			logger.debug("Postponing session cleanup");
			return;
		}
		// returnSession() also rolls back anything still open before pooling the session.
		TransactionSynchronizationManager.unbindResource(sessionPool);
		sessionPool.returnSession(transaction2.session);
	}		
	
	void afterView(MinetraTransaction transaction) {
		// The flag must be cleared first, or doCleanupAfterCompletion() in the finally block would
		// postpone again and never return the session. shouldCommit starts false, so a request
		// with no transactional call is rolled back.
		transaction.terminateAfterView = false;
		try {			
			if (transaction.shouldCommit)
				transaction.session.commit();
			else
				transaction.session.rollback();
		}
		finally {
			doCleanupAfterCompletion(transaction);
		}
	}
	
	@Override
	protected void doRollback(DefaultTransactionStatus status) {
		MinetraTransaction transaction = (MinetraTransaction) status.getTransaction();
		// Overwrites any earlier commit mark, so the last outcome in the request decides what
		// afterView() does.
		if (transaction.terminateAfterView) {
			logger.debug("Marking transaction for rollback after view " + status);			
			transaction.shouldCommit = false;
			return;
		}
		logger.debug("Rolling back " + status);
		MinetraSessionIf session = transaction.session;
		session.rollback();
	}
	
	/**
	 * Ties a session to its mode; terminateAfterView is true only for transactions bound by the
	 * filter.
	 */
	static class MinetraTransaction {
		
		private final MinetraSessionIf session;		
		private boolean terminateAfterView;
		/**
		 * Outcome recorded by doCommit() or doRollback() in close-after-view mode and applied by
		 * afterView().
		 */
		private boolean shouldCommit;
		
		MinetraTransaction(MinetraSessionIf session, boolean terminateAfterView) {
			this.session = session;			
			this.terminateAfterView = terminateAfterView;
		}
		
		MinetraSessionIf getSession() {
			return session;
		}
		
	}	

}
