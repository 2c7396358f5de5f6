/*
 * Runs consistency checks over every database of a federation, or over the libraries bound to one
 * node, one database session at a time. For each database it opens a session, hands that
 * database's checker the print writers registered per option, collects its result and releases the
 * session before moving on. The session and interrupted fields are shared with waitedInterrupt,
 * which may be called from another thread to stop a run. aggregateResults combines the
 * per-database results into one result that holds only when every part holds.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFederationConsistencyCheckerIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.util.ReportPrinter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FederationConsistencyChecker implements MinetraFederationConsistencyCheckerIf {
		
	private final AbstractFederation federation;
	/**
	 * One writer per option; a later setPrintWriter call replaces the writer for the options it
	 * names.
	 */
	private final Map<DatabaseCheckOptions, PrintWriter> printWriters;
	/**
	 * Names are copied once at construction, so databases added afterwards are not checked by this
	 * instance.
	 */
	private final List<String> databaseNames;
	/**
	 * Current database session; openDatabase replaces it for each database in turn.
	 */
	private Session session;
	private boolean interrupted;
	
	public FederationConsistencyChecker(AbstractFederation federation) {
		super();
		this.federation = federation;
		this.printWriters = new HashMap<DatabaseCheckOptions, PrintWriter>();
		this.databaseNames = new ArrayList<String>();
		for (String name: federation.getDatabaseNames()) {
			this.databaseNames.add(name);
		}
		this.interrupted = false;
	}

	@Override
	public void setPrintWriter(Set<DatabaseCheckOptions> checkOptions, PrintWriter pw) {
		for (DatabaseCheckOptions option: checkOptions) {
			this.printWriters.put(option, pw);
		}
		
	}
	
	@Override
	public void setPrintWriter(PrintWriter pw) {
		for (DatabaseCheckOptions option: DatabaseCheckOptions.values()) {
			this.printWriters.put(option, pw);
		}
		
	}

	@Override
	public ConsistencyCheckerResult checkFederationConsistency(Set<DatabaseCheckOptions> checkOptions) {
		final List<ConsistencyCheckerResult> results = new ArrayList<ConsistencyCheckerResult>();
		
		boolean existsDb = false;
		for (String dbName : databaseNames) {
			existsDb = true;
			openDatabase(dbName);
			try {
				session.begin();
				MinetraDatabaseIf db = session.getDatabase();
				MinetraConsistencyCheckerIf checker = db.getConsistencyChecker();
				// Each option is registered on its own, so different options can report to
				// different writers; options with no writer are left unset on the database's
				// checker.
				for (DatabaseCheckOptions option: this.printWriters.keySet()) {
					PrintWriter pw = this.printWriters.get(option);
					if (pw != null) {
						Set<DatabaseCheckOptions> options = new HashSet<DatabaseCheckOptions>();
						options.add(option);
						checker.setPrintWriter(options, pw);
					}
				}
				ConsistencyCheckerResult result = checker.checkDatabaseConsistency(checkOptions);
				results.add(result);

			} finally {
				releaseSession();
			}
		}
		// With no databases the message is printed and the aggregate of an empty list reports
		// consistent.
		if (!existsDb) {
			reportToWriters("There is no databases in the federation");
		}
		
		return aggregateResults(results);
	}

	//methods involved in interrupting/waiting for session/operation
	private synchronized void openDatabase(String dbName) {
		if (interrupted) {
            throw new MinetraInterruptedException();
        }
		session = federation.getDatabaseSession(dbName);
	}
	
	private synchronized void abort() {
		if (session != null && !session.isInterrupted()) {
			session.interrupt();
		}
		interrupted = true;
	}
	
	/**
	 * If the current session is not joined, waits through waitedJoin and then releases it.
	 */
	private void awaitSessionJoin() {
		if (session != null && !session.isJoined()) {
			session.waitedJoin();
			releaseSession();
		}
	}
	
	/**
	 * Stops a running check: sets the interrupted flag, interrupts the current session, then waits
	 * on that session before releasing it.
	 */
	@Override
	public void waitedInterrupt() {
		abort();
		awaitSessionJoin();
	}
	
	
	/**
	 * Tears the session down in order, rolling back an open transaction, then disconnecting, then
	 * leaving; each step runs only when its state is present.
	 */
	private void releaseSession() {
		if (session != null) {
			if (session.isOpen()) {
				session.rollback();
			}
			if (session.isConnected()) {
				session.disconnect();
			}
			if (session.isJoined()) {
				session.leave();
			}
		}
	}
	
	private void reportToWriters(String report) {
		// Several options may share one writer; the set makes each distinct writer receive the
		// message once.
		Set<PrintWriter> printed = new HashSet<PrintWriter>();
		for (PrintWriter pw : this.printWriters.values()) {
			if (!printed.contains(pw)) {
				printed.add(pw);
				ReportPrinter pwriter = new ReportPrinter(pw);
				pwriter.println(report);
			}
		}
	}


	@Override
	public ConsistencyCheckerResult checkFederationConsistency() {
		return checkFederationConsistency(EnumSet.allOf(DatabaseCheckOptions.class));
	}

	@Override
	public ConsistencyCheckerResult checkNodeConsistency(String nodeName) {
		return checkNodeConsistency(nodeName, EnumSet.allOf(DatabaseCheckOptions.class));
	}

	@Override
	public ConsistencyCheckerResult checkNodeConsistency(String nodeName, Set<DatabaseCheckOptions> checkOptions) {
		// An unknown node name fails with error 9501 before any database is opened.
		checkNodeExists(nodeName);
		final List<ConsistencyCheckerResult> results = new ArrayList<ConsistencyCheckerResult>();
		boolean existsLib = false;
		
		for (String dbName : databaseNames) {
			
			openDatabase(dbName);
			try {
				session.begin();
				MinetraDatabaseIf db = session.getDatabase();
				MinetraLibraryIf root = db.getRoot();
				MinetraConsistencyCheckerIf checker = db.getConsistencyChecker();
				for (DatabaseCheckOptions option: this.printWriters.keySet()) {
					PrintWriter pw = this.printWriters.get(option);
					if (pw != null) {
						Set<DatabaseCheckOptions> options = new HashSet<DatabaseCheckOptions>();
						options.add(option);
						checker.setPrintWriter(options, pw);
					}
				}
				// A null collection means this database has no libraries for the node; a non-null
				// one, even empty, counts as found. Each path is resolved from the root and
				// checked on its own.
				Collection<String> libs = db.getAllLibraries(nodeName);
				if (libs != null) {
					existsLib = true;
					for (String libPath : libs) {
						MinetraLibraryChildIf libChild =  root.getByPath(libPath);			 
						ConsistencyCheckerResult result = checker.checkLibraryChildConsistency(libChild, checkOptions);
						results.add(result);
					}
				}
			} finally {
				releaseSession();
			}
		}

		if (!existsLib) {
			reportToWriters("There is no libs bound to node id=" + nodeName);
		}
		
		return aggregateResults(results);
	}


	private void checkNodeExists(String nodeName) {
		final Set<String> nodeNames = this.federation.getSession().getServer().getNodeNames();
		boolean nodeExists = nodeNames.contains(nodeName);
		if (!nodeExists) {
			throw new MinetraException(9501, nodeName);
		}
	}


	/**
	 * The returned result reads the list on every call instead of copying values; with an empty
	 * list every check reports true.
	 */
	private static ConsistencyCheckerResult aggregateResults(final List<ConsistencyCheckerResult> results) {
		return new ConsistencyCheckerResult() {

			@Override
			public boolean isConsistent() {
				for (ConsistencyCheckerResult result : results) {
					if (!result.isConsistent()) {
						return false;
					}
				}
				return true;
			}

			@Override
			public boolean isConsistent(DatabaseCheckOptions option) {
				for (ConsistencyCheckerResult result : results) {
					if (!result.isConsistent(option)) {
						return false;
					}
				}
				return true;
			}

			@Override
			public List<Long> getDeadObjects() {
				// Dead object ids exist only per library or database, so the aggregate always
				// throws error 9120.
				throw new MinetraException(9120, "dead objects ids could be returned only on the library/database level");
			}

			@Override
			public boolean isCheckApplicable(DatabaseCheckOptions option) {
				for (ConsistencyCheckerResult result : results) {
					if (!result.isCheckApplicable(option)) {
						return false;
					}
				}
				return true;
			}

			@Override
			public boolean areChecksApplicable() {
				for (ConsistencyCheckerResult result : results) {
					if (!result.areChecksApplicable()) {
						return false;
					}
				}
				return true;
			}
		};
	}

}
