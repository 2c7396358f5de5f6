/*
 * Runs consistency checks on a database and its libraries in parallel and merges the outcomes into
 * one result. The public check methods validate the option set and build one CheckTask per option
 * for the database and per library and option. Each task is bound to its own read-only
 * sub-session, created by createSubSession and registered as a child of the master session.
 * runTasks submits the tasks to a fixed thread pool; each task joins and begins its session, lets
 * the checker prepare against that session's database, runs the check for its option, then rolls
 * back, disconnects and leaves. Per-option ReportPrinter writers, which setPrintWriter can
 * replace, receive each task's buffered report, and CheckResult records per-option applicability,
 * a three-state consistency value and the merged dead object ids.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;

/**
 * Subclasses supply only isSegmentConsistent, which allSegmentsConsistent and
 * checkSegmentConsistency rely on; the parallel check machinery, writers and repair/statistics
 * delegation are shared here.
 */
public abstract class ConsistencyChecker implements KernelConsistencyChecker {
  private static final Logger LOGGER = Loggers.getCoreLogger();

  // Number of threads that run the checks in parallel
  private static final int THREAD_NUM = 10;

  /**
   * Master database; its session supplies the server, the library listing, the parent for
   * sub-sessions and the repair and statistics calls.
   */
  private final DatabaseImpl database;

  // One writer per check option, since checks run on multiple threads
  private final HashMap<DatabaseCheckOptions, ReportPrinter> writers;
  /**
   * Used only by repairIndex and the statistics methods, never by the checks; it is replaced only
   * by the single-argument setPrintWriter.
   */
  private ReportPrinter defaultWriter;

  ConsistencyChecker(DatabaseImpl db) {
    database = db;
    writers = new HashMap<DatabaseCheckOptions, ReportPrinter>();
    // Every option gets an entry, so writerFor never returns null for any DatabaseCheckOptions
    // value; each starts as a separate printer on standard output.
    for (DatabaseCheckOptions option : DatabaseCheckOptions.values()) {
      this.writers.put(option, new ReportPrinter(System.out));
    }
    this.defaultWriter = new ReportPrinter(System.out);
  }

  protected DatabaseImpl getDatabase() {
    return this.database;
  }

  /**
   * Looked up when a task finishes, so the printer used is whichever one is mapped for the option
   * at that moment.
   */
  ReportPrinter writerFor(DatabaseCheckOptions option) {
    return this.writers.get(option);
  }

  // Flushes all per-option writers
  void flushWriters() {
    // defaultWriter is not in this map and is not flushed here.
    for (ReportPrinter writer : this.writers.values()) {
      writer.flush();
    }
  }

