/*
 * Runs consistency checks over a whole database or a single library child and collects one outcome
 * per check option into a result object. Both public entry points pass through
 * checkDatabaseConsistencyInternal, which hands each requested option to a checker strategy: one
 * that delegates to DatabaseImpl, or one scoped to the library child. Each option logs to its own
 * ReportPrinter, which wraps System.out until setPrintWriter replaces it, while repair and
 * statistics calls log to a separate repairWriter. The result stores a code and an applicability
 * flag per option, plus one dead-object list that every option adds to. Subclasses supply the
 * per-segment admin-structure check that several paths call.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.MinetraException;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BasicDatabaseConsistencyChecker implements DatabaseConsistencyChekerWithCorruption
{
	/**
	 * Every DbConsistencyChecker check, the segment enumeration and the repair and statistics
	 * session calls go through this database.
	 */
	protected DatabaseImpl db;

	// one writer per check option
	protected HashMap<DatabaseCheckOptions, ReportPrinter> printWriters;

	/**
	 * Receives output from repairIndex and the statistics methods; only the single-argument
	 * setPrintWriter replaces it, so the per-option overload leaves it on System.out.
	 */
	protected ReportPrinter repairWriter;



	/**
	 * Every enum value gets its own ReportPrinter, so getPrintWriter returns non-null for any real
	 * option. Each wraps a separate PrintWriter over System.out, and that output appears only once
	 * it is flushed.
	 */
	BasicDatabaseConsistencyChecker(DatabaseImpl db)
	{
		this.db = db;
		printWriters = new HashMap<DatabaseCheckOptions, ReportPrinter> ();
		for (DatabaseCheckOptions option : DatabaseCheckOptions.values())
		{
			printWriters.put(option, new ReportPrinter(new PrintWriter(System.out)));
		}
		repairWriter = new ReportPrinter(new PrintWriter(System.out));
	}

	ReportPrinter getPrintWriter(DatabaseCheckOptions option)
	{
		return this.printWriters.get(option);
	}

	/**
	 * Flushes the per-option writers only; repairWriter is not flushed here.
	 */
	void flushPrintWriters()
	{
		for (ReportPrinter writer : printWriters.values())
		{
			writer.flush();
		}
	}

	/**
	 * A null option set returns a fresh result in which every option is still coded 2, so
	 * isConsistent() reports true and isConsistent(option) throws 9800 for every option.
	 */
	MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkDatabaseConsistencyInternal(Set<DatabaseCheckOptions> checkOptions, AbstractConsistencyChecker checker)
	{
		ConsistencyCheckerResultImpl checkResult = new ConsistencyCheckerResultImpl();
		if (checkOptions == null)
			return checkResult;

		// The working copy lets the basic index option be removed without changing the caller's
		// set.
		Set<DatabaseCheckOptions> checkOpts = new HashSet<DatabaseCheckOptions>(checkOptions);

		// if both index checks are requested, only the full one runs and its result is copied to the basic one
		boolean setBasicCheckTheSameAsNormal = false;
		if (checkOpts.contains(DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY) && checkOpts.contains(DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY))
		{
			checkOpts.remove(DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY);
			setBasicCheckTheSameAsNormal = true;
		}

		// Options run in HashSet iteration order, not enum order; each writes its own result
		// entry, but dead objects are appended in that run order.
		for (DatabaseCheckOptions option : checkOpts)
		{
			checker.checkConsistency(option, checkResult);
		}

		if (setBasicCheckTheSameAsNormal)
		{
			// Example: if both index options are requested and checkIndexes(pw, false) returns
			// false, both entries become 0. Only the code is copied; if the full check throws
			// 9120, the basic option keeps its applicable flag.
			checkResult.setBasicIndexCheckLikeNormalIndexCheck();
		}

		return checkResult;
	}

	@Override
	public MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkDatabaseConsistency(Set<DatabaseCheckOptions> checkOptions)
	{

		return checkDatabaseConsistencyInternal(checkOptions, new DbConsistencyChecker());
	}

	@Override
	public MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkLibraryChildConsistency(MinetraLibraryChildIf child, Set<DatabaseCheckOptions> checkOptions)
	{
		// A null child is rejected before any option runs, whereas a null option set with a valid
		// child returns the empty result.
		if (child == null)
			throw new IllegalArgumentException("lib argument cannot be null");
		return checkDatabaseConsistencyInternal(checkOptions, new LibraryChildConsistencyChecker(child));
	}

	/**
	 * checkConsistency maps an option to one of five abstract checks and records the outcome, so
	 * subclasses implement only the checks themselves.
	 */
	private abstract class AbstractConsistencyChecker
	{
		void checkConsistency(DatabaseCheckOptions option, ConsistencyCheckerResultImpl checkResult)
		{
			// The writer's dead-object list is cleared first so only this option's dead objects
			// are added to the result.
			ReportPrinter pw = getPrintWriter(option);
			pw.clearDeadObjectsList();
			try
			{
				// Starts as true, so an option that matches no branch, or one skipped with 9120,
				// is recorded as consistent.
				boolean result = true;
				try
				{
					if (option == DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES)
					{
						result = checkAdminStructures(pw);
					}
					else if (option == DatabaseCheckOptions.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY)
					{
						result = checkFreeUsedPagesConsistency(pw);
					}
					else if (option == DatabaseCheckOptions.CHECK_PAGES_OWNER)
					{
						result = checkPagesOwner(pw);
					}
					else if (option == DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY || option == DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY)
					{
						result = checkIndexes(pw, option == DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY);
					}
					else if (option == DatabaseCheckOptions.CHECK_DOM_NODES_CONSISTENCY)
					{
						result = checkDomNodes(pw);
					}
				}
				catch (MinetraException e)
				{
					// 9120: check is not applicable to this target
					if (e.getErrorCode() == 9120)
					{
						// The option is marked not applicable, and because result is still true it
						// is also recorded as consistent; other MinetraExceptions are rethrown to
						// the outer catch.
						pw.println(e.getMessage());
						checkResult.setApplicableCheckOption(option, false);
					}
					else
						throw e;
				}
				// If the check throws, this line and addDeadObjects are skipped, so that option's
				// dead objects never reach the result.
				checkResult.setConsistentOption(option, result);
				// Each option adds its dead objects to the list shared by all options.
				checkResult.addDeadObjects(pw.getDeadObjects());
			}
			catch (Throwable t)
			{
				// Any other Throwable, including rethrown MinetraExceptions and Errors, marks the
				// option inconsistent instead of propagating, so the remaining options still run.
				pw.println("exception happened during consistency checker execution : " + t);
				pw.printStackTrace(t);
				checkResult.setConsistentOption(option, false);
			}
			finally
			{
				// Flushing in finally sends the report text to the underlying writer even when the
				// check fails.
				pw.flush();
			}
		}

		abstract boolean checkAdminStructures(ReportPrinter pw);
		abstract boolean checkFreeUsedPagesConsistency(ReportPrinter pw);
		abstract boolean checkPagesOwner(ReportPrinter pw);
		abstract boolean checkIndexes(ReportPrinter pw, boolean basicCheck);
		abstract boolean checkDomNodes(ReportPrinter pw);
	}


	/**
	 * Every check delegates to db; the admin-structure check ignores pw and covers every segment
	 * of the database.
	 */
	class DbConsistencyChecker extends AbstractConsistencyChecker
	{
		@Override
		boolean checkAdminStructures(ReportPrinter pw)
		{
			return checkDatabaseSegmentsAdminStructures();
		}

		@Override
		boolean checkFreeUsedPagesConsistency(ReportPrinter pw)
		{
			return db.checkAdministrativeAndDataPagesConsistency(pw);
		}

		@Override
		boolean checkDomNodes(ReportPrinter pw)
		{
			return db.checkDatabaseNodesConsistency(pw);
		}

		@Override
		boolean checkIndexes(ReportPrinter pw, boolean basicCheck)
		{
			return db.checkIndexesContentConsistency(pw, basicCheck);
		}

		@Override
		boolean checkPagesOwner(ReportPrinter pw)
		{
			return db.checkOwnerPagesBelongsToOwner(pw);
		}
	}


	/**
	 * On success the message is printed as consistent; on failure only a failure line is printed,
	 * without the message.
	 */
	private static void printResult(boolean result, String message, ReportPrinter pw)
	{
		if (result)
			pw.printConsistent(message);
		else
			pw.printFailed();
	}

	/**
	 * Checks scoped to one child; the admin and free-page checks throw 9120 unless the child is a
	 * detachable library, which checkConsistency records as not applicable.
	 */
	class LibraryChildConsistencyChecker extends AbstractConsistencyChecker
	{
		protected DomBasicLibraryChild child;

		LibraryChildConsistencyChecker(MinetraLibraryChildIf child)
		{
			super();
			// Every MinetraLibraryChildIf passed in must be a DomBasicLibraryChild, or the
			// ClassCastException escapes checkLibraryChildConsistency before any option runs.
			this.child = (DomBasicLibraryChild) child;
		}

		@Override
		boolean checkAdminStructures(ReportPrinter pw)
		{
			// node type 201 is a library
			if (child.getNodeType() == 201 && ((DomLibrary) child).isDetachable())
			{
				DomLibrary lib = (DomLibrary) child;
				boolean result = true;
				Collection<String> segmIds = lib.getAllSegmentIdsInternal(false);
				for (String id : segmIds)
				{
					// Every segment is still checked after a failure, and result stays false once
					// any segment fails. Example: outcomes true, false, true give result true,
					// false, false.
					result = checkSegmentAdministrationStructuresConsistency(id) ? result : false;
				}
				return result;
			}
			else
				throw new MinetraException(9120,
						"admin space structures checkings for library child are supported for detachable libraries only");
		}

		@Override
		boolean checkFreeUsedPagesConsistency(ReportPrinter pw)
		{
			if (child.getNodeType() == 201 && ((DomLibrary) child).isDetachable())
			{
				boolean result = true;
				DomLibrary lib = (DomLibrary) child;
				try
				{
					pw.printBanner("library name=" + lib.getFullPath() + " administrative, free and data pages consistency report.");
					// This call takes no writer, so pw gets only the banner and the line printed
					// by printResult.
					result = lib.checkAdministrativeAndDataPagesConsistency();
				}
				catch (Throwable t)
				{
					pw.println("exeception happened during free/used data pages of library, name=" + lib.getFullPath() + " consistency check : " + t);
					pw.printFailed();
					// Returning false instead of throwing means checkConsistency records the
					// option as inconsistent without its generic exception report.
					return false;
				}
				printResult(result, "free, data and administrative pages", pw);
				return result;
			}
			else
				throw new MinetraException(9120, "free and used pages consistency checkings for library child is supported for detachable libraries only");
		}

		@Override
		boolean checkDomNodes(ReportPrinter pw)
		{
			boolean result = true;
			try
			{
				pw.printBanner("library child name=" + child.getFullPath() + " dom nodes consistency report.");
				DomLibrary parent = child.getParentNode();
				Integer childNum = null;
				if (parent != null)
				{
					// Finds the child's position among its parent's children, keeping the last
					// match. With assertions enabled, a child missing from the list raises an
					// AssertionError, which the catch below reports as a failure.
					IterableIterator<? extends DomBasicLibraryChild> children = parent.getChildren();
					int i = 0;
					for (DomBasicLibraryChild libChild : children)
					{
						if (libChild.equals(child))
						{
							childNum = i;
						}
						i++;
					}
					assert childNum != null : "child index should not be null";
				}
				// The subtree is checked against the parent from getParentNodeInternal, not the
				// parent fetched above.
				result = child.checkDomNodesTreeConsistency(child.getParentNodeInternal(), pw);
			}
			catch (Throwable t)
			{
				pw.println("exeception happened during dom nodes of library, name=" + child.getFullPath() + " consistency check : " + t);
				pw.printFailed();
				return false;
			}
			printResult(result, "dom nodes", pw);
			return result;
		}

		@Override
		boolean checkIndexes(ReportPrinter pw, boolean basicCheck)
		{
			boolean result = true;
			try
			{
				pw.printBanner("Library child name=" + child.getFullPath() + " indexes consistency report.");
				result = child.checkIndexesConsistency(pw, basicCheck);
			}
			catch (MinetraException e)
			{
				// 9120 is passed up so checkConsistency marks the index option not applicable;
				// every other MinetraException is reported here and yields false.
				if (e.getErrorCode() == 9120)
					throw e;
				else
				{
					pw.println("exception happened during indexes consistency check " + e);
					pw.printFailed();
					return false;
				}
			}
			catch (Throwable t)
			{
				pw.println("exception happened during indexes consistency check " + t);
				pw.printFailed();
				return false;
			}
			printResult(result, "indexes", pw);
			return result;
		}

		@Override
		boolean checkPagesOwner(ReportPrinter pw)
		{
			boolean result = true;
			try
			{
				pw.printBanner("Library child name=" + child.getFullPath() + " pages owner consistency report.");
				result = child.checkBasicLibraryChildOwnerPagesOwner(pw);
			}
			catch (Throwable t)
			{
				pw.println("exception happened during page owner consistency check " + t);
				pw.printFailed();
				return false;
			}
			printResult(result, "pages owner", pw);
			return result;
		}
	}

	/**
	 * Checks every segment without stopping at the first failure; a database with no segments
	 * yields true.
	 */
	boolean checkDatabaseSegmentsAdminStructures()
	{
		IterableIterator<? extends MinetraSegmentIf> segments = db.getSegments();
		boolean result = true;
		while (segments.hasNext())
		{
			if (!checkSegmentAdministrationStructuresConsistency(segments.next().getId()))
			{
				result = false;
			}
		}
		return result;
	}

	@Override
	public MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkDatabaseConsistency()
	{
		// All options are requested, so both index options are present and only the full index
		// check runs, its code copied to the basic one.
		return checkDatabaseConsistency(EnumSet.allOf(DatabaseCheckOptions.class));
	}

	@Override
	public MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkLibraryChildConsistency(MinetraLibraryChildIf lib)
	{

		return checkLibraryChildConsistency(lib, EnumSet.allOf(DatabaseCheckOptions.class));
	}

	@Override
	public void repairIndex(MinetraLibraryChildIf child, String indexName, Map<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> repairOptionsWithParams)
	{
		// Each repair option is a separate session call in map iteration order, and all of them
		// write to repairWriter.
		for (Map.Entry<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> entry : repairOptionsWithParams.entrySet())
		{
			DatabaseRepairOptions option = entry.getKey();
			Map<DatabaseConsistencyCheckerParams, String> params = entry.getValue();
			db.getSession().repairIndex(child, indexName, option, params, repairWriter);
		}
	}

	@Override
	public void getIndexStatistics(MinetraLibraryChildIf child, String indexName, Map<DatabaseStatisticsOptions, Map<DatabaseConsistencyCheckerParams, String>> statisticsOptionsWithParams)
	{
		for (Map.Entry<DatabaseStatisticsOptions, Map<DatabaseConsistencyCheckerParams, String>> entry : statisticsOptionsWithParams.entrySet())
		{
			DatabaseStatisticsOptions option = entry.getKey();
			Map<DatabaseConsistencyCheckerParams, String> params = entry.getValue();
			db.getSession().getIndexStatistics(child, indexName, option, params, repairWriter);
		}
	}

	@Override
	public void getLibraryIndexStatistics(DomLibrary library, boolean recursive, List<DatabaseStatisticsOptions> statisticsOptionsWithParams)
	{
		db.getSession().getLibraryIndexStatistics(library, recursive, statisticsOptionsWithParams, repairWriter);
	}

	@Override
	public void setPrintWriter(Set<DatabaseCheckOptions> options, PrintWriter printWriter)
	{
		// Each option gets a new ReportPrinter even when they share one PrintWriter, so
		// dead-object lists stay separate; options not in the set keep their current writer.
		for (DatabaseCheckOptions option : options)
		{
			this.printWriters.put(option, new ReportPrinter(printWriter));
		}
	}

	@Override
	public void setPrintWriter(PrintWriter printWriter)
	{
		for (DatabaseCheckOptions option : DatabaseCheckOptions.values())
		{
			this.printWriters.put(option, new ReportPrinter(printWriter));
		}
		// Only this overload redirects repair and statistics output as well.
		repairWriter = new ReportPrinter(printWriter);
	}

	@Override
	public ConsistencyCheckerResult checkSegmentConsistency(MinetraSegmentIf segm)
	{
		ConsistencyCheckerResultImpl checkResult = new ConsistencyCheckerResultImpl();
		// Only the admin-structure entry is set; every other option stays coded 2, so
		// isConsistent(option) throws 9800 for it.
		boolean result = checkSegmentAdministrationStructuresConsistency(segm.getId());
		checkResult.setConsistentOption(DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES, result);
		return checkResult;
	}

	public abstract boolean checkSegmentAdministrationStructuresConsistency(String segmentId);


	static class ConsistencyCheckerResultImpl implements MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult
	{
		/**
		 * Codes per option: 2 until a check records 1 or 0 through setConsistentOption.
		 */
		private final HashMap<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions, Integer> optionResults = new HashMap<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions, Integer>();
		private final Map<DatabaseCheckOptions, Boolean> checkOptionsApplicable = new HashMap<DatabaseCheckOptions, Boolean>();

		/**
		 * Holds the dead objects from every option that completed, in the order the options ran.
		 */
		private List<Long> deadObjects = new ArrayList<Long> ();

		ConsistencyCheckerResultImpl()
		{
			// 2 = not checked, 1 = consistent, 0 = inconsistent
			for (MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option : DatabaseCheckOptions.values())
			{
				optionResults.put(option, 2);
			}
			for (MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option : DatabaseCheckOptions.values())
			{
				checkOptionsApplicable.put(option, true);
			}
		}

		@Override
		public boolean areChecksApplicable()
		{
			boolean result = true;
			for (Boolean applicable : checkOptionsApplicable.values())
			{
				// True only if no option has been marked not applicable.
				result &= applicable;
			}
			return result;
		}

		@Override
		public boolean isCheckApplicable(DatabaseCheckOptions option)
		{
			// Every enum value is filled in by the constructor, so unboxing succeeds for any real
			// option; a null option unboxes null and throws NullPointerException.
			return checkOptionsApplicable.get(option);
		}

		@Override
		public boolean isConsistent()
		{
			boolean result = true;
			for (MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option : DatabaseCheckOptions.values())
			{
				// Only code 0 counts as a failure; options still coded 2 do not, so a result in
				// which nothing ran reports consistent.
				if (optionResults.get(option) <= 0)
					result = false;
			}
			return result;
		}

		@Override
		public boolean isConsistent(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option)
		{
			return checkResult(optionResults.get(option));
		}

		@Override
		public List<Long> getDeadObjects()
		{
			// Returns the live field, so callers see and can change the list that addDeadObjects
			// appends to.
			return deadObjects;
		}

		void setApplicableCheckOption(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option, boolean value)
		{
			checkOptionsApplicable.put(option, value);
		}

		void setConsistentOption(DatabaseCheckOptions option, boolean value)
		{
			optionResults.put(option, value ? 1 : 0);
		}

		void setBasicIndexCheckLikeNormalIndexCheck()
		{
			// If the full index check never recorded a result, code 2 is copied, and the basic
			// option then throws 9800 when queried too.
			int normalIndexCheck = optionResults.get(DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY);
			optionResults.put(DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY, normalIndexCheck);
		}

		void addDeadObjects(List<Long> lst)
		{
			deadObjects.addAll(lst);
		}

		/**
		 * Asking for the result of an option that was never run throws MinetraException 9800 instead
		 * of returning false.
		 */
		private boolean checkResult(int value)
		{
			if (value == 2)
				throw new MinetraException(9800);
			else if (value == 1)
				return true;
			else
				return false;
		}
	}
}
