/*
 * Runs consistency checks over the federation's databases, opening one administrator session per
 * database and merging the per-database or per-library results into one result that answers true
 * only when every part does. Print writers registered per check option are copied onto each
 * database's checker before it runs. The fields currAdminSession and interruptedCheck are shared
 * with waitedInterrupt: it interrupts the current session and sets the flag, so the next
 * setCurrentAdminSession throws MinetraInterruptedException and the loop stops before the next
 * database. corruptDatabase is a separate path that damages one database's default segment through
 * its own session.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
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
	//----------------------------------------------------------------
	// Instance Variables
	//----------------------------------------------------------------

	private final Federation federation;	
	/**
	 * Maps each check option to the writer its report goes to. Several options may share one
	 * writer, and options with no entry get no writer set on the per-database checkers.
	 */
	private final Map<DatabaseCheckOptions,PrintWriter> pws;
	/**
	 * Copied once at construction, so databases added to the federation later are not checked by
	 * this instance.
	 */
	private final List<String> dbNames;
	/**
	 * Replaced for each database in turn and also read by waitedInterrupt, so it only ever points
	 * at the most recent session.
	 */
	private Session currAdminSession;
	/**
	 * Set by an interrupt and never cleared, so after waitedInterrupt every later check on this
	 * instance throws.
	 */
	private boolean interruptedCheck;
	
	//----------------------------------------------------------------
	// Constructors
	//----------------------------------------------------------------
	
	public FederationConsistencyChecker(Federation federation) {
		this.federation = federation;
		this.pws = new HashMap<DatabaseCheckOptions,PrintWriter>();
		this.dbNames = new ArrayList<String>();
		for (String name : federation.getDatabaseNames()) {
			dbNames.add(name);
		}	
		interruptedCheck = false;
	}
	
	//----------------------------------------------------------------
	// Methods
	//----------------------------------------------------------------
	
	public void setPrintWriter(Set<DatabaseCheckOptions> checkOptions, PrintWriter pw) {
		// A later call overwrites the writer of any option it names again.
		for (DatabaseCheckOptions option : checkOptions) {
			pws.put(option, pw);
		}
	}
	
	public void setPrintWriter(PrintWriter pw) {
		for (DatabaseCheckOptions option : DatabaseCheckOptions.values()) {
			pws.put(option, pw);
		}
	}
	
	public ConsistencyCheckerResult checkFederationConsistency(Set<DatabaseCheckOptions> checkOptions) {
		List<ConsistencyCheckerResult> results = new ArrayList<ConsistencyCheckerResult>();
		boolean existsDb = false;
		for (String dbName : dbNames) {
			// Stays false only when dbNames is empty. The merged result over an empty list then
			// answers true to every query.
			existsDb = true;
			setCurrentAdminSession(dbName);
			try {
				// The session is begun before the database is read, and the finally block closes
				// it even when the check throws.
				currAdminSession.begin();
				MinetraDatabaseIf db = currAdminSession.getDatabase();
				MinetraConsistencyCheckerIf checker = db.getConsistencyChecker();
				// Each option is passed as a singleton set so that it keeps its own writer on the
				// database checker.
				for (DatabaseCheckOptions option : pws.keySet()) {
					PrintWriter pw = pws.get(option);
					if (pw != null) {
						Set<DatabaseCheckOptions> options = new HashSet<DatabaseCheckOptions>();
						options.add(option);
						checker.setPrintWriter(options, pw);
					}
				}
				// The caller's checkOptions choose which checks run, while pws only chooses where
				// their reports go.
				ConsistencyCheckerResult result = checker.checkDatabaseConsistency(checkOptions);
				results.add(result);
			} finally {
				closeCurrSession();
			}
		}
		if (!existsDb) {
			printToAllPrintWriters("There is no databases in the federation");
		}
		return mergeCheckerResults(results);
	}
	
	/**
	 * Throwing here, before a new session is created, is how an interrupt stops the loop between
	 * databases.
	 */
	private synchronized void setCurrentAdminSession(String dbName) {
		if (interruptedCheck) {
			throw new MinetraInterruptedException();
		}
		else {
			currAdminSession = federation.createAdministratorSession(dbName);
		}
	}
	
	private synchronized void interruptCurrAdminSession() {
		if (currAdminSession != null && !currAdminSession.isInterrupted()) {
			currAdminSession.interrupt();
		}
		interruptedCheck = true;
	}
	
	private void waitAdminSession() {
		// Only a session that is not yet joined is waited for with waitedJoin and then closed.
		if (currAdminSession != null && !currAdminSession.isJoined()) {
			currAdminSession.waitedJoin();			
			closeCurrSession();
		}
	}
	
	public void waitedInterrupt() {
		interruptCurrAdminSession();
		waitAdminSession();
	}
	
	/**
	 * Rolls back, disconnects and leaves, each step only if the session is in that state. A partly
	 * set up or already closed session is therefore handled, and nothing a check did is committed.
	 */
	private void closeCurrSession() {
		if (currAdminSession != null) {
			if (currAdminSession.isOpen()) {
				currAdminSession.rollback();
			}
			if (currAdminSession.isConnected()) {
				currAdminSession.disconnect();
			}
			if (currAdminSession.isJoined()) {
				currAdminSession.leave();
			}
		}		
	}
	private void printToAllPrintWriters(String report) {
		// A writer mapped to several options receives the message once, not once per option.
		Set<PrintWriter> printed = new HashSet<PrintWriter>();
		for (PrintWriter pw : pws.values()) {
			if (!printed.contains(pw)) {
				printed.add(pw);
				ReportPrinter pwriter = new ReportPrinter(pw);
				pwriter.println(report);
			}
		}
	}
	
	public ConsistencyCheckerResult checkFederationConsistency() {
		return checkFederationConsistency(EnumSet.allOf(DatabaseCheckOptions.class));
	}

	public ConsistencyCheckerResult checkNodeConsistency(String nodeName) {
		return checkNodeConsistency(nodeName, EnumSet.allOf(DatabaseCheckOptions.class));
	}

	public ConsistencyCheckerResult checkNodeConsistency(String nodeName, Set<DatabaseCheckOptions> checkOptions) {
		// An unknown node fails before any session is opened.
		checkNodeExists(nodeName);
		List<ConsistencyCheckerResult> results = new ArrayList<ConsistencyCheckerResult>();
		
		boolean existsLib = false;
		for (String dbName : dbNames) {
			setCurrentAdminSession(dbName);
			try {
				currAdminSession.begin();
				MinetraDatabaseIf db = currAdminSession.getDatabase();
				MinetraLibraryIf root = db.getRoot();
				MinetraConsistencyCheckerIf checker = db.getConsistencyChecker();
				for (DatabaseCheckOptions option : pws.keySet()) {
					PrintWriter pw = pws.get(option);
					if (pw != null) {
						Set<DatabaseCheckOptions> options = new HashSet<DatabaseCheckOptions>();
						options.add(option);
						checker.setPrintWriter(options, pw);
					}
				}			
				Collection<String> libs = db.getAllLibraries(nodeName);
				// A null collection means the node has no libraries in this database. Any non-null
				// collection, even an empty one, sets existsLib.
				if (libs != null) {
					existsLib = true;
					for (String libPath : libs) {
						// Each path is resolved from this database's root inside the same session
						// and checked on its own, giving one result per library.
						MinetraLibraryChildIf libChild = root.getByPath(libPath);
						ConsistencyCheckerResult result = checker.checkLibraryChildConsistency(libChild, checkOptions);
						results.add(result);
					}
				}
			} finally {
				closeCurrSession();
			}
		}
		if (!existsLib) {
			printToAllPrintWriters("There is no libs bound to node id=" + nodeName);
		}
		return mergeCheckerResults(results);
	}
	
	private void checkNodeExists(String nodeName) {
		// Node names come from the federation's own session, not from an administrator session.
		Set<String> nodeNames = federation.getSession().getServer().getNodeNames();	
		boolean nodeExists = false;
		if (nodeNames.contains(nodeName)) {
			nodeExists = true;
		}
		if (!nodeExists) {
			throw new MinetraException(9501, nodeName);
		}
	}
	
	private static ConsistencyCheckerResult mergeCheckerResults(final List<ConsistencyCheckerResult> results) {	
		// The returned result keeps the list and walks it on every call. For example, with two
		// parts where one reports inconsistent, isConsistent returns false.
		return new ConsistencyCheckerResult() {
			public boolean isConsistent() {
				for (ConsistencyCheckerResult result : results) {
					if (!result.isConsistent()) {
						return false;
					}
				}
				return true;
			} 
			public boolean isConsistent(DatabaseCheckOptions option) {
				for (ConsistencyCheckerResult result : results) {
					if (!result.isConsistent(option)) {
						return false;
					}
				}
				return true;
			}
			public List<Long> getDeadObjects() {
				// Always throws, because dead object ids belong to a single library or database
				// and are not merged.
				throw new MinetraException(9120, "dead objects ids could be returned " +
						"only on the library/database level");
			}
			public boolean isCheckApplicable(DatabaseCheckOptions option) {
				for (ConsistencyCheckerResult result : results) {
					if (!result.isCheckApplicable(option)) {
						return false;
					}
				}
				return true;
			}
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
	
	public void corruptDatabase(String dbName, Segment.SegmentCorruptionType corruptionType) {
		// Uses its own session rather than currAdminSession, so interrupts do not reach it, and
		// commits so the corruption stays.
		Session session = federation.createAdministratorSession(dbName);
		session.begin();
		
		DatabaseImpl db = session.getDatabase();
		DatabaseConsistencyChekerWithCorruption checker = db.getConsistencyChecker();
		String segmId = db.getDefaultSegment().getId();	
		checker.corruptSegment(segmId, corruptionType, new Object());
		
		session.commit();
		session.disconnect();
	}
}