  /**
   * @see MinetraBasicConsistencyCheckerIf#checkDatabaseConsistency(Set)
   */
  @Override
  public MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkDatabaseConsistency(
      final Set<DatabaseCheckOptions> checkOptions) {
    // validate the check options, error will be thrown for empty options
    validateOptions(checkOptions);

    // User passed in set may unmodifiable
    final Set<DatabaseCheckOptions> checkOpts = new HashSet<DatabaseCheckOptions>(checkOptions);

    // remove CHECK_BASIC_INDEXES_CONSISTENCY from check options
    // if CHECK_INDEXES_CONSISTENCY is already present. All basic/normal
    // consistency check results will be moved to normal consistency checks
    final boolean setBasicCheckTheSameAsNormal = removeBasicIndexCheck(checkOpts);

    // -------------------------collect libraries to be checked
    // start--------------------------
    final Collection<String> allLibraries = Sets.newHashSet();
    // Libraries from every node server and from "primary" go into one set, so a library path
    // reported by several nodes yields its tasks only once.
    for (MinetraNodeServerInfoIf nodeInfo : this.database.getSession().getServer()
        .getAllNodeServerInfo()) {
      Collection<String> libs = this.database.getAllLibraries(nodeInfo.getNodeName());
      // A node without libraries can return null, which is skipped instead of passed to addAll.
      if (libs != null) {
        allLibraries.addAll(libs);
      }
    }
    // The "primary" listing is added on top of the node listings.
    final Collection<String> libsOnPrimary = this.database.getAllLibraries("primary");
    if (libsOnPrimary != null) {
      allLibraries.addAll(this.database.getAllLibraries("primary"));
    }
    // -------------------------collect libraries to be checked
    // end--------------------------

    final List<CheckTask> tasks = new ArrayList<CheckTask>();
    // Every sub-session gathered here is registered with the master session and is interrupted by
    // runTasks if any task fails.
    final Collection<Session> subSessions = Lists.newArrayList();

    // Checks for database, needs its own sub session as well
    for (DatabaseCheckOptions option : checkOpts) {
      // One database-wide task per option, dispatched by DatabaseChecker to the matching
      // DatabaseImpl check.
      final Session newSess = createSubSession();
      final DatabaseChecker checker = new DatabaseChecker(this.database, newSess);
      final CheckTask callable = new CheckTask(checker, option);
      tasks.add(callable);
      subSessions.add(newSess);
    }

    // Checks for every library needs its own sub session
    for (String libPath : allLibraries) {
      for (DatabaseCheckOptions option : checkOpts) {
        // These two options run only in the database-level tasks. For example, with 2 libraries
        // and options {CHECK_PAGES_OWNER, CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES}, the list
        // holds 2 database tasks and 2 library tasks.
        if (DatabaseCheckOptions.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY.equals(option) ||
            DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES.equals(option)) {
          // will be checked in database check.
          continue;
        }

        // A fresh session per task means tasks on different threads never share a session or its
        // transaction.
        final Session newSess = createSubSession();
        final LibraryChildChecker checker = new LibraryChildChecker(libPath, newSess);
        final CheckTask callable = new CheckTask(checker, option);
        tasks.add(callable);
        subSessions.add(newSess);
      }
    }

    // Register the sub-sessions as children of the master session
    this.database.getSession().addChildSessions(subSessions);

    // Blocks until every task has reported; if any task fails, this throws a MinetraException
    // instead.
    final CheckResult checkResult = runTasks(tasks, subSessions);

    // fill CHECK_BASIC_INDEXES_CONSISTENCY with CHECK_INDEXES_CONSISTENCY if
    // removed
    if (setBasicCheckTheSameAsNormal) {
      // Only when both index options were requested: the basic option, which was never run, takes
      // the applicability and state of the full index check.
      checkResult.markBasicIndexConsistent();
    }
    return checkResult;
  }

  @Override
  public MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkLibraryChildConsistency(
      MinetraLibraryChildIf child, final Set<DatabaseCheckOptions> checkOptions) {
    // error will be thrown for empty options
    validateOptions(checkOptions);

    // Checked after validateOptions, so an empty option set is reported before a null child.
    if (child == null) {
      throw new IllegalArgumentException("lib argument cannot be null");
    }

    // User passed in set may unmodifiable
    final Set<DatabaseCheckOptions> checkOpts = new HashSet<DatabaseCheckOptions>(checkOptions);

    // remove CHECK_BASIC_INDEXES_CONSISTENCY from check options
    // if CHECK_INDEXES_CONSISTENCY is already present. All basic/normal
    // consistency check results will be moved to normal consistency checks
    boolean setBasicCheckTheSameAsNormal = removeBasicIndexCheck(checkOpts);

    // Only the path is handed to the tasks; each one resolves it again inside its own sub-session
    // in prepare.
    final String libPath = child.getFullPath();

    final List<CheckTask> tasks = new ArrayList<CheckTask>();
    final Collection<Session> subSessions = Lists.newArrayList();
    // Every requested option runs against the child, including the segment and free-page options.
    // LibraryChildChecker rejects those with NOT_SUPPORTED for anything but a detachable library,
    // and the option then ends up not applicable.
    for (DatabaseCheckOptions option : checkOpts) {
      final Session newSess = createSubSession();
      subSessions.add(newSess);
      final LibraryChildChecker checker = new LibraryChildChecker(libPath, newSess);
      final CheckTask callable = new CheckTask(checker, option);
      tasks.add(callable);
    }

    // Register the sub-sessions as children of the master session
    this.database.getSession().addChildSessions(subSessions);

    final CheckResult checkResult = runTasks(tasks, subSessions);

    // fill CHECK_BASIC_INDEXES_CONSISTENCY with CHECK_INDEXES_CONSISTENCY if
    // removed
    if (setBasicCheckTheSameAsNormal) {
      checkResult.markBasicIndexConsistent();
    }

    return checkResult;
  }

  /**
   * Null and empty sets are both rejected with IllegalArgumentException.
   */
  private void validateOptions(final Set<DatabaseCheckOptions> checkOptions) {
    if (checkOptions == null || checkOptions.size() == 0) {
      throw new IllegalArgumentException("check options cannot be empty");
    }
  }

