/*
 * Hands out database sessions from a last-in first-out pool and takes them back. When the pool is
 * empty, a new session is created through a lazily built driver and connected with the configured
 * credentials. On return, any open transaction is rolled back, and the session is either pooled or
 * terminated. Pool and driver access is synchronized on the instance. Every handed-out session has
 * join called on it, and every pooled one has leave called first.
 */
package com.minetra.spring;

import com.minetra.anttasks.util.FederationSupport;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.spring.interfaces.MinetraDataSourceIf;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Implements a pool of {@link MinetraSessionIf} instances and provides access to a {@link MinetraDriverIf}
 * instance.
 * 
 */
public final class MinetraDataSource implements MinetraDataSourceIf, DisposableBean {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Upper bound checked in returnSession; changing it later does not resize the deque, whose
	 * constructor argument is only an initial capacity.
	 */
	private int poolSize = 10;

	private MinetraDriverIf drv;

	// database connection
	private final String bootstrap;
	private final String database;
	private final String username;
	private final String password;
	private final int cachePages;

	/**
	 * contains ready to use {@link MinetraSessionIf}-s
	 */
	private final Deque<MinetraSessionIf> pool = new ArrayDeque<MinetraSessionIf>(poolSize);


	public MinetraDataSource(final String bootstrap, final String database, final String username, final String password) {
		this(bootstrap, database, username, password, 0);
	}

	public MinetraDataSource(final String bootstrap, final String database,
			final String username, final String password, final int cachePages) {

		this.bootstrap = bootstrap;
		this.database = database;
		this.username = username;
		this.password = password;
		this.cachePages = cachePages;
	}

	public synchronized void setPoolSize(final int poolSize) {
		this.poolSize = poolSize;
	}

	@Override
	public synchronized MinetraDriverIf getDriver() {
		if (drv == null) {
			logger.info("Initializing xDB driver for " + database + "@" + bootstrap);
			// Created once with the cache-page count; later calls return this driver whatever
			// cachePages holds.
			drv = FederationSupport.getInstance().getDriver(bootstrap, cachePages);
		} else {
			logger.info("Using an already initialized driver, cache page argument ignored.");
		}
		return drv;
	}

	@Override
	public synchronized MinetraSessionIf getSession() {
		// pollLast takes the session most recently appended by returnSession, so reuse is last-in
		// first-out.
		MinetraSessionIf session = pool.pollLast();
		if (session == null) {
			session = getDriver().createSession();
			session.connect(username, password, database);
		}
		session.join();
		return session;
	}

	@Override
	public synchronized void returnSession(final MinetraSessionIf session) {
		if (session.isOpen()) {
			session.rollback();
		}
		// The check happens before adding, so a session is still pooled when the pool holds
		// exactly poolSize entries; e.g. with poolSize 10 and 10 pooled, it is added, making 11.
		if (pool.size() > poolSize) {
			session.terminate();
		} else {
			session.leave();
			pool.add(session);
		}
	}

	/**
	 * Close the driver belonging to this datasource
	 */
	@Override
	@PreDestroy
	public void destroy() {
		MinetraDriverIf driver = getDriver();
		if (!driver.isInitialized())
			return;
		logger.info("Closing xDB driver @" + bootstrap);
		driver.close();
	}

}
