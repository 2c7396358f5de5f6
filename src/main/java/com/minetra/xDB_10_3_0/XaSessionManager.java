/*
 * Keeps one kernel session per global transaction id. beginSession creates and registers a
 * session, and takeSession looks it up or removes it. Prepare, commit, rollback and recover go
 * straight to the driver.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.MinetraDriverImpl;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_5_11.DatabaseSession;
import com.minetra.xDB_10_5_11.GlobalXid;

import java.util.HashMap;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

public class XaSessionManager {
	private final MinetraDriverImpl driver;
	private final HashMap<GlobalXid, Session> sessionsByXid = new HashMap<>();

	public XaSessionManager(MinetraDriverImpl drv) {
		driver = drv;
	}

	public DatabaseSession connect(String userName, String password, String databaseName) {
		return new DatabaseSession(this, userName, password, databaseName);
	}

	Session createSession() {
		Session session = (Session) driver.createSession();
		return session;
	}

	Session beginSession(Xid xid) throws XAException {
		// The wrapped Xid serves as the map key. A key that is already present fails with
		// XAER_DUPID and leaves the existing session registered.
		GlobalXid xidCopy = new GlobalXid(xid);
		if (sessionsByXid.containsKey(xidCopy)) {
			throw new XAException(XAException.XAER_DUPID);
		}
		Session session = createSession();
		sessionsByXid.put(xidCopy, session);
		return session;
	}

	/**
	 * Retrieves the session for a transaction. If remove is true, the session
	 * is also removed from the session table.
	 */
	Session takeSession(Xid xid, boolean remove) {
		// Yields null when no session is registered under this id, whether or not removal was
		// asked.
		Xid xidCopy = new GlobalXid(xid);
		return remove ? sessionsByXid.remove(xidCopy) : sessionsByXid
				.get(xidCopy);
	}

	public Xid[] recover() {
		return driver.recover();
	}

	void prepare(Xid xid) throws XAException {
		driver.prepare(xid);
	}

	void commit(Xid xid) throws XAException {
		driver.commit(xid);
	}

	void rollback(Xid xid) throws XAException {
		driver.rollback(xid);
	}
}