  /**
   * Mutates the given set. {INDEXES, BASIC_INDEXES, DOM_NODES} becomes {INDEXES, DOM_NODES} and
   * returns true, while {BASIC_INDEXES} alone is left as is and returns false.
   */
  private boolean removeBasicIndexCheck(final Set<DatabaseCheckOptions> checkOpts) {
    boolean setBasicCheckTheSameAsNormal = false;
    if (checkOpts.contains(DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY) &&
        checkOpts.contains(DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY)) {
      checkOpts.remove(DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY);
      setBasicCheckTheSameAsNormal = true;
    }
    return setBasicCheckTheSameAsNormal;
  }

  /**
   * Runs all tasks and folds their per-option results into one CheckResult by AND, while
   * collecting dead object ids into a set.
   */
  private CheckResult runTasks(final List<CheckTask> tasks, final Collection<Session> subSessions) {
    // All pool threads share the same name, so log lines cannot tell the workers apart by thread
    // name.
    final ExecutorService executor = Executors.newFixedThreadPool(THREAD_NUM, new ThreadFactory() {

      @Override
      public Thread newThread(final Runnable r) {
        return new Thread(r, "Parallel Consistency Checker");
      }
    });

    // The completion service hands results back in completion order; the merge below is an AND
    // plus a set union, so the order does not change the outcome.
    final ExecutorCompletionService<MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult> service =
        new ExecutorCompletionService<MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult>(executor);
    for (CheckTask t : tasks) {
      service.submit(t);
    }

    // Starts with every option NOT_CHECKED and not applicable; only options some task ran are
    // changed.
    final CheckResult checkResult = new CheckResult();
    final Set<Long> deadObjectsWithDedup = new HashSet<Long>();
    try {
      // get result from run from database and every library
      for (int i = 0; i < tasks.size(); i++) {
        // get throws ExecutionException when a task's call threw. CheckerBase absorbs failures
        // inside the check itself, so such failures come from session join, begin, prepare or
        // cleanup in runCheck.
        MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult result = service.take().get();
        for (DatabaseCheckOptions option : DatabaseCheckOptions.values()) {
          // Options a task did not run, or marked not applicable after NOT_SUPPORTED, are skipped
          // and keep their merged state.
          if (result.isCheckApplicable(option)) {
            checkResult.setApplicable(option, true);
            boolean consistent = true;
            try {
              // On the first result for an option the merged state is still NOT_CHECKED, so this
              // throws; the exception is swallowed and consistent stays true, so the task's own
              // value is adopted. Later results are ANDed, so library results true, false, true
              // give true, false, false.
              consistent = checkResult.isConsistent(option);
            } catch (MinetraException e1) {
            }
            checkResult.setConsistent(option, consistent ? result.isConsistent(option) : false);
            // def result's list might have same dead object, need to
            // dedup
            deadObjectsWithDedup.addAll(result.getDeadObjects());
          }
        }
      }

      // change the dead objects from set to list based
      final List<Long> deadObjects = new ArrayList<Long>();
      // The list follows HashSet iteration order, so its order is not defined.
      Long[] ids = new Long[deadObjectsWithDedup.size()];
      Collections.addAll(deadObjects, deadObjectsWithDedup.toArray(ids));
      checkResult.setDeadObjects(deadObjects);
      return checkResult;
    } catch (final ExecutionException ee) {
      // Any failure interrupts all sub-sessions, including ones still running, and blocks for the
      // wait in interruptSessions before the MinetraException is thrown.
      interruptSessions(subSessions);
      LOGGER.warn(ee.getMessage(), ee);
      throw new MinetraException(MinetraException.INTERNAL_ERROR, ee);
    } catch (final InterruptedException ie) {
      interruptSessions(subSessions);
      LOGGER.warn(ie.getMessage(), ie);
      throw new MinetraException(MinetraException.INTERNAL_ERROR, ie);
    } catch (final Throwable t) {
      // Any other failure, including a runtime exception from a task's result, takes the same
      // path: interrupt, log, wrap as INTERNAL_ERROR.
      interruptSessions(subSessions);
      LOGGER.warn(t.getMessage(), t);
      throw new MinetraException(MinetraException.INTERNAL_ERROR, t);
    } finally {
      // shutdown stops new submissions but neither waits for nor interrupts tasks still running;
      // those are stopped only through their sessions.
      executor.shutdown();
    }
  }

