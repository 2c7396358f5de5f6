/*
 * Adapts session-based xDB transactions to Spring's AbstractPlatformTransactionManager. Per
 * thread, one MinetraTransaction is bound under the data source and holds a stack of sessions.
 * doBegin pushes a pooled session and begins it, commit and rollback act on the top session, and
 * cleanup pops it back to the pool, unbinding the transaction once the stack is empty. In
 * manual-close mode, bound before any transaction starts, completing the outermost session only
 * records the outcome; manualClose later commits or rolls back and cleans up.
 */
package com.minetra.spring;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.spring.interfaces.MinetraDataSourceIf;

import java.util.LinkedList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.IllegalTransactionStateException;
import org.springframework.transaction.InvalidIsolationLevelException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * {@link org.springframework.transaction.PlatformTransactionManager} integration for xDB.
 */
public final class MinetraTransactionManager extends AbstractPlatformTransactionManager {

	private static final long serialVersionUID = 1330654802349543316L;


	private final transient MinetraDataSourceIf sessionPool;


	@Autowired
	public MinetraTransactionManager(final MinetraDataSourceIf sessionPool) {
		this.sessionPool = sessionPool;
	}

	@Override
	protected void doBegin(Object transaction, TransactionDefinition definition) {
		logger.debug("Beginning transaction " + definition);
		MinetraTransaction minetraTransaction = (MinetraTransaction) transaction;
		// Clears any suspension set by doSuspend, so a transaction begun while another is
		// suspended pushes a new session on top and makes it the active one.
		minetraTransaction.suspended = false;
		MinetraSessionIf session = sessionPool.getSession();
		configureMinetraSession(session, definition);
		minetraTransaction.push(session);
		session.begin();
	}

	private void configureMinetraSession(MinetraSessionIf session, TransactionDefinition definition) {
		session.setReadOnlyMode(definition.isReadOnly());
		if (definition.getName() != null) {
			session.setSessionName(definition.getName());
		}
		session.setWaitOption(getTimeoutTranslated(definition.getTimeout()));
		checkIsolationLevel(definition.getIsolationLevel(), definition.isReadOnly());
	}

	private static void checkIsolationLevel(int level, boolean readOnly) {
		switch (level) {
		case TransactionDefinition.ISOLATION_DEFAULT:
		case TransactionDefinition.ISOLATION_REPEATABLE_READ:
			return;
		case TransactionDefinition.ISOLATION_SERIALIZABLE:
			if (readOnly)
				return;
			throw new InvalidIsolationLevelException("ISOLATION_SERIALIZABLE only supported for read-only transactions");
		default:
			throw new InvalidIsolationLevelException("Unsupported transaction isolation level: " + level);
		}
	}

	@Override
	protected MinetraTransaction doGetTransaction() {
	    return getCreateMinetraTransaction(false);
	}

	MinetraTransaction bindTransactionForManualClose() {
        return getCreateMinetraTransaction(true);
    }

    /**
     * doGetTransaction reuses any transaction already bound to the thread. Manual-close binding
     * requires that none is bound and throws otherwise.
     */
    private MinetraTransaction getCreateMinetraTransaction(boolean manualClose) {
        MinetraTransaction minetraTransaction = (MinetraTransaction) TransactionSynchronizationManager.getResource(sessionPool);
        if (minetraTransaction == null) {
            minetraTransaction = new MinetraTransaction(manualClose);
            TransactionSynchronizationManager.bindResource(sessionPool, minetraTransaction);
        } else {
            if (manualClose)
                throw new IllegalTransactionStateException("Transaction already bound");
        }
        return minetraTransaction;
    }

	/**
	 * Converts seconds to milliseconds for the session wait option: an explicit 30 gives 30000.
	 * TIMEOUT_DEFAULT falls back to the manager's default timeout, so a default of 5 gives 5000,
	 * and the result is -1 when that default is also unset.
	 */
	private int getTimeoutTranslated(int transactionDefinitionTimeout) {
		if (transactionDefinitionTimeout == TransactionDefinition.TIMEOUT_DEFAULT) {
			if (getDefaultTimeout() == TransactionDefinition.TIMEOUT_DEFAULT){
				return -1;
			} else {
				return getDefaultTimeout() * 1000;
			}
		} else {
			return transactionDefinitionTimeout * 1000;
		}
	}

	@Override
	protected void doSetRollbackOnly(DefaultTransactionStatus status) {
		MinetraTransaction minetraTransaction = (MinetraTransaction) status.getTransaction();
		assert !minetraTransaction.isEmpty();
		// Marks only the top session, the one begun for the current transaction.
		minetraTransaction.peek().setRollbackOnly();
	}

