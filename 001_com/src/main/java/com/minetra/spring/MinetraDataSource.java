/*
 * Pools connected sessions on top of one driver for a fixed bootstrap, database and account. The
 * constructor gets the driver for the bootstrap and initializes it only if nothing else has.
 * getSession() hands out the most recently returned session, or creates and connects a new one.
 * returnSession() rolls back any open transaction and then pools or terminates the session. Both
 * methods are synchronized on the instance, so the pool and poolSize are always read and changed
 * under one lock.
 */
package com.minetra.spring;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Handles both unmanaged access to mineTra Sessions and as well as transactional
 * surrounded sessions. It can be used by:
 * <p>
 * The {@link MinetraTransactionManager} used by the
 * {@link org.springframework.transaction.support.TransactionTemplate
 * TransactionTemplate}
 */
public class MinetraDataSource implements DisposableBean {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * This is also the initial capacity of the deque below, because field initializers run before
	 * any setter; later changes only affect the trim check in returnSession().
	 */
	private int poolSize = 10;
	private final MinetraDriverIf driver;

	private final String bootstrap;
	private final String database;
	private final String username;
	private final String password;

	private final Deque<MinetraSessionIf> pool = new ArrayDeque<MinetraSessionIf>(poolSize);

	public MinetraDataSource(String bootstrap, String database, String username, String password) {
		// A cachePages value of 0 is passed to init() when the driver is not yet initialized.
		this(bootstrap, database, username, password, 0);
	}

	public MinetraDataSource(String bootstrap, String database, String username, String password, int cachePages) {
		this.bootstrap = bootstrap;
		this.database = database;
		this.username = username;
		this.password = password;

		logger.info("Initializing xDB driver for " + database + "@" + bootstrap);
		driver = MinetraDriverFactory.getDriver(bootstrap);
		// A driver that is already initialized for this bootstrap keeps its own cache setting.
		if (!driver.isInitialized())
			driver.init(cachePages);
		else
			logger.info("Using an already initialized driver, cache page argument ignored.");
	}

	public synchronized void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	synchronized MinetraSessionIf getSession() {
		// add() appends at the tail and pollLast() takes from the tail, so the pool works last in,
		// first out.
		MinetraSessionIf session = pool.pollLast();
		if (session == null) {
			session = driver.createSession();
			session.connect(username, password, database);
		}
		// Every handed-out session is joined here, and returnSession() calls leave() before
		// pooling it.
		session.join();
		return session;
	}

	synchronized void returnSession(MinetraSessionIf session) {
		// Rolling back ensures a pooled session carries no uncommitted work to the next borrower.
		if (session.isOpen())
			session.rollback();

		if (pool.size() > poolSize)
			session.terminate();
		else {
			session.leave();
			pool.add(session);
		}
	}
	
	@PreDestroy
	public void destroy() {
		// Does nothing when the driver is not initialized.
		if (!driver.isInitialized()) return;
		logger.info("Closing xDB driver @" + bootstrap);
		driver.close();
	}
	
}