  /**
   * The sleep sits in finally, so the full wait happens even if one interrupt call throws. An
   * interrupt of the calling thread ends the wait early.
   */
  private void interruptSessions(final Collection<Session> subSessions) {
    try {
      for (Session sess : subSessions) {
        sess.interrupt();
      }
    } finally {
      // Wait a minute for the interrupted sessions to stop
      try {
        Thread.sleep(60000);
      } catch (InterruptedException e) {
        // nothing to do
      }
    }
  }

  /**
   * Inner, not static, so performCheck can reach the enclosing instance's writerFor. check builds
   * a fresh result and performCheck maps the option to one abstract check; subclasses give the
   * check bodies, prepare and the session.
   */
  private abstract class CheckerBase {
    /**
     * Runs the check for the given option and returns its result.
     */
    CheckResult check(DatabaseCheckOptions option) {
      final CheckResult checkResult = new CheckResult();
      // Marked applicable up front; performCheck clears this only when the check throws
      // NOT_SUPPORTED.
      checkResult.setApplicable(option, true);
      performCheck(option, checkResult);
      return checkResult;
    }

    void performCheck(final DatabaseCheckOptions option, final CheckResult checkResult)
        throws MinetraException {
      // The report is buffered per task, so parallel tasks never interleave lines; it is written
      // out in a single printSynchronized call in finally.
      final StringWriter writer = new StringWriter();
      final ReportPrinter pw = new ReportPrinter(writer);
      try {
        LOGGER.info("START: checking on {}", option);
        final long start = System.currentTimeMillis();

        // Defaults to true, so an option matched by no branch, or one that threw NOT_SUPPORTED, is
        // recorded as consistent.
        boolean result = true;
        try {
          if (option == DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES) {
            result = checkSegmentAdministration(pw);
          } else if (option == DatabaseCheckOptions.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY) {
            result = checkFreePages(pw);
          } else if (option == DatabaseCheckOptions.CHECK_PAGES_OWNER) {
            result = checkPagesOwner(pw);
          } else if (option == DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY ||
              option == DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY) {
            result = checkIndexes(pw,
                option == DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY);
          } else if (option == DatabaseCheckOptions.CHECK_DOM_NODES_CONSISTENCY) {
            result = checkDomNodes(pw);
          }
        } catch (final MinetraException e) {
          // 9120: check not applicable
          if (e.getErrorCode() == MinetraException.NOT_SUPPORTED) {
            pw.println(e.getMessage());
            checkResult.setApplicable(option, false);
          } else {
            throw e;
          }
        }

        long end = System.currentTimeMillis();
        LOGGER.info("END: checked on {}, consumed time(ms):{}", option, Long.valueOf(end - start));
        checkResult.setConsistent(option, result);
        // Dead object ids are the ones the printer collected while the check ran.
        checkResult.setDeadObjects(pw.getDeadObjects());
      } catch (final Throwable t) {
        pw.println("exception happened during consistency checker execution : " + t);
        pw.printStackTrace(t);
        checkResult.setConsistent(option, false);
      } finally {
        pw.flush();

        // Runs even after a failure, so every task's report reaches the option's writer.
        writerFor(option).printSynchronized(pw.getStringWriter().toString());
        writerFor(option).flush();
      }

    }

    abstract boolean checkSegmentAdministration(ReportPrinter pw);

    abstract boolean checkFreePages(ReportPrinter pw);

    abstract boolean checkPagesOwner(ReportPrinter pw);

    /**
     * basciCheck is true only for CHECK_BASIC_INDEXES_CONSISTENCY.
     */
    abstract boolean checkIndexes(ReportPrinter pw, final boolean basciCheck);

    abstract boolean checkDomNodes(ReportPrinter pw);

    /**
     * Called by CheckTask after the session has begun and before check, so references are resolved
     * inside the task's transaction.
     */
    abstract void prepare();

    abstract Session getSession();
  }

  /**
   * Checks the whole database through the DatabaseImpl reachable from its sub-session.
   */
  class DatabaseChecker extends CheckerBase {
    /**
     * Not final, since prepare swaps the constructor's reference for the sub-session's database.
     */
    private DatabaseImpl database;
    private final Session session;

    public DatabaseChecker(final DatabaseImpl ref, final Session session) {
      this.database = ref;
      this.session = session;
    }