	@Override
	protected void doCommit(DefaultTransactionStatus status) {
		MinetraTransaction minetraTransaction = (MinetraTransaction) status.getTransaction();
        assert !minetraTransaction.isEmpty();
        // Only the outermost session of a manual-close transaction is deferred: it stays open, and
        // shouldCommit records the outcome for manualClose. Sessions pushed above it commit at
        // once.
        if (minetraTransaction.size() == 1 && minetraTransaction.manualClose) {
            minetraTransaction.shouldCommit = true;
            logger.debug("Marking transaction for manual commit: " + minetraTransaction);
            return;
        }
        logger.debug("Committing " + status);
        MinetraSessionIf session =  minetraTransaction.peek();
        if (session.isOpen()) {
            session.commit();
        } else {
            logger.warn("(Commit) Transaction already closed: " + minetraTransaction);
        }
	}

	@Override
	protected void doRollback(DefaultTransactionStatus status) {
		MinetraTransaction minetraTransaction = (MinetraTransaction) status.getTransaction();
        assert !minetraTransaction.isEmpty();
        // Deferred as in doCommit; shouldCommit is set to false so that manualClose rolls back.
        if (minetraTransaction.size() == 1 && minetraTransaction.manualClose) {
            logger.debug("Marking transaction for manual rollback: " + minetraTransaction);
            minetraTransaction.shouldCommit = false;
            return;
        }
        logger.debug("Rolling back " + status);
        MinetraSessionIf session =  minetraTransaction.peek();
        if (session.isOpen()) {
            session.rollback();
        } else {
            logger.warn("(Rollback) Transaction already closed: " + minetraTransaction);
        }
	}

    @Override
    protected void doCleanupAfterCompletion(Object transaction) {
        MinetraTransaction minetraTransaction = (MinetraTransaction) transaction;
        // Keeps the outermost manual-close session on the stack and the transaction bound until
        // manualClose runs.
        if (minetraTransaction.size() == 1 && minetraTransaction.manualClose) {
            logger.debug("Postponing session cleanup: " + minetraTransaction);
            return;
        }
        if (!minetraTransaction.isEmpty()) {
            final MinetraSessionIf session = minetraTransaction.pop();
            // Rolls back anything still open so the session reaches returnSession with no
            // transaction in progress.
            if (session.isOpen()) {
                session.rollback();
            }
            sessionPool.returnSession(session);
        }
        // Unbinding once the stack is empty makes the next doGetTransaction create a fresh
        // MinetraTransaction.
        if (minetraTransaction.isEmpty()) {
            TransactionSynchronizationManager.unbindResource(sessionPool);
        }
    }

    void manualClose(MinetraTransaction minetraTransaction) {
        assert minetraTransaction.manualClose && minetraTransaction.size() <= 1;
        // Cleared first so that the doCleanupAfterCompletion call in finally no longer postpones,
        // and actually returns the session and unbinds.
        minetraTransaction.manualClose = false;
        try {
            if (!minetraTransaction.isEmpty()) {
                // shouldCommit starts false, so a session whose commit was never requested is
                // rolled back. With an empty stack, where no transaction began during the request,
                // only the unbinding happens.
                if (minetraTransaction.shouldCommit) {
                    minetraTransaction.peek().commit();
                } else {
                    minetraTransaction.peek().rollback();
                }
            }
        } finally {
            doCleanupAfterCompletion(minetraTransaction);
        }
    }

	@Override
	protected boolean isExistingTransaction(Object transaction) {
		MinetraTransaction minetraTransaction = (MinetraTransaction)transaction;
		// A bound transaction with an empty stack or a closed top session is reported as no
		// existing transaction.
		return !minetraTransaction.isEmpty() && minetraTransaction.peek().isOpen();
	}

	@Override
	protected Object doSuspend(Object transaction) {
		MinetraTransaction minetraTransaction = (MinetraTransaction) transaction;
		// Only sets a flag: the session stays on the stack, and getActiveSession returns null
		// until doBegin or doResume clears the flag.
		minetraTransaction.suspended = true;
		return null; // no additional session handling needed
	}

	@Override
	protected void doResume(Object transaction, Object suspendedResources) {
		MinetraTransaction minetraTransaction = (MinetraTransaction) transaction;
		minetraTransaction.suspended = false;
	}

	/**
	 * Per-thread state holding a LinkedList used as a stack through push, peek and pop at its
	 * head, so peek gives the most recently begun session, or null when the stack is empty.
	 */
	static final class MinetraTransaction {

		private final LinkedList<MinetraSessionIf> sessions = Lists.newLinkedList();
		private boolean suspended;
		private boolean manualClose;
		/**
		 * Outcome recorded for a deferred manual-close session; false until doCommit sets it.
		 */
		private boolean shouldCommit;

		MinetraTransaction(boolean manualClose) {
            this.manualClose = manualClose;
        }

        MinetraSessionIf getActiveSession() {
			return suspended ? null : peek();
		}

		private MinetraSessionIf peek() {
			return sessions.peek();
		}

		private MinetraSessionIf pop() {
			return sessions.pop();
		}

		private void push(MinetraSessionIf session) {
			sessions.push(session);
		}

		private boolean isEmpty() {
			return sessions.isEmpty();
		}

		int size() {
		    return sessions.size();
		}

		@Override
		public String toString() {
			if (isEmpty()) return "[]";
			return peek().getSessionName();
		}
	}
}