    @Override
    Session getSession() {
      return this.session;
    }

    /**
     * Must run before any check method, or the checks would read through the master database
     * instead of the sub-session's.
     */
    @Override
    void prepare() {
      // fetch database from session to make sure we read on
      // correct instance.
      this.database = this.session.getDatabase();
    }

    @Override
    boolean checkSegmentAdministration(ReportPrinter pw) {
      // Every segment is checked: a remote session delegates the check to the server side, while
      // locally the segment accepts the transaction session and printer.
      IterableIterator<? extends MinetraSegmentIf> segments = this.database.getSegments();
      boolean result = true;
      while (segments.hasNext()) {
        if (this.session instanceof RemoteSession) {
          // The check call comes before "&& result", so later segments are still checked after one
          // fails.
          result = ((RemoteSession)this.session).checkSegmentAdministrationStructures(
              this.database, segments.next().getId(), pw) && result;
        } else {
          result = this.database.getExistingSegment(segments.next().getId()).getSegment()
              .accept((TransactionSession)this.session, pw) && result;
        }
      }
      return result;
    }

    @Override
    boolean checkFreePages(ReportPrinter pw) {
      return this.database.checkPagesConsistency(pw);
    }

    @Override
    boolean checkDomNodes(ReportPrinter pw) {
      return this.database.checkDomNodesConsistency(pw);
    }

    @Override
    boolean checkIndexes(ReportPrinter pw, final boolean basciCheck) {
      return this.database.checkIndexesConsistency(pw, basciCheck);
    }

    @Override
    boolean checkPagesOwner(ReportPrinter pw) {
      return this.database.checkPagesOwnerConsistency(pw);
    }
  }

  /**
   * On success prints a consistent line naming the checked part; on failure prints only the failed
   * marker.
   */
  private static void reportResult(boolean result, String message, ReportPrinter pw) {
    if (result) {
      pw.printConsistent(message);
    } else {
      pw.printFailed();
    }
  }

  /**
   * Checks a single library child, found again by path inside its own sub-session.
   */
  class LibraryChildChecker extends CheckerBase {
    private DomBasicLibraryChild libraryChild;
    private final Session session;
    private final String libPath;

    LibraryChildChecker(final String childLibPath, final Session session) {
      this.libPath = childLibPath;
      this.session = session;
    }

    @Override
    Session getSession() {
      return this.session;
    }

    /**
     * The path must resolve to a DomBasicLibraryChild in the sub-session's root library, or the
     * cast fails and the task fails.
     */
    @Override
    public void prepare() {
      // Get library reference from new sub-session
      this.libraryChild = (DomBasicLibraryChild)this.session.getDatabase().getRootLibrary().getByPath(this.libPath);
    }

    /**
     * The DomLibrary cast is reached only when the node type matches, because || short-circuits.
     * NOT_SUPPORTED here makes performCheck mark the option not applicable.
     */
    @Override
    boolean checkSegmentAdministration(ReportPrinter pw) {
      // 201: library node type
      if (this.libraryChild.getNodeType() != MinetraNodeIf.LIBRARY_NODE ||
          !((DomLibrary)this.libraryChild).isDetachable()) {
        throw new MinetraException(MinetraException.NOT_SUPPORTED,
            "admin space structures checkings for library child are supported for detachable libraries only");
      } else {
        final DomLibrary lib = (DomLibrary)this.libraryChild;
        boolean result = true;
        // Only segments returned by the library itself are checked, in the same remote or local
        // way as DatabaseChecker.
        final Collection<String> segmIds = lib.getAllSegmentIdsInternal(false);
        for (String id : segmIds) {
          if (this.session instanceof RemoteSession) {
            result = ((RemoteSession)this.session).checkSegmentAdministrationStructures(
                this.session.getDatabase(), id, pw)
                && result;
          } else {
            result = this.session.getDatabase().getExistingSegment(id).getSegment()
                .accept((TransactionSession)this.session, pw) && result;
          }
        }
        return result;
      }
    }

    /**
     * Same detachable-library rule as segment administration. Errors during the check are caught
     * here and reported as false, so performCheck records the option as inconsistent rather than
     * not applicable.
     */
    @Override
    boolean checkFreePages(final ReportPrinter pw) {
      // 201: library node type
      if (this.libraryChild.getNodeType() != MinetraNodeIf.LIBRARY_NODE ||
          !((DomLibrary)this.libraryChild).isDetachable()) {
        throw new MinetraException(MinetraException.NOT_SUPPORTED,
            "free and used pages consistency checkings for library child is supported for detachable libraries only");
      }
      final DomLibrary lib = (DomLibrary)this.libraryChild;
      boolean result;
      try {
        pw.printBanner("library name=" + lib.getFullPath()
            + " administrative, free and data pages consistency report.");
        result = lib.checkAdministrativeAndDataPagesConsistency();
      } catch (final Throwable t) {
        pw.println("exeception happened during free/used data pages of library, name="
            + lib.getFullPath() + " consistency check : " + t);
        pw.printFailed();
        return false;
      }
      reportResult(result, "free, data and administrative pages", pw);
      return result;
    }

    @Override
    boolean checkDomNodes(final ReportPrinter pw) {
      boolean result;
      try {
        pw.printBanner("library child name=" + this.libraryChild.getFullPath()
            + " dom nodes consistency report.");
        // The child's internal parent node is passed as the starting point for the tree check.
        result = this.libraryChild.checkDomNodesTreeConsistency(this.libraryChild.getParentNodeInternal(), pw);
      } catch (final Throwable t) {
        pw.println("exeception happened during dom nodes of library, name="
            + this.libraryChild.getFullPath() + " consistency check : " + t);
        pw.printFailed();
        return false;
      }
      reportResult(result, "dom nodes", pw);
      return result;
    }

    @Override
    boolean checkIndexes(final ReportPrinter pw, final boolean basciCheck) {
      boolean result;
      try {
        pw.printBanner("Library child name=" + this.libraryChild.getFullPath()
            + " indexes consistency report.");
        result = this.libraryChild.checkIndexesConsistency(pw, basciCheck);
      } catch (final MinetraException e1) {
        if (e1.getErrorCode() == MinetraException.NOT_SUPPORTED) {
          throw e1;
        } else {
          pw.println("exception happened during indexes consistency check "
              + e1);
          pw.printFailed();
          return false;
        }
      } catch (final Throwable t) {
        pw.println("exception happened during indexes consistency check "
            + t);
        pw.printFailed();
        return false;
      }
      reportResult(result, "indexes", pw);
      return result;
    }

    @Override
    boolean checkPagesOwner(final ReportPrinter pw) {
      boolean result;
      try {
        pw.printBanner("Library child name=" + this.libraryChild.getFullPath()
            + " pages owner consistency report.");
        // Any error is caught, printed and returned as false, so this check never marks the option
        // not applicable.
        result = this.libraryChild.checkBasicLibraryChildOwnerPagesOwner(pw);
      } catch (final Throwable t) {
        pw.println("exception happened during page owner consistency check "
            + t);
        pw.printFailed();
        return false;
      }
      reportResult(result, "pages owner", pw);
      return result;
    }
  }

  /**
   * Checks all segments for consistency.
   *
   */
  boolean allSegmentsConsistent() {
    // Reserved segments are skipped, and iteration continues after a failure, so every
    // non-reserved segment is visited.
    IterableIterator<? extends MinetraSegmentIf> segments = this.database.getSegments();
    boolean result = true;
    while (segments.hasNext()) {
      MinetraSegmentIf segment = segments.next();
      if (!segment.isReserved() && !isSegmentConsistent(segment.getId())) {
        result = false;
      }
    }
    return result;
  }

  /**
   * @see MinetraBasicConsistencyCheckerIf#checkDatabaseConsistency(Set)
   */
  @Override
  public ConsistencyCheckerResult checkDatabaseConsistency() {
    // Requests every option. Since both index options are present, the basic one is dropped and
    // copied from the full index result.
    return this.checkDatabaseConsistency(EnumSet.allOf(DatabaseCheckOptions.class));
  }

  /**
   * @see MinetraBasicConsistencyCheckerIf#checkLibraryChildConsistency(MinetraLibraryChildIf, Set)
   */
  @Override
  public ConsistencyCheckerResult checkLibraryChildConsistency(final MinetraLibraryChildIf lib) {
    // Requests every option for the child, including the ones that only detachable libraries
    // support.
    return this.checkLibraryChildConsistency(lib, EnumSet.allOf(DatabaseCheckOptions.class));
  }

  @Override
  public void repairIndex(
      final MinetraLibraryChildIf child,
      final String indexName,
      final Map<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> repairOptionsWithParams) {
    // One session call per map entry, each printing to defaultWriter; an empty map does nothing.
    for (Entry<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> entry : repairOptionsWithParams.entrySet()) {
      final DatabaseRepairOptions option = entry.getKey();
      final Map<DatabaseConsistencyCheckerParams, String> params = entry.getValue();

      this.database.getSession().repairIndex(child, indexName, option, params, this.defaultWriter);
    }
  }

  @Override
  public void getIndexStatistics(
      final MinetraLibraryChildIf child,
      final String indexName,
      final Map<DatabaseStatisticsOptions, Map<DatabaseConsistencyCheckerParams, String>> statisticsOptionsWithParams) {
    for (Entry<DatabaseStatisticsOptions, Map<DatabaseConsistencyCheckerParams, String>> entry : statisticsOptionsWithParams.entrySet()) {
      final DatabaseStatisticsOptions option = entry.getKey();
      final Map<DatabaseConsistencyCheckerParams, String> params = entry.getValue();

      // Same per-entry delegation as repairIndex, with statistics options.
      this.database.getSession().getIndexStatistics(child, indexName, option, params, this.defaultWriter);
    }

  }

  @Override
  public void getLibraryIndexStatistics(
      final MinetraLibraryChildIf child,
      final boolean recursive,
      final boolean allEntries,
      final List<DatabaseStatisticsOptions> statisticsOptionsWithParams) {
    // Passes the options list straight through to the session with defaultWriter.
    this.database.getSession().getLibraryIndexStatistics(child, recursive, allEntries, statisticsOptionsWithParams, this.defaultWriter);
  }

  @Override
  public void setPrintWriter(final Set<DatabaseCheckOptions> options,
      final PrintWriter printWriter) {
    // Only the listed options are redirected; other options and defaultWriter keep their current
    // printers. Each option gets its own ReportPrinter around the shared PrintWriter.
    for (DatabaseCheckOptions option : options) {
      this.writers.put(option, new ReportPrinter(printWriter));
    }
  }

  @Override
  public void setPrintWriter(final PrintWriter printWriter) {
    // Redirects every option and the default writer to the same PrintWriter.
    for (DatabaseCheckOptions option : DatabaseCheckOptions.values()) {
      this.writers.put(option, new ReportPrinter(printWriter));
    }
    this.defaultWriter = new ReportPrinter(printWriter);
  }

  /**
   * @see MinetraBasicConsistencyCheckerIf#checkSegmentConsistency(MinetraSegmentIf)
   */
  @Override
  public ConsistencyCheckerResult checkSegmentConsistency(MinetraSegmentIf segm) {
    // Only the segment administration state is set. Applicability stays false for all options, and
    // the other options stay NOT_CHECKED, so isConsistent(option) on them throws.
    CheckResult checkResult = new CheckResult();
    boolean result = isSegmentConsistent(segm.getId());
    checkResult.setConsistent(
        DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES, result);
    return checkResult;
  }

  /**
   * Checks the consistency of the given segment.
   */
  public abstract boolean isSegmentConsistent(String segmentId);

  /**
   * Per-option outcome: applicability as a Boolean and a state of 1 (consistent), 0 (inconsistent)
   * or NOT_CHECKED, plus the dead object ids.
   */
  static class CheckResult implements MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult, Serializable {
    /**
     * State of an option whose check has not run.
     */
    private static final int NOT_CHECKED = 2;

    /** Dead objects found by the checks */
    private List<Long> deadObjects;

    /**
     * Each option maps to 1, 0 or NOT_CHECKED; the constructor fills every option, so get never
     * returns null.
     */
    private final HashMap<DatabaseCheckOptions, Integer> consistencyStates = new HashMap<DatabaseCheckOptions, Integer>();
    private final Map<DatabaseCheckOptions, Boolean> applicable = new HashMap<DatabaseCheckOptions, Boolean>();

    CheckResult() {
      this.deadObjects = new ArrayList<Long>();

      for (DatabaseCheckOptions option : DatabaseCheckOptions.values()) {
        this.consistencyStates.put(option, Integer.valueOf(NOT_CHECKED));
      }
      for (DatabaseCheckOptions option : DatabaseCheckOptions.values()) {
        this.applicable.put(option, Boolean.FALSE);
      }
    }

    @Override
    public boolean areChecksApplicable() {
      // True only when every option is applicable, so a result where any option was not requested
      // or not supported yields false.
      boolean result = true;
      for (Boolean isApplicable : this.applicable.values()) {
        result &= isApplicable.booleanValue();
      }
      return result;
    }

    @Override
    public boolean isCheckApplicable(DatabaseCheckOptions option) {
      return this.applicable.get(option).booleanValue();
    }

    @Override
    public boolean isConsistent() {
      // Only states at or below zero fail, so NOT_CHECKED options count as passing. States {1, 2,
      // 1} give true, while any 0 gives false.
      boolean result = true;
      for (DatabaseCheckOptions option : DatabaseCheckOptions.values()) {
        if (this.consistencyStates.get(option).intValue() <= 0) {
          result = false;
        }
      }
      return result;
    }

    @Override
    public boolean isConsistent(DatabaseCheckOptions option) {
      // Unlike the aggregate, this throws for an option whose state is still NOT_CHECKED.
      return isConsistentValue(this.consistencyStates.get(option).intValue());
    }

    @Override
    public List<Long> getDeadObjects() {
      return this.deadObjects;
    }

    void setApplicable(DatabaseCheckOptions option, boolean value) {
      this.applicable.put(option, Boolean.valueOf(value));
    }

    void setConsistent(DatabaseCheckOptions option, boolean value) {
      this.consistencyStates.put(option, value ? 1 : 0);
    }

    void markBasicIndexConsistent() {
      // Copies the full index check's state as is, including NOT_CHECKED if that check never
      // reported.
      this.applicable.put(DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY, true);
      int normalIndexCheck = this.consistencyStates.get(
          DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY).intValue();
      this.consistencyStates.put(DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY,
          normalIndexCheck);
    }

    void setDeadObjects(List<Long> lst) {
      // Replaces the list reference instead of copying entries.
      this.deadObjects = lst;
    }

    private boolean isConsistentValue(int value) {
      // NOT_CHECKED throws CONSISTENCY_CHECKER_UNKNOWN_RESULT; after that, only 1 means
      // consistent.
      if (value == NOT_CHECKED) {
        throw new MinetraException(MinetraException.CONSISTENCY_CHECKER_UNKNOWN_RESULT);
      }
      if (value == 1) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Binds one checker to one option; the pool calls call, which runs the checker inside its
   * sub-session.
   */
  public static class CheckTask implements Callable<MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult> {
    private final CheckerBase checker;
    private final DatabaseCheckOptions option;

    public CheckTask(final CheckerBase checker, final DatabaseCheckOptions option) {
      this.checker = checker;
      this.option = option;
    }

    /**
     * Just run checker, but make sure clean up is taken care of.
     */
    public MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult runCheck() throws Exception {
      // The order matters: join attaches the session to this thread, begin opens a transaction,
      // and prepare resolves references before check runs.
      try {
        this.checker.getSession().join();
        this.checker.getSession().begin();
        this.checker.prepare();
        return this.checker.check(this.option);
      } finally {
        try {
          // Any transaction still open is rolled back, so the read-only check leaves nothing
          // behind; disconnect runs even if rollback throws.
          if (this.checker.getSession().isOpen()) {
            this.checker.getSession().rollback();
          }
        } finally {
          this.checker.getSession().disconnect();
        }
        // Releases the session from this worker thread after disconnect.
        this.checker.getSession().leave();
      }
    }

    @Override
    public MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult call() throws Exception {
      return runCheck();
    }
  }

  /**
   * Builds a read-only sub-session for one task and leaves it unattached to the creating thread,
   * so a pool thread can join it.
   */
  private Session createSubSession() {
    // If running on local server, then we just create new
    // session and database, it works fine.
    final Server server = this.database.getSession().getServer();
    final Session newSess;
    if (server instanceof LocalServer) {
      // On a local server the new session is bound to the same database page id as the master
      // database.
      newSess = server.createSession();
      newSess.setPrimaryDatabaseAndUser(database.getPageid(), 0, null, true, false);
    } else {
      // Since we are on client side, we can't create new client session
      // and database, use clone method
      newSess = this.database.getSession().cloneSession();
      if (newSess.isOpen()) {
        newSess.rollback();
      }
    }

    newSess.setSessionName("consistency checker");
    newSess.setReadOnlyMode(true);
    // Leaving here is what lets CheckTask.runCheck join the session from a different thread.
    newSess.leave();
    return newSess;
  }
}
